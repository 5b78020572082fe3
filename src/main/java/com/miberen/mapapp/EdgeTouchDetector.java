/*
 * Decides whether a touch lies within the system edge slop of the display. It checks the primary
 * pointer's raw screen position and, for multi-touch, a second pointer. The second pointer is
 * mapped to screen coordinates by adding the raw-minus-local offset of the event. The display size
 * is reread on every check, so a change of size or orientation is picked up.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Helper class to detect if a touch event occurred near the screen edges.
 */
class EdgeTouchDetector {

    private final Context context;
    private final float edgeSlop;
    private float maxX;
    private float maxY;

    EdgeTouchDetector(Context context) {
        this.context = context;
        edgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * Adds the offset between raw and view-local position to the pointer's local x to get a screen
     * x. An index at or beyond the pointer count yields 0.
     */
    float pointerX(MotionEvent event, int pointerIndex) {
        float xOffset = event.getRawX() - event.getX();
        return (pointerIndex < event.getPointerCount()) ? xOffset + event.getX(pointerIndex) : 0;
    }

    float pointerY(MotionEvent event, int pointerIndex) {
        float yOffset = event.getRawY() - event.getY();
        return (pointerIndex < event.getPointerCount()) ? yOffset + event.getY(pointerIndex) : 0;
    }

    boolean isEdgeEvent(MotionEvent event) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // maxX and maxY are the inner limits of the right and bottom edge bands, e.g. a width of
        // 1080 with a slop of 24 gives maxX 1056.
        maxX = dm.widthPixels - edgeSlop;
        maxY = dm.heightPixels - edgeSlop;
        // real-world events
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // real-world events on other fingers, if any
        float pointer2X = pointerX(event, 1);
        float pointer2Y = pointerY(event, 1);
        // check both pointers at once
        boolean edge = rawX < edgeSlop ||
                rawY < edgeSlop ||
                rawX > maxX ||
                rawY > maxY;
        // The pointer-count guard stops the 0 returned for a missing second pointer from counting
        // as a hit in the left or top band.
        boolean edge2 = event.getPointerCount() > 1 &&
                (pointer2X < edgeSlop ||
                pointer2Y < edgeSlop ||
                pointer2X > maxX ||
                pointer2Y > maxY);
        // - edge for one pointer while other is inside the view, or
        // - edge for multitouch: both pointers are outside through edge
        // - edge for any pointer outside on any edge.
        return (edge ^ edge2) || (edge && edge2) || (edge || edge2);
    }
}
