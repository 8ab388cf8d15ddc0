/*
 * Exposes files in the cache's "mms" folder to other apps by name. Only openFile does real work;
 * query and insert return null, delete and update return 0, and getType always reports the MMS
 * message type. uri() and file() build the two sides of the mapping for the same name. file()
 * keeps only the final name component, so any name resolves inside that folder.
 */
package me.quavorix.voipmessages;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 Serves files from the cache's "mms" folder through
 {@code content://<package>.mmsfiles/<name>} URIs. Modes containing "w"
 open the file write-only, created and truncated; others read-only.
 */
public final class MmsFiles extends ContentProvider {
    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return "application/vnd.wap.mms-message";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opening a missing file read-only throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(this.getContext(), uri.getLastPathSegment()), mode.contains("w")
                ? ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static Uri uri(Context context, String name) {
        // The authority is the package name plus ".mmsfiles", and openFile reads back only the
        // last path segment, which is the name appended here.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".mmsfiles").appendPath(name).build();
    }

    static File file(Context context, String name) {
        File dir;
        (dir = new File(context.getCacheDir(), "mms")).mkdirs();
        return new File(dir, (new File(name)).getName());
    }
}
