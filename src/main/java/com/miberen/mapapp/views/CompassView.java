/*
 * Draws a round compass dial that turns with the heading, showing a pointer and letter at each
 * cardinal point, numbered 30° marks, 15° minor marks, a center mark and, once a course is set, an
 * arrow toward it. onSizeChanged derives every size, scale and visibility flag from the smaller
 * view side, and onDraw reads them, so sizes are only meaningful after the first layout.
 * setOrientation and setCourseToDestination only store values for the next onDraw, which ends with
 * the inherited overlay on large enough views.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;

public class CompassView extends CompassOverlayView implements Copyable {

    private static final String[] CARDINAL_LABELS = new String[]{
            "N", "E", "S", "W"};

    /**
     * Relative rotation steps, not absolute angles: each adds to the previous one, placing marks
     * at 30, 60, 120, 150, 210, 240, 300 and 330 degrees and skipping the cardinal points, so
     * reordering these values moves the marks.
     */
    private static final int[] MAJOR_TICK_ANGLES = new int[]{
            30, 30, 60, 30, 60, 30, 60, 30};

    /**
     * Paired by index with the major steps; each label is its absolute angle divided by ten, e.g.
     * 120 becomes "12".
     */
    private static final String[] MAJOR_TICK_LABELS = new String[]{
            "3", "6", "12", "15", "21", "24", "30", "33"};

    /**
     * Also cumulative: the first 15° step starts from the last major mark, giving 12 marks halfway
     * between the 30° marks. Starting from 0 when major ticks are hidden, or from 330, yields the
     * same set 15, 45, ..., 345.
     */
    private static final int[] MINOR_TICK_ANGLES = new int[]{
            15, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};

    private static final Path CENTER_MARK_PATH = ShapePaths.createDiamondPath();

    private final TextPaint titlePaint;

    private final Paint smallTextPaint, textPaint2, tickPaint, cardinalPaint;

    private final Path arrowPath;
    private final Paint centerPaint;

    private final Paint ringPaint, dialPaint;

    private final Paint pointerPaint;

    private final Path pointerPath;

    private float heading;

    private int dialRadius;
    private int strokeWidth;

    private final int baseColor = 0xff3366cc;
    private final int northColor = 0xffad3838;

    private int labelTextSize;

    private boolean showMajorTicks = true;
    private boolean showTickLabels = true;
    private boolean showMinorTicks = true;

    private float scale = 1;
    private float arrowScale;

    private final Paint arrowShadowPaint;
    /**
     * Weight kept from the previous heading when smoothing is on; 0.9 moves the dial a tenth of
     * the way toward each reading.
     */
    private float smoothingFactor = 0.9f;
    private boolean smoothing;

    private boolean showOverlay = true;
    private boolean hasCourse;
    private int courseToDestination;

    public CompassView(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    public CompassView(Context context, AttributeSet attrs, boolean registerSensor) {
        super(context, attrs, registerSensor);

        smallTextPaint = new Paint();
        smallTextPaint.setColor(0xffbbbbbb);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(12);

        textPaint2 = new Paint();
        textPaint2.setColor(0xffbbbbbb);
        textPaint2.setAntiAlias(true);
        textPaint2.setTextSize(16);

        cardinalPaint = new Paint();
        cardinalPaint.setAntiAlias(true);
        cardinalPaint.setColor(0xff333333);
        cardinalPaint.setTextSize(20f);
        cardinalPaint.setStrokeWidth(1.5f);
        cardinalPaint.setTextAlign(Paint.Align.CENTER);
        Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        cardinalPaint.setTypeface(tf);

        tickPaint = new Paint();
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(0xff333333);
        tickPaint.setTextSize(12);
        tickPaint.setTextAlign(Paint.Align.CENTER);
        tickPaint.setTypeface(tf);

        titlePaint = new TextPaint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(18);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setStyle(Paint.Style.STROKE);
        titlePaint.setTextAlign(Paint.Align.CENTER);

        pointerPaint = new Paint();
        pointerPaint.setAntiAlias(true);
        pointerPaint.setStyle(Paint.Style.FILL);

        arrowShadowPaint = new Paint();
        arrowShadowPaint.setColor(0xc80ba1f8);
        arrowShadowPaint.setAntiAlias(true);
        arrowShadowPaint.setStyle(Paint.Style.FILL);
        // The shadow layer here and the emboss filter on the ring below are skipped in the layout
        // editor preview, where isInEditMode is true.
        if (!isInEditMode()) {
            arrowShadowPaint.setShadowLayer(2, 1, 1, 0x88888888);
        }

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(9);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xff333333);
        if (!isInEditMode()) {
            ringPaint.setMaskFilter(new EmbossMaskFilter(new float[]{1f, 1f, 1f}, 0.4f, 10f, 8.2f));
        }

        dialPaint = new Paint();
        dialPaint.setStyle(Paint.Style.FILL);
        dialPaint.setColor(0xffdece62);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setStrokeWidth(.3f);
        centerPaint.setColor(0xff666666);

        // Triangle with its base on the rim and its tip 10 units toward the center, drawn once per
        // cardinal point.
        pointerPath = new Path();
        pointerPath.moveTo(-5, 0);
        pointerPath.lineTo(5, 0);
        pointerPath.lineTo(0, 10);
        pointerPath.lineTo(-5, 0);
        pointerPath.close();

        // Arrow along +y with its tip 22 units out; drawCourseArrow turns it by 180°, so at course
        // 0 and heading 0 it points to the top of the dial.
        arrowPath = new Path();
        arrowPath.moveTo(-6, 11);
        arrowPath.lineTo(0, 22);
        arrowPath.lineTo(6, 11);
        arrowPath.lineTo(1.8f, 12);
        arrowPath.lineTo(1.8f, 4);
        arrowPath.lineTo(-1.8f, 4);
        arrowPath.lineTo(-1.8f, 12);
        arrowPath.close();
    }

    private void drawDial(Canvas canvas, int xPos, int yPos) {
        // circle
        canvas.drawCircle(xPos, yPos, dialRadius, dialPaint);

        // tick marks
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(heading, xPos, yPos);

        // Inner edge of the ring stroke, which is centered on dialRadius. Example: size 300 gives
        // strokeWidth 12 and dialRadius 144, so rimTop lies 144 − 6 = 138 px above the center.
        int rimTop = yPos - dialRadius + strokeWidth / 2;
        int labelDist = (int) (rimTop + labelTextSize + 10 * scale);
        // Each pass draws at the top of the rim and then turns the canvas 90°, so four passes
        // cover N, E, S, W and return to the starting rotation that the tick loops build on.
        for (int i = 0; i < CARDINAL_LABELS.length; i++) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(xPos, rimTop);
            canvas.scale(scale, scale, 0, 0);
            pointerPaint.setColor(i == 0 ? northColor : baseColor);
            canvas.drawPath(pointerPath, pointerPaint);
            canvas.restore();

            canvas.drawText(CARDINAL_LABELS[i], xPos, labelDist, cardinalPaint);
            canvas.rotate(90, xPos, yPos);
        }
        float textHeight = tickPaint.getTextSize();
        if (showMajorTicks) {
            for (int i = 0; i < MAJOR_TICK_ANGLES.length; i++) {
                canvas.rotate(MAJOR_TICK_ANGLES[i], xPos, yPos);
                canvas.drawLine(xPos, rimTop, xPos, rimTop + 10, tickPaint);
                if (showTickLabels) {
                    canvas.drawText(MAJOR_TICK_LABELS[i], xPos,
                            rimTop + 2 + 10 + textHeight, tickPaint);
                }
            }
        }
        if (showMinorTicks) {
            for (int i = 0; i < MINOR_TICK_ANGLES.length; i++) {
                canvas.rotate(MINOR_TICK_ANGLES[i], xPos, yPos);
                canvas.drawLine(xPos, rimTop, xPos, rimTop + 4, tickPaint);
            }
        }
        canvas.restore();

        ringPaint.setColor(0xff999999);
        canvas.drawCircle(xPos, yPos, dialRadius, ringPaint);
    }

    private void drawCourseArrow(Canvas canvas, int xPos, int yPos, int courseToDestination) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(xPos, yPos);
        canvas.scale(arrowScale, arrowScale, 0, 0);
        // Adding the heading ties the arrow to the rotating dial face, so it points at the course
        // bearing printed on the dial.
        canvas.rotate(courseToDestination + heading + 180f);
        canvas.drawPath(arrowPath, arrowShadowPaint);
        canvas.restore();
    }

    /**
     * Draws the center mark at 5 × scale, then a copy turned 45° and shrunk to 70%, and after
     * restore covers the middle with an unrotated dial-colored disc of the same 5 × scale radius.
     */
    private void drawCenterMark(Canvas canvas, int xPos, int yPos) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
        canvas.translate(xPos, yPos);
        canvas.rotate(heading, 0f, 0f);
        float scaleFactor = 5f * scale;
        canvas.scale(scaleFactor, scaleFactor, 0f, 0f);

        canvas.drawPath(CENTER_MARK_PATH, centerPaint);
        canvas.rotate(45f, 0f, 0f);
        canvas.scale(0.7f, 0.7f, 0f, 0f);
        canvas.drawPath(CENTER_MARK_PATH, centerPaint);

        canvas.restore();
        canvas.drawCircle(xPos, yPos, scaleFactor, dialPaint);
    }

    /**
     * Takes heading and course state only from another CompassView; paints and sizes stay as this
     * view's own onSizeChanged set them.
     */
    @Override
    public void copyFrom(Object r) {
        if (r instanceof CompassView) {
            CompassView cv = (CompassView) r;
            this.registerSensor = cv.registerSensor;
            this.heading = cv.heading;
            this.hasCourse = cv.hasCourse;
            this.courseToDestination = cv.courseToDestination;
        }
    }

    @Override
    public boolean isReady() {
        return suppressInvalidate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        drawDial(canvas, centerX, centerY);
        drawCenterMark(canvas, centerX, centerY);
        if (hasCourse) {
            drawCourseArrow(canvas, centerX, centerY, courseToDestination);
        }

        if (showOverlay) {
            drawOverlay(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int ht, int oldw, int oldh) {
        super.onSizeChanged(w, ht, oldw, oldh);
        // Everything scales from the smaller side so the round dial fits; e.g. 300 × 400 gives
        // size 300, scale 1.875, arrowScale 5, label text 30 and tick text 12.
        int size = Math.min(w, ht);
        int cx = size / 2;

        strokeWidth = size / 25;
        ringPaint.setStrokeWidth(strokeWidth);
        dialRadius = cx - (strokeWidth / 2);

        // Below API level 26 the dial gets a mirrored linear gradient from the top-right corner of
        // the dial's bounding square to the center; from 26 on it keeps its plain fill color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int wCenterX = w / 2;
            int wCenterY = ht / 2;
            Shader dialShader = new LinearGradient(wCenterX + cx, wCenterY - cx, wCenterX, wCenterY, 0xffc4aa78, 0xfff4daa8, Shader.TileMode.MIRROR);
            dialPaint.setShader(dialShader);
        }

        // Detail drops on small views: at size 120 major ticks and the overlay show, but minor
        // ticks and tick labels do not.
        showMajorTicks = size > 100;
        showTickLabels = size > 200;
        showMinorTicks = size > 150;

        labelTextSize = size / 10;
        cardinalPaint.setTextSize(labelTextSize);
        tickPaint.setTextSize(size / 25f);
        tickPaint.setStrokeWidth(1f);

        scale = Math.max(1f, size / 160f);
        arrowScale = Math.max(1f, size / 60f);

        showOverlay = size > 100;
    }

    /**
     * From here on the arrow is drawn on every frame; no method in this class clears hasCourse.
     */
    @Override
    public void setCourseToDestination(int courseToDestination) {
        this.hasCourse = true;
        this.courseToDestination = courseToDestination;
    }

    /**
     * With smoothing, a stored 10 and an input of 20 give 0.9 × 10 + 0.1 × 20 = 11. Without it the
     * value is negated, so the dial turns opposite to the reported heading.
     */
    @Override
    public void setOrientation(float heading) {
        if (this.smoothing) {
            this.heading = smoothingFactor * this.heading + (1.0f - smoothingFactor) * heading;
        } else {
            this.heading = -heading;
        }
    }
}
