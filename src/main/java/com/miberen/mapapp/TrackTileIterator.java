/*
 * Lists the map tiles that a polyline of LocationFix points passes through, for each zoom level in
 * a range, reporting every tile to a TileCoverageCalculator.TileCallback and calling onDone at the
 * end. For each zoom it walks the path segment by segment. A segment that stays in one tile, row
 * or column is filled directly; any other segment is traced tile by tile by finding which edge of
 * the current tile it crosses and stepping over that edge. All scratch objects are fields reused
 * across calls, so concurrent calls on one instance would overwrite each other's state.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.util.GeoUtils;

import java.util.ArrayList;

/**
 * Calculator for track-based tile coverage.
 * This is meant to calculate which tiles are touched by the given path
 * of points.
 */
class TrackTileIterator {

    /**
     * A single reused holder for the current pair of consecutive path points.
     */
    private static class Segment {
        LocationFix start;
        LocationFix end;

        void set(LocationFix start, LocationFix end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Kept as passed in; the point count is taken once, in the constructor.
     */
    private final ArrayList<? extends LocationFix> path;
    private final int pointCount;

    private TileMath tileMath = new TileMath();

    private Segment segment = new Segment();

    private long[] startTile = new long[2];
    private long[] endTile = new long[2];
    private double[] cornerCoords = new double[2];

    private BBox bounds = new BBox();
    private AGeoPoint startPoint = new AGeoPoint();
    private AGeoPoint endPoint = new AGeoPoint();
    private AGeoPoint crossPoint = new AGeoPoint();
    private AGeoPoint currentPoint = new AGeoPoint();
    /**
     * Two-point path handed to GeoUtils.pointAlongTrack: index 0 is the current position on the
     * segment and index 1 is the segment end.
     */
    private ArrayList<LocationFix> points = new ArrayList<>();

    private int tileSize;

    /**
     * Last emitted tile. A starting lastZoom of -1 makes the first tile at any non-negative zoom
     * get emitted. This state carries across segments and zoom levels, so the tile shared by the
     * end of one segment and the start of the next is reported once.
     */
    private long lastX = Long.MAX_VALUE;
    private long lastY = Long.MIN_VALUE;
    private int lastZoom = -1;

    TrackTileIterator(ArrayList<? extends LocationFix> points, int minZoom, int tileSize, float trackWidth) {
        if (points == null || points.size() < 2) {
            throw new IllegalArgumentException();
        }

        this.path = points;
        this.tileSize = tileSize;
        pointCount = points.size();

        // Fills both slots so that the later set calls on indices 0 and 1 have entries to replace.
        this.points.add(points.get(0));
        this.points.add(points.get(1));
    }

    private void walkSegments(int zoom, TileCoverageCalculator.TileCallback listener) {
        // Five points give four segments, the pairs (0,1) through (3,4).
        for (int i = 1; i < pointCount; i++) {
            LocationFix start = path.get(i - 1);
            LocationFix end = path.get(i);

            segment.set(start, end);
            walkSegment(segment, zoom, listener);
        }
    }

    private void emitTile(long x, long y, int zoom, TileCoverageCalculator.TileCallback listener) {
        // Filters only a repeat of the tile emitted just before; no set of seen tiles is kept, so
        // a tile the path revisits later is reported again.
        if (lastX != x || lastY != y || lastZoom != zoom) {
            listener.onTile(x, y, zoom);
            lastX = x;
            lastY = y;
            lastZoom = zoom;
        }
    }

    private void walkSegment(Segment segment, int zoom, TileCoverageCalculator.TileCallback listener) {
        toTile(segment.start, zoom, startTile);
        toTile(segment.end, zoom, endTile);

        long x = startTile[0];
        long y = startTile[1];
        long endX = endTile[0];
        long endY = endTile[1];

        // Three cases: a single tile, a straight run along one row or column, or a general walk
        // across both axes.
        if (x == endX && y == endY) {
            // start and end are in the same tile
            emitTile(x, y, zoom, listener);
        } else if (walkAxisAligned(x, y, endX, endY, zoom, listener)) {
            // point to point or along one axis
        } else {
            emitTile(x, y, zoom, listener);

            // distance to advance along the segment per step: four times the ground resolution at the start
            double step = 4 * tileMath.groundResolution(segment.start.getLatitude(), zoom, this.tileSize);

            // Sets the far end of the two-point path; advanceSegment replaces the near end on each
            // step.
            points.set(1, segment.end);
            currentPoint.copyFrom(segment.start);

            do { // walk tile by tile
                // Tile (x, y) gives the north-west corner and tile (x + 1, y + 1) gives the
                // south-east corner, so together they span the current tile.
                tileMath.tileToLatLon(x, y, zoom, this.tileSize, cornerCoords);
                double top = cornerCoords[0];
                double left = cornerCoords[1];
                tileMath.tileToLatLon(x + 1, y + 1, zoom, this.tileSize, cornerCoords);
                double bottom = cornerCoords[0];
                double right = cornerCoords[1];

                bounds.set(top, right, bottom, left);

                // find the edge of the current tile the segment crosses
                // and move to the neighbouring tile on that side.
                if (GeoUtils.segmentIntersection(bounds.getNorthWest(startPoint), bounds.getNorthEast(endPoint), currentPoint, segment.end, false, crossPoint)) {
                    // STEP NORTH
                    y--;
                } else if (GeoUtils.segmentIntersection(bounds.getNorthEast(startPoint), bounds.getSouthEast(endPoint), currentPoint, segment.end, false, crossPoint)) {
                    // STEP EAST
                    x++;
                } else if (GeoUtils.segmentIntersection(bounds.getSouthWest(startPoint), bounds.getSouthEast(endPoint), currentPoint, segment.end, false, crossPoint)) {
                    // STEP SOUTH
                    y++;
                } else if (GeoUtils.segmentIntersection(bounds.getSouthWest(startPoint), bounds.getNorthWest(endPoint), currentPoint, segment.end, false, crossPoint)) {
                    // STEP WEST
                    x--;
                }

                // If no edge intersection was found, x and y are unchanged and emitTile drops this
                // call as a repeat.
                emitTile(x, y, zoom, listener);

                // Once the walk reaches the end tile's row or column, the rest is a straight run
                // and the loop stops there.
                if (walkAxisAligned(x, y, endX, endY, zoom, listener)) {
                    break;
                }

                // Cycle the intersection to current point,
                // then move along the track by one step and find
                // the tile we arrived in.
                advanceSegment(crossPoint, step);
                // Reuses startTile as scratch; its value from the start of the segment is no
                // longer needed here.
                toTile(currentPoint, zoom, startTile);
                long nextX = startTile[0];
                long nextY = startTile[1];
                // Covers the case where the step past the crossed edge lands in a different tile
                // from the neighbour chosen above, for example near a corner.
                if (nextX != x || nextY != y) {
                    emitTile(nextX, nextY, zoom, listener);
                    y = nextY;
                    x = nextX;
                }
            } while (x != endX || y != endY);
        }
    }

    private void advanceSegment(AGeoPoint p,
                                double step) {
        // After this assignment currentPoint and crossPoint refer to the same object, so the next
        // intersection test writes its result into the current position.
        currentPoint = p;
        points.set(0, currentPoint);
        // The remaining distance from the crossing to the segment end is passed with the step, and
        // pointAlongTrack writes the new position into currentPoint.
        double rem = GeoUtils.distanceBetweenPoints(currentPoint, points.get(1));
        GeoUtils.pointAlongTrack(points, rem, step, currentPoint);
    }

    private void toTile(LocationFix loc, int zoom, long[] res) {
        tileMath.latLonToTile(loc.getLatitude(), loc.getLongitude(), zoom, this.tileSize, res);
    }

    /**
     * Walk an axis-aligned line.
     *
     * @return true if this line has been walked.
     */
    private boolean walkAxisAligned(long x, long y, long endX, long endY, int zoom, TileCoverageCalculator.TileCallback listener) {
        if (x == endX && y != endY) {
            long step = y < endY ? 1 : -1;
            // Both ends are included: with x = 3, y = 5 and endY = 8 it emits y = 5, 6, 7, 8 and
            // stops when y reaches 9. The first tile is dropped by emitTile if it was just
            // reported.
            while (y != endY + step) {
                emitTile(x, y, zoom, listener);
                y += step;
            }
            return true;
        }

        if (y == endY && x != endX) {
            long step = x < endX ? 1 : -1;
            while (x != endX + step) {
                emitTile(x, y, zoom, listener);
                x += step;
            }
            return true;
        }

        return false;
    }

    /**
     * Count tiles in a given zoom range.
     */
    long countTiles(int minZoom, int maxZoom) {
        // Counts callbacks, so tiles that the path revisits with other tiles in between are
        // counted more than once.
        TileCoverageCalculator.TileCounter counter = new TileCoverageCalculator.TileCounter();
        forEachTile(minZoom, maxZoom, counter);
        return counter.count;
    }

    /**
     * Visit all tiles in the given zoom range.
     */
    void forEachTile(int minZoom, int maxZoom, TileCoverageCalculator.TileCallback listener) {
        // Uses minZoom as the loop counter; each zoom level walks the whole path again.
        for (; minZoom <= maxZoom; minZoom++) {
            walkSegments(minZoom, listener);
        }

        // Called once after all zoom levels, even when minZoom exceeds maxZoom and no tile was
        // reported.
        listener.onDone();
    }
}
