/*
 * Displays the merged HistoryItem list with one extra row after the last item, which the fragment
 * treats as a shortcut to the contact list. For each item row, getViewItem looks the number up
 * among the contacts to show the name, phone type and photo, or shows the bare number with a
 * default photo. It then sets the unread-SMS icon and the missed-call icon from the item and a
 * per-number timestamp in the default shared preferences.
 */
package com.solletia.phone.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solletia.phone.R;
import com.solletia.phone.utils.ImageLoader;
import com.solletia.phone.utils.Utils;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HistoryItem> {

	private final ImageLoader mImageLoader;

	public HistoryAdapter(Context context, ImageLoader imageLoader,
			List<HistoryItem> items) {
		super(context, R.layout.history_list_item, items);
		mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		// Reports one more row than there are items. For 3 items this returns 4, and position 3 is
		// the contacts row.
		return super.getCount() + 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// super.getCount() is the real item count, so this position lies just past the last item.
		if (position == super.getCount()) {
			return getViewContacts(position, convertView, parent);
		} else {
			return getViewItem(position, convertView, parent);
		}
	}

	public View getViewItem(final int position, View convertView,
			ViewGroup parent) {

		View row = convertView;
		final HistoryListItemViews holder;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(
					R.layout.history_list_item, parent, false);
			holder = HistoryListItemViews.fromView(row);
			row.setTag(holder);
		} else {
			holder = (HistoryListItemViews) row.getTag();
		}

		HistoryItem item = getItem(position);

		CharSequence name = null;

		// Each bind runs a contact lookup query for the row's number, and the result becomes the
		// label "display name (type label)".
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(item.getNumber()));
		Cursor cursor = getContext().getContentResolver().query(
				uri,
				new String[] {
						"_id",
						"lookup",
						"display_name",
						"label",
						"type",
						Utils.hasHoneycomb() ? "photo_thumb_uri" : "_id" },
				null, null, null);

		try {
			if (cursor.moveToFirst()) {

				CharSequence phoneType = ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(getContext().getResources(), cursor
								.getInt(cursor.getColumnIndex("type")), cursor
								.getString(cursor.getColumnIndex("label")));
				name = cursor.getString(cursor
						.getColumnIndex("display_name"))
						+ " (" + phoneType + ")";
				// This is a thumbnail URI on Honeycomb and later and a contact _id before that,
				// matching what the fragment's loadContactPhotoThumbnail expects.
				String photo = cursor.getString(cursor
						.getColumnIndex(Utils.hasHoneycomb() ? "photo_thumb_uri"
								: "_id"));

				mImageLoader.loadImage(photo, holder.photo);

			} else {
				name = item.getNumber();
				holder.photo.setImageResource(R.drawable.default_photo);
			}
		} finally {
			cursor.close();
		}

		holder.text1.setText(name);
		holder.text1.setSelected(true);

		// Rows at positions 1, 3, 5 and so on get the right-hand text background. Even positions
		// clear it, because recycled rows may still carry it.
		if ((position + 1) % 2 == 0) {
			holder.text1.setBackgroundResource(R.drawable.list_text_bckg_right);
		} else {
			holder.text1.setBackgroundResource(0);
		}

		if (!item.isSmsRead()) {
			holder.icon1.setImageResource(R.drawable.ic_unread_email);
			holder.icon1.setVisibility(View.VISIBLE);
		} else {
			holder.icon1.setImageBitmap(null);
			holder.icon1.setVisibility(View.GONE);
		}

		if (item.getLastCallType() == CallLog.Calls.MISSED_TYPE) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			// The preference key is the item's number and the value is compared with the last call
			// date. With no stored value the default 0 is older than any call, so the icon shows
			// until a later timestamp is saved.
			long missedLastViewed = preferences.getLong(item.getNumber(), 0);
			if (missedLastViewed < item.getLastCallDate()) {
				holder.icon2.setImageResource(R.drawable.ic_missed_call);
				holder.icon2.setVisibility(View.VISIBLE);
			} else {
				holder.icon2.setImageBitmap(null);
				holder.icon2.setVisibility(View.GONE);
			}

		} else {
			holder.icon2.setImageBitmap(null);
			holder.icon2.setVisibility(View.GONE);
		}

		return row;
	}

	public View getViewContacts(final int position, View convertView,
			ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(
					R.layout.history_contacts_list_item, parent, false);

		}

		return row;

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == super.getCount() ? 1 : 0;
	}

}
