/*
 * Draws whole routes, each split into segments, as stroked lines with start and end markers, using
 * point lists simplified for the zoom level. addRoute records the route ID and color and wraps
 * each segment that has at least two points in a RouteSegment, then starts asynchronous
 * simplification. A segment is drawn only after its cache reports completion through onComputed,
 * which also asks the map for a redraw. Routes can be recolored, shown or hidden without removal,
 * or removed by hideRoutes, whose IDs also filter the IDs read back in restoreState. saveState
 * stores the ordered list of route IDs.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.WaypointIconFactory;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeometryUtils;
import com.miberen.mapapp.util.SimplifiedPathCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * An overlay to draw some routes.
 *
 */
public class RouteOverlay extends BaseOverlay {

    /**
     * One drawable piece of a route; several pieces can share a routeId, and per-route settings
     * such as color and visibility are applied to each of them.
     */
    private class RouteSegment implements SimplifiedPathCache.Callback {
        private final long routeId;
        private final ArrayList<GeoPoint> points;
        private boolean visible = true;
        private int color;
        private boolean ready = false;
        SimplifiedPathCache pathCache;

        /**
         * Constructor.
         * @param routeId
         * @param points
         * @param color
         * @param bounds
         */
        RouteSegment(long routeId, ArrayList<GeoPoint> points, int color, BBox bounds) {
            this.routeId = routeId;
            this.points = points;
            this.color = color;
        }

        @Override
        public void onComputed(SimplifiedPathCache ch) {
            // Called when the cache has finished computing; only from then on does drawRoutes draw
            // this segment.
            ready = true;
            if (mapView != null) {
                mapView.requestRedraw();
            }
        }
    }

    private final GeometryUtils renderer = new GeometryUtils();
    private long restoredIds[];

    /**
     * Route IDs in the order they were added, with no duplicates because addRoute checks first;
     * collectIds and getRouteCount read from it.
     */
    private ArrayList<Long> routeIds = new ArrayList<Long>(); // helper array to keep the values
    private ArrayList<RouteSegment> routes;
    private HashMap<Long, Integer> routeColors = new HashMap<Long, Integer>();

    /**
     * Replaced on each hideRoutes call, so it holds only the IDs from the latest call.
     */
    private HashSet<Long> hiddenIds;

    private final Paint paint;

    private final WaypointIconFactory.Icon startMarker;
    private final WaypointIconFactory.Icon endMarker;

    private PointF tmpPoint = new PointF();

    private final MapView mapView;

    /**
     * The color from the most recent setRouteColor call, or the constructor color if there was
     * none; drawBackground uses it.
     */
    private int color;

    private BBox viewBox = new BBox();

    /**
     * Public constructor.
     *
     * @param ctx
     * @param startIconId
     * @param endIconId
     * @param strokeWidth
     */
    public RouteOverlay(Context ctx, MapView mapView, int startIconId, int endIconId, int color, float strokeWidth) {
        this.mapView = mapView;
        this.paint = new Paint();
        this.color = color;
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        WaypointIconFactory wif = new WaypointIconFactory(ctx);
        startMarker = wif.getIcon(startIconId);
        endMarker = wif.getIcon(endIconId);
    }

    /**
     * Draw a single route segment.
     *
     * @param c
     * @param box
     * @param mapv
     * @param points
     * @param color
     */
    private void drawSegment(Canvas c, BBox box, MapView mapv, ArrayList<AGeoPoint> points, int color) {
        paint.setColor(color);
        renderer.drawTrack(c, mapv, box, points, paint, null);
    }

