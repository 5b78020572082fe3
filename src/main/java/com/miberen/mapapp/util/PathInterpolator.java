/*
 * Finds the position along a recorded track at a given distance from its start and writes it into
 * a MapViewState. The constructor keeps a reference to the point list and computes its total
 * length once, so a later change to the list leaves that length stale. interpolateAt walks the
 * segments, picks the one containing the distance and blends position, heading and time linearly
 * between its two ends, plus elevation when a PointInterpolator has been set.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.LocationFix;

import java.util.ArrayList;

/**
 * Interpolates a path
 */
public class PathInterpolator {

	private final double length;

    private final ArrayList<? extends LocationFix> points;

    private boolean withSpeed;
    private boolean withAccuracy;
    private PointInterpolator interpolator;

    public PathInterpolator(ArrayList<? extends LocationFix> path) {
		this.points = path;
		
		length = GeoUtils.trackLength(path);
	}
	
	private static final void interpolatePoint(double aX, double aY, double cX, double cY, double t, MapViewState mvs) {
		// Blends linearly in raw latitude/longitude degrees; the heading is atan2 of the longitude
		// change over the latitude change, so 0 means moving north and 90 moving east.
		double l = Math.sqrt(Math.pow(aX - cX, 2) + Math.pow(aY - cY, 2));
		double angle = Math.atan2(cY - aY, cX - aX);
		
		double ol = l * t;
		
		double bX = ol * Math.cos(angle) + aX;
		double bY = ol * Math.sin(angle) + aY;
		

		mvs.setCenterAndHeading(bX, bY, Math.toDegrees(angle));
	}

    private void setTime(MapViewState mvs, long time){
        mvs.timestamp = time;
        mvs.hasTimestamp = true;
    }

    private void setPoint(MapViewState mvs, LocationFix lfix, double heading){
        mvs.center.copyFrom(lfix);
        mvs.heading = heading;
        if(lfix.hasTime()){
            setTime(mvs, lfix.getTime());
        }
        if(lfix.hasAltitude()){
            mvs.elevation = lfix.getAltitude();
        }
    }

	private void interpolate(ArrayList<? extends LocationFix> path, double totalLength, double requestedLength, MapViewState mvs) {
		// get the segment where the cursor should be

        if(path == null || path.size() == 0){
            throw new IllegalArgumentException();
        }
		
		// Distance 0 and any distance at or beyond the total pin the result to the first or last
		// point with heading 0; speed, accuracy and the has-flags are then left untouched.
		if (requestedLength == 0) {
            if(path.size() > 0){
                setPoint(mvs, path.get(0), 0);
            }
            return;
		}
		final int pointCount = path.size();
		if (requestedLength >= totalLength) {
            setPoint(mvs, path.get(pointCount-1), 0);
            return;
		}
		
		double len= 0;
		double lastLen= 0;
		int segmentIdx = 1;
		// Accumulates segment lengths until the running total reaches the distance. Example:
		// segments of 100 and 50 with distance 120: after the first len is 100, after the second
		// 150, so segmentIdx is 2, restLen is 120 - 100 = 20 and sp = 20 / 50 = 0.4.
		for (int i  = 1; i < pointCount; i++) {
			LocationFix a = path.get(i - 1);
			LocationFix b = path.get(i);

			lastLen = GeoUtils.distanceBetweenPoints(a, b);
			len += lastLen;
			segmentIdx = i;
			
			if (len >= requestedLength)
				break;
		}
		
		if (segmentIdx > (pointCount - 1)) {
			segmentIdx = pointCount - 1; // to make sure the array index does not go out of bounds
		}
		
	    double restLen = requestedLength - (len - lastLen);
	    
	    LocationFix p1 = path.get(segmentIdx - 1);
	    LocationFix p2 = path.get(segmentIdx);
	    
	    
        double sp = (restLen / lastLen);

        interpolatePoint(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude(), sp, mvs);

        // Time is blended only when both ends carry one; otherwise hasTimestamp is cleared so an
        // older timestamp is not read as current.
        if(p1.hasTime() && p2.hasTime()){
            setTime(mvs, ((long)((p2.getTime() - p1.getTime()) * sp)) + p1.getTime());
        } else {
            mvs.hasTimestamp = false;
        }
        if(withSpeed && p1 instanceof GeoPoint){
            mvs.speed = ((GeoPoint)p1).speed + (((GeoPoint)p2).speed - ((GeoPoint)p1).speed) * sp;
            mvs.hasSpeed = true;
        } else {
            mvs.hasSpeed = false;
        }
        if(withAccuracy && p1 instanceof GeoPoint && ((GeoPoint)p1).hasAccuracy()){
            mvs.accuracy = (float) ((((GeoPoint)p2).accuracy - ((GeoPoint)p1).accuracy) * sp + ((GeoPoint)p1).accuracy);
            mvs.hasAccuracy = true;
        } else {
            mvs.hasAccuracy = false;
        }
        // The elevation comes from the interpolator rather than from the endpoints directly;
        // AltitudeInterpolator below gives 0 when either end lacks an altitude.
        if(interpolator != null){
            mvs.elevation = interpolator.interpolate(mvs.center, p1, p2, sp);
            mvs.hasElevation = true;
        } else {
            mvs.hasElevation = false;
        }

    }

	public double getLength() {
		return length;
	}

	/**
	 * Interpolate the track at the given length so one can later on get lat/lon/alt values for this point.
     */
	public void interpolateAt(double value, MapViewState mvs) {
		interpolate(points, length, value, mvs);
	}


    public static interface PointInterpolator {

        double interpolate(AGeoPoint current, LocationFix a, LocationFix b, double d);

    }

    public static class AltitudeInterpolator implements PointInterpolator {

        /**
         * Interpolator for altitude values. Note that the altitude part of the current AGeoPoint is ignored here!
         */
        @Override
        public double interpolate(AGeoPoint current, LocationFix a, LocationFix b, double d) {
            return a.hasAltitude() && b.hasAltitude() ? a.getAltitude() + (b.getAltitude() - a.getAltitude()) * d : 0;
        }
    }

    public void setInterpolator(PointInterpolator interpolator) {
        this.interpolator = interpolator;
    }
}
