/*
 * Exposes the game database's seven tables (achievements, categories, game_info, rule_actions,
 * player_progress, player, player_actions) as a content provider. The static UriMatcher turns each
 * incoming URI into a match code, and getTableName turns that code into a table name. query,
 * insert, update, delete and bulkInsert then apply the caller's SQL arguments to that table on the
 * shared GameDatabaseHelper. Writes notify observers of the request URI, and query cursors watch
 * that same URI, so open cursors see later changes.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider {
    private static final String TAG = "GameContentProvider";

    /**
     * Shared by all instances and assigned in onCreate, which the platform runs before any query
     * or write, so the CRUD methods use it without a null check.
     */
    private static GameDatabaseHelper database;

    /**
     * Relative path with no authority or leading slash, e.g. "player" gives "game/player/"; it is
     * used both for UriMatcher patterns and, through getUri, for full URIs.
     */
    private static String getBasePath(final String table) {
        return "game" + "/" + table + "/";
    }

    private static String getItemBasePath(final String table) {
        // The "#" wildcard makes UriMatcher accept one numeric trailing segment, e.g.
        // game/player/42.
        return getBasePath(table) + "#";
    }

    /**
     * Update paths put "update" before the table, e.g. game/update/player/; only player_progress
     * and player register one.
     */
    private static String getUpdateBasePath(final String table) {
        return "game" + "/update/" + table + "/";
    }

    public static Uri getUri(final String table) {
        return Uri.parse("content://" + "com.pelnenix.appS7XEmueSXG.game.provider" + "/" + getBasePath(table));
    }

    public static Uri getUpdateUri(final String table) {
        return Uri.parse("content://" + "com.pelnenix.appS7XEmueSXG.game.provider" + "/" + getUpdateBasePath(table));
    }

    /**
     * Match codes are a kind offset (100 collection, 200 item, 300 update) plus a per-table index
     * from 0 to 6, so player maps to 105, 205 and 305. Codes must stay distinct, because the
     * switches in getType and getTableName cannot hold duplicate case labels.
     */
    private static final int BASE = 100;
    private static final int ITEM = 200;
    private static final int UPDATE = 300;

    private static final int ACHIEVEMENTS_BASE = BASE;
    private static final int ACHIEVEMENTS_ITEM = ITEM;

    private static final int CATEGORIES_BASE = ACHIEVEMENTS_BASE + 1;
    private static final int CATEGORIES_ITEM = ACHIEVEMENTS_ITEM + 1;

    private static final int GAME_INFO_BASE = ACHIEVEMENTS_BASE + 2;
    private static final int GAME_INFO_ITEM = ACHIEVEMENTS_ITEM + 2;

    private static final int RULE_ACTIONS_BASE = ACHIEVEMENTS_BASE + 3;
    private static final int RULE_ACTIONS_ITEM = ACHIEVEMENTS_ITEM + 3;

    private static final int PLAYER_PROGRESS_BASE = ACHIEVEMENTS_BASE + 4;
    private static final int PLAYER_PROGRESS_ITEM = ACHIEVEMENTS_ITEM + 4;
    private static final int PLAYER_PROGRESS_UPDATE = UPDATE + 4;

    private static final int PLAYER_BASE = ACHIEVEMENTS_BASE + 5;
    private static final int PLAYER_ITEM = ACHIEVEMENTS_ITEM + 5;
    private static final int PLAYER_UPDATE = UPDATE + 5;

    private static final int PLAYER_ACTIONS_BASE = ACHIEVEMENTS_BASE + 6;
    private static final int PLAYER_ACTIONS_ITEM = ACHIEVEMENTS_ITEM + 6;

    /**
     * NO_MATCH is returned for unregistered URIs, which getTableName rejects.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getBasePath("achievements"),ACHIEVEMENTS_BASE);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getItemBasePath("achievements"),ACHIEVEMENTS_ITEM);

        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getBasePath("categories"),CATEGORIES_BASE);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getItemBasePath("categories"),CATEGORIES_ITEM);

        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getBasePath("game_info"),GAME_INFO_BASE);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getItemBasePath("game_info"),GAME_INFO_ITEM);

        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getBasePath("rule_actions"),RULE_ACTIONS_BASE);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getItemBasePath("rule_actions"),RULE_ACTIONS_ITEM);

        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getBasePath("player_progress"),PLAYER_PROGRESS_BASE);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getItemBasePath("player_progress"),PLAYER_PROGRESS_ITEM);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getUpdateBasePath("player_progress"),PLAYER_PROGRESS_UPDATE);

        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getBasePath("player"),PLAYER_BASE);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getItemBasePath("player"),PLAYER_ITEM);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getUpdateBasePath("player"),PLAYER_UPDATE);

        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getBasePath("player_actions"),PLAYER_ACTIONS_BASE);
        uriMatcher.addURI("com.pelnenix.appS7XEmueSXG.game.provider", getItemBasePath("player_actions"),PLAYER_ACTIONS_ITEM);
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI only selects the table; an item URI's id is not added to the selection, so rows
        // are filtered solely by the caller's selection and arguments.
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        Cursor cursor;
        // When the holder is a platform SQLiteDatabase, the call goes through New Relic's
        // SQLiteInstrumentation; any other holder is called directly. The same branch recurs in
        // every database method below.
        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            cursor = sqLiteDatabaseHolder.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }

        if (cursor != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the request URI lets this cursor be notified when the write methods
                // call notifyChange on the same URI.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String returnvalue;

        // Only the two update URIs have a type; every other URI, registered or not, yields null.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE:
                returnvalue = "playerProgressUpdateType";
                break;
            case PLAYER_UPDATE:
                returnvalue = "playerUpdateType";
                break;
            default:
                returnvalue = null;
        }

        return returnvalue;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        long id;
        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            id = sqLiteDatabaseHolder.insert(tableName, null, values);
        } else {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, null, values);
        }


        // Uri.EMPTY, not null, is returned when the insert reports a negative id.
        Uri itemUri = Uri.EMPTY;
        if(id >= 0) {
            // The row URI is built from the table's collection URI, not the request URI, e.g. id
            // 42 in player gives .../game/player/42. Observers are still notified on the request
            // URI.
            itemUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }
        return (itemUri);
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        String tableName = getTableName(uri);

        int rows = 0;
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();

        // Any exception from the delete is logged and swallowed, leaving rows at 0, so the caller
        // gets 0 and no notification is sent. getTableName runs before this block, so an unknown
        // URI still throws.
        try {
            if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                rows = sqLiteDatabaseHolder.delete(tableName,whereClause,whereArgs);
            } else {
                rows = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, whereClause, whereArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }

        if(rows > 0) {
            notifyChange(uri);
        }

        return (rows);
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        String tableName = getTableName(uri);

        // Unlike delete, update lets exceptions propagate to the caller.
        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        int rows;
        if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
            rows = sqLiteDatabaseHolder.update(tableName, values, whereClause,whereArgs);
        } else {
            rows = SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, values, whereClause, whereArgs);
        }

        if(rows > 0) {
            notifyChange(uri);
        }
        return (rows);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valueSets) {
        int rows = 0;
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder sqLiteDatabaseHolder = database.getWritableDatabase();
        // All rows go in one transaction. insertOrThrow throws on a failed insert, which skips
        // setTransactionSuccessful, so endTransaction rolls back every row inserted so far and the
        // exception reaches the caller.
        sqLiteDatabaseHolder.beginTransaction();
        try {
            for(ContentValues values : valueSets) {
                long id;
                if (!((Object) sqLiteDatabaseHolder instanceof SQLiteDatabase)) {
                    id = sqLiteDatabaseHolder.insertOrThrow(tableName,null,values);
                } else {
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) sqLiteDatabaseHolder, tableName, null, values);
                }
                if(id < 0) {

                    break;
                }
                rows++;
            }

            if(rows >= 0) {
                sqLiteDatabaseHolder.setTransactionSuccessful();
                notifyChange(uri);
            }

        }finally {
            sqLiteDatabaseHolder.endTransaction();
        }


        // This is the count of rows inserted; an empty array gives 0 but still commits and
        // notifies.
        return(rows);
    }


    /**
     * Maps each collection, item and update code to its table; an unregistered URI throws
     * IllegalArgumentException, which propagates out of every CRUD method.
     */
    private String getTableName(Uri uri) {

        String tableName;

        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS_BASE:
            case ACHIEVEMENTS_ITEM:
                tableName = "achievements";
                break;
            case CATEGORIES_BASE:
            case CATEGORIES_ITEM:
                tableName = "categories";
                break;
            case GAME_INFO_BASE:
            case GAME_INFO_ITEM:
                tableName = "game_info";
                break;
            case RULE_ACTIONS_BASE:
            case RULE_ACTIONS_ITEM:
                tableName = "rule_actions";
                break;
            case PLAYER_PROGRESS_BASE:
            case PLAYER_PROGRESS_ITEM:
            case PLAYER_PROGRESS_UPDATE:
                tableName = "player_progress";
                break;
            case PLAYER_BASE:
            case PLAYER_ITEM:
            case PLAYER_UPDATE:
                tableName = "player";
                break;
            case PLAYER_ACTIONS_BASE:
            case PLAYER_ACTIONS_ITEM:
                tableName = "player_actions";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return(tableName);
    }

    private ContentResolver getContentResolver() {
        // The context is null before the provider is attached; in that case query skips the cursor
        // notification and notifyChange does nothing.
        if ( getContext() == null ) {
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(Uri uri) {
        ContentResolver cr = this.getContentResolver();
        if (cr != null) {
            try {
                // Passing null as the observer means no observer is excluded from the
                // notification.
                cr.notifyChange(uri, null);
            } catch (ConcurrentModificationException cme) {
                // Notification failures are ignored.
            }
        }
    }

}
