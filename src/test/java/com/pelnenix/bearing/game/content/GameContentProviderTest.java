/*
 * Runs GameContentProvider through the Robolectric application's ContentResolver. The tests check
 * insert, query, update and delete across two tables, all-or-nothing bulk inserts, types for
 * update URIs, refusal of unknown tables and change notifications. The helper row builds oid and
 * data values, data reads one row's data by oid, and count counts a table's rows.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void insertQueryUpdateDeleteAcrossTables() {
        Uri player = GameContentProvider.getUri("player");
        Uri achievements = GameContentProvider.getUri("achievements");

        Uri first = resolver.insert(player, row("p1", "alice"));
        resolver.insert(player, row("p2", "bob"));
        Uri badge = resolver.insert(achievements, row("a1", "gold"));
        // Each table's first row gets id 1: the player URI ends in /player/1, and the achievements
        // URI is the table URI's string with 1 appended.
        assertEquals("content://com.pelnenix.appS7XEmueSXG.game.provider/game/player/1", first.toString());
        assertEquals(achievements + "1", badge.toString());

        assertEquals("bob", data(player, "p2"));
        assertEquals("gold", data(achievements, "a1"));

        ContentValues change = new ContentValues();
        change.put("data", "carol");
        // Updates go through the table's separate update URI, and the selection, not the URI,
        // picks the row.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), change, "oid = ?", new String[]{"p2"}));
        assertEquals("carol", data(player, "p2"));

        // After p1 is deleted only p2 remains, so the count is 1.
        assertEquals(1, resolver.delete(player, "oid = ?", new String[]{"p1"}));
        assertEquals(1, count(player));
        // A failing delete is logged and counts no rows.
        assertEquals(0, resolver.delete(player, "no_such_column = 1", null));
    }

    @Test
    public void bulkInsertCommitsAllRowsOrNone() {
        Uri categories = GameContentProvider.getUri("categories");

        // bulkInsert returns the number of rows written, here both.
        assertEquals(2, resolver.bulkInsert(categories, new ContentValues[]{row("c1", "x"), row("c2", "y")}));
        assertEquals(2, count(categories));

        ContentValues bad = new ContentValues();
        bad.put("no_such_column", "z");
        try {
            // The first row is valid and the second names a missing column. The expected
            // SQLiteException and the count staying at 2 show that c3 was not kept.
            resolver.bulkInsert(categories, new ContentValues[]{row("c3", "z"), bad});
            fail("a bad row must fail the batch");
        } catch (SQLiteException expected) {
            // The whole batch is rolled back.
        }
        assertEquals(2, count(categories));
    }

    @Test
    public void typesUnknownUrisAndNotifications() {
        // Only update URIs have a type, named per table; the plain table URI has none.
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(GameContentProvider.getUri("player")));

        try {
            resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null);
            fail("an unknown table must be refused");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown URI"));
        }

        // A one-element array lets the anonymous observer set a flag that the test can read
        // afterwards.
        final boolean[] notified = {false};
        Uri rules = GameContentProvider.getUri("rule_actions");
        // With a null handler, onChange runs on the notifying thread, so the flag is already set
        // when insert returns.
        resolver.registerContentObserver(rules, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        resolver.insert(rules, row("r1", "rule"));
        assertTrue(notified[0]);
    }

    private static ContentValues row(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /**
     * Asserts that exactly one row has the oid, then returns its data column.
     */
    private String data(Uri uri, String oid) {
        try (Cursor cursor = resolver.query(uri, new String[]{"data"}, "oid = ?", new String[]{oid}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
