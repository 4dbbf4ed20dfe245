package com.solletia.phone.dialer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.utils.AnswerSwipeViewTouchListener;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Show an overlay dialog with a native dialer screen and allow them to hang up
 * or forward to sms
 */

public class IncomingCall extends BroadcastReceiver {
	/**
	 * Each message removes the overlay after a delay. destroyView's null check means repeated
	 * messages are harmless.
	 */
	private static final int EVENT_DELAYED_FINISH = 102;

	/**
	 * Also used as the delay before the overlay is first shown after ringing starts.
	 */
	private static final int DELAYED_FINISH_TIME = 1000;

	private ViewGroup mLinearLayout;
	private TelephonyManager mTelephony;
	private WindowManager mWindowManager;
	private TextView mTextView;
	private ImageView mImageView;
	private final Handler mHandler = new IncomingCallHandler(this);

	private ImageLoader mImageLoader;

	@Override
	public void onReceive(final Context context, final Intent intent) {

		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);

			// Only the ringing state creates an overlay. All other states are left to
			// MyPhoneStateListener.
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				mTelephony.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
				mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				final String incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

				Handler handler = new Handler();

				// The overlay is added 1000 ms after the ringing broadcast rather than at once.
				handler.postDelayed(new Runnable() {
					public void run() {
						showView(context, incomingNumber);
					}
				}, DELAYED_FINISH_TIME);

			}
		}

	}

	public void destroyView() {
		// Safe to call more than once: after the first removal the layout is null, so later calls
		// do nothing.
		if (mLinearLayout != null) {
			mWindowManager.removeView(mLinearLayout);
			mLinearLayout = null;

			mTextView = null;
			mImageView = null;
		}
	}

	@SuppressLint("InflateParams")
	public void showView(final Context context, final String incomingNumber) {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSPARENT);
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Overrides the TRANSPARENT format passed to the constructor.
		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.TOP;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLinearLayout = (ViewGroup) inflater.inflate(R.layout.incoming_call, null, false);

		mTextView = (TextView) mLinearLayout.findViewById(android.R.id.text1);
		mImageView = (ImageView) mLinearLayout.findViewById(android.R.id.icon);

		AnswerSwipeViewTouchListener swipeViewTouchListener = new AnswerSwipeViewTouchListener(mLinearLayout,
				new AnswerSwipeViewTouchListener.OnSwipeCallback() {
					@Override
					public void onSwipeRight(final ViewGroup view) {
						// The call timer is reset before CallActivity starts, so its clock counts
						// from the moment the call was answered.
						answerCall(context);
						mHandler.sendEmptyMessageDelayed(EVENT_DELAYED_FINISH, DELAYED_FINISH_TIME);
						CallActivity.resetCallTime(context);
						// The action and the "INCOMING_NUM" extra must match what CallActivity is
						// started with and reads.
						Intent intentPhoneCall = new Intent("com.solletia.CALL");
						intentPhoneCall.putExtra("INCOMING_NUM", incomingNumber);
						intentPhoneCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentPhoneCall);
					}

					@Override
					public void onSwipeLeft(final ViewGroup view) {
						killCall(context);
						mHandler.sendEmptyMessageDelayed(EVENT_DELAYED_FINISH, DELAYED_FINISH_TIME);
					}

					@Override
					public void onSwipeUp(final ViewGroup view) {
						killCall(context);
						mHandler.sendEmptyMessageDelayed(EVENT_DELAYED_FINISH, DELAYED_FINISH_TIME);
						// The call is ended first, then the SMS request is broadcast.
						sendSms(context, incomingNumber);
					}

					@Override
					public void onSwipeDown(final ViewGroup view) {
					}
				}, false, false);
		mLinearLayout.setOnTouchListener(swipeViewTouchListener);

		// The ImageLoader takes care of loading images into our ImageView
		// children asynchronously
		mImageLoader = new ImageLoader(context, getPreferredImageHeight(context)) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return loadContactPhoto(context, (Uri) data, getImageSize());
			}
		};
		mImageLoader.setLoadingImage(R.drawable.ic_photo);
		mImageLoader.setImageFadeIn(false);

		// Fills the text and photo views before the overlay is added to the window.
		findContactInfo(context, incomingNumber);

		mLinearLayout.setBackgroundColor(Color.WHITE);
		mWindowManager.addView(mLinearLayout, params);
		UILApplication.application(context).trackGaScreen("IncomingCallScreen");
	}

	/**
	 * Broadcast a request to send a pre composed sms message to the caller
	 * 
	 * @param context
	 *            the context
	 * @param phone
	 *            the caller's number
	 */
	public void sendSms(Context context, String phone) {

		Intent intent = new Intent("com.solletia.sms.action.SEND_SMS");
		intent.putExtra("message", context.getString(R.string.sms_text));
		intent.putExtra("number", phone);
		context.sendBroadcast(intent);
	}

	public void findContactInfo(final Context context, final String phone) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

		Cursor c = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY,
						ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);
		try {
			if (c.moveToFirst()) {
				mTextView.setText(c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
				// Columns 0 and 1 are read by position, so they depend on the order of the
				// projection above.
				long contactId = c.getLong(0);
				String lookupKey = c.getString(1);
				Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);

				mImageLoader.loadImage(contactUri, mImageView);
			} else {
				// Unknown callers are shown by number only, with the placeholder photo.
				mTextView.setText(phone);
			}
		} finally {
			c.close();
		}

	}

	public void answerCall(final Context context) {
		Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
		key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		// Simulates a headset button release, which answers a ringing call.
		context.sendOrderedBroadcast(key, "android.permission.CALL_PRIVILEGED");
	}

	public boolean killCall(final Context context) {
		try {
			// Get the boring old TelephonyManager
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Get the getITelephony() method
			Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
			// Same reflective path as CallActivity.killCall: it returns false on any failure and
			// true once endCall has run.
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
	 * When a call ends, remove the overlay view
	 */
	class MyPhoneStateListener extends PhoneStateListener {
		/**
		 * The first callback reports the state at registration time. IDLE removes the overlay on
		 * any later callback.
		 */
		int count = 0;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (count > 0) {
					// Removal happens 1000 ms after the call goes idle. The call is over, so the
					// listener stops listening.
					mHandler.sendEmptyMessageDelayed(EVENT_DELAYED_FINISH, DELAYED_FINISH_TIME);
					mTelephony.listen(this, PhoneStateListener.LISTEN_NONE);
					break;
				}
				break;
			}
			count++;
		}
	}

	/**
	 * Load a photo for the specified contact
	 * 
	 * @param context
	 *            the context
	 * @param contactUri
	 *            the contact lookup uri
	 * @param imageSize
	 *            the target image size in pixels
	 * @return a photo bitmap, or null if there is none
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Bitmap loadContactPhoto(final Context context, final Uri contactUri, final int imageSize) {
		AssetFileDescriptor afd = null;
		final ContentResolver contentResolver = context.getContentResolver();
		// Prefer hi-res photos for Android >= 4.0
		if (Utils.hasICS()) {
			// Tries the full-size display photo first. If it is absent, it falls through to the
			// thumbnail below.
			final Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
			try {
				afd = contentResolver.openAssetFileDescriptor(photoUri, "r");
				if (afd != null) {
					return ImageLoader.decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), imageSize, imageSize);
				}
			} catch (FileNotFoundException e) {
				// If the file is not found, we won't bother erroring. There
				// just isn't a photo.
			} finally {
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
						// Closing is never required so just return null
					}
				}
			}
		}

		try {
			// This thumbnail fallback runs on every platform level when no display photo was
			// returned.
			final Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			afd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
			if (afd != null) {
				return ImageLoader.decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), imageSize, imageSize);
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
		return null;
	}

	private int getPreferredImageHeight(final Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.dialer_photo_height);
	}

	/**
	 * Handles messages.
	 */
	static class IncomingCallHandler extends Handler {
		private final WeakReference<IncomingCall> mBroadcastReceiver;

		IncomingCallHandler(IncomingCall receiver) {
			mBroadcastReceiver = new WeakReference<IncomingCall>(receiver);
		}

		/*
		 * Handle messages.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored once the receiver instance has been collected.
			IncomingCall broadcastReceiver = mBroadcastReceiver.get();
			if ((msg == null) || (broadcastReceiver == null)) {
				return;
			}
			if (msg.what == EVENT_DELAYED_FINISH) {
				broadcastReceiver.destroyView();
			}
		}
	}
}
