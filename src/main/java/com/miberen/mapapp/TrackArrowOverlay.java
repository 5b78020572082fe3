/*
 * Draws the recent part of a track as spaced direction arrows, or dots at low speed, plus a marker
 * at the track's first point. points is kept newest first: reset reloads it on a background thread
 * with stored points in descending _ID order, and handleLocation inserts each fix at index 0.
 * drawContent walks at most 500 entries, skipping those out of view or too close to the last drawn
 * symbol, and fades the last ten. drawBackground draws the same arrows along a fixed zigzag.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.animation.DecelerateInterpolator;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.util.GeometryUtils;

import java.util.ArrayList;

public class TrackArrowOverlay extends LocationProvider {

    private final WaypointIconFactory.Icon markerIcon;

    private final Paint strokePaint;
    private final Paint fillPaint;

    private Path arrowPath;

    private final int arrowSpacing;
    /**
     * Squared spacing, so drawContent compares squared pixel distances without a square root; an
     * arrowSpacing of 56 gives 3136.
     */
    private final int minDistSq;
    private GeometryUtils.LinePosition pathPosition;
    private PointF[] corners;

    private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
    private AGeoPoint firstPoint;
    private PointF scratchPoint = new PointF();
    private PointF lastDrawn = new PointF();
    private BBox viewBox = new BBox();
    private GeometryUtils pathMeasure;
    private double pathLength;

    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private final boolean enabled = true;
    private float scaledSize;

    public TrackArrowOverlay(Context ctx, int lineColor, int outlineColor, float scale, int markerResId) {
        super(ctx);

        Resources res = ctx.getResources();
        arrowSpacing = ctx.getResources().getDimensionPixelSize(R.dimen.dip28);
        minDistSq = arrowSpacing * arrowSpacing;

        WaypointIconFactory iconFactory = new WaypointIconFactory(ctx);
        markerIcon = iconFactory.getIcon(markerResId);

        scaledSize = 3 * scale;

        buildArrowPath(scale);

        fillPaint = new Paint();
        fillPaint.setColor(lineColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(255);

        strokePaint = new Paint();
        strokePaint.setColor(res.getColor(R.color.outline_on_map));
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(res
                .getDimension(R.dimen.dp1));

        strokePaint.setShadowLayer(res.getDimension(R.dimen.overlay_shadow_radius), res
                .getDimension(R.dimen.overlay_shadow_dx), res
                .getDimension(R.dimen.overlay_shadow_dy), ctx.getResources().getColor(R.color.shadow));
    }

    /**
     * Sums segment lengths and returns, in degrees, the screen angle of the segment containing
     * distance; past the end the last segment is used, and fewer than two points give 0. Example:
     * for (0,0),(3,4),(3,10) the lengths are 5 and 6, so distance 7 lands in the second segment
     * with dx 0 and dy 6, giving 90.
     */
    private float segmentAngle(PointF[] pts, float distance) {
        float d = 0;
        for (int i = 1; i < pts.length; i++) {
            float dx = pts[i].x - pts[i - 1].x;
            float dy = pts[i].y - pts[i - 1].y;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance < d + len || i == pts.length - 1)
                return (float) Math.toDegrees(Math.atan2(dy, dx));
            d += len;
        }
        return 0;
    }

    private double distanceSq(PointF a, PointF b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        return dx * dx + dy * dy;
    }

    /**
     * Fades indexes 490 to 499 on a decelerate curve: 490 gives t 1 and alpha 255, 495 gives t
     * 0.5, curve 0.75, alpha 191, and 499 gives t 0.1, curve 0.19, alpha 48; drawContent stops
     * before 500, so alpha never reaches 0.
     */
    private void applyFadeAlpha(Paint p, int i) {
        if (i >= 490)
            p.setAlpha((int) (interpolator.getInterpolation((500 - i) / 10f) * 255));
        else
            p.setAlpha(255);
    }

    /**
     * The tip sits at the origin and the tail, notched at 11, extends toward positive y, so after
     * a translate the tip lands on the point and an unrotated arrow points up the screen.
     */
    private void buildArrowPath(float scale) {
        arrowPath = new Path();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(6 * scale, 14 * scale);
        arrowPath.lineTo(0, 11 * scale);
        arrowPath.lineTo(-6 * scale, 14 * scale);
        arrowPath.close();
    }

    @Override
    public void reset() {
        // disable location updates while reloading
        this.locationEnabled = false;

        Thread resetThread = new Thread() {
            @Override
            public void run() {
                try {
                    TrackDatabase trackStore = TrackDatabase.getInstance(TrackArrowOverlay.this.appContext);

                    // The ordering string asks for _ID descending with LIMIT 500, matching the
                    // newest-first order that handleLocation keeps.
                    ArrayList<GeoPoint> ps = trackStore.getOrderedTrackPoints(
                            64558L, BaseColumns._ID
                            + " DESC LIMIT "
                            + 500);
                    if (ps == null)
                        ps = new ArrayList<GeoPoint>();

                    // Selects the rows whose time equals the track's minimum time, with the same
                    // constant bound to both placeholders; if none return, firstPoint keeps its
                    // previous value.
                    ArrayList<GeoPoint> tmpPts = trackStore.queryTrackPoints("track_id" + "=? and " +
                                    "time" + "=(select min(" + "time" + ") from " +
                                    "trackpoints" + " where " + "track_id" + "=?)",
                            new String[]{Long.toString(64558L), Long.toString(64558L)},
                            null);
                    if (null != tmpPts && tmpPts.size() > 0) {
                        firstPoint = tmpPts.get(0).getGeoPoint();
                    }

                    // The list is replaced whole only after both queries, and the finally block
                    // re-enables fixes even if a query throws.
                    points = ps;
                } finally {
                    // re-enable locations
                    TrackArrowOverlay.this.locationEnabled = true;
                }
            }
        };
        resetThread.start();
    }

    @Override
    public synchronized void setLineWidth(float width) {
        // no op
    }

    @Override
    public void setColor(int color) {
        fillPaint.setColor(color);
    }

    @Override
    public void restoreState(Context ctx, Bundle savedInstanceState, String key) {
        super.restoreState(ctx, savedInstanceState, key);
    }

    @Override
    public void drawBackground(Canvas canvas) {
        if (corners == null) {
            corners = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
            pathPosition = new GeometryUtils.LinePosition();
        }
        if (pathMeasure == null)
            pathMeasure = new GeometryUtils();

        // Example for an 800x400 canvas: cx 400, cy 200, diff 25, radius 100, giving corners
        // (25,375), (300,100), (500,300) and (775,25), a zigzag through two corners of the central
        // square.
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int cx = w >> 1;
        int cy = h >> 1;
        float diff = Math.min(cx, cy);
        diff = diff / 8;

        int boundingRectRadius = Math.min(w, h) >> 2;

        corners[0].set(diff, h - diff);
        corners[1].set(cx - boundingRectRadius, cy - boundingRectRadius);
        corners[2].set(cx + boundingRectRadius, cy + boundingRectRadius);
        corners[3].set(w - diff, diff);
        pathLength = pathMeasure.polylineLength(corners);

        float distance = 0;
        // The do-while places at least one arrow, at distance 0, even on a zero-length path, then
        // one every arrowSpacing pixels.
        do {
            pathMeasure.findPointAtDistance(corners, distance, pathPosition);

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(pathPosition.point.x, pathPosition.point.y);
            // Adding 90 turns the upward arrow onto the segment direction: a rightward segment has
            // angle 0, and the arrow is turned 90 degrees to point right.
            canvas.rotate(segmentAngle(corners, distance) + 90);
            canvas.drawPath(arrowPath, strokePaint);
            canvas.drawPath(arrowPath, fillPaint);
            canvas.restore();

            distance += arrowSpacing;
        } while (distance < pathLength);
    }

    @Override
    protected void drawContent(Canvas canvas, MapView mapView, Matrix mapMatrix) {
        if (points == null || points.size() < 1)
            return;

        mapView.getViewBounds(viewBox);

        // lp is only tested for null: the first in-view point becomes the reference in lastDrawn
        // without being drawn.
        AGeoPoint lp = null;
        int s = Math.min(points.size(), 500);
        for (int i = 0; i < s; i++) {
            GeoPoint p = points.get(i);
            AGeoPoint ap = p.getGeoPoint();
            if (!viewBox.containsPoint(ap))
                continue;

            if (lp == null) {
                mapView.geoPointToScreen(ap, lastDrawn);
                lp = ap;
            } else {
                mapView.geoPointToScreen(ap, scratchPoint);
                // A point is drawn only when more than arrowSpacing pixels from the last drawn
                // one, and then becomes the new reference, so each symbol stands that far from the
                // one before it.
                if (distanceSq(lastDrawn, scratchPoint) > minDistSq) {

                    applyFadeAlpha(strokePaint, i);
                    applyFadeAlpha(fillPaint, i);

                    // Points with speed below 2 become dots of radius 3 times scale; faster ones
                    // get an arrow rotated by their bearing, so bearing 0 points up.
                    if (p.speed < 2) {
                        canvas.drawCircle(scratchPoint.x, scratchPoint.y, scaledSize, strokePaint);
                        canvas.drawCircle(scratchPoint.x, scratchPoint.y, scaledSize, fillPaint);
                    } else {
                        canvas.save(Canvas.MATRIX_SAVE_FLAG);
                        canvas.translate(scratchPoint.x, scratchPoint.y);
                        canvas.rotate(p.bearing);
                        canvas.drawPath(arrowPath, strokePaint);
                        canvas.drawPath(arrowPath, fillPaint);
                        canvas.restore();
                    }
                    lastDrawn.x = scratchPoint.x;
                    lastDrawn.y = scratchPoint.y;
                    lp = ap;
                }
            }
        }

        if (null != firstPoint && viewBox.containsPoint(firstPoint)) {
            mapView.geoPointToScreen(firstPoint, scratchPoint);
            markerIcon.draw(canvas, scratchPoint.x, scratchPoint.y);
        }
    }

    @Override
    public void handleLocation(Location location, float smoothedSpeed, boolean onTrack) {
        // Fixes are ignored while reset is loading or when off track; inserting at index 0 keeps
        // the newest first, and the first fix becomes firstPoint if none was loaded.
        if (locationEnabled && onTrack) {
            GeoPoint geoPoint = new GeoPoint(location, smoothedSpeed);
            if (firstPoint == null)
                firstPoint = geoPoint.getGeoPoint();
            points.add(0, geoPoint);
        }
    }
}
