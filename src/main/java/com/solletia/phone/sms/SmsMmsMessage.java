package com.solletia.phone.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;

/**
 * A received SMS, its parts joined, with what the notification and popup need.
 */
public class SmsMmsMessage {
	public static final String EXTRAS_THREAD_ID = "net.sms.smspopup.EXTRAS_THREAD_ID";
	public static final String EXTRAS_FROM_ADDRESS = "net.sms.smspopup.EXTRAS_FROM_ADDRESS";

	private final Context mContext;
	private final String mAddress;
	private final String mBody;
	private final long mTimestamp;
	private final SmsMessage.MessageClass mMessageClass;

	public SmsMmsMessage(Context context, SmsMessage[] parts, long timestamp) {
		mContext = context;
		mTimestamp = timestamp;
		mAddress = parts[0].getDisplayOriginatingAddress();
		mMessageClass = parts[0].getMessageClass();
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			if (part.getDisplayMessageBody() != null) {
				body.append(part.getDisplayMessageBody());
			}
		}
		mBody = body.toString();
	}

	public String getAddress() {
		return mAddress;
	}

	public String getMessageBody() {
		return mBody;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * Only SMS are received here.
	 */
	public boolean isSms() {
		return true;
	}

	public SmsMessage.MessageClass getMessageClass() {
		return mMessageClass;
	}

	/**
	 * Sprint's visual voicemail notices are SMS whose text starts with "//ANDROID:".
	 */
	public boolean isSprintVisualVoicemail() {
		return mBody.startsWith("//ANDROID:");
	}

	/**
	 * The thread of the sender's stored messages, 0 when there is none.
	 */
	public long getThreadId() {
		return SmsPopupUtils.getThreadId(mContext, mAddress);
	}

	/**
	 * The sender's contact name, or the platform's "unknown" text.
	 */
	public String getContactName() {
		Cursor cursor = mContext.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mAddress)),
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return mContext.getString(android.R.string.unknownName);
	}

	/**
	 * Unread messages in the inbox.
	 */
	public int getUnreadCount() {
		Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { Sms._ID }, Sms.READ + "=0", null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Opens the sender's thread from outside an activity.
	 */
	public Intent getPopupIntent() {
		Intent intent = new Intent(mContext, ThreadActivity.class);
		intent.putExtra(EXTRAS_THREAD_ID, getThreadId());
		intent.putExtra(EXTRAS_FROM_ADDRESS, mAddress);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
