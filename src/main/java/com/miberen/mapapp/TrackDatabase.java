/*
 * Stores GPS tracks in a local SQLite database and moves them between rows and files. Parsed GPX,
 * TCX, KML and KMZ files become rows, and stored tracks are written as GPX, KML or KMZ for export,
 * sharing or an external viewer. A track is one row in tracks with its points in trackpoints,
 * keyed by track_id. Tracks with several segments also get tracksegments rows holding the first
 * and last point _id of each segment, which loadTrack uses to rebuild them. Live fixes are
 * appended under track id 64558 until saveRecording moves them to a new tracks row, and folder
 * rows share the tracks table with itemType 1, linked through parentId. One shared instance from
 * getInstance owns the database handle and reports track changes to registered
 * ItemActionListeners.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.ShareHelper.FileFormat;
import com.miberen.mapapp.dlg.ExportResultDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.Poi.StoredPoi;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.task.DirectoryFileTask;
import com.miberen.mapapp.task.FileTask;
import com.miberen.mapapp.task.FormatDialog;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ArrayUtils;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.TrackUtils;
import com.miberen.mapapp.xml.ElementListener;
import com.miberen.mapapp.xml.GpxParser;
import com.miberen.mapapp.xml.GpxTrackImporter;
import com.miberen.mapapp.xml.GpxTrackParser;
import com.miberen.mapapp.xml.GpxTrackWriter;
import com.miberen.mapapp.xml.KmlParser;
import com.miberen.mapapp.xml.KmzTrackImporter;
import com.miberen.mapapp.xml.SingleTrackKmlWriter;
import com.miberen.mapapp.xml.TrackBuilder;
import com.miberen.mapapp.xml.TrackKmlWriter;
import com.miberen.mapapp.xml.XmlTrackParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class TrackDatabase implements Flagged, ColumnTypes {

    /**
     * Projection of the tracksegments table. loadSegments builds its own column list in a
     * different order.
     */
    static final String[] segmentColumns = new String[]{BaseColumns._ID, "name", "track_id", "tpStartId", "tpStopId"};
    /**
     * Projection read by queryTracks. Every name here must exist in the tracks table, and the
     * columns itemType, parentId and global_id are only present after the upgrade steps for
     * versions 8 and 10, or on a fresh schema.
     */
    private static final String[] trackColumns = new String[]{
            BaseColumns._ID,
            "name",
            "activity",
            "desc",
            "distance",
            "duration",
            "time",
            "points",
            "segments",
            "imported",
            "itemType",
            "parentId",
            "global_id"};
    /**
     * Full point projection used by queryTrackPoints and getLastTrackPoint. It must contain every
     * column that readTrackPoint looks up by name.
     */
    private static final String[] pointColumns = new String[]{
            BaseColumns._ID,
            "track_id",
            "lat",
            "lon",
            "speed",
            "alt",
            "course",
            "acc",
            "time",
            "dpc"};
    /**
     * Created lazily by getInstance and cleared by close, so the next getInstance opens a fresh
     * handle.
     */
    private static TrackDatabase instance;
    private final Context context;
    /**
     * Observers told about changed and deleted tracks. addListener and removeListener lock on this
     * list itself.
     */
    private ArrayList<ItemActionListener> listeners = new ArrayList<>();
    /**
     * Opened in the constructor and used by every query and write in this class. close() shuts it.
     */
    SQLiteDatabase db;

    private TrackDatabase(Context ctx) {
        // Keeping the application context means the long-lived singleton holds no activity.
        // getWritableDatabase runs TrackDbHelper.onCreate or onUpgrade when the file is new or
        // older than DB_VERSION.
        this.context = ctx.getApplicationContext();
        db = new TrackDbHelper(this.context).getWritableDatabase();
    }

    /**
     * Writes one route as a tracks row plus its trackpoints, and tracksegments rows when it has
     * more than one segment. Returns the new track id, or -1 if a step throws. saveTracks calls it
     * with its own transaction open, so the begin and end here nest inside that outer transaction.
     */
    private long insertTrack(Route2 route, String trackname, String trackDesc) {
        boolean useSegments;
        long trackId = -1;
        double distanceMeters = TrackUtils.trackLength(route);

        Poi poi = route.getPoi();
        try {
            ContentValues values = new ContentValues();
            values.put("name", trackname);
            values.put("desc", trackDesc);
            values.put("points", route.getPointCount());
            values.put("segments", route.getSegmentCount());

            // The duration column receives poi.updatedAt only for editable pois. Otherwise it is
            // left NULL.
            if (poi != null) {
                if (poi.editable) {
                    values.put("duration", poi.updatedAt);
                }
            }

            values.put("distance", distanceMeters);
            values.put("time", System.currentTimeMillis());

            int imported = 1; // bit 1 marks an imported track

            // Each flag of the Poi adds its bit on top of 1. For example, an editable and starred
            // Poi stores 1, 2 and 32 together, which is 35. queryTracks decodes the same bits.
            if (poi != null) {
                values.put("parentId", poi.parentId);
                if (poi.editable) {
                    imported = BitFlags.addFlag(imported, 2);
                }
                if (poi.deleted) {
                    imported = BitFlags.addFlag(imported, 4);
                }
                if (poi.shared) {
                    imported = BitFlags.addFlag(imported, 16);
                }
                if (poi.dirty) {
                    imported = BitFlags.addFlag(imported, 8);
                }
                if (poi.starred) {
                    imported = BitFlags.addFlag(imported, 32);
                }
            }
            values.put("imported", imported);

            // The tracks row is inserted first so that its id is known and can be placed in every
            // point row and segment row that follows.
            trackId = db.insert("tracks", "name", values);

            db.beginTransaction();

            // One ContentValues is reused for all points. track_id is set once, and each put
            // replaces the previous point's value for that key. Because the flags are fixed for
            // the whole route, the same set of columns is written for every point.
            ContentValues pointValues = new ContentValues();
            pointValues.put("track_id", trackId);

            ArrayList<Route2.RouteSegment> segments = route.getSegments();

            // Segment rows are written only for two or more segments. A single-segment track is
            // read back by loadTrack as all of its points.
            useSegments = (segments != null ? segments.size() : 1) > 1;

            for (Route2.RouteSegment segment : segments) {
                ArrayList<GeoPoint> points = segment.getPoints();
                int i = 0;
                int pc = points.size();
                // For a segment with no points, both start and stop stay -1. For a segment with a
                // single point, both take that point's id.
                long startId = -1;
                long stopId = -1;
                for (GeoPoint gp : points) {
                    pointValues.put("lat", gp.getLatitude());
                    pointValues.put("lon", gp.getLongitude());

                    // Optional columns depend on the flags. deleted stores altitude, editable
                    // stores time, dirty or shared stores speed, and starred stores accuracy.
                    // Course is never written here.
                    if (poi != null) {
                        if (poi.deleted) {
                            pointValues.put("alt", gp.getAltitude());
                        }
                        if (poi.editable) {
                            pointValues.put("time", gp.getTime());
                        }
                        if (poi.dirty || poi.shared) {
                            pointValues.put("speed", gp.speed);
                        }
                        if (poi.starred) {
                            pointValues.put("acc", gp.accuracy);
                        }
                    }

                    // Points of one route are inserted one after another, so their AUTOINCREMENT
                    // ids rise in order and the first and last id bound each segment. For example,
                    // segments of 3 and 2 points starting at id 101 give segment rows (101, 103)
                    // and (104, 105).
                    long tpId = db.insert("trackpoints", "track_id", pointValues);
                    if (useSegments) {
                        if (i == 0) {
                            startId = tpId;
                        }
                        if (i == pc - 1) {
                            stopId = tpId;
                        }
                    }
                    i++;
                }

                if (useSegments) {
                    ContentValues segmentValues = new ContentValues();
                    segmentValues.put("track_id", trackId);
                    segmentValues.put("tpStartId", startId);
                    segmentValues.put("tpStopId", stopId);
                    db.insert("tracksegments", "track_id", segmentValues);
                }
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            // On failure the transaction ends without success, so the point and segment inserts
            // made after beginTransaction are rolled back. The caller receives -1.
            AppLog.logException(e);
            return -1;
        } finally {
            db.endTransaction();
        }

        return trackId;
    }

    /**
     * Synchronized so that two threads cannot each build an instance. Only the context of the
     * first call is used.
     */
    public static final synchronized TrackDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new TrackDatabase(ctx);
        }

        return instance;
    }

    /**
     * Builds a GeoPoint from the current cursor row. The course column becomes the bearing,
     * altitude is narrowed to float, and the row _id becomes serial.
     */
    private GeoPoint readTrackPoint(Cursor c) {
        double lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
        double lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
        float speed = c.getFloat(c.getColumnIndexOrThrow("speed"));
        double alt = c.getDouble(c.getColumnIndexOrThrow("alt"));
        float acc = c.getFloat(c.getColumnIndexOrThrow("acc"));
        float bearing = c.getFloat(c.getColumnIndexOrThrow("course"));
        long time = c.getLong(c.getColumnIndexOrThrow("time"));
        GeoPoint gp = new GeoPoint(lat, lon, (float) alt, speed, bearing, acc, time);
        gp.serial = c.getLong(c.getColumnIndex(BaseColumns._ID));
        return gp;
    }

    /**
     * Writes the given tracks into one file in destDir named after them, and returns the file
     * actually written. For KML and KMZ this is the file the writer returns, which can differ from
     * the planned name.
     */
    private File exportToFile(Context ctx, FileFormat format, File destDir, Poi... items) throws IOException {
        File destFile = new File(destDir, buildFileName(format, items));

        Route2[] routes = new Route2[items.length];
        int i = 0;
        // Each Poi key is a track id, so loadTrack rebuilds its points and segments.
        for (Poi p : items) {
            routes[i++] = loadTrack(p.key);
        }

        switch (format) {
            case GPX:
                GpxTrackWriter writer = new GpxTrackWriter(ctx.getString(R.string.app_name));
                writer.writeFile(ctx, destFile, routes);
                break;
            case KML:
                TrackKmlWriter kmlWriter = new TrackKmlWriter();
                destFile = kmlWriter.export(ctx, destFile, routes);
                break;
            case KMZ:
                GpxTrackImporter kmzWriter = new GpxTrackImporter();
                destFile = kmzWriter.export(ctx, destFile, routes);
                break;
            // Any other format, such as TCX, cannot be exported and throws.
            default:
                throw new IllegalStateException("not implemented");

        }

        return destFile;
    }

    private String buildFileName(FileFormat format, Poi... items) {
        // Passes the singular and plural track labels to ShareHelper, which forms the file name
        // for the given items.
        return ShareHelper.buildFileName(format, context.getString(R.string.track), context.getString(R.string.tracks), items);
    }

    /**
     * Shows the format picker for exporting the given track ids into the tracks directory. The
     * export only starts when the dialog's button is clicked.
     */
    static void showExportDialog(FragmentActivity activity, long[] items) {
        final ExportTracksTask etTask = new ExportTracksTask(activity, AppHelper.getTracksDir(activity), items);
        FormatDialog.show2(activity, etTask, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                etTask.execute();
            }
        }, R.string.export);
    }

    /**
     * Same flow for sharing one track. The id is handed to execute and read back as params[0] in
     * ShareTrackTask.doInBackground.
     */
    static void showShareDialog(FragmentActivity activity, final long trackId) {
        final ShareTrackTask stTask = new ShareTrackTask(activity, activity.getString(R.string.app_name));
        FormatDialog.show2(activity, stTask, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stTask.execute(trackId);
            }
        }, R.string.share);
    }

    /**
     * Closes the shared handle and drops the instance so that getInstance reopens the database.
     * The instance is kept when its db field is null.
     */
    static final synchronized void close() {
        if (instance != null) {
            if (instance.db != null) {
                if (instance.db.isOpen()) {
                    instance.db.close();
                }
                instance = null;
            }
        }
    }

    /**
     * Launches the external viewer activity named by package and class, passing the exported file
     * as a KML file URI. startActivity throws when that activity is not installed, and
     * exportAndOpenInEarth catches and logs this.
     */
    private void openInEarth(Context context, File outFile) {
        Intent launchViewIntent = new Intent().setClassName("com.google.earth", "com.google.earth.EarthActivity");
        launchViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri uri = Uri.fromFile(outFile);
        launchViewIntent.setDataAndType(uri, "application/vnd.google-earth.kml+xml");
        launchViewIntent.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour");
        context.startActivity(launchViewIntent);
    }

    /**
     * Asks the app's main activity to show the given tracks. SINGLE_TOP lets an instance already
     * at the top receive the intent instead of a new one being started.
     */
    static void showTracksOnMap(FragmentActivity activity, long[] ids, boolean centerOnTrack) {
        final Intent intent = new Intent(activity, AppHelper.getMapApp(activity).getMainActivityClass());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.miberen.view.what", "com.miberen.view.tracks");
        intent.putExtra("trackIds", ids);
        intent.putExtra("centerMapOnTrack", centerOnTrack);

        activity.startActivity(intent);
    }

    /**
     * Saves parsed routes and returns the ids of the inserted tracks. Returns null when there are
     * no routes or no track was inserted.
     */
    private long[] saveTracks(ArrayList<Route2> routes, String propTrackName, String trackDesc) {
        if (routes == null || routes.size() == 0) {
            return null;
        }

        String groupName = null;
        if (propTrackName != null && propTrackName.trim().length() > 0) {
            groupName = propTrackName.trim();
        }

        // A single route takes the trimmed name and no folder is made. Several routes go into a
        // new folder named after the given name, or after the current date and time when none is
        // given. For example, three routes named "  Hike " give a folder "Hike" holding three
        // tracks that keep their parsed names.
        if (routes.size() == 1) {
            if (groupName != null) {
                routes.get(0).getPoi().name = groupName;
                groupName = null;
            }
        } else if (routes.size() > 1) {
            if (groupName == null) {
                groupName = DateTimes.formatDateTime(System.currentTimeMillis());
            }
        }

        // The folder and all tracks are written in one transaction. The transactions opened in
        // insertTrack nest inside it.
        db.beginTransaction();

        long groupId = -1;
        if (groupName != null) {
            groupId = createFolder(context, groupName);
        }

        final int elemCount = routes.size();
        ArrayList<Long> trackIDs = new ArrayList<>();

        try {
            for (int i = 0; i < elemCount; i++) {
                Route2 route = routes.get(i);
                // Routes without segments are skipped and get no id.
                if (!route.hasSegments()) {
                    continue;
                }

                Poi poi = route.getPoi();

                // Without a folder, the caller's name is used as given, even when it is null.
                // Inside a folder, each track keeps its parsed name and links to the folder
                // through parentId, which insertTrack writes.
                String trackname = propTrackName;
                if (groupId != -1) {
                    poi.parentId = groupId;
                    trackname = poi.name;
                }

                // A failed insertTrack adds -1 to the list.
                trackIDs.add(insertTrack(route, trackname, trackDesc));
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        if (trackIDs != null && trackIDs.size() > 0) {
            return ArrayUtils.toLongArray(trackIDs);
        }

        return null;
    }

    /**
     * Background task that writes one track in the chosen format to the task's output directory
     * and then hands the file to the share helper.
     */
    static class ShareTrackTask extends DirectoryFileTask {

        private Exception lastError;

        ShareTrackTask(FragmentActivity activity, String tempDirName) {
            super(activity);

            // Offers the three formats that exportToFile can write. Any other format throws there.
            formats.add(FileFormat.GPX);
            formats.add(FileFormat.KML);
            formats.add(FileFormat.KMZ);
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Expects the track id as a Long in params[0]. With no parameters nothing is exported
            // and null is delivered.
            if (params.length >= 1) {
                try {
                    long trackId = (Long) params[0];
                    return TrackDatabase.getInstance(activity).exportTracks(activity, selectedFormat, outputDir, trackId);
                } catch (IOException e) {
                    // Kept so that deliver, which runs after the background step, can show the
                    // failure.
                    lastError = e;
                    AppLog.logException(e);
                }
            }

            return null;
        }

        @Override
        protected void deliver(File outFile) {
            super.deliver(outFile);
            // On success the file name becomes the share title, with the track label as a fallback
            // when the name is blank. Otherwise the stored IOException is shown.
            if (outFile != null) {
                String trackName = outFile.getName();
                if (trackName == null || trackName.trim().length() == 0) {
                    trackName = StringFormatter.getAppString(activity, R.string.track);
                } else {
                    trackName = trackName.trim();
                }
                FileShareHelper.shareFile(activity, outFile, null, trackName);

            } else if (lastError != null) {
                showError(lastError);
            }
        }
    }

    /**
     * Background task that exports the given track ids into one file in destDir and then shows the
     * result dialog.
     */
    static class ExportTracksTask extends FileTask {

        private Exception error;
        private final FragmentActivity hostActivity;
        private final File destDir;
        private final long[] items;

        ExportTracksTask(FragmentActivity activity, File destDir, long... items) {
            super(activity, R.string.pgr_exporting);
            this.hostActivity = activity;
            this.destDir = destDir;
            this.items = items;

            formats.add(FileFormat.GPX);
            formats.add(FileFormat.KML);
            formats.add(FileFormat.KMZ);
        }

        @Override
        protected Object doInBackground(Object... params) {

            try {
                return TrackDatabase.getInstance(activity).exportTracks(activity, selectedFormat, destDir, items);
            } catch (IOException e) {
                error = e;
                AppLog.logException(e);
            }

            return null;
        }

        @Override
        protected void deliver(File outFile) {
            super.deliver(outFile);
            if (outFile != null) {
                ExportResultDialog erd = new ExportResultDialog();
                Bundle args = new Bundle();
                // The result dialog receives the file URI under the key "furi".
                args.putParcelable("furi", Uri.fromFile(outFile));
                erd.setArguments(args);
                FragmentDialogs.showDialog(hostActivity, erd);

            } else if (error != null) {
                showError(error);
            }
        }
    }

    /**
     * Writes one track as KML to the temp directory off the main thread, then opens it in the
     * external viewer. Export and launch failures are only logged.
     */
    static void exportAndOpenInEarth(final FragmentActivity activity, final long trackId) {
        final TrackDatabase database = TrackDatabase.getInstance(activity);

        ProgressTask<Void, Void, File> eeTask = new ProgressTask<Void, Void, File>(activity) {

            @Override
            protected File doInBackground(Void... params) {
                File outFile = null;
                try {
                    outFile = database.exportTrackToKml(activity, trackId);
                } catch (IOException e) {
                    AppLog.logException(e);
                }

                return outFile;
            }

            @Override
            protected void onPostExecute(File outFile) {
                super.onPostExecute(outFile);
                if (outFile != null) {
                    try {
                        database.openInEarth(activity, outFile);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        };

        eeTask.execute((Void) null);
    }

    /**
     * Writes a Poi back to its row, storing address as desc and category as activity. parentId and
     * globalId of -1 are omitted so the stored values stay. Listeners are notified only when a row
     * actually changed.
     */
    private void updateTrackRow(Poi p) {
        ContentValues values = new ContentValues();
        values.put("name", p.name);
        values.put("desc", p.address);
        values.put("activity", p.category);

        if (p.parentId != -1) {
            values.put("parentId", p.parentId);
        }

        if (p.globalId != -1) {
            values.put("global_id", p.globalId);
        }

        StringBuilder selection = new StringBuilder(BaseColumns._ID);
        selection.append("=?");

        if (db.update("tracks", values, selection.toString(), new String[]{Long.toString(p.key)}) > 0) {
            notifyTracksUpdated(new long[]{p.key});
        }
    }

    /**
     * Deletes each id's track row, points and segments in an inner transaction, nested in one
     * outer transaction, so a failure rolls back all ids. Returns false, and notifies nobody, for
     * null, empty or failed input.
     */
    private boolean deleteTrackRows(long[] ids) {
        boolean ok = false;

        if (ids != null && ids.length != 0) {
            db.beginTransaction();
            try {
                for (long trackId : ids) {
                    String[] whereArgs = new String[]{Long.toString(trackId)};
                    db.beginTransaction();
                    try {
                        db.delete("tracks", BaseColumns._ID + "=?", whereArgs);
                        db.delete("trackpoints", "track_id" + "=?", whereArgs);
                        db.delete("tracksegments", "track_id" + "=?", whereArgs);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                db.setTransactionSuccessful();
                ok = true;

            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                db.endTransaction();
            }

            if (ok) {
                notifyTracksDeleted(ids);
            }
        }

        return ok;
    }

    /**
     * Updates are reported through onItemsAdded, so listeners handle a changed track the same way
     * as an added one.
     */
    private void notifyTracksUpdated(long[] ids) {
        if (!listeners.isEmpty()) {
            for (ItemActionListener l : listeners) {
                l.onItemsAdded(ItemActionListener.ItemType.TRACK, ids);
            }
        }
    }

    private void notifyTracksDeleted(long[] ids) {
        if (!listeners.isEmpty()) {
            for (ItemActionListener l : listeners) {
                l.onItemsRemoved(ItemActionListener.ItemType.TRACK, ids);
            }
        }
    }

    /**
     * Reads a track's tracksegments rows. Each StoredPoi carries the segment's first and last
     * point _id in its startTime and endTime fields, which loadTrack uses as an id range. Errors
     * are logged and give a shorter or empty list.
     */
    private ArrayList<StoredPoi> loadSegments(long trackId) {
        Cursor c = null;

        final String[] columns = new String[]{BaseColumns._ID, "track_id", "name", "tpStartId", "tpStopId"};
        final ArrayList<StoredPoi> segments = new ArrayList<>();

        try {
            StringBuilder selection = new StringBuilder("track_id");
            selection.append("=?");
            String selectionArgs[] = new String[]{Long.toString(trackId)};

            c = db.query("tracksegments", columns, selection.toString(), selectionArgs, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    long segId = c.getLong(c.getColumnIndex(BaseColumns._ID));
                    String name = c.getString(c.getColumnIndex("name"));
                    StoredPoi sp = new StoredPoi(segId, name, trackId);
                    sp.startTime = c.getLong(c.getColumnIndexOrThrow("tpStartId"));
                    sp.endTime = c.getLong(c.getColumnIndexOrThrow("tpStopId"));
                    segments.add(sp);

                } while (c.moveToNext());
            }

        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return segments;
    }

    /**
     * A folder is a tracks row with itemType 1 and no points, which queryTracks sorts first.
     * Returns the new row id, or -1 when SQLite rejects the insert.
     */
    long createFolder(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("desc", context.getString(R.string.folder));
        values.put("time", System.currentTimeMillis());
        values.put("itemType", 1);

        return db.insert("tracks", "name", values);
    }

    Poi getTrack(long id) {
        // Returns a track only when exactly one row matches the id, and null otherwise.
        ArrayList<Poi> tracks = queryTracks(BaseColumns._ID + "=?", new String[]{Long.toString(id)}, null);
        if (tracks != null && tracks.size() == 1) {
            return tracks.get(0);
        }

        return null;
    }

    /**
     * Exports one track to the temp directory with the single-track KML writer. This is used
     * before opening the file in the external viewer.
     */
    File exportTrackToKml(Context ctx, long id) throws IOException {
        File dir = AppHelper.getTmpDir(ctx);

        Route2 route = loadTrack(id);
        Poi poi = route.getPoi();
        File destFile = new File(dir, buildFileName(FileFormat.KML, poi));

        SingleTrackKmlWriter kmlWriter = new SingleTrackKmlWriter(4);
        kmlWriter.export(ctx, destFile, new Route2[]{route});

        return destFile;
    }

    /**
     * Resolves each id to its Poi first, then lets exportToFile write all of them into one file.
     */
    File exportTracks(Context ctx, FileFormat format, File destDir, long... ids) throws IOException {
        int idCount = ids.length;
        Poi[] items = new Poi[idCount];
        for (int i = 0; i < idCount; i++) {
            items[i] = getTrack(ids[i]);
        }

        return exportToFile(ctx, format, destDir, items);
    }

    /**
     * orderBy is passed straight to the query. When it is null, the row order is left to SQLite.
     */
    ArrayList<GeoPoint> getOrderedTrackPoints(long trackId, String orderBy) {
        StringBuilder selection = new StringBuilder("track_id");
        selection.append("=?");
        return queryTrackPoints(selection.toString(), new String[]{Long.toString(trackId)}, orderBy);
    }

    /**
     * Reads tracks rows into Poi objects. The ORDER BY always begins with itemType DESC, so folder
     * rows come before tracks and a caller's orderBy only sorts within each group. A read error is
     * logged and the rows read so far are returned, and the list is never null.
     */
    ArrayList<Poi> queryTracks(String selection, String[] selectionArgs, String orderBy) {
        StringBuilder order = new StringBuilder("itemType");
        order.append(" DESC");

        if (orderBy != null) {
            order.append(", ").append(orderBy);
        }

        Cursor c = db.query("tracks", trackColumns, selection, selectionArgs, null, null, order.toString());
        ArrayList<Poi> result = new ArrayList<>();

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
                        String name = c.getString(c.getColumnIndex("name"));
                        String activity = c.getString(c.getColumnIndex("activity"));
                        String desc = c.getString(c.getColumnIndex("desc"));
                        double distance = c.getDouble(c.getColumnIndex("distance"));
                        int dur = c.getInt(c.getColumnIndex("duration"));
                        int pointsCount = c.getInt(c.getColumnIndex("points"));
                        int segmentCount = c.getInt(c.getColumnIndex("segments"));
                        long time = c.getLong(c.getColumnIndex("time"));

                        Poi poi = new Poi(id, name, activity, desc, distance, dur, pointsCount, segmentCount, time);

                        int imported = c.getInt(c.getColumnIndex("imported"));

                        // imported 0, as saveRecording writes it, gives a recorded track with
                        // editable, deleted, dirty and starred set. A positive value is decoded
                        // bit by bit, the same way insertTrack wrote it.
                        poi.visible = imported > 0;

                        if (poi.visible) {
                            poi.editable = BitFlags.hasFlag(imported, 2);
                            poi.deleted = BitFlags.hasFlag(imported, 4);
                            poi.shared = BitFlags.hasFlag(imported, 16);
                            poi.dirty = BitFlags.hasFlag(imported, 8);
                            poi.starred = BitFlags.hasFlag(imported, 32);
                        } else {
                            poi.starred = true;
                            poi.dirty = true;
                            poi.deleted = true;
                            poi.editable = true;
                        }

                        // isFolder is true exactly for folder rows as createFolder writes them.
                        poi.isFolder = c.getInt(c.getColumnIndex("itemType")) == 1;
                        // parentId is read from parentId and globalId from global_id. Both default to -1
                        // in the schema, which updateTrackRow treats as unset.
                        poi.parentId = c.getLong(c.getColumnIndex("parentId"));
                        poi.globalId = c.getLong(c.getColumnIndex("global_id"));

                        result.add(poi);

                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                c.close();
            }
        }

        return result;
    }

    /**
     * Builds one placeholder per id. For example, ids {4, 9} give "_id IN (?, ?)" with the
     * arguments "4" and "9". A null array returns null.
     */
    ArrayList<Poi> getTracksById(long... ids) {
        if (ids != null) {

            int len = ids.length;

            StringBuilder selection = new StringBuilder(BaseColumns._ID);
            String[] selectionArgs = new String[len];
            selection.append(" IN (");
            for (int i = 0; i < len; i++) {
                selection.append("?");
                if (i < (len - 1)) {
                    selection.append(", ");
                }
                selectionArgs[i] = Long.toString(ids[i]);
            }
            selection.append(")");

            return queryTracks(selection.toString(), selectionArgs, null);
        }

        return null;
    }

    /**
     * Appends one live fix to the current recording. The bearing argument is stored in the course
     * column, which readTrackPoint returns as the bearing.
     */
    void addTrackPoint(Location location, float speed, float bearing) {
        // Position, altitude, accuracy and time come from the Location, while speed and bearing
        // come from the caller.
        ContentValues values = new ContentValues();
        // points of the track being recorded are stored under this id
        values.put("track_id", 64558);
        values.put("lat", location.getLatitude());
        values.put("lon", location.getLongitude());
        values.put("speed", speed);
        values.put("alt", location.getAltitude());
        values.put("course", bearing);
        values.put("acc", location.getAccuracy());
        values.put("time", location.getTime());

        db.insert("trackpoints", "track_id", values);
    }

    void addListener(ItemActionListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    void updateTrack(Poi p) {
        updateTrackRow(p);
    }

    /**
     * Writes only parentId for each item, reusing one ContentValues inside a single transaction.
     * Listeners are not notified.
     */
    void updateParentIds(ArrayList<Poi> items) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (Item poi : items) {
                values.put("parentId", poi.parentId);
                db.update("tracks", values, BaseColumns._ID + "=?", new String[]{Long.toString(poi.key)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies any caller-chosen column values to one track row. Returns true, and notifies
     * listeners, only when a row changed.
     */
    boolean updateTrackValues(long trackId, ContentValues cv) {
        StringBuilder selection = new StringBuilder(BaseColumns._ID);
        selection.append("=?");

        boolean ok = db.update("tracks", cv, selection.toString(), new String[]{Long.toString(trackId)}) > 0;
        if (ok) {
            notifyTracksUpdated(new long[]{trackId});
        }

        return ok;
    }

    /**
     * Import one or more Tracks from a given URI.
     *
     * @param context   The context.
     * @param format    The format. If null the MIME-Type will be used for determination.
     * @param source    The URI with a geo location.
     * @param trackName A user-defined name for the track or null.
     * @param listener  Listener for parsing events.
     * @return The IDs of the saved tracks or null.
     * @throws IOException If parsing fails.
     */
    public long[] importTrack(Context context, FileFormat format, Uri source, String trackName, ElementListener listener, Flagged.FlagState state) throws IOException {

        if (format == null) {
            // When no format is given it is derived from the URI. If that also fails, an
            // IllegalArgumentException is thrown.
            format = ShareHelper.formatFromUri(context, source);
        }

        if (format == null) {
            throw new IllegalArgumentException("format not handled");
        }

        XmlTrackParser parser = null;
        // This default description is overwritten for each of the four handled formats. Other
        // formats leave parser null, and the method returns null.
        String trackDesc = context.getString(R.string.imported);

        switch (format) {
            case GPX:
                parser = new GpxParser(true);
                trackDesc = "GPX Import";
                break;
            case TCX:
                parser = new GpxTrackParser(true, true);
                trackDesc = "TCX Import";
                break;
            case KMZ:
                parser = new KmzTrackImporter();
                trackDesc = "KML Import";
                break;
            case KML:
                parser = new KmlParser();
                trackDesc = "KML Import";
                break;
        }
        long[] trackIDs = null;
        if (parser != null) {
            try {
                TrackBuilder builder = new TrackBuilder(false);
                parser.parseUri(context, builder, source, listener);
                // Tracks are saved only when the parser built at least one.
                if (builder.trackCount() > 0) {
                    trackIDs = saveTracks(builder.getTracks(), trackName, trackDesc);
                }
            } catch (SAXException e) {
                // SAX errors reach the caller as an IOException carrying only the message.
                throw new IOException(e.getLocalizedMessage());
            }
        }

        return trackIDs;
    }

    /**
     * Counts tracks rows other than _id 64558, binding that id as a parameter. Folder rows are
     * counted too. Returns -1 on error.
     */
    final long countTracks() {
        StringBuilder sql = new StringBuilder("SELECT COUNT(");
        sql.append(BaseColumns._ID);
        sql.append(") FROM ");
        sql.append("tracks");
        sql.append(" where _id!=?");

        try {
            SQLiteStatement stmt = db.compileStatement(sql.toString());
            stmt.bindLong(1, 64558L);
            return stmt.simpleQueryForLong();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return -1;
    }

    /**
     * Turns the points stored under 64558 into a saved track. It inserts a tracks row with
     * imported 0 and reassigns those points to the new id in one transaction, which leaves the
     * recording id without points. Returns -1 when no points are recorded.
     */
    long saveRecording(Poi poi) {

        long trackID = -1;
        ArrayList<GeoPoint> trackPoints = getTrackPoints(64558L);
        if (trackPoints == null || trackPoints.size() == 0) {
            return trackID;
        }

        long timeNow = System.currentTimeMillis();

        // Distance and duration are computed from the points in query order, before the
        // transaction begins.
        double distance = GeoUtils.trackLength(trackPoints);
        long duration = TrackUtils.durationMillis(trackPoints);

        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("name", poi.name);
            values.put("activity", poi.category);
            values.put("desc", poi.address);
            values.put("points", trackPoints.size());
            values.put("distance", distance);
            values.put("duration", duration);
            values.put("time", timeNow);
            values.put("imported", 0);
            trackID = db.insert("tracks", "name", values);
            values = new ContentValues();
            values.put("track_id", trackID);
            db.update("trackpoints", values, "track_id=?", new String[]{Integer.toString(64558)});
            db.setTransactionSuccessful();

        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            db.endTransaction();
        }

        return trackID;
    }

    /**
     * Returns a track's points in query order, or null when the track has none.
     */
    public ArrayList<GeoPoint> getTrackPoints(long trackId) {
        return getOrderedTrackPoints(trackId, null);
    }

    ArrayList<AGeoPoint> getTrackGeoPoints(long trackId, String orderClause) {
        StringBuilder selection = new StringBuilder("track_id");
        selection.append("=?");
        return queryGeoPoints(selection.toString(), new String[]{Long.toString(trackId)}, orderClause);
    }

    /**
     * Returns null rather than an empty list when no row matches or the query fails, so callers
     * must check for null.
     */
    ArrayList<GeoPoint> queryTrackPoints(String selection, String[] selectionArgs, String order) {
        Cursor c = null;
        try {
            c = db.query("trackpoints", pointColumns, selection, selectionArgs, null, null, order);
            final ArrayList<GeoPoint> track = new ArrayList<>();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        track.add(readTrackPoint(c));
                    } while (c.moveToNext());
                    return track;
                }
            }

        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    boolean removeListener(ItemActionListener l) {
        synchronized (listeners) {
            return listeners.remove(l);
        }
    }

    final boolean deleteTracks(long[] ids) {
        return deleteTrackRows(ids);
    }

    /**
     * Returns the point with the highest _id, which is the one inserted last. Query errors are not
     * caught here.
     */
    GeoPoint getLastTrackPoint(long trackId) {
        Cursor c = null;
        StringBuilder where = new StringBuilder("track_id");
        where.append("=?");

        try {
            c = db.query("trackpoints", pointColumns, where.toString(), new String[]{Long.toString(trackId)}, null, null, BaseColumns._ID + " DESC", "1");
            if (c != null) {
                if (c.moveToFirst()) {
                    return readTrackPoint(c);
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Lighter variant that reads only lat and lon. Like queryTrackPoints, it returns null when
     * nothing matches.
     */
    ArrayList<AGeoPoint> queryGeoPoints(String selection, String[] selectionArgs, String order) {
        Cursor c = null;
        final String[] columns = new String[]{BaseColumns._ID, "track_id", "lat", "lon"};
        try {
            c = db.query("trackpoints", columns, selection, selectionArgs, null, null, order);
            final ArrayList<AGeoPoint> track = new ArrayList<>();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        double lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
                        double lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
                        track.add(new AGeoPoint(lat, lon));
                    } while (c.moveToNext());
                    return track;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns true when any point is still stored under the id that addTrackPoint writes and that
     * saveRecording empties.
     */
    boolean hasTrackPoints() {
        Cursor c = null;
        String[] columns = new String[]{"track_id", "lat", "lon", "speed", "alt", "acc", "time", "dpc"};
        try {
            c = db.query("trackpoints", columns, "track_id=64558", null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Collects the distinct activity names in ascending order, skipping null and blank values.
     */
    ArrayList<String> getActivities() {
        Cursor c = null;
        final ArrayList<String> list = new ArrayList<>();
        StringBuilder query = new StringBuilder("select distinct ");
        query.append("activity");
        query.append(" from ");
        query.append("tracks");
        query.append(" order by ");
        query.append("activity");
        query.append(" ASC");

        try {
            c = db.rawQuery(query.toString(), null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String activity = c.getString(c.getColumnIndex("activity"));
                        if (activity != null && activity.trim().length() > 0) {
                            list.add(activity);
                        }
                    } while (c.moveToNext());
                }
            }
        } finally {
            c.close();
        }

        return list;
    }

    ArrayList<AGeoPoint> getTrackGeoPoints(long trackId) {
        return getTrackGeoPoints(trackId, null);
    }

    /**
     * Rebuilds a Route2 from the database, or returns null when the track row is missing.
     */
    public final Route2 loadTrack(long id) {
        Poi poi = getTrack(id);
        if (poi == null) {
            return null;
        }

        Route2 route = new Route2(poi);

        // iconId holds the segment count as queryTracks built the Poi. When it is greater than 1, points
        // are read per stored segment; otherwise all points of the track form one segment.
        if (poi.iconId > 1) {
            ArrayList<StoredPoi> segments = loadSegments(id);
            assert segments != null;
            assert segments.size() > 0;

            // The condition "track_id=? AND _id>=? AND _id<=?" selects one segment's points by the
            // id range stored by insertTrack. For example, the segment row (101, 103) reads points
            // 101, 102 and 103.
            StringBuilder buff = new StringBuilder("track_id");
            buff.append("=? AND ");
            buff.append(BaseColumns._ID);
            buff.append(">=? AND ").append(BaseColumns._ID).append("<=?");
            String where = buff.toString();

            for (StoredPoi segment : segments) {
                String[] whereParams = new String[]{Long.toString(id), Long.toString(segment.startTime), Long.toString(segment.endTime)};
                ArrayList<GeoPoint> track = queryTrackPoints(where, whereParams, null);

                Route2.RouteSegment segm = new Route2.RouteSegment();
                segm.setPoints(track);
                route.addSegment(segm);
            }
        } else {
            // Without stored segments, all points of the track, in query order, form the single
            // segment.
            ArrayList<GeoPoint> segm0 = getTrackPoints(id);
            Route2.RouteSegment segm = new Route2.RouteSegment();
            segm.setPoints(segm0);
            route.addSegment(segm);
        }

        return route;
    }

    final boolean deleteTrack(long id) {
        return deleteTrackRows(new long[]{id});
    }

    public JSONObject exportTrackJson(long id) throws JSONException {
        // Delegates to JsonExporter, passing this object and the raw database handle.
        return new JsonExporter().toJson(context, this, db, 9, new long[]{id});
    }

    /**
     * Opens tracks.db at schema version 10. On a fresh file it creates three tables and an index,
     * and on older files it adds columns step by step.
     */
    static class TrackDbHelper extends SQLiteOpenHelper {

        private static final int DB_VERSION = 10;
        private static final String DB_NAME = "tracks.db";
        /**
         * tracksegments DDL, shared by onCreate and the version 7 upgrade. IF NOT EXISTS makes a
         * repeated run harmless.
         */
        private final String tracksegmentsSql = "CREATE TABLE IF NOT EXISTS tracksegments (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name" + " TEXT," + "track_id" + " INTEGER NOT NULL," + "tpStartId" + " INTEGER NOT NULL," + "tpStopId" + " INTEGER NOT NULL);";

        /**
         * Index on trackpoints.track_id for per-track point queries. It has no IF NOT EXISTS, so
         * running it where the index already exists fails.
         */
        private final String trackIndexSql = "CREATE INDEX tp_track_ids ON " + "trackpoints" + "(" + "track_id" + ")";

        private TrackDbHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // An SQL error is logged, not rethrown, and any statements after the failing one are
            // not run.
            try {
                StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
                sb.append("tracks").append(" (").append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
                sb.append("name").append(" TEXT,");
                sb.append("activity").append(" TEXT,");
                sb.append("desc").append(" TEXT,");
                sb.append("icon").append(" INTEGER,");
                sb.append("distance").append(" DOUBLE,");
                sb.append("points").append(" INTEGER,");
                sb.append("segments").append(" INTEGER,");
                sb.append("time").append("  INTEGER,");
                sb.append("duration").append(" INTEGER,");
                sb.append("avg_speed").append(" DOUBLE,");
                sb.append("max_speed").append(" DOUBLE,");
                sb.append("imported").append(" INTEGER,");
                sb.append("itemType").append(" INTEGER DEFAULT 0,");
                sb.append("parentId").append(" INTEGER DEFAULT -1,");
                sb.append("global_id").append(" INTEGER DEFAULT -1,");
                sb.append("meta").append(" INTEGER DEFAULT 0").append(");");
                db.execSQL(sb.toString());

                sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
                sb.append("trackpoints").append(" (").append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                sb.append("track_id").append(" INTEGER NOT NULL,");
                sb.append("lat").append(" DOUBLE NOT NULL,");
                sb.append("lon").append(" DOUBLE NOT NULL,");
                sb.append("speed").append(" FLOAT,");
                sb.append("alt").append(" DOUBLE,");
                sb.append("course").append(" FLOAT,");
                sb.append("acc").append(" FLOAT,");
                sb.append("time").append(" INTEGER,");
                sb.append("dpc").append(" INTEGER");
                sb.append(");");
                db.execSQL(sb.toString());

                db.execSQL(tracksegmentsSql);

                db.execSQL(trackIndexSql);

            } catch (SQLException e) {
                AppLog.logException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 6 && newVersion >= 6) {
                AppLog.logInfo("Upgrading track database from version " + oldVersion + " to " + newVersion);
                StringBuilder sql = new StringBuilder("ALTER TABLE ");
                sql.append("tracks").append(" ADD COLUMN ").append("meta").append(" INTEGER DEFAULT 0;");
                db.execSQL(sql.toString());
            }

            if (oldVersion < 7 && newVersion >= 7) {
                AppLog.logInfo("Upgrading track database from version " + oldVersion + " to " + newVersion);
                StringBuilder sql = new StringBuilder("ALTER TABLE ");
                sql.append("tracks").append(" ADD COLUMN ").append("segments").append(" INTEGER;");
                db.execSQL(sql.toString());

                // The segments count column and the tracksegments table arrive together at version
                // 7.
                db.execSQL(tracksegmentsSql);
            }

            if (oldVersion < 8 && newVersion >= 8) {
                AppLog.logInfo("Upgrading track database from version " + oldVersion + " to " + newVersion);
                // Both columns that folders rely on are added in one transaction, so either both
                // exist or neither does.
                db.beginTransaction();
                try {
                    StringBuilder sql = new StringBuilder("ALTER TABLE ");
                    sql.append("tracks").append(" ADD COLUMN ").append("itemType").append(" INTEGER DEFAULT 0;");
                    db.execSQL(sql.toString());
                    sql = new StringBuilder("ALTER TABLE ");
                    sql.append("tracks").append(" ADD COLUMN ").append("parentId").append(" INTEGER DEFAULT -1;");
                    db.execSQL(sql.toString());
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction();
                try {
                    AppLog.logInfo("Upgrading track db to version 9. Creating index...");
                    AppLog.logInfo(trackIndexSql);
                    db.execSQL(trackIndexSql);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // global_id, read by queryTracks and written by updateTrackRow, is added with the same
            // -1 default that onCreate gives it.
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction();
                try {
                    StringBuilder sql = new StringBuilder("ALTER TABLE ");
                    sql.append("tracks").append(" ADD COLUMN ").append("global_id").append(" INTEGER DEFAULT -1;");
                    db.execSQL(sql.toString());
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
