/*
 * Draws the current track as a line with a marker at its start. It draws from two sources: the raw
 * points gathered since the last simplification and a decimated SimplifiedPathCache built
 * asynchronously. reset loads the stored points on a background thread and hands them to a new
 * cache. handleLocation appends fixes and, once more than 100 are held, starts a rebuild.
 * onComputed receives each finished cache, trims the raw list and swaps the cache in.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.SimplifiedPathCache;

import java.util.ArrayList;

public class TrackPathOverlay extends LocationProvider implements SimplifiedPathCache.Callback {

    private AGeoPoint startPoint;
    // decimated set of points
    private SimplifiedPathCache decimatedCache;
    private ArrayList<AGeoPoint> points = new ArrayList<AGeoPoint>();
    private GeoUtils simplifier = new GeoUtils();
    private PointF tmpPoint;
    private Paint linePaint = new Paint();
    private PointF scratch = new PointF();
    private WaypointIconFactory.Icon markerIcon;
    private BBox viewBox = new BBox();

    public TrackPathOverlay(Context ctx, int lineColor, float lineWidth, int markerResId) {
        super(ctx);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        ctx.getResources();
        WaypointIconFactory iconFactory = new WaypointIconFactory(ctx);
        markerIcon = iconFactory.getIcon(markerResId);
    }

    /**
     * Needs at least two points; each segment start is projected once and carried in tmpPoint, and
     * segments that clipSegment rejects against the view box are skipped.
     */
    private void drawPolyline(Canvas canvas, MapView mapView, BBox vb, ArrayList<AGeoPoint> ps) {
        if (null == ps)
            return;

        int sz = ps.size();
        if (sz < 2)
            return;

        boolean prevValid = true;
        AGeoPoint p1 = ps.get(0);
        tmpPoint = new PointF();
        mapView.geoPointToScreen(p1, tmpPoint);

        for (int i = 1; i < sz; i++) {
            AGeoPoint p2 = ps.get(i);

            if (simplifier.clipSegment(p1, p2, vb)) {
                // After a skipped segment tmpPoint no longer holds p1's screen position, so p1 is
                // projected again before drawing.
                if (!prevValid) {
                    mapView.geoPointToScreen(p1, tmpPoint);
                }

                mapView.geoPointToScreen(p2, scratch);

                canvas.drawLine(tmpPoint.x, tmpPoint.y, scratch.x, scratch.y, linePaint);

                tmpPoint.x = scratch.x;
                tmpPoint.y = scratch.y;
            } else
                prevValid = false;

            p1 = p2;
        }
    }

    private void rebuildCache() {
        // The new cache is given the current one and the raw points, and reports back through
        // onComputed.
        new SimplifiedPathCache(decimatedCache, true).computeAsync(points, this);
    }

    private void drawCached(Canvas canvas, MapView mapView, BBox vb, int zoom) {
        // Nothing is drawn until a cache exists, has finished, and its bounds overlap the view.
        if (decimatedCache == null || !decimatedCache.ready || !vb.intersects(decimatedCache.bounds)) {
            return;
        }

        synchronized (decimatedCache) {
            drawPolyline(canvas, mapView, vb, decimatedCache.pointsForZoom(zoom, mapView.getBaseScale()));
        }
    }

    private void drawPoints(Canvas canvas, MapView mapView, BBox vb) {
        synchronized (points) {
            drawPolyline(canvas, mapView, vb, points);
        }
    }

    @Override
    void reset() {
        // Fixes are ignored during the reload; the finally block turns them back on even if
        // loading fails.
        this.locationEnabled = false;

        Thread resetThread = new Thread() {

            @Override
            public void run() {
                try {
                    // load the stored points of the current track
                    TrackDatabase trackStore = TrackDatabase.getInstance(TrackPathOverlay.this.appContext);
                    ArrayList<AGeoPoint> ps = trackStore.getTrackGeoPoints(64558L);

                    // startPoint is set only when at least two points were stored; the list,
                    // whatever its size, goes to a fresh cache whose result arrives in onComputed.
                    if (null != ps && ps.size() > 1) {
                        startPoint = ps.get(0);
                    }

                    new SimplifiedPathCache().computeAsync(ps, TrackPathOverlay.this);
                } finally {
                    // re-enable locations
                    TrackPathOverlay.this.locationEnabled = true;
                }
            }

        };
        resetThread.start();
    }

    @Override
    public void setLineWidth(float width) {
        linePaint.setStrokeWidth(width);
    }

    @Override
    public void setColor(int color) {
        linePaint.setColor(color);
    }

    @Override
    public void drawBackground(Canvas canvas) {
        // Example for 800x400: cx 400, cy 200, diff 25, radius 100, so the three lines join
        // (25,375), (300,100), (500,300) and (775,25).
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int cx = w >> 1;
        int cy = h >> 1;
        float diff = Math.min(cx, cy);
        diff = diff / 8;

        int boundingRectRadius = Math.min(w, h) >> 2;

        canvas.drawLine(diff, h - diff, cx - boundingRectRadius, cy - boundingRectRadius, linePaint);
        canvas.drawLine(cx - boundingRectRadius, cy - boundingRectRadius, cx + boundingRectRadius, cy + boundingRectRadius, linePaint);
        canvas.drawLine(cx + boundingRectRadius, cy + boundingRectRadius, w - diff, diff, linePaint);
    }

    @Override
    protected void drawContent(Canvas canvas, MapView mapView, Matrix mapMatrix) {
        System.currentTimeMillis();

        mapView.getViewBounds(viewBox);

        int zoom = mapView.getZoomLevel();
        // Raw points are drawn before the cached path, so the cached line lies on top, and the
        // start marker comes last.
        drawPoints(canvas, mapView, viewBox);
        drawCached(canvas, mapView, viewBox, zoom);

        if (null != startPoint && viewBox.containsPoint(startPoint)) {
            mapView.geoPointToScreen(startPoint, scratch);
            markerIcon.draw(canvas, scratch.x, scratch.y);
        }
    }

    @Override
    void handleLocation(Location location, float smoothedSpeed, boolean onTrack) {
        if (locationEnabled && onTrack) {
            AGeoPoint p1 = new AGeoPoint(location.getLatitude(), location.getLongitude());
            if (startPoint == null)
                startPoint = p1;
            // The lock matches onComputed, which clears this list from the cache callback.
            synchronized (points) {
                points.add(p1);
            }
            // More than 100 raw points start an asynchronous rebuild that takes the raw points and
            // the current cache.
            if (points.size() > 100)
                rebuildCache();
        }
    }

    @Override
    public void onComputed(SimplifiedPathCache cache) {
        synchronized (points) {
            // Keeps only the last point of the list the finished cache gives for zoom 0 and scale
            // 1, so the next fixes are drawn as a line continuing from the simplified path.
            points.clear();
            ArrayList<AGeoPoint> ps = cache.pointsForZoom(0, 1f);
            if (ps != null && ps.size() > 0) {
                points.add(0, ps.get(ps.size() - 1));
            }
        }
        // Assigning under the old cache's lock waits for any drawCached still drawing from it;
        // with no old cache there is nothing to wait on.
        if (decimatedCache != null) {
            synchronized (decimatedCache) {
                decimatedCache = cache;
            }
        } else
            decimatedCache = cache;
    }
}
