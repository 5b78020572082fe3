/*
 * Draws a set of stored routes loaded by id from RouteStore. Each entry holds its points, an
 * optional contour track, its bounds, a palette color and simplified-path caches that are computed
 * asynchronously. For each visible route, drawContent draws the contour track if its cache is
 * ready, or else the line through the points, then dots and start and end markers. The selected
 * point is drawn last, with its 1-based index as a label and a dashed line from the current
 * location. The route ids and the selected point are saved to and restored from a Bundle under
 * prefixed keys.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.util.ColorUtil;
import com.miberen.mapapp.util.GeometryUtils;
import com.miberen.mapapp.util.SimplifiedPathCache;
import com.miberen.mapapp.views.ShapePaths;

import java.util.ArrayList;

/**
 * Overlay drawing stored routes, using paths simplified per zoom level.
 */
public class RouteOverlay2 extends BaseOverlay implements SimplifiedPathCache.Callback {

    private final Paint routePaint;
    private final Paint fillPaint;
    private final Paint textPaint;
    private final Paint locationLinePaint;
    /**
     * Colors taken from resources, with entry 0 replaced by the constructor argument; loadRoutes
     * hands them out in load order and wraps around.
     */
    private final int[] palette;
    private final Context appContext;
    /**
     * Lower bound for the point dot radius and extra padding around the label circle.
     */
    private final float minRadius;
    /**
     * Label metrics, computed in setSelectedPoint and read in drawCurrentPoint.
     */
    private int labelRadius;
    private int labelOffsetY;
    private String label;
    private Rect textBounds = new Rect();

    /**
     * Per-route state. A drawer is null when its data is missing, and drawing waits until its
     * ready flag is set.
     */
    private static class RouteEntry {
        int color;
        long routeId;
        BBox bounds;

        ArrayList<AGeoPoint> points;
        ArrayList<AGeoPoint> trackPoints;
        SimplifiedPathCache pointsDrawer;
        SimplifiedPathCache trackDrawer;

        /**
         * Toggled by setRouteVisible; hidden entries are skipped in drawContent.
         */
        boolean visible = true;
        int pointCount;

        private RouteEntry(int color) {
            this.color = color;
        }
    }

    private ArrayList<RouteEntry> routes = new ArrayList<RouteEntry>();

    /**
     * Scratch objects reused on every frame, so drawing does not allocate.
     */
    private PointF screenPoint = new PointF();
    private PointF lineEndPoint = new PointF();
    private Path linePath = new Path();
    private Location location;
    private BBox viewBox = new BBox();

    private WaypointIconFactory.Icon startMarker;
    private WaypointIconFactory.Icon endMarker;

    private GeometryUtils pathRenderer = new GeometryUtils();
    private float pointRadius;
    /**
     * Screen position of the last dot drawn during one drawWayPoints call.
     */
    private PointF lastDrawn = new PointF();
    private float pointHitDistance;

    public RouteOverlay2(Context ctx, int paletteColor1, float lineWidth) {
        // Passes fixed icon ids for the start and end markers.
        this(ctx, 100, 101, paletteColor1, lineWidth);
    }

    private RouteOverlay2(Context ctx, int drawableIdStartMarker, int drawableIdEndMarker, int paletteColor1, float lineWidth) {
        super();

        this.appContext = ctx.getApplicationContext();

        WaypointIconFactory iconFac = new WaypointIconFactory(ctx);
        this.startMarker = iconFac.getIcon(drawableIdStartMarker);
        this.endMarker = iconFac.getIcon(drawableIdEndMarker);

        Resources res = ctx.getResources();

        palette = res.getIntArray(R.array.color_palette_route);
        palette[0] = paletteColor1;
        minRadius = res.getDimension(R.dimen.dip2);
        // Needs minRadius, which is assigned on the line above.
        updateRadii(lineWidth);

        routePaint = new Paint();
        routePaint.setAntiAlias(true);
        routePaint.setColor(palette[0]);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeWidth(lineWidth);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        routePaint.setShadowLayer(
                res.getDimension(R.dimen.overlay_shadow_radius)
                , res.getDimension(R.dimen.overlay_shadow_dx)
                , res.getDimension(R.dimen.overlay_shadow_dy)
                , res.getColor(R.color.shadow)
        );

        fillPaint = new Paint();
        // Dots and the label circle use the complementary color of the first palette entry, with
        // alpha 0xae.
        fillPaint.setColor(ColorUtil.getComplementaryColorWithAlpha(palette[0], 0xae));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(res.getDimension(R.dimen.dp16));
        textPaint.setColor(0xffeeeeee);
        textPaint.setTextAlign(Paint.Align.CENTER);

        locationLinePaint = new Paint();
        locationLinePaint.setColor(res.getColor(R.color.track_blue));
        locationLinePaint.setAntiAlias(true);
        locationLinePaint.setPathEffect(ShapePaths.createDashEffect(res.getDimension(R.dimen.dip1)));
    }

