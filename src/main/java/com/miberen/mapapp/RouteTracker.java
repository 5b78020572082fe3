/*
 * Tracks progress along a fixed list of waypoints from successive location fixes. onLocation
 * drives everything: it drops inaccurate fixes and advances to the next waypoint once within 25 m
 * of the current one. When the distance to the current waypoint keeps growing, it jumps to the
 * nearest later waypoint instead. Each advance resets the trend detectors and recomputes the
 * remaining length. Coming within 25 m of the last waypoint sets the finished flag, after which
 * every fix is ignored.
 */
package com.miberen.mapapp;

import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoMath;
import com.miberen.mapapp.util.GeoUtils;

import java.util.ArrayList;

/**
 * Follows a given route.
 */
class RouteTracker {

    /**
     * Caches the route size; the list is held by reference, so its size must not change after
     * construction.
     */
    private final int routeSize;

    /**
     * The full route as given by the creator.
     */
    private final ArrayList<AGeoPoint> route;

    /**
     * The index of the current waypoint.
     */
    private int index;

    /**
     * The geo location of the current waypoint.
     */
    private AGeoPoint currentPoint;

    /**
     * The geo point of the last waypoint.
     */
    private AGeoPoint lastPoint;

    /**
     * The waypoint after the current one, set only while index is below routeSize - 2 and null
     * otherwise.
     */
    private AGeoPoint nextPoint;

    private TrendDetector approachTrend;
    private TrendDetector secondaryTrend;

    private Location lastLocation;

    /**
     * The remaining length (in meters) to the end of the route, starting from the current waypoint.
     */
    double remainingLength;

    final double totalLength;

    private boolean finished;

    /**
     * Set when the current waypoint is the last one of the route.
     */
    private boolean atEnd;

    private GeoMath distanceCalc = new GeoMath();

    /**
     * The constructor.
     *
     * @param route The route.
     */
    RouteTracker(ArrayList<AGeoPoint> route) {
        // A null or empty route is rejected, so currentPoint is never null after construction.
        if (route == null || route.size() == 0) {
            throw new IllegalArgumentException("The route is empty!");
        }

        this.route = route;
        this.routeSize = route.size();
        this.index = 0;
        this.currentPoint = route.get(0);
        this.lastPoint = route.get(route.size() - 1);

        totalLength = GeoUtils.trackLength(route);
        remainingLength = totalLength;
    }

    private boolean checkMovingAway(Location location, double distance) {

        if (approachTrend == null) {
            approachTrend = new TrendDetector();
        }

        approachTrend.addSample(distance);

        // Becomes true only after three rises of more than 10 m each with no drop of over 10 m
        // between them: the first sample is the baseline, the first rise starts the away trend at
        // streak 0, and the third rise reaches streak 2.
        return approachTrend.trend == TrendDetector.TREND_MOVING_AWAY && approachTrend.streak >= 2;
    }

    private boolean advanceTo(Location location) {
        boolean advanced = false;

        AGeoPoint nearest = findNearestAhead(location);
        if (nearest != null) {
            // indexOf returns the first equal point, so a duplicate of an earlier waypoint gives a
            // lower index and the check leaves the position unchanged.
            int nearestIndex = route.indexOf(nearest);
            if (nearestIndex > index) {
                currentPoint = nearest;
                index = nearestIndex;
                // Discards the trend state so distances to the new waypoint start from a new
                // baseline.
                approachTrend = null;
                secondaryTrend = null;
                if (index < (routeSize - 2)) {
                    nextPoint = route.get(index + 1);
                } else {
                    nextPoint = null;
                }
                updateRemaining();
                advanced = true;
            }
        }
        return advanced;
    }

    private AGeoPoint findNearestAhead(Location location) {
        AGeoPoint foundPoint = null;

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double currDist;
        // Starts from a large sentinel so the first candidate is taken; returns null when the
        // current waypoint is the last one.
        double foundDistance = Integer.MAX_VALUE;

        AGeoPoint point;

        for (int i = index + 1; i < routeSize; i++) {
            point = route.get(i);

            currDist = distanceCalc.distanceToPoint(point, lat, lon);
            if (currDist < foundDistance) {
                foundDistance = currDist;
                foundPoint = point;
            }
        }

        return foundPoint;
    }

