package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.LabelRenderer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Simple axis view with some basic configuration options.
 */
public class AxisView extends View {

    private float xMax;
    private float yMax;
    private String viewLabel;

    private ArrayList<Float> gridValues;

    private int bgColor, width, height;
    private float scaleX, scaleY;
    private int plotHeight, plotWidth;
    private ArrayList<PointF> points;
    private Bitmap buffer;
    private boolean dirty = false;
    private Path path;
    private Canvas bufferCanvas;
    private Series[] series;

    private final AxisPaints paints;

    private boolean xLabelsVisible = true, yLabelsVisible = true;
    private float yMin;
    private LabelProvider xLabelProvider;
    private LabelProvider yLabelProvider;


    private ArrayList<MapLabel> markers;
    private boolean autoScale;
    private int maxSamples;

    /**
     * If <code>true</code> the right axis border is drawn even without data has been set. If rendering is cached (not
     * drawn directly), then this should be switched off
     */
    private boolean showRightBorder = true;
    /**
     * draw every xth point line
     */
    private int step = 1;


    /**
     * Renders the view to a bitmap then does the actual drawing on the screen with {@link Canvas#drawBitmap(android.graphics.Bitmap, float, float,
     * android.graphics.Paint)}. Defaults to <code>true</code>.
     */
    private boolean cached = true;

    public AxisView(Context context) {
        this(context, null);
    }

    public AxisView(final Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        bgColor = Color.WHITE;
        xMax = 1.0f;
        yMax = 1.0f;
        gridValues = new ArrayList<Float>();
        markers = new ArrayList<MapLabel>();
        maxSamples = 1;
        paints = new AxisPaints(ctx, attrs);
        xLabelProvider = yLabelProvider = new DefaultLabelFormatter();
        points = new ArrayList<PointF>();
    }

    /**
     * Expects points in ascending x order. p0 becomes the first index with x >= xStart and p1 the
     * first with x >= xEnd; the scan stops once both are found.
     */
    private float aggregate(float xStart, float xEnd, Series.AggregateMode mode) {

        int n = points.size();
        int p0 = -1;
        int p1 = -1;
        for (int i = 0; i < n; i++) {
            PointF rp = points.get(i);
            if (p0 == -1 && rp.x >= xStart) {
                p0 = i;
            }
            if (rp.x >= xEnd) {
                p1 = i;
            }
            if (p0 != -1 && p1 != -1) {
                break;
            }
        }
        // No point at or after xStart: the window starts at the first point.
        if (p0 == -1) {
            p0 = 0;
        }
        // No point reaches xEnd: the window runs to the last point.
        if (p1 == -1) {
            p1 = n - 1;
        }

        // a single data point for the given value range
        if (p0 == p1) {
            return points.get(p0).y;
        }

        // The min, max and average helpers read the half-open range [p0, p1). BAR is aggregated
        // like MAX, and SIMPLE falls through to the average.
        switch (mode) {
            case AVG:
                //compute average
                return average(p0, p1);

            case BAR:
            case MAX:
                return maxOf(p0, p1);
            case MIN:
                return minOf(p0, p1);
            default:
                return average(p0, p1);
        }
    }

    /**
     * Compute the best n and yMax to show data in the best possible resolution using all available screen space.
     */
    private SamplingInfo computeSampling(int w, int h, float xMax, float yMax, int maxSamples) {
        // Example: w=200, h=100, xMax=1000, yMax=10 gives v = 100 * 5 / 10 = 50. With maxSamples
        // >= 50, count is 50 and the new yMax is 5 / 50 * 100 = 10.
        SamplingInfo sampling = new SamplingInfo();
        // yMax on w * valuesPerPixel
        float v = h * (xMax / w) / yMax;
        sampling.count = (int) Math.min(Math.max(1, Math.ceil(v)), maxSamples);
        // Counts above 1 are made even, so an odd clamp such as 49 becomes 50. When maxSamples is
        // odd, the result can be one above it.
        if (sampling.count > 1 && sampling.count % 2 != 0) {
            sampling.count++;
        }
        float valuesPerPixel = xMax / w;
        sampling.yMax = valuesPerPixel / sampling.count * h;

        return sampling;
    }

