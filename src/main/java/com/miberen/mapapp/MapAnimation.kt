/*
 * Runs several map animation steps side by side on one timeline. The caller passes the elapsed
 * time to applyAt, which turns it into a fraction for each step, capped at 1. Each step then
 * interpolates linearly between its start and end values. The whole animation lasts as long as its
 * longest step, and shorter steps hold their end value after they finish.
 */
package com.miberen.mapapp

import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.min

/**
 * Zoom and centre moves of a map view, run side by side by [ScreenTileMapView.startAnimation]:
 * each step goes from its start to its end value over its own duration.
 */
class MapAnimation {

    /** One step: sets the map to where it stands at the given fraction (0..1) of its duration. */
    abstract class Step(val duration: Long) {
        abstract fun apply(mapView: ScreenTileMapView, fraction: Float)
    }

    private val steps = arrayListOf<Step>()

    /**
     * Returns the backing list itself, so adding to the returned list adds steps to this
     * animation.
     */
    fun animations(): MutableList<Step> = steps

    /** The longest step's duration. */
    fun getDuration(): Long = steps.maxOfOrNull { it.duration } ?: 0L

    /** Sets each step to where it stands after the given time. */
    fun applyAt(mapView: ScreenTileMapView, elapsed: Long) {
        for (step in steps) {
            // A step with zero or negative duration jumps straight to its end. For example, a 400
            // ms step gets 0.25 at 100 ms and is held at 1 from 400 ms on.
            step.apply(mapView, if (step.duration > 0) min(1f, elapsed.toFloat() / step.duration) else 1f)
        }
    }
}

/** A zoom from one (fractional) zoom level to another. */
class ZoomAnimation(duration: Long, private val from: Double, private val to: Double) : MapAnimation.Step(duration) {
    override fun apply(mapView: ScreenTileMapView, fraction: Float) {
        mapView.setZoom(from + (to - from) * fraction)
    }
}

/** A glide of the map centre from one point to another. */
class MapCenterAnimation(duration: Long, private val from: AGeoPoint, private val to: AGeoPoint) : MapAnimation.Step(duration) {
    override fun apply(mapView: ScreenTileMapView, fraction: Float) {
        mapView.panTo(from.latitude + (to.latitude - from.latitude) * fraction,
            from.longitude + (to.longitude - from.longitude) * fraction)
        mapView.requestRedraw()
    }
}
