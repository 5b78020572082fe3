package com.miberen.mapapp.ui;

import com.miberen.mapapp.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.DistanceProfile;
import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.LabelRenderer;
import com.miberen.mapapp.util.UnitFormatter;
import com.miberen.mapapp.views.Copyable;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The elevation profile graph. Uses a {@link DistanceProfile} and displays it. If there is no
 * profile yet, it calculates one when the track of locations is set.
 */
public class ElevationProfileView extends View implements Copyable {

    /**
     * The visible range and all calcs for converting data into screen coordinates.<br>
     * If the height of the desired range doesn't fit the view 1:1, a scaling factor is applied.
     */
    private class Viewport {

        private boolean hasData;
        private boolean hasSize;

        private int plotWidth;
        private int plotHeight;

        float totalDistance;
        float dataMin;
        float dataMax;

        /** starting point of the visible range */
        float rangeMin;
        float rangeMax;
        float rangeBase;

        float yScale;
        float xScale;
        double xyScale = 1f;

        float tickStep;
        int tickCount;

        boolean ready;
        boolean baseAtZero = true;
        /** marks that the paths have to be rebuilt */
        boolean dirty = true;

        /**
         * Try to calculate all relevant scaling factors. If either dimension or data are missing,
         * this calculation won't occur.
         */
        private void applyIfReady() {
            // A zero total distance or a flat profile never becomes ready, so the divisions in
            // setRange are not reached. The range always spans the whole distance 0..totalDistance.
            if (hasSize && hasData && totalDistance != 0 && dataMax - dataMin != 0) {
                this.setRange(0, totalDistance, autoAdjustYScale);
                ready = true;

                // finally call back the view listener, if set
                if (loadCallback != null && !callbackFired) {
                    loadCallback.onProfileReady(elevationModel);
                    callbackFired = true;
                }
            }
        }

        /**
         * xScale is pixels per distance unit. Example: plotWidth 500 over 0..10000 gives xScale
         * 0.05 and viewportAmount 20 units per pixel. A positive minimum lifts the base to
         * dataMin. Once baseAtZero is cleared, no code here sets it back.
         */
        private void setRange(float min, float max, boolean autoYScale) {
            this.rangeMin = min;
            this.rangeMax = max;
            double scale = (max - min);
            this.xScale = (float) (plotWidth / scale);

            double viewportAmount = scale / plotWidth;

            if (baseAtZero && dataMin > 0f) {
                this.rangeBase = dataMin;
            } else if (dataMin < 0f) {
                this.rangeBase = dataMin;
                baseAtZero = false;
            } else {
                this.rangeBase = Math.min(0, dataMin);
                baseAtZero = false;
            }

            // With a lifted base, baseOffset pixels at the bottom are kept for the band from zero
            // to the base.
            float lines = plotHeight;
            if (baseAtZero)
                lines = plotHeight - style.baseOffset;
            // tickCount = floor(viewportAmount * lines / dataMax). Example: 20 units/px, 200
            // lines, dataMax 400 gives 10. That becomes xyScale 10 and tickStep 20 * 200 / 10 =
            // 400. With rangeBase 100, yScale = 200 / 300.
            this.tickCount = (int) Math.floor(viewportAmount / (dataMax / lines));

            // keep the x:y ratio between 1 and 100
            if (autoYScale) {
                this.xyScale = Math.min(100, Math.max(1, this.tickCount));
            }

            this.tickStep = (float) (viewportAmount * lines / this.xyScale);

            // take care that the range 0 .. rangeBase is scaled correctly
            this.yScale = lines / (tickStep - rangeBase);

            dirty = true;
        }

        /**
         * Store the calculated model statistics right away.
         */
        void setData(double totalDistance, double min, double max) {
            // Data and size may arrive in either order; the later call triggers the calculation.
            this.totalDistance = (float) totalDistance;
            this.dataMin = (float) min;
            this.dataMax = (float) max;
            hasData = true;
            applyIfReady();
        }

        /**
         * As soon as we know the view size, the scaling can be done correctly.
         */
        void setSize(int width, int height) {
            this.plotWidth = width;
            this.plotHeight = height;
            hasSize = true;
            applyIfReady();
        }

    }

