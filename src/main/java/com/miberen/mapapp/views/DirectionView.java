/*
 * Draws an arrow toward the destination, turned by the sum of the device bearing and the course
 * and scaled to fill most of the view. When interactive it draws an outlined, filled arrow plus
 * the distance value at the bottom left and its unit at the bottom right; otherwise a grey outline
 * arrow with a "?" at the center. Label size and color come from resources, overridden by XML
 * attributes, and the setters only store values for the next onDraw.
 */
package com.miberen.mapapp.views;

import com.miberen.mapapp.R;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.miberen.mapapp.util.FormattedValue;

import de.miberen.tilemapview.TilemapViewResources;

public class DirectionView extends CompassOverlayView implements Copyable<DirectionView> {

    private final Path arrowPath;
    private final Paint leftLabelPaint, rightLabelPaint, arrowPaint, questionPaint;
    private final int outlineColor, activeColor;
    private int labelTextColor = 0xffffffff;
    private float labelTextSize;
    private float labelPadding;
    private FormattedValue distanceLabel;

    private boolean showDistance = true;

    private int bearing, course;
    private float scale = 1f;
    private Point pivot;
    private RectF bounds = new RectF();

    public DirectionView(Context context, AttributeSet attrs, boolean registerSensor) {
        super(context, attrs, registerSensor);

        Resources res = context.getResources();
        labelTextSize = res.getDimension(TilemapViewResources.DimenIds.sp15);
        // Must run before the paints below are built, because leftLabelPaint reads labelTextSize
        // and both label paints read labelTextColor.
        if (attrs != null) applyAttributes(attrs);

        arrowPaint = new Paint();
        this.activeColor = res.getColor(TilemapViewResources.ColorIds.mc_blue2);
        arrowPaint.setColor(activeColor);
        this.outlineColor = res.getColor(TilemapViewResources.ColorIds.outline_on_map);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(res.getDimension(TilemapViewResources.DimenIds.dp1));

        questionPaint = new Paint();
        questionPaint.setAntiAlias(true);
        questionPaint.setColor(0xffffffff);
        questionPaint.setTextAlign(Paint.Align.CENTER);
        questionPaint.setTextSize(10);

        leftLabelPaint = new Paint();
        leftLabelPaint.setAntiAlias(true);
        leftLabelPaint.setTextAlign(Paint.Align.LEFT);
        leftLabelPaint.setTextSize(labelTextSize);
        leftLabelPaint.setColor(labelTextColor);

        rightLabelPaint = new Paint();
        rightLabelPaint.setAntiAlias(true);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);

        rightLabelPaint.setTextSize(res.getDimension(TilemapViewResources.DimenIds.sp12));
        rightLabelPaint.setTypeface(Typeface.SANS_SERIF);
        rightLabelPaint.setColor(labelTextColor);
        labelPadding = res.getDimension(TilemapViewResources.DimenIds.dp3);

        // Upward arrow with bounds of 12 × 22 units and its tip at (12, 0); pivot (12, 12) is the
        // point rotated and scaled about and placed at the view center.
        arrowPath = new Path();
        arrowPath.moveTo(6, 10);
        arrowPath.lineTo(12, 0);
        arrowPath.lineTo(18, 10);
        arrowPath.lineTo(14, 10);
        arrowPath.lineTo(14, 22);
        arrowPath.lineTo(10, 22);
        arrowPath.lineTo(10, 10);
        arrowPath.close();

        pivot = new Point(12, 12);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DirectionView);

        labelTextSize = ta.getFloat(R.styleable.DirectionView_dvLabelTextSize, labelTextSize);
        labelTextColor = ta.getColor(R.styleable.DirectionView_dvLabelTextColor, labelTextColor);

        ta.recycle();
    }

    /**
     * The course is copied only when the source is interactive; otherwise this view keeps its own
     * previous course.
     */
    @Override
    public void copyFrom(DirectionView other) {
        this.registerSensor = other.registerSensor;
        setInteractive(other.enabled);
        if (other.enabled) {
            setCourseToDestination(other.course);
        }
        this.bearing = other.bearing;
    }

    @Override
    public boolean setInteractive(boolean enabled) {
        boolean ret = false;
        // Restyles the arrow only when the superclass call returns true, and passes that result
        // on.
        if (super.setInteractive(enabled)) {
            arrowPaint.setStyle(this.enabled ? Paint.Style.FILL : Paint.Style.STROKE);
            arrowPaint.setColor(this.enabled ? activeColor : 0xff888888);
            ret = true;
        }
        return ret;
    }

    public float getLabelTextSize() {
        return labelTextSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int cw = getWidth();
        final int ch = getHeight();

        int xoff = cw >> 1;
        int yoff = ch >> 1;

        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Moves the pivot onto the view center, so rotating and scaling about the pivot keep the
        // arrow centered.
        canvas.translate(xoff - pivot.x, yoff - pivot.y);
        canvas.scale(this.scale * 0.9f, this.scale * 0.9f, pivot.x, pivot.y);
        // E.g. bearing −30 and course 90 turn the arrow 60° clockwise from straight up.
        canvas.rotate(bearing + course, pivot.x, pivot.y);
        // When interactive, an outline-colored stroke is drawn first and the fill second, leaving
        // the paint in fill state; otherwise the single draw uses the grey stroke set by
        // setInteractive.
        if (enabled) {
            arrowPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setColor(outlineColor);
            canvas.drawPath(arrowPath, arrowPaint);

            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setColor(activeColor);
        }
        canvas.drawPath(arrowPath, arrowPaint);
        canvas.restore();

        if (!enabled) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(xoff, yoff);
            // The "?" text size of 10 is multiplied by scale, so it grows with the view.
            canvas.scale(scale, scale, 0, 0);
            canvas.drawText("?", 0, 0, questionPaint);
            canvas.restore();
        } else if (showDistance && this.distanceLabel != null) {
            canvas.drawText(distanceLabel.getValueText(), labelPadding, ch - labelPadding, leftLabelPaint);
            canvas.drawText(distanceLabel.getUnitLabel(getContext()), cw - labelPadding, ch - labelPadding, rightLabelPaint);
        }
    }

    /**
     * An EXACTLY spec is used as given; otherwise the arrow's larger bound times the current
     * scale, e.g. 22 px while scale is still 1.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        arrowPath.computeBounds(bounds, true);
        int ts = (int) (scale * Math.ceil(Math.max(bounds.width(), bounds.height())));
        w = (widthMode == MeasureSpec.EXACTLY ? w : ts);
        h = (heightMode == MeasureSpec.EXACTLY ? h : ts);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        arrowPath.computeBounds(bounds, true);
        float size = (float) Math.ceil(Math.max(bounds.width(), bounds.height()));
        // E.g. a 110 × 150 view gives 110 / 22 × 0.8 = 4, and onDraw applies a further 0.9, so the
        // arrow is 79.2 px tall.
        scale = (Math.min(w, h) / size) * 0.8f;
    }

    @Override
    public void setCourseToDestination(int courseToDestination) {
        this.course = courseToDestination;
    }

    @Override
    public void setDistanceLabel(FormattedValue dl) {
        this.distanceLabel = dl;
    }

    /**
     * Set the label text size.
     */
    public void setLabelTextSize(int textSize) {
        this.labelTextSize = textSize;
    }

    @Override
    public void setOrientation(float orientation) {
        // The cast truncates toward zero, e.g. 45.7 gives bearing −45.
        this.bearing = (int) -orientation;
    }
}