    /**
     * The index wraps, so with a five-color palette the sixth route (idx 5) gets the color at
     * index 0.
     */
    private int paletteColor(int idx) {
        return palette[idx % palette.length];
    }

    private String routeIdsKey(String prefix) {
        return super.buildKey(prefix, "routeId");
    }

    /**
     * The dashed line is drawn only when intersectsScreen reports that the segment from the
     * location to the point is visible, and it writes the two screen endpoints for the path. The
     * label is centered horizontally by the CENTER alignment, and its baseline moves down by half
     * the text height.
     */
    private void drawCurrentPoint(Canvas canvas, MapView mapView, BBox viewBox) {
        if (selectedPoint == null) {
            return;
        }

        if (location != null && mapView.intersectsScreen(
                location.getLatitude()
                , location.getLongitude()
                , selectedPoint.getLatitude()
                , selectedPoint.getLongitude(),
                screenPoint, lineEndPoint, true
        )) {
            linePath.reset();
            linePath.moveTo(screenPoint.x, screenPoint.y);
            linePath.lineTo(lineEndPoint.x, lineEndPoint.y);
            canvas.drawPath(linePath, locationLinePaint);
        }

        if (viewBox.containsPoint(selectedPoint)) {
            Paint.Style oldStyle = routePaint.getStyle();
            routePaint.setStyle(Paint.Style.FILL);

            mapView.geoPointToScreen(selectedPoint, screenPoint);
            canvas.drawCircle(screenPoint.x, screenPoint.y, labelRadius + minRadius, fillPaint);
            if (label != null) {
                canvas.drawText(label, screenPoint.x, screenPoint.y + labelOffsetY, textPaint);
            }

            routePaint.setStyle(oldStyle);
        }
    }

    private void drawEndMarker(Canvas canvas, MapView mapView, BBox viewBox, AGeoPoint point, WaypointIconFactory.Icon marker) {
        if (viewBox.containsPoint(point)) {
            mapView.geoPointToScreen(point, screenPoint);
            marker.draw(canvas, screenPoint.x, screenPoint.y);
        }
    }

    /**
     * Returns true when the contour was drawn, so drawContent skips the plain point line for that
     * route.
     */
    private boolean drawRouteOverlay(Canvas canvas, MapView mapView, RouteEntry re, BBox viewBox) {
        boolean drawn = false;

        if (re.trackDrawer != null && re.trackDrawer.ready) {
            routePaint.setColor(re.color);
            ArrayList<AGeoPoint> path = re.trackDrawer.pointsForZoom(mapView.getZoomLevel(), mapView.getBaseScale());
            pathRenderer.drawTrack(canvas, mapView, viewBox, path, routePaint, null);
            drawn = true;
        }

        return drawn;
    }

    private String pointIdKey(String prefix) {
        return super.buildKey(prefix, "cPoint");
    }

    /**
     * Returns the 1-based position of the point in the first route whose points contain it
     * (compared with equals), for example "3" for index 2, or "?" if no route contains it.
     */
    private String getPointLabel(AGeoPoint selectedPoint) {
        for (RouteEntry re : this.routes) {
            if (re.points == null) {
                continue;
            }
            int idx = re.points.indexOf(selectedPoint);
            if (idx != -1) {
                return Integer.toString(idx + 1);
            }
        }
        return "?";
    }

    /**
     * For example, lineWidth 4 gives a radius of 3.8 unless minRadius is larger, and a hit
     * distance of 7.6.
     */
    private void updateRadii(float lineWidth) {
        this.pointRadius = Math.max(minRadius, lineWidth * .95f);
        pointHitDistance = pointRadius * 2;
    }

    private void drawRouteLine(Canvas canvas, MapView mapView, RouteEntry re, BBox viewBox) {
        if (re.pointsDrawer != null && re.pointsDrawer.ready) {
            routePaint.setColor(re.color);
            ArrayList<AGeoPoint> path = re.pointsDrawer.pointsForZoom(mapView.getZoomLevel(), mapView.getBaseScale());
            pathRenderer.drawTrack(canvas, mapView, viewBox, path, routePaint, null);
        }
    }