    /**
     * Draw the series data. If no series has been set the point data itself will be used to draw lines connecting the
     * points for x:step. If the number of points is greater than the graph's width the values get aggregated according
     * to the selected mode ({@link com.miberen.mapapp.ui.AxisView.Series.AggregateMode}. If number of points is less
     * than the graph's width values get plotted using all the available points. Afterwards the axes and the view label
     * are drawn.
     */
    private void drawSeries(Canvas canvas) {
        if (points == null)
            return;

        int n = points.size();
        // Without series definitions, every step-th point is joined with linePaint. The last point
        // is only reached when (n - 1) is a multiple of step.
        if (series == null) {
            if (n >= 2) {
                PointF lp = points.get(0);
                float x0 = toScreenX(lp.x);
                float y0 = toScreenY(lp.y);
                try {
                    for (int i = step; i < n; i += step) {
                        PointF rp = points.get(i);
                        float x1 = toScreenX(rp.x);
                        float y1 = toScreenY(rp.y);
                        canvas.drawLine(x0, y0, x1, y1, paints.linePaint);
                        x0 = x1;
                        y0 = y1;
                    }
                } catch (IndexOutOfBoundsException ex) {
                    AppLog.logException(ex);
                }
            }
        } else {
            /* plot every point if there is sufficient space */
            if (n >= 2) {
                // Fewer points than plot pixels: every point is drawn. Otherwise the points are
                // binned per pixel in drawBinnedSeries.
                if (n < plotWidth) {
                    int numSeries = series.length;
                    if (numSeries > 0) {

                        for (int i = 0; i < numSeries; i++) {
                            Series s = series[i];
                            if (s.filled) {
                                drawFilledSeries(canvas, s);
                            } else {
                                PointF lp = points.get(0);
                                float x0 = toScreenX(lp.x);
                                float y0 = toScreenY(lp.y);
                                try {
                                    for (int i1 = step; i1 < n; i1 += step) {
                                        PointF rp = points.get(i1);
                                        float x1 = toScreenX(rp.x);
                                        float y1 = toScreenY(rp.y);
                                        canvas.drawLine(x0, y0, x1, y1, s.paint);
                                        x0 = x1;
                                        y0 = y1;
                                    }
                                } catch (IndexOutOfBoundsException ex) {
                                    AppLog.logException(ex);
                                }
                            }
                        }
                    }
                }
                /* aggregate data values */
                else {
                    drawBinnedSeries(canvas);
                }
            }
        }

        drawAxes(canvas);

        if (viewLabel != null) {
            // Horizontal centre of the whole view. How the text sits on it depends on
            // viewLabelPaint's alignment.
            float x = width >> 1;
            float y = 2 * paints.marginTop + paints.viewLabelPaint.getTextSize();
            canvas.drawText(viewLabel, x, y, paints.viewLabelPaint);
        }
    }

    /**
     * Draw the tick and label for a value on the y axis.
     */
    private void drawYLabel(Canvas canvas, float y) {
        if (!yLabelProvider.shouldShowLabel(y))
            return;

        String label = yLabelProvider.format(y);
        float lineY = toScreenY(y);
        float x0 = toScreenX(0);
        canvas.drawLine(x0 - paints.labelOffset, lineY, x0, lineY, paints.axisPaint);
        // the labels y position is the middle of the text which is almost (text bounds are not smaller than text size)
        // the font size
        float labelY = lineY + paints.labelPaint.getTextSize() / 3f;
        String l = label == null ? Float.toString(y) : label;
        // labelPaint is shared with drawXLabel, which sets CENTER, so the alignment must be set
        // before each draw.
        paints.labelPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(l, x0 - paints.labelOffset - paints.yLabelSpacing, labelY, paints.labelPaint);
    }

