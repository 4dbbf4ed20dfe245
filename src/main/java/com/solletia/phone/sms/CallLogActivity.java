/*
 * Shows one phone number's received and sent SMS and its calls from the last seven days as one
 * list, under a header with the matching contact's name and photo or else the bare number. The
 * activity adds the fragment once, passing the "phoneNumber" extra into the fragment's arguments,
 * which every later step reads. The fragment runs three loaders (0 inbox, 1 sent, 2 call log),
 * holds each result until all three have arrived, then merges them on "date" into the adapter. A
 * content observer on SMS and the call log clears the list and restarts all three loaders. Swiping
 * a row left opens the SMS thread and swiping right places a call, while tapping opens the
 * contact's details.
 */
package com.solletia.phone.sms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.contacts.ContactsDetailsActivity;
import com.solletia.phone.utils.ContactsDetailsViewSwipeListener2;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.SortCursor;
import com.solletia.phone.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class CallLogActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        // Only on first creation, because after recreation the fragment manager restores the
        // existing fragment and adding another would show the list twice.
        if (savedInstanceState == null) {
        	String number = getIntent().getExtras().getString("phoneNumber");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PlaceholderFragment.newInstance(number))
                    .commit();
        }
    }

    /**
     * Fragment listing the recent SMS messages and calls of one phone number.
     */
    public static class PlaceholderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    	/**
    	 * Both mapping arrays are empty, so the adapter binds no columns itself and bindView fills
    	 * every row.
    	 */
    	@SuppressLint("InlinedApi")
		private static final String[] FROM_COLUMNS = {};
    	private static final int[] TO_IDS = {};
    	
        private TextView mTextView;
        private ImageView mImageView;    
        CursorAdapter mCursorAdapter;
        
        /**
         * Each field holds one loader's result until all three are present, then is reset so the
         * next round again waits for all three.
         */
        private Cursor mSmsInboxCursor;
        private Cursor mSmsSentCursor;
        private Cursor mCallLogCursor;
        
        private ImageLoader mImageLoader;
        
        /**
         * Clears the list before restarting, so nothing stale is shown while the three loaders
         * reload; the plain Handler delivers onChange on the looper of the thread that built the
         * fragment.
         */
        private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				mCursorAdapter.swapCursor(null);
				getLoaderManager().restartLoader(0, null, PlaceholderFragment.this);
        		getLoaderManager().restartLoader(1, null, PlaceholderFragment.this);
        		getLoaderManager().restartLoader(2, null, PlaceholderFragment.this);
			}
        };
        
        /**
         * Puts the number in the arguments bundle, which the lookups, swipe callbacks, click
         * handler and loaders read back.
         */
        public static PlaceholderFragment newInstance(String number) {
        	PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString("phoneNumber", number);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * An empty public constructor lets the framework recreate the fragment, which then gets
         * its number from the saved arguments.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	View rootView = inflater.inflate(R.layout.fragment_call_log, container, false);
            mTextView = (TextView) rootView.findViewById(android.R.id.text1);
            mImageView = (ImageView) rootView.findViewById(android.R.id.icon);
            return rootView;
        }
        
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
        	super.onViewCreated(view, savedInstanceState);
        	String number = getArguments().getString("phoneNumber");
        	// The number is encoded into the path so characters such as '+' or '#' stay part of
        	// the filter.
        	Uri lookupUri = Uri.withAppendedPath(
        			PhoneLookup.CONTENT_FILTER_URI,
        			Uri.encode(number));
        	
        	Cursor cursor = 
        			getActivity().getContentResolver().query(lookupUri,
        					new String[] {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME },
        					null, null, null);
        	try {
        		// Only the first matching contact is used; with no match the header shows the raw
        		// number and no photo loader is created.
        		if (cursor.moveToFirst()) {
        			mTextView.setText(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
        			long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
    				String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
    				Uri contactUri = Contacts.getLookupUri(contactId, lookupKey);
    				
        			// processBitmap is overridden to decode the photo through loadContactPhoto at
        			// the loader's image size.
        			mImageLoader = new ImageLoader(getActivity(), getPreferredImageHeight()) {
        				@Override
        				protected Bitmap processBitmap(Object data) {
        					return loadContactPhoto((Uri)data, getImageSize());
        				}
       				};
       				mImageLoader.setLoadingImage(R.drawable.ic_contact);
       				mImageLoader.setImageFadeIn(false);
        			mImageLoader.loadImage(contactUri, mImageView);
        		}
        		else {
        			mTextView.setText(number);
        		}
        		mTextView.setSelected(true);
        	} finally {
        		cursor.close();
        	}
        	
        	// Both swipe directions act only when at least one row position is reported, and
        	// canSwipe lets every row be swiped.
        	ContactsDetailsViewSwipeListener2 touchListener =
        			new ContactsDetailsViewSwipeListener2(getView(),
        					getListView(),
        					new ContactsDetailsViewSwipeListener2.OnSwipeCallback() {
        						@Override
        						public void onSwipeLeft(ListView listView, int[] reverseSortedPositions) {
        							if (reverseSortedPositions.length > 0) {
        								String number = getArguments().getString("phoneNumber");
        								SmsPopupUtils.showSmsThread(getActivity(), number);
        							}
        						}

                        		@Override
                        		public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
                        			if (reverseSortedPositions.length > 0) {
                        				String number = getArguments().getString("phoneNumber");
                        				Intent intent = new Intent(Intent.ACTION_CALL);
                        				// ACTION_CALL with a tel: URI dials the number directly
                        				// rather than opening a dialer.
                        				intent.setData(Uri.parse("tel:"+number));
                        				startActivity(intent);
                        			}
                        		}

                        		@Override
                        		public boolean canSwipe(int position) {
                        			return true;
                        		}
           					},
           					false, false);
        	// The same listener handles touches and, through the scroll listener it builds, list
        	// scrolling.
        	getListView().setOnTouchListener(touchListener);
        	getListView().setOnScrollListener(
        			touchListener.makeScrollListener());

        	getActivity().getContentResolver().registerContentObserver(
					Uri.parse("content://sms"),
					true, mContentObserver);
			getActivity().getContentResolver().registerContentObserver(
					CallLog.Calls.CONTENT_URI,
					true, mContentObserver);
        	
        	// The adapter must exist before the loaders start, since onLoadFinished, onLoaderReset
        	// and the observer all call swapCursor on it.
        	mCursorAdapter = new CursorAdapter(getActivity());
        	getListView().setAdapter(mCursorAdapter);

        	// The ids must match the switches in onCreateLoader and onLoadFinished, which map 0, 1
        	// and any other id to inbox, sent and call log.
        	getLoaderManager().initLoader(0, null, this);
        	getLoaderManager().initLoader(1, null, this);
        	getLoaderManager().initLoader(2, null, this);
        }
        
        @Override
        public void onResume() {
        	super.onResume();
        	
        	UILApplication.application(getActivity()).trackGaScreen("CallLogScreen");
        }
        
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
        	// Every row belongs to the same number, so the click ignores which row was tapped and
        	// looks up that number's contact.
        	Uri lookupUri = Uri.withAppendedPath(
        			PhoneLookup.CONTENT_FILTER_URI,
        			Uri.encode(getArguments().getString("phoneNumber")));
        			
        	Cursor cursor = getActivity().getContentResolver().query(
					lookupUri,
					new String[] { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Phone.LABEL
                    , Phone.TYPE, Utils.hasHoneycomb() ? Phone.PHOTO_THUMBNAIL_URI : Phone._ID },
					null, null, null);
        	
			Intent intent = new Intent(getActivity(), ContactsDetailsActivity.class);
        	try {
        		if (cursor.moveToFirst()) {
        			// Indices 0 and 1 follow the projection order above, _ID then LOOKUP_KEY.
        			long contactId = cursor.getLong(0);
    				String lookupKey = cursor.getString(1);
    				Uri contactUri = Contacts.getLookupUri(contactId, lookupKey);
    				intent.putExtra("contactUri", contactUri);
        		}
        		else {
        			// With no matching contact the tap does nothing; the finally block still
        			// closes the cursor.
        			return;
        		}
        	} finally {
        		cursor.close();
        	}
			intent.putExtra("phoneNumber", getArguments().getString("phoneNumber"));
        	startActivity(intent);
        }
        
        
        @Override
        public void onDestroyView() {
        	super.onDestroyView();
        	
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        }

		@SuppressLint("NewApi")
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The cutoff is now minus seven calendar days in epoch milliseconds, e.g. a load at
			// noon on day D keeps only rows dated strictly after noon on day D-7.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.DATE, -7);
			long time = cal.getTime().getTime();
			Loader<Cursor> loader = null;
			// Each query matches the number through HistoryItem.getFilterNumber on its own column,
			// "address" for SMS and NUMBER for calls, and returns newest first.
			switch(id) {
				case 0:
					loader = new CursorLoader(getActivity(),
							Uri.parse("content://sms/inbox"),
							CallLogQuery.PROJECTION_SMS,
							"date > "+time+" AND ("+HistoryItem.getFilterNumber("address", getArguments().getString("phoneNumber"))+")",
							null, "date DESC");
					break;
				case 1:
					loader = new CursorLoader(getActivity(),
							Uri.parse("content://sms/sent"),
							CallLogQuery.PROJECTION_SMS,
							"date > "+time+" AND ("+HistoryItem.getFilterNumber("address", getArguments().getString("phoneNumber"))+")",
							null, "date DESC");
					break;
				default:
					loader = new CursorLoader(getActivity(),
							CallLog.Calls.CONTENT_URI,
							CallLogQuery.PROJECTION_CALL,
							"date > "+time+" AND ("+HistoryItem.getFilterNumber(CallLog.Calls.NUMBER, getArguments().getString("phoneNumber"))+")",
							null, "date DESC");
					break;
			}
			
			return loader;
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
			
			// Merges only once all three cursors are held, so a partial list is never shown after
			// a restart.
			if (mSmsSentCursor != null && mSmsInboxCursor != null && mCallLogCursor != null) {
				// Because the call cursor is sorted newest first, its first row is the latest call
				// in the window; that date is stored in default preferences under the phone number
				// as key, and nothing is stored when there was no call.
				if (mCallLogCursor.moveToFirst()) {
					long date = mCallLogCursor.getLong(CallLogQuery.DATE);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor ed = prefs.edit();
					ed.putLong(getArguments().getString("phoneNumber"), date);
					ed.commit();
				}
				
				try {
					// All three sources share a "date" column in epoch milliseconds, which is the
					// merge key.
					SortCursor sortCursor = new SortCursor(new Cursor[] {mSmsInboxCursor, mSmsSentCursor, mCallLogCursor}, "date");
					mCursorAdapter.swapCursor(sortCursor);
				} finally {
					// Reset in finally so the holding fields are cleared even if building the
					// merged cursor throws.
					mSmsInboxCursor = null;
					mSmsSentCursor = null;
					mCallLogCursor = null;
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mSmsInboxCursor = null;
			mSmsSentCursor = null;
			mCallLogCursor = null;
			// Clears all three held cursors and empties the list whenever any one loader is reset.
			mCursorAdapter.swapCursor(null);
		}
        
		class CursorAdapter extends SimpleCursorAdapter {
			/**
			 * Formats dates such as "Mar 5, 14:07"; WordUtils.capitalize then upper-cases each
			 * word's first letter, so a lower-case month like "mar" becomes "Mar".
			 */
			private final SimpleDateFormat mFormatter = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
			private LayoutInflater mInflater;
			
			public CursorAdapter(Context context) {
				// Starts with no cursor and flags 0, so rows appear only after onLoadFinished
				// swaps in the merged cursor.
				super(context, R.layout.contacts_list_item, null, FROM_COLUMNS, TO_IDS, 0);
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ViewHolder holder = (ViewHolder)view.getTag();
				// DATE is index 2, which is "date" in both the SMS and call projections.
				String date = mFormatter.format(new Date(cursor.getLong(CallLogQuery.DATE)));
				holder.textView.setText(WordUtils.capitalize(date));
				holder.textView.setSelected(true);
				// Alternates backgrounds by position: position 1 gives (1+1)%2 == 0 and gets the
				// drawable, position 0 gives 1 and has its background cleared.
				if ((cursor.getPosition() + 1)%2 == 0) {
					holder.textView.setBackgroundResource(R.drawable.list_text_bckg_right);
				}
				else {
					holder.textView.setBackgroundResource(0);
				}
				// Only the SMS projection has an "address" column, as the call projection uses
				// "number", so this tells SMS rows from call rows.
				if (cursor.getColumnIndex("address") != -1) {
					// CALL_TYPE is index 3, the "type" column in both projections.
					int type = cursor.getInt(CallLogQuery.CALL_TYPE);
					// An inbox SMS is shown as received, and anything else as sent.
					if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
						holder.iconView.setImageResource(R.drawable.ic_in_sms);
					}
					else {
						holder.iconView.setImageResource(R.drawable.ic_out_sms);
					}
				}
				else {
					// Any call type other than incoming, missed or outgoing clears the icon
					// instead of leaving a recycled row's old one.
					int callType = cursor.getInt(CallLogQuery.CALL_TYPE);
                	switch (callType) {
                    	case CallLog.Calls.INCOMING_TYPE:
                    		holder.iconView.setImageResource(R.drawable.ic_in_call);
                    		break;
                    	case CallLog.Calls.MISSED_TYPE:
                    		holder.iconView.setImageResource(R.drawable.ic_missed_call);
                    		break;
                    	case CallLog.Calls.OUTGOING_TYPE:
                    		holder.iconView.setImageResource(R.drawable.ic_out_call);
                    		break;
                    	default:
                    		holder.iconView.setImageBitmap(null);
                    		break;
                	}
				}
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
				// The holder caches the two child views so bindView need not search the layout
				// each time a row is reused.
				View itemLayout = mInflater.inflate(R.layout.call_log_list_item, viewGroup, false);
				ViewHolder holder = new ViewHolder();
				holder.textView = (TextView) itemLayout.findViewById(android.R.id.text1);
				holder.iconView = (ImageView) itemLayout.findViewById(R.id.icon);
				itemLayout.setTag(holder);
				return itemLayout;
			}
		}
		
		private int getPreferredImageHeight() {
	        // The list item height in pixels is the target size for contact photos.
	        return getResources().getDimensionPixelSize(R.dimen.list_item_height);
	    }
		
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    final Bitmap loadContactPhoto(Uri contactUri, int imageSize) {
	        // The image loader may call back after the fragment is detached, when there is no
	        // activity to get a resolver from.
	        if (!isAdded() || getActivity() == null) {
	            return null;
	        }
	        Bitmap photoBitmap = null;
	        ContentResolver contentResolver = getActivity().getContentResolver();
	         
	        // ICS introduces an interface to get the higher resolution picture
	        if (Utils.hasICS()) {
	            AssetFileDescriptor afd = null;
	            try {
	                // Tries the full-size display photo first and returns it on success; a contact
	                // without one throws FileNotFoundException, which falls through to the
	                // thumbnail.
	                Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);
	                afd = contentResolver.openAssetFileDescriptor(photoUri, "r");
	                if (afd != null) {
	                	photoBitmap =  ImageLoader.decodeSampledBitmapFromDescriptor(
	                				afd.getFileDescriptor(), imageSize, imageSize);
	                	return photoBitmap;
	                } 
	            } catch (FileNotFoundException e) {
	            } finally {
	                if (afd != null) {
	                    try {
	                        afd.close();
	                    } catch (IOException e) {}
	                }
	            }
	        }
	 
	        // Read the smaller thumbnail
	        AssetFileDescriptor afd = null;
	        try {
	            // Thumbnail fallback; if it is also missing, photoBitmap stays null and the
	            // loading image remains.
	            Uri thumbUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
	             
	            afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");
	            if (afd != null) {
	            	photoBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
	            			afd.getFileDescriptor(), imageSize, imageSize);
	            }
	        } catch (FileNotFoundException e) {
	        } finally {
	            if (afd != null) {
	                try {
	                    afd.close();
	                } catch (IOException e) {}
	            }
	        }
	 
	        return photoBitmap;
	    }

		static class ViewHolder {
			ImageView iconView;
			TextView textView;
		}
    }
}
