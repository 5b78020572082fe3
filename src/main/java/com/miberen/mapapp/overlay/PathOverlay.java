/*
 * Draws recorded tracks as colored polylines with start and end markers, and uses coarser,
 * pre-simplified copies of long tracks as the map zooms out. addPath adds a segment at once but
 * converts and simplifies its points on a background thread, and sets the segment's closed flag
 * only after all level lists exist; drawItems skips a segment until then. The map view from the
 * last drawContent call is kept so that the background work can request a redraw when it finishes.
 * saveState stores the segments' timestamps as IDs, and restoreState reads them back only for
 * getItemIds.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.R;
import com.miberen.mapapp.WaypointIconFactory;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.PolylineSimplifier;

import java.util.ArrayList;

public class PathOverlay extends TrackOverlayBase {

    /**
     * Set on each draw and read from addPath's worker thread to request a redraw; it is null until
     * the first draw.
     */
    private MapView mapView;

    private Paint linePaint;

    private WaypointIconFactory.Icon endMarker;
    private WaypointIconFactory.Icon startMarker;

    private BBox viewBox = new BBox();

    private GeoUtils segmentFilter;
    private boolean useFilter;

    private PointF scratchPoint1 = new PointF();
    private PointF scratchPoint2 = new PointF();

    private long itemIds[];

    /**
     * @param ctx For the line width and the track start and end markers.
     */
    public PathOverlay(Context ctx) {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ctx.getResources().getDimension(R.dimen.dip2));

        WaypointIconFactory wif = new WaypointIconFactory(ctx);
        startMarker = wif.getIcon(100);
        endMarker = wif.getIcon(101);
    }

    /**
     * Maps a zoom level to a detail level, with 0 as full detail; for example, zoom 14 is not
     * above 17 or 15 but is above 12, so it gives level 2, and zoom 8 or lower gives level 4.
     */
    private int levelForZoom(int zoom) {
        return zoom > 17 ? 0 : zoom > 15 ? 1 : zoom > 12 ? 2 : zoom > 8 ? 3 : 4;
    }

    /**
     * Draw the items.
     *
     * @param canvas
     * @param mapView
     */
    private void drawItems(Canvas canvas, MapView mapView) {
        if (segments != null && segments.size() >= 0) {
            try {
                mapView.getViewBounds(viewBox);

                for (Segment s : segments) {
                    if (s.closed) {
                        AGeoPoint start = s.level0Points.get(0);

                        int pointCount = s.level0Points.size();
                        //0 = > 17, 1 = > 15, 2 > 12, 3 > 8, 4 = 0 - 8
                        int lvl = pointCount > 50 ? levelForZoom(mapView.getZoomLevel()) : 0;
                        switch (lvl) {
                            case 0:
                                drawPolyline(canvas, viewBox, mapView, s.level0Points, s.colorIndex);
                                break;
                            case 1:
                                drawPolyline(canvas, viewBox, mapView, s.level1Points, s.colorIndex);
                                break;
                            case 2:
                                drawPolyline(canvas, viewBox, mapView, s.level2Points, s.colorIndex);
                                break;
                            case 3:
                                drawPolyline(canvas, viewBox, mapView, s.level3Points, s.colorIndex);
                                break;
                            case 4:
                                drawPolyline(canvas, viewBox, mapView, s.level4Points, s.colorIndex);
                                break;
                        }

                        // Markers sit on the first and last full-detail points, so they stay at
                        // the real track ends whatever level was drawn.
                        if (viewBox.containsPoint(start)) {
                            mapView.geoPointToScreen(start, scratchPoint1);
                            startMarker.draw(canvas, scratchPoint1.x, scratchPoint1.y);
                        }

                        AGeoPoint end = s.level0Points.get(pointCount - 1);
                        if (viewBox.containsPoint(end)) {
                            mapView.geoPointToScreen(end, scratchPoint1);
                            endMarker.draw(canvas, scratchPoint1.x, scratchPoint1.y);
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    private void drawPolyline(Canvas c, BBox box, MapView mapv, ArrayList<AGeoPoint> points, int color) {
        if (points == null) {
            return;
        }
        // With fewer than 2 points there is no line to draw.
        final int pointCount = points.size();
        if (pointCount < 2) {
            return;
        }

        linePaint.setColor(color);

        AGeoPoint start = points.get(0);
        // firstPt holds the screen position of the current segment's start and is carried forward
        // from each drawn end point, so each point is projected only once while the line is
        // unbroken.
        PointF firstPt = new PointF();
        // cleared once a segment was skipped, the start point then has to be projected again
        boolean connected = true;
        mapv.geoPointToScreen(start, firstPt);

        AGeoPoint end;
        boolean drawLine = true;

        for (int i = 1; i < pointCount; i++) {
            end = points.get(i);

            if (useFilter) {
                drawLine = segmentFilter.clipSegment(start, end, box);
            } else {
                drawLine = true;
            }

            if (drawLine) {
                // Once a segment has been skipped, firstPt is out of date, so from then on the
                // start is projected again before each drawn segment.
                if (!connected) {
                    mapv.geoPointToScreen(start, firstPt);
                }
                mapv.geoPointToScreen(end, scratchPoint2);
                c.drawLine(firstPt.x, firstPt.y, scratchPoint2.x, scratchPoint2.y, linePaint);
                firstPt.x = scratchPoint2.x;
                firstPt.y = scratchPoint2.y;
            } else {
                connected = false;
            }
            start = end;
        }
    }

    /**
     * Each segment's timeMillis serves as its ID; the method returns null when there are no
     * segments, so saveState writes nothing.
     */
    private long[] collectIds() {
        long[] ids = null;
        if (segments != null && segments.size() != 0) {
            int size = segments.size();
            ids = new long[size];
            for (int i = 0; i < size; i++) {
                ids[i] = segments.get(i).timeMillis;
            }
        }
        return ids;
    }

    @Override
    public void restoreState(Context ctx, Bundle state, String key) {
        super.restoreState(ctx, state, key);
        // Reads the key that saveState wrote; the IDs are kept only for getItemIds, and no
        // segments are rebuilt here.
        itemIds = state.getLongArray(key);
    }

    @Override
    protected void drawContent(Canvas c, MapView mapView, Matrix m) {
        this.mapView = mapView;
        drawItems(c, mapView);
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
     * Add a new path to the list.
     *
     * @param points
     * @param timeMillis
     * @param color
     */
    public final synchronized void addPath(
            final ArrayList<GeoPoint> points,
            long timeMillis,
            int color
    ) {
        // A path needs at least two points; null or shorter input is ignored.
        int totalPoints = points != null ? points.size() : 0;
        if (totalPoints < 2) {
            return;
        }
        if (segments == null) {
            segments = new ArrayList<Segment>();
        }
        final Segment s = new Segment(points, timeMillis, color);
        segments.add(s);
        // The segment joins the list before its points exist; its empty list and unset closed flag
        // keep drawItems from using it until the worker finishes.
        s.level0Points = new ArrayList<AGeoPoint>();

        final int count = totalPoints;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    GeoPoint gp = points.get(i);
                    s.level0Points.add(gp.getGeoPoint());
                }

                // Each level is simplified from the level before it, so the tolerances 5, 50, 100
                // and 1000 apply in sequence; with 50 points or fewer, these lists are not built.
                if (count > 50) {
                    PolylineSimplifier<AGeoPoint> simplifier = new PolylineSimplifier<AGeoPoint>(
                            new PolylineSimplifier.GeoPointMetric(), new AGeoPoint(0, 0)
                    );
                    s.level1Points = simplifier.simplify(5, s.level0Points);

                    s.level2Points = simplifier.simplify(50, s.level1Points);

                    s.level3Points = simplifier.simplify(100, s.level2Points);

                    s.level4Points = simplifier.simplify(1000, s.level3Points);
                }

                s.closed = true;

                // The field is copied to a local so the null check and the call see the same value
                // while the UI thread may reassign it.
                MapView mv = mapView;
                if (mv != null) {
                    mv.requestRedraw();
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Get the array with the IDs of the items.
     *
     * @return
     */
    public long[] getItemIds() {
        return itemIds;
    }
}
