// Phone stand-in for tests and the start command: the base of its content providers, each on an
// in-memory SQLite db made from its schema, fresh on every install.
package com.solletia.phone.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

abstract class MemoryProvider extends ContentProvider {
	private final String[] schema;
	SQLiteDatabase db;

	MemoryProvider(String... schema) {
		this.schema = schema;
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				for (String sql : schema)
					d.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
		return true;
	}

	// The row or folder the URI names (own = { column, value }, may be null) ANDed with the caller's selection.
	static String and(String[] own, String selection) {
		String clause = own == null ? null : own[0] + "=?";
		if (TextUtils.isEmpty(selection))
			return clause;
		return clause == null ? selection : clause + " AND (" + selection + ")";
	}

	// The arguments of and(own, selection): own's value first, then the caller's.
	static String[] args(String[] own, String[] args) {
		if (own == null)
			return args;
		String[] all = new String[args == null ? 1 : args.length + 1];
		all[0] = own[1];
		if (args != null)
			System.arraycopy(args, 0, all, 1, args.length);
		return all;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("the app does not update " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("the app does not delete from " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
