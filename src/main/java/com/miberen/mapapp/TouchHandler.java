/*
 * Turns a map view's MotionEvents into TouchCallbacks calls. One-finger moves become scroll deltas
 * since the previous event, and two-finger moves become a scale factor plus a focus shift. A
 * delayed Handler message reports long presses. onTouchEvent is the entry point: it feeds the
 * RotationGestureDetector first, then handleTouch, and reports onGestureEnd on every up or cancel.
 * Long-press coordinates and the receiving instance are static, so only the most recently
 * constructed handler gets long presses.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.miberen.mapapp.util.GeometryUtils;

import de.miberen.tilemapview.TilemapViewResources.DimenIds;

/**
 * Handles touch-events for a MapView
 */
class TouchHandler {

    /**
     * handleTouch ignores the booleans returned by onDown, onScroll, onPinchBegin and onScale.
     */
    interface TouchCallbacks {
        boolean onDown();

        void onUp();

        boolean onScroll(float dx, float dy);

        boolean onRotate(float x, float y, float angle);

        void onPinchEnd(float pointX, float pointY);

        boolean onPinchBegin();

        void onLongPress(float x, float y);

        boolean onScale(float focusX, float focusY, float scale, float dx, float dy);

        void onGestureEnd(float x, float y);
    }

    private GeometryUtils distanceCalc = new GeometryUtils();

    private final TouchCallbacks listener;

    /**
     * Start point for long-pressed tracking.
     */
    private static float sDownX;
    private static float sDownY;
    /**
     * Start point for touch movements (i.e. scrolling, pinching).
     */
    private float downY;
    private float downX;

    /**
     * The last scroll step, measured from the moving anchor downX and downY.
     */
    private float deltaX;
    private float deltaY;

    /**
     * Finger distances for the current and the previous accepted event. The scale passed to
     * onScale is span divided by lastSpan.
     */
    private float span;
    private float lastSpan;

    private float focusX;
    private float focusY;
    private float lastFocusX;
    private float lastFocusY;
    private final PointF midPoint = new PointF();

    /**
     * Set when a second finger starts a pinch, and cleared when one of exactly two fingers lifts.
     * While it is set, moves take the pinch branch.
     */
    private boolean multiTouch;

