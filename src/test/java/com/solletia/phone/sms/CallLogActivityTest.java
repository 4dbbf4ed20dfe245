/*
 * Robolectric tests of the per-number call log. Each test seeds SMS, calls and contacts, then
 * launch() starts CallLogActivity with a phoneNumber extra and waits until the adapter has a
 * cursor and every row is laid out. The tests check which rows and icons appear, the missed-call
 * preference the screen writes, and the intents that row taps and swipes start.
 */
package com.solletia.phone.sms;

import static android.provider.CallLog.Calls.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.TestUtil;
import com.solletia.phone.contacts.ContactsDetailsActivity;
import com.solletia.phone.stubs.PhoneStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivityTest {
	/**
	 * One hour in milliseconds, for timestamps relative to now.
	 */
	static final long HOUR = 3600000L;
	static final String ANNA = "+79161234567", OTHER = "+15550001111";
	long now = System.currentTimeMillis();
	CallLogActivity activity;
	ListView list;

	@Before
	public void setUp() {
		PhoneStandIn.install();
	}

	void launch(String number) throws Exception {
		Intent intent = new Intent().putExtra("phoneNumber", number);
		activity = Robolectric.buildActivity(CallLogActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(android.R.id.list);
		// Requires a cursor but not a non-empty one, so zero rows also satisfies the wait.
		TestUtil.waitUntil(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null
				&& list.getChildCount() == list.getAdapter().getCount());
	}

	int icon(int position) {
		return shadowOf(((ImageView) list.getChildAt(position).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	String header() {
		return ((TextView) activity.findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void listsTheNumbersRowsOfSevenDaysNewestFirst() throws Exception {
		PhoneStandIn.addContact("Anna", null, ANNA);
		PhoneStandIn.addSms(ANNA, 1, now - 4 * HOUR, true, "In");
		PhoneStandIn.addSms(ANNA, 2, now - 2 * HOUR, true, "Out");
		// the 8-form of a +7 number is the same number
		PhoneStandIn.addCall("89161234567", INCOMING_TYPE, now - 3 * HOUR, 5);
		PhoneStandIn.addCall(ANNA, MISSED_TYPE, now - HOUR, 0);
		PhoneStandIn.addSms(ANNA, 1, now - 8 * 24 * HOUR, true, "Old");
		PhoneStandIn.addCall(OTHER, INCOMING_TYPE, now - HOUR / 2, 5);
		launch(ANNA);

		assertEquals("Anna", header());
		// Four rows, newest first: the missed call at 1 h, the sent SMS at 2 h, the 8-form call at
		// 3 h and the received SMS at 4 h; the 8-day-old SMS and OTHER's call are left out.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(R.drawable.ic_missed_call, icon(0));
		assertEquals(R.drawable.ic_out_sms, icon(1));
		assertEquals(R.drawable.ic_in_call, icon(2));
		assertEquals(R.drawable.ic_in_sms, icon(3));
	}

	@Test
	public void openingClearsTheMissedCallMarkInTheHistory() throws Exception {
		PhoneStandIn.addCall(OTHER, INCOMING_TYPE, now - 3 * HOUR, 5);
		PhoneStandIn.addCall(OTHER, MISSED_TYPE, now - 2 * HOUR, 0);
		PhoneStandIn.addSms(OTHER, 1, now - HOUR, true, "Hi");
		// Before the screen is opened, the history row for OTHER shows its missed-call mark.
		assertEquals(View.VISIBLE, missedMark());

		launch(OTHER);
		// Opening stores, under the number as key, the time of the missed call, now minus 2 h.
		assertEquals(now - 2 * HOUR, PreferenceManager.getDefaultSharedPreferences(activity).getLong(OTHER, 0));
		assertEquals(View.GONE, missedMark());
	}

	int missedMark() throws Exception {
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ListView rows = (ListView) history.findViewById(android.R.id.list);
		// Two rows: OTHER's row and the history list's last row.
		TestUtil.waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() == 2);
		return rows.getChildAt(0).findViewById(R.id.icon2).getVisibility();
	}

	@Test
	public void rowTapOpensTheContactOnlyForAContact() throws Exception {
		long id = PhoneStandIn.addContact("Anna", null, ANNA);
		PhoneStandIn.addCall(ANNA, INCOMING_TYPE, now - HOUR, 5);
		PhoneStandIn.addCall(OTHER, INCOMING_TYPE, now - HOUR, 5);
		launch(ANNA);
		// ANNA is a saved contact, so tapping her row opens the details screen with her lookup
		// URI.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Contacts.getLookupUri(activity.getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, id)),
				intent.getParcelableExtra("contactUri"));

		launch(OTHER);
		// OTHER has no contact, so the header shows the number and a tap starts nothing.
		assertEquals(OTHER, header());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rowSwipesOpenTheThreadOrCall() throws Exception {
		PhoneStandIn.addSms(OTHER, 1, now - HOUR, true, "Hi");
		launch(OTHER);
		float y = list.getChildAt(0).getHeight() / 2f;

		// A leftward swipe, x from 250 to 20, opens the thread; the rightward one dials the
		// number.
		TestUtil.swipe(list, 250, y, 20, y);
		Intent left = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThreadActivity.class.getName(), left.getComponent().getClassName());
		assertEquals(OTHER, left.getStringExtra("address"));

		TestUtil.swipe(list, 20, y, 250, y);
		Intent right = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, right.getAction());
		assertEquals("tel:" + OTHER, right.getDataString());
	}
}
