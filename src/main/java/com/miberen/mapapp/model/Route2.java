/*
 * Holds a route as an ordered list of point segments, optionally tied to a Poi. The route and each
 * segment cache a bounding box with a dirty flag: additions set the flag, and the next getBounds
 * rebuilds the box and clears it. The route box is seeded from the first segment that has a box
 * and grown by union with the rest, so segments with fewer than two points never contribute.
 */
package com.miberen.mapapp.model;

import java.util.ArrayList;

public class Route2 {

    private ArrayList<RouteSegment> segments = new ArrayList<RouteSegment>();

    private Poi poi;

    private BBox bounds;

    /**
     * Set only by addSegment; points added to an existing segment do not mark it.
     */
    private boolean boundsDirty;

    public Route2() {
    }

    public Route2(Poi p) {
        this.poi = p;
    }

    public Poi getPoi() {
        return poi;
    }

    public void addSegment(RouteSegment segment) {
        segments.add(segment);
        boundsDirty = true;
    }

    public void setPoi(Poi p) {
        this.poi = p;
    }

    public boolean hasSegments() {
        return segments != null && segments.size() > 0;
    }

    public int getSegmentCount() {
        return segments != null ? segments.size() : 0;
    }

    /**
     * Sums points across segments, counting a segment with a null list as zero.
     */
    public int getPointCount() {
        int ret = 0;
        for (RouteSegment segment : segments) {
            ret += segment.points != null ? segment.points.size() : 0;
        }
        return ret;
    }

    public ArrayList<RouteSegment> getSegments() {
        return segments;
    }

    public BBox getBounds() {
        BBox ret = null;

        // Locks the segment list, so removeDegenerateSegments cannot change it in the middle of a
        // rebuild.
        synchronized (segments) {
            if (segments == null || segments.size() == 0) {
                return null;
            } else if (bounds == null || boundsDirty) {
                int size = segments.size();
                int startIdx = -1;
                for (int i = 0; i < size; i++) {
                    RouteSegment segment = segments.get(i);
                    if (segment != null && segment.getBounds() != null) {
                        // Builds a new box from the points instead of reusing the segment's cached
                        // box, and union then grows this new box.
                        ret = BBox.boundsOf(segment.getPoints());
                        startIdx = i;
                        break;
                    }
                }

                if (startIdx != -1) {
                    for (int i = startIdx + 1; i < size; i++) {
                        BBox bbox = segments.get(i).getBounds();
                        if (bbox != null) {
                            ret.union(bbox);
                        }
                    }
                }

                // Stays null when no segment has at least two points.
                bounds = ret;
                boundsDirty = false;
            }
        }
        return bounds;
    }

    public void removeDegenerateSegments() {
        synchronized (segments) {
            int size = segments.size();
            // Collected first and removed afterwards, so removals do not disturb the index loop;
            // the two-point rule matches RouteSegment.getBounds, which returns null below two
            // points.
            ArrayList<RouteSegment> degenerates = new ArrayList<RouteSegment>();
            for (int i = 0; i < size; i++) {
                RouteSegment segment = segments.get(i);
                ArrayList<GeoPoint> segmentPoints = segment.getPoints();
                if (segmentPoints == null || segmentPoints.size() < 2) {
                    degenerates.add(segment);
                }
            }
            for (RouteSegment degenerate : degenerates) {
                segments.remove(degenerate);
            }
        }
    }

    public static class RouteSegment {

        private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        private String name;
        private BBox bounds;

        private boolean boundsDirty;

        public ArrayList<GeoPoint> getPoints() {
            return points;
        }

        public void addPoint(GeoPoint point) {
            points.add(point);
            boundsDirty = true;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPoints(ArrayList<GeoPoint> points) {
            this.points = points;
            boundsDirty = true;
        }

        public BBox getBounds() {
            if (points == null || points.size() < 2) {
                return null;
            } else {
                // Locks the point list itself; setPoints swaps in a new list, which then becomes
                // the lock.
                synchronized (points) {
                    if (bounds == null || boundsDirty) {
                        bounds = BBox.boundsOf(points);
                        boundsDirty = false;
                    }
                }
                return bounds;
            }
        }
    }
}
