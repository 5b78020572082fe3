/*
 * Records sync changes as rows in a single table of its own sync.db database and reads a session
 * token from the sync preferences. One instance is created lazily by getInstance and keeps a
 * writable database open from construction on; it holds the application context so an activity
 * passed in is not retained.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.miberen.mapapp.util.AppLog;

/**
 * Just a very simple local DB store to log all the sync circules.
 */
class LocalSyncStore {

    final SQLiteDatabase database;
    private final Context context;
    private String sessionToken;

    private static LocalSyncStore instance;

    private LocalSyncStore(Context ctx) {
        context = ctx.getApplicationContext();
        SyncDbHelper helper = new SyncDbHelper(context);
        database = helper.getWritableDatabase();
    }

    static final LocalSyncStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new LocalSyncStore(ctx);
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    String getSessionToken() {
        // The token is read from preferences once and then cached in memory; while it is absent
        // (null) every call reads preferences again.
        if (sessionToken == null) {
            sessionToken = getPrefs().getString("sesstok", null);
        }
        return sessionToken;
    }

    /**
     * Each call appends one row with the given values; nothing is merged, so recording the same
     * change twice gives two rows.
     */
    void insertChange(int itemType, long globalSyncId, long localItemId, int changeType, long ts, int syncDir) {
        ContentValues cv = new ContentValues();
        cv.put("item_type", itemType);
        cv.put("global_sync_id", globalSyncId);
        cv.put("local_item_id", localItemId);
        cv.put("change_type", changeType);
        cv.put("change_time", ts);
        cv.put("sync_dir", syncDir);

        database.insert("sync", null, cv);
    }

    private static class SyncDbHelper extends SQLiteOpenHelper {

        private final String createTableSql;

        /**
         * Schema version 1; the CREATE statement is built once here and run only by onCreate when
         * sync.db does not exist yet.
         */
        private SyncDbHelper(Context context) {
            super(context, "sync.db", null, 1);

            StringBuilder sql = new StringBuilder();
            // All six data columns are NOT NULL, and _id uses AUTOINCREMENT so ids of deleted rows
            // are not reused.
            sql.append("CREATE TABLE IF NOT EXISTS ").append("sync").append(" (");
            sql.append(BaseColumns._ID).append(' ').append("INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
            sql.append("global_sync_id INTEGER").append(' ').append("NOT NULL").append(',');
            sql.append("local_item_id INTEGER").append(' ').append("NOT NULL").append(',');
            sql.append("item_type INTEGER").append(' ').append("NOT NULL").append(',');
            sql.append("change_type INTEGER").append(' ').append("NOT NULL").append(',');
            sql.append("sync_dir INTEGER").append(' ').append("NOT NULL").append(',');
            sql.append("change_time INTEGER").append(' ').append("NOT NULL").append(");");
            createTableSql = sql.toString();
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                sqLiteDatabase.execSQL(createTableSql);
            } catch (SQLException e) {
                AppLog.logException(e);
            }
        }

        /**
         * With only schema version 1 there are no steps to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
    }

}
