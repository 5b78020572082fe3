package com.miberen.mapapp;

import android.view.MotionEvent;

/**
 * Callbacks of the tile map view.
 */
public interface TileMapViewCallback {
    /**
     * Called when the map is scaled.
     *
     * @param factor The factor the map is scaled.
     */
    void onScale(float factor);

    /**
     * Called when the map scrolls.
     *
     * @param distanceX distance on x axis scrolled.
     * @param distanceY distance on y axis scrolled.
     * @return true if consumed. Otherwise false.
     */
    boolean onScroll(float distanceX, float distanceY);

    /**
     * The zoom level changed.
     *
     * @param newZoom The new zoom level.
     */
    void onZoomChanged(int newZoom);

    /**
     * Scaling of the map ended.
     *
     * @param factor The last factor the map was scaled.
     */
    void onScaleEnd(float factor);

    /**
     * If the user touches the map view.
     *
     * @param me The motion event
     */
    boolean onTouchStart(MotionEvent me);

    /**
     * When the touch ends.
     *
     * @param me the motion event.
     */
    void onTouchEnd(MotionEvent me);

    /**
     * When user presses for a longer time at one point on the map.
     * @param me The motion event
     */
    boolean onLongPress(MotionEvent me);

    /**
     * When user presses for a longer time at one point on the map.
     * @param x The x position on the view.
     * @param y The y position on the view.
     */
    void onLongPress(float x, float y);

    /**
     * The map's heading changed.
     * @param heading The new heading in degrees.
     */
    void onHeadingChanged(float heading);

    /**
     * A single tap on the map.
     * @param me The motion event
     * @return true if consumed.
     */
    boolean onSingleTapConfirmed(MotionEvent me);

    /**
     * The map is initialized and ready to go.
     */
    void onReady();
}
