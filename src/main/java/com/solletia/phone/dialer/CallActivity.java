/*
 * Shows an in-call screen for the number in the launching intent's INCOMING_NUM extra: it looks
 * the number up in the contacts provider to show a name and photo, offers mic and volume buttons
 * plus a volume slider, ends the call on a left swipe, and shows the elapsed call time. The clock
 * reads the callTime preference written by resetCallTime, so that method should run before this
 * activity starts. A call-state listener registered in onCreate and removed in onDestroy closes
 * the screen when the call goes idle. CallHandler delivers the delayed messages that refresh the
 * clock and the mic icon.
 */
package com.solletia.phone.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.utils.CallViewTouchListener;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Show a call notice with an alternative dialer screen and allow call to end
 */
public class CallActivity extends FragmentActivity {
	/**
	 * CallHandler holds this activity only weakly, so pending delayed messages such as the
	 * repeating clock refresh do not keep a destroyed activity reachable.
	 */
	final private Handler mHandler = new CallHandler(this);

	/**
	 * Message codes dispatched in CallHandler.handleMessage.
	 */
	private final static int EVENT_DELAYED_FINISH = 102;
	private final static int EVENT_DELAYED_ADJUST_MIC = 103;
	private final static int EVENT_DELAYED_SHOW_TIME = 104;
	private TelephonyManager mTelephony;
	private MyPhoneStateListener mPhoneStateListener;
	private TextView mTextView;
	private ImageView mImageView;
	private ImageLoader mImageLoader;
	private SeekBar mVolumeControl;
	private FrameLayout mFrameLayout;
	private AudioManager mAudioManager;
	private TextView mTimeView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the call screen show over the lock screen, wake the display and ignore touches from
		// the cheek.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_call);

		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		mTelephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new MyPhoneStateListener();
		// Registration brings an immediate callback with the current state, which
		// MyPhoneStateListener skips by counting.
		mTelephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		mTextView = (TextView) findViewById(android.R.id.text1);
		mImageView = (ImageView) findViewById(android.R.id.icon);
		mVolumeControl = (SeekBar) findViewById(R.id.volume_bar);
		mFrameLayout = (FrameLayout) findViewById(R.id.center_content);
		mTimeView = (TextView) findViewById(R.id.time);
		mVolumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setVolume(progress);
			}
		});
		// If this changes the progress, onProgressChanged writes the same percentage back through
		// setVolume; getVolume rounds up so that round trip keeps the stream level unchanged.
		mVolumeControl.setProgress(getVolume());

		// The ImageLoader takes care of loading images into our ImageView
		// children asynchronously
		mImageLoader = new ImageLoader(this, getPreferredImageHeight()) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// The data is the thumbnail URI string or, when Utils.hasHoneycomb() is false, the
				// contact _ID string, matching the column chosen in the query below.
				return loadContactPhotoThumbnail((String) data, getImageSize());
			}
		};
		mImageLoader.setLoadingImage(R.drawable.ic_contact);
		mImageLoader.addImageCache(getSupportFragmentManager(), 0.1f);
		mImageLoader.setImageFadeIn(false);

		// Requires the intent to carry extras; IncomingCall puts the number there before starting
		// the com.solletia.CALL intent.
		final String phone = getIntent().getExtras().getString("INCOMING_NUM");

		// Uri.encode keeps characters such as + or # in the number from breaking the lookup path
		// segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		// When Utils.hasHoneycomb() is false, _ID is requested a second time in place of the
		// thumbnail column, and loadContactPhotoThumbnail turns that id into a photo URI.
		Cursor c = getContentResolver().query(
				uri,
				new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY,
						ContactsContract.PhoneLookup.DISPLAY_NAME,
						Utils.hasHoneycomb() ? ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI : ContactsContract.PhoneLookup._ID },
				null, null, null);
		try {
			// Only the first matching contact is used; with no match the raw number is shown and
			// no image load starts.
			if (c.moveToFirst()) {
				mTextView.setText(c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
				mImageLoader.loadImage(
						c.getString(c.getColumnIndex(Utils.hasHoneycomb() ? ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI
								: ContactsContract.PhoneLookup._ID)), mImageView);
			} else {
				mTextView.setText(phone);
			}
			mTextView.setSelected(true);
		} finally {
			// Closed in finally so the cursor is released even if reading a column throws.
			c.close();
		}

		ImageButton micButton = (ImageButton) findViewById(R.id.mic_button);
		micButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mic button sends a headset-hook key release as an ordered broadcast
				// restricted to receivers holding CALL_PRIVILEGED. Its effect is not known here,
				// so the icon is re-read from AudioManager 500 ms later through
				// EVENT_DELAYED_ADJUST_MIC.
				Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
				key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
				getBaseContext().sendOrderedBroadcast(key, "android.permission.CALL_PRIVILEGED");

				mHandler.sendEmptyMessageDelayed(EVENT_DELAYED_ADJUST_MIC, 500);
			}
		});

		// Sets the initial mic icon from the current mute state.
		adjustMicMuteButton();

		ImageButton volumeButton = (ImageButton) findViewById(R.id.volume_button);
		volumeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CallActivity.this);
				int currentVolume = getVolume();
				// At 0 the button restores the saved "volume" percentage, or full volume if nothing
				// has been saved. Otherwise it saves the current percentage and mutes.
				if (currentVolume == 0) {
					setVolume(prefs.getInt("volume", 100));
				} else {
					SharedPreferences.Editor editor = prefs.edit();
					// commit writes synchronously, so the saved level is stored before the stream
					// drops to 0. For example, at 60 percent, 60 is saved and the stream muted;
					// the next press restores 60.
					editor.putInt("volume", currentVolume);
					editor.commit();
					setVolume(0);
				}
				adjustVolumeButton();
			}
		});

		adjustVolumeButton();
		// Only a left swipe acts: it ends the call and closes the screen whether or not killCall
		// succeeded.
		CallViewTouchListener swipeViewTouchListener = new CallViewTouchListener(mFrameLayout,
				new CallViewTouchListener.OnSwipeCallback() {
					@Override
					public void onSwipeRight(final ViewGroup view) {
					}

					@Override
					public void onSwipeLeft(final ViewGroup view) {
						killCall(CallActivity.this);
						finish();
					}

					@Override
					public boolean canSwipeLeft() {
						return true;
					}

					@Override
					public boolean canSwipeRight() {
						return true;
					}
				}, false, false);
		mFrameLayout.setOnTouchListener(swipeViewTouchListener);

		// Starts the clock loop; setTime re-posts itself every 300 ms through mHandler.
		setTime();

	}

	@Override
	public void onResume() {
		super.onResume();
		UILApplication.application(this).trackGaScreen("OutgoingCallScreen");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops call-state callbacks, so the listener, an inner class holding this activity, is
		// not called after destruction.
		mTelephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Get the system's volume level
	 */
	private int getVolume() {
		// Returns the voice-call volume as a percentage of the stream maximum, rounded up so that
		// setVolume gives back the same level. For example, level 3 of 5 gives 60, 3 of 7 gives 43.
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int volumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		return (volumeLevel * 100 + maxVolume - 1) / maxVolume;
	}

	/**
	 * Set the system's volume level
	 */
	private void setVolume(int value) {
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		// Integer division truncates: 60 percent of a maximum of 5 gives level 3, 43 percent of 7
		// gives 301 / 100 = 3, and any value below 100 / max gives 0. Flags 0 sets the level
		// without showing the system volume UI.
		int newValue = maxVolume * value / 100;
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, newValue, 0);
	}

	/**
	 * Back is swallowed, so it does not leave the call screen.
	 */
	@Override
	public void onBackPressed() {
		// Don't
	}

	/**
	 * End an existing call
	 */
	public boolean killCall(final Context context) {
		// Reaches the ITelephony object through TelephonyManager's non-public getITelephony and
		// calls its endCall. Any failure in lookup or invocation is logged and reported as false.
		try {
			// Get the boring old TelephonyManager
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Get the getITelephony() method
			Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
			// getDeclaredMethod finds only methods declared on the runtime class itself, not
			// inherited ones.
			Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

			// Ignore that the method is supposed to be private
			methodGetITelephony.setAccessible(true);

			// Invoke getITelephony() to get the ITelephony interface
			Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

			// Get the endCall method from ITelephony
			Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
			Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

			// Invoke endCall()
			methodEndCall.invoke(telephonyInterface);

		} catch (Exception ex) { // Many things can go wrong with reflection
									// calls
			Log.e("MainActivity", "PhoneStateReceiver **", ex);
			return false;
		}

		return true;

	}

	/**
	 * When a call ends, finish this activity
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		/**
		 * The first callback reports the state at registration time. IDLE closes the activity on
		 * any later callback.
		 */
		int count = 0;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// count rises after the switch, so the IDLE check sees 0 only on the first callback;
			// RINGING and OFFHOOK change nothing.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (count > 0) {
					finish();
					break;
				}
				break;
			}
			count++;
		}
	}

	private void adjustMicMuteButton() {
		ImageButton b = (ImageButton) findViewById(R.id.mic_button);
		// Reflects AudioManager's global microphone mute flag, not any state kept in this
		// activity.
		if (mAudioManager.isMicrophoneMute()) {
			b.setImageResource(R.drawable.ic_mic_off);
		} else {
			b.setImageResource(R.drawable.ic_mic_on);
		}
	}

	private void adjustVolumeButton() {
		ImageButton b = (ImageButton) findViewById(R.id.volume_button);
		int currentVolume = getVolume();
		// The muted icon shows only at exactly 0 percent; a low level rounded up by getVolume,
		// such as 1 of 15 giving 7, shows as on.
		if (currentVolume == 0) {
			b.setImageResource(R.drawable.ic_volume_off);
		} else {
			b.setImageResource(R.drawable.ic_volume_on);
		}
	}

	private int getPreferredImageHeight() {
		// Target size passed to ImageLoader, taken from the list item height dimension.
		return getResources().getDimensionPixelSize(R.dimen.list_item_height);
	}

	/**
	 * Load a thumbail for this contact
	 * 
	 * @param photoData
	 *            the thumbnail uri, or the contact id before Honeycomb
	 */
	private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
		// afd is assigned in the inner finally, so the outer finally closes the opened descriptor
		// on every path, including the early return with a decoded bitmap.
		AssetFileDescriptor afd = null;
		try {
			Uri thumbUri;
			if (Utils.hasHoneycomb()) {
				// On the Honeycomb path photoData is the thumbnail URI itself; otherwise it is a
				// contact id appended to the contacts URI, followed by the photo directory.
				thumbUri = Uri.parse(photoData);
			} else {
				final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
				thumbUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			}

			final AssetFileDescriptor thumbnailFileDescriptor = getContentResolver().openAssetFileDescriptor(thumbUri, "r");
			try {
				final FileDescriptor fileDescriptor = thumbnailFileDescriptor.getFileDescriptor();
				if (fileDescriptor != null) {
					return ImageLoader.decodeSampledBitmapFromDescriptor(fileDescriptor, imageSize, imageSize);
				}
			} finally {
				afd = thumbnailFileDescriptor;
			}
		} catch (FileNotFoundException e) {
			// If the file is not found, we won't bother erroring. There just
			// isn't a photo
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					// Closing is never required so just return null
				}
			}
		}
		// Reached when there is no photo file or the descriptor yields no FileDescriptor.
		return null;
	}

	/**
	 * Handles messages.
	 */
	static class CallHandler extends Handler {
		private final WeakReference<CallActivity> mActivity;

		CallHandler(CallActivity activity) {
			mActivity = new WeakReference<CallActivity>(activity);
		}

		/*
		 * Handle messages.
		 */
		@Override
		public void handleMessage(Message msg) {
			CallActivity activity = mActivity.get();
			// Messages that arrive after the activity has been collected are ignored.
			if ((msg == null) || (activity == null)) {
				return;
			}
			if (msg.what == EVENT_DELAYED_FINISH) {
				activity.finish();
			} else if (msg.what == EVENT_DELAYED_SHOW_TIME) {
				activity.setTime();
			} else if (msg.what == EVENT_DELAYED_ADJUST_MIC) {
				activity.adjustMicMuteButton();
			}
		}
	}

	protected void setTime() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long callTime = prefs.getLong("callTime", 0);
		if (callTime > 0) {

			// Elapsed whole seconds since the stored start. For example, 3725 s gives 1 hour, 62 %
			// 60 = 2 minutes and 5 seconds, shown as 1:02:05; 125 s shows as 2:05. With no stored
			// time the text is 00:00.
			long time = (System.currentTimeMillis() - callTime) / 1000;

			int seconds = (int) (time % 60);
			int minutes = (int) ((time / 60) % 60);
			int hours = (int) (time / 3600);

			if (hours > 0) {
				mTimeView.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
			} else {
				mTimeView.setText(String.format("%d:%02d", minutes, seconds));
			}
		} else {
			mTimeView.setText("00:00");
		}

		// CallHandler calls setTime again for each such message, so the loop continues as long as
		// the activity reference stays alive.
		mHandler.sendEmptyMessageDelayed(EVENT_DELAYED_SHOW_TIME, 300);
	}

	/**
	 * Records now as the call start in default shared preferences. IncomingCall calls this on the
	 * answer swipe before starting the call screen, so setTime counts from that moment.
	 */
	public static void resetCallTime(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("callTime", System.currentTimeMillis());
		editor.commit();
	}

}
