/*
 * Exposes the bulkdownloads table through a content URI built from the package name. query passes
 * its projection, selection and sort order straight to the shared BulkDownloadDatabase. insert,
 * delete and update always throw. The incoming URI is never matched, so any URI reaching this
 * provider reads the same table.
 */
package com.miberen.mapapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read access to the bulk downloads table for the cached maps list's cursor loader.
 */
public class BulkDownloadContentProvider extends ContentProvider {

    static Uri getContentUri(Context ctx) {
        return Uri.parse("content://" + ctx.getPackageName() + ".bulkdownloads/bulkdownloads");
    }

    @Override
    public boolean onCreate() {
        // No setup happens here; query fetches the database instance through getInstance on each
        // call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return BulkDownloadDatabase.getInstance(getContext()).db.query("bulkdownloads", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
