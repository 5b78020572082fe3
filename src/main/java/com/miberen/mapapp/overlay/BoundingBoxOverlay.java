/*
 * Draws a BBox on the map view in one of two ways: as a four-line outline with an optional centred
 * label, or as an opaque mask that covers everything outside the box. drawContent chooses the way
 * from the current DrawMode. Each draw projects the box's corners to screen coordinates again, so
 * the drawing follows panning and zooming. Scratch points and rects are fields, so each draw pass
 * reuses them instead of allocating.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.GeometryUtils;

import java.util.Comparator;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Draws a bounding box either as contour or as a mask around it.
 */
public class BoundingBoxOverlay extends BaseOverlay {

    public enum DrawMode {
        CONTOUR, MASK
    }

    private BBox box;
    private final Paint linePaint, maskPaint;
    private PointF tmpPoint = new PointF();
    private RectF tmpRect = new RectF();
    private AGeoPoint topLeft = new AGeoPoint();
    private AGeoPoint bottomRight = new AGeoPoint();
    private AGeoPoint tmpGeoA = new AGeoPoint();
    private AGeoPoint tmpGeoB = new AGeoPoint();
    private float[] tmpPts = new float[2];
    /**
     * Selects which drawing path drawContent takes; starts as CONTOUR until setMode changes it.
     */
    private DrawMode mode = DrawMode.CONTOUR;
    private GeometryUtils projection = new GeometryUtils();
    private Matrix matrix = new Matrix();
    private float[] matrixPts = new float[2];
    private Path path = new Path();

    private PointF cornerA = new PointF();
    private PointF cornerB = new PointF();
    private PointF cornerC = new PointF();
    private PointF cornerD = new PointF();
    private String label;


    public BoundingBoxOverlay(Context ctx, BBox box) {
        // Uses no label and a fixed default colour for both the outline and the text.
        this(ctx, box, null, 0xCC0000CC);
    }

    public BoundingBoxOverlay(Context ctx, BBox box, String label, int drawColor) {
        this.box = box;
        this.label = label;

        Resources r = ctx.getResources();

        linePaint = new Paint();
        linePaint.setStrokeWidth(r.getDimension(TilemapViewResources.DimenIds.dp2));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(drawColor);
        // The same paint strokes the outline and draws the label, so the label takes the outline
        // colour and is centred horizontally on its x coordinate.
        linePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setTextSize(r.getDimension(TilemapViewResources.DimenIds.sp18));
        linePaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        // Opaque white until setMaskColor replaces it.
        maskPaint.setColor(0xFFFFFFFF);
    }

    private void drawContour(Canvas c, MapView mv) {
        final double north = box.getNorth();
        final double south = box.getSouth();
        final double west = box.getWest();
        final double east = box.getEast();

        // Each call overwrites tmpPoint, so its coordinates are copied out before the next corner
        // is projected.
        mv.geoToScreen(north, west, tmpPoint, true);
        float x1 = tmpPoint.x;
        float y1 = tmpPoint.y;

        mv.geoToScreen(north, east, tmpPoint, true);
        float x2 = tmpPoint.x;
        float y2 = tmpPoint.y;

        mv.geoToScreen(south, west, tmpPoint, true);
        float x3 = tmpPoint.x;
        float y3 = tmpPoint.y;

        mv.geoToScreen(south, east, tmpPoint, true);
        float x4 = tmpPoint.x;
        float y4 = tmpPoint.y;

        // Corners are joined NW, NE, SE, SW and back to NW, so the four lines close the outline
        // even when the projection makes it non-rectangular.
        c.drawLine(x1, y1, x2, y2, linePaint);
        c.drawLine(x2, y2, x4, y4, linePaint);
        c.drawLine(x4, y4, x3, y3, linePaint);
        c.drawLine(x3, y3, x1, y1, linePaint);

        if (label != null) {
            // The rect spans the NW and SE screen corners, so the label sits at their midpoint;
            // corners (100,50) and (300,250) put it at (200,150).
            tmpRect.set(x1, y1, x4, y4);

            c.drawText(label, tmpRect.centerX(), tmpRect.centerY(), linePaint);
        }
    }

    private void drawMask(Canvas c, MapView mv) {
        final AGeoPoint northWest = box.getNorthWest(topLeft);
        final AGeoPoint southEast = box.getSouthEast(bottomRight);

        mv.geoPointToScreen(northWest, tmpPoint);
        tmpRect.left = tmpPoint.x;
        tmpRect.top = tmpPoint.y;

        mv.geoPointToScreen(southEast, tmpPoint);
        tmpRect.right = tmpPoint.x;
        tmpRect.bottom = tmpPoint.y;

        final int width = mv.getWidth();
        final int height = mv.getHeight();

        final float top = tmpRect.top;
        final float bottom = tmpRect.bottom;
        final float left = tmpRect.left;
        final float right = tmpRect.right;

        // Mapping the origin through the canvas matrix yields the matrix's translation. The strips
        // are shifted by its negation so they cover the whole view on screen; a translation of
        // (10,20) gives strips from x = -10 to width - 10, which land on 0..width.
        matrixPts[0] = matrixPts[1] = 0;
        c.getMatrix(matrix);
        matrix.mapPoints(matrixPts);

        // The top and bottom strips span the full width above and below the box. The left and
        // right strips fill only the band between top and bottom, so no area is painted twice.
        float xlate = -matrixPts[0];

        // top
        c.drawRect(xlate, -matrixPts[1], width - matrixPts[0], top, maskPaint);

        // bottom
        c.drawRect(xlate, bottom, width - matrixPts[0], height - matrixPts[1], maskPaint);

        // left
        c.drawRect(xlate, top, left, bottom, maskPaint);

        // right
        c.drawRect(right, top, width - matrixPts[0], bottom, maskPaint);
    }

    @Override
    public String getTitle(Context ctx) {
        return "BBox";
    }

    public void setMaskColor(int color) {
        maskPaint.setColor(color);
    }

    @Override
    protected void drawContent(Canvas c, MapView mv, Matrix osm) {
        // MASK hides everything outside the box, while CONTOUR only outlines it.
        switch (mode) {
            case MASK:
                drawMask(c, mv);
                break;
            case CONTOUR:
                drawContour(c, mv);
                break;
        }

    }

    public void setMode(DrawMode mode) {
        this.mode = mode;
    }

    /**
     * Later draws read the new box.
     */
    public void setBox(BBox box) {
        synchronized (box) {
            this.box = box;
        }
    }

    private class DistanceComparator implements Comparator {

        float refX = 0f;
        float refY = 0f;

        /**
         * Compares squared distances from (refX, refY), so no square root is needed. It returns
         * the larger squared distance cast to int, positive when a is farther and negative
         * otherwise; with ref (0,0), a at (3,4) and b at (1,1) the result is 25.
         */
        public int compareDistance(PointF a, PointF b) {
            float dxA = Math.abs(a.x - refX);
            dxA = dxA * dxA;
            float dyA = Math.abs(a.y - refY);
            dyA = dyA * dyA;
            float distSqA = dxA + dyA;

            float dxB = Math.abs(b.x - refX);
            dxB = dxB * dxB;
            float dyB = Math.abs(b.y - refY);
            dyB = dyB * dyB;
            float distSqB = dxB + dyB;

            float maxDistSq = Math.max(distSqA, distSqB);

            return (int) (distSqA > distSqB ? maxDistSq : -maxDistSq);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareDistance((PointF) a, (PointF) b);
        }
    }

    private DistanceComparator comparator = new DistanceComparator();
}
