/*
 * Defines the contact-list query: its Uris, selection, projection, sort order and the column
 * indices into that projection. Columns that exist only from Honeycomb on are chosen through
 * Utils.hasHoneycomb(), with substitutes for older platforms.
 */
package com.solletia.phone.contacts;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.solletia.phone.utils.Utils;

public interface ContactsQuery {

	@SuppressLint("InlinedApi")
    private static String createSelection() {
        if (Utils.hasHoneycomb()) {
        	// Both branches keep only named contacts in a visible group.
        	String sFilter = Contacts.DISPLAY_NAME_PRIMARY + "<>''";
        	return sFilter + " AND " + Contacts.IN_VISIBLE_GROUP + "=1";
        } else {
        	String sFilter = Contacts.DISPLAY_NAME+ "<>''";
        	return sFilter + " AND " + Contacts.IN_VISIBLE_GROUP + "=1";
        }
    }
	
	@SuppressLint("InlinedApi")
    private static String[] createProjection() {
        return Utils.hasHoneycomb()
                ? new String[] {
                		Contacts._ID,
                		Contacts.LOOKUP_KEY,
                		Contacts.DISPLAY_NAME_PRIMARY,
            			Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID,
            			SORT_ORDER,
                }
                : new String[] {
                		Contacts._ID,
                		Contacts.LOOKUP_KEY,
                        Contacts.DISPLAY_NAME,
            			Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI : Contacts._ID,
            			SORT_ORDER,
                };
    }
	static final Uri CONTENT_URI = Contacts.CONTENT_URI;
    static final Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;
    static final String SELECTION = createSelection();
	@SuppressLint("InlinedApi")
    static final String SORT_ORDER = Utils.hasHoneycomb() ?
            Contacts.SORT_KEY_PRIMARY : Contacts.DISPLAY_NAME;
    /**
     * Must stay after SORT_ORDER: interface fields initialize in textual order, and
     * createProjection reads SORT_ORDER, which would otherwise still be null.
     */
    @SuppressLint("InlinedApi")
    static final String[] PROJECTION = createProjection();
	final static int QUERY_ID = 1;
	
	/**
	 * Indices into PROJECTION; PHOTO_THUMBNAIL_DATA holds the thumbnail Uri from Honeycomb on, and
	 * otherwise a second copy of _ID.
	 */
	static final int ID = 0;
	final static int LOOKUP_KEY = 1;
    static final int DISPLAY_NAME = 2;
    static final int PHOTO_THUMBNAIL_DATA = 3;
    static final int SORT_KEY = 4;
}
