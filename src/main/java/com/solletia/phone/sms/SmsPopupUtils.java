package com.solletia.phone.sms;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsMessage;

import java.util.List;

/**
 * Helpers for the SMS provider and for the screen in front.
 */
public class SmsPopupUtils {

	/**
	 * Stores a message in the given folder (e.g. content://sms/queued) and returns its Uri. A
	 * threadId of -1 leaves the thread to the provider.
	 */
	public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address, String body,
			String subject, Long date, boolean read, boolean deliveryReport, long threadId) {
		ContentValues values = new ContentValues(7);
		values.put(Sms.ADDRESS, address);
		if (date != null) {
			values.put(Sms.DATE, date);
		}
		values.put(Sms.READ, read ? 1 : 0);
		values.put(Sms.SUBJECT, subject);
		values.put(Sms.BODY, body);
		if (deliveryReport) {
			values.put(Sms.STATUS, Sms.STATUS_PENDING);
		}
		if (threadId != -1L) {
			values.put(Sms.THREAD_ID, threadId);
		}
		return resolver.insert(uri, values);
	}

	/**
	 * Sets the message's type to the folder (Sms.MESSAGE_TYPE_*) and records the error code.
	 */
	public static boolean moveMessageToFolder(Context context, Uri uri, int folder, int error) {
		if (uri == null) {
			return false;
		}
		ContentValues values = new ContentValues(2);
		values.put(Sms.TYPE, folder);
		values.put(Sms.ERROR_CODE, error);
		return context.getContentResolver().update(uri, values, null, null) == 1;
	}

	public static void markAsRead(Context context, Uri uri, boolean read) {
		ContentValues values = new ContentValues(1);
		values.put(Sms.READ, read ? 1 : 0);
		context.getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Opens the thread of this number; a number with no stored messages opens as conversation 0.
	 */
	public static void showSmsThread(Context context, String number) {
		Intent intent = new Intent(context, ThreadActivity.class);
		intent.putExtra("address", number);
		intent.putExtra("conversationId", getThreadId(context, number));
		context.startActivity(intent);
	}

	/**
	 * The thread of the number's stored messages, matched in both its +7 and 8 forms; 0 when
	 * there is none.
	 */
	static long getThreadId(Context context, String number) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms"),
				new String[] { Sms.THREAD_ID }, HistoryItem.getFilterNumber(Sms.ADDRESS, number), null,
				"date DESC");
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		return SmsReceiverService.getMessagesFromIntent(intent);
	}

	/**
	 * Whether the screen in front belongs to this app.
	 */
	public static boolean inMessagingApp(Context context) {
		String top = getTopPackage(context);
		return top != null && top.equals(context.getPackageName());
	}

	/**
	 * Whether the screen in front is the home screen.
	 */
	public static boolean inLauncherApp(Context context) {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = context.getPackageManager().resolveActivity(home,
				PackageManager.MATCH_DEFAULT_ONLY);
		String top = getTopPackage(context);
		return info != null && info.activityInfo != null && top != null
				&& top.equals(info.activityInfo.packageName);
	}

	@SuppressWarnings("deprecation")
	private static String getTopPackage(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return null;
		}
		ComponentName top = tasks.get(0).topActivity;
		return top == null ? null : top.getPackageName();
	}
}