    /**
     * Uses the path field, which setData only creates when some series is filled. The outline
     * starts at data (0,0), follows the points and drops to y=0 at the last x before closing.
     */
    private void drawFilledSeries(Canvas canvas, Series s) {
        int n = points.size();
        if (n < 2)
            return;

        if (s.paint.getStyle() != Paint.Style.STROKE) {
        }
        PointF last = points.get(0);
        path.reset();
        path.moveTo(toScreenX(0), toScreenY(0));
        float x = toScreenX(last.x);
        float y = toScreenY(last.y);
        path.lineTo(x, y);
        try {
            for (int i = step; i < n; i += step) {
                PointF point = points.get(i);
                x = toScreenX(point.x);
                y = toScreenY(point.y);
                path.lineTo(x, y);
            }
            path.lineTo(x, toScreenY(0));
            path.close();
            canvas.drawPath(path, s.paint);
        } catch (IndexOutOfBoundsException ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * The scaled value is truncated to whole pixels before the margin is added. Example:
     * marginLeft 10, scaleX 0.5, x=7 gives 10 + 3 = 13.
     */
    protected float toScreenX(float x) {
        return paints.marginLeft + ((int) (x * scaleX));
    }

    /**
     * Compute the average value between two indices.
     */
    private float average(int idx0, int idx1) {
        // Sums the half-open range [idx0, idx1). aggregate only calls this with idx0 < idx1.
        float sum = 0;
        for (int i = idx0; i < idx1; i++) {
            sum += points.get(i).y;
        }
        return sum / (idx1 - idx0);
    }

    /**
     * Calculate the average/max/min values for each screen pixel and plot the result. Using this method in general
     * gives a better result than using @{link AxisView#computeSampling(int, int, float, float, int)}. In can be used to
     * implement a line or bar chart.
     */
    private void drawBinnedSeries(Canvas canvas) {
        int numSeries = series.length;
        if (numSeries > 0) {

            // One bin per plot pixel. Example: xMax=1000, plotWidth=500 gives xInc=2 and
            // valueOffset=1.
            float xInc = xMax / plotWidth;
            float valueOffset = 0.5f * xInc;
            for (int i = 0; i < numSeries; i++) {
                Series s = series[i];
                if (s.filled) {
                    drawFilledSeries(canvas, s);
                } else {
                    float valueX = 0f;
                    //line starts at 0
                    float x0 = toScreenX(valueX);
                    //start to aggregate the first x-point
                    float x1, y0 = toScreenY(aggregate(valueX - valueOffset, valueX + valueOffset, s.mode)), y1;
                    valueX = xInc;
                    while (valueX < xMax) {
                        x1 = toScreenX(valueX);
                        // After the first bin, each window spans [valueX - half a pixel, valueX +
                        // one pixel), so neighbouring windows overlap. Example: valueX=4 covers
                        // [3, 6).
                        y1 = toScreenY(aggregate(valueX - valueOffset, valueX + xInc, s.mode));
                        canvas.drawLine(x0, y0, x1, y1, s.paint);
                        x0 = x1;
                        y0 = y1;
                        valueX += xInc;
                    }
                }
            }
        }
    }

    /**
     * Draw the tick and label for a value on the x axis.
     */
    private void drawXLabel(Canvas canvas, float x) {
        if (!xLabelProvider.shouldShowLabel(x))
            return;

        String label = xLabelProvider.format(x);
        float y0 = toScreenY(0f);
        float lineX = toScreenX(x);
        // draw small line at border indicating the position of the point
        canvas.drawLine(lineX, y0, lineX, y0 + paints.labelOffset, paints.axisPaint);
        // The text bounds are smaller the the actual font size since this text does not contain low letters or anything
        // that leads to any characters below the base line. The text will be drawn starting at the bottom, so we have
        // to add the text size and the line length to get the vertical text position
        float labelY = y0 + paints.labelPaint.getTextSize() + paints.labelOffset + paints.xLabelSpacing;
        String l = label == null ? Float.toString(x) : label;
        // labelPaint is shared with drawYLabel, which sets RIGHT.
        paints.labelPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(l, lineX, labelY, paints.labelPaint);
    }

    protected float toScreenY(float y) {
        // When yMin is not zero, values at or above yMin are shifted down by yMin and lifted by
        // baseOffset. Values below yMin, including 0, use the unshifted formula. Example: height
        // 200, marginBottom 20, scaleY 2, y=10, yMin=0 gives 160.
        if (yMin != 0 && y >= yMin) {
            return height - (scaleY * (y - yMin)) - paints.marginBottom - paints.baseOffset;
        } else {
            return height - (scaleY * y) - paints.marginBottom;
        }
    }

    private float minOf(int p0, int p1) {
        // An empty range returns Float.MAX_VALUE.
        float min = Float.MAX_VALUE;
        float val;
        for (int i = p0; i < p1; i++) {
            PointF rp = points.get(i);
            val = rp.y;
            min = val < min ? val : min;
        }
        return min;
    }

    /**
     * Draw the axes, labels and axes label.
     */
    private void drawAxes(Canvas canvas) {
        float x0 = toScreenX(0);
        float x1 = toScreenX(xMax);
        float y0 = toScreenY(0);
        float yl = toScreenY(yMin);
        float yh = toScreenY(yMax);

        //vertical axis
        if (yMin == 0) {
            canvas.drawLine(x0, y0, x0, yh, paints.axisPaint);
        } else {
            paints.drawLine(canvas, x0, y0, x0, yl);
            canvas.drawLine(x0, yl, x0, yh, paints.axisPaint);
        }

        // horizontal axis is drawn at yMin
        float y = toScreenY(yMin);
        paints.drawLine(canvas, x0, y, x1, y);

        //draw range labels
        if (yLabelsVisible) {
            drawYLabel(canvas, yMin);
            drawYLabel(canvas, yMax);
        }

        // gridValues is kept in descending order by addGridLine, so index 0 is the topmost line
        // and always gets a label.
        int n = gridValues.size();
        boolean drawLabel;
        for (int i = 0; i < n; i++) {
            float value = gridValues.get(i);
            y = toScreenY(value);
            drawLabel = i == 0;
            //skip labels too close to the top edge
            if (!drawLabel && !(Math.abs(0f - y) > paints.labelPaint.getTextSize())) {
                continue;
            }
            drawYLabel(canvas, value);
            paints.drawLine(canvas, x0, y, x1, y);
        }

        // draw axis x at zero
        float x = toScreenX(0);
        float y0r = toScreenY(0);
        float xmaxr = toScreenX(xMax);
        canvas.drawLine(x, y0r, xmaxr, y0r, paints.axisPaint);

        //draw range labels only for positive values
        if (xLabelsVisible) {
            // The label at x=0 is omitted when data goes below zero.
            if (yMin >= 0) {
                drawXLabel(canvas, 0);
            }
            drawXLabel(canvas, xMax);
        }

        if (showRightBorder) {

            // The top border at yMax is only drawn when y labels are visible.
            if (yMax > 0 && yLabelsVisible) {
                paints.drawLine(canvas, x0, yh, x1, yh);
            }

            // draw right border
            paints.drawLine(canvas, x1, y0, x1, yh);
        }
    }

    /**
     * Add a marker label for the position on the axis at a given x/y value.
     *
     * @param ctx The {@link Context} for this view or a parent view.
     * @return the newly created axis marker.
     */
    public MapLabel addMarker(Context ctx, float x, float y) {
        // Markers are drawn in onDraw on top of the cached bitmap, so adding one does not mark the
        // cache dirty.
        MapLabel ml = new MapLabel(ctx, x, y);
        markers.add(ml);
        return ml;
    }

    private float maxOf(int p0, int p1) {
        float max = -Float.MAX_VALUE;
        float val;
        for (int i = p0; i < p1; i++) {
            PointF rp = points.get(i);
            val = rp.y;
            max = val > max ? val : max;
        }
        return max;
    }

    public void addGridLine(float y) {
        gridValues.add(y);
        // Kept in descending order for drawAxes. Duplicates are kept.
        Collections.sort(gridValues, Collections.reverseOrder());
    }

    protected void updateSize(int w, int h) {
        width = w;
        height = h;
        // width and height are stored even for a zero size. Plot size and scales keep their
        // previous values until a real size arrives.
        if (width == 0 || height == 0)
            return;

        /* plot width and height */
        plotWidth = (int) (width - (paints.marginLeft + paints.marginRight));
        plotHeight = (int) (height - (paints.marginTop + paints.marginBottom));

        /* scale factor horizontal/vertical */
        scaleX = plotWidth / xMax;

        if (autoScale) {
            // With autoScale, yMax is replaced by the sampled value and the view label shows the
            // count, for example "1:50".
            SamplingInfo samplingInfo = computeSampling(plotWidth, plotHeight, xMax, yMax, maxSamples);
            setViewLabel("1:" + Integer.toString(samplingInfo.count));
            if (samplingInfo.yMax != yMax) {
                yMax = samplingInfo.yMax;
            }
        }
        if (yMin == 0) {
            // Example: plotHeight 160, yMax 80 gives scaleY = 2.
            scaleY = plotHeight / yMax;
        } else {
            // A nonzero yMin reserves baseOffset below the data range.
            scaleY = (plotHeight - paints.baseOffset) / (yMax - yMin);
        }

        /* prevent divide by zero problems */
        if (Float.isInfinite(scaleY)) {
            scaleY = 1.0f;
        }
    }

    public void releaseBitmap() {
        // Frees the cache bitmap's pixels. onSizeChanged or the next draw allocates a replacement.
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
            AppLog.logInfo("dispose");
        }
    }

    /**
     * Set the data that should be drawn.
     *
     * @param series Series definitions that should be used to draw the line segments. If no series are submitted
     *               {@link AxisView#step} is used to determine the lines between the points.
     */
    public final void setData(ArrayList<PointF> points, Series... series) {
        // The list is kept by reference, not copied.
        this.points = points;
        this.series = series;
        float maxx = Float.MIN_VALUE, maxy = -Float.MAX_VALUE, miny = Float.MAX_VALUE, minx = Float.MAX_VALUE;

        for (PointF rp : points) {
            minx = Math.min(rp.x, minx);
            miny = Math.min(rp.y, miny);

            maxx = Math.max(rp.x, maxx);
            maxy = Math.max(rp.y, maxy);
        }
        //prevent division by zero
        xMax = maxx == 0 ? 1 : maxx;
        yMin = miny;
        yMax = maxy == 0 ? 1 : maxy;
        //only create a path if there is a filled series definition
        if (this.series != null) {
            for (Series s : this.series) {
                if (s.filled) {
                    path = new Path();
                    break;
                }
            }
        }
        // recalculate runs with the current size. Before layout the size is 0, and onSizeChanged
        // repeats the calculation.
        recalculate();
        dirty = true;
    }

    /**
     * Set label visibility for the axes.
     */
    public void setLabelsVisible(boolean xLabelsVisible, boolean yLabelsVisible) {
        this.xLabelsVisible = xLabelsVisible;
        this.yLabelsVisible = yLabelsVisible;
    }

    /**
     * Recalculate axis and offsets.
     */
    protected void recalculate() {
        updateSize(getWidth(), getHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseBitmap();
        super.onDetachedFromWindow();
    }

    /**
     * @return the bgColor
     */
    public int getBGColor() {
        return bgColor;
    }

    /**
     * @return the XMAX
     */
    public float getXMax() {
        return xMax;
    }

    /**
     * @return the YMax
     */
    public float getYMax() {
        return yMax;
    }

    public float getYMin() {
        return yMin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In cached mode the series and axes are only re-rendered into the bitmap when dirty. The
        // bitmap and canvas come from onSizeChanged, or are recreated here after a release.
        if (cached) {
            if (buffer == null && width > 0 && height > 0) {
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);
                dirty = true;
            }
            if (dirty) {
                bufferCanvas.drawColor(bgColor);
                drawSeries(bufferCanvas);
                dirty = false;
            }
            if (buffer != null) {
                canvas.drawBitmap(buffer, 0, 0, null);
            }
        } else {
            drawSeries(canvas);
        }

        // Markers are drawn every frame outside the cache, so they need no dirty flag.
        for (MapLabel ml : markers) {
            if (!ml.visible)
                continue;

            float x = toScreenX(ml.x);
            float y = toScreenY(ml.y);

            LabelRenderer.HorizontalAlign hAlign = LabelRenderer.HorizontalAlign.CENTER;
            LabelRenderer.VerticalAlign vAlign = LabelRenderer.VerticalAlign.BOTTOM;
            // Labels near the top edge hang below the point, and labels near the left or right
            // plot edge align inward to stay visible.
            if (y <= ml.height) {
                vAlign = LabelRenderer.VerticalAlign.TOP;
            }

            if (x <= paints.marginLeft + ml.height)
                hAlign = LabelRenderer.HorizontalAlign.LEFT;
            else if (x >= paints.marginLeft + plotWidth - ml.height)
                hAlign = LabelRenderer.HorizontalAlign.RIGHT;

            ml.label.setAlignment(hAlign, vAlign);
            ml.label.draw(canvas, x, y);
            canvas.drawCircle(x, y, paints.minOffset, paints.axisPaint);
            canvas.drawPoint(x, y, paints.axisPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are ignored, so no zero-sized bitmap is created.
        if (w == 0 || h == 0) {
            return;
        }
        recalculate();

        if (cached) {
            if (buffer != null) {
                buffer.recycle();
                buffer = null;
            }
            // Full view size at 4 bytes per pixel. Example: 400x200 is 320,000 bytes.
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            buffer.eraseColor(bgColor);
            bufferCanvas = new Canvas(buffer);
        }
    }

    public void setAxisColor(int color) {
        // Does not set dirty, so in cached mode the change appears with the next dirty redraw.
        paints.axisPaint.setColor(color);
    }

    /**
     * @param bgColor the bgColor to set
     */
    public void setBGColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setLabelColor(int labelColor) {
        paints.labelPaint.setColor(labelColor);
    }

    /**
     * Set the line color.
     */
    public final void setLineColor(int color) {
        paints.linePaint.setColor(color);
    }

    public final void setViewLabel(String txt) {
        this.viewLabel = txt;
        dirty = true;
    }

    public final void setViewLabelTextSize(float textSize) {
        this.paints.viewLabelPaint.setTextSize(textSize);
        dirty = true;
    }

    /**
     * @param labelProvider the xLabelProvider to set
     */
    public final void setXLabelProvider(LabelProvider labelProvider) {
        this.xLabelProvider = labelProvider;
    }

    /**
     * @param xMax the xMax to set
     */
    public final void setXMax(float xMax) {
        this.xMax = xMax;
        recalculate();
        dirty = true;
    }

    /**
     * @param labelProvider the yLabelProvider to set
     */
    public final void setYLabelProvider(LabelProvider labelProvider) {
        this.yLabelProvider = labelProvider;
    }

    /**
     * @param yMax the yMax to set
     */
    public final void setYMax(float yMax) {
        // With autoScale on, recalculate can replace this value.
        this.yMax = yMax;
        recalculate();
        dirty = true;
    }

    public final void setYMin(float yMin) {
        // A nonzero yMin switches toScreenY and scaleY to the offset mode that uses baseOffset.
        this.yMin = yMin;
        recalculate();
        dirty = true;
    }

    public static interface LabelProvider {
        /**
         * Format a label.
         */
        public String format(float value);

        /**
         * Return <code>true</code> if a label should be displayed for the given value.
         */
        public boolean shouldShowLabel(float value);
    }

    /**
     * Default implementation of {@link com.miberen.mapapp.ui.AxisView.LabelProvider}.
     */
    public static class DefaultLabelFormatter implements LabelProvider {
        /**
         * Formats with Float.toString and shows every label.
         */
        public DefaultLabelFormatter() {
        }

        @Override
        public String format(float value) {
            return Float.toString(value);
        }

        @Override
        public boolean shouldShowLabel(float value) {
            return true;
        }
    }

    /**
     * Result of computeSampling: the sample count and the matching yMax.
     */
    private static class SamplingInfo {
        private int count;
        private float yMax;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("n=").append(Integer.toString(count));
            sb.append(", yMax=").append(Float.toString(yMax));
            return sb.toString();
        }
    }

    /**
     * Series definition.
     */
    public static class Series {

        /**
         * Only aggregate reads this. SIMPLE is averaged like AVG, and BAR is treated as MAX.
         */
        public static enum AggregateMode {
            /**
             * Simplified mode: do not aggregate but use the single values
             */
            SIMPLE,
            /**
             * Compute the average of all values that could be shown in one pixel.
             */
            AVG,
            /**
             * Use the minimum value that could be shown in one pixel.
             */
            MIN,
            /**
             * Use the maximum value that could be shown in one pixel.
             */
            MAX,
            /**
             * Draw a bar until a zero point
             */
            BAR;
        }

        private final AggregateMode mode;
        private final Paint paint;
        /**
         * A filled series is always drawn from all points as a closed path, whatever its mode.
         */
        private final boolean filled;

        public Series(AggregateMode mode, Paint paint) {
            this(mode, paint, false);
        }

        public Series(AggregateMode mode, Paint paint, boolean filled) {
            this.mode = mode;
            this.paint = paint;
            this.filled = filled;
        }
    }
}