    /**
     * Walks the simplified points for the current zoom and skips a dot whose screen position is
     * within pointHitDistance of the last dot drawn. The start and end markers use the first and
     * last simplified points and are drawn after the dots, even when a dot was skipped.
     */
    private void drawWayPoints(Canvas canvas, MapView mapView, RouteEntry re, BBox viewBox) {
        if ((re.pointsDrawer != null && re.pointsDrawer.ready)) {
            ArrayList<AGeoPoint> path = re.pointsDrawer.pointsForZoom(mapView.getZoomLevel(), mapView.getBaseScale());
            int size = path.size();
            boolean lastDrawnSet = false;

            for (int i = 0; i < size; i++) {
                AGeoPoint p = path.get(i);

                if (viewBox.containsPoint(p)) {
                    mapView.geoPointToScreen(p, screenPoint);

                    /*
					 * Only draw the point if there is no other point drawn before right at that point.
					 */
                    if (!lastDrawnSet || pathRenderer.distance(lastDrawn, screenPoint) > pointHitDistance) {
                        canvas.drawCircle(screenPoint.x, screenPoint.y, pointRadius, fillPaint);
                        lastDrawn.set(screenPoint);
                        lastDrawnSet = true;
                    }
                }

                if (i == 0) {
                    drawEndMarker(canvas, mapView, viewBox, p, this.startMarker);
                }

                if (i == size - 1) {
                    drawEndMarker(canvas, mapView, viewBox, p, this.endMarker);
                }
            }
        }
    }

    /**
     * Returns -1 when no loaded route has that id.
     */
    public int getRouteColor(long routeId) {
        if (routes != null) {
            for (RouteEntry re : routes) {
                if (re.routeId == routeId) {
                    return re.color;
                }
            }
        }

        return -1;
    }

    /**
     * Loads the routes with the given IDs.
     *
     * @return Returns the {@link BBox} of the routes.
     */
    public BBox loadRoutes(final long[] routeIds) {
        if (routeIds == null || routeIds.length == 0) {
            return null;
        }

        synchronized (routes) {
            routes.clear();
            RouteStore rs = RouteStore.getInstance(appContext);
            int paletteIdx = 0;
            RouteEntry re;
            BBox mainBounds = null;
            for (long routeId : routeIds) {
                re = new RouteEntry(paletteColor(paletteIdx++));
                re.routeId = routeId;

                re.points = rs.getPoints(routeId);
                // A route the store returns no points for counts as empty and gets no bounds and
                // no point drawer.
                re.pointCount = re.points != null ? re.points.size() : 0;
                re.trackPoints = rs.getContour(routeId);
                re.bounds = re.pointCount > 0 ? BBox.boundsOfLocations(re.points) : null;

                if (re.pointCount > 0) {
                    re.pointsDrawer = new SimplifiedPathCache();
                    // Runs in the background; onComputed does nothing, so the route shows up on
                    // the first draw after the cache reports ready.
                    re.pointsDrawer.computeAsync(re.points, this);
                } else {
                    re.pointsDrawer = null;
                }

                if (re.trackPoints != null) {
                    re.trackDrawer = new SimplifiedPathCache();
                    re.trackDrawer.computeAsync(re.trackPoints, this);
                } else {
                    re.trackDrawer = null;
                }

                this.routes.add(re);

                if (mainBounds == null) {
                    mainBounds = re.bounds;
                } else {
                    mainBounds.union(re.bounds);
                }
            }

            return mainBounds;
        }
    }

    public void setLineWidth(float lineWidth) {
        this.routePaint.setStrokeWidth(lineWidth);
        updateRadii(lineWidth);
    }

    /**
     * Indices out of range are ignored. Only index 0 also updates the paints and the first loaded
     * route; other indices affect only routes loaded later.
     */
    public void setPaletteColor(int idx, int color) {
        if (idx < 0 || idx >= palette.length) {
            return;
        }

        this.palette[idx] = color;

        if (idx == 0) {
            if (this.routes != null && this.routes.size() > 0) {
                this.routes.get(0).color = color;
            }
            this.routePaint.setColor(color);
            this.fillPaint.setColor(ColorUtil.getComplementaryColorWithAlpha(color, 0xae));
        }
    }

    /**
     * Updates every entry with that id.
     */
    public void setRouteVisible(long routeId, boolean visible) {
        if (this.routes != null) {
            for (RouteEntry re : this.routes) {
                if (re.routeId == routeId) {
                    re.visible = visible;
                }
            }
        }
    }

