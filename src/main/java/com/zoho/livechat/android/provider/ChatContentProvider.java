/*
 * Maps each content URI to the SQLite table named by its last path segment, then runs queries,
 * inserts, updates and deletes on the database that ChatProvider opens. Every write then notifies
 * observers of that URI. Returned cursors are registered on the same URI, so anything watching it
 * reloads after a change.
 */
package com.zoho.livechat.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Serves the SDK's tables (Contracts) from ChatProvider's database: the last path segment of a URI is its table. */
public class ChatContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // No setup here: the database is opened on first use through db().
        return true;
    }

    /** The SDK's one store, of the app the SDK started in (the app that this provider belongs to). */
    private SQLiteDatabase db() {
        return ChatProvider.INSTANCE.database(MobilistenInitProvider.getAppContext());
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the URI lets this cursor's observers hear the changed() calls made for it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + uri.getLastPathSegment();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insert(uri.getLastPathSegment(), null, values);
        changed(uri);
        // SQLiteDatabase returns -1 when an insert fails, so null is returned then; otherwise a
        // new row 7 gives the URI with "/7" appended.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(uri.getLastPathSegment(), selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(uri.getLastPathSegment(), values, selection, selectionArgs);
        changed(uri);
        return count;
    }
}
