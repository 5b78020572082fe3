/*
 * Draws a horizontal scale bar with end ticks and a centred distance label near the bottom of the
 * map, measured from the left edge or mirrored against the right edge. Each draw reads the zoom,
 * centre latitude, effective scale and unit system; only when one of them has changed enough does
 * it recompute the ground length per pixel, pick a round step from scaleSteps that fits
 * maxWidthPx, and rebuild the bar's pixel length and label. The vertical position is recomputed on
 * every draw from the view height and the bottom margin, which setBottomMargin can change between
 * draws.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;
import de.miberen.tilemapview.R;

import java.text.DecimalFormat;

/**
 * Draws a unit scale on the map.
 */
public class ScaleBarOverlay extends BaseOverlay {

    private static final DecimalFormat distanceFormat = new DecimalFormat("##0.##");

    /**
     * Candidate bar lengths in the display unit, in ascending order; findStep depends on that
     * order.
     */
    private final int[] scaleSteps = {1, 2, 5, 10,
            20, 25, 30, 50, 60, 75, 80, 100,
            250, 500, 750,
            1000, 2000, 2500,
            5000, 7500,
            10000, 20000, 50000,
            100000, 200000, 500000,
            1000000, 2000000, 5000000,
            10000000, 100000000};
    private int unitPixels;
    private String label;
    private int scaleStep;
    private int textOffset;
    private final Paint paint;
    private final int tickHeight;
    private final int alignment;
    /**
     * Cache keys of the last computed bar; a zoom of -1 makes the first draw always recompute.
     * lastLatitude is in micro-degrees, like lat in drawContent.
     */
    private int lastZoom = -1;
    private int lastLatitude = -180;
    private float lastScale;
    private final int maxWidthPx;
    private int lastUnits;
    private final Context context;
    private final int startX;
    private int bottomMargin;
    private int barY;
    private MapView mapView;
    private final int defaultBottomMargin;

