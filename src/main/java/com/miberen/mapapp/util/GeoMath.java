package com.miberen.mapapp.util;

import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.LocationFix;

import java.util.ArrayList;

/**
 * Contains helper methods to perform geolocation/-positioning calculations.
 */
public class GeoMath {

    /** constant to convert degrees to radians. */
    public static final double DEG2RAD = Math.PI / 180;

    /** constant to convert rads to degrees. */
    public static final double RAD2DEG = 180 / Math.PI;

    /**
     * Reused by every distance call, so one instance must not be shared across threads.
     */
    private final Location fromLocation = new Location("");
    private final Location toLocation = new Location("");

    /**
     * Calculate the distance in meters between the two geographical points.
     *
     * @param lat1 point 1 latitude
     * @param lon1 point 1 longitude
     * @param lat2 point 2 latitude
     * @param lon2 point 2 longitude
     * @return the distance in meters between point 1 and point 2
     */
    public final double distanceMeters(double lat1, double lon1, double lat2, double lon2) {

        fromLocation.setLatitude(lat1);
        fromLocation.setLongitude(lon1);
        toLocation.setLatitude(lat2);
        toLocation.setLongitude(lon2);

        return fromLocation.distanceTo(toLocation);
    }

    /**
     * Get the distance between to a point.
     *
     * @param fixRec the origin point
     * @param x the latitude
     * @param y the longitude
     * @return the distance in meters
     */
    public final double distanceToPoint(LocationFix fixRec, double x, double y) {
        // x is taken as the latitude and y as the longitude.
        return distanceMeters(fixRec.getLatitude(), fixRec.getLongitude(), x, y);
    }

    /**
     * Get the distance in meters between these two nodes.
     *
     * @param fixRec1 one point
     * @param fixRec2 another point
     * @return the distance in meters between these two locations
     */
    public final double distanceBetween(LocationFix fixRec1, LocationFix fixRec2) {
        return distanceMeters(fixRec1.getLatitude(), fixRec1.getLongitude(), fixRec2.getLatitude(), fixRec2.getLongitude());
    }

    /**
     * Get the area of a polygon, computed on a plane around its first point.
     * Returns 0 for fewer than 3 points.
     */
    public double polygonArea(ArrayList<AGeoPoint> poly) {
        if (poly == null || poly.isEmpty()) return 0;

        final int size = poly.size();
        if (size < 3) return 0;

        double area = 0;

        AGeoPoint origin = poly.get(0);

        ArrayList<PlanarPoint> planar = new ArrayList<>();
        planar.add(new PlanarPoint(0, 0));

        for (int i = 1; i < size; i++) {
            AGeoPoint pt = poly.get(i);

            // Each point is placed on a local plane around the first point. x is the east-west
            // distance along the origin's latitude and y the north-south distance along its
            // longitude. Both are unsigned, so the sign comes from the bearing.
            double dstX = distanceMeters(origin.getLatitude(), origin.getLongitude(), origin.getLatitude(), pt.getLongitude());
            double dstY = distanceMeters(origin.getLatitude(), origin.getLongitude(), pt.getLatitude(), origin.getLongitude());
            double bearing = bearingBetween(origin, pt);

            // A bearing of 0 to 90 is north-east and keeps both signs. Above 90 is south-east, 0
            // to -90 north-west, and -90 to -180 south-west.
            if (bearing > 90 && bearing <= 180) {
                dstY = -dstY;
            } else if (bearing < 0 && bearing >= -90) {
                dstX = -dstX;
            } else if (bearing <= -90 && bearing >= -180) {
                dstX = -dstX;
                dstY = -dstY;
            }


            planar.add(new PlanarPoint(dstX, dstY));
            AppLog.logInfo("x: " + dstX + ", y: " + dstY);
        }

        // Shoelace sum that wraps back to the first point. abs() makes the result independent of
        // winding order. Example: planar corners (0,0), (10,0), (10,10), (0,10) sum to 200, giving
        // 100 square meters.
        for (int i = 0; i < size; i++) {
            PlanarPoint pt = planar.get(i);

            PlanarPoint pt1;
            if (i < size - 1) {
                pt1 = planar.get(i + 1);
            } else {
                pt1 = planar.get(0);
            }

            area += (pt.x * pt1.y) - (pt1.x * pt.y);
        }

        return Math.abs(area / 2d);
    }

    /**
     * Get the initial bearing from point 1 to point 2 in decimal degrees.
     */
    public final double initialBearing(double fromLat, double fromLng, double toLat, double toLng) {
        // Great-circle initial bearing: 0 is north and 90 is east, in the range -180 to 180.
        double fromLatRad = GeoMath.DEG2RAD * fromLat;
        double toLatRad = GeoMath.DEG2RAD * toLat;
        double lngDiffRad = 0 + GeoMath.DEG2RAD * toLng - GeoMath.DEG2RAD * fromLng;
        double y = Math.sin(lngDiffRad) * Math.cos(toLatRad);

        double x = (Math.cos(fromLatRad) * Math.sin(toLatRad))
                - (Math.sin(fromLatRad) * Math.cos(toLatRad) * Math.cos(lngDiffRad));

        return Math.atan2(y, x) * RAD2DEG;
    }

    /**
     * Get the bearing between the given locations
     */
    public final double bearingBetween(LocationFix from, LocationFix to) {
        return initialBearing(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    private static class PlanarPoint {

        private double x;
        private double y;

        private PlanarPoint() {
            this(0, 0);
        }

        private PlanarPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
