/*
 * Shows one SMS message. The activity reads the address, text, date and type from its launching
 * intent's extras and passes them to a fragment through its arguments bundle. The fragment shows
 * the body followed by a coloured timestamp line. It looks the address up as a phone number to
 * find a contact. On a match it shows the contact's name and photo through an ImageLoader whose
 * processBitmap calls loadContactPhoto; otherwise it shows the raw address.
 */
package com.solletia.phone.sms;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.UILApplication;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class SmsViewActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_view);
		// Only on first creation; on recreation the fragment manager restores the existing
		// fragment, and adding another would stack a duplicate in the container.
		if (savedInstanceState == null) {
			String address = getIntent().getExtras().getString("address");
			String text = getIntent().getExtras().getString("text");
			long date = getIntent().getExtras().getLong("date");
			int type = getIntent().getExtras().getInt("type");
			
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, PlaceholderFragment.newInstance(address, text, date, type)).commit();
		}
	}

	public static class PlaceholderFragment extends Fragment {

		private ImageLoader mImageLoader;
		private TextView mTextView;
		private ImageView mImageView;
		private TextView mSmsTextView;

		/**
		 * Values go into the arguments bundle rather than fields so they are still available when
		 * the system recreates the fragment.
		 */
		public static PlaceholderFragment newInstance(String address, String text, long date, int type) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putString("address", address);
			args.putString("text", text);
			args.putLong("date", date);
			args.putInt("type", type);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_sms_view, container, false);
			mTextView = (TextView) rootView.findViewById(android.R.id.text1);
			mImageView = (ImageView) rootView.findViewById(android.R.id.icon);
			mSmsTextView = (TextView) rootView.findViewById(R.id.text);
			return rootView;
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
			String body = getArguments().getString("text");
			// For body "Hi" this builds "Hi\nMar 5, 14:07"; capitalize uppercases the first letter
			// of each word, so a month name formatted in lowercase by the default locale starts
			// with a capital.
			String text = body + "\n" + WordUtils.capitalize(formatter.format(new Date(getArguments().getLong("date"))));
			int type = getArguments().getInt("type");
			
			SpannableString spannableString = new SpannableString(text);
			// The span starts at body.length() + 1 to skip the newline, so only the timestamp is
			// coloured: with body "Hi" it covers indices 3 to 15. Inbox messages get green and
			// every other type gets blue.
			spannableString.setSpan(new ForegroundColorSpan(type == Telephony.Sms.MESSAGE_TYPE_INBOX ? Color.rgb(95, 169, 149) : Color.rgb(0, 138, 206)), body.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			mSmsTextView.setText(spannableString);
			
			String address = getArguments().getString("address");
			// Look up the contact's _ID, display name and lookup key based on the phone number
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
			Cursor query = getActivity().getContentResolver().query(uri,
					new String[] { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME }, null, null, null);
			try {
				// Only the first matching contact is used; with no match the else branch shows the
				// number as given.
				if (query.moveToFirst()) {
					mTextView.setText(query.getString(query.getColumnIndex(Contacts.DISPLAY_NAME)));
					long contactId = query.getLong(query.getColumnIndex(Contacts._ID));
					String contactKey = query.getString(query.getColumnIndex(Contacts.LOOKUP_KEY));
					Uri contactUri = Contacts.getLookupUri(contactId, contactKey);
					// The loader is sized to the list item height, and processBitmap receives
					// whatever loadImage is given, here the contact lookup URI.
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
				mTextView.setSelected(true);
			} finally {
				// Closing in finally releases the cursor whether or not a contact matched.
				query.close();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Reports the screen name each time the fragment resumes, not just on creation.
			UILApplication.application(getActivity()).trackGaScreen("SmsViewScreen");
		}

		private int getPreferredImageHeight() {
			return getResources().getDimensionPixelSize(R.dimen.list_item_height);
		}

		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		final Bitmap loadContactPhoto(Uri contactUri, int imageSize) {
			// Once the fragment is detached there is no activity to supply a content resolver, so
			// no photo is produced.
			if (!isAdded() || getActivity() == null) {
				return null;
			}
			final ContentResolver resolver = getActivity().getContentResolver();
			AssetFileDescriptor afd = null;
			// On ICS and later the full-size display photo is tried first; if the contact has
			// none, FileNotFoundException drops through to the thumbnail below.
			if (Utils.hasICS()) {
				try {
					final Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);
					afd = resolver.openAssetFileDescriptor(photoUri, "r");
					if (afd != null) {
						// Decodes down toward an imageSize square; the finally block still closes
						// the descriptor after this return.
						return ImageLoader.decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), imageSize, imageSize);
					}
				} catch (final FileNotFoundException e) {
					// fall through and read the photo directly from contact
					// database below
				} finally {
					if (afd != null) {
						try {
							afd.close();
						} catch (final IOException e) {
						}
					}
				}
			}
			try {
				// Second source: the photo stored in the contact's own photo directory, read the
				// same way.
				final Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY);
				afd = getActivity().getContentResolver().openAssetFileDescriptor(photoUri, "r");
				if (afd != null) {
					return ImageLoader.decodeSampledBitmapFromDescriptor(afd.getFileDescriptor(), imageSize, imageSize);
				}
			} catch (final FileNotFoundException e) {
			} finally {
				if (afd != null) {
					try {
						afd.close();
					} catch (final IOException e) {
					}
				}
			}
			// Reached when neither source yields a descriptor, leaving no bitmap for the loader.
			return null;
		}

	}

}
