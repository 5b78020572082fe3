/*
 * Keeps routes in one SQLite database, with four tables: a routes table for each route's or
 * folder's metadata, routepoints for the drawn points, routecontour for an optional denser
 * polyline, and instructions for turn steps. Routes come in by parsing GPX, KML, KMZ or TCX files
 * into a TrackBuilder, by copying, or by direct inserts. Every multi-table write runs inside one
 * transaction on the single writable handle that the process-wide instance owns. Reads turn rows
 * into WayPoint objects, and a route's points and contour go to format writers when it is
 * exported. Two background tasks call that export path to share a file or show its result, and
 * RouteDbHelper creates and upgrades the schema.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.dlg.ExportResultDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.task.DirectoryFileTask;
import com.miberen.mapapp.task.FileTask;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.PolylineSimplifier;
import com.miberen.mapapp.xml.ElementListener;
import com.miberen.mapapp.xml.GpxParser;
import com.miberen.mapapp.xml.GpxRouteWriter;
import com.miberen.mapapp.xml.GpxTrackParser;
import com.miberen.mapapp.xml.KmlParser;
import com.miberen.mapapp.xml.KmlRouteExporter;
import com.miberen.mapapp.xml.KmzTrackImporter;
import com.miberen.mapapp.xml.RouteKmlWriter;
import com.miberen.mapapp.xml.TrackBuilder;
import com.miberen.mapapp.xml.XmlTrackParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * All methods work on the one writable handle opened in the constructor; listeners registered here
 * hear only about successful updateRoute calls.
 */
class RouteStore implements Flagged, ColumnTypes {

    /** Columns of the routes table */
    static final String[] routeColumns = new String[] {
            "_id",
            "name",
            "activity",
            "desc",
            "icon",
            "distance",
            "points",
            "time",
            "elev",
            "src",
            "imported",
            "itemType",
            "parentId",
            "global_id" };

    /**
     * Projection for routepoints that readPoint consumes; it has no _id column, and the label
     * column is the only thing that sets it apart from contourColumns.
     */
    private static final String[] pointColumns = new String[] {
            "route_id",
        "lat",
        "lon",
        "alt",
            "label"};

    /**
     * Projection for routecontour; unlike routepoints these rows carry no label, so queryContour
     * builds points directly instead of going through readPoint.
     */
    private static final String[] contourColumns = new String[] {
            "route_id",
            "lat",
            "lon",
            "alt"
    };

    /**
     * Shared by queryInstructions, which reads every column, and queryRoutes, which only tests
     * whether any instruction row exists for a route.
     */
    static final String[] instructionColumns = new String[] {
            "_id",
            "route_id",
            "txt",
            "distance",
            "rtime",
            "interval",
            "sign"
    };

    /**
     * Application context taken in the constructor so the long-lived singleton holds no caller
     * Activity; used for localized strings in names and exports.
     */
    private final Context context;
    /**
     * addListener and removeListener lock on this list; notifyRouteChanged walks it after each
     * updateRoute that changed a row.
     */
    private ArrayList<ItemActionListener> listeners = new ArrayList<ItemActionListener>();

    /**
     * Opened once by the constructor and stays open until close(), which also drops the instance
     * so a later getInstance opens a new handle.
     */
    private final SQLiteDatabase db;

    private static RouteStore instance;

    /**
     * getWritableDatabase makes RouteDbHelper run onCreate for a missing database file or
     * onUpgrade for one older than version 9 before the store can be used.
     */
    private RouteStore(Context ctx) {
        this.context = ctx.getApplicationContext();
        db = new RouteDbHelper(context).getWritableDatabase();
    }

