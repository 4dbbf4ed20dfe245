/*
 * Shows a list of contacts, each row with a photo thumbnail decoded off the main thread. The
 * activity only hosts a ListFragment, which does the work. The fragment builds the image loader
 * and then the adapter before starting the CursorLoader, because the adapter's bindView calls the
 * image loader. The loader callbacks swap the query's cursor in and out of the adapter. A click
 * reads the contact's id and lookup key at that cursor position and opens ContactsDetailsActivity
 * with the lookup Uri under "contactUri".
 */
package com.solletia.phone.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The visible contacts with a name, each with its photo; tapping one opens its details.
 */
public class ContactsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	public static class PlaceholderFragment extends ListFragment implements
			LoaderManager.LoaderCallbacks<Cursor> {

		private ContactsAdapter mAdapter;
		private ImageLoader mImageLoader;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// The list item's height in pixels is the size for both sides of each photo.
			// processBitmap runs on a background thread and passes the row's thumbnail string
			// here.
			mImageLoader = new ImageLoader(getActivity(), getResources().getDimensionPixelSize(
					R.dimen.list_item_height)) {
				@Override
				protected Bitmap processBitmap(Object data) {
					return loadContactPhotoThumbnail((String) data, getImageSize());
				}
			};
			mImageLoader.setLoadingImage(R.drawable.default_photo);
			// A tenth of the app's maximum memory caches decoded thumbnails. The cache lives in a
			// retained fragment, so it outlives the activity being recreated.
			mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

			mAdapter = new ContactsAdapter(getActivity());
			setListAdapter(mAdapter);
			// The adapter starts with no cursor, so rows appear only once onLoadFinished swaps in
			// the query result.
			getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
		}

		@Override
		public void onResume() {
			super.onResume();
			UILApplication.application(getActivity()).trackGaScreen("ContactsScreen");
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// The adapter's cursor is shared with bindView, which moves it on every bind, so the
			// columns are read right after the move.
			Cursor cursor = mAdapter.getCursor();
			cursor.moveToPosition(position);
			Uri contactUri = Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
					cursor.getString(ContactsQuery.LOOKUP_KEY));
			Intent intent = new Intent(getActivity(), ContactsDetailsActivity.class);
			intent.putExtra("contactUri", contactUri);
			startActivity(intent);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(getActivity(), ContactsQuery.CONTENT_URI,
					ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null,
					ContactsQuery.SORT_ORDER);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Clearing the cursor keeps the adapter from using one the loader is about to close.
			mAdapter.swapCursor(null);
		}

		/**
		 * The data is PHOTO_THUMBNAIL_DATA: a thumbnail URI on Honeycomb and later, otherwise a
		 * contact id. Returns null when there is no photo.
		 */
		final Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
			// This can run on a background thread after the fragment is detached, when getActivity
			// would be null; then no photo is loaded.
			if (!isAdded() || getActivity() == null) {
				return null;
			}
			AssetFileDescriptor afd = null;
			try {
				Uri thumbUri = Utils.hasHoneycomb() ? Uri.parse(photoData) : Uri.withAppendedPath(
						Uri.withAppendedPath(Contacts.CONTENT_URI, photoData),
						Contacts.Photo.CONTENT_DIRECTORY);
				afd = getActivity().getContentResolver().openAssetFileDescriptor(thumbUri, "r");
				return ImageLoader.decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(),
						imageSize, imageSize);
			} catch (FileNotFoundException e) {
				// A contact without a photo file yields null, which leaves the default photo in
				// place.
				return null;
			} finally {
				// decodeSampledBitmapFromDescriptor does not close its stream, so the descriptor
				// is closed here whether or not decoding succeeded.
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Binds the name through SimpleCursorAdapter and the photo through the image loader.
		 */
		class ContactsAdapter extends SimpleCursorAdapter {

			public ContactsAdapter(Context context) {
				// Only the display name column is bound, into text1. The 0 flags give no automatic
				// requery, since the loader supplies new cursors.
				super(context, R.layout.contacts_list_item, null,
						new String[] { ContactsQuery.PROJECTION[ContactsQuery.DISPLAY_NAME] },
						new int[] { android.R.id.text1 }, 0);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// The name is bound first. The icon then shows a cached bitmap at once, or the
				// loading image until the background decode finishes.
				super.bindView(view, context, cursor);
				mImageLoader.loadImage(cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA),
						(ImageView) view.findViewById(android.R.id.icon));
			}
		}
	}
}
