package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;

/**
 * Base class for an overlay.
 */
public abstract class BaseOverlay {

    private boolean visible = true;
    /**
     * Scratch buffer reused by transformPoint so mapping a point allocates nothing; calls on one
     * overlay must not overlap or they overwrite each other's coordinates.
     */
    private float[] tmpPoints = new float[2];

    public BaseOverlay() {
    }

    private String visibilityKey(final String key) {
        return buildKey(key, "visible");
    }

    /**
     * Maps pIn through m in place and returns the same object; with a null matrix pIn comes back
     * unchanged.
     */
    protected PointF transformPoint(final PointF pIn, final Matrix m) {
        if (m != null) {
            tmpPoints[0] = pIn.x;
            tmpPoints[1] = pIn.y;

            m.mapPoints(tmpPoints);
            pIn.x = tmpPoints[0];
            pIn.y = tmpPoints[1];
        }
        return pIn;
    }

    /**
     * Return the title/name of this overlay if it has one.
     *
     * @param ctx The context.
     * @return The title/name or {@code null} if there is no name given.
     */
    public String getTitle(Context ctx) {
        return null;
    }

    /**
     * For example prefix "wp" and key "visible" give "wp_visible", so each overlay needs its own
     * prefix to keep its keys apart in a shared Bundle.
     */
    protected String buildKey(String prefix, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append("_").append(key);
        return sb.toString();
    }

    /**
     * Restore state from the provided state bundle.
     *
     * @param ctx    {@link Context}.
     * @param state  The {@link Bundle} containing the state data.
     * @param prefix A prefix used for all relevant keys when reading the state from the provided {@link Bundle}.
     */
    public void restoreState(final Context ctx, final Bundle state, final String prefix) {
        // Bundle.getBoolean returns false for a missing key, so restoring from a bundle without
        // this key hides the overlay.
        this.visible = state.getBoolean(visibilityKey(prefix));
    }

    /**
     * Convert a geo point to screen coordinates and apply the given {@link Matrix} to the result.
     *
     * @param mv  {@link MapView}
     * @param gp  The geo point.
     * @param m   {@link Matrix}, may be {@code null}.
     * @param out Receives the screen position.
     */
    protected void toScreen(MapView mv, AGeoPoint gp, Matrix m, PointF out) {
        // out is overwritten with the plain screen position before the matrix is applied to it.
        mv.geoToScreen(gp.getLatitude(), gp.getLongitude(), out, false);
        transformPoint(out, m);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Draw this overlay to the given {@link Canvas} for the visible map section.
     *
     * @param c   Target {@link Canvas}
     * @param mv  {@link MapView}
     * @param iem {@link Matrix}
     */
    public void draw(Canvas c, MapView mv, Matrix iem) {
        // A hidden overlay never reaches drawContent, so subclasses need no visibility check of
        // their own.
        if (visible) {
            drawContent(c, mv, iem);
        }
    }

    /**
     * Draw this overlay to the given {@link Canvas} for the visible map section.
     *
     * @param c   Target {@link Canvas}
     * @param mv  {@link MapView}
     * @param iem {@link Matrix}
     */
    abstract protected void drawContent(Canvas c, MapView mv, Matrix iem);

    /**
     * Draw in the background of the map on the {@link Canvas} provided.
     *
     * @param c Target {@link Canvas}
     */
    public void drawBackground(Canvas c) {
    }

    public void saveState(final Bundle outState, final String prefix) {
        // Written under the same key restoreState reads, so both must be called with the same
        // prefix.
        outState.putBoolean(visibilityKey(prefix), visible);
    }

    /**
     * Handle the touch on screen.
     *
     * @param me The {@link MotionEvent}
     * @return {@code true} if the {@link MotionEvent} was handled, else {@code false}.
     */
    public boolean handleTouch(MotionEvent me) {
        return false;
    }

    /**
     * Handle the touch on the map.
     *
     * @param me The {@link MotionEvent}
     * @param mv The {@link MapView}
     * @return True if the Event was handled else false.
     */
    public boolean handleTouchOnMap(MotionEvent me, MapView mv) {
        return false;
    }

    /**
     * Handle a long touch event.
     *
     * @param me The {@link MotionEvent}
     * @param mv The {@link MapView}
     * @return {@code true} if the event was handled, else {@code false}.
     */
    public boolean handleLongTouch(MotionEvent me, MapView mv) {
        return false;
    }

    /**
     * Handle screen tap.
     *
     * @param x  The x coordinate on the screen.
     * @param y  The y coordinate on the screen.
     * @param mv The {@link MapView}.
     * @return {@code true} if the event was handled, else {@code false}.
     */
    public boolean handleTap(float x, float y, MapView mv) {
        return false;
    }

    public boolean isVisible() {
        return visible;
    }
}
