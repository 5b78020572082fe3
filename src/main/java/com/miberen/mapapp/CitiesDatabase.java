package com.miberen.mapapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides access to the bundled cities database.
 */
public class CitiesDatabase {
    private SQLiteDatabase database;
    private static CitiesDatabase instance;

    /**
     * Copies the database from the assets if it does not exist yet and opens it.
     */
    private CitiesDatabase(Context ctx) {
        // The asset is copied only when no database file exists yet. A failed copy is only logged,
        // and the helper then opens whatever is there.
        File f = ctx.getDatabasePath("cities.db");
        if (!f.exists()) {
            try {
                copyCitiesDb(ctx);
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }

        // When this version exceeds the stored one, onUpgrade copies the asset over the file
        // again.
        CitiesOpenHelper helper = new CitiesOpenHelper(ctx, AppHelper.getMapApp(ctx).getDefaultInt());
        this.database = helper.getReadableDatabase();
    }

    /**
     * Get the db instance.
     * @param ctx The Context to use for reading the db.
     * @return The instance to the database.
     */
    static final CitiesDatabase getInstance(Context ctx) {
        // Created lazily, without synchronization. The application context is used so no activity
        // is held.
        if (instance == null) {
            instance = new CitiesDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Close Database and clean up.
     */
    static final void releaseInstance() {
        // The instance is dropped only when it has an open database. Otherwise it is kept.
        if (instance != null && instance.database != null) {
            instance.database.close();
            instance = null;
        }
    }

    /**
     * Copy the database file from the assets into the db-folder.
     */
    private void copyCitiesDb(Context ctx) throws IOException {
        AssetManager assetMgr = ctx.getAssets();
        InputStream is = assetMgr.open("cities.db");
        FileUtils.writeStreamToFile(is, ctx.getDatabasePath("cities.db"));
    }

    /**
     * @return The connection to the database.
     */
    SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * The open helper for the cities db.
     */
    private class CitiesOpenHelper extends SQLiteOpenHelper {

        private final Context appContext;

        CitiesOpenHelper(Context ctx, int dbVersion) {
            super(ctx, "cities.db", null, dbVersion);
            appContext = ctx.getApplicationContext();
        }

        /**
         * The content comes from the asset copy, so no schema is created here.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // no op
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only an increase copies again. A lower version goes to SQLiteOpenHelper's default
            // downgrade handling, which throws.
            if (oldVersion < newVersion) {
                try {
                    copyCitiesDb(appContext);
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }
    }

}
