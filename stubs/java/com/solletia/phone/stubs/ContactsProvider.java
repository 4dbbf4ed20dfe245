// Phone stand-in for tests and the start command: the phone's contacts provider (authority "com.android.contacts")
// on an in-memory SQLite db: phone_lookup, contacts, a contact by id or lookup URI, its data rows and its photo.
package com.solletia.phone.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ContactsProvider extends MemoryProvider {
	static final Uri CONTACTS = Uri.parse("content://com.android.contacts");
	static final String PHONE = "vnd.android.cursor.item/phone_v2";

	public ContactsProvider() {
		super("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, sort_key TEXT,"
				+ " in_visible_group INTEGER DEFAULT 1, photo BLOB)",
				"CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
				+ " data2 INTEGER, data3 TEXT)",
				"CREATE VIEW contacts_v AS SELECT _id, lookup, display_name, sort_key, in_visible_group,"
				+ " CASE WHEN photo IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END"
				+ " AS photo_thumb_uri FROM contacts",
				"CREATE VIEW phone_lookup AS SELECT d._id AS data_id, c._id AS _id, c.lookup AS lookup,"
				+ " c.display_name AS display_name, c.photo_thumb_uri AS photo_thumb_uri, d.data1 AS number,"
				+ " d.data1 AS data1, d.data2 AS data2, d.data2 AS type, d.data3 AS data3, d.data3 AS label"
				+ " FROM data d JOIN contacts_v c ON c._id = d.contact_id WHERE d.mimetype = 'vnd.android.cursor.item/phone_v2'");
	}

	public long addContact(String displayName, byte[] photoOrNull) {
		ContentValues v = new ContentValues();
		v.put("display_name", displayName);
		v.put("sort_key", displayName);
		v.put("in_visible_group", 1);
		v.put("photo", photoOrNull);
		long id = db.insert("contacts", null, v);
		v.clear();
		v.put("lookup", "0r" + id + "-" + Integer.toHexString(displayName.hashCode()));
		db.update("contacts", v, "_id=?", new String[] { String.valueOf(id) });
		getContext().getContentResolver().notifyChange(CONTACTS, null);
		return id;
	}

	public void addData(long contactId, String mimetype, String data1, int data2, String data3) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		v.put("data2", data2);
		v.put("data3", data3);
		db.insert("data", null, v);
		getContext().getContentResolver().notifyChange(CONTACTS, null);
	}

	// The phone data row of the first contact whose number matches as a phone compares numbers, or -1.
	private long phoneDataId(String number) {
		try (Cursor c = db.query("phone_lookup", new String[] { "data_id", "number" }, null, null, null, null, "_id, data_id")) {
			while (c.moveToNext())
				if (PhoneNumberUtils.compare(number, c.getString(1)))
					return c.getLong(0);
		}
		return -1;
	}

	// contacts/<id>[/part] or contacts/lookup/<key>[/<id>][/part]: { contact id, part or "" }.
	private String[] contact(Uri uri) {
		List<String> s = uri.getPathSegments();
		if (s.size() < 2 || !s.get(0).equals("contacts"))
			throw new IllegalArgumentException("Unknown URI " + uri);
		if (!s.get(1).equals("lookup"))
			return new String[] { String.valueOf(Long.parseLong(s.get(1))), s.size() > 2 ? s.get(2) : "" };
		String id = "-1";
		try (Cursor c = db.query("contacts", new String[] { "_id" }, "lookup=?", new String[] { s.get(2) }, null, null, null)) {
			if (c.moveToFirst())
				id = c.getString(0);
		}
		int i = s.size() > 3 && TextUtils.isDigitsOnly(s.get(3)) ? 4 : 3;
		return new String[] { id, s.size() > i ? s.get(i) : "" };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> s = uri.getPathSegments();
		String table = "contacts_v";
		String[] own = null;
		// Gives at most one row, the first matching phone row in contact id order, whereas the
		// platform lookup returns a row for each matching contact.
		if (s.size() == 2 && s.get(0).equals("phone_lookup")) {
			table = "phone_lookup";
			own = new String[] { "data_id", String.valueOf(phoneDataId(s.get(1))) };
		} else if (s.size() != 1 || !s.get(0).equals("contacts")) {
			String[] k = contact(uri);
			if (k[1].isEmpty())
				own = new String[] { "_id", k[0] };
			else if (k[1].equals("data")) {
				table = "data";
				own = new String[] { "contact_id", k[0] };
			} else
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, and(own, selection), args(own, args), null, null, sort);
		c.setNotificationUri(getContext().getContentResolver(), CONTACTS);
		return c;
	}

	// <contact uri>/photo and /display_photo: a read-only descriptor on the photo bytes.
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String[] k = contact(uri);
		// display_photo serves the same stored bytes as photo, whereas the platform keeps a
		// separate full-size display photo.
		if (!k[1].equals("photo") && !k[1].equals("display_photo"))
			throw new FileNotFoundException("Not a photo: " + uri);
		byte[] photo = null;
		try (Cursor c = db.query("contacts", new String[] { "photo" }, "_id=?", new String[] { k[0] }, null, null, null)) {
			if (c.moveToFirst())
				photo = c.getBlob(0);
		}
		if (photo == null)
			throw new FileNotFoundException("No photo: " + uri);
		try {
			File f = File.createTempFile("photo", ".png", getContext().getCacheDir());
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(photo);
			}
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			f.delete();
			return pfd;
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every insert throws here, though the platform provider accepts inserts into raw_contacts
		// and data.
		throw new UnsupportedOperationException("seed contacts with addContact/addData");
	}



}
