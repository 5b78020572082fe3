package com.miberen.mapapp.util;

import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.model.Route2;

import java.util.ArrayList;

public class TrackUtils {

    /**
     * Calculate the length of the given track in meters.
     *
     * @return the length in meters.
     */
    public static final double trackLength(Route2 track) {
        double len = 0;

        // A null track or a track without segments gives 0.
        if (track != null && track.hasSegments()) {
            for (Route2.RouteSegment seg : track.getSegments()) {
                // Segments are measured separately, so gaps between the end of one segment and the
                // start of the next are not counted.
                len += GeoUtils.trackLength(seg.getPoints());
            }
        }
        return len;
    }

    /**
     * Calculate the distance between two {@link GeoPoint}s in meters.
     *
     * @return the distance in meters between the geo-points.
     */
    public static final double distanceBetween(GeoPoint gpStart, GeoPoint gpEnd) {
        return GeoUtils.distanceBetween(gpStart.latitude, gpStart.longitude,
                gpEnd.latitude, gpEnd.longitude);
    }

    /**
     * Calculate the length of the given path in meters.
     *
     * @return the length in meters.
     */
    public static final double pathLength(ArrayList<GeoPoint> points) {
        double len = 0;
        // Fewer than two points give 0.
        if (points == null || points.size() < 2)
            return len;

        GeoPoint gpLast = points.get(0);
        // Sums consecutive hops, so points A, B, C give AB + BC rather than AC.
        for (int i = 1, cnt_i = points.size(); i < cnt_i; i++) {
            GeoPoint gp = points.get(i);
            len += distanceBetween(gpLast, gp);
            gpLast = gp;
        }

        return len;
    }

    /**
     * Gets the duration of the given path in milliseconds from the time stamp of the
     * individual points in the path.
     *
     * @return the duration in milliseconds, or -1 if there are fewer than two points.
     */
    public static final long durationMillis(ArrayList<GeoPoint> points) {
        if (points != null && points.size() >= 2) {
            // Only the first and last time stamps are used, so pauses in between are included. The
            // result is negative if the last point is older.
            return points.get(points.size() - 1).time - points.get(0).time;
        } else {
            return -1;
        }
    }

    /**
     * take all the points from all the segments of the given track and put them into a single list.
     *
     * @return The list of points from all segments of the given track.
     */
    public static ArrayList<GeoPoint> flattenPoints(Route2 track){
        // Returns null, not an empty list, when there are no segments. The track itself must be
        // non-null.
        ArrayList<GeoPoint> ret = null;
        ArrayList<Route2.RouteSegment> segs = track.getSegments();
        if (segs != null && segs.size() > 0) {
            ret = new ArrayList<GeoPoint>();
            for (Route2.RouteSegment seg : segs) {
                ret.addAll(seg.getPoints());
            }
        }
        return ret;
    }

    /**
     * Returns the maximum speed of the points.
     *
     * @return the max. speed in m/s, or -1 if the list is null or empty.
     */
    public static final float maxSpeed(ArrayList<GeoPoint> points) {
        float max = -1;
        if (points == null || points.size() < 1)
            return max;

        // -1 is returned only for a null or empty list. Otherwise the search starts at 0, so the
        // result is never below 0.
        max = 0f;
        for (int i = 0, cnt_i = points.size(); i < cnt_i; i++) {
            GeoPoint gp = points.get(i);
            if (gp.speed > max) {
                max = gp.speed;
            }
        }

        return max;
    }

    /**
     * Get the altitude value range.
     *
     * @return a 2 element array with the altitude range.
     */
    public static final float[] valueRange(ArrayList<? extends LocationFix> points) {
        if (points == null)
            return null;

        int len = points.size();
        // An empty list leaves both at their start values, which cast to float give [Infinity,
        // -Infinity].
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < len; i++) {
            LocationFix lp = points.get(i);
            max = Math.max(max, lp.getAltitude());
            min = Math.min(min, lp.getAltitude());
        }
        // Element 0 is the minimum and element 1 the maximum.
        float[] ret = new float[2];
        ret[0] = (float) min;
        ret[1] = (float) max;
        return ret;
    }

}
