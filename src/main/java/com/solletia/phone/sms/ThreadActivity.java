package com.solletia.phone.sms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

/*
 * Start an Activity to view a Thread
 */
public class ThreadActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_thread);

		NotificationManager myNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		myNM.cancelAll();

		if (savedInstanceState == null) {
			Long conversationId;
			// Extras with the popup-style keys win over the plain "conversationId" and "address"
			// keys. Bundle.getLong returns 0 when neither key is present, and the fragment treats
			// 0 as a thread that does not exist yet.
			if (getIntent().getExtras().containsKey("net.sms.smspopup.EXTRAS_THREAD_ID")) {
				conversationId = getIntent().getExtras().getLong("net.sms.smspopup.EXTRAS_THREAD_ID");
			} else {
				conversationId = getIntent().getExtras().getLong("conversationId");
			}
			String address;
			if (getIntent().getExtras().containsKey("net.sms.smspopup.EXTRAS_FROM_ADDRESS")) {
				address = getIntent().getExtras().getString("net.sms.smspopup.EXTRAS_FROM_ADDRESS");
			} else {
				address = getIntent().getExtras().getString("address");
			}
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, PlaceholderFragment.newInstance(address, conversationId)).commit();
		}
	}

	/**
	 * Fragment listing the messages of one thread, with a field to reply.
	 */
	public static class PlaceholderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Thread id of the conversation, where 0 means no thread is known yet; sendMessage fills
		 * it in from the first stored message.
		 */
		Long mThreadId;
		private TextView mTextView;
		private ImageView mImageView;
		EditText mEditText;
		private ImageButton mSendButton;
		private ImageLoader mImageLoader;

		/**
		 * The Handler is created with the fragment, so onChange runs on that thread. Any SMS
		 * change, including a status update after sending, re-queries the list. The restart is
		 * skipped while the thread id is 0.
		 */
		private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				if (mThreadId != 0)
					getLoaderManager().restartLoader(0, null, PlaceholderFragment.this);
			}
		};

		private SimpleCursorAdapter mCursorAdapter;
		/**
		 * Maps the body column to text1 for the base adapter, though bindView also sets every row
		 * view itself.
		 */
		@SuppressLint("InlinedApi")
		private static final String[] FROM_COLUMNS = {
			"body"};
		private static final int[] TO_IDS = {
			android.R.id.text1};

		/**
		 * Puts the address and, when it is not null, the thread id into the arguments so they
		 * survive recreation; onViewCreated reads them back.
		 */
		public static PlaceholderFragment newInstance(String address, Long conversationId) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putString("address", address);
			if (conversationId != null) {
				args.putLong("conversationId", conversationId);
			}
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_thread, container, false);

			mTextView = (TextView) rootView.findViewById(android.R.id.text1);
			mImageView = (ImageView) rootView.findViewById(android.R.id.icon);

			mEditText = (EditText)rootView.findViewById(R.id.text);
			mEditText.setHintTextColor(Color.rgb(205, 224, 210));
			
			mSendButton = (ImageButton)rootView.findViewById(R.id.send_button);
			// The field is cleared only when sendMessage accepts the text, so empty input or a
			// text that splits into no parts leaves it untouched.
			mSendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					if (sendMessage(mEditText.getText().toString(), null)) {
						mEditText.setText("");
					}
				}
			});

			return rootView;
		}
		
		final void hideKeyboard() {
		    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
		        Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			String address = getArguments().getString("address");
			// The thread id must be read before the loader decision further down, which depends on
			// it.
			if (getArguments().containsKey("conversationId")) {
				mThreadId = getArguments().getLong("conversationId");
			}

			// look up the contact name in the address book
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));

			// PhoneLookup matches the address against contacts' numbers; on a match the name and
			// photo are shown, otherwise the raw address is.
			Cursor query = getActivity().getContentResolver().query(uri,
					new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME },
					null, null, null);
			try {
				if (query.moveToFirst()) {
					mTextView.setText(query.getString(query.getColumnIndex(PhoneLookup.DISPLAY_NAME)));

					long contactId = query.getLong(query.getColumnIndex(BaseColumns._ID));
					String contactKey = query.getString(query.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
					Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, contactKey);

					// The contact lookup URI is the key handed to processBitmap, which decodes the
					// photo at the list item height through loadContactPhoto.
					mImageLoader = new ImageLoader(getActivity(), getPreferredImageHeight()) {
						@Override
						protected Bitmap processBitmap(Object data) {
							return loadContactPhoto((Uri) data, getImageSize());
						}
					};

					mImageLoader.setLoadingImage(R.drawable.ic_contact_2);
					mImageLoader.setImageFadeIn(false);
					mImageLoader.loadImage(contactUri, mImageView);
				} else {
					mTextView.setText(address);
				}
				// Selecting the TextView lets it scroll as a marquee if its layout asks for one.
				mTextView.setSelected(true);
			} finally {
				query.close();
			}

			mCursorAdapter = new MessagesAdapter(getActivity());
			setListAdapter(mCursorAdapter);
			// The loader sorts oldest first, so stacking from the bottom opens on the newest
			// message, and normal transcript mode follows new rows only when the list is already
			// scrolled to the end.
			getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			getListView().setStackFromBottom(true);

			if (mThreadId != 0)
				getLoaderManager().initLoader(0, null, this);

			// notifyForDescendants is true, so a change to any single sms row URI also fires the
			// observer. onDestroyView unregisters it, which pairs it with this call on each view
			// creation.
			getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms"), true,
					mContentObserver);
		}

		@SuppressLint("NewApi")
		public void checkDefaultSmsApp() {
			final String myPackageName = getActivity().getPackageName();
			if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(getActivity()))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.not_default_app);
				builder.setMessage(R.string.not_default_app_dialog);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
						getActivity().startActivity(intent);
					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

				mEditText.setEnabled(false);
				mSendButton.setEnabled(false);
			} else {
				mEditText.setEnabled(true);
				mSendButton.setEnabled(true);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// getDefaultSmsPackage exists only from API 19, which is why the check is gated here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				checkDefaultSmsApp();
			UILApplication.application(getActivity()).trackGaScreen("SmsThreadScreen");
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
			if (cursor.getInt(cursor.getColumnIndex("type")) == Sms.MESSAGE_TYPE_FAILED) {
				// If it's a failed message, we resend it.
				// This moves the message to queued for sending, and uses the sendMessage function
				// to (re-)send it.
				Uri uri = Uri.withAppendedPath(Uri.parse("content://sms"), cursor.getString(0));
				String body = cursor.getString(cursor.getColumnIndex(Sms.BODY));
				SmsPopupUtils.moveMessageToFolder(getActivity(), uri, Sms.MESSAGE_TYPE_QUEUED, 0);
				sendMessage(body, uri);
			} else {
				Intent intent = new Intent(getActivity(), SmsViewActivity.class);
				intent.putExtra("address", getArguments().getString("address"));
				intent.putExtra("text", cursor.getString(cursor.getColumnIndex(Sms.BODY)));
				intent.putExtra("date", cursor.getLong(cursor.getColumnIndex(Sms.DATE)));
				intent.putExtra("type", cursor.getInt(cursor.getColumnIndex(Sms.TYPE)));
				startActivity(intent);
			}
		}

		private int getPreferredImageHeight() {
			return getResources().getDimensionPixelSize(R.dimen.list_item_height);
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		final Bitmap loadContactPhoto(Uri contactUri, int imageSize) {
			if (!isAdded() || getActivity() == null) {
				return null;
			}

			Bitmap decodedBitmap = null;
			AssetFileDescriptor afd = null;
			ContentResolver contentResolver = getActivity().getContentResolver();

			if (Utils.hasICS()) {
				try {
					Uri displayImageUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

					afd = contentResolver.openAssetFileDescriptor(displayImageUri, "r");

					// without a full-size photo, fall back to the thumbnail below
					if (afd != null) {
						// Decoded with sampling toward an imageSize by imageSize square, which
						// keeps large display photos small in memory.
						decodedBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
								afd.getFileDescriptor(), imageSize, imageSize);

						return decodedBitmap;
					}

				} catch (FileNotFoundException e) {
					// See if there's a thumbnail available.
				} finally {
					try {
						if (afd != null)
							afd.close();
					} catch (IOException e) {
					}
				}
			}

			try {
				Uri imageUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

				afd = getActivity().getContentResolver().openAssetFileDescriptor(imageUri, "r");

				if (afd == null) {
					return null;
				}

				decodedBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(),
						imageSize, imageSize);

				return decodedBitmap;

			} catch (FileNotFoundException e) {
				// All attempts have failed
			} finally {
				try {
					if (afd != null)
						afd.close();
				} catch (IOException e) {
				}
			}
			return null;
		}

		@Override
		@SuppressLint("NewApi")
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Selects all columns of the rows in this thread, oldest first.
			return new CursorLoader(getActivity(), Uri.parse("content://sms"), null, "thread_id=" + mThreadId, null,
					"date ASC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// swapCursor does not close the previous cursor, because the loader owns and closes
			// the cursors it delivers.
			mCursorAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mCursorAdapter.swapCursor(null);
		}

		/**
		 * Returns false for null or empty text or when splitting yields no parts. Otherwise it
		 * returns true once the parts are handed to SmsManager, which does not mean they were
		 * delivered.
		 */
		public boolean sendMessage(String messageText, Uri messageUri) {
			if (TextUtils.isEmpty(messageText)) {
				return false;
			}

			String destination = getArguments().getString("address");

			SmsManager smsManager = SmsManager.getDefault();

			// Splits the text into parts that each fit one SMS; for example, 200 GSM characters
			// exceed the single-message limit and become 2 parts.
			ArrayList<String> messages = smsManager.divideMessage(messageText);
			int messageCount = messages.size();
			if (messageCount == 0) {
				return false;
			}

			ContentResolver contentResolver = getActivity().getContentResolver();

			// A new message is inserted into the queued folder with the current time and the
			// thread id, or -1 when none is known. A resend passes its existing URI and skips this
			// step.
			if (messageUri == null) {
				messageUri = SmsPopupUtils.addMessageToUri(contentResolver, Uri.parse("content://sms/queued"),
						getArguments().getString("address"), messageText, null, System.currentTimeMillis(), true,
						false, mThreadId != 0 ? mThreadId : -1);
			}

			// When no thread was known, the thread id the provider assigned to the inserted row is
			// read back. No loader exists yet at this point, and the observer's restartLoader
			// creates one on the next change.
			if (mThreadId == 0) {
				Cursor query = contentResolver.query(messageUri, null, null, null, null);
				try {
					if (query.moveToFirst()) {
						mThreadId = query.getLong(query.getColumnIndex(Sms.THREAD_ID));
					}
				} finally {
					query.close();
				}
			}

			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
			// One sent PendingIntent per part, each carrying the message URI, so
			// SentBroadcastReceiver can update that row as parts report back.
			for (int i = 0; i < messageCount; i++) {
				sentIntents.add(PendingIntent.getBroadcast(getActivity(),
					0,
					new Intent(SmsReceiverService.MESSAGE_SENT_ACTION, messageUri).setClass(getActivity(),
						SentBroadcastReceiver.class), 0));
			}

			smsManager.sendMultipartTextMessage(destination, null, messages, sentIntents, deliveryIntents);

			return true;
		}

		/**
		 * Caches each row's views on the view tag, so binding a recycled row skips findViewById.
		 */
		private class ViewHolder {
			TextView text1;
			TextView text2;
			ImageView error;
			ProgressBar progressBar;
		}

		/**
		 * Uses two row layouts, one for incoming messages and one for everything else. newView and
		 * getItemViewType apply the same inbox test, so a recycled view always matches the row it
		 * is bound to.
		 */
		class MessagesAdapter extends SimpleCursorAdapter {

			/**
			 * The pipe is not a pattern letter and prints as literal text, giving e.g. "jan
			 * 5|14:03". WordUtils.capitalize then uppercases the first letter of each
			 * space-separated word, giving "Jan 5|14:03".
			 */
			private final SimpleDateFormat mFormatter = new SimpleDateFormat("MMM d|HH:mm", Locale.getDefault());

			private Context mContext;
			private LayoutInflater mInflater;

			public MessagesAdapter(Context context) {
				super(context, R.layout.sms_list_in_item, null, FROM_COLUMNS, TO_IDS, 0);
				mContext = context;
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// Rows that are still unread are marked read when they are displayed. A spinner
				// shows for outbox or queued rows and an error icon for failed ones. Layouts
				// without a progress view skip this status display entirely.
				ViewHolder holder = (ViewHolder) view.getTag();

				final int type = cursor.getInt(cursor.getColumnIndex(Sms.TYPE));
				final long date = cursor.getLong(cursor.getColumnIndex(Sms.DATE));
				String body = cursor.getString(cursor.getColumnIndex(Sms.BODY));
				boolean read = cursor.getInt(cursor.getColumnIndex(Sms.READ)) == 1;

				if (!read)
					SmsPopupUtils.markAsRead(mContext, Uri.withAppendedPath(Uri.parse("content://sms"), cursor.getString(0)),
							true);

				holder.text1.setText(body);
				holder.text1.setSelected(true);
				holder.text2.setText(WordUtils.capitalize(mFormatter.format(new Date(date))));

				if (holder.progressBar != null) {
					if (type == Sms.MESSAGE_TYPE_OUTBOX || type == Sms.MESSAGE_TYPE_QUEUED) {
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.error.setVisibility(View.GONE);
					} else if (type == Sms.MESSAGE_TYPE_FAILED) {
						holder.error.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.GONE);
					} else {
						holder.error.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				final int type = cursor.getInt(cursor.getColumnIndex(Sms.TYPE));
				View view = mInflater.inflate(
						(type == Sms.MESSAGE_TYPE_INBOX) ? R.layout.sms_list_in_item : R.layout.sms_list_out_item,
						parent, false);
				ViewHolder holder = new ViewHolder();

				holder.text1 = (TextView) view.findViewById(android.R.id.text1);
				holder.text2 = (TextView) view.findViewById(android.R.id.text2);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				holder.error = (ImageView) view.findViewById(R.id.error_icon);

				view.setTag(holder);

				return view;
			}

			@Override
			public int getCount() {
				// Reports no rows until the loader delivers a cursor.
				return getCursor() == null ? 0 : super.getCount();
			}

			@Override
			public int getItemViewType(int position) {
				Cursor cursor = (Cursor) getItem(position);
				return cursor.getInt(cursor.getColumnIndex(Sms.TYPE)) == Sms.MESSAGE_TYPE_INBOX ? 0 : 1;
			}

			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public boolean areAllItemsEnabled() {
				// Returning false makes the ListView ask isEnabled for each position instead of
				// assuming every row is clickable.
				return false;
			}
		}
	}
}