    @Override
    public void restoreState(Context ctx, Bundle args, String prefix) {
        super.restoreState(ctx, args, prefix);

        String idsKey = routeIdsKey(prefix);
        if (args.containsKey(idsKey)) {
            long[] routeIds = args.getLongArray(idsKey);
            if (routeIds != null && routeIds.length > 0) {
                loadRoutes(routeIds);
            }
        }

        String pKey = pointIdKey(prefix);
        if (args.containsKey(pKey)) {
            AGeoPoint point = args.getParcelable(pKey);
            if (point != null) {
                setSelectedPoint(point);
            }
        }
    }

    @Override
    public void drawBackground(Canvas canvas) {
        final int w = canvas.getWidth(), h = canvas.getHeight();
        final int w2 = w >> 1, h2 = h >> 1;
        final float margin = Math.min(w2, h2) / 8f;
        final int x = Math.min(w, h) >> 2;

        final int oldColor = routePaint.getColor();
        routePaint.setColor(palette[0]);
        canvas.drawLine(margin, h - margin, w2 - x, h2 - x, routePaint);
        canvas.drawLine(w2 - x, h2 - x, w2 + x, h2 + x, routePaint);
        canvas.drawLine(w2 + x, h2 + x, w - margin, margin, routePaint);

        canvas.drawCircle(w2 - x, h2 - x, pointRadius, fillPaint);
        canvas.drawCircle(w2 + x, h2 + x, pointRadius, fillPaint);
        routePaint.setColor(oldColor);
    }

    @Override
    protected void drawContent(Canvas canvas, MapView mapView, Matrix matrix) {
        if (routes != null && routes.size() != 0) {
            mapView.getViewBounds(this.viewBox);

            for (RouteEntry re : routes) {
                if (re.visible) {
                    if (!drawRouteOverlay(canvas, mapView, re, this.viewBox)) {
                        drawRouteLine(canvas, mapView, re, this.viewBox);
                    }
                    drawWayPoints(canvas, mapView, re, this.viewBox);
                }
            }

            drawCurrentPoint(canvas, mapView, viewBox);
        }
    }

    public void setLocation(Location loc) {
        this.location = loc;
    }

    @Override
    public void saveState(Bundle outState, String keyPrefix) {
        super.saveState(outState, keyPrefix);
        long[] routeIds = getRouteIds();
        if (routeIds.length > 0) {
            outState.putLongArray(routeIdsKey(keyPrefix), routeIds);
        }

        if (selectedPoint != null) {
            outState.putParcelable(pointIdKey(keyPrefix), selectedPoint);
        }
    }

    private AGeoPoint selectedPoint;

    /**
     * The label radius is the larger of half the text width and half its height; for a 20x14 label
     * that gives a half width of 10, an offset of 7 and a radius of 10.
     */
    public void setSelectedPoint(AGeoPoint point) {
        this.selectedPoint = point;
        this.label = selectedPoint != null ? getPointLabel(selectedPoint) : null;
        if (label != null) {
            textPaint.getTextBounds(label, 0, label.length(), this.textBounds);
            int halfWidth = this.textBounds.width() >> 1;
            this.labelOffsetY = this.textBounds.height() >> 1;
            this.labelRadius = Math.max(halfWidth, this.labelOffsetY);
        }
    }

    @Override
    public void onComputed(SimplifiedPathCache spc) {
        // nothing to do here
    }

    /**
     * Matches are collected first and removed afterwards, so the list is not changed while it is
     * being iterated; contains compares the boxed routeId values with Long.equals.
     */
    public synchronized void removeRoutes(ArrayList<Long> routeIds) {
        if (routeIds == null || routeIds.size() == 0) {
            return;
        }

        ArrayList<RouteEntry> todel = new ArrayList<RouteEntry>();
        for (RouteEntry re : routes) {
            if (routeIds.contains(re.routeId)) {
                todel.add(re);
            }
        }

        routes.removeAll(todel);
    }

    /**
     * Ids are returned in load order.
     */
    public long[] getRouteIds() {
        long[] ids = new long[routes.size()];
        int i = 0;
        for (RouteEntry re : routes) {
            ids[i++] = re.routeId;
        }
        return ids;
    }

    public int getRouteCount() {
        return routes.size();
    }

    /**
     * Returns false for an id that is not loaded.
     */
    public boolean isRouteVisible(long routeId) {
        if (this.routes != null) {
            for (RouteEntry re : this.routes) {
                if (re.routeId == routeId) {
                    return re.visible;
                }
            }
        }

        return false;
    }
}
