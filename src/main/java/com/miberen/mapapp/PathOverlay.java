/*
 * Draws a closed polygon through stored geographic points into the reusable Path passed in, then
 * fills it and outlines it when a stroke paint is given. If its bounding box misses the map box it
 * only marks itself hidden.
 */
package com.miberen.mapapp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.miberen.mapapp.model.BBox;

public final class PathOverlay extends Overlay<Path> {

    private int pointCount;
    private double[] lats, lons;
    private PointF scratchPoint;
    private float[] screenX, screenY;
    private BBox bounds;

    public void draw(Canvas c, MapView mapView, BBox mapBbox, Paint paint, Paint paintStroke, Path reuse) {
        if (!bounds.intersects(mapBbox)) {
            setVisible(false);
            return;
        }

        Path path = reuse;
        path.reset();

        // Point 0 opens the path, so pointCount must be at least 1 and every array at least that
        // long.
        mapView.geoToScreen(lats[0], lons[0], scratchPoint, true);
        screenX[0] = scratchPoint.x;
        screenY[0] = scratchPoint.y;

        path.moveTo(screenX[0], screenY[0]);

        final int last = pointCount - 1;
        for (int i = 1; i <= last; ++i) {
            mapView.geoToScreen(lats[i], lons[i], scratchPoint, true);
            screenX[i] = scratchPoint.x;
            screenY[i] = scratchPoint.y;

            path.lineTo(screenX[i], screenY[i]);
        }
        path.close();

        c.drawPath(path, paint);
        if (paintStroke != null) {
            c.drawPath(path, paintStroke);
        }
        setVisible(true);
    }
}
