/*
 * Finds the position on a track of timestamped GeoPoints at a given absolute time and writes it
 * into a MapViewState. The constructor needs at least two points and takes the start and end times
 * from the first and last point. interpolateAt locates the segment whose time span contains the
 * requested time and blends position, heading, time and, when enabled through the setters, speed,
 * accuracy and elevation. The MapViewState altitude field carries the distance travelled along the
 * track up to that point.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.model.GeoPoint;

import java.util.ArrayList;

/**
 * Interpolates a path with timed points.
 */
public class TimedPathInterpolator {

    private final double totalLength;
    private final ArrayList<GeoPoint> points;
    private final long startTime;
    private final long endTime;
    private final long duration;

    private boolean withSpeed;
    private boolean withAccuracy;
    private PathInterpolator.PointInterpolator interpolator;

    private GeoMath segmentMeasure = new GeoMath();


    public TimedPathInterpolator(ArrayList<GeoPoint> points) {
        if(points == null || points.size() < 2){
            throw new IllegalArgumentException("path must not be null and have more than one point");
        }
        this.points = points;

        totalLength = GeoUtils.trackLength(points);

        this.startTime = points.get(0).getTime();
        this.endTime = points.get(points.size()-1).getTime();
        this.duration = this.endTime - this.startTime;
    }

    private long segmentDuration(GeoPoint aP, GeoPoint cP) {
        return cP.getTime() - aP.getTime();
    }

    private static final void interpolatePoint(double aX, double aY, double cX, double cY, double t, MapViewState mvs) {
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

    private void setPoint(MapViewState mvs, GeoPoint lfix, double heading){
        mvs.center.copyFrom(lfix);
        mvs.heading = heading;
        setTime(mvs, lfix.getTime());
        if(lfix.hasAltitude()){
            mvs.elevation = lfix.getAltitude();
        }
    }

    private void interpolate(ArrayList<GeoPoint> path, long requestedElapsedTime, MapViewState mvs) {
        // get the segment where the cursor should be

        if(path == null || path.size() == 0){
            throw new IllegalArgumentException();
        }

        // The time is an absolute timestamp like the points' own, not an offset from the start;
        // times outside the track clamp to the first or last point with distance 0 or the full
        // length.
        if (requestedElapsedTime <= startTime) {
            if(path.size() > 0){
                setPoint(mvs, path.get(0), 0);
                mvs.altitude = 0;
                mvs.hasAltitude = true;
            }

        } else {
            final int pointCount = path.size();
            if (requestedElapsedTime >= endTime) {
                setPoint(mvs, path.get(pointCount - 1), 0);
                mvs.altitude = totalLength;
                mvs.hasAltitude = true;
            } else {
                long elapsedTime = startTime;
                double measuredDistance = 0;
                long lastDuration = 0;
                int segmentIdx = 1;
                // measuredDistance sums only segments ending before the requested time. Example:
                // point times 0, 10, 30 and request 20: the first segment ends at 10 and adds its
                // length, the second ends at 30, so segmentIdx is 2, restDuration = 20 - 10 = 10
                // and sp = 10 / 20 = 0.5.
                for (int i = 1; i < pointCount; i++) {
                    GeoPoint a = path.get(i - 1);
                    GeoPoint b = path.get(i);

                    lastDuration = segmentDuration(a, b);
                    elapsedTime += lastDuration;
                    if (elapsedTime >= requestedElapsedTime) {
                        segmentIdx = i;
                        break;
                    }
                    measuredDistance += segmentMeasure.distanceBetween(a, b);
                }

                long restDuration = requestedElapsedTime - (elapsedTime - lastDuration);

                GeoPoint p1 = path.get(segmentIdx - 1);

                GeoPoint p2 = path.get(segmentIdx);


                // sp is the fraction of the segment's duration already elapsed, between 0 and 1
                // inside the segment.
                double sp = (restDuration / (double)lastDuration);

                interpolatePoint(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude(), sp, mvs);

                // The distance inside the current segment is measured from p1 to the interpolated
                // center, so the total is the completed segments plus the covered part of this
                // one.
                mvs.altitude = measuredDistance + segmentMeasure.distanceBetween(p1, mvs.center);

                mvs.hasAltitude = true;

                // Because sp is restDuration over the segment's duration, this gives back the
                // requested time up to rounding.
                setTime(mvs, ((long)((p2.getTime() - p1.getTime()) * sp)) + p1.getTime());
                if(withSpeed){
                    mvs.speed = p1.speed + (p2.speed - p1.speed) * sp;
                    mvs.hasSpeed = true;
                } else {
                    mvs.hasSpeed = false;
                }
                // Accuracy is blended only when p1 reports one; p2's accuracy is used as stored.
                if(withAccuracy && p1.hasAccuracy()){
                    mvs.accuracy = (float) ((p2.accuracy - p1.accuracy) * sp + p1.accuracy);
                    mvs.hasAccuracy = true;
                } else {
                    mvs.hasAccuracy = false;
                }
                if(interpolator != null){
                    mvs.elevation = interpolator.interpolate(mvs.center, p1, p2, sp);
                    mvs.hasElevation = true;
                } else {
                    mvs.hasElevation = false;
                }
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Interpolate the track at the given time so one can later on get lat/lon/alt values for this point.
     */
    public void interpolateAt(long value, MapViewState mvs) {
        interpolate(points, value, mvs);
    }

    public void setInterpolator(PathInterpolator.PointInterpolator aInterpolator) {
        this.interpolator = aInterpolator;
    }

    public void setWithSpeed(boolean withSpeed) {
        this.withSpeed = withSpeed;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setWithAccuracy(boolean withAccuracy) {
        this.withAccuracy = withAccuracy;
    }

    public long getDuration() {
        return duration;
    }
}
