/*
 * Displays one contact's details in a list fragment hosted by the activity. The activity hands the
 * contact Uri from its launching intent to the fragment through its arguments. The fragment then
 * runs two cursor loaders on that Uri, one for the display name and one for data rows (phones,
 * e-mails, organization, website, note, postal address), while an ImageLoader fetches the photo in
 * the background. Data rows become de-duplicated DetailViewEntry objects, which are sorted and
 * shown by DetailsAdapter. Tapping a phone entry opens the call log for that number; swiping it
 * left opens an SMS thread and swiping it right places a call.
 */
package com.solletia.phone.contacts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.sms.CallLogActivity;
import com.solletia.phone.sms.SmsPopupUtils;
import com.solletia.phone.utils.ContactsDetailsViewSwipeListener2;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hosts a single PlaceholderFragment and needs only a "contactUri" parcelable extra in its
 * starting intent.
 */
public class ContactsDetailsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_details);
        // Adds the fragment only on a fresh start, because after recreation the fragment manager
        // restores it and adding another would stack a duplicate in R.id.container. The intent
        // must carry extras holding "contactUri": getExtras() returns null when there are none,
        // and this call would then throw.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, PlaceholderFragment.newInstance((Uri)getIntent().getExtras().getParcelable("contactUri"))).commit();
        }
    }

    /**
     * Column layout for the contact row itself. ID and DISPLAY_NAME are indices into PROJECTION
     * and must follow its order. From Honeycomb on, the primary display name column replaces
     * DISPLAY_NAME.
     */
    public interface ContactDetailQuery {
		final static int QUERY_ID = 1;
		@SuppressLint("InlinedApi")
        final static String[] PROJECTION = {
            Contacts._ID,
            Utils.hasHoneycomb() ? Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,
        };
        final static int ID = 0;
        final static int DISPLAY_NAME = 1;
	}

    /**
     * Query over the contact's data rows. Its QUERY_ID differs from ContactDetailQuery.QUERY_ID
     * because both loaders share one LoaderManager, and onLoadFinished tells them apart by id.
     */
    public interface ContactDetailsQuery {
    	final static int QUERY_ID = 5;

    	/**
    	 * Keeps only the six listed kinds of data and drops rows whose DATA1, the value shown in
    	 * the list, is an empty string.
    	 */
    	final static String SELECTION =
    	    Data.MIMETYPE + " in('"+
    	    		Phone.CONTENT_ITEM_TYPE+"'," +
    	    		"'"+Email.CONTENT_ITEM_TYPE+"'," +
    	    		"'"+Organization.CONTENT_ITEM_TYPE+"'," +
    	    		"'"+Website.CONTENT_ITEM_TYPE+"'," +
    	    		"'"+Note.CONTENT_ITEM_TYPE+"'," +
                    "'"+StructuredPostal.CONTENT_ITEM_TYPE+"')" +
                    " and "+Data.DATA1+"!=''";

    	/**
    	 * Sorting by mime type in the provider only groups the rows; the order on screen comes
    	 * from the in-memory sort in onLoadFinished.
    	 */
    	final static String SORT_ORDER = Data.MIMETYPE;
    	final static String[] PROJECTION = {
    		Data._ID,				//0
    		Data.DATA1,				//1
    		Data.DATA2,				//2 TYPE
    		Data.DATA3,				//3 LABEL
    		Data.MIMETYPE,			//4
    	};
    	/**
    	 * Cursor column indices matching PROJECTION: DATA1 is the value, DATA2 the type code and
    	 * DATA3 the custom label.
    	 */
    	final static int ID = 0;
    	final static int VALUE = 1;
    	final static int TYPE = 2;
    	final static int LABEL = 3;
    	final static int MIMETYPE = 4;
    }

    /**
     * Immutable row of the details list, built from one data row. equals and hashCode cover all
     * four fields, so rows with the same type, label, value and mime type count as one when
     * onLoadFinished checks contains.
     */
    static class DetailViewEntry
    {
    	private final int addressType;
    	@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null) {
				return false;
			}
			if (getClass() != o.getClass()) {
				return false;
			}
			DetailViewEntry other = (DetailViewEntry) o;
			if (other.addressType != addressType) {
				return false;
			} else if (!TextUtils.equals(other.addressTypeLabel, addressTypeLabel)) {
				return false;
			} else if (!TextUtils.equals(other.value, value)) {
				return false;
			} else if (!TextUtils.equals(other.mimeType, mimeType)) {
				return false;
			}
			return true;
		}

		/**
		 * Sums the field hashes, with null strings contributing 0. This stays consistent with
		 * equals because equal entries have equal fields and therefore equal sums.
		 */
		@Override
		public int hashCode() {
			return addressType +
					(addressTypeLabel != null ? addressTypeLabel.hashCode() : 0) +
					(value != null ? value.hashCode() : 0) + 
					(mimeType != null ? mimeType.hashCode() : 0);
		}

		private final String addressTypeLabel;
    	private final String value;
    	private final String mimeType;
    	
    	public DetailViewEntry (int addressType, String addressTypeLabel, String value, String mimeType)
    	{
    		this.addressType = addressType;
    		this.addressTypeLabel = addressTypeLabel;
    		this.value = value;
    		this.mimeType = mimeType;
    	}
    	
    	public int getAddressType() {
			return addressType;
		}

		public String getAddressTypeLabel() {
			return addressTypeLabel;
		}

		public String getValue() {
			return value;
		}
		
		public String getMimeType() {
			return mimeType;
		}
		
		/**
		 * Builds a selection matching the number and its +7 / 8 prefixed variant.
		 */
		static String getFilterNumber(String fieldName, String number) {
			// sqlEscapeString quotes the number. Example: fieldName "number" with "+71234" gives
			// number='+71234' OR number='81234'. "81234" gives the reverse pair, and any other
			// prefix yields only the first comparison.
			String result = fieldName+"="+DatabaseUtils.sqlEscapeString(number);
			if (number.startsWith("+7"))
				result += " OR "+fieldName+"="+DatabaseUtils.sqlEscapeString("8"+number.substring(2));
			else if (number.startsWith("8"))
				result += " OR "+fieldName+"="+DatabaseUtils.sqlEscapeString("+7"+number.substring(1));
			return result;
		}
    }

    /**
     * Shows the name, photo and detail entries of a single contact.
     */
    public static class PlaceholderFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
    {
    	/**
    	 * Read from the fragment arguments in onActivityCreated; both loader queries and the photo
    	 * lookup are built on it.
    	 */
    	private Uri mContactUri;
    	private TextView mTextView;
    	private ImageView mImageView;
    	private ImageLoader mImageLoader;
    	/**
    	 * Backing list of the adapter. onLoadFinished clears and refills it in place, then wraps
    	 * it in a new DetailsAdapter.
    	 */
    	private ArrayList<DetailViewEntry> mEntries = new ArrayList<DetailViewEntry> ();
    	/**
    	 * Null until the first data cursor arrives; the click and swipe handlers read their items
    	 * through it.
    	 */
    	DetailsAdapter mAdapter;
    	
    	/**
    	 * Passes the Uri through the arguments bundle so that it survives fragment recreation.
    	 */
    	public static PlaceholderFragment newInstance(Uri contactUri)
        {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putParcelable("contactUri", contactUri);
            fragment.setArguments(args);
            return fragment;
        }
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The layout supplies android.R.id.text1 for the name and android.R.id.icon for the
            // photo. As a ListFragment layout, it must also hold a view with android.R.id.list.
            View rootView = inflater.inflate(
                    R.layout.fragment_contacts_details, container, false);
            
            mTextView = (TextView) rootView.findViewById(android.R.id.text1);
            mImageView = (ImageView) rootView.findViewById(android.R.id.icon);
            return rootView;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
        	super.onActivityCreated(savedInstanceState);
        	// The arguments are read here, before the loaders below are started, because both
        	// queries are built on this Uri.
        	mContactUri = (Uri)getArguments().getParcelable("contactUri");
        	// Prepares the image loader
            mImageLoader = new ImageLoader(getActivity(),
                    getPreferredImageHeight()) {

                // Loads the contact photo in the background
                @Override
                protected Bitmap processBitmap(Object data) {
                    // data is the contact Uri passed to loadImage below, so the photo is decoded
                    // from that contact.
                    return loadContactPhoto((Uri) data, getImageSize());
                }
            };
            mImageLoader.setLoadingImage(R.drawable.ic_contact);
            mImageLoader.setImageFadeIn(false);
            
            mImageLoader.loadImage(mContactUri, mImageView);

            // initLoader reuses an existing loader with the same id after a configuration change,
            // so results are redelivered rather than queried again.
            getLoaderManager().initLoader(ContactDetailQuery.QUERY_ID, null, this);
            getLoaderManager().initLoader(ContactDetailsQuery.QUERY_ID, null, this);
            
            // Only rows that canSwipe accepts react to swipes, and the first swiped position
            // decides which entry is used.
            ContactsDetailsViewSwipeListener2 touchListener = new ContactsDetailsViewSwipeListener2(getView(),
            		getListView(), new ContactsDetailsViewSwipeListener2.OnSwipeCallback() {
                        @Override
                        public void onSwipeLeft(ListView listView, int[] reverseSortedPositions) {
                        	// An empty position array means nothing was swiped, so there is no
                        	// item to act on.
                        	if (reverseSortedPositions.length == 0)
                        		return;
                        	int position = reverseSortedPositions[0];
                        	ContactsDetailsActivity.DetailViewEntry item = mAdapter.getItem(position);
                        	// A left swipe opens the SMS thread for the number exactly as it is
                        	// stored in the entry.
                        	SmsPopupUtils.showSmsThread(getActivity(), item.getValue());
                        }

                        @Override
                        public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
                        	if (reverseSortedPositions.length == 0)
                        		return;
                        	int position = reverseSortedPositions[0];
                        	ContactsDetailsActivity.DetailViewEntry item = mAdapter.getItem(position);
                        	Intent intent = new Intent(Intent.ACTION_CALL);
                			// A right swipe dials the stored value directly with ACTION_CALL,
                			// which requires the CALL_PHONE permission.
                			intent.setData(Uri.parse("tel:"+item.getValue()));
                			startActivity(intent);
                        }

                        @Override
                        public boolean canSwipe(int position) {
                        	ContactsDetailsActivity.DetailViewEntry item = mAdapter.getItem(position);
                            // Only phone entries can be swiped; e-mail, address and the other rows
                            // stay fixed.
                            return item.getMimeType().equals(Phone.CONTENT_ITEM_TYPE);
                        }
                    },
                    true,
                    false);
            	// The same listener handles touches and, through the scroll listener it creates,
            	// list scrolling.
            	getListView().setOnTouchListener(touchListener);
            	getListView().setOnScrollListener(touchListener.makeScrollListener());
        }
        
        @Override
        public void onResume()
        {
        	super.onResume();
        	
        	// Reports the screen on every resume, not only when the fragment is created.
        	UILApplication.application(getActivity()).trackGaScreen("ContactsDetailsScreen");
        }
       
        /**
         * Size in pixels for the square photo, taken from the list item height dimension.
         */
        private int getPreferredImageHeight() {
            return getResources().getDimensionPixelSize(R.dimen.list_item_height);
        }
        
        @Override
    	public void onListItemClick(ListView l, final View v, final int position, long id) 
    	{
    		ContactsDetailsActivity.DetailViewEntry item = mAdapter.getItem(position);
    		// Taps on rows that are not phone entries do nothing.
    		if (item.getMimeType().equals(Phone.CONTENT_ITEM_TYPE))
    		{
    			// Keeps only digits and a leading plus. [^+\d] removes spaces, brackets and
    			// dashes, and (?<=.)\+ removes any plus that has a character before it. Example:
    			// "+1 (555) 010-2030" becomes "+15550102030".
    			String phoneNumber = item.getValue().replaceAll("[^+\\d]|(?<=.)\\+", "");
    			Intent launchIntent = new Intent(getActivity(), CallLogActivity.class);
        		launchIntent.putExtra("phoneNumber", phoneNumber);
               	startActivity(launchIntent);
    		}
    	}
    	
    	/**
    	 * Draws DetailViewEntry rows using a recycled ViewHolder. The background and the type
    	 * prefix are set on every bind, because a reused row still shows what it showed last.
    	 */
    	public static class DetailsAdapter extends ArrayAdapter<DetailViewEntry>
    	{
    		public DetailsAdapter(Context context, List<DetailViewEntry> objects) {
				super(context, R.layout.contacts_details_list_item, objects);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
		        ViewHolder holder = null;

		        // Inflates the row and caches its child views only when no recycled row is given.
		        if(row == null)
		        {
		            LayoutInflater inflater =
		                    LayoutInflater.from(getContext());
		            row = inflater.inflate(R.layout.contacts_details_list_item, parent, false);

		            holder = new ViewHolder();
		            holder.text1 = (TextView)row.findViewById(android.R.id.text1);
		            holder.text2 = (TextView)row.findViewById(android.R.id.text2);
		            holder.content = row.findViewById(R.id.content);
		            row.setTag(holder);
		        }
		        else
		        {
		            holder = (ViewHolder)row.getTag();
		        }
		        
		        // Positions 1, 3, 5 and so on get the striped background. Even positions clear it
		        // with resource 0, so a recycled striped row does not keep its stripe.
		        if ((position+1)%2==0) {
            		holder.content.setBackgroundResource(R.drawable.list_text_bckg);
            	} else {
            		holder.content.setBackgroundResource(0);
            	}
		        
	    		DetailViewEntry item = getItem(position);
	    		int addressType = item.getAddressType();
	    		String addressTypeLabel = item.getAddressTypeLabel();
	    		String value = item.getValue();
	    		String mimeType = item.getMimeType();
		        
	    		
	    		// A phone row with a type code or label is prefixed with the type text from
	    		// Phone.getTypeLabel plus ": ". Other rows, and rows with type 0 and no label,
	    		// show an empty prefix.
	    		if (addressTypeLabel == null && addressType == 0) {
	    			holder.text1.setText("");
	    		} else {
	    			if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
	    				CharSequence text = Phone.getTypeLabel(getContext().getResources(), addressType, addressTypeLabel);
		    			holder.text1.setText(text +": ");
	    			} else {
		    			holder.text1.setText("");
	    			}
	    		}
		        
		        holder.text2.setText(value);
		        // Selecting the view is what starts a TextView marquee when it is set to ellipsize
		        // as a marquee.
		        holder.text2.setSelected(true);
		        
		        return row;
			}
			
			/**
			 * Per-row cache of the child views, stored as the row's tag.
			 */
			class ViewHolder
	        {
	            TextView text1;
	            TextView text2;
	            View content;
	        }
    	}
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        	// Stays null for an id that neither query uses.
        	CursorLoader cursorLoader = null;
            switch (id) {
                case ContactDetailQuery.QUERY_ID:
                    cursorLoader = new CursorLoader(getActivity(),
                    		mContactUri, ContactDetailQuery.PROJECTION, null, null, null);
                    break;
                case ContactDetailsQuery.QUERY_ID:
                    // Data rows live in the data subdirectory of the contact Uri.
                    // REMOVE_DUPLICATE_ENTRIES asks the provider to collapse identical rows, and
                    // onLoadFinished also de-duplicates in memory.
                    Uri data = Uri.withAppendedPath(mContactUri, Contacts.Data.CONTENT_DIRECTORY);
                    
                    Uri.Builder builder = data.buildUpon();
                    builder.appendQueryParameter(
                            ContactsContract.REMOVE_DUPLICATE_ENTRIES, 
                            "true");
                    
                    cursorLoader = new CursorLoader(getActivity(),
                    		builder.build(),
                    		ContactDetailsQuery.PROJECTION, 
            		        ContactDetailsQuery.SELECTION, 
            		        null, 
            		        ContactDetailsQuery.SORT_ORDER); 
                    break;
                default:
            }
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        	// Without a contact Uri there is nothing to show.
        	if (mContactUri == null)
        		return;
            switch (cursorLoader.getId()) {
                case ContactDetailQuery.QUERY_ID:
                	// An empty cursor leaves the name view unchanged.
                	if (cursor.moveToFirst()) {
                    	String displayName = cursor.getString(ContactDetailQuery.DISPLAY_NAME);
                        mTextView.setText(displayName);
                        mTextView.setSelected(true);
                    }
                    break;
                case ContactDetailsQuery.QUERY_ID:
                	// Each delivery rebuilds the list, so a reload does not append to older
                	// entries. A redelivered cursor is read again from its first row.
                	mEntries.clear();
                	cursor.moveToPosition(-1);
                	while (cursor.moveToNext()) {
                		String mimeType = cursor.getString(ContactDetailsQuery.MIMETYPE);
                		int addressType = cursor.getInt(ContactDetailsQuery.TYPE);
                    	String addressTypeLabel = cursor.getString(ContactDetailsQuery.LABEL);
                    	String addressValue = cursor.getString(ContactDetailsQuery.VALUE);
                    	DetailViewEntry entry = new DetailViewEntry(addressType, addressTypeLabel, addressValue, mimeType);
                    	// Relies on DetailViewEntry.equals, so a row repeated with the same type,
                    	// label, value and mime type is added only once.
                    	if (!mEntries.contains(entry))
                    		mEntries.add(entry);
        	    	}
                	// Phones first, then e-mails, then the rest by mime type
                	Collections.sort(mEntries, new Comparator<DetailViewEntry>() {

                		@Override
                		public int compare(DetailViewEntry lhs, DetailViewEntry rhs) {
                			int result = -1;
                			// Within one mime type, entries order by value as strings, so the
                			// phones "123" and "45" sort with "123" first.
                			if (lhs.getMimeType().equals(rhs.getMimeType())) {
                				result = lhs.getValue().compareTo(rhs.getValue());
                			} else {
                				// Each rank tests lhs before rhs, which keeps the comparison
                				// symmetric: a phone against an e-mail gives -1 one way round and
                				// 1 the other.
                				if (lhs.getMimeType().equals(Phone.CONTENT_ITEM_TYPE))
                					result = -1;
                				else if (rhs.getMimeType().equals(Phone.CONTENT_ITEM_TYPE))
                					result = 1;
                				else if (lhs.getMimeType().equals(Email.CONTENT_ITEM_TYPE))
                					result = -1;
                				else if (rhs.getMimeType().equals(Email.CONTENT_ITEM_TYPE))
                					result = 1;
                				else
                					result = lhs.getMimeType().compareTo(rhs.getMimeType());
                			}
                			return result;
                		}
                	});
                	
                	// A fresh adapter over the same list is set on every delivery, so the ListView
                	// shows the rebuilt entries.
                	mAdapter = new DetailsAdapter(getActivity(), mEntries);
                	setListAdapter(mAdapter);
                	break;
                default:
                    
            }
        }

        /**
         * Cursors are read only within onLoadFinished and the entries hold copied strings, so
         * there is nothing to release here.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
        }
        
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        final Bitmap loadContactPhoto(Uri contactUri, int imageSize) {
            // Assumes the avatar image is to be placed in a square ImageView

            // Sets up the content resolver and photo Uri
            if (!isAdded() || getActivity() == null) {
                // A detached fragment has no activity to supply a ContentResolver, so no photo is
                // loaded.
                return null;
            }
            ContentResolver contentResolver = getActivity().getContentResolver();
            Bitmap avatarBitmap = null;
            AssetFileDescriptor fd = null;

            // For Android 4.0 and later, tries to load a hi-res photo
            if (Utils.hasICS()) {
                try {
                    Uri displayPhotoUri = Uri.withAppendedPath(
                            contactUri,
                            Contacts.Photo.DISPLAY_PHOTO
                    );
                    // Retrieves an AssetFileDescriptor object for the display photo
                    fd = contentResolver.openAssetFileDescriptor(displayPhotoUri, "r");
                    // Decodes the bitmap
                    if (fd != null) {
                        // A hi-res descriptor that opens ends the method here with its decoded
                        // bitmap. Only a missing file or a null descriptor falls through to the
                        // thumbnail.
                        avatarBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
                                fd.getFileDescriptor(), imageSize, imageSize);
                        return avatarBitmap;
                    }
                } catch (FileNotFoundException e) {
                } finally {
                    // Runs on every path out of the try, including the return above. A failure to
                    // close is ignored.
                    if (fd != null) {
	                    try {
	                        fd.close();
	                    } catch (IOException e) {
	                    }
                    }
                }
            }

            /*
             * Either the device is running a version of Android prior to 4.0, or no hi-res
             * photo was available. Attempts to load a lo-res photo.
             */
            try {
                // Constructs a content provider Uri for the photo
                Uri photoUri = Uri.withAppendedPath(
                		contactUri,
                        Contacts.Photo.CONTENT_DIRECTORY);
                // Retrieves an AssetFileDescriptor object for the thumbnail
                fd = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");
                // Decodes the bitmap from the file descriptor
                if (fd != null) {
                    // The thumbnail is decoded to the same square size as the hi-res attempt.
                    avatarBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(
                            fd.getFileDescriptor(), imageSize, imageSize);
                }
                // If the file's not found, the photo stays null.
            } catch (FileNotFoundException e) {
            } finally {
            	if (fd != null) {
	                try {
	                    fd.close();
	                } catch (IOException e) {
	                }
            	}
            }
            // Null when neither photo could be opened.
            return avatarBitmap;
        }
    }

}
