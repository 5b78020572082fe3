/*
 * Keeps way points and folders in a local SQLite database and is the one shared access point for
 * them. WayPointDbHelper creates and upgrades the schema; the singleton store then inserts,
 * queries, updates and deletes rows, wrapping multi-row changes in transactions and telling
 * registered listeners the ids of updated and deleted rows. Imports run a format-specific parser
 * into a TrackBuilder and store its points, optionally grouped under a new folder row whose id
 * becomes their parentId. Exports go the other way through writeToFile, and two background tasks
 * use it to share or save points as files, or as plain text when sharing.
 */
package com.miberen.mapapp;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.dlg.ExportResultDialog;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.task.DirectoryFileTask;
import com.miberen.mapapp.task.FileTask;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ArrayUtils;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.MatchingList;
import com.miberen.mapapp.xml.AbstractCallback;
import com.miberen.mapapp.xml.ElementListener;
import com.miberen.mapapp.xml.GpxParser;
import com.miberen.mapapp.xml.GpxWaypointWriter;
import com.miberen.mapapp.xml.KmlParser;
import com.miberen.mapapp.xml.KmlWayPointExporter;
import com.miberen.mapapp.xml.KmzTrackImporter;
import com.miberen.mapapp.xml.TrackBuilder;
import com.miberen.mapapp.xml.WayPointKmlWriter;
import com.miberen.mapapp.xml.XmlTrackParser;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

class WayPointStore implements Flagged, ColumnTypes {

    /**
     * Opens waypoints.db; a fresh database gets the full current schema from onCreate, while an
     * older one is brought forward step by step in onUpgrade.
     */
    static class WayPointDbHelper extends SQLiteOpenHelper {

        WayPointDbHelper(Context context) {
            // The schema version is 7. Raising it needs a matching step in onUpgrade and the new
            // column in onCreate.
            super(context, "waypoints.db", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The whole current table is built in one statement, including the columns onUpgrade
            // adds to older databases, so a new install never runs the upgrade steps.
            final StringBuilder sb = new StringBuilder();
            // itemType is 1 for a folder and 0 for a point, and parentId -1 means the row is in no
            // folder; insert, queryPoints and insertPointsInFolder rely on both values.
            sb.append("CREATE TABLE IF NOT EXISTS ")
                    .append("waypoints")
                    .append(" (")
                    .append("_id").append(" ").append("INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL")
                    .append(",")
                    .append("name").append(" ").append("TEXT NOT NULL")
                    .append(",")
                    .append("desc").append(" ").append("TEXT")
                    .append(",")
                    .append("icon").append(" ").append("INTEGER")
                    .append(",")
                    .append("lat").append(" ").append("DOUBLE NOT NULL")
                    .append(",")
                    .append("lon").append(" ").append("DOUBLE NOT NULL")
                    .append(",")
                    .append("zoom").append(" ").append("INTEGER")
                    .append(",")
                    .append("hasAlt").append(" ").append("INTEGER DEFAULT 0")
                    .append(",")
                    .append("alt").append(" ").append("DOUBLE")
                    .append(",")
                    .append("acc").append(" ").append("FLOAT")
                    .append(",")
                    .append("timestamp").append(" ").append("INTEGER")
                    .append(",")
                    .append("source").append(" ").append("INTEGER DEFAULT 0")
                    .append(",")
                    .append("itemType").append(" ").append("INTEGER DEFAULT 0")
                    .append(",")
                    .append("parentId").append(" ").append("INTEGER DEFAULT -1")
                    .append(",")
                    .append("global_id").append(" ").append("INTEGER DEFAULT -1")
                    .append(");");
            db.execSQL(sb.toString());
            // The photo table is created here as well, so a new database does not depend on the
            // version 7 upgrade step.
            createPhotoTable(db);
        }

        /**
         * The photos attached to way points: the point's row id and the photo file's path.
         */
        private void createPhotoTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS photos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, wpId INTEGER NOT NULL, path TEXT NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step checks both bounds, so an upgrade from 3 to 7 runs all four steps in
            // order, while one from 5 to 7 runs only the last two.
            if (oldVersion < 4 && newVersion >= 4) {
                // Both columns of the version 4 step are added in one transaction, so a failure on
                // the second leaves neither in place.
                db.beginTransaction();
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ").append("waypoints").append(" ADD COLUMN ")
                            .append("itemType").append(" ").append("INTEGER DEFAULT 0").append(";");
                    db.execSQL(sb.toString());

                    sb = new StringBuilder();
                    sb.append("ALTER TABLE ").append("waypoints").append(" ADD COLUMN ")
                            .append("parentId").append(" ").append("INTEGER DEFAULT -1").append(";");
                    db.execSQL(sb.toString());

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction();
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ").append("waypoints").append(" ADD COLUMN ")
                            .append("hasAlt").append(" ").append("INTEGER DEFAULT 0").append(";");
                    db.execSQL(sb.toString());

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction();
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE ").append("waypoints").append(" ADD COLUMN ")
                            .append("global_id").append(" ").append("INTEGER DEFAULT -1").append(";");
                    db.execSQL(sb.toString());

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // CREATE TABLE IF NOT EXISTS makes this step harmless when the photo table already
            // exists; unlike the steps above it runs outside a transaction.
            if (oldVersion < 7 && newVersion >= 7) {
                createPhotoTable(db);
            }
        }
    }