    /**
     * Kept so a size change can recompute the profile.
     */
    private ArrayList<? extends LocationFix> geoPoints;
    private DistanceProfile.ProfileListener loadCallback;
    /**
     * Keeps loadCallback from firing twice for one setTrack or setModel.
     */
    private boolean callbackFired;

    private DistanceProfile elevationModel;
    private ArrayList<DistanceProfile.ProfilePoint> points;

    private Viewport viewport;
    /** filled area below the curve */
    private Path elevationPath = new Path();
    /** outline of the curve */
    private Path linePath = new Path();

    private int index = 0;

    private final Paint fillPaint;
    private final Paint linePaint;
    private final Paint shadePaint;

    final AxisPaints style;

    private boolean autoAdjustYScale = true;

    private ArrayList<MapLabel> markers = new ArrayList<MapLabel>();

    private final DecimalFormat format = new DecimalFormat("###.##");

    private FormattedValue unitSettings = new FormattedValue();

    private Rect textBounds = new Rect();
    private Rect lastLabelBounds = new Rect();

    private int viewWidth, viewHeight;

    /** if this is false, no data is available yet. So no y label bounds are ready, for example. */
    private boolean dataReady;

    private float lastLabelY = Float.MIN_VALUE;
    private boolean labelDrawn;

    private PointF touchPoint = new PointF();
    /**
     * showCursor skips work when x has not changed.
     */
    private double lastCursorX = Double.MIN_VALUE;

    private MapLabel cursorMarker;

    public ElevationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.style = new AxisPaints(context, attrs);
        this.viewport = new Viewport();

        Resources r = getResources();