    public ScaleBarOverlay(Context ctx, int maxWidthPx, int startX, int bottomMargin, float strokeWeight, int alignment) {
        super();

        this.context = ctx.getApplicationContext();
        this.maxWidthPx = maxWidthPx;
        this.startX = startX;
        this.bottomMargin = bottomMargin;
        this.defaultBottomMargin = bottomMargin;
        this.alignment = alignment;

        final Resources r = ctx.getResources();

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeWeight);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r.getDimension(R.dimen.dp10));

        float d = r.getDimension(R.dimen.dp1);
        paint.setShadowLayer(d, d, d, Color.WHITE);

        tickHeight = r.getDimensionPixelSize(R.dimen.dp3);
    }

    /**
     * Find the matching scale step.
     *
     * @param length The displayed map length per pixel.
     * @return The largest scale step that still fits the maximum width, or -1 if none was found.
     */
    private int findStep(double length) {
        // Starts at index 1 and tests the next step, returning the one before the first that would
        // overflow. With length 10 and maxWidthPx 100, 1000 gives 100 px and still fits while 2000
        // gives 200 px, so 1000 is returned. If even 2 overflows the result is 1; if the largest
        // step still fits, -1.
        for (int i = 1; i < scaleSteps.length; i++) {
            if (scaleSteps[i] / length > maxWidthPx) {
                return scaleSteps[i - 1];
            }
        }
        return -1;
    }

    /**
     * Unit types: 0 = meters, 1 = feet, 2 = miles.
     */
    private static class ScaleUnit {
        final int unitType;
        final double length;

        /**
         * length comes in as meters per pixel and is stored as units per pixel. Imperial mode (2)
         * falls back to feet below 12 m per pixel: 5 m gives about 16.4 ft per pixel, while 100 m
         * gives about 0.062 mi.
         */
        private ScaleUnit(double length, final int unitType) {
            switch (unitType) {
                case 1:
                    this.unitType = 1;
                    this.length = length / 0.3048;
                    break;
                case 2:
                    if (length < 12.0) { // small lengths are shown in feet
                        this.unitType = 1;
                        this.length = length / 0.3048;
                    } else {
                        this.unitType = 2;
                        this.length = length / 1609.344;
                    }
                    break;
                default:
                    this.unitType = 0;
                    this.length = length;
            }
        }

        private FormattedValue formatter = new FormattedValue();

        /**
         * Feet and miles are formatted here with up to two decimals; metric goes through
         * formatDistanceRounded instead.
         */
        private String formatLength(Context ctx, int l) {
            switch (unitType) {
                case 1:
                    return formatter.withValue(FormattedValue.Unit.FOOT, distanceFormat.format(l)).toDisplayString(ctx);
                case 2:
                    return formatter.withValue(FormattedValue.Unit.MILE, distanceFormat.format(l)).toDisplayString(ctx);
                default:
                    return UnitFormatter.formatDistanceRounded(l, true, formatter).toDisplayString(ctx);
            }
        }
    }

    private final float degToRad = 0.017453292F;

    private ScaleUnit computeUnit(final int lat, final int zoom, final float scale, final int tileSize,
                                  final int units) {
        // lat arrives in micro-degrees, so it is divided by one million before conversion to
        // radians; the cosine shrinks the length per pixel away from the equator. The denominator
        // is the world width in pixels at this zoom, tileSize shifted left by zoom and widened by
        // scale, computed as long so the shift does not overflow int.
        double factor = (4.0075016E07 * Math.cos(lat / 1.0E6F * this.degToRad))
                / (((long) tileSize << zoom) * scale);

        // Only imperial (2) is passed through; every other unit system value is treated as metric.
        switch (units) {
            case 2:
                return new ScaleUnit(factor, 2);
            default:
                return new ScaleUnit(factor, 0);
        }
    }

    private void drawBar(Canvas canvas, final int y) {
        canvas.drawLine(startX, y, startX + unitPixels, y, paint);
        final int yLower = y - tickHeight;
        final int yUpper = y + tickHeight;
        canvas.drawLine(startX, yLower, startX, yUpper, paint);
        canvas.drawLine(startX + unitPixels, yLower, startX + unitPixels, yUpper, paint);

        // The paint centres text, so the label sits over the middle of the bar with its baseline
        // at the top of the ticks.
        canvas.drawText(label, startX + textOffset, yLower, paint);
    }

    private void drawBarRightAligned(Canvas canvas, final int y, final int edgePos) {
        // startX acts as the gap from the right edge: with width 1080, startX 20 and a 100 px bar,
        // the bar spans 960 to 1060.
        final int x = edgePos - (startX + unitPixels);
        canvas.drawLine(x, y, x + unitPixels, y, paint);
        final int yLower = y - tickHeight;
        final int yUpper = y + tickHeight;
        canvas.drawLine(x, yLower, x, yUpper, paint);
        canvas.drawLine(x + unitPixels, yLower, x + unitPixels, yUpper, paint);

        canvas.drawText(label, x + textOffset, yLower, paint);
    }

    public int getDefaultBottomMargin() {
        return defaultBottomMargin;
    }

    @Override
    protected void drawContent(Canvas c, MapView mv, Matrix iem) {

        int zoom = mv.getZoomLevel();
        int lat = AGeoPoint.degreesToMicro(mv.getLatitude());
        float s = mv.getBaseScale() * mv.getOverZoomFactor();

        int units = UnitFormatter.getUnitSystem();

        // Latitude forces a recompute only after moving more than 200000 micro-degrees, so small
        // pans reuse the cached bar.
        if (zoom != lastZoom || Math.abs(lat - lastLatitude) > 200000 || s != lastScale || units != lastUnits) {
            ScaleUnit unit = computeUnit(lat, zoom, s, mv.getTileCache().getTileSize(), units);
            scaleStep = findStep((unit.length));
            unitPixels = (int) (scaleStep / unit.length);
            textOffset = unitPixels >> 1;
            label = unit.formatLength(context, scaleStep);
            lastZoom = zoom;
            lastLatitude = lat;
            lastScale = s;
            lastUnits = units;

            // The view is kept so setBottomMargin can reposition the bar between draws.
            this.mapView = mv;
        }

        // Bar position follows the current view height on every draw, in view coordinates.
        barY = mv.getHeight() - bottomMargin;

        switch (this.alignment) {
            case 1:
                drawBarRightAligned(c, barY, mv.getWidth());
                break;
            default:
                drawBar(c, barY);
        }
    }

    /**
     * Set the new bottom margin for the scale bar overlay.
     *
     * @param newBottomMargin The new bottom margin for the scale bar overlay.
     * @return {@code true} if the value was updated, else {@code false}.
     */
    public boolean setBottomMargin(final int newBottomMargin) {
        boolean changed = this.bottomMargin != newBottomMargin;
        if (changed) {
            this.bottomMargin = newBottomMargin;
            if (this.mapView != null) {
                // Uses the view seen at the last recompute; until one has happened barY is left
                // alone and drawContent sets it on the next draw.
                this.barY = this.mapView.getHeight() - this.bottomMargin;
            }
        }
        return changed;
    }
}
