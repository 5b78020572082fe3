/*
 * Draws latitude and longitude grid lines with degree labels over a MapView, using the paints,
 * text size and line drawing of GridRenderer. Below the map's unique-tile zoom level it draws only
 * fixed lines at latitudes -85, 0 and 85 and longitudes -180, 0 and 180. Otherwise it measures how
 * many degrees a fixed pixel distance covers at the rotated view centre and rounds that up to a
 * 1-2-5 step. It then draws a line per step, clamped to ±85 latitude and ±180 longitude, and
 * labels a coarser set of lines spaced by the major step. The scratch arrays, points and matrix
 * are shared by the helper methods and overwritten on every draw call.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.LabelRenderer;
import com.miberen.mapapp.util.MathUtil;
import com.miberen.mapapp.util.TextLabel2;

import de.miberen.tilemapview.TilemapViewResources;

import java.text.DecimalFormat;

/**
 * Renders a 'Lat-Lon' grid on the map.
 */
public class LatLonGridOverlay extends GridRenderer {

    /**
     * Candidate mantissas for niceStep: every grid step is 1, 2 or 5 times a power of ten.
     */
    private final double[] niceSteps = new double[]{1, 2, 5};

    /**
     * Scratch objects filled during draw and reused by latSpacing and lonSpacing, so no objects
     * are allocated per frame. viewRect must be filled before either spacing method runs.
     */
    private final Rect viewRect = new Rect();
    private final Matrix matrix = new Matrix();
    private float[] pointStart = new float[2];
    private float[] pointEnd = new float[2];
    private AGeoPoint startGeo = new AGeoPoint();
    private AGeoPoint endGeo = new AGeoPoint();
    private AGeoPoint viewGeo = new AGeoPoint();

    /**
     * Divisibility tests in micro-degrees, which are 10°, 5° and 2° before gridCategory scales
     * them by powers of ten.
     */
    private final int[] scaleSteps = new int[]{10000000, 5000000, 2000000};

    private final TextLabel2 lonLabels;
    private final TextLabel2 latLabels;
    private final float dp24;

    public LatLonGridOverlay(Context ctx) {
        super(ctx);

        // Minimum pixel distance between minor grid lines, also used as the length of the corner
        // scale bar.
        dp24 = ctx.getResources().getDimension(R.dimen.dp24);
        // Longitude labels are horizontally centred and bottom-aligned on their anchor. Latitude
        // labels are left-aligned and vertically centred.
        lonLabels = new TextLabel2(ctx, textSize, eastingLabelFg, eastingLabelBg, LabelRenderer.HorizontalAlign.CENTER, LabelRenderer.VerticalAlign.BOTTOM);
        latLabels = new TextLabel2(ctx, textSize, northingLabelFg, northingLabelBg, LabelRenderer.HorizontalAlign.LEFT, LabelRenderer.VerticalAlign.CENTER);
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(TilemapViewResources.StringIds.overlay_grid_latlon);
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);

