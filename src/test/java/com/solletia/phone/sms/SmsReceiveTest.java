package com.solletia.phone.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.solletia.phone.R;
import com.solletia.phone.stubs.PhoneStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {
	static final String NUMBER = "+15551234567";
	/**
	 * A hex PDU that the tests expect to yield sender NUMBER and the body "Hello from probe 123".
	 */
	static final String HELLO = "00040B915155214365F7000052605121436500"
			+ "14C8329BFD0699E5EF36082E7F8BCBA0986C06";
	/**
	 * The same sender, but the tests expect an empty body from this PDU.
	 */
	static final String EMPTY = "00040B915155214365F700005260512143650000";
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() {
		// Installs fresh in-memory providers and makes this app the default SMS app before each
		// test, so every test starts from empty tables.
		PhoneStandIn.install();
	}

	/**
	 * Makes the shadow ActivityManager report one running task whose top activity is in pkg, which
	 * sets what is in front when a message arrives.
	 */
	void inFront(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	void runService() {
		// Broadcasts are delivered when the main looper runs, so this idle must come before
		// looking for the started service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SmsReceiverService.class.getName(), service.getComponent().getClassName());
		// Builds the service and calls onHandleIntent on the test thread. The next idle runs any
		// work it queued on the main looper before the asserts.
		Robolectric.buildIntentService(SmsReceiverService.class, service).create().get().onHandleIntent(service);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void receive(String hex) {
		// Each byte takes two hex digits, so a 40-digit string gives 20 bytes, and "F7" becomes
		// -9.
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER")
				.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
		runService();
	}

	Cursor sms(String where) {
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, where, null, null);
		c.moveToFirst();
		return c;
	}

	int type(Uri uri) {
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			c.moveToFirst();
			return c.getInt(c.getColumnIndex("type"));
		}
	}

	/**
	 * Registers a launcher for MAIN with the HOME and DEFAULT categories and makes its package the
	 * top task, so the home intent resolves to the app in front.
	 */
	void home() {
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName launcher = new ComponentName("com.example.home", "com.example.home.Home");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
		inFront("com.example.home");
	}

	@Test
	public void contactsMessageIsStoredNotifiedAndPopsUpOverHome() {
		PhoneStandIn.addContact("Anna", null, NUMBER);
		home();
		long before = System.currentTimeMillis();
		receive(HELLO);

		Cursor row = sms("type=1");
		assertEquals(1, row.getCount());
		assertEquals(NUMBER, row.getString(row.getColumnIndex("address")));
		assertEquals("Hello from probe 123", row.getString(row.getColumnIndex("body")));
		assertTrue(row.getLong(row.getColumnIndex("date")) >= before);
		assertEquals(0, row.getInt(row.getColumnIndex("read")));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Anna", shadowOf(n).getContentTitle());
		assertEquals("Hello from probe 123", shadowOf(n).getContentText());
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(ThreadActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(row.getLong(row.getColumnIndex("thread_id")), popup.getLongExtra(SmsMmsMessage.EXTRAS_THREAD_ID, 0));
		assertEquals(NUMBER, popup.getStringExtra(SmsMmsMessage.EXTRAS_FROM_ADDRESS));
	}

	@Test
	public void emptyMessageFromUnknownIsStoredSilentlyAndNoPopupAwayFromHome() {
		home();
		// Even over the home screen, an empty body from an unknown sender is stored but raises no
		// notification and opens no popup.
		receive(EMPTY);
		assertEquals(1, sms("type=1 AND body=''").getCount());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertNull(shadowOf(app).getNextStartedActivity());

		inFront("com.example.other");
		receive(HELLO);
		// The first phase posted nothing, so index 0 is this message. With no matching contact the
		// title is the platform's unknown-name string, and with another app in front there is no
		// popup.
		assertEquals(app.getString(android.R.string.unknownName), shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Sends the app's send action with message and number extras, idles so the receiver runs, and
	 * returns the last multipart send that the shadow SmsManager recorded.
	 */
	TextMultipartParams sendRequest() {
		app.sendBroadcast(new Intent("com.solletia.sms.action.SEND_SMS").putExtra("message", "On my way").putExtra("number", NUMBER));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	@Test
	public void sendRequestIsSentAndQueued() {
		TextMultipartParams params = sendRequest();
		assertEquals(NUMBER, params.getDestinationAddress());
		assertEquals(Arrays.asList("On my way"), params.getParts());
		Cursor row = sms("type=6 AND body='On my way'");
		assertEquals(1, row.getCount());
		assertEquals(NUMBER, row.getString(row.getColumnIndex("address")));
	}

	@Test
	public void sentResultMovesTheRowAndToasts() throws Exception {
		List<PendingIntent> sent = sendRequest().getSentIntents();
		Uri uri = Uri.parse("content://sms/" + sms("type=6").getLong(0));

		// The same sent PendingIntent fires three times with different result codes. OK moves the
		// row to sent (2) with a toast. Radio off returns it to queued (6) and adds no toast. A
		// generic failure marks it failed (5) with the failure toast.
		sent.get(0).send(app, Activity.RESULT_OK, null);
		runService();
		assertEquals(2, type(uri));
		assertEquals(app.getString(R.string.quickreply_sent_toast), ShadowToast.getTextOfLatestToast());

		sent.get(0).send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		runService();
		assertEquals(6, type(uri));
		assertEquals(1, ShadowToast.shownToastCount());

		sent.get(0).send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		runService();
		assertEquals(5, type(uri));
		assertEquals(app.getString(R.string.quickreply_failed), ShadowToast.getTextOfLatestToast());
	}
}