    /**
     * The columns queryPoints reads into a WayPoint and the JSON exporter writes as its "data"
     * object; the table's source and acc columns are not among them.
     */
    static final String[] COLUMNS = new String[]{"_id", "name", "desc", "lat", "lon", "timestamp", "zoom", "icon", "hasAlt", "alt", "itemType", "parentId", "global_id"};

    /**
     * Application context, so the singleton does not keep the context of whichever component first
     * asked for it.
     */
    private final Context appContext;
    private SQLiteDatabase database;
    private BackupManager backupManager;

    /**
     * Created lazily by getInstance and cleared by close; every caller shares it and its one open
     * database.
     */
    private static WayPointStore instance;

    /**
     * Added to and removed from under its own lock, while the notify methods iterate it without
     * taking that lock.
     */
    private ArrayList<ItemActionListener> listeners = new ArrayList<>();

    /**
     * Opens the database for writing at construction, which runs onCreate or onUpgrade when
     * needed, so the first getInstance call can block on disk work.
     */
    private WayPointStore(Context ctx) {
        appContext = ctx.getApplicationContext();
        final WayPointDbHelper helper = new WayPointDbHelper(appContext);
        database = helper.getWritableDatabase();
        backupManager = new BackupManager(ctx);
    }

    /**
     * Singleton accessor.
     *
     * @param ctx a Context
     * @return a WayPointStore instance.
     */
    static synchronized final WayPointStore getInstance(Context ctx) {
        // Synchronized so concurrent first calls create only one store; later calls ignore ctx and
        // return the same instance.
        if (instance == null) {
            instance = new WayPointStore(ctx);
        }

        return instance;
    }

    /**
     * Create a folder instance (not yet stored).
     *
     * @param folderName some folder name.
     * @return a WayPoint instance that represents a folder.
     */
    static WayPoint createFolder(Context ctx, String folderName) {
        // The description is the localized folder text, and insert later stores isFolder as
        // itemType 1.
        WayPoint folder = new WayPoint(folderName, 0.0, 0.0, 0.0, System.currentTimeMillis());
        folder.setDescription(ctx.getString(R.string.folder));
        folder.isFolder = true;

        return folder;
    }

