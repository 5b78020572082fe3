/*
 * Stores bulk tile download records in one SQLite table, bulkdownloads, reached through a single
 * lazily created shared instance. The insert methods build a row from a tile cache description, a
 * bounding box serialized as text, a zoom range and file counters, and derive a complete flag from
 * those counters. Reads go through query, which maps rows into BulkDownloadInfo objects; getById
 * and findSimilarIds build on it, and queryIds reads the same table for ids only. Every method
 * that writes the table is synchronized on the instance, and an optional ItemActionListener is
 * told about single updates and about deletions.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ArrayUtils;

import java.util.ArrayList;

/**
 * Persistence for bulk downloads.
 *
 */
public class BulkDownloadDatabase {

    /**
     * Shared instance, created by getInstance and cleared by close so that a later getInstance
     * opens a fresh connection.
     */
    private static BulkDownloadDatabase instance;

    /**
     * Optional observer; while null, writes happen without notification. Only update, delete and
     * deleteAll call it, not the insert methods or updateDownload.
     */
    private ItemActionListener listener;

    /**
     * Writable connection opened once in the constructor and used by every query until close.
     */
    SQLiteDatabase db;

    private BulkDownloadDatabase(final Context ctx) {
        // Uses the application context so the long-lived instance does not hold on to the caller's
        // Activity; getWritableDatabase runs the helper's onCreate or onUpgrade on first open.
        db = new BulkDownloadDatabase.DatabaseHelper(ctx.getApplicationContext()).getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances with two
     * connections.
     */
    public static final synchronized BulkDownloadDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new BulkDownloadDatabase(ctx);
        }
        return instance;
    }

    /**
     * Closes the open connection and forgets the instance; nothing is done when no instance
     * exists.
     */
    static void close() {
        if (instance != null && instance.db != null) {
            if (instance.db.isOpen()) {
                instance.db.close();
            }
            instance = null;
        }
    }

    /**
     * Applies arbitrary column values to the row with this id and returns the number of rows
     * changed, 0 for an unknown id. A change is reported to the listener as onItemsAdded with the
     * single id.
     */
    synchronized int update(long id, ContentValues cv) {
        int result = db.update("bulkdownloads", cv, "_id=?", new String[]{Long.toString(id)});
        if (result > 0 && listener != null) {
            listener.onItemsAdded(ItemActionListener.ItemType.BLK_DOWNLOAD, new long[]{id});
        }
        return result;
    }

    /**
     * Inserts a row of the given type that references a source item. It copies the tile cache id,
     * title, tile size, file extension, class name and cache directory so the row can be matched
     * to a cache later. Returns the new row id, or -1 if SQLite rejects the insert.
     */
    synchronized long insertDownload(Context ctx, String name, TileCacheInfo ti, BBox bbox, String type, long sourceItemId, int fromZoom, int toZoom,
                                     float baseTileScale, long numFilesOverall, long numDownloaded, long numExisting, int numFailed, long sizeBytes) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("type", type);
        cv.put("tcId", ti.id);
        cv.put("itemID", sourceItemId);
        cv.put("tileSize", ti.getTileSize());
        cv.put("tcName", ti.getTitle(ctx));
        cv.put("fileExt", ti.getFileExtension());
        cv.put("bbox", bbox.toSerialString());
        cv.put("tcClassName", ti.getClass().getName());
        cv.put("tcCachePath", AppHelper.getTileCacheFile(ctx, ti).getAbsolutePath());
        cv.put("fromZoom", fromZoom);
        cv.put("toZoom", toZoom);
        cv.put("baseScale", baseTileScale);
        cv.put("files_dl", numDownloaded);
        cv.put("files_existing", numExisting);
        cv.put("files_failed", numFailed);
        cv.put("files_overall", numFilesOverall);
        // Complete means every file is accounted for by download or by prior existence, with
        // failures not counted: 100 overall with 70 downloaded and 30 existing gives 1, while 70
        // downloaded, 25 existing and 5 failed gives 0.
        cv.put("complete", (numDownloaded + numExisting == numFilesOverall) ? 1 : 0);
        cv.put("sizeBytes", sizeBytes);
        cv.put("timestamp", System.currentTimeMillis());
        // The null column hack only matters for an empty value set, which cannot occur here.
        return db.insert("bulkdownloads", "tcClassName", cv);
    }

    /**
     * Same row layout as insertDownload, but type is fixed to bbox, a description column is added
     * and no itemID is stored.
     */
    synchronized long insertBboxDownload(Context ctx, String name, String pgrDesc, TileCacheInfo ti, BBox bbox, int fromZoom,
                                         int toZoom, float baseTileScale, long numFilesOverall, long numDownloaded, long numExisting, long numFailed,
                                         long sizeBytes) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("type", "bbox");
        // An empty string rather than null is stored when no description is given.
        cv.put("pgr_desc", pgrDesc != null ? pgrDesc : "");
        cv.put("tcId", ti.id);
        cv.put("tileSize", ti.getTileSize());
        cv.put("tcName", ti.getTitle(ctx));
        cv.put("fileExt", ti.getFileExtension());
        cv.put("tcClassName", ti.getClass().getName());
        cv.put("tcCachePath", AppHelper.getTileCacheFile(ctx, ti).getAbsolutePath());
        cv.put("fromZoom", fromZoom);
        cv.put("toZoom", toZoom);
        cv.put("baseScale", baseTileScale);
        cv.put("bbox", bbox.toSerialString());
        cv.put("files_dl", numDownloaded);
        cv.put("files_existing", numExisting);
        cv.put("files_failed", numFailed);
        cv.put("files_overall", numFilesOverall);
        cv.put("complete", (numDownloaded + numExisting == numFilesOverall) ? 1 : 0);
        cv.put("sizeBytes", sizeBytes);
        cv.put("timestamp", System.currentTimeMillis());
        return db.insert("bulkdownloads", "tcClassName", cv);
    }

    /**
     * Find a tile cache that fits the cached bulk download.
     */
    public TileCacheInfo getCacheInfo(Context ctx, BulkDownloadInfo bdi) {
        // Prefers the layer whose id was stored with the download; if that id no longer resolves,
        // it falls back to the stored tile cache class name.
        TileCacheInfo ti = null;
        LayerManager lm = LayerManager.getInstance(ctx);

        ti = lm.getInfo(ctx, bdi.tcId);
        if (ti == null) {
            ArrayList<LayerManager.LayerRow> result = lm.queryLayers("class=?", new String[]{bdi.tcClassName});
            // The class name is accepted only when it matches exactly one layer; zero or several
            // matches leave the result null, so the caller sees no cache.
            if (result != null && result.size() == 1) {
                LayerManager.LayerRow lr = result.get(0);
                ti = lm.getInfo(ctx, lr.rowId);
            }
        }

        return ti;
    }

    /**
     * Returns one BulkDownloadInfo per matching row, an empty list when nothing matches, and null
     * when the query or the row mapping throws.
     */
    synchronized ArrayList<BulkDownloadInfo> query(String selection, String[] selectionArgs) {
        ArrayList<BulkDownloadInfo> result = null;

        try {
            result = new ArrayList<BulkDownloadInfo>();
            // Counters, completeness, cache title and timestamp are not read, so the returned
            // objects describe location and tile layout only.
            String[] cols = new String[]{"_id", "name", "tcId", "tcClassName", "itemID", "type", "tcCachePath", "fileExt",
                    "fileSfx", "bbox", "fromZoom", "toZoom", "baseScale", "tileSize"};
            // selection and selectionArgs go straight to SQLite; a null selection returns every
            // row.
            Cursor c = db.query("bulkdownloads", cols, selection, selectionArgs, null, null, null);
            try {
            while (c.moveToNext()) {
                BulkDownloadInfo bdi = new BulkDownloadInfo();

                bdi.id = c.getLong(c.getColumnIndex("_id"));
                bdi.name = c.getString(c.getColumnIndex("name"));
                bdi.tcId = c.getLong(c.getColumnIndex("tcId"));
                bdi.tcClassName = c.getString(c.getColumnIndex("tcClassName"));
                bdi.itemId = c.getLong(c.getColumnIndex("itemID"));
                bdi.type = c.getString(c.getColumnIndex("type"));
                bdi.cachePath = c.getString(c.getColumnIndex("tcCachePath"));
                bdi.fileExt = c.getString(c.getColumnIndex("fileExt"));
                bdi.fileSuffix = c.getString(c.getColumnIndex("fileSfx"));
                // Parses the string written by BBox.toSerialString.
                bdi.bbox = BBox.parse(c.getString(c.getColumnIndex("bbox")));
                bdi.fromZoom = c.getInt(c.getColumnIndex("fromZoom"));
                bdi.toZoom = c.getInt(c.getColumnIndex("toZoom"));
                bdi.tileSize = c.getInt(c.getColumnIndex("tileSize"));
                bdi.baseScale = c.getFloat(c.getColumnIndex("baseScale"));
                result.add(bdi);

            }
            } finally {
                c.close();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
            // Discards any rows already mapped, so callers get null rather than a partial list.
            result = null;
        }
        return result;
    }

    /**
     * Delete the bulk download with the given id.
     */
    public synchronized void delete(long id) {
        // The listener is notified only when a row was actually removed.
        int result = db.delete("bulkdownloads", "_id=?", new String[]{Long.toString(id)});
        if (result > 0 && listener != null) {
            listener.onItemsRemoved(ItemActionListener.ItemType.BLK_DOWNLOAD, new long[]{id});
        }
    }

    /**
     * Update the data for the bulkdownload with the given ID.
     */
    public synchronized void updateDownload(Context ctx, long id, String pgrDesc, TileCacheInfo ti, int fromZoom, int toZoom,
                                            long overallFiles, long nDownloads, long nExisting, long nFailed,
                                            long size) {

        // Rewrites the zoom range, description, cache path, counters, completeness and timestamp
        // of an existing row; name, type, bbox and tile cache id stay as inserted. An unknown id
        // changes nothing, and nothing is reported to the listener.
        ContentValues cv = new ContentValues();
        cv.put("fromZoom", fromZoom);
        cv.put("toZoom", toZoom);
        cv.put("pgr_desc", pgrDesc != null ? pgrDesc : "");
        cv.put("tcCachePath", AppHelper.getTileCacheFile(ctx, ti).getAbsolutePath());
        cv.put("files_dl", nDownloads);
        cv.put("files_existing", nExisting);
        cv.put("files_failed", nFailed);
        cv.put("files_overall", overallFiles);
        // Same complete rule as the insert methods, recomputed from the new counters.
        cv.put("complete", (nDownloads + nExisting == overallFiles) ? 1 : 0);
        cv.put("sizeBytes", size);
        cv.put("timestamp", System.currentTimeMillis());
        db.update("bulkdownloads", cv, "_id=?", new String[]{Long.toString(id)});
    }


    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Opens bulkdownloads.db at schema version 10 and creates the table on first use.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "bulkdownloads.db", null, 10);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS bulkdownloads (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, type TEXT NOT NULL, pgr_desc TEXT, " +
                    "itemID INTEGER, tcId INTEGER, tcName TEXT, tcClassName TEXT, tcCachePath TEXT NOT NULL, fileExt TEXT NOT NULL, " +
                    "fileSfx TEXT, bbox TEXT, fromZoom INTEGER, toZoom INTEGER, baseScale DOUBLE, tileSize INTEGER, complete INTEGER NOT NULL, " +
                    "files_overall INTEGER, files_dl INTEGER, files_existing INTEGER, files_failed INTEGER, sizeBytes INTEGER, timestamp INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // SQLiteOpenHelper calls this only with a version older than 10, so any existing
            // database is rebuilt: the table is dropped and recreated with the current columns,
            // and all stored downloads are lost.
            if (oldVersion < 10) {
                try {
                    sqLiteDatabase.beginTransaction();
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS bulkdownloads");
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS bulkdownloads (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, type TEXT NOT NULL, pgr_desc TEXT, " +
                            "itemID INTEGER, tcId INTEGER, tcName TEXT, tcClassName TEXT, tcCachePath TEXT NOT NULL, fileExt TEXT NOT NULL, " +
                            "fileSfx TEXT, bbox TEXT, fromZoom INTEGER, toZoom INTEGER, baseScale DOUBLE, tileSize INTEGER, complete INTEGER NOT NULL, " +
                            "files_overall INTEGER, files_dl INTEGER, files_existing INTEGER, files_failed INTEGER, sizeBytes INTEGER, timestamp INTEGER);");
                    sqLiteDatabase.setTransactionSuccessful();

                } finally {
                    sqLiteDatabase.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes the given rows in one transaction, then reports all the ids to the listener in a
     * single call. Ids without a row are still reported, since delete counts are not checked. A
     * null or empty list does nothing.
     */
    synchronized void deleteAll(ArrayList<Long> ids) {
        if (ids == null || ids.size() == 0)
            return;

        int cnt = ids.size();
        long[] removedIds = new long[cnt];

        // If a delete throws, endTransaction rolls back every deletion in the batch, the exception
        // propagates and the listener is not called.
        db.beginTransaction();
        try {
            for (int i = 0; i < cnt; i++) {
                db.delete("bulkdownloads", "_id=?", new String[]{Long.toString(ids.get(i))});
                removedIds[i] = ids.get(i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (listener != null) {
            listener.onItemsRemoved(ItemActionListener.ItemType.BLK_DOWNLOAD, removedIds);
        }
    }

    /**
     * Returns the _id values of matching rows; only _id is read from the cursor. Both no match and
     * an error give null, never an empty list.
     */
    synchronized ArrayList<Long> queryIds(String selection, String[] selectionArgs) {
        try {
            ArrayList<Long> result = new ArrayList<Long>();
            String[] cols = new String[]{"_id", "name", "tcId", "itemID", "type", "tcCachePath", "fileExt", "fileSfx",
                    "bbox", "fromZoom", "toZoom", "baseScale", "tileSize"};
            Cursor c = db.query("bulkdownloads", cols, selection, selectionArgs, null, null, null);
            try {
            if (c != null && c.moveToFirst()) {
                do {
                    result.add(c.getLong(c.getColumnIndex("_id")));
                } while (c.moveToNext());
                return result;
            }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return null;
    }

    /**
     * Find similar bulk downloads. Means they share the same tile cache and in their respective bbox contain the given bulk download.
     */
    long[] findSimilarIds(long bulkdownloadId) {
        // Throws IllegalArgumentException when no row has this id.
        BulkDownloadDatabase.BulkDownloadInfo bdi = getById(bulkdownloadId);
        if (bdi == null)
            throw new IllegalArgumentException("The given bulk download does not exist!");

        ArrayList<Long> ids = new ArrayList<Long>();

        // Candidates have the same cache directory path and exclude the row itself.
        ArrayList<BulkDownloadDatabase.BulkDownloadInfo> candidates = query("tcCachePath=? AND _id!=?", new String[]{bdi.cachePath, Long.toString(bulkdownloadId)});
        if (candidates != null && candidates.size() > 0) {
            for (BulkDownloadDatabase.BulkDownloadInfo candidate : candidates) {
                // Containment is one-way: a candidate covering a larger area than the given
                // download qualifies, while a smaller one does not.
                if (candidate.bbox.contains(bdi.bbox)) {
                    ids.add(candidate.id);
                }
            }
        }

        // Null, not an empty array, when no candidate contains the box.
        return ids.size() > 0 ? ArrayUtils.toLongArray(ids) : null;
    }

    /**
     * Get the bulk download info by the given ID.
     */
    public synchronized BulkDownloadDatabase.BulkDownloadInfo getById(long id) {
        // First row of the id lookup, or null if the id is unknown or the query failed.
        ArrayList<BulkDownloadDatabase.BulkDownloadInfo> rows = query("_id=?", new String[]{Long.toString(id)});
        return (rows != null && rows.size() > 0) ? rows.get(0) : null;
    }

    /**
     * Info for a bulk download.
     *
     */
    public static class BulkDownloadInfo {
        public long id;
        public String name;
        public String type;
        /**
         * Layer id stored at insert time; getCacheInfo tries it first.
         */
        public long tcId;
        /**
         * Fallback key for getCacheInfo when the layer id no longer resolves.
         */
        public String tcClassName;
        public long itemId;
        public BBox bbox;
        /**
         * Absolute cache directory path; findSimilarIds matches it for equality in SQL.
         */
        public String cachePath;
        public String fileExt;
        /**
         * Read from fileSfx, a column that neither insert method writes, so rows created here hold
         * null.
         */
        public String fileSuffix;
        public int fromZoom;
        public int toZoom;
        public int tileSize;
        public float baseScale;
    }
}
