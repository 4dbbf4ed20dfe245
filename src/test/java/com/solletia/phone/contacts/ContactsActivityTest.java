/*
 * Robolectric tests of the contact list and contact details screens. Each test seeds contacts
 * through PhoneStandIn, starts an activity and waits with waitForRows until the list has rows and
 * every row is laid out. It then checks row text or the intent that a tap or swipe starts.
 * details() builds one contact, Anna, with two phones, an email, a note and a website, for the
 * three details tests.
 */
package com.solletia.phone.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.phone.TestUtil;
import com.solletia.phone.sms.CallLogActivity;
import com.solletia.phone.sms.ThreadActivity;
import com.solletia.phone.stubs.PhoneStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
	/**
	 * ITEM is joined to a data kind such as phone_v2 to form the MIME type passed to addData.
	 */
	static final String PHONE = "+7 (916) 123-45-67", ITEM = "vnd.android.cursor.item/";
	Activity activity;
	ActivityController<ContactsDetailsActivity> details;
	ListView list;

	@Before
	public void setUp() {
		PhoneStandIn.install();
	}

	void waitForRows() throws Exception {
		list = (ListView) activity.findViewById(android.R.id.list);
		// Also waits for the child count to equal the adapter count, so getChildAt returns a view
		// for every row the asserts read.
		TestUtil.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				&& list.getChildCount() == list.getAdapter().getCount());
	}

	String text(int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	Uri lookupUri(long id) {
		// Expected contactUri extras are lookup URIs built from the contact id, not plain content
		// URIs.
		return Contacts.getLookupUri(RuntimeEnvironment.getApplication().getContentResolver(),
				ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
	}

	@Test
	public void listsNamedContactsInSortOrderAndOpensTheTappedOne() throws Exception {
		long boris = PhoneStandIn.addContact("Boris", null, "+79265554433");
		PhoneStandIn.addContact("", null, "+79265554400");
		PhoneStandIn.addContact("Anna", null);
		activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		waitForRows();

		// Two rows: the contact with an empty name is not listed, and Anna, added last, sorts
		// before Boris.
		assertEquals(2, list.getChildCount());
		assertEquals("Anna", text(0, android.R.id.text1));
		assertEquals("Boris", text(1, android.R.id.text1));
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(lookupUri(boris), intent.getParcelableExtra("contactUri"));
	}

	void details() throws Exception {
		long anna = PhoneStandIn.addContact("Anna", null, PHONE);
		PhoneStandIn.addData(anna, ITEM + "website", "anna.example.com", 0, null);
		PhoneStandIn.addData(anna, ITEM + "note", "Friend", 0, null);
		PhoneStandIn.addData(anna, ITEM + "email_v2", "anna@example.com", 1, null);
		// PHONE was also given to addContact, yet the details list shows it only once.
		PhoneStandIn.addData(anna, ITEM + "phone_v2", PHONE, 2, null);
		PhoneStandIn.addData(anna, ITEM + "phone_v2", "+79265554433", 2, null);
		details = Robolectric.buildActivity(ContactsDetailsActivity.class,
				new Intent().putExtra("contactUri", lookupUri(anna))).setup();
		activity = details.get();
		waitForRows();
	}

	@Test
	public void detailsListPhonesThenEmailsThenTheRestWithoutDuplicates() throws Exception {
		details();
		assertEquals("Anna", ((TextView) activity.findViewById(android.R.id.text1)).getText().toString());
		// Expected order: both phones, then the email, then the note and the website.
		String[] values = { PHONE, "+79265554433", "anna@example.com", "Friend", "anna.example.com" };
		assertEquals(values.length, list.getChildCount());
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], text(i, android.R.id.text2));

		// After a recreate the list must still hold five rows rather than a repeat of them.
		activity = details.recreate().get();
		waitForRows();
		assertEquals(values.length, list.getChildCount());
	}

	@Test
	public void tappingAPhoneOpensItsCallLogWithTheNumberInDigits() throws Exception {
		details();
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CallLogActivity.class.getName(), intent.getComponent().getClassName());
		// The call log gets PHONE reduced to + and digits: +7 (916) 123-45-67 becomes
		// +79161234567.
		assertEquals("+79161234567", intent.getStringExtra("phoneNumber"));
		// Row 2 holds the email, so tapping it starts nothing.
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void swipingAPhoneLeftOpensItsThreadAndOtherRowsDoNotSwipe() throws Exception {
		details();
		// Row 0 sits at the list top, so half its height is its centre line; x goes from 250 to
		// 20, a left swipe.
		float y = list.getChildAt(0).getHeight() / 2f;
		TestUtil.swipe(list, 250, y, 20, y);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThreadActivity.class.getName(), intent.getComponent().getClassName());
		// The thread gets the number as formatted, unlike the call-log extra.
		assertEquals(PHONE, intent.getStringExtra("address"));

		y = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
		TestUtil.swipe(list, 250, y, 20, y);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
