/*
 * Draws an ordered list of geo points as a line with numbered, labelled markers on the map and,
 * when editable, lets the user add, select, drag, delete, reverse and clear points. Every edit is
 * wrapped in a RouteAction subclass and pushed onto an UndoStack. Each action's start changes the
 * route list and the cached routeLength, and its stop reverses that change. A tap selects the
 * nearest marker within a hit slop, a long touch drags it by a screen offset that drawing applies
 * until release, and a plain map touch appends a point. A simplified copy of a route can be
 * supplied through setRoute; once its cache reports completion, the detailed segments are no
 * longer drawn.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.miberen.mapapp.labels.LabelPlacer;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Vector2;
import com.miberen.mapapp.util.BaseLayer;
import com.miberen.mapapp.util.GeoMath;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.GeometryUtils;
import com.miberen.mapapp.util.LifecycleCallback;
import com.miberen.mapapp.util.SimplifiedPathCache;
import com.miberen.mapapp.util.UndoStack;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Map overlay that draws a route as an ordered list of points (AGeoPoints) and lets the user edit it.
 */
public class RouteOverlay extends MapBitmapOverlay implements SimplifiedPathCache.Callback {

    private final Paint linePaint = new Paint();
    private final Paint markerPaint = new Paint();
    private final TextPaint labelPaint = new TextPaint();
    private final Paint labelBackgroundPaint = new Paint();
    private final GeometryUtils routeRenderer = new GeometryUtils();
    private final Context appContext;
    private final int markerColor;
    private final int markerSelectedColor;
    private final float maxLabelWidth;
    private final Paint lineHaloPaint;
    private final int labelPadding;
    private final UndoStack undoRedo;
    private final float markerRadius;
    private final float strokeWidth;
    private final Paint markerHaloPaint;
    /**
     * Half the side of the square around a marker's screen position in which a tap selects that
     * marker.
     */
    private final int hitSlop;
    private final int labelDistance;
    /**
     * The live point list. Actions mutate or replace it, and replaceRoute installs the caller's
     * list object itself.
     */
    private ArrayList<AGeoPoint> route = new ArrayList<AGeoPoint>();
    /**
     * Stays -1 until replaceRoute supplies an id.
     */
    private long routeId = -1;
    private boolean editable;
    /**
     * Scratch objects reused on every draw and tap so that no new objects are needed per frame.
     */
    private PointF screenPoint = new PointF();
    private AGeoPoint geoPoint = new AGeoPoint();
    /**
     * Index of the point being dragged, or -1 when none. It is set by handleTap and cleared when
     * the long-touch gesture ends.
     */
    private int selectedIndex = -1;
    private boolean dragging;
    private int touchStartX;
    private int touchStartY;
    /**
     * Screen-pixel offset of the finger from where the drag started, added to the dragged point's
     * position when drawing.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private final LabelPlacer labelAligner = new LabelPlacer();
    /**
     * The highlighted point. It is kept after a drag ends and is used by deleteSelectedPoint;
     * because it is compared with equals, any equal point in the route is highlighted too.
     */
    private AGeoPoint selectedPoint;
    private PointF segmentStartPoint, segmentEndPoint;
    private double routeLength;
    private BBox viewBox = new BBox();
    private MapViewProvider mapViewProvider;
    /**
     * routeSimplified records that a simplified copy was requested; drawRouteLine turns false once
     * that copy is computed, which hides the detailed segments.
     */
    private boolean routeSimplified;
    private boolean drawRouteLine = true;
    private ArrayList<AGeoPoint> lastRoute;
    /**
     * Remembered from the latest drawContent so that onComputed can request a redraw.
     */
    private MapView mapView;

