/*
 * Draws a crosshair over the map: a grey line across the full view width and another down the full
 * view height, both through the screen position of a stored geographic point, plus a double ring
 * centred there. Nothing is drawn until setCenter has stored a point, because the public
 * constructor passes false for the circle flag. Ring radius and stroke widths are read once from
 * dimension resources, while the ring paint's stroke width and colour are switched on every draw.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.miberen.mapapp.MapView;
import de.miberen.tilemapview.R;

/**
 * An overlay that draws a crosshair at a given position on the map.
 */
public class CrosshairOverlay2 extends BaseOverlay {

    /**
     * Set only by setCenter; while it is false drawContent draws nothing.
     */
    private boolean hasCenter;
    private float ringRadius;
    private float outerStroke;
    private float innerStroke;

    private double latitude;
    private double longitude;
    private final Paint ringPaint;
    private final Paint crossPaint;

    private PointF screenPos = new PointF();

    public CrosshairOverlay2(final Context context) {
        this(context, false, 0, 0);
    }

    /**
     * When hasCircle is true the given coordinates become the centre at once; otherwise latitude
     * and longitude are ignored.
     */
    private CrosshairOverlay2(final Context context, final boolean hasCircle, final double latitude, final double longitude) {
        super();

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xCC3333CC);
        ringPaint.setAntiAlias(true);

        final Resources r = context.getResources();
        crossPaint = new Paint();
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setColor(0x88888888);
        crossPaint.setStrokeWidth(1f);

        ringRadius = r.getDimension(R.dimen.dp6);
        outerStroke = r.getDimension(R.dimen.dp3);
        innerStroke = r.getDimension(R.dimen.dp1);

        if (hasCircle) {
            setCenter(latitude, longitude);
        }
    }

    public void setCenter(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        hasCenter = true;
    }

    @Override
    protected void drawContent(final Canvas c, final MapView mapView, final Matrix iem) {
        if (hasCenter) {
            // geoToScreen fills screenPos with the point's position in view pixels; the same
            // PointF is reused on every draw.
            mapView.geoToScreen(latitude, longitude, screenPos, true);
            int w = mapView.getWidth();
            int h = mapView.getHeight();
            c.drawLine(0, screenPos.y, w, screenPos.y, crossPaint);
            c.drawLine(screenPos.x, 0, screenPos.x, h, crossPaint);

            // The wide translucent white ring is drawn first and the thin dark ring on top at the
            // same radius, so the dark ring shows with a light halo.
            ringPaint.setStrokeWidth(outerStroke);
            ringPaint.setColor(0x99FFFFFF);
            c.drawCircle(screenPos.x, screenPos.y, ringRadius, ringPaint);
            ringPaint.setStrokeWidth(innerStroke);
            ringPaint.setColor(0x99000000);
            c.drawCircle(screenPos.x, screenPos.y, ringRadius, ringPaint);
        }
    }
}
