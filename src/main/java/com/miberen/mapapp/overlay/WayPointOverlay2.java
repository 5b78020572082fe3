package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.WaypointIconFactory;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.ArrayUtils;
import de.miberen.tilemapview.TilemapViewResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The layer to draw points and handle their touch events.
 */
public class WayPointOverlay2 extends BaseOverlay implements WayPointHolder {

    private ArrayList<WayPoint> points = new ArrayList<WayPoint>();

    private final int focusedFillColor;
    private final int strokeColor;

    private final Paint fillPaint;
    private final Paint strokePaint;

    private final TextPaint textPaint;
    private final WaypointIconFactory markerDrawer;

    private final float arrowSize;
    private final float minCalloutWidth;
    private final int padding;

    private PointF tmpScreenPos = new PointF();
    private Rect tmpRect = new Rect();

    private float maxLabelWidth;
    private BBox viewBBox = new BBox();

    private HashMap<WayPoint, PointF> screenPositions = new HashMap<WayPoint, PointF>();
    private HashSet<WayPoint> visiblePoints = new HashSet<WayPoint>();

    private ArrayList<Long> hiddenIds = new ArrayList<Long>();

    private boolean suspended = false;

    private WayPoint focusedPoint;
    private boolean touchActive;
    private boolean touchOnFocused;

    private RectF tmpRectF = new RectF();

    private HashMap<WayPoint, LabelLayout> labelCache = new HashMap<WayPoint, LabelLayout>();

    private static enum LabelPlacement {
        TOP, BOT, LEFT, RIGHT
    }

    private static class LabelLayout {
        Path outline;
        float offsetX;
        float offsetY;
        Rect bounds;
        StaticLayout layout;
        LabelPlacement placement;
    }

