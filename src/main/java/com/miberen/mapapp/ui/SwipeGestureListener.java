/*
 * Turns fling gestures into swipe callbacks, either horizontal, vertical or both, as chosen at
 * construction. onFling measures how far the finger travelled between the down and up events and
 * how fast it moved. It reports a direction code through onSwipe only when the distance and speed
 * fall inside fixed limits. The horizontal check runs first and, if it fires, the vertical one is
 * not tried.
 */
package com.miberen.mapapp.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that reports horizontal and vertical swipes.
 */
public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final boolean horizontal;
    private final boolean vertical;
    /**
     * Distances are compared against MotionEvent coordinates, so these limits are in pixels; the
     * velocity limit is in pixels per second as GestureDetector reports it.
     */
    private int minSwipeDistance = 100;
    private int maxSwipeDistance = 350;
    private int minSwipeVelocity = 100;

    /**
     * Constructor
     * @param vertical vertical enabled
     * @param horizontal horizontal enabled
     */
    public SwipeGestureListener(boolean vertical, boolean horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    /**
     * @param direction swipe direction: <code>1</code> or <code>2</code> for a vertical swipe,
     *                  <code>3</code> or <code>4</code> for a horizontal swipe.
     */
    protected abstract void onSwipe(int direction);

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;

        if (horizontal) {
            float deltaX = Math.abs(e1.getX() - e2.getX());
            // A horizontal travel longer than the maximum ends the whole fling with false, so the
            // vertical check is skipped too.
            if (deltaX > maxSwipeDistance) {
                return result;
            }
            // Example: start x 400, end x 200, velocityX -800 gives delta 200, inside 100 to 350,
            // and speed 800 above 100, so onSwipe(3) fires because the finger moved left.
            if (Math.abs(velocityX) > minSwipeVelocity && deltaX > minSwipeDistance) {
                if (e1.getX() > e2.getX()) {
                    onSwipe(3);
                } else {
                    onSwipe(4);
                }
                return true;
            }

        }

        if (vertical) {
            float deltaY = Math.abs(e1.getY() - e2.getY());
            if (deltaY > maxSwipeDistance) {
                return result;
            }
            if (Math.abs(velocityY) > minSwipeVelocity && deltaY > minSwipeDistance) {
                if (e1.getY() > e2.getY()) {
                    onSwipe(1);
                } else {
                    onSwipe(2);
                }
                // Moving up (start y above end y numerically) reports 1, moving down reports 2.
                result = true;
            }
        }

        return result;
    }
}
