/*
 * Holds an ordered list of geo points and draws them as a polyline, or as a closed, filled polygon
 * in area mode, with a circle on each vertex; measure reports the length or area. Each edit is an
 * EditAction subclass pushed onto an UndoStack, whose start applies the change to points and whose
 * stop reverts it, each then asking the map to redraw through the provider given to setCallback.
 * Dragging spans two methods: handleTap picks the nearest vertex under the finger and sets
 * selectedIndex, then handleLongTouch keeps dragOffsetX and dragOffsetY current and commits a
 * MoveVertexAction on release. drawContent adds that offset to the held vertex and caches each
 * vertex's screen position in screenX and screenY, which AddVertexAction resizes when a point is
 * added.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.BaseLayer;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.GeoMath;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.UndoStack;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collections;

public class MeasureOverlay extends MapBitmapOverlay {

    public enum MeasureType {
        PATH, AREA
    }

    /**
     * formatResult always formats distance; for AREA the area comes first, with the distance, here
     * the perimeter, in parentheses after it.
     */
    public static class MeasureResult {
        double distance;
        double area;
        private FormattedValue unitSettings = new FormattedValue();
        MeasureType type = MeasureType.PATH;

        public String formatResult(Context ctx) {
            String result = UnitFormatter.formatDistanceDefault(distance, unitSettings).toDisplayString(ctx);
            switch (type) {
                case AREA:
                    result = new StringBuilder(UnitFormatter.formatArea(area)).append(" (").append(result).append(")").toString();
                    break;
            }
            return result;
        }
    }

    private ArrayList<AGeoPoint> points = new ArrayList<>();
    private Paint linePaint = new Paint();
    private Paint outlinePaint = new Paint();
    private Paint areaPaint = new Paint();
    private Paint vertexPaint = new Paint();
    private Paint vertexOutlinePaint = new Paint();
    private float vertexRadius;
    private RouteOverlay.MapViewProvider mapProvider;
    // More or less reusable objects...
    private PointF tmpPoint = new PointF();
    private MeasureType measureType = MeasureType.PATH;
    private Path path = new Path();
    private BBox tmpBBox = new BBox();
    private AGeoPoint tmpGeoPoint = new AGeoPoint();
    /**
     * Half the side, in pixels, of the square hit box that handleTap puts around each vertex.
     */
    private final int touchRadius;
    private GeoPointDistanceComparator proximityComparator = new GeoPointDistanceComparator();
    private GeoMath distanceCalculator = new GeoMath();
    private int dragStartX;
    private int dragStartY;
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * -1 means no vertex is held, and handleLongTouch then ignores every event.
     */
    private int selectedIndex = -1;
    private boolean dragging;
    private int drawOffset;
    private int colorRed1;
    private int colorRed2;
    /**
     * Screen positions written by drawContent and read back to draw the vertices; their length
     * must cover the point count, which AddVertexAction.start keeps in step.
     */
    private float[] screenX;
    private float[] screenY;
    private AGeoPoint selectedPoint;
    private UndoStack undoStack;

    public MeasureOverlay(Context ctx, ImageView imageView) {
        super(ctx, imageView);

        Resources res = ctx.getResources();
        int green1 = res.getColor(R.color.mc_green1);
        colorRed1 = res.getColor(R.color.mc_red1);
        colorRed2 = res.getColor(R.color.mc_red2);
        drawOffset >>= 1;
        vertexRadius = ctx.getResources().getDimensionPixelSize(R.dimen.dp9);
        float linesSize = res.getDimension(R.dimen.dp2);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(green1);
        linePaint.setStrokeWidth(linesSize);

        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0xff6666cc);
        // Two pixels wider than linePaint and drawn first, so a one-pixel border shows on each
        // side of the line.
        outlinePaint.setStrokeWidth(linesSize + 2);

        areaPaint.setAntiAlias(true);
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(0x336666cc);

        vertexPaint.setAntiAlias(true);
        vertexPaint.setStyle(Paint.Style.STROKE);
        vertexPaint.setColor(colorRed1);
        vertexPaint.setStrokeWidth(linesSize);

        // The copy keeps vertexPaint's anti-aliasing and stroke style; only color and width
        // change, giving each vertex circle the same kind of border.
        vertexOutlinePaint = new Paint(vertexPaint);
        vertexOutlinePaint.setColor(0x88000000);
        vertexOutlinePaint.setStrokeWidth(linesSize + 2);

        touchRadius = res.getDimensionPixelSize(R.dimen.dip24);

        undoStack = new UndoStack(ctx.getString(R.string.undo), ctx.getString(R.string.redo));
    }

    private void drawVertex(Canvas canvas, float x, float y, float vertexRadius) {
        // The outline circle goes first so the colored ring is drawn over it.
        canvas.drawCircle(x, y, vertexRadius, vertexOutlinePaint);
        canvas.drawCircle(x, y, vertexRadius, vertexPaint);
    }

    /**
     * Fills res in place, or a new result when null. In AREA mode fewer than three points give
     * zero for both values; otherwise distance is the perimeter, the track length plus the closing
     * leg from the last point back to the first, so for A, B, C it is AB + BC + CA. In PATH mode
     * fewer than two points give zero and area is always zero.
     */
    public MeasureResult measure(MeasureResult res) {
        if (res == null) {
            res = new MeasureResult();
        }
        int cnt = points.size();

        switch (measureType) {
            case AREA:
                res.type = MeasureType.AREA;
                if (cnt < 3) {
                    res.area = 0d;
                    res.distance = 0d;
                } else {
                    res.area = distanceCalculator.polygonArea(points);
                    double pl = GeoUtils.trackLength(points);
                    res.distance = pl + GeoUtils.calcDistance(points.get(cnt - 1), points.get(0));
                }
                break;
            case PATH:
            default:
                res.type = MeasureType.PATH;
                res.distance = (cnt < 2) ? 0d : GeoUtils.trackLength(points);
                res.area = 0d;
                break;
        }

        return res;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.measure);
    }

    @Override
    protected void drawContent(Canvas canvas, MapView mapView, Matrix matrix) {
        int cnt = points.size();
        if (cnt >= 1) {
            toScreen(mapView, points.get(0), matrix, tmpPoint);
            // The held vertex is drawn shifted by the drag offset, so it follows the finger before
            // the move is committed.
            if (selectedIndex == 0) {
                tmpPoint.x += dragOffsetX;
                tmpPoint.y += dragOffsetY;
            }
            screenX[0] = tmpPoint.x;
            screenY[0] = tmpPoint.y;

            // A single point gets no path, only its vertex circle.
            if (cnt > 1) {
                path.reset();
                path.moveTo(tmpPoint.x, tmpPoint.y);
                for (int i = 1; i < cnt; i++) {
                    toScreen(mapView, points.get(i), matrix, tmpPoint);
                    if (selectedIndex == i) {
                        tmpPoint.x = tmpPoint.x + dragOffsetX;
                        tmpPoint.y = tmpPoint.y + dragOffsetY;
                    }
                    path.lineTo(tmpPoint.x, tmpPoint.y);
                    screenX[i] = tmpPoint.x;
                    screenY[i] = tmpPoint.y;
                }

                if (measureType == MeasureType.AREA) {
                    // Closing adds the leg back to the first point, so the fill and the outline
                    // cover the whole polygon.
                    path.close();
                    canvas.drawPath(path, areaPaint);
                }
                canvas.drawPath(path, outlinePaint);
                canvas.drawPath(path, linePaint);
            }

            // Vertices go last so they sit on top of the lines, using the positions cached in the
            // loop above.
            for (int i = 0; i < cnt; i++) {
                drawVertex(canvas, screenX[i], screenY[i], vertexRadius);
            }
        }
    }

    public void setCallback(RouteOverlay.MapViewProvider callback) {
        mapProvider = callback;
    }

    public void addPoint(MapView mapView, AGeoPoint point) {
        undoStack.push(new AddVertexAction(mapView, point));
    }

    public boolean canUndo() {
        return undoStack.canUndo();
    }

    public boolean canRedo() {
        return undoStack.canRedo();
    }

    public boolean undo() {
        return undoStack.undo();
    }

    public boolean redo() {
        return undoStack.redo();
    }

    public boolean handleTap(float x, float y, MapView mapView) {
        // Only points inside the current view bounds are candidates, and they are sorted by
        // distance from the tapped geo position, so when hit boxes overlap the nearest vertex
        // wins.
        if (points == null || points.isEmpty()) return false;

        mapView.getViewBounds(tmpBBox);

        ArrayList<AGeoPoint> candidates = new ArrayList<>();
        for (AGeoPoint gp : points) {
            if (tmpBBox.containsPoint(gp)) {
                candidates.add(gp);
            }
        }

        mapView.screenToGeo(x, y, tmpGeoPoint);
        proximityComparator.originLat = tmpGeoPoint.getLatitude();
        proximityComparator.originLon = tmpGeoPoint.getLongitude();
        Collections.sort(candidates, proximityComparator);

        final int size = candidates.size();

        for (int i = 0; i < size; i++) {
            AGeoPoint gp = candidates.get(i);
            mapView.geoPointToScreen(gp, tmpPoint);
            // A zero-size rectangle at the vertex, inset by -touchRadius, becomes a square 2 *
            // touchRadius wide centred on it; with a touchRadius of 24 pixels, a tap 20 pixels
            // right and 10 up still hits.
            RectF r = new RectF(tmpPoint.x, tmpPoint.y, tmpPoint.x, tmpPoint.y);
            r.inset(-touchRadius, -touchRadius);

            if (r.contains(x, y)) {
                // indexOf returns the first equal point, so of two equal vertices the earlier one
                // is selected.
                selectedIndex = points.indexOf(gp);
                dragStartX = (int) x;
                dragStartY = (int) y;
                selectedPoint = gp;
                dragging = true;
                setImageVisible(true);
                drawTo(mapView, dragStartX, dragStartY);
                mapView.invalidate();
                return true;
            }
        }

        // A miss drops any selection, so handleLongTouch lets later events pass.
        selectedIndex = -1;
        return false;
    }

    public boolean handleLongTouch(MotionEvent me, MapView mapView) {
        if (selectedIndex == -1) return false;

        switch (me.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from where handleTap grabbed the vertex, not from the
                // previous move event.
                dragOffsetX = (int) me.getX() - dragStartX;
                dragOffsetY = (int) me.getY() - dragStartY;
                mapView.invalidate();
                drawTo(mapView, dragStartX + dragOffsetX, dragStartY + dragOffsetY);
                break;
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // The new location is the old point's current screen position plus the finger's
                // travel, converted back to geo; copyExtrasFrom carries the old point's extra data
                // over.
                AGeoPoint oldLoc = points.get(selectedIndex);
                PointF offsetPoint = new PointF();
                mapView.geoPointToScreen(oldLoc, offsetPoint);
                offsetPoint.x += dragOffsetX;
                offsetPoint.y += dragOffsetY;

                AGeoPoint newLoc = mapView.screenToGeo(offsetPoint.x, offsetPoint.y, null);
                newLoc.copyExtrasFrom(oldLoc);

                int index = selectedIndex;
                // Selection and offsets are cleared before the push, so drawContent does not shift
                // the vertex's new position by the finished drag.
                selectedIndex = -1;
                dragStartX = dragStartY = dragOffsetX = dragOffsetY = 0;
                selectedPoint = newLoc;
                undoStack.push(new MoveVertexAction(mapView, index, newLoc));

                dragging = false;
                setImageVisible(false);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Abstract base-class for different actions for adding/moving/removing of points.
     */
    private abstract class EditAction extends BaseLayer {

        private final RectF visibleRect;
        private PointF tmpPoint = new PointF();

        private EditAction(MapView mapView) {
            // Only points more than 64 pixels below the top and above the bottom of the map view,
            // sized when the action is built, count as visible.
            final int insetHeight = 64;
            visibleRect = new RectF(0, insetHeight, mapView.getWidth(), mapView.getHeight() - insetHeight);
        }

        protected void centerIfHidden(AGeoPoint newCenter) {
            MapView mapView = getMapView();

            // check, if point can be seen on screen
            mapView.geoPointToScreen(newCenter, tmpPoint);
            if (!visibleRect.contains(tmpPoint.x, tmpPoint.y)) {
                // if not, center map to that point
                mapView.setMapCenter(newCenter);
            }
        }

        protected MapView getMapView() {
            // Throws when setCallback was never called, so every action depends on the callback.
            if (mapProvider != null) return mapProvider.getMapView();

            throw new IllegalStateException("No callback set!!");
        }

        protected void notifyChanged() {
            getMapView().requestRedraw();
        }
    }

    private class AddVertexAction extends EditAction {

        private final AGeoPoint point;

        private AddVertexAction(MapView mapView, AGeoPoint newPoint) {
            super(mapView);
            this.point = newPoint;
        }

        @Override
        public void start() {
            // Locks the list while it grows and screen arrays sized to the new count are
            // allocated, so drawContent can index every point.
            synchronized (points) {
                points.add(point);
                // init new float arrays for cached screen coordinates
                int s = points.size();
                screenX = new float[s];
                screenY = new float[s];
            }

            notifyChanged();
        }

        @Override
        public void stop() {
            // The count is taken before removal, so the new last point sits at cnt - 2; with three
            // points, undoing the third recenters on the second if it is off screen.
            int cnt = points.size();
            synchronized (points) {
                points.remove(point);
            }
            if (cnt > 1) {
                centerIfHidden(points.get(cnt - 2));
            }
            notifyChanged();
        }

        @Override
        public void reset() {
            // Adds the point back and centers on it when it is off screen.
            points.add(point);
            centerIfHidden(point);
            notifyChanged();
        }
    }

    private class MoveVertexAction extends EditAction {

        private final AGeoPoint point;
        private final int index;
        private AGeoPoint removedPoint;

        private MoveVertexAction(MapView mapView, int index, AGeoPoint point) {
            super(mapView);
            this.index = index;
            this.point = point;
        }

        @Override
        public void start() {
            // Inserting at index pushes the old vertex to index + 1, which is then removed and
            // kept for stop: with [A, B, C] and index 1, the list goes to [A, B', B, C] and then
            // [A, B', C].
            points.add(index, point);
            removedPoint = points.remove(index + 1);
            notifyChanged();
        }

        @Override
        public void stop() {
            // The same two steps put the removed vertex back, so [A, B', C] becomes [A, B, C]
            // again.
            points.add(index, removedPoint);
            points.remove(index + 1);
            notifyChanged();
        }

        @Override
        public String getName() {
            return context.getString(R.string.move);
        }
    }
}