        // style setup
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(0xff6666CC);
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setColor(0xff99CC99);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(r.getDimension(R.dimen.dp1));
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);

        this.shadePaint = new Paint();
        this.shadePaint.setAntiAlias(true);
        this.shadePaint.setStyle(Paint.Style.FILL);
        this.shadePaint.setColor(0xff4444AA);

        setBackgroundColor(Color.TRANSPARENT);
        format.setDecimalSeparatorAlwaysShown(false);

        // A sample track so the layout preview shows a curve.
        if (isInEditMode()) {
            final ArrayList<AGeoPoint> geoPoints = new ArrayList<AGeoPoint>();
            geoPoints.add(new AGeoPoint(50.00, 7.00, 80f));
            geoPoints.add(new AGeoPoint(50.10, 7.10, 91f));
            geoPoints.add(new AGeoPoint(50.20, 7.10, 123f));
            geoPoints.add(new AGeoPoint(50.20, 7.20, 111f));
            geoPoints.add(new AGeoPoint(50.25, 7.25, 98f));
            geoPoints.add(new AGeoPoint(50.30, 7.28, 132f));
            this.geoPoints = geoPoints;
            loadModel(null);
        }
    }

    /**
     * Example: xScale 0.05, rangeMin 0, marginLeft 40 puts distance 2000 at x 140.
     */
    private float toScreenX(float chartX) {
        return (viewport.xScale * (chartX - viewport.rangeMin)) + style.marginLeft;
    }

    /**
     * Prepare paths for use with canvas afterwards.
     */
    private void buildPaths() {
        elevationPath.reset();
        linePath.reset();

        // limit interpolation to visible range
        final int numPoints = points.size();
        if (numPoints <= 1) {
            return;
        }

        int firstVisible = 0;
        for (int i = 1; i < numPoints; i++) {
            if (points.get(i).distance > viewport.rangeMin) {
                // set the starting point accordingly to ensure the full range is covered
                firstVisible = i - 1;
                break;
            }
        }

        int lastVisible = numPoints - 1;
        for (int i = firstVisible; i < numPoints; i++) {
            if (points.get(i).distance > viewport.rangeMax) {
                lastVisible = i;
                break;
            }
        }

        final float baseY = toScreenY(viewport.rangeBase);
        // start at the base line to make it easy to close the path to the bottom
        elevationPath.moveTo(style.marginLeft, baseY);

        float x = 0f;
        for (int i = firstVisible; i <= lastVisible; i++) {
            final DistanceProfile.ProfilePoint point = points.get(i);
            x = toScreenX((float) point.distance);
            final float y = toScreenY(point.item.getAltitude());
            elevationPath.lineTo(x, y);

            if (i == 0) {
                linePath.moveTo(x, y);
            } else {
                linePath.lineTo(x, y);
            }
        }

        // close the area down to the base line
        elevationPath.lineTo(x, baseY);
        elevationPath.close();
    }

    private void drawAxes(Canvas c) {
        final float left = style.marginLeft;
        final float right = toScreenX(viewport.rangeMax);
        final float zerolevel = toScreenY(0);
        final float lvl0Y = toScreenY(viewport.rangeBase);
        final float bottom = toScreenY(viewport.dataMax);

        if (viewport.baseAtZero) {
            style.drawLine(c, left, zerolevel, left, lvl0Y);
            style.drawLine(c, right, zerolevel, right, lvl0Y);

            c.drawLine(left, lvl0Y, left, bottom, style.axisPaint);
            c.drawLine(right, lvl0Y, right, bottom, style.axisPaint);

            style.drawLine(c, left, lvl0Y, right, lvl0Y);
        } else {
            c.drawLine(left, lvl0Y, left, bottom, style.axisPaint);
            c.drawLine(right, lvl0Y, right, bottom, style.axisPaint);
        }

        // Reset so the max label is always drawn; the min label is skipped within one text height
        // of it.
        this.lastLabelY = Float.MIN_VALUE;

        drawYLabel(c, viewport.dataMax);
        drawYLabel(c, viewport.dataMin);

        style.drawLine(c, left, bottom, right, bottom);

        // elevation = 0, not just the starting point
        if (viewport.baseAtZero) {
            c.drawLine(left, zerolevel, right, zerolevel, style.axisPaint);
        } else {
            c.drawLine(left, lvl0Y, right, lvl0Y, style.axisPaint);
        }
    }

    /**
     * Draw a label and it's tick mark onto the X axis.
     */
    private void drawXLabel(Canvas c, float atDist) {
        // The label is shifted to stay inside the view. It is skipped if it overlaps the previous
        // X label. labelDrawn is reset once per frame, so start, markers and end win in that
        // order.
        String xLabel = UnitFormatter.formatDistanceRounded(atDist, true, unitSettings).toDisplayString(getContext());
        final float x = toScreenX(atDist);
        final float lvlY = toScreenY(viewport.baseAtZero ? 0 : viewport.rangeBase);
        c.drawLine(x, lvlY, x, lvlY + style.labelOffset, style.axisPaint);

        final float y = lvlY + style.labelPaint.getTextSize() + style.labelOffset + style.xLabelSpacing;

        style.labelPaint.setTextAlign(Paint.Align.CENTER);
        style.labelPaint.getTextBounds(xLabel, 0, xLabel.length(), textBounds);
        textBounds.offsetTo((int) x - textBounds.centerX(), (int) (lvlY - textBounds.exactCenterY() + style.labelOffset + style.xLabelSpacing));
        float labelX = x;
        if (textBounds.left < 0) {
            int fix = -textBounds.left;
            labelX += fix;
            textBounds.offset(fix, 0);
        } else if (textBounds.right > viewWidth) {
            int fix = textBounds.right - viewWidth;
            labelX -= fix;
            textBounds.offset(-fix, 0);
        }
        if (!labelDrawn || !Rect.intersects(lastLabelBounds, textBounds)) {
            c.drawText(xLabel, labelX, y, style.labelPaint);
            lastLabelBounds.set(textBounds);
            labelDrawn = true;
        }
    }

    /**
     * calculateAsync's return value and the listener both assign elevationModel. The listener
     * feeds the viewport and fires the callback at most once per callbackFired reset.
     */
    private void loadModel(final DistanceProfile.ProfileListener loadCallback) {
        elevationModel = new DistanceProfile().calculateAsync(geoPoints, new DistanceProfile.ProfileListener() {
            @Override
            public void onProfileReady(DistanceProfile profile) {
                elevationModel = profile;
                points = profile.getPoints();

                viewport.setData(profile.getTotalDistance(), profile.getMinValue(), profile.getMaxValue());
                dataReady = true;
                invalidate();

                if (loadCallback != null && !callbackFired) {
                    loadCallback.onProfileReady(profile);
                    callbackFired = true;
                }
            }
        });
    }

    /**
     * With a lifted base, values from the base up are mapped above a baseOffset gap, and values
     * below it are measured from zero. Example: height 300, marginBottom 20, baseOffset 10, yScale
     * 0.5, base 100. Altitude 100 maps to 270, 300 to 170, 0 to 280.
     */
    private float toScreenY(float chartY) {
        if (viewport.baseAtZero) {
            if (chartY >= viewport.rangeBase)
                return viewHeight - viewport.yScale * (chartY - viewport.rangeBase) - style.marginBottom - style.baseOffset;
            else
                return viewHeight - viewport.yScale * chartY - style.marginBottom;
        } else {
            return viewHeight - viewport.yScale * (chartY - viewport.rangeBase) - style.marginBottom;
        }
    }

    /**
     * Draw a label onto the Y scale.
     */
    private void drawYLabel(Canvas c, float alt) {
        // A label closer than one text height to the previous one is dropped. The baseline is
        // lowered by a third of the text size to sit on the tick.
        if (!style.showYLabels)
            return;
        final float y = toScreenY(alt);
        // filter labels that are drawn too close to each other
        if (Math.abs(y - lastLabelY) < style.labelPaint.getTextSize())
            return;

        final String label = UnitFormatter.formatAltitude(alt, unitSettings).toDisplayString(getContext());

        final float x = style.marginLeft;
        c.drawLine(x - style.labelOffset, y, x, y, style.axisPaint);

        final float y2 = y + style.labelPaint.getTextSize() / 3;
        style.labelPaint.setTextAlign(Paint.Align.RIGHT);
        c.drawText(label, x - style.labelOffset - style.yLabelSpacing, y2, style.labelPaint);

        this.lastLabelY = y;
    }

    /**
     * Add a map marker at given position.
     */
    public MapLabel addMarker(Context context, float x, float y) {
        MapLabel marker = new MapLabel(context, x, y);
        markers.add(marker);
        return marker;
    }

    /**
     * Show the marker at given x position, creating one if there is none yet.
     */
    public void showCursor(Context context, double cursorX) {
        // The marker is created even without a model. The update is skipped for an invalid model
        // or an unchanged x.
        if (cursorMarker == null) {
            synchronized (markers) {
                cursorMarker = new MapLabel(context, 0f, 0f);
                markers.add(cursorMarker);
            }
        }

        if (elevationModel == null || !elevationModel.isValid() || cursorX == lastCursorX)
            return;

        double cursorY = elevationModel.valueAt(cursorX);

        // update the marker if possible
        cursorMarker.update((float) cursorX, (float) cursorY,
                UnitFormatter.formatAltitude(cursorY, unitSettings).toDisplayString(getContext()));
        this.lastCursorX = cursorX;
    }

    /**
     * Set the data of a calculated model.
     */
    public void setModel(DistanceProfile model, DistanceProfile.ProfileListener cb) {
        this.elevationModel = model;
        this.points = model.getPoints();
        this.loadCallback = cb;
        this.callbackFired = false;

        viewport.setData(model.getTotalDistance(), model.getMinValue(), model.getMaxValue());
        dataReady = true;
    }

    @Override
    public void copyFrom(Object from) {
        this.setModel(((ElevationProfileView) from).elevationModel, null);
    }

    /**
     * Set the track points to calculate the elevation model from. Set a callback to fire when
     * the model is done.
     */
    public void setTrack(ArrayList<? extends LocationFix> trackPoints, DistanceProfile.ProfileListener cb) {
        this.geoPoints = trackPoints;
        this.loadCallback = cb;
        this.callbackFired = false;

        loadModel(cb);
    }

    /**
     * Without a model both gain and loss are 0.
     */
    public double getMaxElevGain() {
        return elevationModel != null ? elevationModel.getAscent() : 0d;
    }

    public double getMaxElevLoss() {
        return elevationModel != null ? elevationModel.getDescent() : 0d;
    }

    public double getXYScale() {
        return this.viewport.xyScale;
    }

    /**
     * Example: xyScale 2.5 shows "x:y = 1:2.5", with at most two decimals.
     */
    public String getXYScaleString() {
        return "x:y = 1:" + format.format(getXYScale());
    }

    /**
     * Paths are rebuilt only when the viewport changed. Fill and curve are clipped to the plot
     * area. The end label is drawn last so the start label keeps priority.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            canvas.drawLine(0, viewHeight, viewWidth, 0, fillPaint);
        }

        // self-check if the data is present
        if (elevationModel == null || !elevationModel.isValid()) {
            canvas.drawText("[" + getContext().getString(R.string.no_data) + "]",
                    viewWidth >> 1, viewHeight >> 1, style.viewLabelPaint);
            return;
        }

        if (!dataReady)
            return;

        if (viewport.dirty) {
            this.buildPaths();
            viewport.dirty = false;
        }

        final float right = toScreenX(viewport.rangeMax);

        canvas.save();
        canvas.clipRect(style.marginLeft, style.marginTop, right, viewHeight - style.marginBottom);
        // shade the band between zero level and base line
        if (viewport.baseAtZero) {
            float topLevel = toScreenY(0);
            float bottomLevel = toScreenY(viewport.rangeBase);
            canvas.drawRect(style.marginLeft, bottomLevel, right, topLevel, shadePaint);
        }
        // draw the elevation area
        canvas.drawPath(this.elevationPath, this.fillPaint);
        // draw the actual curve
        canvas.drawPath(linePath, linePaint);
        canvas.restore();

        // draw the axes
        drawAxes(canvas);

        // draw the distance label
        labelDrawn = false;
        drawXLabel(canvas, viewport.rangeMin);

        // draw custom markers
        if (markers != null && !markers.isEmpty()) {
            final float left = style.marginLeft;

            for (MapLabel sm : markers) {
                if (!sm.visible) {
                    continue;
                }

                final float x = toScreenX(sm.x);
                final float y = toScreenY(sm.y);

                LabelRenderer.HorizontalAlign h = LabelRenderer.HorizontalAlign.CENTER;
                LabelRenderer.VerticalAlign v = LabelRenderer.VerticalAlign.BOTTOM;
                // Near the top the label is placed below the point; near the left or right edge it
                // aligns inward.
                if (y <= sm.height)
                    v = LabelRenderer.VerticalAlign.TOP;
                if (x <= style.marginLeft + sm.height)
                    h = LabelRenderer.HorizontalAlign.LEFT;
                else if (x >= style.marginLeft + viewport.plotWidth - sm.height)
                    h = LabelRenderer.HorizontalAlign.RIGHT;
                sm.label.setAlignment(h, v);
                sm.label.draw(canvas, x, y);

                canvas.drawCircle(x, y, style.minOffset, style.axisPaint);
                canvas.drawPoint(x, y, style.axisPaint);

                final float bottom = toScreenY(viewport.rangeBase);
                style.drawLine(canvas, x, y - style.minOffset, x, bottom);

                style.drawLine(canvas, left, y, x - style.minOffset, y);
                style.drawLine(canvas, x + style.minOffset, y, right, y);

                drawXLabel(canvas, sm.x);
            }
        }

        // draw end label last as to not draw it over the start, if possible
        drawXLabel(canvas, viewport.rangeMax);
    }

    /**
     * Zero sizes are ignored. The plot size excludes the margins. The model is rebuilt from the
     * track on every size change when a track is set.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0)
            return;

        // pass the plot size to the viewport
        this.viewWidth = w;
        this.viewHeight = h;
        viewport.setSize((int) (w - style.marginLeft - style.marginRight),
                (int) (h - style.marginBottom - style.marginTop));
        if (geoPoints != null) {
            loadModel(loadCallback);
        }
    }

    /**
     * Consumes gestures; a down only records the touch point. Other actions return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.set(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return false;
    }

    /**
     * Switch the automatic y scale adjustment on or off.
     */
    public void setAutoAdjustYScale(boolean autoAdjustYScale) {
        this.autoAdjustYScale = autoAdjustYScale;
    }

    /**
     * Set the x:y scale ratio.
     */
    public void setYScale(int scale) {
        this.viewport.xyScale = scale;
        if (viewport.ready) {
            viewport.setRange(viewport.rangeMin, viewport.rangeMax, false);
            invalidate();
        }
    }
}