    private boolean isAtLast() {
        return index == (routeSize - 1);
    }

    private boolean advanceNext() {
        boolean advanced;

        // At the last waypoint nothing changes and false is returned; onLocation then uses atEnd
        // to finish.
        if (index < (routeSize - 1)) {
            index++;
            currentPoint = route.get(index);
            approachTrend = null;
            secondaryTrend = null;

            if (index < (routeSize - 2)) {
                nextPoint = route.get(index + 1);
            } else {
                nextPoint = null;
            }

            updateRemaining();
            advanced = true;
        } else {
            advanced = false;
        }

        return advanced;
    }

    private void updateRemaining() {
        remainingLength = GeoUtils.remainingLength(route, index);
    }

    /**
     * Get the finish flag. If true the end of the route had been reached.
     *
     * @return The flag.
     */
    boolean isFinished() {
        return finished;
    }

    /**
     * Process a new location and update the position if the distance to the current waypoint is at most 25 meters.
     *
     * @param location the current location from a GPS device.
     * @return true if the position had been updated, otherwise false.
     */
    boolean onLocation(Location location) {

        if (finished) return false;

        // Fixes reporting worse than 150 m accuracy are dropped; fixes without an accuracy value
        // pass.
        if (location.hasAccuracy()
                && location.getAccuracy() > 150.0f) {
            return false;
        }

        // The first accepted fix is only stored and reported as an update, with no distance check.
        if (lastLocation == null) {
            this.lastLocation = location;
            return true;
        }


        double distance = this.distanceCalc.distanceToPoint(currentPoint, location.getLatitude(), location.getLongitude());
        this.lastLocation = location;

        // For example, on a one-point route the first arrival finds no next point but sets atEnd,
        // and the next fix within 25 m sets finished.
        if (distance <= 25d) {
            if (atEnd) {
                finished = true;
                return true;
            } else {
                boolean retVal = advanceNext();
                atEnd = isAtLast();
                return retVal;
            }

        }

        // Far from the current waypoint and moving away from it: jump to the nearest later
        // waypoint, or stay put if there is none.
        if (checkMovingAway(location, distance)) {
            boolean retVal = advanceTo(location);
            atEnd = isAtLast();
            return retVal;
        }

        return false;
    }

    /**
     * Get the current point.
     *
     * @return The current point.
     */
    AGeoPoint getCurrentPoint() {
        return currentPoint;
    }

    String getCurrentLabel() {
        String retVal = null;
        if (currentPoint != null) {
            retVal = currentPoint.getExtra("label");
        }

        if (retVal != null) return retVal;

        // Without a label extra the 1-based position is used; for example, index 0 gives "1".
        return Integer.toString(index + 1);
    }

    private static class TrendDetector {
        private static final int TREND_MOVING_AWAY = 1;
        private static final int TREND_MOVING_TOWARD = 2;

        int trend = 0;

        /**
         * -1 marks that no sample has been taken yet; lastDistance moves only on changes of more
         * than 10 m, so slow drifts add up against the last recorded value until they pass the
         * threshold.
         */
        double lastDistance = -1;
        double minDistance;
        int streak;

        void addSample(double dist) {
            if (lastDistance == -1) {
                minDistance = dist;
                lastDistance = dist;
            } else {
                double deltaDist = lastDistance - dist;
                AppLog.logInfo("delta: " + deltaDist);
                if (deltaDist > 10) {
                    if (trend == TREND_MOVING_TOWARD) {
                        streak++;
                    } else {
                        trend = TREND_MOVING_TOWARD;
                        streak = 0;
                    }
                    lastDistance = dist;
                } else if (deltaDist < -10) {
                    if (trend == TREND_MOVING_AWAY) {
                        streak++;
                    } else {
                        trend = TREND_MOVING_AWAY;
                        streak = 0;
                    }
                    lastDistance = dist;
                }
                if (dist < minDistance) {
                    minDistance = dist;
                }
                AppLog.logInfo((trend == TREND_MOVING_AWAY) ? "moving away" : "moving towards");
            }
        }

    }

}