    /**
     * Synchronized on the class, the same lock close() takes, so building and tearing down the
     * instance cannot interleave; ctx is used only on the first call.
     */
    static final synchronized RouteStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new RouteStore(ctx);
        }
        return instance;
    }

    /**
     * Looks columns up by name, so it works with any projection holding lat, lon, alt and label,
     * and the row's order of columns does not matter.
     */
    private AGeoPoint readPoint(Cursor cursor) {
        final double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        final double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
        final float alt = cursor.getFloat(cursor.getColumnIndex("alt"));
        AGeoPoint p = new AGeoPoint(lat, lon, alt);
        // Reading the label is wrapped on its own, so a failure there is logged and the point
        // still comes back with its coordinates; an empty label is not stored as an extra.
        try {
            String label = cursor.getString(cursor.getColumnIndex("label"));
            if (label != null && label.length() > 0) {
                p.putExtra("label", label);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return p;
    }

    /**
     * The singular and plural route strings travel with the routes so ShareHelper can build a name
     * for one route or for several.
     */
    private String buildFileName(ShareHelper.FileFormat format, ArrayList<WayPoint> routes) {
        return ShareHelper.buildFileName(format,
                context.getString(R.string.route),
                context.getString(R.string.routes),
                routes.toArray(new WayPoint[routes.size()]));
    }

    /**
     * Reads the route points matching the given selection.
     */
    private ArrayList<AGeoPoint> queryPoints(String sel, String[] selArgs, String sortOrder) {
        // Returns null, not an empty list, both when no row matches and when the query fails, so
        // callers such as copyRoute test for null before using the list.
        Cursor c = null;
        ArrayList<AGeoPoint> points = null;
        try {
            c = db.query("routepoints", pointColumns, sel, selArgs, null, null, sortOrder);
            if (c != null && c.moveToFirst()) {
                points = new ArrayList<AGeoPoint>();
                do {
                    final AGeoPoint gp = readPoint(c);
                    points.add(gp);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppLog.logException(e);
            // Any exception part way through throws away the rows read so far, so a caller never
            // gets a partial point list.
            points = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return points;
    }

    /**
     * Closes the handle only if it is still open, then clears the instance so the next getInstance
     * builds a new store with a new helper.
     */
    static final synchronized void close() {
        if (instance != null && instance.db != null) {
            if (instance.db.isOpen()) {
                instance.db.close();
            }
            instance = null;
        }
    }

    /**
     * With simplify set, routepoints gets the simplified polyline and routecontour keeps every
     * input point, and the name gets " (DP)" appended, so "Hike" is stored as "Hike (DP)"; without
     * it the input points go to routepoints and no contour is written. The stored distance is
     * always measured on the full input, before simplification. Returns a one-element id array, or
     * null if the transaction fails.
     */
    private long[] insertSimplifiedRoute(final ArrayList<GeoPoint> points, final String name, final boolean simplify) {
        /* insert simplified route */
        double trackLen = GeoUtils.trackLength(points);

        // The wildcard type lets the same variable hold either the caller's GeoPoint list or the
        // simplifier's result.
        ArrayList<? extends LocationFix> routePoints = simplify ? new ArrayList<LocationFix>() : points;
        ArrayList<GeoPoint> contourPoints = simplify ? points : null;

        if (simplify) {
            // The simplifier runs with the planar metric and a tolerance argument of 25f; its
            // output replaces routePoints, while the originals stay in contourPoints.
            PolylineSimplifier<GeoPoint> ps = new PolylineSimplifier<GeoPoint>(
                    new PolylineSimplifier.PlanarPointMetric(), new GeoPoint(0, 0));
            routePoints = ps.simplify(25f, points);
        }

        try {
            // The routes row and all its child rows commit together, so a failure never leaves a
            // route without its points.
            db.beginTransaction();
            final ContentValues cv = new ContentValues();
            cv.put("name", simplify ? name + " (DP)" : name);
            cv.put("points", routePoints.size());
            cv.put("distance", trackLen);
            cv.put("time", System.currentTimeMillis());
            cv.put("imported", 1);
            // The new row id becomes the route_id of each child row written below.
            final long id = db.insert("routes", "name", cv);

            // Clearing is needed because cv still holds routes columns such as name and distance,
            // which routepoints has no columns for.
            cv.clear();
            cv.put("route_id", id);
            // The same ContentValues is reused: route_id stays set and each loop overwrites lat
            // and lon; altitude is not written on this path.
            for (LocationFix lf : routePoints) {
                cv.put("lat", lf.getLatitude());
                cv.put("lon", lf.getLongitude());
                db.insert("routepoints", "route_id", cv);
            }

            if (contourPoints != null && contourPoints.size() > 0) {
                cv.clear();
                cv.put("route_id", id);
                for (LocationFix lf : contourPoints) {
                    cv.put("lat", lf.getLatitude());
                    cv.put("lon", lf.getLongitude());
                    db.insert("routecontour", "route_id", cv);
                }
            }
            // The return inside try runs the finally block first, so endTransaction commits before
            // the caller gets the id.
            db.setTransactionSuccessful();
            return new long[]{id};
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            db.endTransaction();
        }
        return null;
    }

    /**
     * Same contract as queryPoints: null when no contour row matches or the query fails, and a
     * full list otherwise.
     */
    private ArrayList<AGeoPoint> queryContour(String sel, String[] selArgs, String sortOrder) {
        Cursor c = null;
        ArrayList<AGeoPoint> contour = null;
        try {
            c = db.query("routecontour", contourColumns, sel, selArgs, null, null, sortOrder);
            if (c != null && c.moveToFirst()) {
                contour = new ArrayList<AGeoPoint>();
                do {
                    final double lat = c.getDouble(c.getColumnIndex("lat"));
                    final double lon = c.getDouble(c.getColumnIndex("lon"));
                    final float alt = c.getFloat(c.getColumnIndex("alt"));
                    contour.add(new AGeoPoint(lat, lon, alt));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppLog.logException(e);
            contour = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contour;
    }

    /**
     * Returns null when the route has no instructions or the query fails. Each row's autoincrement
     * _id is copied into timestamp, and the interval text is turned back into point indices by
     * IntervalCodec.decode, the reverse of the encode call in insertRouteWithDetails.
     */
    private ArrayList<Route.RouteInstruction> queryInstructions(String sel, String[] selArgs, String sortOrder) {
        Cursor c = null;
        ArrayList<Route.RouteInstruction> instructions = null;
        try {
            c = db.query("instructions", instructionColumns, sel, selArgs, null, null, sortOrder);
            if (c != null && c.moveToFirst()) {
                instructions = new ArrayList<>();
                do {
                    Route.RouteInstruction instr = new Route.RouteInstruction();
                    // _id is the autoincrement key assigned at insert, so this value rises in
                    // insertion order.
                    instr.timestamp = c.getLong(c.getColumnIndex("_id"));
                    instr.text = c.getString(c.getColumnIndex("txt"));
                    instr.distance = c.getDouble(c.getColumnIndex("distance"));
                    instr.duration = c.getLong(c.getColumnIndex("rtime"));
                    instr.turnType = c.getInt(c.getColumnIndex("sign"));

                    String sInterval = c.getString(c.getColumnIndex("interval"));
                    instr.pointIndices = IntervalCodec.decode(sInterval);

                    instructions.add(instr);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            AppLog.logException(e);
            instructions = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return instructions;
    }

    /**
     * Only updateRoute calls this, and it reports the change through onItemsAdded with the ROUTE
     * item type even though the row already existed.
     */
    private void notifyRouteChanged(long[] ids) {
        if (!listeners.isEmpty()) {
            for (ItemActionListener listener : listeners) {
                listener.onItemsAdded(ItemActionListener.ItemType.ROUTE, ids);
            }
        }
    }

    /**
     * Returns -1 when the count query fails; the id is a long, so the concatenated SQL holds only
     * a number. replacePoints uses the result only in an assertion.
     */
    private long countContourPoints(long routeId) {
        long count = -1;
        final String sql = "SELECT COUNT(*) FROM routecontour WHERE route_id=" + Long.toString(routeId);
        AppLog.logDebug(sql);
        try {
            SQLiteStatement statement = db.compileStatement(sql);
            count = statement.simpleQueryForLong();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return count;
    }

    /**
     * Loads the route, renames it, reverses points and contour when asked, and stores the result
     * as a new route through insertTrack. For a name of "Lake" the copy is "Lake (" plus the
     * reversed string plus ")" when reversed, and is formatted through copy_of_0 otherwise.
     * Returns -1 when the source route does not exist or has no points, because insertTrack
     * refuses null or empty point lists.
     */
    final long copyRoute(long routeId, boolean reversed) {
        long newId = -1;

        WayPoint w = getRoute(routeId);
        if (w == null) {
            return newId;
        }

        StringBuilder sb = new StringBuilder();
        if (reversed) {
            sb.append(w.name).append(" (").append(context.getString(R.string.reversed)).append(")");
        } else {
            sb.append(StringFormatter.getFormattedString(context, R.string.copy_of_0, w.name));
        }
        // Changing the name is harmless here because getRoute built a new WayPoint for this call.
        w.name = sb.toString();
        ArrayList<AGeoPoint> points = getPoints(routeId);
        if (reversed && points != null) {
            Collections.reverse(points);
        }

        ArrayList<AGeoPoint> contour = getContour(routeId);
        if (reversed && contour != null) {
            Collections.reverse(contour);
        }

        // insertTrack carries over parentId and priority, so the copy stays in the same folder;
        // its time is set to now and imported to 0.
        newId = insertTrack(w, points, contour);
        return newId;
    }

    /**
     * Returns -1 unless wp and route are given and route has both waypoints and instructions
     * lists. route.waypoints sets the stored point count and distance and fills routecontour,
     * route.points fills routepoints, and each instruction becomes one instructions row; all of it
     * shares one transaction.
     */
    long insertRouteWithDetails(WayPoint wp,
                                Route route) {
        if (wp == null || route == null || (route.waypoints == null || route.instructions == null)) {
            return -1L;
        }

        long ts = System.currentTimeMillis();
        double trackLen = GeoUtils.trackLength(route.waypoints);
        long routeId = -1L;
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("name", wp.name);
            cv.put("points", route.waypoints.size());
            cv.put("distance", trackLen);
            // createdAt goes to rtime, which queryRoutes does not read back; the route's time
            // column always gets the current time instead.
            cv.put("rtime", wp.createdAt);
            cv.put("time", ts);
            cv.put("imported", 0);

            // These values go into columns with the names as they stand: route name into vehicle,
            // distance into ascend and duration into descend. Of this group, queryRoutes reads
            // back only elev into priority and src into visitCount.
            cv.put("vehicle", route.name);
            cv.put("ascend", route.distance);
            cv.put("descend", route.duration);
            cv.put("elev", wp.priority);
            cv.put("src", wp.visitCount);

            // The returned id is written as route_id into the rows of all three child tables.
            routeId = db.insert("routes", "name", cv);

            // The points of the route
            if (route.hasPoints()) {
                cv.clear();
                cv.put("route_id", routeId);
                for (AGeoPoint p : route.points) {
                    cv.put("lat", p.getLatitude());
                    cv.put("lon", p.getLongitude());
                    db.insert("routepoints", "route_id", cv);
                }
            }

            // The contour of the route
            if (route.hasWaypoints()) {
                cv.clear();
                cv.put("route_id", routeId);
                for (AGeoPoint p : route.waypoints) {
                    cv.put("lat", p.getLatitude());
                    cv.put("lon", p.getLongitude());
                    db.insert("routecontour", "route_id", cv);
                }
            }

            // the instructions of the routes
            if (route.hasInstructions()) {
                cv.clear();
                cv.put("route_id", routeId);
                // route_id stays in cv from before the loop; every other column is overwritten for
                // each instruction, so no value carries over between rows.
                for (Route.RouteInstruction instr : route.instructions) {
                    cv.put("txt", instr.text);
                    cv.put("rtime", instr.duration);
                    cv.put("distance", instr.distance);
                    // The point indices are stored as text; queryInstructions decodes them again
                    // with IntervalCodec.decode.
                    String sInterval = IntervalCodec.encode(instr.pointIndices);
                    cv.put("interval", sInterval);
                    cv.put("sign", instr.turnType);
                    db.insert("instructions", "route_id", cv);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.logException(e);
            // Reset so callers see -1 and not the id of a routes row that the rollback removed.
            routeId = -1L;
        } finally {
            db.endTransaction();
        }

        return routeId;
    }

    /**
     * Shortcut for storing a route without a contour; the distance then comes from these points.
     */
    long insertPoints(WayPoint w, ArrayList<AGeoPoint> points) {
        return insertTrack(w, points, null);
    }

    /**
     * Stores a track in the DB.
     * @param w The waypoint data.
     * @param points The 'simplified' Points.
     * @param contour The optional 'contour' for the simplified polyline.
     * @return The id of the new route, or -1 if nothing was stored.
     */
    long insertTrack(WayPoint w, ArrayList<AGeoPoint> points, ArrayList<? extends LocationFix> contour) {
        // Returns -1 before touching the database when there are no points.
        if (points == null || points.size() == 0) {
            return -1;
        }
        long ts = System.currentTimeMillis();

        // The contour is the denser line when present, so the distance is measured on it; without
        // a contour it is measured on the stored points.
        double trackLen = GeoUtils.trackLength(contour != null ? contour : points);
        long routeId = -1;
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("name", w.name);
            cv.put("points", points.size());
            cv.put("distance", trackLen);
            cv.put("time", ts);
            cv.put("imported", 0);
            cv.put("elev", w.priority);
            // -1 means no folder, and it is also the column default, so the value is left out in
            // that case.
            if (w.parentId != -1) {
                cv.put("parentId", w.parentId);
            }
            routeId = db.insert("routes", "name", cv);

            // The points of the route
            cv.clear();
            cv.put("route_id", routeId);
            for (AGeoPoint p : points) {
                cv.put("lat", p.getLatitude());
                cv.put("lon", p.getLongitude());
                // cv is reused for every point, so a label that is absent has to be removed;
                // otherwise the previous point's label would be written into this row.
                String label = p.getExtra("label");
                if (label != null) {
                    cv.put("label", label);
                } else {
                    cv.remove("label");
                }
                db.insert("routepoints", "route_id", cv);
            }

            // Unlike the points, contour rows also store altitude, which queryContour reads back.
            if (contour != null && contour.size() > 0) {
                cv.clear();
                cv.put("route_id", routeId);
                for (LocationFix lf : contour) {
                    cv.put("lat", lf.getLatitude());
                    cv.put("lon", lf.getLongitude());
                    cv.put("alt", lf.getAltitude());
                    db.insert("routecontour", "route_id", cv);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.logException(e);
            routeId = -1;
        } finally {
            db.endTransaction();
        }
        return routeId;
    }

    /**
     * Returns null unless exactly one row matches the id; folder rows live in the same table and
     * can be returned too.
     */
    WayPoint getRoute(long id) {
        final StringBuilder sb = new StringBuilder("_id");
        sb.append("=?");
        final String[] selArgs = {Long.toString(id)};
        final ArrayList<WayPoint> routes = queryRoutes(sb.toString(), selArgs, null, null);
        return routes != null && routes.size() == 1 ? routes.get(0) : null;
    }

    /**
     * Returns null when no ids are given. Otherwise it loads the metadata, points and contour of
     * each id into a Route, builds the file name from the metadata, and writes one file inside dir
     * using the writer for the format. GPX, KML and KMZ are supported; any other format throws
     * IllegalArgumentException after the data has been loaded.
     */
    public File exportRoutes(
            Context ctx,
            ShareHelper.FileFormat format,
            File dir,
            long... ids) throws IOException {
        if (ids == null || ids.length == 0) {
            return null;
        }

        final Route[] routes = new Route[ids.length];
        final ArrayList<WayPoint> routeInfos = new ArrayList<>();

        // get the data ...
        for (int i = 0; i < ids.length; i++) {
            long id = ids[i];
            WayPoint w = getRoute(id);
            ArrayList<AGeoPoint> path = getPoints(id);
            ArrayList<AGeoPoint> contour = getContour(id);
            routes[i] = new Route(w, path, contour);
            routeInfos.add(w);
        }

        // export the data
        final String fileName = buildFileName(format, routeInfos);
        // dir is the parent directory; the file name inside it comes from buildFileName.
        File file = new File(dir, fileName);
        switch (format) {
            case GPX:
                GpxRouteWriter gpxRouteWriter = new GpxRouteWriter(ctx.getString(R.string.app_name));
                gpxRouteWriter.writeFile(ctx, file, routes);
                break;

            case KML:
                RouteKmlWriter kmlRouteWriter = new RouteKmlWriter();
                kmlRouteWriter.export(ctx, file, routes);
                break;

            case KMZ:
                KmlRouteExporter kmzRouteWriter = new KmlRouteExporter();
                kmzRouteWriter.export(ctx, file, routes);
                break;

            default:
                throw new IllegalArgumentException();
        }

        return file;
    }

    /**
     * Tries "<proposed> 1", "<proposed> 2" and so on up to 998, comparing lowercase, and returns
     * the first that no stored name matches in its original case. If "walk 1" and "walk 2" exist,
     * "Walk" becomes "Walk 3". If every suffix is taken, the proposed name comes back unchanged.
     */
    String uniqueRouteName(String proposedName) {
        final String[] projection = new String[]{"_id", "name"};

        /* Get the current route names */
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = db.query("routes", projection, null, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String name = c.getString(c.getColumnIndex("name"));
                        // Stored names are trimmed and lowercased so the comparison below ignores
                        // case and surrounding spaces of existing names.
                        names.add(name.trim().toLowerCase());
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        StringBuilder sb = new StringBuilder(proposedName).append(" ");
        String unique = proposedName;
        // sb holds the proposed name plus a space; each round appends a number, tests it, then
        // cuts the number off again at pos.
        for (int i = 1; i < 999; i++) {
            final int pos = sb.length();
            sb.append(Integer.toString(i));
            final String name = sb.toString().toLowerCase();
            if (!names.contains(name)) {
                unique = sb.toString();
                break;
            }
            sb.delete(pos, sb.length());
        }

        return unique;
    }

    /**
     * Query the routes table.
     *
     * @param sel       See {@code android.database.sqlite.SQLiteDatabase.query(...)}.
     * @param selArgs   See {@code android.database.sqlite.SQLiteDatabase.query(...)}.
     * @param sortOrder See {@code android.database.sqlite.SQLiteDatabase.query(...)}.
     * @param limit     See {@code android.database.sqlite.SQLiteDatabase.query(...)}.
     * @return Returns an empty list if no routes were found or the found
     * routes added to the list.
     */
    ArrayList<WayPoint> queryRoutes(String sel, String[] selArgs, String sortOrder,
                                    String limit) {
        // Always returns a list, never null; if a query fails part way, the routes read before the
        // failure are kept. Each route row costs two more queries, one on routecontour and one on
        // instructions. Several columns go into fields with unrelated names: distance to rating,
        // the point count to iconIndex, the imported flag to visited, elev to priority and src to
        // visitCount.
        ArrayList<WayPoint> routes = new ArrayList<WayPoint>();
        Cursor c = null;

        final String[] contourProj = new String[]{"route_id", "lat", "lon"};

        try {
            // Ordering by itemType descending puts folders, which have itemType 1, before routes;
            // the caller's order only sorts within each group.
            StringBuilder sb = new StringBuilder("itemType").append(" DESC");

            if (sortOrder != null) {
                sb.append(", ").append(sortOrder);
            }

            c = db.query("routes", routeColumns, sel, selArgs, null, null, sb.toString(), limit);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        final long id = c.getLong(c.getColumnIndex("_id"));
                        final String name = c.getString(c.getColumnIndex("name"));
                        WayPoint route = new WayPoint(id, name);
                        route.title = c.getString(c.getColumnIndex("activity"));
                        route.notes = c.getString(c.getColumnIndex("desc"));
                        route.category = c.getInt(c.getColumnIndex("icon"));
                        route.rating = c.getDouble(c.getColumnIndex("distance"));
                        route.iconIndex = c.getInt(c.getColumnIndex("points"));
                        route.createdAt = c.getLong(c.getColumnIndex("time"));
                        route.visited = c.getInt(c.getColumnIndex("imported")) > 0;
                        // Rows with no folder read back the column default of -1.
                        route.parentId = c.getLong(c.getColumnIndex("parentId"));
                        route.globalId = c.getLong(c.getColumnIndex("global_id"));
                        route.isFolder = c.getInt(c.getColumnIndex("itemType")) > 0;
                        route.priority = c.getInt(c.getColumnIndex("elev"));
                        route.visitCount = c.getInt(c.getColumnIndex("src"));
                        // synced is derived from elev, not from a column of its own; it is true
                        // only when elev is above 0.
                        route.synced = route.priority > 0;
                        route.favorite = false;

                        // check if there's a contour
                        Cursor cCheckContour = db.query(
                                "routecontour",
                                contourProj, "route_id=?",
                                new String[]{Long.toString(id)}, null, null, null, null);
                        // favorite means the route has at least one contour row, and replacePoints
                        // relies on it to choose the table to rewrite.
                        if (cCheckContour != null) {
                            if (cCheckContour.moveToFirst() && cCheckContour.getCount() > 0) {
                                route.favorite = true;
                            }
                            cCheckContour.close();
                        }

                        Cursor cInstructions = null;
                        try {
                            cInstructions = db.query(
                                    "instructions",
                                    instructionColumns,
                                    "route_id=?",
                                    new String[]{Long.toString(id)}, null, null, null, null);
                            // hidden is set when at least one instruction row exists; a failing
                            // instruction query is logged and leaves hidden as it was, without
                            // dropping the route.
                            if (cInstructions != null && cInstructions.moveToFirst() && cInstructions.getCount() > 0) {
                                route.hidden = true;
                            }
                        } catch (Exception e) {
                            AppLog.logException(e);
                        } finally {
                            if (cInstructions != null) {
                                cInstructions.close();
                            }
                        }

                        routes.add(route);
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return routes;
    }

    /**
     * Builds one placeholder per id, so ids {4, 9} give "_id IN (?, ?)" with the arguments "4" and
     * "9". Returns null for a null array.
     */
    ArrayList<WayPoint> getRoutes(long... ids) {
        ArrayList<WayPoint> routes = null;
        if (ids != null) {
            final int len = ids.length;
            final StringBuilder sb = new StringBuilder("_id").append(" IN (");
            String[] selArgs = new String[len];
            for (int i = 0; i < len; i++) {
                sb.append("?");
                if (i < len - 1) {
                    sb.append(", ");
                }
                selArgs[i] = Long.toString(ids[i]);
            }
            sb.append(")");
            routes = queryRoutes(sb.toString(), selArgs, null, null);
        }
        return routes;
    }

    /**
     * itemType 1 marks the row as a folder, which queryRoutes turns into isFolder and sorts first;
     * the description is the localized folder string and no point rows are written.
     */
    void addFolder(Context ctx, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("desc", ctx.getString(R.string.folder));
        cv.put("time", System.currentTimeMillis());
        cv.put("itemType", 1);
        db.insert("routes", "name", cv);
    }

    void addListener(ItemActionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Writes only parentId, keyed by each item's key, in one transaction; an exception rolls back
     * every move and propagates, and no listener is notified.
     */
    void updateParentIds(ArrayList<WayPoint> wps) {
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (Item item : wps) {
                values.put("parentId", item.parentId);
                db.update("routes", values, "_id=?",
                        new String[]{Long.toString(item.key)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Listeners are notified only when at least one row changed, so an unknown id returns false
     * quietly.
     */
    boolean updateRoute(long id, ContentValues cv) {
        final String where = "_id" + "=?";
        final String[] whereArgs = new String[]{Long.toString(id)};
        final boolean updated = db.update("routes", cv, where, whereArgs) > 0;
        if (updated) {
            notifyRouteChanged(new long[]{id});
        }
        return updated;
    }

    /**
     * Writes name and notes only, through updateRoute so listeners hear about the change.
     */
    boolean updateRouteInfo(WayPoint wp) {
        ContentValues cv = new ContentValues();
        cv.put("name", wp.name);
        cv.put("desc", wp.notes);
        return updateRoute(wp.key, cv);
    }

    /**
     * Replaces the contour of a route (or its points if it has no contour)
     * and stores the given elevation value.
     */
    boolean replacePoints(WayPoint wp,
                            ArrayList<AGeoPoint> waypoints,
                            int elevationFeet) {
        // Null arguments throw at once. When the route has a contour, which is what favorite means
        // after queryRoutes, the contour is rewritten; otherwise routepoints is rewritten.
        if (wp == null || waypoints == null) {
            throw new IllegalArgumentException("None of the given arguments must be null.");
        }
        boolean replaced = false;
        final int len = waypoints.size();
        final String tableName;
        if (wp.favorite) {
            long count = countContourPoints(wp.key);
            // Checks run only with assertions enabled: the new list must have as many entries as
            // the stored contour, or as the point count that queryRoutes put into iconIndex.
            assert count == len;
            tableName = "routecontour";
        } else {
            assert wp.iconIndex == len;
            tableName = "routepoints";
        }

        try {
            db.beginTransaction();
            String[] whereArgs = {Long.toString(wp.key)};
            // All old rows of the chosen table are deleted and the new ones inserted in one
            // transaction, so readers never see a mix of old and new points.
            db.delete(tableName, "route_id" + "=?", whereArgs);
            final ContentValues cv = new ContentValues();
            cv.put("route_id", wp.key);
            for (int i = 0; i < len; i++) {
                AGeoPoint p = waypoints.get(i);
                cv.put("lat", p.getLatitude());
                cv.put("lon", p.getLongitude());
                // Altitude is written here, but no label, so labels on rewritten routepoints are
                // lost.
                cv.put("alt", p.getAltitude());
                db.insert(tableName, "route_id", cv);
            }

            cv.clear();
            // The elevation goes into elev, which queryRoutes reads back as priority and turns
            // into synced when it is above 0.
            cv.put("elev", elevationFeet);
            db.update("routes", cv,
                    "_id" + "=?", whereArgs);

            // Set just before the commit is marked; if anything earlier throws, endTransaction
            // rolls back and the exception leaves the method.
            replaced = true;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return replaced;
    }

    /**
     * Works out the format from the Uri when none is given and throws IllegalArgumentException
     * when that also fails. It parses the whole file into a TrackBuilder but stores only the first
     * segment of the first track, through insertSimplifiedRoute. Returns that route's id array, or
     * null when nothing was parsed or the format has no parser case.
     */
    public long[] importRoute(Context ctx,
                              ShareHelper.FileFormat format,
                              Uri uri, String name,
                              ElementListener listener,
                              FlagState simplifyFlagState) throws IOException {

        if (format == null) {
            format = ShareHelper.formatFromUri(ctx, uri);
        }

        if (format == null) {
            throw new IllegalArgumentException("unhandled format");
        }

        // A fresh FlagState stands in when none is passed; its default enabled value decides
        // whether the import is simplified.
        if (simplifyFlagState == null) {
            simplifyFlagState = new FlagState();
        }

        XmlTrackParser p = null;

        switch (format) {
            case GPX:
                p = new GpxParser(true);
                break;

            case KML:
                p = new KmlParser();
                break;

            case KMZ:
                p = new KmzTrackImporter();
                break;

            // TCX files go to GpxTrackParser; formats outside these four cases leave p null.
            case TCX:
                p = new GpxTrackParser();
                break;
        }

        if (p != null) {
            try {
                TrackBuilder tb = new TrackBuilder();
                p.parseUri(ctx, tb, uri, listener);

                // insert the first segment of the first track and return the id's
                ArrayList<Route2> tracks = tb.getTracks();
                if (tracks != null && tracks.size() > 0) {
                    Route2 route = tracks.get(0);
                    if (route != null && route.hasSegments()) {
                        Route2.RouteSegment segment = route.getSegments().get(0);
                        ArrayList<GeoPoint> routePoints = segment.getPoints();
                        return insertSimplifiedRoute(routePoints, name, simplifyFlagState.enabled);
                    }
                }
            } catch (SAXException se) {
                // Parse errors come back as IOException carrying only the message, so callers
                // handle one exception type.
                throw new IOException(se.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * The shared handle; it stays valid until close(), and other users share its transactions.
     */
    SQLiteDatabase getDatabase() {
        return db;
    }

    /**
     * Reads at most one row and gives no sort order, so the point is whichever row the query
     * yields first. Returns null when the route has no points; query errors are not caught here,
     * unlike in queryPoints.
     */
    AGeoPoint getFirstPoint(long routeId) {
        Cursor c = null;
        final String sel = new StringBuilder("route_id").append("=?").toString();

        try {
            c = db.query("routepoints", pointColumns, sel, new String[]{Long.toString(routeId)}, null, null, null, "1");
            if (c != null && c.moveToFirst()) {
                return readPoint(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Updates the given route.
     * @param wp WayPoint data. Must have an id.
     * @param points The route's points.
     */
    void updateRoutePoints(WayPoint wp, ArrayList<AGeoPoint> points) {
        // Rewrites name, point count, distance and time on the routes row, then replaces every
        // routepoints row; the contour is left as it is. Any error is logged and rolled back, and
        // the caller gets no signal.
        try {
            final String[] whereArgs = new String[]{Long.toString(wp.key)};
            db.beginTransaction();

            long ts = System.currentTimeMillis();
            // The distance is measured on the new points, since they replace the old ones.
            double dist = GeoUtils.trackLength(points);
            ContentValues cv = new ContentValues();
            cv.put("name", wp.name);
            cv.put("points", points.size());
            cv.put("distance", dist);
            cv.put("time", ts);
            db.update("routes", cv, new StringBuilder("_id").append("=?").toString(), whereArgs);

            // delete all points of the route
            db.delete("routepoints", new StringBuilder("route_id").append("=?").toString(), whereArgs);

            cv.clear();
            cv.put("route_id", wp.key);
            for (AGeoPoint p : points) {
                cv.put("lat", p.getLatitude());
                cv.put("lon", p.getLongitude());
                // cv is reused per point, so an absent label must be removed to keep the previous
                // point's label out of this row.
                final String label = p.getExtra("label");
                if (label != null) {
                    cv.put("label", label);
                } else {
                    cv.remove("label");
                }
                db.insert("routepoints", "route_id", cv);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * deleteRoute opens a nested transaction for each id; Android rolls back the whole outer
     * transaction if any nested one is not marked successful, so one failed delete undoes them
     * all. The exception from that rollback is not caught here.
     */
    final void deleteRoutes(long[] ids) {
        try {
            db.beginTransaction();
            for (long id : ids) {
                deleteRoute(id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true only if the listener was registered.
     */
    boolean removeListener(ItemActionListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    /**
     * Counts every row of routes, folders included; returns -1 when the query fails.
     */
    public final long countRoutes() {
        final String sql = "SELECT COUNT(_id) FROM " + "routes";
        long count = -1;
        try {
            SQLiteStatement statement = db.compileStatement(sql);
            count = statement.simpleQueryForLong();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return count;
    }

    /**
     * Returns null, not an empty list, when the route has no points.
     */
    ArrayList<AGeoPoint> getPoints(long routeId) {
        return queryPoints(new StringBuilder("route_id").append("=?").toString(), new String[]{Long.toString(routeId)}, null);
    }

    /**
     * Returns null when the route has no contour; queryRoutes sets favorite from the same
     * condition.
     */
    ArrayList<AGeoPoint> getContour(long routeId) {
        return queryContour(new StringBuilder("route_id").append("=?").toString(), new String[]{Long.toString(routeId)}, null);
    }

    /**
     * Returns null when the route has no instructions.
     */
    ArrayList<Route.RouteInstruction> getInstructions(long routeId) {
        return queryInstructions(new StringBuilder("route_id").append("=?").toString(), new String[]{Long.toString(routeId)}, null);
    }

    /**
     * Deletes the routes row, its points and its contour in one transaction; errors are logged,
     * and the rollback leaves the route whole.
     */
    final void deleteRoute(long id) {
        try {
            db.beginTransaction();

            String[] whereArgs = new String[]{Long.toString(id)};
            db.delete("routes", new StringBuilder("_id").append("=?").toString(), whereArgs);
            db.delete("routepoints", new StringBuilder("route_id").append("=?").toString(), whereArgs);
            db.delete("routecontour", new StringBuilder("route_id").append("=?").toString(), whereArgs);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Hands the shared handle and a one-element id array to JsonExporter; JSON errors propagate to
     * the caller.
     */
    public JSONObject toJson(long routeId) throws JSONException {
        JsonExporter exporter = new JsonExporter();
        return exporter.toJson(context, this, db, 9, new long[]{routeId});
    }

    /* Inner classes *********************************************************/

    static class ShareRouteTask extends DirectoryFileTask {

        /**
         * Keeps the IOException from the background export so deliver can show it on the UI side.
         */
        private Exception error;

        /**
         * Offers only the formats that exportRoutes handles; selecting any other would make it
         * throw.
         */
        public ShareRouteTask(FragmentActivity activity) {
            super(activity);

            formats.add(ShareHelper.FileFormat.GPX);
            formats.add(ShareHelper.FileFormat.KML);
            formats.add(ShareHelper.FileFormat.KMZ);
        }

        /**
         * Uses only the first id and writes into outputDir in selectedFormat; an IOException is
         * saved in error and gives a null file.
         */
        protected File exportInBackground(Long... params) {
            File file = null;
            if (params.length >= 1) {
                try {
                    final long itemId = params[0];
                    file = RouteStore.getInstance(activity).exportRoutes(activity, selectedFormat, outputDir, itemId);
                } catch (IOException e) {
                    error = e;
                    AppLog.logException(e);
                }
            }
            return file;
        }

        @Override
        protected void deliver(File result) {
            // A file is shared with its trimmed name as title, or with the route string when the
            // name is blank; with neither a file nor an error nothing is shown.
            super.deliver(result);
            if (result != null) {
                final String name = result.getName();
                final String title = name != null && name.trim().length() > 0 ? name.trim() :
                        StringFormatter.getAppString(activity, R.string.route);
                FileShareHelper.shareFile(activity, result, activity.getString(R.string.share), title);
            } else if (error != null) {
                showError(error);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(id) on this raw task passes an Object[], so the ids are copied into a Long[].
            return exportInBackground(java.util.Arrays.copyOf(params, params.length, Long[].class));
        }

        @Override
        protected void onPostExecute(Object result) {
            // exportInBackground returns only a File or null, so this cast holds.
            deliver((File) result);
        }
    }

    /**
     * Exports a fixed set of routes into one file inside a chosen directory, then shows
     * ExportResultDialog with that file's Uri.
     */
    static class ExportRouteTask extends FileTask {

        /**
         * Passed to exportRoutes as the directory; the file name inside it is built there.
         */
        private final File file;
        private final long[] routeIds;
        private Exception error;
        private final FragmentActivity hostActivity;

        /**
         * context also becomes hostActivity, the one the result dialog is shown on; pgr_exporting
         * is the progress text handed to FileTask.
         */
        ExportRouteTask(FragmentActivity context, File file, long[] routeIds) {
            super(context, R.string.pgr_exporting);

            this.hostActivity = context;
            this.file = file;
            this.routeIds = routeIds;

            formats.add(ShareHelper.FileFormat.GPX);
            formats.add(ShareHelper.FileFormat.KML);
            formats.add(ShareHelper.FileFormat.KMZ);
        }

        /**
         * An empty id array gives a null file and no error, so deliver shows nothing.
         */
        protected File exportInBackground(Void... voids) {
            File resultFile = null;
            if (routeIds.length >= 1) {
                try {
                    resultFile = RouteStore.getInstance(activity).exportRoutes(activity, selectedFormat, file, routeIds);
                } catch (IOException e) {
                    error = e;
                    AppLog.logException(e);
                }
            }
            return resultFile;
        }

        @Override
        protected void deliver(File result) {
            super.deliver(result);
            if (result != null) {
                ExportResultDialog dlg = new ExportResultDialog();
                Bundle args = new Bundle();
                // The dialog reads the result's file Uri from its arguments under the key "furi".
                args.putParcelable("furi", Uri.fromFile(result));
                dlg.setArguments(args);
                FragmentDialogs.showDialog(hostActivity, dlg);
            } else if (error != null) {
                showError(error);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Ignores params; the ids came in through the constructor.
            return exportInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            deliver((File) result);
        }
    }

    /**
     * Creates and upgrades the routes database.
     */
    static class RouteDbHelper extends SQLiteOpenHelper {
        /**
         * Built once so onCreate and the version 5 upgrade create the same rp_route_ids index on
         * routepoints(route_id), the column every point lookup filters on.
         */
        private final String routeIndexSql;

        RouteDbHelper(Context ctx) {
            // Version 9 is the schema both onCreate and onUpgrade end at; a schema change needs a
            // higher number here and a matching onUpgrade step.
            super(ctx, "routes.db", null, 9);
            routeIndexSql = new StringBuilder("CREATE INDEX rp_route_ids ON ")
                    .append("routepoints").append("(").append("route_id").append(")").toString();
        }

        /**
         * Creates all tables directly at the version 9 schema, so a new install runs no upgrade
         * steps; an SQLException is logged and swallowed, so opening goes on.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Holds more columns than routeColumns reads: rtime, bbox, vehicle, ascend and
                // descend are written only by insertRouteWithDetails or not at all here.
                db.execSQL("CREATE TABLE IF NOT EXISTS routes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT,activity TEXT,desc TEXT,icon INTEGER,distance DOUBLE,points INTEGER,time INTEGER,elev INTEGER DEFAULT 0,src INTEGER DEFAULT 0,rtime INTEGER,bbox TEXT,vehicle TEXT,ascend DOUBLE,descend DOUBLE,imported INTEGER,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1);");

                db.execSQL("CREATE TABLE IF NOT EXISTS routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE,label TEXT);");

                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);");

                // exit_no and turn_angle are created but neither written nor read by the methods
                // above.
                db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);");

                db.execSQL(routeIndexSql);
            } catch (SQLException e) {
                AppLog.logException(e);
            }
        }

        /**
         * Each step runs when oldVersion is below its number and currentVersion has reached it, so
         * a version 3 database opened at 9 runs steps 4 through 9 in order. Steps 7 and 8 log and
         * swallow their errors; the others let them propagate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            // Version 2 added the label column that readPoint and insertTrack use.
            if (oldVersion < 2 && currentVersion >= 2) {
                // add the column for the waypoint label
                db.execSQL("ALTER TABLE routepoints ADD COLUMN label Text;");
            }

            if (oldVersion < 3 && currentVersion >= 3) {
                // IF NOT EXISTS keeps this step harmless when the contour table is already there.
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);");
            }

            if (oldVersion < 4 && currentVersion >= 4) {
                AppLog.logInfo("Upgrading route database from version " + oldVersion + " to " + currentVersion);

                // Both routes columns are added in one transaction, so either both or neither
                // exist afterwards.
                db.beginTransaction();
                try {
                    // add columns
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("itemType").append(" INTEGER DEFAULT 0;").toString());
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("parentId").append(" INTEGER DEFAULT -1;").toString());

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if (oldVersion < 5 && currentVersion >= 5) {
                db.beginTransaction();
                try {
                    AppLog.logInfo("Upgrading route db to version 5. Creating index and adding column...");
                    AppLog.logInfo(routeIndexSql);
                    // Same statement as onCreate, so upgraded and new databases end with the same
                    // index.
                    db.execSQL(routeIndexSql);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            if (oldVersion < 6 && currentVersion >= 6) {
                db.beginTransaction();
                try {
                    AppLog.logInfo("Upgrading route db to version 6. Adding column elev...");
                    // elev defaults to 0, so upgraded routes read back priority 0 and synced
                    // false.
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("elev").append(" INTEGER DEFAULT 0;").toString());
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // >= 7
            if (oldVersion < 7 && currentVersion >= 7) {
                // All six columns share one transaction; a failure is logged, and since the
                // transaction is not marked successful, none of them is added and the remaining
                // steps still run.
                AppLog.logInfo("Upgrading route db to version 7. Adding routing columns ...");
                db.beginTransaction();
                try {
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("src").append(" INTEGER DEFAULT 0;").toString());
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("rtime").append(" INTEGER;").toString());
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("bbox").append(" TEXT;").toString());
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("vehicle").append(" TEXT;").toString());
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("ascend").append(" DOUBLE;").toString());
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("descend").append(" DOUBLE;").toString());
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    db.endTransaction();
                }
            }

            // >= 8
            if (oldVersion < 8 && currentVersion >= 8) {
                AppLog.logInfo("Upgrading route db to version 8. Adding route instructions table ...");
                db.beginTransaction();
                try {
                    // Creates the instructions table that insertRouteWithDetails,
                    // queryInstructions and queryRoutes use; errors are logged as in step 7.
                    db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);");
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    db.endTransaction();
                }
            }

            // >= 9
            if (oldVersion < 9 && currentVersion >= 9) {
                db.beginTransaction();
                try {
                    // The default of -1 is what queryRoutes reads into globalId for routes that
                    // existed before this step.
                    db.execSQL(new StringBuilder("ALTER TABLE ").append("routes").append(" ADD COLUMN ")
                            .append("global_id").append(" INTEGER DEFAULT -1;").toString());
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