    public RouteOverlay(Context ctx, ImageView overlayView, boolean editable) {
        super(ctx, overlayView);
        segmentStartPoint = new PointF();
        segmentEndPoint = new PointF();

        this.appContext = ctx.getApplicationContext();
        this.editable = editable;

        Resources res = ctx.getResources();

        int markerLabelBackground = -2004318072;

        int lineColor = res.getColor(R.color.mc_green1);
        markerColor = res.getColor(R.color.mc_red1);
        markerSelectedColor = res.getColor(R.color.mc_red2);
        maxLabelWidth = res.getDimension(R.dimen.overlay_route_max_textwidth);

        linePaint.setColor(lineColor);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        strokeWidth = res.getDimension(R.dimen.dp2);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        // The halo paints copy the line and marker paints but are 2 pixels wider. Each shape is
        // drawn with its halo first, so the colored stroke sits on top of the halo.
        lineHaloPaint = new Paint(linePaint);
        lineHaloPaint.setColor(-0x78000000);
        lineHaloPaint.setStrokeWidth(strokeWidth + 2);

        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(markerColor);
        markerPaint.setStrokeWidth(strokeWidth);

        markerHaloPaint = new Paint(markerPaint);
        markerHaloPaint.setColor(-0x78000000);
        markerHaloPaint.setStrokeWidth(strokeWidth + 2);

        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        labelBackgroundPaint.setColor(markerLabelBackground);

        labelPadding = res.getDimensionPixelOffset(R.dimen.dip3);

        labelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.overlay_text_size));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(-0x111101);

        markerRadius = res.getDimensionPixelSize(R.dimen.dp9);
        // Labels sit this far from a marker's center: its radius plus a small gap.
        labelDistance = (int) (markerRadius + res.getDimensionPixelSize(R.dimen.dp3));

        hitSlop = res.getDimensionPixelSize(R.dimen.dip24);

        undoRedo = new UndoStack(ctx.getString(R.string.undo), ctx.getString(R.string.redo));
    }

    private String labelFor(AGeoPoint point, int index) {
        // Numbers are one-based. For index 0 with a "label" extra of "Hut" the text is "1: Hut",
        // shortened with an ellipsis to maxLabelWidth; a point without the extra gets just "1",
        // unshortened.
        StringBuilder label = new StringBuilder(Integer.toString(index + 1));
        String extraLabel = point.getExtra("label");
        if (extraLabel != null) {
            label.append(": ");
            label.append(extraLabel);
            label = new StringBuilder(TextUtils.ellipsize(label.toString(), labelPaint, maxLabelWidth, TextUtils.TruncateAt.END));
        }
        return label.toString();
    }

    private void layoutLabel(int labelSide, String labelText, Point offset, Rect labelBounds) {
        // getTextBounds returns a box relative to the text origin, with its top negative above the
        // baseline, so centerY is used to center the label vertically on the marker.
        labelPaint.getTextBounds(labelText, 0, labelText.length(), labelBounds);
        int labelWidth = labelBounds.width();
        int labelHeight = labelBounds.height();
        int halfLabelWidth = labelWidth >> 1;
        int halfLabelHeight = labelHeight >> 1;
        // offset and labelBounds are relative to the marker
        switch (labelSide) {
            case 16: // left of the marker
                offset.x = -(halfLabelWidth + labelDistance);
                offset.y = -labelBounds.centerY();
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                labelBounds.offset(offset.x - labelBounds.width(), offset.y);
                break;
            case 4: // right of the marker
                offset.x = halfLabelWidth + labelDistance;
                offset.y = -labelBounds.centerY();
                labelPaint.setTextAlign(Paint.Align.LEFT);
                labelBounds.offset(offset.x, offset.y);
                break;
            case 2: // above the marker
                offset.x = 0;
                offset.y = -(labelDistance + halfLabelHeight);
                labelPaint.setTextAlign(Paint.Align.CENTER);
                labelBounds.offset(-halfLabelWidth, offset.y);
                break;
            default:
                offset.x = 0;
                // Below the marker, the baseline is also pushed down by the full label height,
                // since text is drawn upward from its baseline.
                offset.y = labelHeight + labelDistance + halfLabelHeight;
                labelPaint.setTextAlign(Paint.Align.CENTER);
                labelBounds.offset(-halfLabelWidth, offset.y);
                break;
        }
    }

    private void drawMarker(Canvas canvas, float x, float y, float r) {
        canvas.drawCircle(x, y, r, markerHaloPaint);
        canvas.drawCircle(x, y, r, markerPaint);
    }

    private void drawSegments(Canvas canvas, MapView mapView, BBox viewBox, Matrix mapMatrix) {
        int last = route.size();
        // Fewer than two points give no segment to draw.
        if (last < 2) return;

        // Starts true because the first point's screen position is already computed. It turns
        // false after a segment is clipped away, so the next visible segment projects its start
        // again instead of reusing a stale end point.
        boolean prevInBounds = true;
        AGeoPoint prevPoint = route.get(0);
        toScreen(mapView, prevPoint, mapMatrix, segmentStartPoint);
        // The dragged point is drawn at the finger by shifting its screen coordinates; the route
        // itself only changes when the drag ends.
        if (selectedIndex == 0) {
            segmentStartPoint.x += dragOffsetX;
            segmentStartPoint.y += dragOffsetY;
        }

        for (int i = 1; i < last; i++) {
            AGeoPoint curr = route.get(i);
            if (segmentClipper.clipSegment(prevPoint, curr, viewBox)) {
                if (!prevInBounds) toScreen(mapView, prevPoint, mapMatrix, segmentStartPoint);
                toScreen(mapView, curr, mapMatrix, segmentEndPoint);

                if (i == selectedIndex) {
                    segmentEndPoint.x += dragOffsetX;
                    segmentEndPoint.y += dragOffsetY;
                }

                canvas.drawLine(segmentStartPoint.x, segmentStartPoint.y, segmentEndPoint.x, segmentEndPoint.y, lineHaloPaint);
                canvas.drawLine(segmentStartPoint.x, segmentStartPoint.y, segmentEndPoint.x, segmentEndPoint.y, linePaint);
                // The end point becomes the next segment's start, which saves one projection per
                // segment.
                segmentStartPoint.x = segmentEndPoint.x;
                segmentStartPoint.y = segmentEndPoint.y;
                prevInBounds = true;
            } else {
                prevInBounds = false;
            }
            prevPoint = curr;
        }
    }

    private void pushAction(LifecycleCallback action) {
        this.undoRedo.push(action);
    }

    private Vector2 prevAnchor = new Vector2(), nextAnchor = new Vector2();
    private PointF nextScreenPoint = new PointF();
    private Point labelOffset = new Point();
    private Rect labelBounds = new Rect();

    /**
     * Render markers for each vertex of the route.
     *
     * @param canvas    The Canvas to draw on.
     * @param mapView   The MapView reference.
     * @param mapMatrix The current map matrix.
     */
    private void drawMarkers(Canvas canvas, MapView mapView, Matrix mapMatrix) {
        int last = route.size();
        if (last < 1) return;

        PointF prevScreenPt = null;
        for (int i = 0; i < last; i++) {
            AGeoPoint p = route.get(i);

            toScreen(mapView, p, mapMatrix, screenPoint);
            // The dragged marker is drawn one pixel larger at its shifted position, and without a
            // label.
            if (i == selectedIndex) {
                markerPaint.setColor(markerSelectedColor);
                drawMarker(canvas, screenPoint.x + dragOffsetX, screenPoint.y + dragOffsetY, markerRadius + 1);
            } else {
                // A highlighted point gets the selected color and a bold label; every other marker
                // resets both, because the paints are shared across markers.
                if (selectedPoint != null && selectedPoint.equals(p)) {
                    markerPaint.setColor(markerSelectedColor);
                    labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    markerPaint.setColor(markerColor);
                    labelPaint.setTypeface(Typeface.DEFAULT);
                }
                drawMarker(canvas, screenPoint.x, screenPoint.y, markerRadius);

                // draw label
                String labelText = labelFor(p, i);
                boolean hasNext = false;
                // The last point has no next neighbour.
                if (last > 1 && i < last - 1) {
                    mapView.geoPointToScreen(route.get(i + 1), nextScreenPoint);
                    nextAnchor.set(nextScreenPoint.x, nextScreenPoint.y);
                    hasNext = true;
                }
                // The label side is chosen from the marker's screen position and those of its
                // neighbours, with null passed for a neighbour missing at either end of the route.
                int labelPos = labelAligner.getLabelSide(screenPoint, prevScreenPt != null ? prevAnchor.set(prevScreenPt.x, prevScreenPt.y) : null, hasNext ? nextAnchor : null);
                layoutLabel(labelPos, labelText, labelOffset, labelBounds);
                // layoutLabel gives bounds relative to the marker. Here they are moved to screen
                // position, grown by the padding for the background, then shrunk back so
                // labelBounds again holds only the text box.
                labelBounds.offset((int) screenPoint.x, (int) screenPoint.y);
                labelBounds.inset(-labelPadding, -labelPadding);
                canvas.drawRect(labelBounds, labelBackgroundPaint);
                labelBounds.inset(labelPadding, labelPadding);
                canvas.drawText(labelText, screenPoint.x + labelOffset.x, screenPoint.y + labelOffset.y, labelPaint);
            }

            // Holds the unshifted screen position of the previous point for the next label's side
            // choice; it is allocated once per call.
            if (prevScreenPt == null) prevScreenPt = new PointF();
            prevScreenPt.set(screenPoint);
        }
    }

    private GeoMath geoDistance = new GeoMath();

    private GeoPointDistanceComparator getProximityComparator() {
        // One comparator is created on first use and reused; handleTap sets its origin before each
        // sort.
        if (proxComparator == null) proxComparator = new GeoPointDistanceComparator();
        return proxComparator;
    }

    private GeoPointDistanceComparator proxComparator;

    private void updateRouteLength() {
        // Recomputes over all points; it is used where an edit changes more than the last segment.
        this.routeLength = GeoUtils.trackLength(this.route);
    }

    /**
     * Drops the simplified route, so the full route line is drawn again.
     */
    public void clearRoute() {
        setRoute(null);
    }

    private GeoUtils segmentClipper = new GeoUtils();

    @Override
    public void drawBackground(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int w2 = w >> 1;
        int h2 = h >> 1;
        int halfShortSide = Math.min(w2, h2);

        // Draws a sample diagonal from bottom-left to top-right, inset from the corners by an
        // eighth of half the shorter side plus the marker radius. For a 96×64 canvas with
        // markerRadius 9, halfShortSide is 32 and inset is 4 + 9 = 13; since 36 < 64, both end
        // markers are drawn.
        float inset = halfShortSide / 8f;
        inset += markerRadius;

        canvas.drawLine(inset, h - inset, w - inset, inset, lineHaloPaint);
        canvas.drawLine(inset, h - inset, w - inset, inset, linePaint);

        // The end markers are left out when the canvas cannot fit four marker radii across its
        // shorter side.
        if (markerRadius * 4 < Math.min(w, h)) {
            drawMarker(canvas, inset, h - inset, markerRadius);
            drawMarker(canvas, w - inset, inset, markerRadius);
        }
    }

    private SimplifiedPathCache routeSimplifier = new SimplifiedPathCache();

    /**
     * Draws the route.
     *
     * @param canvas    Canvas to draw on
     * @param mapView   The map view.
     * @param mapMatrix Projection matrix
     */
    @Override
    protected void drawContent(Canvas canvas, MapView mapView, Matrix mapMatrix) {
        this.mapView = mapView;
        // An empty route draws nothing: no line, no simplified copy and no markers.
        if (route.size() == 0) return;

        mapView.getViewBounds(viewBox);
        // The detailed line is drawn until a simplified copy is ready. Markers are drawn in both
        // cases and last, so they sit on top of the line.
        if (drawRouteLine) {
            drawSegments(canvas, mapView, viewBox, mapMatrix);
        }
        if (routeSimplified && routeSimplifier.ready) {
            // The simplified point list is picked for the current zoom level and base scale.
            ArrayList<AGeoPoint> sRoute = routeSimplifier.pointsForZoom(mapView.getZoomLevel(), mapView.getBaseScale());
            routeRenderer.drawTrack(canvas, mapView, viewBox, sRoute, linePaint, lineHaloPaint);
        }
        drawMarkers(canvas, mapView, mapMatrix);
    }

    interface MapViewProvider {
        MapView getMapView();
    }

    public void setMapViewProvider(MapViewProvider mapViewProvider) {
        this.mapViewProvider = mapViewProvider;
    }

    void addPoint(MapView mapView, AGeoPoint geoPoint) {
        // The point is only recorded as an AddRoutePointAction here; appending it to the list and
        // updating the length happen in that action's start.
        pushAction(new AddRoutePointAction(mapView, geoPoint));
    }

    @Override
    public void onComputed(SimplifiedPathCache cache) {
        // a new simplified route came. Don't draw the detailed one anymore.
        drawRouteLine = false;
        // Redraws through the MapView remembered from the last drawContent.
        mapView.requestRedraw();
    }

    public void setRoute(ArrayList<AGeoPoint> route) {
        if (route != null) {
            // Starts a background simplification with this overlay as the callback. drawRouteLine
            // is left as it is until onComputed clears it, so the detailed line keeps showing in
            // the meantime.
            routeSimplifier.computeAsync(route, this);
            lastRoute = route;
            routeSimplified = true;
        } else {
            // Null drops the simplified copy and brings back the detailed line.
            lastRoute = null;
            routeSimplified = false;
            drawRouteLine = true;
        }
    }

    /**
     * Sets the route points and their id.
     *
     * @param newRoute the new route
     * @param newId    the route id
     */
    public void replaceRoute(ArrayList<AGeoPoint> newRoute, long newId) {
        // Locks the new list while taking it over; ReverseRouteAction locks the same list object
        // while reversing it. The list is kept, not copied, and the length is recomputed from it.
        synchronized (newRoute) {
            this.route = newRoute;
            this.routeId = newId;
            routeLength = GeoUtils.trackLength(newRoute);
        }
    }

    @Override
    public boolean handleTap(float x, float y, MapView mapView) {
        // Only points inside the visible bounds are candidates. They are sorted by geographic
        // distance from the tapped position, so when markers overlap, the nearest one whose hit
        // square contains the tap wins.
        if (editable) {
            mapView.getViewBounds(viewBox);
            RectF hitRect;
            ArrayList<AGeoPoint> list = new ArrayList<AGeoPoint>();
            int size = route.size();
            for (int i = 0; i < size; i++) {
                AGeoPoint p = route.get(i);
                if (viewBox.containsPoint(p)) list.add(p);
            }
            mapView.screenToGeo(x, y, geoPoint);
            // compare by proximity to geopoint
            GeoPointDistanceComparator proxComparator = getProximityComparator();
            proxComparator.originLat = geoPoint.getLatitude();
            proxComparator.originLon = geoPoint.getLongitude();
            Collections.sort(list, proxComparator);
            size = list.size();
            for (int i = 0; i < size; i++) {
                AGeoPoint p = list.get(i);
                mapView.geoPointToScreen(p, screenPoint);
                // A zero-size rect at the marker, inset by -hitSlop, becomes a square twice
                // hitSlop wide, centered on the marker.
                hitRect = new RectF(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y);
                hitRect.inset(-hitSlop, -hitSlop);
                if (hitRect.contains(x, y)) {
                    // indexOf finds the first point equal to p, so with duplicate points the
                    // earliest one is dragged.
                    selectedIndex = route.indexOf(p);
                    touchStartX = (int) x;
                    touchStartY = (int) y;
                    this.selectedPoint = p;
                    this.dragging = true;
                    setImageVisible(true);
                    drawTo(mapView, touchStartX, touchStartY);
                    mapView.invalidate();
                    return true;
                }
            }
            // A tap on no marker clears the drag index but leaves selectedPoint highlighted.
            selectedIndex = -1;
        }
        return false;
    }

    @Override
    public boolean handleTouchOnMap(MotionEvent event, MapView mapView) {
        if (editable) {
            // The touch position becomes a new geo point that is appended through the undo stack.
            AGeoPoint p = mapView.screenToGeo(event.getX(), event.getY(), null);
            addPoint(mapView, p);
            return true;
        }
        return false;
    }

    public boolean deleteSelectedPoint(MapView mapView) {
        // Only a highlighted point that is still in the route can be deleted; after a clear or
        // another edit, it may no longer be in the route.
        if (selectedPoint != null && route.contains(selectedPoint)) {
            pushAction(new DeleteRoutePointAction(mapView, selectedPoint));
            return true;
        } else return false;
    }

    public void reverseRouteUndoable(MapView mapView) {
        pushAction(new ReverseRouteAction(mapView));
    }

    public boolean hasSelectedPoint() {
        return selectedPoint != null && route.contains(selectedPoint);
    }

    @Override
    public boolean handleLongTouch(MotionEvent event, MapView mapView) {
        if (editable) {
            // Dragging only happens after handleTap has selected a point; ACTION_DOWN is consumed
            // without any change.
            if (selectedIndex != -1) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // attach marker
                        dragOffsetX = (int) event.getX() - touchStartX;
                        dragOffsetY = (int) event.getY() - touchStartY;
                        mapView.invalidate();
                        drawTo(mapView, touchStartX + dragOffsetX, touchStartY + dragOffsetY);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The new position is the old point's screen position plus the drag
                        // offset, converted back to geo coordinates. Extras such as the label are
                        // copied, so the moved point keeps them.
                        AGeoPoint oldGP = route.get(selectedIndex);
                        PointF invalidatePt = new PointF();
                        mapView.geoPointToScreen(oldGP, invalidatePt);
                        invalidatePt.x += dragOffsetX;
                        invalidatePt.y += dragOffsetY;
                        AGeoPoint newPos = mapView.screenToGeo(invalidatePt.x, invalidatePt.y, null);
                        newPos.copyExtrasFrom(oldGP);
                        int oldIdx = selectedIndex;
                        // Drag state is cleared so later draws add no offset, and selectedPoint
                        // becomes the new point so that it stays highlighted.
                        selectedIndex = -1;
                        dragOffsetX = dragOffsetY = touchStartX = touchStartY = 0;
                        this.selectedPoint = newPos;
                        pushAction(new MoveRoutePointAction(mapView, oldIdx, newPos));
                        this.dragging = false;
                        setImageVisible(false);
                        return true;
                }
            }
        }
        return false;
    }

    public double getRouteLength() {
        return routeLength;
    }

    public void clearRouteUndoable(MapView mapView) {
        pushAction(new ClearRouteAction(mapView));
    }

    public ArrayList<AGeoPoint> getRoute() {
        return route;
    }

    public int getRouteSize() {
        return route.size();
    }

    public boolean canUndo() {
        return undoRedo.canUndo();
    }

    public boolean canRedo() {
        return undoRedo.canRedo();
    }

    public boolean undo() {
        return undoRedo.undo();
    }

    public boolean redo() {
        return undoRedo.redo();
    }

    public boolean hasAnyHistory() {
        return undoRedo.hasHistory();
    }

    /**
     * Base action for any undo/redo actions on a route.
     */
    private abstract class RouteAction extends BaseLayer {

        private PointF tmpPoint = new PointF();
        private final RectF visibleBounds;

        protected RouteAction(MapView mapView) {
            super();
            // The visible bounds are fixed from the MapView's size when the action is built,
            // leaving out a 64-pixel band at the top and bottom.
            visibleBounds = new RectF(0, 64, mapView.getWidth(), mapView.getHeight() - 64);
        }

        void scrollTo(AGeoPoint pt) {
            MapView mapView = getMapView();
            mapView.geoPointToScreen(pt, tmpPoint);
            // The map is recentered only when the point lies outside those bounds, so a point
            // already in view does not move the map.
            if (!visibleBounds.contains(tmpPoint.x, tmpPoint.y)) {
                mapView.setMapCenter(pt);
            }
        }

        protected MapView getMapView() {
            // Actions get the MapView from the provider when they run rather than keeping the one
            // passed in, so setMapViewProvider must be called before any action runs.
            if (mapViewProvider == null) {
                throw new IllegalStateException("No callback set!!");
            }
            return mapViewProvider.getMapView();
        }

        protected void refreshMap() {
            getMapView().requestRedraw();
        }
    }

    /**
     * Add a point with undo/redo.
     */
    class AddRoutePointAction extends RouteAction {

        private AGeoPoint pt;

        /**
         * @param mapView The map view.
         * @param pt      The point to add.
         */
        AddRoutePointAction(MapView mapView, AGeoPoint pt) {
            super(mapView);
            this.pt = pt;
        }

        private void addToRoute() {
            // Adds only the new last segment to the length instead of recomputing the whole track.
            route.add(pt);
            int size = route.size();
            if (size > 1) {
                routeLength += geoDistance.distanceBetween(pt, route.get(size - 2));
            }
        }

        @Override
        public void start() {
            addToRoute();
            refreshMap();
        }

        @Override
        public void stop() {
            int size = route.size();
            // Undo runs last in, first out, so the added point is the last one; an equal point
            // earlier in the route (a loop back to its start) stays.
            route.remove(size - 1);
            // size is the count before removal, so the new last point is at size - 2. With a
            // single point, the route becomes empty and the length zero.
            if (size > 1) {
                AGeoPoint newLastPoint = route.get(size - 2);
                routeLength -= geoDistance.distanceBetween(pt, newLastPoint);
                scrollTo(newLastPoint);
            } else {
                routeLength = 0;
            }
            refreshMap();
        }

        @Override
        public void reset() {
            // Re-applies the add and scrolls to the point so it is visible again.
            addToRoute();
            scrollTo(pt);
            refreshMap();
        }

        @Override
        public String getName() {
            return appContext.getString(R.string.add_route_point);
        }
    }

    /**
     * Action to move a route point.
     */
    private class MoveRoutePointAction extends RouteAction {

        private final int index;
        private final AGeoPoint pt;
        private AGeoPoint backup;

        MoveRoutePointAction(MapView mapView, int index, AGeoPoint newPos) {
            super(mapView);
            this.index = index;
            this.pt = newPos;
        }

        @Override
        public void start() {
            // Inserting first shifts the old point to index + 1, where it is removed and kept. For
            // example, [A, B, C] with index 1 and new point B' becomes [A, B', B, C] and then [A,
            // B', C].
            route.add(index, pt);
            backup = route.remove(index + 1);
            // Moving a point changes two segments, so the length is recomputed in full.
            routeLength = GeoUtils.trackLength(route);
            refreshMap();
        }

        @Override
        public void stop() {
            // Swaps the backup back in the same way: insert at index, then remove the shifted
            // point.
            route.add(index, backup);
            route.remove(index + 1);
            routeLength = GeoUtils.trackLength(route);
            refreshMap();
        }

        @Override
        public String getName() {
            return appContext.getString(R.string.move);
        }
    }

    /**
     * Action to delete a route point.
     */
    private class DeleteRoutePointAction extends RouteAction {

        private final AGeoPoint pt;
        private int previousIndex = -1;

        DeleteRoutePointAction(MapView mapView, AGeoPoint pt) {
            super(mapView);
            this.pt = pt;
        }

        @Override
        public void start() {
            // The index is read each time start runs. remove(pt) drops the first equal point, the
            // same one indexOf found, so stop puts it back where it was; if the point is absent,
            // both methods do nothing.
            previousIndex = route.indexOf(pt);
            if (previousIndex != -1) {
                route.remove(pt);
                updateRouteLength();
                refreshMap();
            }
        }

        @Override
        public void stop() {
            if (previousIndex != -1) {
                route.add(previousIndex, pt);
                updateRouteLength();
                refreshMap();
            }
        }

        @Override
        public String getName() {
            return appContext.getString(R.string.delete_route_point);
        }
    }

    /**
     * Reverse the route.
     */
    private class ReverseRouteAction extends RouteAction {

        ReverseRouteAction(MapView mapView) {
            super(mapView);
        }

        @Override
        public void start() {
            // Locks the list object, as replaceRoute does.
            synchronized (route) {
                Collections.reverse(route);
            }
            refreshMap();
        }

        @Override
        public void stop() {
            // Reversing is its own inverse, so stop just runs start again.
            start();
        }

        @Override
        public String getName() {
            return appContext.getString(R.string.reverse_route);
        }
    }

    /**
     * Clear the route.
     */
    private class ClearRouteAction extends RouteAction {

        private ArrayList<AGeoPoint> previousRoute;

        protected ClearRouteAction(MapView mapView) {
            super(mapView);
        }

        @Override
        public void start() {
            // The old list object is kept whole and a fresh empty list is installed, so stop
            // restores exactly the previous points in their order.
            previousRoute = route;
            route = new ArrayList<AGeoPoint>();
            updateRouteLength();

            // Also drops any simplified copy, so the now empty detailed route is what gets shown.
            setRoute(null);

            refreshMap();
        }

        @Override
        public void stop() {
            route = previousRoute;
            updateRouteLength();
            refreshMap();
        }

        @Override
        public String getName() {
            return appContext.getString(R.string.clear_route);
        }
    }
}
