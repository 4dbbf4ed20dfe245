package com.solletia.phone.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.phone.R;
import com.solletia.phone.TestUtil;
import com.solletia.phone.stubs.PhoneStandIn;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class ThreadActivityTest {
	static final String NUMBER = "+15551234567";
	long now = System.currentTimeMillis();
	ThreadActivity activity;
	ListView list;
	ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	@Before
	public void setUp() {
		PhoneStandIn.install();
		// Cleared so that a null result later means nothing was sent during this test.
		sms.clearLastSentMultipartTextMessageParams();
	}

	Cursor row(Uri uri) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	int col(Uri uri, String column) {
		Cursor c = row(uri);
		return c.getInt(c.getColumnIndex(column));
	}

	void launch(long thread) throws Exception {
		Intent intent = new Intent().putExtra("address", NUMBER).putExtra("conversationId", thread);
		activity = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
		list = (ListView) activity.findViewById(android.R.id.list);
		TestUtil.waitUntil(() -> list.getChildCount() == list.getAdapter().getCount());
	}

	String text(int position) {
		return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
	}

	void reply(String text) {
		((EditText) activity.findViewById(R.id.text)).setText(text);
		activity.findViewById(R.id.send_button).performClick();
	}

	@Test
	public void listsTheThreadOldestFirstAndMarksItRead() throws Exception {
		Uri in = PhoneStandIn.addSms(NUMBER, 1, now - 2000, false, "Hi");
		PhoneStandIn.addSms(NUMBER, 2, now - 1000, true, "Yo");
		// Only the two NUMBER rows are expected in the list, so this address must land in another
		// thread.
		PhoneStandIn.addSms("+15550001111", 1, now, false, "Other");
		launch(col(in, "thread_id"));

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Hi", text(0));
		// Only the sent row carries a progress view.
		assertNull(list.getChildAt(0).findViewById(R.id.progress));
		assertEquals("Yo", text(1));
		assertNotNull(list.getChildAt(1).findViewById(R.id.progress));
		// Opening the thread marks its inbox row read.
		assertEquals(1, col(in, "read"));
	}

	@Test
	public void replyToNewNumberIsQueuedSentAndListed() throws Exception {
		// Thread 0 stands for a number that has no conversation yet.
		launch(0);
		reply("");
		// An empty reply sends nothing.
		assertNull(sms.getLastSentMultipartTextMessageParams());

		reply("See you");
		assertEquals(NUMBER, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(Arrays.asList("See you"), sms.getLastSentMultipartTextMessageParams().getParts());
		assertEquals("", ((EditText) activity.findViewById(R.id.text)).getText().toString());
		Uri uri = Uri.parse("content://sms/1");
		assertEquals(6, col(uri, "type"));
		assertEquals("See you", row(uri).getString(row(uri).getColumnIndex("body")));
		TestUtil.waitUntil(() -> list.getChildCount() == 1);
		assertEquals("See you", text(0));
	}

	@Test
	public void failedRowResendsInPlaceAndOthersOpenTheMessage() throws Exception {
		Uri failed = PhoneStandIn.addSms(NUMBER, 5, now - 2000, true, "Lost");
		PhoneStandIn.addSms(NUMBER, 1, now - 1000, true, "Hi");
		launch(col(failed, "thread_id"));

		// The failed row (type 5, the oldest, so position 0) is clicked. That resends its body and
		// sets it back to queued, and the row count stays 2, so no new row is inserted.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(6, col(failed, "type"));
		assertEquals(Arrays.asList("Lost"), sms.getLastSentMultipartTextMessageParams().getParts());
		assertEquals(2, row(Uri.parse("content://sms")).getCount());

		// Any other row opens SmsViewActivity with the message's address, text, date and type.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SmsViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(NUMBER, intent.getStringExtra("address"));
		assertEquals("Hi", intent.getStringExtra("text"));
		assertEquals(now - 1000, intent.getLongExtra("date", 0));
		assertEquals(1, intent.getIntExtra("type", 0));
	}

	@Test
	public void notTheDefaultSmsAppPromptsAndDisablesInput() throws Exception {
		// With another package as the default SMS app, a dialog shows and both the input and the
		// send button are disabled.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("other");
		launch(0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.findViewById(R.id.text).isEnabled());
		assertFalse(activity.findViewById(R.id.send_button).isEnabled());
	}

	TextView view(String address, int type, int id) {
		Intent intent = new Intent().putExtra("address", address).putExtra("text", "Hi").putExtra("date", now).putExtra("type", type);
		Activity a = Robolectric.buildActivity(SmsViewActivity.class, intent).setup().get();
		return (TextView) a.findViewById(id);
	}

	/**
	 * Expects the first ForegroundColorSpan to run from offset 3 to the end. The body "Hi" plus
	 * "\n" fills offsets 0 to 2, so the span colours just the date that follows.
	 */
	int dateColour(TextView text) {
		Spanned s = (Spanned) text.getText();
		ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		assertEquals(3, s.getSpanStart(spans[0]));
		assertEquals(s.length(), s.getSpanEnd(spans[0]));
		return spans[0].getForegroundColor();
	}

	@Test
	public void messageShowsSenderTextAndDateColouredByDirection() {
		PhoneStandIn.addContact("Anna", null, NUMBER);
		// The title is the contact name when the number matches a contact, otherwise the raw
		// number.
		assertEquals("Anna", view(NUMBER, 1, android.R.id.text1).getText().toString());
		TextView received = view(NUMBER, 1, R.id.text);
		assertTrue(received.getText().toString().startsWith("Hi\n"));
		// Dates of received messages (type 1) use rgb(95, 169, 149), and dates of sent messages
		// (type 2) use rgb(0, 138, 206).
		assertEquals(Color.rgb(95, 169, 149), dateColour(received));
		assertEquals("+15550001111", view("+15550001111", 2, android.R.id.text1).getText().toString());
		assertEquals(Color.rgb(0, 138, 206), dateColour(view("+15550001111", 2, R.id.text)));
	}
}
