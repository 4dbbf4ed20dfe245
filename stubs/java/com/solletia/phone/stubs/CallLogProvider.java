// Phone stand-in for tests and the start command: the phone's call log provider (authority "call_log") on an in-memory SQLite db.
package com.solletia.phone.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class CallLogProvider extends ContentProvider {
	static final Uri CALLS = Uri.parse("content://call_log/calls");
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER DEFAULT 0,"
						+ " type INTEGER, new INTEGER DEFAULT 1, name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	// content://call_log/calls and content://call_log/calls/<id>, the id ANDed with the caller's selection.
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().isEmpty() || !"calls".equals(uri.getPathSegments().get(0)))
			throw new IllegalArgumentException("Unknown URI " + uri);
		if (uri.getPathSegments().size() == 1)
			return selection;
		String own = "_id=" + ContentUris.parseId(uri);
		return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		Cursor c = db.query("calls", projection, where(uri, selection), args, null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), CALLS);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		where(uri, null);
		long id = db.insert("calls", null, values);
		getContext().getContentResolver().notifyChange(CALLS, null);
		return ContentUris.withAppendedId(CALLS, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("the app does not update the call log");
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("the app does not delete from the call log");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
