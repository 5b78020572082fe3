/*
 * Reduces a polyline in two passes. First, a radial pass keeps only points at least epsilon from
 * the previously kept input point, plus the last point. Second, a recursive farthest-point split
 * keeps a point whenever it lies farther than epsilon from the segment joining its current
 * endpoints. All geometry goes through a PointMetric, so the same code serves both point types
 * below. Kept points come back in input order.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class PolylineSimplifier<T> {
    /**
     * Interface an object has to implement to be able to safely use the simplify algorithm on it
     *
     *
     */
    public interface PointMetric<T> {
        /**
         * Must return a squared distance, because results are compared against epsilon squared;
         * subtract, dot and scale together locate a point's projection onto a segment.
         */
        public double squaredDistance(final T pi1, final T pi2);
        public T scale(final T vec, final double scale);
        public double dot(final T v1, final T v2);
        public T subtract(final T v1, final T v2);
    }

    /**
     * Squares the result of GeoMath.distanceBetween and delegates the vector operations to
     * AGeoPoint's own methods.
     */
    public static class GeoPointMetric implements PointMetric<AGeoPoint> {
        private GeoMath distanceCalculator = new GeoMath();

        @Override
        public double squaredDistance(final AGeoPoint center, final AGeoPoint pi) {
            final double result = distanceCalculator.distanceBetween(center, pi);
            return result * result;
        }

        @Override
        public AGeoPoint scale(final AGeoPoint vec, final double scale) {
            return vec.times(scale);
        }

        @Override
        public double dot(final AGeoPoint v1, final AGeoPoint v2) {
            return v1.dot(v2);
        }

        @Override
        public AGeoPoint subtract(final AGeoPoint v1, final AGeoPoint v2) {
            return v1.minus(v2);
        }
    }

    /**
     * Same as the metric above, but for GeoPoint, using its scale, dot and subtract methods.
     */
    public static class PlanarPointMetric implements PointMetric<GeoPoint> {
        private GeoMath distanceCalculator = new GeoMath();

        @Override
        public double squaredDistance(final GeoPoint center, final GeoPoint pi) {
            final double result = distanceCalculator.distanceBetween(center, pi);
            return result * result;
        }

        @Override
        public GeoPoint scale(final GeoPoint vec, final double scale) {
            return vec.scale(scale);
        }

        @Override
        public double dot(final GeoPoint v1, final GeoPoint v2) {
            return v1.dot(v2);
        }

        @Override
        public GeoPoint subtract(final GeoPoint v1, final GeoPoint v2) {
            return v1.subtract(v2);
        }
    }

    /**
     * Placeholder in the working list for slots past the points kept by the radial pass; only
     * indices below lastRealElemIdx are read, so it never reaches the output.
     */
    private final T fillValue;
    private final PointMetric<T> metric;

    public PolylineSimplifier(final PointMetric<T> metric, final T fillValue) {
        this.metric = metric;
        this.fillValue = fillValue;
    }

    /**
     * ArrayList.set needs an existing element at the index, so the list is pre-filled to full
     * size.
     */
    private ArrayList<T> createFilledList(final int size) {
        final ArrayList<T> res = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            res.add(fillValue);
        }

        return res;
    }

    // In-place recursive Simplification
    private void markKeptPoints(final float epsilon,
                                final ArrayList<T> polyline,
                                final int firstIdx,
                                final int lastIdx,
                                final int[] keepPoints) {
        // A segment with no interior point has nothing to test, which ends the recursion.
        if (lastIdx > firstIdx + 1) {
            double maxDist = 0.0d;

            // Squared, to match the squared distances.
            final float epsilonSquared = epsilon * epsilon;

            int maxIdx = firstIdx;
            final T first = polyline.get(firstIdx);
            final T last = polyline.get(lastIdx);

            // vec is the segment direction and v2 its squared length, reused for every interior
            // point.
            T vec = metric.subtract(last, first);
            double v2 = metric.dot(vec, vec);

            for (int i = firstIdx + 1; i < lastIdx; i++) {
                double dist;

                final T u = polyline.get(i);
                final T w = metric.subtract(u, first);
                // c1 is the projection of u onto the segment scaled by v2; only 0 < c1 < v2 puts
                // the foot of the perpendicular inside the segment.
                final double c1 = metric.dot(w, vec);

                // projection before the first point: distance to the first point
                if (c1 <= 0.0d) {
                    dist = metric.squaredDistance(u, first);
                } else if (v2 <= c1) {
                    // projection beyond the last point: distance to the last point
                    dist = metric.squaredDistance(u, last);
                } else {
                    // Subtracting vec scaled by -(c1/v2) adds t·vec to first, giving the
                    // projection point. Planar example: first (0,0), last (4,0), u (1,2): vec
                    // (4,0), v2 16, c1 4, t 0.25, b (1,0), squared distance 4.
                    final T b = metric.subtract(first, metric.scale(vec, -(c1 / v2)));
                    dist = metric.squaredDistance(u, b);
                }

                // Only a strictly larger distance replaces the maximum, so on ties the earliest
                // index wins.
                if (!(dist <= maxDist)) {
                    maxIdx = i;
                    maxDist = dist;
                }
            }

            // The farthest point is kept and becomes the shared endpoint of both halves. If
            // nothing exceeds epsilon, every interior point stays unmarked.
            if (maxDist > epsilonSquared) {
                keepPoints[maxIdx] = 1;
                markKeptPoints(epsilon, polyline, firstIdx, maxIdx, keepPoints);
                markKeptPoints(epsilon, polyline, maxIdx, lastIdx, keepPoints);
            }
        }
    }

    // In-place recursive Simplification
    private void markKeptPoints(final float epsilon,
                                final List<T> polyline,
                                final int firstIdx,
                                final int lastIdx,
                                final int[] keepPoints) {
        // Same algorithm as the ArrayList overload, reached through List-typed arguments.
        if (lastIdx > firstIdx + 1) {
            double maxDist = 0.0d;

            final float epsilonSquared = epsilon * epsilon;

            int maxIdx = firstIdx;
            final T first = polyline.get(firstIdx);
            final T last = polyline.get(lastIdx);

            T vec = metric.subtract(last, first);
            double v2 = metric.dot(vec, vec);

            for (int i = firstIdx + 1; i < lastIdx; i++) {
                double dist;

                final T u = polyline.get(i);
                final T w = metric.subtract(u, first);
                final double c1 = metric.dot(w, vec);

                // projection before the first point: distance to the first point
                if (c1 <= 0.0d) {
                    dist = metric.squaredDistance(u, first);
                } else if (v2 <= c1) {
                    // projection beyond the last point: distance to the last point
                    dist = metric.squaredDistance(u, last);
                } else {
                    final T b = metric.subtract(first, metric.scale(vec, -(c1 / v2)));
                    dist = metric.squaredDistance(u, b);
                }

                if (!(dist <= maxDist)) {
                    maxIdx = i;
                    maxDist = dist;
                }
            }

            if (maxDist > epsilonSquared) {
                keepPoints[maxIdx] = 1;
                markKeptPoints(epsilon, polyline, firstIdx, maxIdx, keepPoints);
                markKeptPoints(epsilon, polyline, maxIdx, lastIdx, keepPoints);
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException on an empty input, because slot 0 is set without a size
     * check. A single point comes back alone.
     */
    public final ArrayList<T> simplify(final float epsilon, final ArrayList<T> inputPolygon) {
        final int sz = inputPolygon.size();

        final float epsilonSquared = epsilon * epsilon;

        final ArrayList<T> res = createFilledList(sz);

        final int[] keepPoints = new int[sz];

        for (int i = 0; i < sz; i++) {
            keepPoints[i] = 0; // Don't keep it by default
        }

        // The first input point is always kept.
        res.set(0, inputPolygon.get(0));
        int lastRealElemIdx = 1;
        int current = 0;

        // Each point is compared with the last accepted input point, not its direct predecessor.
        // With epsilon 10 and points 4, 8 and 12 units along a line from the start, 4 and 8 are
        // dropped and 12 is accepted (144 not below 100).
        for (int i = 1; i < sz; i++) {
            final T us = inputPolygon.get(i);
            final T lastReal = inputPolygon.get(current);

            final double distSqr = metric.squaredDistance(us, lastReal);

            if (!(distSqr < epsilonSquared)) {
                res.set(lastRealElemIdx, us);
                lastRealElemIdx++;
                current = i;
            }
        }

        // If the last input point was dropped, it is appended anyway so the line keeps its end.
        if (current < sz - 1) {
            res.set(lastRealElemIdx, inputPolygon.get(sz - 1));
            lastRealElemIdx++;
        }

        // Both ends of the reduced list are marked. With one point, both marks hit index 0 and the
        // recursion below does nothing.
        keepPoints[lastRealElemIdx - 1] = 1;
        keepPoints[0] = 1; // Keep endpoints clearly

        // Works on indices of the reduced list, not the input.
        markKeptPoints(epsilon, res, 0, lastRealElemIdx - 1, keepPoints);

        final ArrayList<T> filteredResult = new ArrayList<T>();
        for (int i = 0; i < lastRealElemIdx; i++) {
            if (keepPoints[i] == 1) {
                filteredResult.add(res.get(i));
            }
        }
        return filteredResult;
    }

    /**
     * Same steps for any List; input is read through get(i), so the list's random-access cost
     * applies per point.
     */
    public final ArrayList<T> simplify(final float epsilon, final List<T> inputPolygon) {
        final int sz = inputPolygon.size();

        final float epsilonSquared = epsilon * epsilon;

        final ArrayList<T> res = createFilledList(sz);

        final int[] keepPoints = new int[sz];

        for (int i = 0; i < sz; i++) {
            keepPoints[i] = 0; // Don't keep it by default
        }

        res.set(0, inputPolygon.get(0));
        int lastRealElemIdx = 1;
        int current = 0;

        for (int i = 1; i < sz; i++) {
            final T us = inputPolygon.get(i);
            final T lastReal = inputPolygon.get(current);

            final double distSqr = metric.squaredDistance(us, lastReal);

            if (!(distSqr < epsilonSquared)) {
                res.set(lastRealElemIdx, us);
                lastRealElemIdx++;
                current = i;
            }
        }

        if (current < sz - 1) {
            res.set(lastRealElemIdx, inputPolygon.get(sz - 1));
            lastRealElemIdx++;
        }

        keepPoints[lastRealElemIdx - 1] = 1;
        keepPoints[0] = 1; // "Keep endpoints clearly"

        // The cast selects the List overload; res is an ArrayList and would otherwise bind to the
        // more specific one.
        markKeptPoints(epsilon, (List<T>) res, 0, lastRealElemIdx - 1, keepPoints);

        final ArrayList<T> filteredResult = new ArrayList<T>();
        for (int i = 0; i < lastRealElemIdx; i++) {
            if (keepPoints[i] == 1) {
                filteredResult.add(res.get(i));
            }
        }
        return filteredResult;
    }
}