    /**
     * Assign a folder name
     *
     * @param folderName for a single point its new name, for several points the name of the
     *                   folder they are put in; if invalid/null, a single point keeps its name
     *                   and several points get a folder named by the current time.
     * @param wpts       the waypoint instances to be inserted.
     * @return the IDs of the inserted way points.
     */
    private long[] assignFolderName(String folderName, ArrayList<WayPoint> wpts) {
        // No points means nothing to insert, and null is returned instead of an empty array.
        if (wpts == null || wpts.size() == 0) {
            return null;
        }

        if (folderName == null || folderName.trim().length() <= 0) {
            folderName = null;
        } else {
            folderName = folderName.trim();
        }

        // Example: one imported point with folderName " Home " is renamed "Home" and stored
        // without a folder; three points with a null name go into a new folder named by the
        // current date and time, and each gets that folder's id as parent.
        if (wpts.size() == 1) {
            if (folderName != null) {
                wpts.get(0).setName(folderName);
            }
            // Clearing the name makes insertPointsInFolder skip creating a folder for the single
            // point.
            folderName = null;
        } else if (wpts.size() > 1) {
            if (folderName == null) {
                folderName = DateTimes.formatDateTime(System.currentTimeMillis());
            }
        }

        return insertPointsInFolder(folderName, wpts);
    }

    /**
     * Closes the shared database and drops the instance so the next getInstance opens a fresh one;
     * nothing happens when the instance has no database.
     */
    static synchronized final void close() {
        if (instance != null) {
            if (instance.database != null) {
                if (instance.database.isOpen()) {
                    instance.database.close();
                }
                instance = null;
            }
        }
    }