    /**
     * Draw the routes.
     *
     * @param canvas
     * @param mapView
     * @param m1
     */
    private void drawRoutes(Canvas canvas, MapView mapView, Matrix m1) {
        if (routes != null && routes.size() >= 0) {
            try {
                mapView.getViewBounds(viewBox);
                for (RouteSegment s : routes) {
                    // Segments that are still computing, have no cache, or were made invisible are
                    // skipped.
                    if (!s.ready || s.pathCache == null || !s.visible) {
                        continue;
                    }

                    AGeoPoint start = s.pathCache.getFirstPoint();
                    int zoomLevel = mapView.getZoomLevel();
                    // The cache picks the point list for the current zoom and base scale, so the
                    // level of detail drawn changes with zoom.
                    ArrayList<AGeoPoint> list = s.pathCache.pointsForZoom(zoomLevel, mapView.getBaseScale());
                    drawSegment(canvas, viewBox, mapView, list, s.color);

                    if (viewBox.containsPoint(start)) {
                        // toScreen receives the draw matrix m1 along with the map view to place
                        // the marker.
                        toScreen(mapView, start, m1, tmpPoint);

                        startMarker.draw(canvas, tmpPoint.x, tmpPoint.y);
                    }
                    AGeoPoint end = s.pathCache.getLastPoint();
                    if (viewBox.containsPoint(end)) {
                        toScreen(mapView, end, m1, tmpPoint);
                        endMarker.draw(canvas, tmpPoint.x, tmpPoint.y);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    private long[] collectIds() {
        long[] ids = null;
        if (routeIds != null && routeIds.size() != 0) {
            ids = new long[routeIds.size()];
            int index = 0;
            Iterator<Long> iter = routeIds.iterator();
            while (iter.hasNext()) {
                ids[index++] = iter.next();
            }
        }
        return ids;
    }

    /**
     * Get the amount of routes on the overlay.
     *
     * @return
     */
    public int getRouteCount() {
        return routeIds != null ? routeIds.size() : 0;
    }

    /**
     * Set the stroke-width of the routes.
     *
     * @param pixel
     */
    public void setStrokeWidth(float pixel) {
        paint.setStrokeWidth(pixel);
    }

    /**
     * Set the stroke color for the given route ID.
     *
     * @param routeId
     * @param color
     */
    public void setRouteColor(long routeId, int color) {
        // The overlay color is updated even when routeId is unknown; only segments whose routeId
        // matches get the new stroke color, and routeColors is left as it was.
        this.color = color;
        if (routeIds.contains(routeId) && routes != null) {
            for (RouteSegment s : routes) {
                if (s.routeId == routeId) {
                    s.color = color;
                }
            }
        }
    }

    /**
     * Set the visibility of a segment defined by its´s route ID.
     *
     * @param routeId
     * @param visible
     */
    public void setRouteVisible(long routeId, boolean visible) {
        if (routes != null) {
            for (RouteSegment s : routes) {
                if (s.routeId == routeId) {
                    s.visible = visible;
                }
            }
        }
    }

    @Override
    public void restoreState(Context ctx, Bundle state, String key) {
        super.restoreState(ctx, state, key);
        long[] ids = state.getLongArray(key);
        if (ids != null) {
            if (hiddenIds != null) {
                ArrayList<Long> visibleIds = new ArrayList<Long>();
                // IDs from the latest hideRoutes call are dropped, and the rest keep their saved
                // order.
                for (Long l : ids) {
                    if (!hiddenIds.contains(l)) {
                        visibleIds.add(l);
                    }
                }
                if (visibleIds.size() > 0) {
                    int len = visibleIds.size();
                    restoredIds = new long[len];
                    for (int i = 0; i < len; i++) {
                        restoredIds[i] = visibleIds.get(i);
                    }
                }
            } else {
                restoredIds = ids;
            }
        } else {
            restoredIds = null;
        }
    }

    @Override
    public void drawBackground(Canvas canvas) {
        // Draws a three-stroke zigzag in the route color; on a 100 by 100 canvas, halfWidth is 50,
        // margin is 50 / 8 = 6.25 and inset is 25, so the lines run from (6.25, 93.75) to (25,
        // 25), then to (75, 75), then to (93.75, 6.25).
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        final int halfWidth = w >> 1;
        final int halfHeight = h >> 1;
        float margin = Math.min(halfWidth, halfHeight) / 8f;
        int inset = Math.min(w, h) >> 2;
        paint.setColor(color);

        canvas.drawLine(margin, h - margin, halfWidth - inset, halfHeight - inset, paint);
        canvas.drawLine(halfWidth - inset, halfHeight - inset, halfWidth + inset, halfHeight + inset, paint);
        canvas.drawLine(halfWidth + inset, halfHeight + inset, w - margin, margin, paint);
    }

    @Override
    protected void drawContent(Canvas canvas, MapView mapView, Matrix m1) {
        drawRoutes(canvas, mapView, m1);
    }

    @Override
    public void saveState(Bundle outState, String key) {
        super.saveState(outState, key);
        long[] ids = collectIds();
        if (ids != null) {
            outState.putLongArray(key, ids);
        }
    }

    /**
     * Add a new route to the list.
     *
     * @param route
     * @param color
     */
    public final synchronized void addRoute(Route2 route, int color) {
        if (route == null || route.getPointCount() < 2) {
            return;
        }

        // A route without a POI gets ID -1, so only one such route can be added.
        long routeId = route.getPoi() != null ? route.getPoi().key : -1L;
        if (routeIds.contains(routeId)) {
            return;
        }
        // The ID is recorded before the segments are checked, so a route with no segments still
        // counts in getRouteCount and is saved, but nothing is drawn for it.
        routeIds.add(routeId);
        if (routes == null) {
            routes = new ArrayList<RouteSegment>();
        }

        ArrayList<Route2.RouteSegment> segments = route.getSegments();
        if (segments == null || segments.isEmpty()) {
            return;
        }
        routeColors.put(routeId, color);
        for (Route2.RouteSegment segment : segments) {
            ArrayList<GeoPoint> points = segment.getPoints();
            // Segments with fewer than two points are left out.
            if (points != null && points.size() > 1) {
                RouteSegment s = new RouteSegment(routeId, points, color, segment.getBounds());
                routes.add(s);
            }
        }

        // Every segment in the list, including those from earlier calls, gets a new cache and a
        // new asynchronous computation that reports back to the segment itself.
        int size = routes.size();

        for (int i = 0; i < size; i++) {
            RouteSegment s = routes.get(i);
            s.pathCache = new SimplifiedPathCache();
            s.pathCache.computeAsyncFromItems(s.points, s);
        }
    }

    public synchronized void hideRoutes(long[] routeIds) {
        if (routeIds == null || routeIds.length == 0) {
            return;
        }
        this.hiddenIds = new HashSet<Long>();
        for (long id : routeIds) {
            this.routeIds.remove(Long.valueOf(id));
            this.hiddenIds.add(id);
            this.routeColors.remove(Long.valueOf(id));
        }

        // Matches are collected first and removed afterwards, so the list does not change while it
        // is being scanned.
        ArrayList<RouteSegment> hiddenSegments = new ArrayList<RouteSegment>();
        int idx = 0;
        int size = routes != null ? routes.size() : 0;
        while (idx < size) {
            RouteSegment rs = routes.get(idx);
            if (hiddenIds.contains(rs.routeId)) {
                hiddenSegments.add(rs);
            }
            idx++;
        }
        for (RouteSegment rs : hiddenSegments) {
            routes.remove(rs);
        }
    }

    /**
     * Is the route with the given route ID visible?
     *
     * @param routeId
     * @return
     */
    public boolean isRouteVisible(long routeId) {
        if (routes != null) {
            for (RouteSegment s : routes) {
                if (s.routeId == routeId) {
                    return s.visible;
                }
            }
        }
        return false;
    }

    /**
     * Get the amount of segments that define all the routes.
     *
     * @return
     */
    public int getSegmentCount() {
        return routes != null ? routes.size() : 0;
    }

    /**
     * Get the color for the given route ID.
     *
     * @param routeId
     * @return
     */
    public int getRouteColor(long routeId) {
        return routeColors.get(routeId);
    }

    /**
     * Get a list with the IDs of the routes.
     *
     * @return
     */
    public List<Long> getRouteIds() {
        // Callers get a read-only view of the current list; clear replaces the list, so a view
        // taken earlier keeps showing the old IDs.
        return routeIds != null ? Collections.unmodifiableList(routeIds) : null;
    }

    public synchronized void clear() {
        // Setting routes to null removes every segment from drawing; hiddenIds and restoredIds are
        // not touched.
        routes = null;
        routeIds = new ArrayList<Long>();
        routeColors.clear();
    }

    public long[] getRestoredIds() {
        return restoredIds;
    }
}
