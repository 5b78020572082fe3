package com.miberen.mapapp.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple class to provide shape related methods.
 */
public class GeometryUtils {

    /**
     * These scratch objects are reused across calls, so one instance must not be used by several
     * threads at once.
     */
    private Path path = new Path();

    private PointF pointA = new PointF();
    private PointF pointB = new PointF();
    private GeoUtils clipper = new GeoUtils();

    private PointDistanceComparator sorter;

    private final static AtomicInteger nextViewId = new AtomicInteger(1);

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        } else {
            // Lock-free increment: if another thread changes the counter between get and
            // compareAndSet, the loop retries with the fresh value. The value returned is the one
            // before the increment, so the first id is 1.
            for (; ; ) {
                final int result = nextViewId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (nextViewId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }

    public static class LinePosition {
        public PointF point = new PointF();
        public double segmentLength;

        /**
         * Index of the start point of the segment holding point, as set by findPointAtDistance.
         */
        int segmentIndex;
    }

    /**
     * Computes the polar offset of a point
     *
     * @param origin    the origin
     * @param bearing   the bearing in decimal degree
     * @param distance  the distance to offset
     * @param dstResult new point as the result
     */
    public final static void polarOffset(PointF origin, double bearing, double distance, PointF dstResult) {
        // Bearing is measured from the +x axis towards +y, matching bearing(). Example: bearing 90
        // and distance 10 from (0,0) give (0,10), straight down on screen.
        final double radBearing = GeoMath.DEG2RAD * bearing;
        dstResult.x = (float) (origin.x + (Math.cos(radBearing) * distance));
        dstResult.y = (float) (origin.y + (Math.sin(radBearing) * distance));
    }

    /**
     * Calculates the distance between two points.
     *
     * @param startX Start point (x)
     * @param startY Start point (y)
     * @param endX   End point (x)
     * @param endY   End point (y)
     * @return The geometric distance between start point and end point.
     */
    public double distance(float startX, float startY, float endX, float endY) {
        double dx = Math.abs(startX - endX);
        double dy = Math.abs(startY - endY);
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double distance(PointF start, PointF end) {
        return distance(start.x, start.y, end.x, end.y);
    }

    /**
     * Total length of the polyline through the given points.
     */
    public double polylineLength(PointF[] points) {
        double total = 0;
        // Returns 0 for null or fewer than two points.
        if (points != null && points.length >= 2) {
            PointF prev = points[0];
            for (int i = 1; i < points.length; i++) {
                PointF next = points[i];
                total += distance(prev, next);
                prev = next;
            }
        }
        return total;
    }

    /**
     * Computes the outcode.
     *
     * @param pt   the point to calculate the code.
     * @param rect The rectangle.
     * @return the outcode of the given point
     */
    public int computeOutcode(PointF pt, RectF rect) {

        // Top and bottom are ordered with min/max, so either y orientation works. Left and right
        // are used as given and need left <= right. Codes combine by OR, e.g. above and left gives
        // 5.
        final float YT = Math.min(rect.bottom, rect.top);
        final float YB = Math.max(rect.bottom, rect.top);
        final float XL = rect.left;
        final float XR = rect.right;

        /** Outcode for the point outside the clip rectangle above.     */
        final int OUT_TOP = 4;
        /** Outcode for the point outside the clip rectangle below.     */
        final int OUT_BOTTOM = 8;
        /** Outcode for the point outside the clip rectangle to the left.   */
        final int OUT_LEFT = 1;
        /** Outcode for the point outside the clip rectangle to the right.  */
        final int OUT_RIGHT = 2;

        int code = 0;

        if (pt.y < YT) {
            code = OUT_TOP;
        } else if (pt.y > YB) {
            code = OUT_BOTTOM;
        }

        if (pt.x < XL) {
            code |= OUT_LEFT;
        } else if (pt.x > XR) {
            code |= OUT_RIGHT;
        }

        return code;
    }

    /**
     * Compute X and Y values from a given degree and range.
     *
     * @param degree  The angle in degree.
     * @param radius  The distance from (0,0) on the radius.
     * @param dstResult Where to store the polar coords.
     */
    public void fromPolar(float degree, float radius, PointF dstResult) {

        double rad = degree * GeoMath.DEG2RAD;

        // Unlike polarOffset, 0 degrees points along +y here, because x uses sin and y uses cos.
        // Example: degree 90 and radius 2 give (2,0).
        dstResult.x = ((float) Math.sin(rad)) * radius;
        dstResult.y = ((float) Math.cos(rad)) * radius;
    }

    /**
     * Draw a cross.
     *
     * @param canvas   The canvas to draw to.
     * @param pt       The point to draw the cross to.
     * @param length   half the length of each cross line
     * @param rotation a rotation angle to be applied.
     * @param paint    Use this paint to draw.
     */
    public void drawCross(Canvas canvas, PointF pt, float length, float rotation, Paint paint) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);

        // Translating before rotating turns the cross about pt rather than about the canvas
        // origin. restore() undoes both.
        canvas.translate(pt.x, pt.y);
        canvas.rotate(rotation);

        canvas.drawLine(0, -length, 0, length, paint);
        canvas.drawLine(-length, 0, length, 0, paint);

        canvas.restore();
    }

    /**
     * Draw a bounding box to canvas.
     *
     * @param canvas The canvas to draw to.
     * @param mapv   The MapView to use.
     * @param bbox   The bounding box to draw.
     * @param paint  The paint to use to draw.
     */
    public void drawBoundingBox(Canvas canvas, MapView mapv, BBox bbox, Paint paint) {
        final double north = bbox.getNorth();
        final double south = bbox.getSouth();
        final double west = bbox.getWest();
        final double east = bbox.getEast();

        // pointA is reused for each corner. The path runs NW, NE, SE, SW, and close() adds the
        // west edge.
        path.reset();
        mapv.geoToScreen(north, west, pointA, true);
        path.moveTo(pointA.x, pointA.y);
        mapv.geoToScreen(north, east, pointA, true);
        path.lineTo(pointA.x, pointA.y);
        mapv.geoToScreen(south, east, pointA, true);
        path.lineTo(pointA.x, pointA.y);
        mapv.geoToScreen(south, west, pointA, true);
        path.lineTo(pointA.x, pointA.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Draws the segments of the track that lie within the bounding box.
     * If paintBg is given, each segment is drawn with it first.
     */
    public void drawTrack(
            Canvas canvas,
            MapView mapv,
            BBox bbox,
            ArrayList<AGeoPoint> track,
            Paint paint,
            Paint paintBg) {

        if (track == null) return;

        final int size = track.size();
        if (size < 2) return;

        AGeoPoint p1 = track.get(0);
        PointF pt1 = new PointF();
        mapv.geoPointToScreen(p1, pt1);

        // pt1 holds the screen position of the previous drawn end point. After a skipped segment
        // it is stale, so p1 is projected again before the next drawn segment. Once any segment
        // has been skipped, this happens for every later drawn one.
        boolean noneSkipped = true;
        for (int i = 1; i < size; i++) {
            AGeoPoint p2 = track.get(i);

            // Segments for which clipSegment returns false are not drawn.
            final boolean visible = clipper.clipSegment(p1, p2, bbox);
            if (visible) {
                if (!noneSkipped) {
                    mapv.geoPointToScreen(p1, pt1);
                }

                mapv.geoPointToScreen(p2, pointB);

                // The background paint is drawn first so the main stroke lies on top of it.
                if (paintBg != null) {
                    canvas.drawLine(pt1.x, pt1.y, pointB.x, pointB.y, paintBg);
                }
                canvas.drawLine(pt1.x, pt1.y, pointB.x, pointB.y, paint);

                pt1.x = pointB.x;
                pt1.y = pointB.y;
            } else {
                noneSkipped = false;
            }
            p1 = p2;
        }
    }

    /**
     * Finds the point at the given distance along the polyline.
     */
    public void findPointAtDistance(PointF[] points, float distance, LinePosition resultPt) {
        if (points == null || points.length < 2 ) return;

        double totalLen = polylineLength(points);
        // Distance 0, and distances at or beyond the total length, return the end points directly
        // and leave segmentIndex and segmentLength unchanged.
        if (distance == 0){
            resultPt.point.set(points[0]);
        } else if (distance >= totalLen){
            resultPt.point.set(points[points.length-1]);
        } else {
            double dstCnt = 0;
            double lastDst = 0;
            int index = 1;
            for ( ; index < points.length; index++) {
                PointF start = points[index-1];
                PointF end = points[index];
                lastDst = distance(start, end);
                dstCnt += lastDst;

                if (dstCnt >= distance) {
                    break;
                }
            }

            // Keeps index inside the array should the loop finish without breaking.
            index = Math.min(index, points.length -1);

            // Distance into the segment that was reached. Example: with points (0,0), (10,0),
            // (10,10) and distance 15, the loop stops at index 2 with dstCnt 20 and lastDst 10.
            // That makes dstDiff 5 and the bearing 90, so the result is (10,5).
            double dstDiff = distance - (dstCnt - lastDst);
            PointF pt1 = points[index-1];
            PointF pt2 = points[index];
            double bearing = bearing(pt1, pt2);

            resultPt.segmentIndex = index-1;
            resultPt.segmentLength = lastDst;
            polarOffset(pt1, bearing, dstDiff, resultPt.point);
        }
    }

    /**
     * Sorts by distance from given origin. The shortest distance is at index 0.
     *
     * @param startPts Points to sort.
     * @param origin   The origin.
     */
    public void sortByDistanceFrom(PointF[] startPts, PointF origin) {
        if (startPts == null || startPts.length < 2) return;

        // The comparator is created once and reused. set() copies origin, so later changes to the
        // caller's point have no effect.
        if (sorter == null) sorter = new PointDistanceComparator();
        sorter.origin.set(origin);

        // Sorts the array in place.
        Arrays.sort(startPts, sorter);
    }

    /**
     * Compute the intersection for a line with the given dimensions.
     *
     * @param lineStart First point of start line
     * @param lineEnd   Second point of start line
     * @param segStart  First point of segment to check
     * @param segEnd    Second point of segment to check
     * @param infinite  If true, will find intersection for infinite long lines; if false,
     *                  lines have a temination
     * @param dst       Point to hold new x,y point IF any.
     * @return true If there was an intersection, false if not
     */
    public boolean lineIntersection(
            PointF lineStart, PointF lineEnd,
            PointF segStart, PointF segEnd,
            boolean infinite, PointF dst) {
        // A zero denominator means the lines are parallel or collinear. No single point exists, so
        // false is returned and dst is untouched.
        float denominator = ((segEnd.y - segStart.y) * (lineEnd.x - lineStart.x))
                - ((segEnd.x - segStart.x) * (lineEnd.y - lineStart.y));
        if (denominator == 0) {
            return false;
        }
        float a = lineStart.y - segStart.y;
        float b = lineStart.x - segStart.x;
        float numerator1 = ((segEnd.x - segStart.x) * a) - ((segEnd.y - segStart.y) * b);
        float numerator2 = ((lineEnd.x - lineStart.x) * a) - ((lineEnd.y - lineStart.y) * b);
        // a is the position along line and b along segment, each as a fraction of its length,
        // where 0..1 lies between the end points. Example: line (0,0)-(10,0) and segment
        // (5,-5)-(5,5) give denominator 100 and numerators 50 and 50, so a = b = 0.5 and dst is
        // (5,0).
        a = numerator1 / denominator;
        b = numerator2 / denominator;

        if (!infinite && !(a >= 0 && a <= 1 && b >= 0 && b <= 1)) {
            return false;
        }

        // dst is written only when an intersection is returned.
        dst.x = lineStart.x + (a * (lineEnd.x - lineStart.x));
        dst.y = lineStart.y + (a * (lineEnd.y - lineStart.y));

        return true;
    }

    /**
     * Checks whether the line given by pt1 and pt2 touches the given rectangle.
     * The given points are not changed.
     *
     * @param pt1        Start of line.
     * @param pt2        End of line.
     * @param clipBounds The rectangle to clip to.
     * @return true If the line touches the rectangle. False if line is outside given rectangle.
     */
    public boolean clipLineToRect(PointF pt1, PointF pt2, RectF clipBounds) {

        // Cohen-Sutherland clipping on local copies, so pt1 and pt2 stay unchanged.
        int outcode0 = computeOutcode(pt1, clipBounds);
        int outcode1 = computeOutcode(pt2, clipBounds);

        // one of the points lies within the rectangle
        if (outcode0 == 0 || outcode1 == 0) {
            return true;
        }
        // both points lie on the same outer side
        if ((outcode0 & outcode1) != 0) {
            return false;
        }

        float x0 = pt1.x;
        float y0 = pt1.y;
        float x1 = pt2.x;
        float y1 = pt2.y;
        final float dx = x1 - x0;
        final float dy = y1 - y0;

        final float YT = Math.min(clipBounds.bottom, clipBounds.top);
        final float YB = Math.max(clipBounds.bottom, clipBounds.top);
        final float XL = clipBounds.left;
        final float XR = clipBounds.right;

        /** Outcode for the point outside the clip rectangle above.     */
        final int OUT_TOP = 4;
        /** Outcode for the point outside the clip rectangle below.     */
        final int OUT_BOTTOM = 8;
        /** Outcode for the point outside the clip rectangle to the left.   */
        final int OUT_LEFT = 1;
        /** Outcode for the point outside the clip rectangle to the right.  */
        final int OUT_RIGHT = 2;

        // Each pass moves an outside end point onto a rectangle edge and recomputes its code. A
        // shared bit then means the line misses the rectangle, and two zero codes mean it touches
        // it.
        while (outcode0 != 0 || outcode1 != 0) {
            if ((outcode0 & outcode1) != 0) {
                return false;
            }

            if (outcode0 != 0) {
                // A vertical line never reaches the division by dx: both ends share their
                // left/right bits, and the AND test rejects that first. The same holds for dy with
                // horizontal lines.
                if ((outcode0 & OUT_LEFT) != 0) { /* left */
                    y0 += (XL - x0) * dy / dx;
                    x0 = XL;
                } else if ((outcode0 & OUT_RIGHT) != 0) { /* right */
                    y0 += (XR - x0) * dy / dx;
                    x0 = XR;
                }
                if ((outcode0 & OUT_TOP) != 0) { /* top */
                    x0 += (YT - y0) * dx / dy;
                    y0 = YT;
                } else if ((outcode0 & OUT_BOTTOM) != 0) { /* bottom */
                    x0 += (YB - y0) * dx / dy;
                    y0 = YB;
                }

                outcode0 = 0;
                // Top and bottom are assigned and left and right are ORed in, as in
                // computeOutcode.
                if (y0 < YT) {
                    outcode0 = OUT_TOP;
                }
                if (y0 > YB) {
                    outcode0 = OUT_BOTTOM;
                }
                if (x0 < XL) {
                    outcode0 |= OUT_LEFT;
                }
                if (x0 > XR) {
                    outcode0 |= OUT_RIGHT;
                }
            }

            if ((outcode0 & outcode1) != 0) {
                return false;
            }

            if (outcode1 != 0) {
                if ((outcode1 & OUT_LEFT) != 0) { /* left */
                    y1 += (XL - x1) * dy / dx;
                    x1 = XL;
                } else if ((outcode1 & OUT_RIGHT) != 0) { /* right */
                    y1 += (XR - x1) * dy / dx;
                    x1 = XR;
                }
                if ((outcode1 & OUT_TOP) != 0) { /* top */
                    x1 += (YT - y1) * dx / dy;
                    y1 = YT;
                } else if ((outcode1 & OUT_BOTTOM) != 0) { /* bottom */
                    x1 += (YB - y1) * dx / dy;
                    y1 = YB;
                }

                outcode1 = 0;
                if (y1 < YT) {
                    outcode1 = OUT_TOP;
                }
                if (y1 > YB) {
                    outcode1 = OUT_BOTTOM;
                }
                if (x1 < XL) {
                    outcode1 |= OUT_LEFT;
                }
                if (x1 > XR) {
                    outcode1 |= OUT_RIGHT;
                }
            }
        }

        return true;
    }


    /**
     * Checks if x,y lies within the given rect.
     * The rect must have left < right and top < bottom, otherwise false is returned.
     *
     * @param rect The rect to check.
     * @param x    x to check
     * @param y    y to check
     * @return true if x,y is in this rectangle, otherwise false
     */
    public boolean containsXY(RectF rect, float x, float y) {
        // Edges count as inside. A rect with zero or negative width or height contains nothing.
        return (rect.left < rect.right && rect.top < rect.bottom
                && x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom);
    }

    /**
     * Same as {@linkplain #containsXY(RectF, float, float)} with point instead of x,y
     *
     * @param rect  the rect
     * @param pt the pt
     * @return true or false
     */
    public boolean containsPoint(RectF rect, PointF pt) {
        return containsXY(rect, pt.x, pt.y);
    }

    /**
     * Get the bearing in decimal degrees.
     *
     * @param screenX1 x coord of start point.
     * @param screenY1 y coord of start point.
     * @param screenX2 x coord of end point.
     * @param screenY2 y coord of end point.
     * @return The bearing in decimal degrees.
     */
    public final double bearing(float screenX1, float screenY1, float screenX2, float screenY2) {
        // Screen angle from +x towards +y, in the range -180 to 180. With y growing downwards,
        // positive values turn clockwise.
        return Math.atan2(screenY2 - screenY1, screenX2 - screenX1) * GeoMath.RAD2DEG;
    }

    /**
     * Get the bearing in decimal degrees.
     *
     * @param screenPt1 the first point
     * @param screenPt2 the end point
     * @return The bearing in decimal degrees.
     */
    public final double bearing(PointF screenPt1, PointF screenPt2) {
        return bearing(screenPt1.x, screenPt1.y, screenPt2.x, screenPt2.y);
    }

    /**
     * Raw Comparator: compare casts both arguments, so only PointF arrays can be sorted with it.
     */
    private static class PointDistanceComparator implements Comparator {

        private PointF origin = new PointF();

        /**
         * Compare without doing the costly sqrt
         */
        public int compareDistance(PointF o1, PointF o2) {
            // Compares squared distances, which order the same as the distances themselves, so
            // sqrt is avoided.
            float dx = Math.abs(o1.x - origin.x);
            float dy = Math.abs(o1.y - origin.y);
            float s1 = (dx * dx) + (dy * dy);

            dx = Math.abs(o2.x - origin.x);
            dy = Math.abs(o2.y - origin.y);
            float s2 = (dx * dx) + (dy * dy);

            return Float.compare(s1, s2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareDistance((PointF) o1, (PointF) o2);
        }
    }
}
