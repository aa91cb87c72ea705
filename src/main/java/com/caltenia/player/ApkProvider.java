/*
 * Exposes one cache file to other apps through a content URI. openFile accepts a URI only when its
 * last path segment is the update APK's name, then opens that file from the app's cache directory.
 * getType names the APK MIME type for every URI, and the table operations do nothing.
 */
package com.caltenia.player;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the downloaded update (cache/i4k-update.apk) read-only to the package installer
public class ApkProvider extends ContentProvider {

    private static final String APK_NAME = "i4k-update.apk";

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment is compared, so any path ending in that name reaches the same
        // file. Any other name throws FileNotFoundException instead of returning null.
        if (!APK_NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        File apk = new File(getContext().getCacheDir(), APK_NAME);
        // The caller's mode is ignored and the file always opens read-only. If no download is in
        // the cache, open throws FileNotFoundException.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
