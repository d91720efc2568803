/*
 * Checks through the application's ContentResolver that HttpRetryContentProvider keeps each
 * event's rows apart, and that the item URI returned by insert reads, updates and deletes only its
 * own row. Events A and B both hold an r1 row, so any leak across events or rows would change the
 * joined strings.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void eachEventSeesOnlyItsOwnRowsAndItemUrisAddressOneRow() {
        Uri eventA = HttpRetryContentProvider.getUri("eventA").build();
        Uri eventB = HttpRetryContentProvider.getUri("eventB").build();

        Uri first = resolver.insert(eventA, row("r1", "GET /a"));
        resolver.insert(eventA, row("r2", "GET /b"));
        resolver.insert(eventB, row("r1", "GET /other"));
        // Insert builds the item URI from the authority, the event oid, the httpRetry path and the
        // row's oid.
        assertEquals("content://com.pelnenix.appS7XEmueSXG.httpretry.provider/eventA/httpRetry/r1", first.toString());

        assertEquals("GET /a|GET /b", data(eventA));
        assertEquals("GET /other", data(eventB));
        assertEquals("GET /a", data(first));

        ContentValues change = new ContentValues();
        change.put("data", "POST /a");
        // With a null selection the item URI alone selects r1 in event A, and event B's r1 is left
        // untouched.
        assertEquals(1, resolver.update(first, change, null, null));
        assertEquals("POST /a|GET /b", data(eventA));
        assertEquals("GET /other", data(eventB));

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals("GET /b", data(eventA));
        assertEquals("GET /other", data(eventB));
    }

    private static ContentValues row(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    private String data(Uri uri) {
        StringBuilder rows = new StringBuilder();
        // Ordering by _id keeps rows in insertion order, and they are joined with a bar between
        // them, for example GET /a|GET /b.
        try (Cursor cursor = resolver.query(uri, new String[]{"data"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.append(rows.length() > 0 ? "|" : "").append(cursor.getString(0));
            }
        }
        return rows.toString();
    }
}
