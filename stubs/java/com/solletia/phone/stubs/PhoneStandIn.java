// Phone stand-in for tests and the start command: installs the SMS, call log and contacts providers and the
// "isms" service inside a Robolectric test, makes the app the default SMS app, and seeds phone data.
package com.solletia.phone.stubs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.CallLog;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public final class PhoneStandIn {
	private static final List<String> SMS_TYPES = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");
	private static final List<String> CALL_TYPES = Arrays.asList("", "incoming", "outgoing", "missed");
	private static ContactsProvider contacts;

	private PhoneStandIn() {
	}

	/** Call once per test, after the application is created. */
	public static void install() {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A visible contact with the given phones as mobile numbers; returns its id. */
	public static long addContact(String name, byte[] photo, String... phoneNumbers) {
		long id = contacts.addContact(name, photo);
		for (String number : phoneNumbers)
			contacts.addData(id, ContactsProvider.PHONE, number, 2, null);
		return id;
	}

	/** A data row (data1 = value, data2 = type, data3 = label), e.g. an e-mail or a note. */
	public static void addData(long contactId, String mimetype, String value, int type, String label) {
		contacts.addData(contactId, mimetype, value, type, label);
	}

	/** Inserts into content://sms (type 1 inbox, 2 sent, 4 outbox, 5 failed, 6 queued); returns content://sms/<id>. */
	public static Uri addSms(String address, int type, long date, boolean read, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("type", type);
		v.put("date", date);
		v.put("read", read ? 1 : 0);
		v.put("seen", read ? 1 : 0);
		v.put("body", body);
		return resolver().insert(SmsProvider.SMS, v);
	}

	/** Inserts into content://call_log/calls (type 1 incoming, 2 outgoing, 3 missed). */
	public static void addCall(String number, int type, long date, int duration) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("type", type);
		v.put("date", date);
		v.put("duration", duration);
		v.put("new", type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
		resolver().insert(CallLogProvider.CALLS, v);
	}

	/** Adds the rows of stubs/data/<resourceName>; its comment lines describe the format. */
	public static void seed(String resourceName) {
		InputStream in = PhoneStandIn.class.getClassLoader().getResourceAsStream(resourceName);
		if (in == null)
			throw new IllegalArgumentException("No seed resource " + resourceName);
		long now = System.currentTimeMillis();
		long contact = -1;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
				case "contact":
					contact = addContact(f[1], f.length > 3 && f[3].equals("photo") ? photo() : null,
							f[2].isEmpty() ? new String[0] : f[2].split(","));
					break;
				case "data":
					addData(contact, "vnd.android.cursor.item/" + f[1], f[2], Integer.parseInt(f[3]), f.length > 4 && !f[4].isEmpty() ? f[4] : null);
					break;
				case "sms":
					addSms(f[1], index(SMS_TYPES, f[2]),
							now + offset(f[3]), f[4].equals("read"), f[5]);
					break;
				case "call":
					addCall(f[1], index(CALL_TYPES, f[2]), now + offset(f[3]),
							Integer.parseInt(f[4]));
					break;
				default:
					throw new IllegalArgumentException("Bad seed line: " + line);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int index(List<String> names, String name) {
		if (names.indexOf(name) <= 0)
			throw new IllegalArgumentException("Bad type: " + name);
		return names.indexOf(name);
	}

	// "-30m", "-2h", "-3d" in milliseconds.
	private static long offset(String s) {
		long n = Long.parseLong(s.substring(0, s.length() - 1));
		switch (s.charAt(s.length() - 1)) {
		case 'm':
			return n * 60000L;
		case 'h':
			return n * 3600000L;
		case 'd':
			return n * 86400000L;
		default:
			throw new IllegalArgumentException("Bad time offset: " + s);
		}
	}

	/** A 96x96 solid teal PNG, a contact's photo. */
	public static byte[] photo() {
		Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(0, 128, 128));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
