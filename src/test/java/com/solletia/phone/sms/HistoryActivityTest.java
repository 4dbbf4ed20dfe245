/*
 * Robolectric tests of the history screen, which lists one row per number across SMS and calls,
 * plus a last row that opens contacts. launch() starts HistoryActivity and waits until every
 * adapter row is laid out. The tests then read row names, icon visibility and the photo, and check
 * the intents that taps and swipes start.
 */
package com.solletia.phone.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.TestUtil;
import com.solletia.phone.contacts.ContactsActivity;
import com.solletia.phone.stubs.PhoneStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
	/**
	 * One hour in milliseconds.
	 */
	static final long HOUR = 3600000L;
	long now = System.currentTimeMillis();
	ListView list;
	HistoryActivity activity;

	@Before
	public void setUp() {
		PhoneStandIn.install();
	}

	void launch() throws Exception {
		activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		list = (ListView) activity.findViewById(android.R.id.list);
		TestUtil.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
	}

	View row(int position) {
		return list.getChildAt(position);
	}

	String name(int position) {
		return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void listsSmsAndCallsMergedByNumberNewestFirst() throws Exception {
		PhoneStandIn.addContact("Anna", PhoneStandIn.photo(), "+79161234567");
		PhoneStandIn.addSms("+79161234567", 1, now - 3 * HOUR, true, "Hi");
		PhoneStandIn.addCall("89161234567", CallLog.Calls.MISSED_TYPE, now - 2 * HOUR, 0);
		PhoneStandIn.addSms("+15550001111", 2, now - HOUR, true, "Sent");
		PhoneStandIn.addSms("+15550002222", 1, now - 4 * HOUR, false, "Unread");
		PhoneStandIn.addCall("+15550003333", CallLog.Calls.INCOMING_TYPE, now - 8 * 24 * HOUR, 5);
		launch();

		// Four rows: three numbers and the last row. The 8-form call joins Anna's SMS on one row,
		// and the 8-day-old call is left out.
		assertEquals(4, list.getAdapter().getCount());
		// Rows run newest first by each number's latest entry: 1 h, then Anna's missed call at 2
		// h, then 4 h.
		assertEquals("+15550001111", name(0));
		assertEquals("Anna (Mobile)", name(1));
		assertEquals("+15550002222", name(2));
		// Anna's row, whose latest entry is a missed call, shows icon2 and hides icon1.
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.icon2).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.icon1).getVisibility());
		// Only the number whose SMS was added with false shows icon1, and the sent-SMS row hides
		// icon2.
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.icon1).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.icon2).getVisibility());
	}

	@Test
	public void contactPhotoLoadsAndOthersKeepThePlaceholder() throws Exception {
		PhoneStandIn.addContact("Anna", PhoneStandIn.photo(), "+79161234567");
		PhoneStandIn.addContact("Boris", null, "+79265554433");
		PhoneStandIn.addSms("+79161234567", 1, now - HOUR, true, "Hi");
		PhoneStandIn.addSms("+79265554433", 1, now - 2 * HOUR, true, "Hi");
		launch();

		final ImageView photo = (ImageView) row(0).findViewById(R.id.photo);
		// The photo loads off the main thread; once it is done, the view holds a
		// TransitionDrawable whose layer 1 is the loaded image.
		TestUtil.waitUntil(() -> photo.getDrawable() instanceof TransitionDrawable);
		Drawable loaded = ((TransitionDrawable) photo.getDrawable()).getDrawable(1);
		assertEquals(96, ((BitmapDrawable) loaded).getBitmap().getWidth());
		ImageView placeholder = (ImageView) row(1).findViewById(R.id.photo);
		// Boris has no photo, so his row keeps default_photo.
		assertEquals(R.drawable.default_photo, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void lastRowOpensContactsAndOthersTheCallLog() throws Exception {
		PhoneStandIn.addSms("+15550001111", 1, now - HOUR, true, "Hi");
		launch();

		// With one SMS the list has two rows, and row 1, the last, opens ContactsActivity.
		list.performItemClick(row(1), 1, 0);
		assertEquals(ContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(row(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CallLogActivity.class.getName(), intent.getComponent().getClassName());
		// Row 0 opens the call log for its number.
		assertEquals("+15550001111", intent.getStringExtra("phoneNumber"));
	}

	@Test
	public void shortMoveOnARowIsATapNotASwipe() throws Exception {
		PhoneStandIn.addSms("+15550001111", 1, now - HOUR, true, "Hi");
		launch();
		float y = row(0).getTop() + row(0).getHeight() / 2f;

		// A 2-pixel move must count as a tap.
		TestUtil.swipe(list, 100, y, 102, y);
		// Lets a second of delayed main-thread work run before checking for the started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(CallLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowSwipesOpenTheThreadOrCall() throws Exception {
		PhoneStandIn.addSms("+15550001111", 1, now - HOUR, true, "Hi");
		launch();
		float y = row(0).getTop() + row(0).getHeight() / 2f;

		TestUtil.swipe(list, 250, y, 20, y);
		Intent left = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThreadActivity.class.getName(), left.getComponent().getClassName());
		assertEquals("+15550001111", left.getStringExtra("address"));
		// The thread intent also carries a conversation id, which must not be 0.
		assertNotEquals(0L, left.getLongExtra("conversationId", 0));

		TestUtil.swipe(list, 20, y, 250, y);
		Intent right = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, right.getAction());
		// A rightward swipe dials the row's number.
		assertEquals("tel:+15550001111", right.getDataString());

		float last = row(1).getTop() + row(1).getHeight() / 2f;
		// Swiping the last row starts nothing.
		TestUtil.swipe(list, 250, last, 20, last);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noDefaultSmsAppPrompts() throws Exception {
		// With no default SMS package, the screen shows an alert dialog on launch.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
		launch();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
