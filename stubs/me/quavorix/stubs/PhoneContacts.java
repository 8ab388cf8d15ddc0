/*
 * Stands in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * leaves out: it keeps the phone numbers a test adds and answers the one query the app makes,
 * the phone-number rows (ContactsContract.CommonDataKinds.Phone) in display-name order.
 */
package me.quavorix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class PhoneContacts extends ContentProvider {
    private final ArrayList<ContentValues> phones = new ArrayList<>();

    /** Registers an empty provider and grants the app READ_CONTACTS, as a user would. */
    public static PhoneContacts install() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds one number of a person, with its Phone.TYPE_* type. */
    public PhoneContacts add(String name, String number, int type) {
        ContentValues v = new ContentValues();
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.NUMBER, number);
        v.put(Phone.TYPE, type);
        phones.add(v);
        return this;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        ArrayList<ContentValues> rows = new ArrayList<>(phones);
        rows.sort((a, b) -> a.getAsString(Phone.DISPLAY_NAME)
                .compareToIgnoreCase(b.getAsString(Phone.DISPLAY_NAME)));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues v : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = v.get(projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
