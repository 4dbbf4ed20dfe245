/*
 * Keeps the text, two icon and photo child views of one history list row, so they can be found
 * once and reused.
 */
package com.solletia.phone.sms;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.phone.R;

public final class HistoryListItemViews {
	TextView text1;
	ImageView icon1;
	ImageView icon2;
	ImageView photo;

	private HistoryListItemViews(TextView text1, ImageView icon1, ImageView icon2, ImageView photo) {
		this.text1 = text1;
		this.icon1 = icon1;
		this.icon2 = icon2;
		this.photo = photo;
	}

	/**
	 * Looks up each child by id in v; a missing child is stored as null, and a child of another
	 * view type throws ClassCastException.
	 */
	public static HistoryListItemViews fromView(View v) {
		return new HistoryListItemViews((TextView) v.findViewById(android.R.id.text1),
				(ImageView) v.findViewById(R.id.icon1), (ImageView) v.findViewById(R.id.icon2),
				(ImageView) v.findViewById(R.id.photo));
	}
}
