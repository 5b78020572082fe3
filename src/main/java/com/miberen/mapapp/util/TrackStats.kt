/*
 * Computes all three values once at construction and keeps no reference to the list; an empty list
 * gives start time 0.
 */
package com.miberen.mapapp.util

import com.miberen.mapapp.model.GeoPoint

/**
 * Start time, duration (ms) and distance (m) of a list of recorded track points.
 */
class TrackStats(points: ArrayList<GeoPoint>) {
    val startTime: Long = points.firstOrNull()?.time ?: 0L
    val duration: Long = TrackUtils.durationMillis(points)
    val distance: Double = TrackUtils.pathLength(points)
}
