/*
 * Builds a merged history screen of everyone messaged or called in the last seven days. The
 * activity adds one list fragment, and that fragment runs three cursor loaders: SMS inbox, SMS
 * sent and call log. When all three have delivered, onLoadFinished folds their rows into one
 * HistoryItem per normalised number and sorts them newest first. It then hands the list to a
 * HistoryAdapter, which adds a trailing contacts row. Content observers on the SMS and call-log
 * providers restart all three loaders, and swipes, clicks and long clicks on a row open an SMS
 * thread, a call, the call log or the contact details.
 */
package com.solletia.phone.sms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.contacts.ContactsActivity;
import com.solletia.phone.contacts.ContactsDetailsActivity;
import com.solletia.phone.utils.ContactsDetailsViewSwipeListener2;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HistoryActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		// On recreation the fragment manager restores the fragment it already holds, so adding it
		// only on a fresh start keeps a second copy out of the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}


	public static class PlaceholderFragment extends ListFragment implements
			LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Replaced by a new adapter after every complete merge. Its count includes one extra last
		 * row for the contacts shortcut, so the item positions run from 0 to getCount() - 2.
		 */
		HistoryAdapter mHistoryAdapter;
		ImageLoader mImageLoader;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_history, container,
					false);
		}

		@Override
		public void onViewCreated(final View view,
				final Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Thumbnails are sized to the list row height. processBitmap receives the photo string
			// that HistoryAdapter passes to loadImage and resolves it through
			// loadContactPhotoThumbnail.
			mImageLoader = new ImageLoader(getActivity(),
					getListPreferredItemHeight()) {
				@Override
				protected Bitmap processBitmap(Object data) {
					return loadContactPhotoThumbnail((String) data,
							getImageSize());
				}
			};
			mImageLoader.setLoadingImage(R.drawable.default_photo);
			mImageLoader.addImageCache(getActivity()
					.getSupportFragmentManager(), 0.1f);

			// Both registrations pass true, so changes anywhere under the SMS tree or the call log
			// reach the same observer, which reloads all three sources. They are removed again in
			// onDestroyView.
			getActivity().getContentResolver().registerContentObserver(
					Uri.parse("content://sms"), true, mContentObserver);
			getActivity()
					.getContentResolver()
					.registerContentObserver(CallLog.Calls.CONTENT_URI, true,
							mContentObserver);

			// A left swipe opens the SMS thread for the row's number and a right swipe dials it.
			// Only the first entry of reverseSortedPositions is used.
			ContactsDetailsViewSwipeListener2 touchListener = new ContactsDetailsViewSwipeListener2(
					getView(), getListView(),
					new ContactsDetailsViewSwipeListener2.OnSwipeCallback() {
						@Override
						public void onSwipeLeft(ListView listView,
								final int[] reverseSortedPositions) {
							if (reverseSortedPositions.length != 0) {
								int position = reverseSortedPositions[0];

								HistoryItem item = mHistoryAdapter
										.getItem(position);
								
								SmsPopupUtils.showSmsThread(getActivity(), item.getNumber());

							}
						}

						@Override
						public void onSwipeRight(ListView listView,
								final int[] reverseSortedPositions) {
							if (reverseSortedPositions.length != 0) {
								int position = reverseSortedPositions[0];

								HistoryItem item = mHistoryAdapter
										.getItem(position);

								Intent intent = new Intent(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:"
										+ item.getNumber()));
								startActivity(intent);

							}
						}

						@Override
						public boolean canSwipe(int position) {
							// This keeps the contacts row from swiping. With 5 items the count is
							// 6, so positions 0 to 4 can swipe and position 5 cannot.
							return position < mHistoryAdapter.getCount() - 1;
						}

					}, false, false);

			getListView().setOnTouchListener(touchListener);
			final AbsListView.OnScrollListener scrollListener = touchListener
					.makeScrollListener();
			getListView().setOnScrollListener(
					new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(
								AbsListView absListView, int scrollState) {
							scrollListener.onScrollStateChanged(absListView,
									scrollState);
							// Photo decoding is paused while the list flings and resumed in every
							// other scroll state.
							if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
								mImageLoader.setPauseWork(true);
							} else {
								mImageLoader.setPauseWork(false);
							}
						}

						@Override
						public void onScroll(AbsListView absListView,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

						}

					});

			getListView().setOnItemLongClickListener(

					new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {

							// A long click on the contacts row does nothing, but it still returns
							// true so that no regular click follows.
							if (position < mHistoryAdapter.getCount() - 1) {
								HistoryItem item = mHistoryAdapter
										.getItem(position);

								Uri contactUri = null;

								Uri uri = Uri
										.withAppendedPath(
												ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
												Uri.encode(item.getNumber()));
								// Looks the number up among the contacts. Only columns 0 (_id) and
								// 1 (lookup) are read here, to build the lookup URI handed to the
								// details screen.
								Cursor cursor = getActivity()
										.getContentResolver()
										.query(uri,
												new String[] {
														"_id",
														"lookup",
														"display_name",
														"label",
														"type",
														Utils.hasHoneycomb() ? "photo_thumb_uri"
																: "_id" }, null,
												null, null);

								Intent intent = new Intent(getActivity(),
										ContactsDetailsActivity.class);

								try {
									// Details are only opened for numbers that belong to a contact
									if (cursor.moveToFirst()) {
										long contactId = cursor.getLong(0);
										String lookup = cursor.getString(1);
										contactUri = ContactsContract.Contacts.getLookupUri(
												contactId, lookup);

										intent.putExtra("contactUri",
												contactUri);

										intent.putExtra("phoneNumber", item.getNumber());
										startActivity(intent);
									}
								} finally {
									cursor.close();
								}

								return true;
							}

							return true;
						}
					});

		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			getActivity().getContentResolver().unregisterContentObserver(
					mContentObserver);
		}

		@Override
		public void onPause() {
			super.onPause();
			// Clears any pause left over from a fling, so that work does not stay paused after the
			// fragment returns.
			mImageLoader.setPauseWork(false);
		}

		@SuppressLint("NewApi")
		public void checkDefaultSmsApp() {
			final String myPackageName = getActivity().getPackageName();
			if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(
					getActivity()))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.not_default_app);
				builder.setMessage(R.string.not_default_app_dialog);

				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
								intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
										myPackageName);
								getActivity().startActivity(intent);
							}
						});

				builder.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			
			// The check only runs on KitKat or later, because the default-SMS-package query and
			// the change-default intent are only called there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				checkDefaultSmsApp();
			}
			 
			// The ids match onCreateLoader: 0 is the inbox, 1 is sent SMS and 2 is the call log.
			getLoaderManager().restartLoader(0, null, this);
			getLoaderManager().restartLoader(1, null, this);
			getLoaderManager().restartLoader(2, null, this);	
		
			UILApplication.application(getActivity()).trackGaScreen(
					"HistoryScreen");

		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {

			// The last position is the contacts row. It opens the contact list, while any other
			// row opens the call log for its number.
			if (position >= mHistoryAdapter.getCount() - 1) {
				Intent intent = new Intent(getActivity(),
						ContactsActivity.class);
				startActivity(intent);
			} else {
				HistoryItem item = mHistoryAdapter.getItem(position);
				Intent intent = new Intent(getActivity(),
						CallLogActivity.class);
				intent.putExtra("phoneNumber", item.getNumber());
				startActivity(intent);
			}

		}

		private int getListPreferredItemHeight() {
			return getResources().getDimensionPixelSize(
					R.dimen.list_item_height);
		}

		/**
		 * Returns a decoded thumbnail sized imageSize by imageSize, or null when the fragment is
		 * detached or no photo stream opens.
		 */
		final Bitmap loadContactPhotoThumbnail(String photoData,
				int imageSize) {

			if (!isAdded() || getActivity() == null) {
				return null;
			}
			AssetFileDescriptor afd = null;
			Bitmap thumb = null;
			try {
				Uri thumbUri;
				// The photo string is a full thumbnail URI on Honeycomb and later, and a contact
				// _id on older versions. For the _id "42" the stream is read from the contacts URI
				// with "42/photo" appended.
				if (Utils.hasHoneycomb()) {
					thumbUri = Uri.parse(photoData);
				} else {
					final Uri contactUri = Uri
							.withAppendedPath(
									ContactsContract.Contacts.CONTENT_URI,
									photoData);
					thumbUri = Uri.withAppendedPath(contactUri, "photo");
				}

				afd = getActivity().getContentResolver()
						.openAssetFileDescriptor(thumbUri, "r");

				final FileDescriptor fileDescriptor = afd.getFileDescriptor();
				if (fileDescriptor != null) {
					thumb = ImageLoader.decodeSampledBitmapFromDescriptor(
							fileDescriptor, imageSize, imageSize);
				}

			} catch (FileNotFoundException e) {
				// No photo available; null is returned

			} finally {

				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {

					}
				}
			}
			return thumb;
		}

		private Cursor mSmsInboxCursor;
		private Cursor mSmsSentCursor;
		private Cursor mCallLogCursor;
		/**
		 * The observer is built with a Handler created when the fragment object is constructed,
		 * and onChange posts to it. Every change restarts all three loaders, so a single new SMS
		 * also reloads the call log.
		 */
		private ContentObserver mContentObserver = new ContentObserver(
				new Handler()) {

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				getLoaderManager().restartLoader(0, null,
						PlaceholderFragment.this);
				getLoaderManager().restartLoader(1, null,
						PlaceholderFragment.this);
				getLoaderManager().restartLoader(2, null,
						PlaceholderFragment.this);
			}
		};

		@SuppressLint("NewApi")
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			// The cutoff is the current time minus seven calendar days, in epoch milliseconds. A
			// load at noon on the 10th only returns rows dated after noon on the 3rd.
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			c.add(Calendar.DATE, -7);

			Loader<Cursor> cursorLoader = null;

			long minDate = c.getTime().getTime();

			// Every id other than 0 and 1 falls through to the call-log query. All three sort
			// newest first, and SMS share one projection while calls use another.
			switch (id) {
			case 0:
				cursorLoader = new CursorLoader(getActivity(),
						Uri.parse("content://sms/inbox"),
						CallLogQuery.PROJECTION_SMS, "date > " + minDate,
						null, "date DESC");
				break;
			case 1:
				cursorLoader = new CursorLoader(getActivity(),
						Uri.parse("content://sms/sent"),
						CallLogQuery.PROJECTION_SMS, "date > " + minDate,
						null, "date DESC");
				break;
			default:
				cursorLoader = new CursorLoader(getActivity(),
						CallLog.Calls.CONTENT_URI,
						CallLogQuery.PROJECTION_CALL, "date > " + minDate,
						null, "date DESC");
			}

			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

			switch (loader.getId()) {
			case 0:
				mSmsInboxCursor = cursor;
				break;
			case 1:
				mSmsSentCursor = cursor;
				break;
			default:
				mCallLogCursor = cursor;
				break;
			}

			// Loads arrive separately and in any order. The merge waits until the latest cursor
			// from each of the three loaders is held, and then the finally block below resets the
			// wait.
			if (mSmsSentCursor != null && mSmsInboxCursor != null
					&& mCallLogCursor != null) {

				try {
					Map<String, HistoryItem> contacts = new HashMap<String, HistoryItem>();

					// Both SMS sources run before the call log. Items created from SMS therefore
					// already exist when processCallLog adds call details to them.
					processSms(mSmsInboxCursor, contacts);
					processSms(mSmsSentCursor, contacts);
					processCallLog(mCallLogCursor, contacts);

					ArrayList<HistoryItem> items = new ArrayList<HistoryItem>(
							contacts.values());
					// Sorts newest first by each item's latest activity. For example, dates 300,
					// 100 and 200 end up as 300, 200 and 100, and equal dates compare as 0.
					Collections.sort(items, new Comparator<HistoryItem>() {
						@Override
						public int compare(HistoryItem lhs, HistoryItem rhs) {

							int result = 0;

							if (lhs.getDate() > rhs.getDate()) {
								result = -1;
							} else if (lhs.getDate() < rhs.getDate()) {
								result = 1;
							}

							return result;

						}
					});

					mHistoryAdapter = new HistoryAdapter(getActivity(),
							mImageLoader, items);
					getListView().setAdapter(mHistoryAdapter);
				} finally {
					// The loaders own the cursors and may deliver them again. They are cleared
					// even if merging throws, so the next merge waits for all three.
					mSmsInboxCursor = null;
					mSmsSentCursor = null;
					mCallLogCursor = null;
				}
			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Any cursor still held, meaning one whose load arrived without the other two, is
			// closed and forgotten.
			if (mSmsInboxCursor != null) {
				mSmsInboxCursor.close();
				mSmsInboxCursor = null;
			}

			if (mSmsSentCursor != null) {
				mSmsSentCursor.close();
				mSmsSentCursor = null;
			}

			if (mCallLogCursor != null) {
				mCallLogCursor.close();
				mCallLogCursor = null;
			}

		}

		/**
		 * Merges call rows into the map. An item holds both the latest activity date of any kind
		 * and, separately, the type and date of the most recent call.
		 */
		private void processCallLog(Cursor cursor,
				Map<String, HistoryItem> contacts) {
			// The cursor is rewound before walking, because a cursor delivered again may already
			// sit past its last row from an earlier merge.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {

				long date = cursor.getLong(CallLogQuery.DATE);
				String number = cursor.getString(CallLogQuery.NUMBER);
				int callType = cursor.getInt(CallLogQuery.CALL_TYPE);

				String normNumber = number;

				// A leading "8" is rewritten to "+7" so that both forms share one map key. For
				// example, "89161234567" becomes "+79161234567", while numbers without that prefix
				// are kept as they are.
				if (number.startsWith("8")) {
					normNumber = "+7" + number.substring(1);

				}

				HistoryItem item = contacts.get(normNumber);
				if (item == null) {
					item = new HistoryItem(normNumber, date, callType, true);
					item.setLastCallDate(date);
					contacts.put(normNumber, item);
				} else {

					// Items created by processSms carry -1 as their call type. The first call row
					// for such a number sets the call fields whatever its date, and later rows
					// replace them only if they are newer.
					if (item.getLastCallType() == -1
							|| date > item.getLastCallDate()) {
						item.setLastCallType(callType);
						item.setLastCallDate(date);
					}

					if (date > item.getDate()) {
						item.setDate(date);
					}

				}

			}
		}

		/**
		 * Merges SMS rows into the map using the same number normalisation as processCallLog. A
		 * new item gets -1 as its call type and the row's read state.
		 */
		private void processSms(Cursor cursor,
				Map<String, HistoryItem> contacts) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {

				long date = cursor.getLong(CallLogQuery.DATE);
				String number = cursor.getString(CallLogQuery.NUMBER);
				boolean read = cursor.getInt(CallLogQuery.IS_READ) != 0;

				String normNumber = number;

				if (number.startsWith("8")) {
					normNumber = "+7" + number.substring(1);

				}

				HistoryItem item = contacts.get(normNumber);
				if (item == null) {
					item = new HistoryItem(normNumber, date, -1, read);
					contacts.put(normNumber, item);
				} else {

					// Once false the flag stays false, so a number ends up read only if every one
					// of its SMS rows is read.
					if (item.isSmsRead()) {
						item.setSmsRead(read);
					}

					// The item date keeps the newest row across both SMS sources, and
					// processCallLog can raise it further with call dates.
					if (date > item.getDate()) {
						item.setDate(date);
					}

				}

			}
		}
	}

}