    /**
     * C'tor.
     *
     * @param ctx           the {@link android.content.Context}.
     * @param maxLabelWidth the maximum width for each point label.
     * @param fontSize      the font size in pixels to be used for the labels.
     */
    public WayPointOverlay2(Context ctx, float maxLabelWidth, float fontSize) {
        this.maxLabelWidth = maxLabelWidth;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        Resources res = ctx.getResources();
        markerDrawer = new WaypointIconFactory(ctx);

        focusedFillColor = Color.WHITE;
        strokeColor = 0xFF333333;

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1f);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        padding = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp3);

        arrowSize = res.getDimension(TilemapViewResources.DimenIds.dp9);
        minCalloutWidth = res.getDimension(TilemapViewResources.DimenIds.dp42);
    }

    /**
     * Build the label to be drawn for given {@link WayPoint} next to given position.
     *
     * @param wp     the {@link WayPoint} to build the label for.
     * @param map    the {@link MapView} used for drawing the label.
     * @param anchorX the anchor position on the x-axis where the label's pointy end is placed.
     * @param anchorY the anchor position on the y-axis where the label's pointy end is placed.
     *
     * @return the layout for the label with its outline {@link Path}.
     */
    private LabelLayout buildLabel(WayPoint wp, MapView map, float anchorX, float anchorY) {
        // Labels are cached per point, so the text measurement, the placement and the outline are
        // computed only on the first build. Later calls ignore the anchor, and the side stays
        // fixed until clearFocus or replacePoint drops the entry.
        LabelLayout layout;
        if (labelCache.containsKey(wp)) {
            layout = labelCache.get(wp);
        } else {
            WaypointIconFactory.Icon iconCfg = markerDrawer.getIcon(wp.getCategory());
            layout = new LabelLayout();

            String text = buildLabelText(wp);
            String[] lines = text.split("\n");

            int maxW = 0;
            for (String line : lines) {
                textPaint.getTextBounds(line, 0, line.length(), tmpRect);
                // The negative inset grows each line's bounds by the padding on both sides. A 80px
                // wide line counts as 86px with a 3px padding.
                tmpRect.inset(-padding, -padding);
                if (tmpRect.width() > maxW) {
                    maxW = tmpRect.width();
                }
            }

            // The widest padded line is capped at maxLabelWidth. StaticLayout then wraps longer
            // text and adds the padding as extra line spacing.
            int layoutW = (int) Math.min(maxW, maxLabelWidth);
            layout.layout = new StaticLayout(text, textPaint, layoutW, Layout.Alignment.ALIGN_CENTER, 1, padding, true);
            layout.bounds = new Rect(0, 0, layout.layout.getWidth(), layout.layout.getHeight());

            layout.placement = LabelPlacement.BOT;

            int w = map.getWidth();
            int h = map.getHeight();

            float topDist = anchorY;
            float botDist = h - anchorY;
            float leftDist = anchorX;
            float rightDist = w - anchorX;

            // the placement names the side of the callout that carries the arrow,
            // so the callout itself lies towards the side with the most space
            float bestDist = topDist;
            // The comparisons are strict, so on a tie the earlier side wins. When the space above
            // is largest, the default BOT stays.
            if (botDist > topDist) {
                layout.placement = LabelPlacement.TOP;
                bestDist = botDist;
            }
            if (leftDist > bestDist) {
                layout.placement = LabelPlacement.RIGHT;
                bestDist = leftDist;
            }
            if (rightDist > bestDist) {
                layout.placement = LabelPlacement.LEFT;
            }

            Path callout = new Path();
            // The outline runs clockwise: top edge, right edge, bottom edge, left edge. The arrow
            // is spliced into the edge named by the placement, so the path stays one closed
            // polygon and the steps must keep this order.
            callout.moveTo(layout.bounds.left, layout.bounds.top);
            if (layout.placement == LabelPlacement.TOP) {
                int centerX = layout.bounds.centerX();
                callout.lineTo(centerX - arrowSize, layout.bounds.top);
                callout.lineTo(centerX, layout.bounds.top - arrowSize);
                callout.lineTo(centerX + arrowSize, layout.bounds.top);
                layout.offsetX = -layout.bounds.centerX();
                // The callout sits below the point. It clears the part of the icon under its
                // anchor, plus the arrow.
                layout.offsetY = arrowSize + ((1.0f - iconCfg.anchorY) * iconCfg.height);
            }

            callout.lineTo(layout.bounds.right, layout.bounds.top);
            if (layout.placement == LabelPlacement.RIGHT) {
                int centerY = layout.bounds.centerY();
                callout.lineTo(layout.bounds.right, centerY - arrowSize);
                callout.lineTo(layout.bounds.right + arrowSize, centerY);
                callout.lineTo(layout.bounds.right, centerY + arrowSize);
                // The callout sits left of the point. The arrow tip ends half an icon width from
                // the anchor.
                layout.offsetX = -(layout.bounds.width() + arrowSize + (iconCfg.width / 2.0f));
                layout.offsetY = -layout.bounds.centerY();
            }

            callout.lineTo(layout.bounds.right, layout.bounds.bottom);
            if (layout.placement == LabelPlacement.BOT) {
                callout.lineTo(layout.bounds.centerX() + arrowSize, layout.bounds.bottom);
                callout.lineTo(layout.bounds.centerX(), layout.bounds.bottom + arrowSize);
                callout.lineTo(layout.bounds.centerX() - arrowSize, layout.bounds.bottom);
                layout.offsetX = -layout.bounds.centerX();
                // The callout sits above the point. With bounds 100x40, arrowSize 9, icon height
                // 30 and anchorY 1.0, the offset is (-50, -79), so the arrow tip touches the icon
                // top.
                layout.offsetY = -(layout.bounds.height() + arrowSize + (iconCfg.anchorY * iconCfg.height));
            }
            callout.lineTo(layout.bounds.left, layout.bounds.bottom);
            if (layout.placement == LabelPlacement.LEFT) {
                int centerY = layout.bounds.centerY();
                callout.lineTo(layout.bounds.left, centerY + arrowSize);
                callout.lineTo(layout.bounds.left - arrowSize, centerY);
                callout.lineTo(layout.bounds.left, centerY - arrowSize);
                layout.offsetX = arrowSize + (iconCfg.width / 2.0f);
                layout.offsetY = -layout.bounds.centerY();
            }
            callout.lineTo(layout.bounds.left, layout.bounds.top);

            layout.outline = callout;

            labelCache.put(wp, layout);
        }
        return layout;
    }

    /**
     * Draw the marker icon for the given {@link WayPoint}.
     *
     * @param canvas the {@link Canvas} to draw on.
     * @param wp     the {@link WayPoint} to draw the marker for.
     */
    private void drawPointMarker(Canvas canvas, WayPoint wp) {
        // Draws at tmpScreenPos, so the caller must set that field for this point first.
        int cat = wp.getCategory();
        markerDrawer.drawIcon(canvas, cat, tmpScreenPos.x, tmpScreenPos.y);
    }

    /**
     * store the current screen position of the given {@link WayPoint}.
     *
     * @param wp  the point.
     * @param pos the current screen position.
     */
    private void storeScreenPosition(WayPoint wp, PointF pos) {
        if (screenPositions.containsKey(wp)) {
            // tmpScreenPos is reused for every point. Its values are copied into a PointF owned by
            // the map and are never stored by reference.
            screenPositions.get(wp).set(pos);
        } else {
            screenPositions.put(wp, new PointF(pos.x, pos.y));
        }
    }

    /**
     * Check if the touch has hit the label for the currently focused point.
     *
     * @param evX the x-axis coordinate of the touch.
     * @param evY the y-axis coordinate of the touch.
     *
     * @return <code>true</code> if the touch is inside the label of the currently focused point.
     */
    private boolean isInsideFocusedLabel(float evX, float evY) {
        if (focusedPoint != null && getFocusedLabelBounds(tmpRectF)) {
            return tmpRectF.contains(evX, evY);
        }
        return false;
    }

    /**
     * Check if the touch has hit the {@link WaypointIconFactory.Icon}.
     *
     * @param icon      the {@link WaypointIconFactory.Icon}.
     * @param pos       the screen position of the marker.
     * @param touchOffX is the x-axis coordinate of the touch.
     * @param touchOffY is the y-axis coordinate of the touch.
     *
     * @return <code>true</code> if the touch has hit the {@link WaypointIconFactory.Icon}.
     */
    private boolean isInsideMarker(WaypointIconFactory.Icon icon, PointF pos, float touchOffX, float touchOffY) {
        // The icon rectangle is shifted so that the fractional anchor, not the top left corner,
        // lies on the screen position.
        tmpRectF.set(pos.x, pos.y, pos.x + icon.width, pos.y + icon.height);
        tmpRectF.offset(-(icon.width * icon.anchorX), -(icon.height * icon.anchorY));

        /*
         * If the icon is smaller in pixels than the minimal callout width, it should be treated
         * with the callout width for touches.
         */
        if (tmpRectF.width() < minCalloutWidth) {
            // The rectangle is widened evenly on both sides. An icon 30px wide with a 42px minimum
            // gets 6px added left and right.
            float xOffset = (minCalloutWidth - tmpRectF.width()) / 2;
            tmpRectF.inset(-xOffset, 0);
        }

        return tmpRectF.contains(touchOffX, touchOffY);
    }

    /**
     * Build the label text for the given {@link WayPoint}.
     *
     * @param wp the {@link WayPoint}.
     *
     * @return the label text.
     */
    private String buildLabelText(WayPoint wp) {
        StringBuilder sb = new StringBuilder(titleOrDefault(wp));
        String desc = wp.getDescription();
        if (desc != null && desc.trim().length() > 0) {
            sb.append("\n");
            sb.append(desc);
        }
        return sb.toString();
    }

    /**
     * Return the name as title or a default character if no name exists.
     *
     * @param wp the {@link WayPoint}.
     *
     * @return the title to be used for the {@link WayPoint}.
     */
    private String titleOrDefault(WayPoint wp) {
        String text = wp.getName();
        // Null or blank names show a single ellipsis, so the label is never empty.
        return text == null || text.trim().length() == 0 ? "\u2026" : text;
    }

    @Override
    public int getCount() {
        return points.size();
    }

    /**
     * Remove the {@link WayPoint} with given ID.
     *
     * @param id the ID.
     */
    public void removeById(long id) {
        // This removes the point from the list; it does not add the ID to hiddenIds.
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);
        removePointsById(ids);
    }

    @Override
    public void restoreState(Context ctx, Bundle savedInstanceState, String key) {
        // Focus and hidden IDs are restored only when a point list was saved. saveState writes
        // nothing for an empty list.
        ArrayList<WayPoint> fromBundle = savedInstanceState.getParcelableArrayList(key);
        if (fromBundle != null) {
            WayPoint fp = savedInstanceState.getParcelable(buildKey(key, "focused"));
            if (fp != null) {
                this.focusedPoint = fp;
            }

            long[] hids = savedInstanceState.getLongArray(buildKey(key, "hidden"));
            // An absent or empty array keeps the current hidden IDs.
            if (hids != null && hids.length > 0) {
                hiddenIds = ArrayUtils.toLongList(hids);
            }

            setWayPoints(fromBundle);
        }
    }

    @Override
    protected void drawContent(Canvas canvas, MapView mapView, Matrix m) {
        if (this.points.size() == 0) {
            return;
        }
        // viewBBox is used just below to skip points outside the view before projecting them.
        mapView.getViewBounds(viewBBox);

        // visiblePoints and screenPositions are rebuilt on each draw. Touch hit-testing uses the
        // positions from the last frame.
        visiblePoints.clear();
        for (WayPoint wp : this.points) {
            if (hiddenIds.contains(wp.getId())) {
                continue;
            }
            // The focused point is skipped here and drawn last, so its marker and label are above
            // all others. It is drawn even when hidden or off the view box.
            if (focusedPoint != null && focusedPoint.equals(wp)) {
                continue;
            }
            AGeoPoint point = wp.getPoint();
            // check if the point is inside the current screen
            if (!viewBBox.containsPoint(point)) {
                continue;
            }

            mapView.geoPointToScreen(point, tmpScreenPos);
            storeScreenPosition(wp, tmpScreenPos);

            visiblePoints.add(wp);

            drawPointMarker(canvas, wp);
        }

        if (focusedPoint != null) {
            visiblePoints.add(focusedPoint);

            mapView.geoPointToScreen(focusedPoint.getPoint(), tmpScreenPos);
            storeScreenPosition(focusedPoint, tmpScreenPos);

            drawPointMarker(canvas, focusedPoint);

            // The two translations below are undone by restore, so later drawing keeps the map's
            // matrix.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            LabelLayout layout = buildLabel(focusedPoint, mapView, tmpScreenPos.x, tmpScreenPos.y);

            canvas.translate(tmpScreenPos.x, tmpScreenPos.y);
            canvas.translate(layout.offsetX, layout.offsetY);


            // The same paint fills the outline first and then strokes it, so the border is drawn
            // over the fill.
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(focusedFillColor);


            canvas.drawPath(layout.outline, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            canvas.drawPath(layout.outline, strokePaint);

            layout.layout.draw(canvas);

            canvas.restore();
        }
    }

    @Override
    public synchronized void saveState(Bundle outState, String key) {
        if (points == null || points.size() == 0) {
            return;
        }
        // points is passed to the Bundle as the live list.
        outState.putParcelableArrayList(key, points);

        if (focusedPoint != null) {
            outState.putParcelable(buildKey(key, "focused"), focusedPoint);
        }

        if (!hiddenIds.isEmpty()) {
            outState.putLongArray(buildKey(key, "hidden"), ArrayUtils.toLongArray(hiddenIds));
        }
    }

    @Override
    public synchronized void addWayPoint(WayPoint wp) {
        for (WayPoint p : points) {
            // A point matching an existing one is silently ignored.
            if (p.matchesPoint(wp)) {
                return;
            }
        }

        points.add(wp);
    }

    /**
     * Set wether or not the given {@link WayPoint} should be visible on the map.
     *
     * @param wp      the point.
     * @param visible <code>true</code> to show the point - default. <code>false</code> to hide it.
     */
    public void setPointVisible(WayPoint wp, boolean visible) {
        if (wp != null) {
            if (!visible) {
                // The parameter means visible, so false hides the point.
                hiddenIds.add(wp.getId());
            } else {
                hiddenIds.remove(wp.getId());
            }
        }
    }

    @Override
    public synchronized void setWayPoints(ArrayList<WayPoint> newPoints) {
        // The list is kept as given, not copied, so later changes by the caller show here.
        this.points = newPoints;
    }

    /**
     * Calculate the bounds for the currently focused point and store it into the argument bounds.
     *
     * @return <code>true</code> if the bounds have been calculated and everything is OK.
     */
    public boolean getFocusedLabelBounds(RectF bounds) {
        // Both the label and the screen position exist only after the focused point has been drawn
        // once. Before that, this returns false and the bounds are left untouched.
        if (focusedPoint == null) {
            return false;
        }
        LabelLayout layout = labelCache.get(focusedPoint);
        PointF pos = screenPositions.get(focusedPoint);
        if (layout == null || pos == null) {
            return false;
        }

        bounds.set(layout.bounds);
        bounds.offset(pos.x, pos.y);
        bounds.offset(layout.offsetX, layout.offsetY);

        if (layout.placement == LabelPlacement.BOT) {
            // For a label above the point, the hit area reaches down to the marker position, so
            // touches on the arrow and the gap count too.
            bounds.set(bounds.left, bounds.top, bounds.right, pos.y);
        }

        return true;
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        if (suspended) {
            return false;
        }

        boolean result = false;

        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:

                // The DOWN hit-test can only match points drawn in the last frame, and the first
                // match in list order wins.
                int count = points.size();
                if (count == 0) {
                    return false;
                }

                // Each new gesture starts inactive, so a miss leaves touchActive false for the
                // following MOVE and UP.
                touchActive = false;
                for (int i = 0; i < count; i++) {
                    WayPoint wp = points.get(i);
                    if (!visiblePoints.contains(wp)) {
                        continue;
                    }

                    PointF pos = screenPositions.get(wp);
                    WaypointIconFactory.Icon icon = markerDrawer.getIcon(wp.getCategory());

                    if (isInsideMarker(icon, pos, event.getX(), event.getY())) {
                        touchActive = true;

                        // The focus moves without dropping the old point's cached label.
                        // Refocusing that point reuses its earlier placement.
                        focusedPoint = wp;
                        result = true;
                        break;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                if (touchActive) {
                    result = true;
                    touchActive = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // MOVE is consumed only while a gesture that started on a marker is active.
                result = touchActive;
                break;
        }

        return result;
    }

    /**
     * @return the immutable list of points.
     */
    public List<WayPoint> getPoints() {
        return Collections.unmodifiableList(points);
    }

    /**
     * Remove point with given IDs.
     *
     * @param ids the {@link WayPoint} IDs that should get removed.
     */
    public void removePointsById(ArrayList<Long> ids) {
        if (this.points == null || this.points.size() == 0 || ids == null || ids.size() == 0) {
            return;
        }
        ArrayList<WayPoint> pointsToRemove = new ArrayList<WayPoint>();
        for (WayPoint wp : this.points) {
            long wpId = wp.getId();
            // Points with ID -1 are never removed by ID.
            if (wpId == -1) {
                continue;
            }

            if (ids.contains(wpId)) {
                pointsToRemove.add(wp);
            }
        }
        if (pointsToRemove.size() > 0) {
            points.removeAll(pointsToRemove);
        }
    }

    /**
     * Suspends handling of touches.
     *
     * @param suspended <code>true</code> to ignore touch events and return <code>false</code> for all events.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Handle touches on the label of the currently focused point.
     *
     * @param event the {@link MotionEvent}.
     *
     * @return <code>true</code> if the event has been handled.
     */
    public boolean handleLabelTouch(MotionEvent event) {
        boolean handled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focusedPoint != null) {
                    // Only DOWN decides whether the gesture belongs to the label. UP and MOVE just
                    // follow that result.
                    touchOnFocused = isInsideFocusedLabel(event.getX(), event.getY());
                    handled = touchOnFocused;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchOnFocused) {
                    handled = true;
                    touchOnFocused = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                handled = touchOnFocused;
                break;
        }
        return handled;
    }

    /**
     * @return <code>true</code> if the given {@link WayPoint} is in the list of points and not hidden. <code>false</code> if not.
     */
    public boolean isVisiblePoint(WayPoint wp) {
        return wp != null && points.contains(wp) && !hiddenIds.contains(wp.getId());
    }

    /**
     * @return the {@link WayPoint} being focused or NULL, if no point has focus.
     */
    public WayPoint getFocusedPoint() {
        return focusedPoint;
    }

    /**
     * Replace the {@link WayPoint}, identified by it's ID, with the given point. This will
     * clear the focus if it is currently on the point that gets replaced.
     *
     * @param wp the new {@link WayPoint} to be used.
     */
    public void replacePoint(WayPoint wp) {
        if (wp == null || points == null) {
            return;
        }
        ArrayList<Integer> indices = new ArrayList<Integer>();
        // The cached label of each replaced point is dropped, so the new point's text is measured
        // again on its next build.
        for (WayPoint existing : points) {
            if (existing.getId() == wp.getId()) {
                indices.add(points.indexOf(existing));
                labelCache.remove(existing);
            }
        }
        // Indices are collected first and the points are replaced after the loop.
        for (int i : indices) {
            points.set(i, wp);
        }

        if (focusedPoint != null && focusedPoint.getId() == wp.getId()) {
            clearFocus();
        }
    }

    /**
     * @return <code>true</code> if any point is focused. <code>false</code> if not.
     */
    public boolean hasFocus() {
        return focusedPoint != null;
    }

    /**
     * Clear focus.
     */
    public void clearFocus() {
        if (focusedPoint != null) {
            synchronized (labelCache) {
                // Dropping the cached label means a later focus on this point measures it and
                // chooses its side again.
                labelCache.remove(focusedPoint);
                focusedPoint = null;
            }
        }
    }
}
