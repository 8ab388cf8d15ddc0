/*
 * Stands in for Android's SMS/MMS store (the telephony provider behind the authorities sms, mms
 * and mms-sms), which Robolectric leaves out. It keeps texts, MMS rows with their addr and part
 * rows, conversation threads and canonical addresses in an in-memory SQLite database under the
 * column names of android.provider.Telephony, and keeps each binary MMS part's bytes in a file of
 * its own that openFile serves, as the real store does.
 */
package me.quavorix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.Telephony.CanonicalAddressesColumns;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Routes each Uri through URIS to a table of the in-memory database built in onCreate, so onCreate
 * must run before any other call. Inserts fill in what callers leave out: a text gets its folder's
 * type, a thread from threadId and the current time, and a non-text MMS part gets a file path that
 * openFile later opens in the caller's mode. Threads are keyed by the sorted, space-joined ids of
 * their canonical addresses.
 */
public final class TelephonyProvider extends ContentProvider {
    private static final int SMS = 1, SMS_INBOX = 2, SMS_SENT = 3, MMS = 4, MMS_ADDR = 5, MMS_PARTS = 6,
            PARTS = 7, PART = 8, THREAD_ID = 9;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("sms", null, SMS);
        URIS.addURI("sms", "inbox", SMS_INBOX);
        URIS.addURI("sms", "sent", SMS_SENT);
        URIS.addURI("mms", null, MMS);
        URIS.addURI("mms", "#/addr", MMS_ADDR);
        URIS.addURI("mms", "#/part", MMS_PARTS);
        URIS.addURI("mms", "part", PARTS);
        URIS.addURI("mms", "part/#", PART);
        URIS.addURI("mms-sms", "threadID", THREAD_ID);
    }

    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER, body TEXT,"
                + " service_center TEXT, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " date INTEGER, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " m_type INTEGER, v INTEGER, ct_t TEXT, m_cls TEXT, sub TEXT, sub_cs INTEGER,"
                + " tr_id TEXT, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER,"
                + " ct TEXT, name TEXT, chset INTEGER, cid TEXT, cl TEXT, text TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER,"
                + " recipient_ids TEXT)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        switch (URIS.match(uri)) {
            case SMS: return db.query("sms", projection, selection, args, null, null, sort);
            case MMS: return db.query("pdu", projection, selection, args, null, null, sort);
            case MMS_ADDR: {
                // The message's own addresses, then whatever the caller's selection adds.
                ArrayList<String> all = new ArrayList<>(Collections.singletonList(uri.getPathSegments().get(0)));
                if (args != null) all.addAll(Arrays.asList(args));
                return db.query("addr", projection, Mms.Addr.MSG_ID + " = ?"
                        + (selection == null ? "" : " AND (" + selection + ")"),
                        all.toArray(new String[0]), null, null, sort);
            }
            case PARTS: return db.query("part", projection, selection, args, null, null, sort);
            case THREAD_ID: {
                // What Telephony.Threads.getOrCreateThreadId asks: one "recipient" per address.
                MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID});
                c.addRow(new Object[]{threadId(uri.getQueryParameters("recipient"))});
                return c;
            }
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int match = URIS.match(uri);
        switch (match) {
            case SMS: case SMS_INBOX: case SMS_SENT: {
                // The folder in the Uri sets the type; a text is filed under its address's thread.
                if (match != SMS) row.put(Sms.TYPE, match == SMS_INBOX ? Sms.MESSAGE_TYPE_INBOX : Sms.MESSAGE_TYPE_SENT);
                if (!row.containsKey(Sms.THREAD_ID))
                    row.put(Sms.THREAD_ID, threadId(Collections.singletonList(row.getAsString(Sms.ADDRESS))));
                if (!row.containsKey(Sms.DATE)) row.put(Sms.DATE, System.currentTimeMillis());
                return ContentUris.withAppendedId(Sms.CONTENT_URI, db.insertOrThrow("sms", null, row));
            }
            case MMS:
                return ContentUris.withAppendedId(Mms.CONTENT_URI, db.insertOrThrow("pdu", null, row));
            case MMS_ADDR:
                row.put(Mms.Addr.MSG_ID, Long.parseLong(uri.getPathSegments().get(0)));
                return ContentUris.withAppendedId(uri, db.insertOrThrow("addr", null, row));
            case MMS_PARTS: {
                row.put(Mms.Part.MSG_ID, Long.parseLong(uri.getPathSegments().get(0)));
                // Text and SMIL stay in the text column; any other part gets a file for its bytes.
                String type = row.getAsString(Mms.Part.CONTENT_TYPE);
                if (!"text/plain".equals(type) && !"application/smil".equals(type))
                    row.put(Mms.Part._DATA, new File(getContext().getDir("parts", 0), "PART_" + UUID.randomUUID()).getPath());
                return ContentUris.withAppendedId(Uri.parse("content://mms/part"), db.insertOrThrow("part", null, row));
            }
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override public String getType(Uri uri) {
        // Gives null for every Uri in this stub, whereas Android's telephony provider answers with
        // MIME types such as vnd.android.cursor.dir/sms.
        return null;
    }

    /** A part's bytes: content://mms/part/N, read or written through the file the row names. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIS.match(uri) != PART) throw new FileNotFoundException(uri.toString());
        try (Cursor c = db.query("part", new String[]{Mms.Part._DATA}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!c.moveToFirst() || c.isNull(0)) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static String table(Uri uri) {
        int match = URIS.match(uri);
        if (match == SMS) return "sms";
        if (match == MMS) return "pdu";
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * The thread for exactly this set of addresses, made if there is none. Each address is matched
     * to a canonical address the way phone numbers compare (so "+12025550101" is "2025550101").
     */
    private synchronized long threadId(List<String> recipients) {
        ArrayList<Long> ids = new ArrayList<>();
        for (String address : recipients) {
            long id = -1;
            try (Cursor c = db.query("canonical_addresses", null, null, null, null, null, null)) {
                while (id < 0 && c.moveToNext())
                    if (PhoneNumberUtils.compare(address, c.getString(1))) id = c.getLong(0);
            }
            if (id < 0) {
                ContentValues v = new ContentValues();
                v.put(CanonicalAddressesColumns.ADDRESS, address);
                id = db.insertOrThrow("canonical_addresses", null, v);
            }
            if (!ids.contains(id)) ids.add(id);
        }
        Collections.sort(ids);
        StringBuilder key = new StringBuilder();
        for (long id : ids) key.append(key.length() > 0 ? " " : "").append(id);
        try (Cursor c = db.query("threads", new String[]{Threads._ID}, Threads.RECIPIENT_IDS + " = ?",
                new String[]{key.toString()}, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put(Threads.DATE, System.currentTimeMillis());
        v.put(Threads.RECIPIENT_IDS, key.toString());
        return db.insertOrThrow("threads", null, v);
    }
}
