/*
 * Opens game.db in the app's private storage the first time a writable database is requested, and
 * creates every listed table that is missing. The holder is then cached so that all later calls
 * share it.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game database, creating its tables on first use.
 */
public class GameDatabaseHelper {
    private static final String DATABASE_NAME = "game.db";

    /**
     * Every table gets the same three columns: _id, oid and data.
     */
    private static final String[] TABLES = {"achievements", "categories", "game_info", "rule_actions",
            "player_progress", "player", "player_actions"};

    private final Context context;
    private SQLiteDatabaseHolder holder;

    public GameDatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first callers open and create the database only once.
     */
    public synchronized SQLiteDatabaseHolder getWritableDatabase() {
        if (holder == null) {
            SQLiteDatabase database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            for (String table : TABLES) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + table
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, data TEXT)");
            }
            holder = new SQLiteDatabaseHolder(database);
        }

        return holder;
    }
}