        lonLabels.setTextSize(size);
        latLabels.setTextSize(size);
    }

    /**
     * Returns the smallest 1, 2 or 5 times 10^k that is strictly greater than range, so adjacent
     * lines are at least the measured pixel distance apart. Assuming floorLog10 gives
     * floor(log10), range 0.37 gives k = -1 and candidates 0.1, 0.2 and 0.5, so the result is 0.5.
     * A range of 0.7 has mantissa 7 ≥ 5, so k is raised to 0 and the result is 1.
     */
    private double niceStep(double range) {
        int step10 = MathUtil.floorLog10(range);
        double range10 = range / Math.pow(10, step10);
        if (range10 >= 5) {
            step10 += 1;
        }
        for (double s : niceSteps) {
            double n = s * Math.pow(10, step10);
            if (range / n < 1) {
                return n;
            }
        }
        // Fallback when no candidate exceeds range. The assert only fires when assertions are
        // enabled.
        assert false;
        return 1;
    }

    /**
     * Measures the latitude span of a vertical segment minDistPX long at the view centre. Both
     * endpoints are rotated about the centre by the map rotation before being converted to geo
     * coordinates, and the span is rounded by niceStep. This depends on viewRect having been set
     * by draw.
     */
    private double latSpacing(MapView map, float minDistPX) {
        float halfMinDist = minDistPX / 2f;
        float cx = viewRect.centerX();
        float cy = viewRect.centerY();

        matrix.reset();
        matrix.postRotate(map.getRotation(), cx, cy);

        pointStart[0] = cx;
        pointStart[1] = cy - halfMinDist;
        matrix.mapPoints(pointStart);
        map.screenToGeo(pointStart[0], pointStart[1], startGeo);

        pointEnd[0] = cx;
        pointEnd[1] = cy + halfMinDist;
        matrix.mapPoints(pointEnd);
        map.screenToGeo(pointEnd[0], pointEnd[1], endGeo);

        return niceStep(Math.abs(endGeo.getLatitude() - startGeo.getLatitude()));
    }

    /**
     * Same as latSpacing, but for the longitude span of a horizontal segment.
     */
    private double lonSpacing(MapView map, float minDistPX) {
        float halfMinDist = minDistPX / 2f;
        float cx = viewRect.centerX();
        float cy = viewRect.centerY();

        matrix.reset();
        matrix.postRotate(map.getRotation(), cx, cy);

        pointStart[0] = cx - halfMinDist;
        pointStart[1] = cy;
        matrix.mapPoints(pointStart);
        map.screenToGeo(pointStart[0], pointStart[1], startGeo);

        pointEnd[0] = cx + halfMinDist;
        pointEnd[1] = cy;
        matrix.mapPoints(pointEnd);
        map.screenToGeo(pointEnd[0], pointEnd[1], endGeo);

        return niceStep(Math.abs(endGeo.getLongitude() - startGeo.getLongitude()));
    }

    /**
     * Get the 'category' of the grid (line).
     *
     * @param val      the lat or lon value (degree)
     * @param maxLog10 the maximum
     * @param minLog10 the minimum
     * @return the category
     */
    private int gridCategory(double val, int maxLog10, int minLog10) {
        // Values divisible by 10 get category 0. Other values are converted to truncated
        // micro-degrees and tested against 10, 5 and 2 times 10^(div-1) degrees, for div from
        // maxLog10 down to minLog10. The category is the number of failed tests before the first
        // match, or the total count of tests if none match. For example, 2.5 with max 0 and min -1
        // fails 1° but matches 0.5°, giving 1.
        int cat;
        if (isRound(val)) {
            cat = 0;
        } else {
            cat = 0;

            // value in micro degrees
            int microDegree = (int) (val * 1E6);
            for (int div = maxLog10; div >= minLog10; --div) {
                double d = Math.pow(10, div - 1);
                for (int s = 0; s < scaleSteps.length; s++) {
                    int ss = (int) (scaleSteps[s] * d);
                    if (microDegree % ss == 0) {
                        return cat;
                    }
                    cat++;
                }
            }
        }

        return cat;
    }

    private boolean isRound(double val) {
        // True for any multiple of 10, including 0 and negatives such as -180, because -180 % 10
        // equals -0.0, which compares equal to 0.
        return val % 10d == 0;
    }

    /**
     * Get the category for the label value
     *
     * @param val      the lat or lon value (degree)
     * @param maxLog10 the maximum
     * @param minLog10 the minimum
     * @return the category
     */
    private int labelCategory(double val, int maxLog10, int minLog10) {
        // Rounds to |minLog10| decimals first, so accumulated step sums such as
        // 0.30000000000000004 still pass the divisibility tests in gridCategory.
        double v = MathUtil.roundToDecimals(val, Math.abs(minLog10));

        int cat = gridCategory(v, maxLog10, minLog10);
        // d is the total number of tests gridCategory can make, so cat/d*3 scales the category
        // into 0..3. For max 0 and min -1, d is 6, and category 1 gives round(0.5) = 1.
        double d = (Math.abs(maxLog10 - minLog10) + 1) * (double) scaleSteps.length;
        // Logs every grid line on every draw.
        AppLog.logInfo("val: " + v + " (" + ((int) (v * 1E6)) + "), cat: " + cat + " , d  : " + d);
        return (int) Math.round(cat / d * 3d);
    }

    private void drawLongitudeLine(Canvas canvas, MapView map, double lon) {
        // The line is drawn with category 0, and its first screen point anchors the label.
        map.intersectsScreen(-85, lon, 85, lon, tempPointA, tempPointB, true);
        drawGridLine(canvas, tempPointA, tempPointB, 0);
        lonLabels.setAnchorOffset(margin);
        lonLabels.setText(GeoUtils.formatDegrees(lon));
        lonLabels.drawText(canvas, tempPointA.x, tempPointA.y, map.getRotation());
    }

    private void drawLatitudeLine(Canvas canvas, MapView map, double lat) {
        map.intersectsScreen(lat, -180, lat, 180, tempPointA, tempPointB, true);
        drawGridLine(canvas, tempPointA, tempPointB, 0);
        // Latitude labels are offset by minorStep, while longitude labels use margin.
        latLabels.setAnchorOffset(minorStep);
        latLabels.setText(GeoUtils.formatDegrees(lat));
        latLabels.drawText(canvas, tempPointA.x, tempPointA.y, map.getRotation());
    }

    @Override
    public void draw(Canvas canvas, MapView map, Matrix rotationMatrix) {
        if (map.getZoomLevel() < map.getUniqueTileZoomLevel()) {

            drawLatitudeLine(canvas, map, -85);
            drawLatitudeLine(canvas, map, 0);
            drawLatitudeLine(canvas, map, 85);

            drawLongitudeLine(canvas, map, -180);
            drawLongitudeLine(canvas, map, 0);
            drawLongitudeLine(canvas, map, 180);
        } else {

            map.getViewBounds(tempBBox);
            map.getViewRect(viewRect);
            map.getCenter(viewGeo);

            // Visible bounds are clamped to ±85 latitude and ±180 longitude before computing the
            // grid.
            double north = Math.min(tempBBox.getNorth(), 85);
            double south = Math.max(tempBBox.getSouth(), -85);
            double west = Math.max(tempBBox.getWest(), -180);
            double east = Math.min(tempBBox.getEast(), 180);

            double lonStep = lonSpacing(map, dp24);
            double latStep = latSpacing(map, dp24);
            // Expands outward to multiples of the step so that lines at the view edges are
            // included, then clamps again because the rounding can pass the limits.
            double gridSouth = Math.max(MathUtil.floorToStep(south, latStep), -85);
            double gridNorth = Math.min(MathUtil.ceilToStep(north, latStep), 85);
            double gridWest = Math.max(MathUtil.floorToStep(west, lonStep), -180);
            double gridEast = Math.min(MathUtil.ceilToStep(east, lonStep), 180);

            // The largest absolute coordinate sets the coarsest power of ten that gridCategory
            // tests, and the step sets the finest. For example, with longitudes -12 to 15 and step
            // 0.5, dLon is 15, giving 1 and -1 if floorLog10 is floor(log10).
            double dLon = Math.max(Math.abs(gridWest), Math.abs(gridEast));
            double dLat = Math.max(Math.abs(gridSouth), Math.abs(gridNorth));
            int maxLog10Lon = MathUtil.floorLog10(dLon);
            int maxLog10Lat = MathUtil.floorLog10(dLat);
            int minLog10Lon = MathUtil.floorLog10(lonStep);
            int minLog10Lat = MathUtil.floorLog10(latStep);

            // The step is added repeatedly as a double, so lon can drift slightly from exact
            // multiples. labelCategory rounds before testing.
            for (double lon = gridWest; lon <= gridEast; lon += lonStep) {
                int cat = labelCategory(lon, maxLog10Lon, minLog10Lon);
                map.intersectsScreen(-85, lon, 85, lon, tempPointA, tempPointB, true);
                drawGridLine(canvas, tempPointA, tempPointB, cat);
            }

            for (double lat = gridSouth; lat <= gridNorth; lat += latStep) {
                int cat = labelCategory(lat, maxLog10Lat, minLog10Lat);
                AppLog.logInfo("easting step cat: " + cat);
                map.intersectsScreen(lat, -180, lat, 180, tempPointA, tempPointB, true);
                drawGridLine(canvas, tempPointA, tempPointB, cat);
            }

            // major steps
            float rotationDeg = map.getRotation();
            // f is |sin(2θ)|: 0 at 0°, 90° and 180°, and 1 at 45°. At 45° rotation, longitude
            // labels are pushed out to margin + 3·textSize.
            float f = (float) Math.abs(Math.sin(Math.toRadians(rotationDeg * 2)));
            float labelBoost = this.margin + f * (3f * this.textSize);

            // Label spacing is recomputed from majorStep pixels, reusing the minor step variables.
            lonStep = lonSpacing(map, this.majorStep);
            latStep = latSpacing(map, this.majorStep);

            // Label bounds come from the unrounded view bounds, not the grid bounds, and run one
            // step past the east edge.
            double minLon = MathUtil.ceilToStep(west, lonStep);
            double maxLon = MathUtil.floorToStep(east, lonStep) + lonStep;
            for (double lon = minLon; lon <= maxLon; lon += lonStep) {
                // The segment runs from -85 up to the centre latitude, and its first point anchors
                // the longitude label.
                map.intersectsScreen(-85, lon, viewGeo.getLatitude(), lon, tempPointA, tempPointB, true);
                lonLabels.setAnchorOffset(labelBoost);
                lonLabels.setText(GeoUtils.formatDegrees(lon));
                lonLabels.drawText(canvas, tempPointA.x, tempPointA.y, rotationDeg);
            }

            double minLat = MathUtil.ceilToStep(south, latStep);
            double maxLat = MathUtil.floorToStep(north, latStep) + latStep;
            for (double lat = minLat; lat <= maxLat; lat += latStep) {
                // A segment one step long starting at gridWest anchors each latitude label at its
                // first point.
                map.intersectsScreen(lat, gridWest, lat, gridWest + lonStep, tempPointA, tempPointB, true);
                latLabels.setAnchorOffset(minorStep);
                latLabels.setText(GeoUtils.formatDegrees(lat));
                latLabels.drawText(canvas, tempPointA.x, tempPointA.y, rotationDeg);
            }

            // Writes the visible latitude range with up to two decimals at the top right (e.g.
            // 47.123 shows as "47.12"), followed by a "Min Dist" caption and an L-shaped bar dp24
            // long. startX is 16 px inside the right edge.
            DecimalFormat myFormatter = new DecimalFormat("###.##");
            float startX = map.getWidth() - 16f;
            float startY = labelPaint.getTextSize() + 16f;
            canvas.drawText("Lat: " + myFormatter.format(north) + " - " + myFormatter.format(south), startX, startY, labelPaint);
            startY = (float) (startY + labelPaint.getTextSize() * 1.5);
            canvas.drawText("Min Dist: ", startX, startY, labelPaint);
            startY = (float) (startY + labelPaint.getTextSize() * 1.5);
            float scaleBarLength = dp24;
            canvas.drawLine(startX - scaleBarLength, startY, startX, startY, labelPaint);
            canvas.drawLine(startX, startY, startX, startY + scaleBarLength, labelPaint);
        }
    }
}