    /**
     * A long press fires at the down time plus both timeouts. For example, a down at 10000 ms with
     * a 100 ms tap timeout and a 500 ms long-press timeout fires at 10600 ms uptime.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();
    /**
     * Overwritten by every constructor, so the static handler only calls back into the newest
     * instance.
     */
    private static TouchHandler sInstance;
    // message 123 triggers the long press callback
    private static Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 123:
                    if (sInstance != null && sInstance.listener != null) {
                        sInstance.listener.onLongPress(sDownX, sDownY);
                    }
                    break;
            }
        }
    };
    private boolean longPressEnabled = true;

    /**
     * Used twice: to inset mapBounds, and as the smallest finger distance that still scales.
     */
    private final int minSpan;

    private RotationGestureDetector rotationDetector;

    /**
     * The view rectangle inset by minSpan on every side. For example, a 1080 by 1920 view with a
     * minSpan of 126 accepts long presses only for downs within x 126 to 954 and y 126 to 1794.
     * Width and height are fixed at construction, so later resizes are not followed.
     */
    private final RectF mapBounds;

    private final EdgeTouchDetector edgeDetector;

    /**
     * pinchStarted makes the first one-finger move after a pinch only reset the anchor, and makes
     * onGestureEnd report the focus point. justStartedPinch zeroes the translation of the first
     * scale event.
     */
    private boolean pinchStarted;
    private boolean justStartedPinch;
    private int touchSlop;
    /**
     * Squared so it can be compared with the squared distance without a square root.
     */
    private int touchSlopSq;

    TouchHandler(Context ctx, TouchCallbacks listener, int width, int height) {
        this.listener = listener;
        edgeDetector = new EdgeTouchDetector(ctx);

        Resources res = ctx.getResources();
        touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        touchSlopSq = touchSlop * touchSlop;

        minSpan = res.getDimensionPixelSize(DimenIds.dp42);

        mapBounds = new RectF(0, 0, width, height);
        mapBounds.inset(minSpan, minSpan);

        rotationDetector = new RotationGestureDetector(ctx, listener);

        sInstance = this;
    }

    /**
     * Writes into the caller's point. handleTouch passes the reused midPoint field.
     */
    private void computeMidpoint(float x1, float y1, float x2, float y2, PointF retMidP) {
        retMidP.x = (x1 + x2) / 2.0f;
        retMidP.y = (y1 + y2) / 2.0f;
    }

    /**
     * Processes a touch event (scrolling, pinching, long press tracking).
     *
     * @param ev the Touch event.
     */
    private boolean handleTouch(MotionEvent ev) {

        final int action = ev.getActionMasked();
        final int pointerCnt = ev.getPointerCount();
        final float x0 = ev.getX();
        final float y0 = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x0;
                downY = y0;

                // Any pending long press is removed before the new one is scheduled, so only one
                // can be outstanding. getDownTime uses the same uptime base as
                // sendEmptyMessageAtTime.
                if (longPressEnabled && mapBounds.contains(x0, y0)) {
                    longPressHandler.removeMessages(123);
                    sDownX = x0;
                    sDownY = y0;
                    longPressHandler.sendEmptyMessageAtTime(123,
                            ev.getDownTime() + tapTimeout + longPressTimeout);
                }

                listener.onDown();
                return true;

            case MotionEvent.ACTION_UP:
                if (longPressEnabled)
                    longPressHandler.removeMessages(123);
                listener.onUp();
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (!multiTouch) {

                    // downX and downY are stale after a pinch. Re-anchoring here keeps the
                    // remaining finger's position from being scrolled as one large jump.
                    if (pinchStarted) {
                        downX = x0;
                        downY = y0;
                        pinchStarted = false;
                        return true;
                    }

                    if (longPressEnabled) {
                        // Measured from the long-press start point, not the moving scroll anchor,
                        // and truncated to int. With a touch slop of 8 the threshold is 64, so a
                        // drift of (6, 6), giving 72, cancels the long press.
                        int dX = (int) (ev.getX() - sDownX);
                        int dY = (int) (ev.getY() - sDownY);

                        int distance = dX * dX + dY * dY;
                        if (distance > touchSlopSq) {
                            longPressHandler.removeMessages(123);
                        }
                    }
                    // The anchor moves after each scroll, so every onScroll gets only the movement
                    // since the previous event, and zero movement sends nothing.
                    deltaX = x0 - downX;
                    deltaY = y0 - downY;

                    if (deltaX != 0 || deltaY != 0) {
                        listener.onScroll(deltaX, deltaY);
                        downX = x0;
                        downY = y0;
                    }

                    return true;
                }

                // multi-touch
                if (pointerCnt < 2)
                    return false;

                if (edgeDetector.isEdgeEvent(ev)) {
                    return false;
                }

                final float firstX = ev.getX(0);
                final float secondX = ev.getX(1);
                final float firstY = ev.getY(0);
                final float secondY = ev.getY(1);

                computeMidpoint(firstX, firstY, secondX, secondY, midPoint);

                final float midX1 = midPoint.x;
                final float midY1 = midPoint.y;

                // Events with fingers closer than minSpan return early without updating lastSpan
                // or lastFocus, so the next accepted event measures from the last accepted one.
                float curSpan = (float) distanceCalc.distance(firstX, firstY, secondX, secondY);

                if (curSpan < minSpan) { // ignore fingers that are too close together
                    return true;
                }

                focusX = midX1;
                focusY = midY1;

                span = curSpan;

                // For example, a lastSpan of 200 and a span of 250 give a scale of 1.25. A
                // lastSpan of 0 gives 1.
                float scale = lastSpan > 0 ? span / lastSpan : 1;

                float dx = focusX - lastFocusX;
                float dy = focusY - lastFocusY;

                if (justStartedPinch) {
                    justStartedPinch = false;
                    dx = dy = 0;
                }

                listener.onScale(focusX, focusY, scale, dx, dy);

                lastSpan = span;
                lastFocusX = focusX;
                lastFocusY = focusY;
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                if (longPressEnabled)
                    longPressHandler.removeMessages(123);
                return true;

            case MotionEvent.ACTION_POINTER_DOWN: // second finger was touched; prepare pinching
                // The long press is removed even when long presses are disabled, because a second
                // finger always ends it.
                longPressHandler.removeMessages(123);

                if (edgeDetector.isEdgeEvent(ev)) {
                    return false;
                }

                // Only the move from one finger to two starts a pinch. A third finger returns
                // false and changes no pinch state.
                if (pointerCnt != 2)
                    return false;

                pinchStarted = true;
                multiTouch = true;
                final float firstX = ev.getX(0);
                final float secondX = ev.getX(1);
                final float firstY = ev.getY(0);
                final float secondY = ev.getY(1);
                computeMidpoint(firstX, firstY, secondX, secondY, midPoint);

                lastFocusX = midPoint.x;
                lastFocusY = midPoint.y;

                // The first scale is measured against the distance at pointer-down, which is not
                // checked against minSpan.
                lastSpan = (float) distanceCalc.distance(firstX, firstY, secondX, secondY);

                justStartedPinch = true;

                listener.onPinchBegin();

                return true;

            case MotionEvent.ACTION_POINTER_UP: // second finger left the screen; finalize pinching
                // A count of 2 means one of two fingers is lifting. pinchStarted stays set until
                // the next one-finger move or the end of the gesture.
                if (multiTouch && ev.getPointerCount() == 2) {
                    multiTouch = false;
                    listener.onPinchEnd(focusX, focusY);
                }
                return true;
        }

        return false;
    }

    /**
     * Disabling also removes a pending long-press message from the shared static handler.
     */
    void setLongPressEnabled(boolean longPressEnabled) {
        this.longPressEnabled = longPressEnabled;
        if (!this.longPressEnabled) {
            longPressHandler.removeMessages(123);
        }
    }

    boolean isLongPressEnabled() {
        return longPressEnabled;
    }

    /**
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getActionMasked();

        // The rotation detector sees every event, including ones handleTouch rejects.
        rotationDetector.onTouchEvent(ev);

        boolean handled = handleTouch(ev);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onGestureEnd fires on every UP and CANCEL, even after a scroll. After a pinch it
                // reports the last focus point, then clears the flag.
                final float x = pinchStarted ? focusX : ev.getX();
                final float y = pinchStarted ? focusY : ev.getY();
                listener.onGestureEnd(x, y);
                pinchStarted = false;
                return true;
        }

        return handled;
    }

}
