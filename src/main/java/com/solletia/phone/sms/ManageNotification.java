/*
 * Posts the new-message notification. Tapping it opens the sender's thread through the message's
 * popup intent, and the notification then dismisses itself. The notification id and the
 * PendingIntent request code are fixed, so each call replaces the earlier notification.
 * FLAG_UPDATE_CURRENT also replaces the earlier intent's extras, so a tap always opens the latest
 * sender's thread.
 */
package com.solletia.phone.sms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.solletia.phone.R;

/**
 * The status-bar notification of new messages. ThreadActivity clears it.
 */
public class ManageNotification {
	private static final int NOTIFICATION_ID = 1;

	public static void show(Context context, SmsMmsMessage message, int unreadCount) {
		PendingIntent intent = PendingIntent.getActivity(context, 0, message.getPopupIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_unread_email)
				.setContentTitle(message.getContactName())
				.setContentText(message.getMessageBody())
				.setWhen(message.getTimestamp())
				.setNumber(unreadCount)
				.setContentIntent(intent)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
