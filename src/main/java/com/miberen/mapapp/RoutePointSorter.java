/*
 * Reorders a point list greedily: the first and last points stay fixed, and the route grows
 * alternately from the end of the head chain and the front of the tail chain, each time taking the
 * nearest unused interior point by GeoMath distance. The two chains are joined at the end.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.GeoMath;

import java.util.ArrayList;

/**
 * Orders route points by repeatedly picking the nearest remaining point, growing the route from both its start and its end.
 */
public class RoutePointSorter {

    private ArrayList<AGeoPoint> remainingPoints;
    private ArrayList<AGeoPoint> headPoints;
    private ArrayList<AGeoPoint> tailPoints;
    private GeoMath distanceCalculator;

    public RoutePointSorter() {
        remainingPoints = new ArrayList<AGeoPoint>();
        headPoints = new ArrayList<AGeoPoint>();
        tailPoints = new ArrayList<AGeoPoint>();
        distanceCalculator = new GeoMath();
    }

    /**
     * Linear scan over the remaining points; returns null only when none remain, and ties keep the
     * earlier point because the comparison is strict.
     */
    private AGeoPoint findNearestPoint(AGeoPoint p) {
        double distNearest = Double.MAX_VALUE;
        AGeoPoint nearest = null;
        for (AGeoPoint remainingPoint : remainingPoints) {
            double dist = distanceCalculator.distanceBetween(remainingPoint, p);
            if (dist < distNearest) {
                distNearest = dist;
                nearest = remainingPoint;
            }
        }
        return nearest;
    }

    public ArrayList<AGeoPoint> orderPoints(ArrayList<AGeoPoint> list) {
        // Null and lists of up to two points are returned as the same object, since there is
        // nothing to reorder.
        if(list == null || list.size() <= 2) return list;

        final int size = list.size();

        headPoints = new ArrayList<AGeoPoint>();
        tailPoints = new ArrayList<AGeoPoint>();
        headPoints.add(list.get(0));
        tailPoints.add(list.get(size -1));

        for(int i = 1; i < size - 1; i++){
            remainingPoints.add(list.get(i));
        }

        // Example with p0..p3: head [p0], tail [p3], remaining p1, p2. The point nearest p0 joins
        // the head, the last one is inserted before p3, giving p0, x, y, p3.
        while(remainingPoints.size() > 0){
            AGeoPoint headEnd = headPoints.get(headPoints.size()-1);
            AGeoPoint nearestToHead = findNearestPoint(headEnd);

            headPoints.add(nearestToHead);
            remainingPoints.remove(nearestToHead);

            if(remainingPoints.size() <= 0) break;

            AGeoPoint tailEnd = tailPoints.get(0);
            AGeoPoint nearestToTail = findNearestPoint(tailEnd);
            tailPoints.add(0, nearestToTail);
            remainingPoints.remove(nearestToTail);
        }
        headPoints.addAll(tailPoints);
        return headPoints;
    }

}