    /**
     * The transaction starts before the folder row is inserted, so the folder and its points are
     * committed together; the returned array holds only the point ids, not the folder id.
     */
    private long[] insertPointsInFolder(String folderName, ArrayList<WayPoint> list) {
        database.beginTransaction();

        long parentId = -1;
        if (folderName != null) {
            parentId = insert(createFolder(appContext, folderName));
        }

        int size = list.size();
        long[] ids = new long[size];

        try {
            for (int i = 0; i < size; i++) {
                WayPoint wpt = list.get(i);

                // Points keep their own parentId when no folder was created.
                if (parentId != -1) {
                    wpt.parentId = parentId;
                }

                ids[i] = insert(wpt);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return ids;
    }

    /**
     * Helper: Update a row for the given waypoint instance.
     *
     * @param wp the waypoint (provides the ID and the new data).
     */
    private void updateRow(WayPoint wp) {
        // Writes only name, description, coordinates, location time, category and parent; zoom,
        // altitude and item type keep their stored values.
        ContentValues cv = new ContentValues();
        cv.put("name", wp.getName());
        cv.put("desc", wp.getDescription());
        Location loc = wp.getLocation();
        cv.put("lat", loc.getLatitude());
        cv.put("lon", loc.getLongitude());
        cv.put("timestamp", loc.getTime());
        cv.put("icon", wp.getCategory());
        cv.put("parentId", wp.parentId);
        database.update("waypoints", cv, "_id=?", new String[]{Long.toString(wp.getId())});
    }

    /**
     * Updates are reported to listeners through onItemsAdded.
     */
    private void notifyUpdated(long[] ids) {
        for (ItemActionListener l : listeners) {
            l.onItemsAdded(ItemActionListener.ItemType.WAYPOINT, ids);
        }
    }

    private void notifyDeleted(long[] ids) {
        for (ItemActionListener l : listeners) {
            l.onItemsRemoved(ItemActionListener.ItemType.WAYPOINT, ids);
        }
    }

    /**
     * Inserts a WayPoint instance and sets the ID.
     *
     * @param wp The WayPoint instance.
     * @return the ID for the insert row.
     */
    long insert(WayPoint wp) {
        // Delegates with fromImport false, so the row's source column is 0.
        return insert(wp, false);
    }

    long insert(WayPoint wp, boolean fromImport) {
        ContentValues cv = new ContentValues();
        cv.put("name", wp.getName());
        cv.put("desc", wp.getDescription());
        Location loc = wp.getLocation();
        cv.put("lat", loc.getLatitude());
        cv.put("lon", loc.getLongitude());
        if (wp.hasAltitude()) {
            cv.put("hasAlt", 1);
            cv.put("alt", wp.getAltitude());
        } else {
            cv.put("hasAlt", 0);
        }
        // The stored timestamp is the time of the insert, not the location's own time, which
        // updateRow writes instead.
        cv.put("timestamp", System.currentTimeMillis());
        cv.put("zoom", wp.getZoomLevel());
        cv.put("icon", wp.getCategory());
        cv.put("source", fromImport ? 1 : 0);
        cv.put("itemType", wp.isFolder ? 1 : 0);
        cv.put("parentId", wp.parentId);
        // SQLiteDatabase.insert returns -1 on failure, and that -1 is then set as the point's id
        // and returned.
        long rowid = database.insert("waypoints", "name", cv);
        wp.setId(rowid);

        // Asks the backup service to schedule a backup after each insert.
        if (backupManager != null) {
            backupManager.dataChanged();
        }

        return rowid;
    }

    /**
     * Attaches a photo file to the way point with the given row id.
     */
    void attachPhoto(long wpId, File photo) {
        ContentValues cv = new ContentValues();
        cv.put("wpId", wpId);
        // The absolute path is stored so getPhotos can rebuild the File without knowing which
        // directory it came from.
        cv.put("path", photo.getAbsolutePath());
        database.insert("photos", null, cv);
    }

    /**
     * The photo files of a way point, the first attached first.
     */
    ArrayList<File> getPhotos(long wpId) {
        ArrayList<File> photos = new ArrayList<>();
        // An id with no photos yields an empty list.
        Cursor c = database.query("photos", new String[]{"path"}, "wpId=?", new String[]{Long.toString(wpId)}, null, null, "_id");
        try {
            while (c.moveToNext()) {
                photos.add(new File(c.getString(0)));
            }
        } finally {
            c.close();
        }
        return photos;
    }

    /**
     * @return the internal database object.
     */
    SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Get a single Way Point by ID.
     *
     * @param id the ID to search for.
     * @return an instance or <code>null</code> if none found.
     */
    public WayPoint getById(long id) {
        // Reuses queryPoints so a single row is read with the same column handling as any list
        // query.
        StringBuilder sb = new StringBuilder();
        sb.append("_id")
                .append("=?");

        ArrayList<WayPoint> wpts = queryPoints(sb.toString(),
                new String[]{Long.toString(id)},
                null,
                null);

        return wpts != null && wpts.size() > 0 ? wpts.get(0) : null;
    }

    File writeToFile(Context ctx, ShareHelper.FileFormat fileFormat, File useDir, String fileName, WayPoint... wpts) throws IOException {
        // With no file name, ShareHelper builds one from the localized singular and plural way
        // point words and the points.
        if (fileName == null) {
            final String defSingle = ctx.getString(R.string.waypoint);
            final String defPlural = ctx.getString(R.string.waypoints);
            fileName = ShareHelper.buildFileName(fileFormat, defSingle, defPlural, wpts);
        }

        File file = new File(useDir, fileName);
        // An extension is appended only when the name has none, so "trip" gets the format's
        // extension while "trip.gpx" is kept as is, even when writing KML.
        if (FileUtils.getFileExtension(file) == null) {
            String ext = ShareHelper.getExtension(fileFormat);
            file = new File(useDir, fileName + ext);
        }

        AbstractCallback<WayPoint> writer;
        switch (fileFormat) {
            case GPX:
                writer = new GpxWaypointWriter(ctx.getString(R.string.app_name));
                break;
            case KML:
                writer = new WayPointKmlWriter(ctx);
                break;
            case KMZ:
                writer = new KmlWayPointExporter(ctx);
                break;
            // Formats without a writer here, such as TEXT, are rejected; the share task handles
            // TEXT itself.
            default:
                throw new IllegalArgumentException("unsupported format");
        }

        writer.writeFile(ctx, file, wpts);

        return file;
    }

    String uniqueName(String defName) {
        String[] cols = new String[]{"_id", "name"};
        ArrayList<String> names = new ArrayList<>();
        // Scans every row of the table; names are trimmed and lower-cased, so a stored " 005 "
        // still counts as taken.
        Cursor c = database.query("waypoints", cols, null, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        names.add(c.getString(c.getColumnIndex("name")).trim().toLowerCase());
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        // Pattern "#000" pads to three digits, so 7 becomes "007". The loop stops before 999, so
        // "001" to "998" are tried; with "001" and "002" taken the result is "003", and if all are
        // taken defName is returned unchanged.
        DecimalFormat df = new DecimalFormat("#000");
        for (int i = 1; i < 999; i++) {
            String n = df.format(i);
            if (!names.contains(n)) {
                defName = n;
                break;
            }
        }
        return defName;
    }

    /**
     * Runs one query over COLUMNS with the given filter, order and limit, any of which may be
     * null, and builds a WayPoint for each row; no match gives an empty list, never null.
     */
    ArrayList<WayPoint> queryPoints(String where, String[] whereArgs, String orderBy, String limit) {
        ArrayList<WayPoint> points = new ArrayList<>();
        Cursor cursor = database.query("waypoints", COLUMNS, where, whereArgs, null, null, orderBy, limit);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String desc = cursor.getString(cursor.getColumnIndex("desc"));
                        double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                        double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                        long ts = cursor.getLong(cursor.getColumnIndex("timestamp"));
                        int icon_id = cursor.getInt(cursor.getColumnIndex("icon"));
                        int zoom = cursor.getInt(cursor.getColumnIndex("zoom"));
                        int itemType = cursor.getInt(cursor.getColumnIndex("itemType"));
                        long parentId = cursor.getLong(cursor.getColumnIndex("parentId"));
                        long globalId = cursor.getLong(cursor.getColumnIndex("global_id"));

                        WayPoint wpt = new WayPoint(id, name, lat, lon, ts, zoom);
                        wpt.setDescription(desc);
                        wpt.setCategory(icon_id);
                        // itemType 1 marks a folder row, as written by insert.
                        wpt.isFolder = itemType == 1;
                        wpt.parentId = parentId;
                        wpt.globalId = globalId;

                        // Altitude is set only when hasAlt is positive, so an alt value on a row
                        // with hasAlt 0 is ignored.
                        if (cursor.getInt(cursor.getColumnIndex("hasAlt")) > 0) {
                            wpt.setAltitude(cursor.getFloat(cursor.getColumnIndex("alt")));
                        }

                        points.add(wpt);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

        }

        return points;
    }

    /**
     * Each id is looked up with getById inside one transaction; the list keeps the order of ids
     * and holds null for an id with no row. A null array gives null.
     */
    ArrayList<WayPoint> getByIds(long[] ids) {
        if (ids == null) {
            return null;
        }

        ArrayList<WayPoint> wpts = new ArrayList<>();

        database.beginTransaction();

        try {
            for (long id : ids) {
                wpts.add(getById(id));
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return wpts;
    }

    public void addListener(ItemActionListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    void updatePoints(ArrayList<WayPoint> pointList) {
        // All rows are updated in one transaction, so either every update is kept or none is.
        database.beginTransaction();
        try {
            for (WayPoint wp : pointList) {
                updateRow(wp);
            }
            database.setTransactionSuccessful();

            // Listeners are told about every point in the list, including ones whose row did not
            // exist, after the transaction is marked successful but before endTransaction commits
            // it.
            if (!listeners.isEmpty()) {
                int size = pointList.size();
                long[] ids = new long[size];
                for (int i = 0; i < size; i++) {
                    ids[i] = pointList.get(i).getId();
                }
                notifyUpdated(ids);
            }
        } finally {
            database.endTransaction();
        }
    }

    final void deletePoints(List<WayPoint> wptList) {
        if (wptList == null || wptList.size() == 0) {
            return;
        }

        /*
         * To be able to remove all children of a folder, we have to make sure all IDs to
         * be deleted are unique.
         * In the wptList there might be folders and single way points that are associated
         * with each other but put in the wptList independently.
         * So delete folders last and check for all children even if the parent folder
         * was not in wptList to start with.
         */
        final ArrayList<WayPoint> foldersAL = new ArrayList<>(); // folders will be last to process
        // The matcher compares row ids, so two WayPoint objects loaded separately for the same row
        // are treated as equal.
        final MatchingList<WayPoint> pointsML = new MatchingList<>(new MatchingList.Matcher2<WayPoint>() {
            @Override
            public boolean matches(WayPoint a, WayPoint b) {
                return a.getId() == b.getId();
            }
        });

        for (WayPoint p : wptList) {
            if (p.isFolder) {
                foldersAL.add(p);
            } else {
                pointsML.add(p);
            }
        }

        // add the children by folder to the way point matching list
        if (foldersAL.size() > 0) {
            for (WayPoint f : foldersAL) {
                // Only direct children are loaded; a child that is itself a folder is deleted as a
                // plain row.
                ArrayList<WayPoint> children = getByParentId(f.getId());
                if (children != null) {
                    pointsML.addAll(children);
                }
            }
        }

        final ArrayList<Long> deletedIds = new ArrayList<>();
        final String whereClause = new StringBuilder().append("_id").append("=?").toString();
        database.beginTransaction();
        try {
            // Points are deleted before folders and all deletes share one transaction, so a
            // failure removes nothing. Example: deleting folder 5 with children 8 and 9 reports
            // ids 8, 9, 5.
            for (WayPoint p : pointsML) {
                database.delete("waypoints", whereClause, new String[]{Long.toString(p.getId())});
                deletedIds.add(p.getId());
            }

            for (WayPoint f : foldersAL) {
                database.delete("waypoints", whereClause, new String[]{Long.toString(f.getId())});
                deletedIds.add(f.getId());
            }

            database.setTransactionSuccessful();
            // Listeners hear of the deletion before endTransaction commits it, with ids in
            // deletion order.
            notifyDeleted(ArrayUtils.toLongArray(deletedIds));
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Applies arbitrary column values to one row and notifies listeners only when a row actually
     * changed, so an unknown id just returns false.
     */
    boolean updateById(long id, ContentValues cv) {
        StringBuilder sb = new StringBuilder();
        sb.append("_id").append("=?");
        int rows = database.update("waypoints", cv, sb.toString(),
                new String[]{Long.toString(id)});
        boolean result = rows > 0;
        if (result) {
            notifyUpdated(new long[]{id});
        }
        return result;
    }

    /**
     * Parses the file into a TrackBuilder and stores its way points through assignFolderName, so a
     * folder name groups several points or renames a single one.
     */
    public long[] importFile(Context ctx, ShareHelper.FileFormat format, Uri uri, String folderName, ElementListener elementListener, FlagState flagState) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }

        // A null format is looked up from the URI; if that also fails, the import is refused.
        if (format == null) {
            format = ShareHelper.formatFromUri(ctx, uri);
        }

        if (format == null) {
            throw new IllegalArgumentException("no format found");
        }

        XmlTrackParser callback = null;
        switch (format) {
            case GPX:
                callback = new GpxParser(true);
                break;
            case KML:
                callback = new KmlParser();
                break;
            case KMZ:
                callback = new KmzTrackImporter();
                break;
        }

        // Stays null for formats with no parser here and when the file holds no way points.
        long[] added = null;
        if (callback != null) {
            try {
                TrackBuilder builder = new TrackBuilder();
                callback.parseUri(ctx, builder, uri, elementListener);
                added = assignFolderName(folderName, builder.waypoints);
            } catch (SAXException e) {
                // The parse error's message is kept, but the SAXException itself is not attached
                // as a cause.
                throw new IOException(e.getLocalizedMessage());
            }
        }

        return added;
    }

    /**
     * Direct children of a folder; -1 returns every row that is in no folder.
     */
    ArrayList<WayPoint> getByParentId(long parentId) {
        return queryPoints("parentId=?",
                new String[]{Long.toString(parentId)}, null, null);
    }

    /**
     * Updates one row and always notifies listeners with its id, whether or not the row existed.
     */
    void updatePoint(WayPoint point) {
        updateRow(point);
        notifyUpdated(new long[]{point.getId()});
    }

    /**
     * Rows are loaded first because deletePoints needs the folder flag (isFolder) to find the children of folders.
     */
    final void deleteByIds(long[] ids) {
        deletePoints(getByIds(ids));
    }

    public boolean removeListener(ItemActionListener l) {
        synchronized (listeners) {
            return listeners.remove(l);
        }
    }

    /**
     * Counts rows with a compiled COUNT statement; any failure is logged and -1 is returned, which
     * callers can tell apart from an empty table's 0.
     */
    final long count() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(").append("_id").append(") FROM ").append("waypoints");
        SQLiteStatement stmt;
        long count = -1l;
        try {
            stmt = database.compileStatement(sb.toString());
            count = stmt.simpleQueryForLong();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return count;
    }

    /**
     * Goes through getByIds and deletePoints, so deleting a folder this way also deletes its
     * direct children.
     */
    final void deleteById(long id) {
        deleteByIds(new long[]{id});
    }

    /**
     * Shares way points either as a GPX or KML file written to outputDir or, when TEXT is chosen,
     * as a text block with no file. The file or text is built in doInBackground and passed to
     * deliver through onPostExecute.
     */
    static class WayPointShareTask extends DirectoryFileTask {

        private Exception exception;
        private String shareText;

        WayPointShareTask(FragmentActivity activity) {
            super(activity);
            formats.add(ShareHelper.FileFormat.GPX);
            formats.add(ShareHelper.FileFormat.KML);
            // TEXT is offered only when the device can share plain text.
            if (ShareHelper.canShareText(activity)) {
                formats.add(ShareHelper.FileFormat.TEXT);
            }
        }

        /**
         * Returns the written file for GPX and KML; for TEXT it fills shareText and returns null,
         * which steers deliver to the text branch. A write error is kept in exception and also
         * yields null.
         */
        protected File buildFile(WayPoint... wpts) {
            if (wpts != null && wpts.length >= 1) {
                final int size = wpts.length;
                File f = null;
                try {
                    switch (selectedFormat) {
                        case GPX:
                        case KML:
                            WayPointStore store = WayPointStore.getInstance(activity);
                            f = store.writeToFile(activity, selectedFormat, outputDir, null, wpts);
                            break;
                        case TEXT:
                            CoordFormatter cf = CoordFormatterFactory.createFormatter(activity);
                            // Numbers appear only for more than one point, and idx counts only
                            // points actually written: with three points where the second has no
                            // location, the text lists "1." and "2.".
                            boolean numberIt = size > 1;
                            StringBuilder sb = new StringBuilder();
                            int idx = 1;
                            for (int i = 0; i < size; i++) {
                                WayPoint wp = wpts[i];
                                if (wp == null) {
                                    continue;
                                }

                                Location loc = wp.getLocation();
                                if (loc == null) {
                                    continue;
                                }

                                if (numberIt) {
                                    sb.append(Integer.toString(idx++));
                                    sb.append(". ");
                                }
                                sb.append(wp.getName());
                                sb.append(" (");
                                sb.append(cf.formatCoords(activity, loc.getLatitude(), loc.getLongitude()));
                                sb.append(")");
                                sb.append("\n  ");
                                sb.append("https://maps.google.com/maps?q=");
                                // The link uses plain decimal degrees from GeoUtils, while the
                                // coordinates in parentheses come from the formatter
                                // CoordFormatterFactory creates.
                                sb.append(GeoUtils.formatDegrees(loc.getLatitude())).append(",").append(GeoUtils.formatDegrees(loc.getLongitude()));
                                sb.append("\n\n");
                            }
                            shareText = sb.toString();
                            break;
                    }
                } catch (IOException e) {
                    exception = e;
                    AppLog.logException(e);
                }
                return f;
            }

            return null;
        }

        @Override
        protected void deliver(File file) {
            super.deliver(file);

            // A file wins over text and text over an error; an error is shown only when nothing
            // was produced.
            if (file != null) {
                String fileName = file.getName();
                if (fileName == null || fileName.trim().length() <= 0) {
                    fileName = activity.getString(R.string.waypoint);
                } else {
                    fileName = fileName.trim();
                }
                FileShareHelper.shareFile(activity, file, null, fileName);
            } else if (shareText != null) {
                String appName = AppHelper.getMapApp(activity).getAppName();
                ShareHelper.shareText(activity,
                        "",
                        StringFormatter.formatString(appName, new String[]{": ", StringFormatter.getAppString(activity, R.string.share_location)}),
                        shareText);
            } else if (exception != null) {
                showError(exception);
            }
        }

        void shareWayPoints(ArrayList<WayPoint> points) {
            execute(points.toArray(new WayPoint[points.size()]));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The task receives Object[]; copying into a WayPoint[] lets buildFile take its
            // varargs, and an element that is not a WayPoint fails here with ArrayStoreException.
            return buildFile(java.util.Arrays.copyOf(params, params.length, WayPoint[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            deliver((File) o);
        }
    }

    /**
     * Saves the given points to a file in GPX, KML or KMZ and then shows an ExportResultDialog
     * with the file's URI.
     */
    static class WayPointExportTask extends FileTask {
        private final FragmentActivity activityRef;
        private final WayPoint[] wpts;
        private final File outputDir;
        private Throwable error;
        private String fileName;

        /**
         * Throws IllegalArgumentException for null or no points. outputDir is passed to
         * writeToFile as the directory. A null fileName lets writeToFile build a name.
         */
        WayPointExportTask(FragmentActivity activity, File outputDir, String fileName, WayPoint... wpts) {
            super(activity, R.string.pgr_exporting);
            this.activityRef = activity;
            if (wpts == null || wpts.length == 0) {
                throw new IllegalArgumentException("waypoints must not be null or of size 0 !");
            }

            this.outputDir = outputDir;
            this.fileName = fileName;
            this.wpts = wpts;

            formats.add(ShareHelper.FileFormat.GPX);
            formats.add(ShareHelper.FileFormat.KML);
            formats.add(ShareHelper.FileFormat.KMZ);
        }

        /**
         * params are ignored; the points, directory and name come from the constructor. An
         * IOException is stored in error and logged, and null is returned.
         */
        protected File writeFile(Void... params) {
            File f = null;
            try {
                WayPointStore store = WayPointStore.getInstance(activity);
                f = store.writeToFile(activity, selectedFormat, outputDir, fileName, wpts);

            } catch (IOException e) {
                error = e;
                AppLog.logException(e);
            }

            return f;
        }

        @Override
        protected void deliver(File file) {
            super.deliver(file);

            if (file != null) {
                ExportResultDialog dlg = new ExportResultDialog();
                Bundle args = new Bundle();
                args.putParcelable("furi", Uri.fromFile(file));
                dlg.setArguments(args);
                FragmentDialogs.showDialog(activityRef, dlg);
            } else if (error != null) {
                showError(error);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return writeFile();
        }

        @Override
        protected void onPostExecute(Object o) {
            deliver((File) o);
        }
    }

    /**
     * Exports the way point with the given id through JsonExporter, using the store's application
     * context and database.
     */
    public JSONObject toJson(long id) throws JSONException {
        return new JsonExporter().toJson(appContext, database, 6, new long[]{id});
    }
}
