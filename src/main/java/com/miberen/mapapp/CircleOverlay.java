/*
 * Draws a circle of fixed pixel radius around a geographic point, fill then stroke, and marks
 * itself hidden when the center is off the map.
 */
package com.miberen.mapapp;

import kotlin.Unit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.miberen.mapapp.model.BBox;

/**
 * Draw a circle with a given center point and radius.
 */
public final class CircleOverlay extends Overlay<Unit> {

    private double lat, lon;
    private float radius;
    private PointF anchor = new PointF();


    public void draw(Canvas c, MapView mapView, BBox mapBbox, Paint paint, Paint strokePaint, Unit reuse) {

        // Only the center is tested: a circle centered just off-map is skipped though its edge
        // would show.
        if (!mapBbox.contains(lat, lon)) {
            setVisible(false);
        } else {
            mapView.geoToScreen(lat, lon, anchor, true);
            c.drawCircle(anchor.x, anchor.y, radius, paint);
            c.drawCircle(anchor.x, anchor.y, radius, strokePaint);

            setVisible(true);
        }
    }

}
