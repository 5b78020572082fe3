/*
 * Orders geo points by their distance from the origin in originLat/originLon, which must be set
 * before sorting. The raw compare casts both arguments to AGeoPoint, so other element types throw
 * ClassCastException.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.GeoMath;

import java.util.Comparator;

class GeoPointDistanceComparator implements Comparator {

    double originLat;
    double originLon;
    private GeoMath geoMath = new GeoMath();

    public int compareDistance(AGeoPoint loc1, AGeoPoint loc2) {
        double dist1 = geoMath.distanceToPoint(loc1, originLat, originLon);
        double dist2 = geoMath.distanceToPoint(loc2, originLat, originLon);
        return Double.compare(dist1, dist2);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareDistance((AGeoPoint) lhs, (AGeoPoint) rhs);
    }
}
