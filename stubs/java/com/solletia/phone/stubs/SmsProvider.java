// Phone stand-in for tests and the start command: the phone's SMS provider (authority "sms") on an in-memory SQLite db.
package com.solletia.phone.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class SmsProvider extends MemoryProvider {
	static final Uri SMS = Uri.parse("content://sms");
	// Folder names by message type: content://sms/inbox is type 1 and so on.
	private static final List<String> FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

	public SmsProvider() {
		super("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
				+ " date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
				+ " status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT, error_code INTEGER DEFAULT 0,"
				+ " service_center TEXT, protocol INTEGER, locked INTEGER DEFAULT 0)",
				"CREATE TABLE threads (_id INTEGER PRIMARY KEY, address TEXT)");
	}

	// The row id or folder type the URI names as { column, value }, or null for content://sms.
	private static String[] own(Uri uri) {
		List<String> s = uri.getPathSegments();
		String seg = s.isEmpty() ? null : s.get(0);
		if (s.size() > 1)
			throw new IllegalArgumentException("Unknown URI " + uri);
		else if (seg != null && TextUtils.isDigitsOnly(seg))
			return new String[] { "_id", seg };
		else if (seg != null && FOLDERS.indexOf(seg) > 0)
			return new String[] { "type", String.valueOf(FOLDERS.indexOf(seg)) };
		else if (seg != null)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String[] own = own(uri);
		Cursor c = db.query("sms", projection, and(own, selection), args(own, args), null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), SMS);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		String seg = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (FOLDERS.indexOf(seg) < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		if (FOLDERS.indexOf(seg) > 0)
			v.put("type", FOLDERS.indexOf(seg));
		if (!v.containsKey("date"))
			v.put("date", System.currentTimeMillis());
		Long thread = v.getAsLong("thread_id");
		// A thread here is one row per single address, matched with PhoneNumberUtils.compare,
		// while the platform groups messages by their set of recipients.
		if (thread == null || thread <= 0)
			v.put("thread_id", threadId(v.getAsString("address")));
		long id = db.insert("sms", null, v);
		getContext().getContentResolver().notifyChange(SMS, null);
		return ContentUris.withAppendedId(SMS, id);
	}

	// An existing thread whose address matches as a phone number, else a new one.
	private long threadId(String address) {
		String a = address == null ? "" : address;
		try (Cursor c = db.query("threads", new String[] { "_id", "address" }, null, null, null, null, "_id")) {
			while (c.moveToNext())
				if (a.equals(c.getString(1)) || PhoneNumberUtils.compare(a, c.getString(1)))
					return c.getLong(0);
		}
		ContentValues v = new ContentValues();
		v.put("address", a);
		return db.insert("threads", null, v);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] own = own(uri);
		int n = db.update("sms", values, and(own, selection), args(own, args));
		if (n > 0)
			getContext().getContentResolver().notifyChange(SMS, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] own = own(uri);
		int n = db.delete("sms", and(own, selection), args(own, args));
		if (n > 0)
			getContext().getContentResolver().notifyChange(SMS, null);
		return n;
	}

}
