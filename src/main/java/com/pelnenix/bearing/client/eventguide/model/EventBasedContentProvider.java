/*
 * Routes each content URI to a per-event SQLite database chosen by the URI's first path segment.
 * The database and the subclass's table are created on first use, then cached by event oid.
 * Subclasses name the table and the oid column, and query, insert, update and delete all get the
 * database through getDatabase. Item URIs add an oid condition to the caller's selection and
 * arguments, and calls that change rows notify observers of the request URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * A provider of one table's rows for each event: content://<authority>/<eventOid>/<path>/ for the
 * event's rows, with a row's oid appended for that one row. Each event's rows live in that event's
 * own database, so one event's URI never reaches another event's rows.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    /**
     * Filled lazily and read only inside the synchronized getDatabase, so concurrent calls for one
     * event open its database once.
     */
    private final Map<String, SQLiteDatabaseHolder> databases = new HashMap<>();

    public abstract String getTableName();

    public abstract String getOidColumn();

    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(eventOid).appendPath(path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getDatabase(uri).query(getTableName(), projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the request URI, so a notifyChange from a later insert, update or
        // delete on that URI reaches the cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getDatabase(uri).insert(getTableName(), null, values);
        // A negative id means the insert failed, so Uri.EMPTY comes back and observers are not
        // notified.
        if (id < 0) {
            return Uri.EMPTY;
        }

        notifyChange(uri);
        // The item URI ends in the row's oid taken from values, not its _id, so an update or
        // delete on it matches by oid.
        return uri.buildUpon().appendPath(values.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = getDatabase(uri).update(getTableName(), values, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = getDatabase(uri).delete(getTableName(), getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if (rows > 0) {
            notifyChange(uri);
        }
        return rows;
    }

    /**
     * The first path segment is the event's oid.
     */
    private synchronized SQLiteDatabaseHolder getDatabase(Uri uri) {
        String eventOid = uri.getPathSegments().get(0);
        SQLiteDatabaseHolder holder = databases.get(eventOid);
        if (holder == null) {
            // For event oid e7 the file is event_e7.db. The table, with _id, the oid column and
            // data, is created only when it is missing.
            SQLiteDatabase database = getContext().openOrCreateDatabase("event_" + eventOid + ".db",
                    Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName()
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + getOidColumn() + " TEXT, data TEXT)");
            holder = new SQLiteDatabaseHolder(database);
            databases.put(eventOid, holder);
        }
        return holder;
    }

    /**
     * An item URI (event, path, then the row's oid) narrows the selection to that one row.
     */
    private boolean isItemUri(Uri uri) {
        // Path segments are the event, the path, then an optional oid. /e7/p/r1 has three segments
        // and is an item URI, while /e7/p has two.
        return uri.getPathSegments().size() > 2;
    }

    private String getSelection(Uri uri, String selection) {
        return isItemUri(uri) ? DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?") : selection;
    }

    private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        // The oid from the last segment goes after the caller's arguments, matching the
        // placeholder that getSelection ANDs onto the end of the clause.
        return isItemUri(uri)
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
