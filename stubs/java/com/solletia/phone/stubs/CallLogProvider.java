// Phone stand-in for tests and the start command: the phone's call log provider (authority "call_log") on an in-memory SQLite db.
package com.solletia.phone.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Unlike the platform call log provider, this stub makes update and delete throw
 * UnsupportedOperationException (through MemoryProvider) and checks no permission.
 */
public class CallLogProvider extends MemoryProvider {
	static final Uri CALLS = Uri.parse("content://call_log/calls");

	public CallLogProvider() {
		super("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER DEFAULT 0,"
				+ " type INTEGER, new INTEGER DEFAULT 1, name TEXT)");
	}

	// content://call_log/calls (null) and content://call_log/calls/<id> ({ "_id", id }).
	private static String[] own(Uri uri) {
		if (uri.getPathSegments().isEmpty() || !"calls".equals(uri.getPathSegments().get(0)))
			throw new IllegalArgumentException("Unknown URI " + uri);
		if (uri.getPathSegments().size() == 1)
			return null;
		return new String[] { "_id", String.valueOf(ContentUris.parseId(uri)) };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String[] own = own(uri);
		Cursor c = db.query("calls", projection, and(own, selection), args(own, args), null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), CALLS);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		own(uri);
		long id = db.insert("calls", null, values);
		getContext().getContentResolver().notifyChange(CALLS, null);
		return ContentUris.withAppendedId(CALLS, id);
	}



}
