/*
 * Draws a horizontal tape compass: the width spans 180 degrees centered on the heading, with ticks
 * every 10°, labels every 30°, compass-point text at multiples of 90° and a center line marking
 * the heading. setOrientation splits the heading into a multiple of 30 and a remainder, and onDraw
 * shifts the ruler left by that remainder while labeling from the rounded value. When a course is
 * set, a circle marks it along the top, pinned to an edge when off-scale; a fade drawable and the
 * inherited overlay are drawn last.
 */
package com.miberen.mapapp.views;

import com.miberen.mapapp.R;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.UnitFormatter;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Flat view for the compass like information.
 */
public class FlatCompassView extends CompassOverlayView implements Copyable {

    private final Paint smallLabelPaint, tickPaint, majorLabelPaint, needlePaint;

    private int viewWidth, viewHeight;
    private int heading, roundedHeading;
    private int headingOffset;
    private int mainColor = 0xffcccccc;
    private int subColor = 0xffaaaaaa;

    private int course;
    private boolean showCourse;

    private float labelTextSize = 16f;

    private boolean showOverlay = true;

    private Drawable fadeDrawable;

    public FlatCompassView(Context context, AttributeSet attrs) {
        super(context, attrs, true);
        Resources res = context.getResources();
        fadeDrawable = res.getDrawable(TilemapViewResources.DrawableIds.fade_to_black_left_right2);

        // Runs before the paints are created so the attribute colors reach them; the attribute's
        // drawable replaces the default one whatever its value.
        if (attrs != null) applyAttributes(attrs);

        smallLabelPaint = new Paint();
        smallLabelPaint.setColor(subColor);
        smallLabelPaint.setStrokeWidth(res.getDimension(TilemapViewResources.DimenIds.dp1));
        smallLabelPaint.setTextAlign(Paint.Align.CENTER);
        smallLabelPaint.setTypeface(Typeface.MONOSPACE);
        smallLabelPaint.setTextSize(res.getDimension(TilemapViewResources.DimenIds.dp10));

        tickPaint = new Paint();
        tickPaint.setColor(mainColor);
        tickPaint.setStrokeWidth(1f);

        majorLabelPaint = new Paint();
        majorLabelPaint.setColor(mainColor);
        majorLabelPaint.setAntiAlias(true);
        majorLabelPaint.setStrokeWidth(res.getDimension(TilemapViewResources.DimenIds.dp2));
        majorLabelPaint.setTextAlign(Paint.Align.CENTER);
        Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        majorLabelPaint.setTypeface(tf);

        needlePaint = new Paint();
        needlePaint.setColor(0xffede513);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setAntiAlias(true);
        needlePaint.setStrokeWidth(res.getDimension(TilemapViewResources.DimenIds.dp2));
    }

    /**
     * Multiples of 90, negative ones too since −90 % 90 is 0, get compass-point text lowered by a
     * third of the label size; others show the normalized degree number.
     */
    private void drawLabel(Canvas canvas, int angle, float xPos, int yPos) {
        if (angle % 90 == 0) {
            canvas.drawText(UnitFormatter.compassPoint(angle), xPos, labelTextSize / 3f + yPos, majorLabelPaint);
        } else {
            canvas.drawText(Integer.toString(GeoUtils.normalizeDegrees(angle)), xPos, 3 + yPos, smallLabelPaint);
        }
    }

    /**
     * Draws short ticks at angle + 10 and angle + 20 and a long tick at angle, all shifted left by
     * headingOffset; a negative length draws upward from the bottom edge.
     */
    private void drawTicks(Canvas canvas, int angle, int yPos, int shortTickLength, int longTickLength) {
        int a = angle + 10;
        int aMax = angle + 30;
        float xPos;
        while (a < aMax) {
            xPos = angleToX(a - headingOffset);
            canvas.drawLine(xPos, yPos, xPos, yPos + shortTickLength, tickPaint);
            a += 10;
        }
        xPos = angleToX(angle - headingOffset);
        canvas.drawLine(xPos, yPos, xPos, yPos + longTickLength, smallLabelPaint);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FlatCompassView);

        fadeDrawable = ta.getDrawable(R.styleable.FlatCompassView_fcLeftRightFadeOutDrawable);

        mainColor = ta.getColor(R.styleable.FlatCompassView_fcMainColor, mainColor);
        subColor = ta.getColor(R.styleable.FlatCompassView_fcSubColor, subColor);

        ta.recycle();
    }

    /**
     * Maps −90..90 onto 0..viewWidth; e.g. a 240-px width gives 4/3 px per degree, so 0 lands at x
     * 120.
     */
    private float angleToX(int angle) {
        return (90 + angle) * (viewWidth / 180f);
    }

    /**
     * A course more than 90° from the heading maps outside the view; the marker is then clamped
     * one radius inside the nearest edge and switches to the edge color.
     */
    private void drawCourseMarker(Canvas canvas) {
        float x = headingToX(course);
        float radius = 10f;

        if (x - radius < 0) {
            needlePaint.setColor(0xffff1313);
            x = radius;
        } else if (x + radius > canvas.getWidth()) {
            needlePaint.setColor(0xffff1313);
            x = canvas.getWidth() - radius;
        } else {
            needlePaint.setColor(0xffede513);
        }
        canvas.drawCircle(x, 12f, radius, needlePaint);
    }

    private float headingToX(int angle) {
        // Signed difference in −180..179 so the shorter way round wins, e.g. course 350 and
        // heading 10 give (340 + 540) % 360 − 180 = −20, i.e. 20° left of center.
        int diff = ((angle - heading) % 360 + 540) % 360 - 180;
        return (90 + diff) * (viewWidth / 180f);
    }

    /**
     * Copies the derived offset and rounded heading as well, so the copy draws the same ruler
     * without a new setOrientation call.
     */
    @Override
    public void copyFrom(Object s) {
        if (s instanceof FlatCompassView) {
            FlatCompassView cv = (FlatCompassView) s;
            this.registerSensor = cv.registerSensor;
            this.heading = cv.heading;
            this.roundedHeading = cv.roundedHeading;
            this.headingOffset = cv.headingOffset;
            this.course = cv.course;
            this.showCourse = cv.showCourse;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Determine measurements of the top
        // ruler
        viewWidth = getWidth();
        viewHeight = getHeight();

        // Draw the ruler
        for (int angle = -90; angle <= 90; angle += 30) {
            drawTicks(canvas, angle, 0, 4, 10);
            drawTicks(canvas, angle, viewHeight, -4, -10);
            float x = angleToX(angle - headingOffset);
            drawLabel(canvas, roundedHeading + angle, x, viewHeight / 2);
        }

        canvas.drawLine(0, 0, viewWidth, 0, tickPaint);
        canvas.drawLine(0, viewHeight - 1, viewWidth, viewHeight - 1, tickPaint);
        float x = viewWidth / 2;
        canvas.drawLine(x, 0, x, viewHeight, smallLabelPaint);

        if (showCourse) {
            drawCourseMarker(canvas);
        }

        // Drawn after the ruler and marker so the fade covers them.
        if (fadeDrawable != null) {
            fadeDrawable.setBounds(0, 0, viewWidth, viewHeight);
            fadeDrawable.draw(canvas);
        }

        if (showOverlay)
            drawOverlay(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Without an exact size the view asks for 240 × 40 px.
        w = widthMode == MeasureSpec.EXACTLY ? w : 240;
        h = heightMode == MeasureSpec.EXACTLY ? h : 40;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int size = Math.min(w, h);
        Resources res = getResources();

        float smallLabelTextSize = res.getDimension(TilemapViewResources.DimenIds.dp8);
        float labelTextSizeMax = res.getDimension(TilemapViewResources.DimenIds.dp12);
        float majorLabelTextSize = res.getDimension(TilemapViewResources.DimenIds.dp16);

        // Small labels follow 20% of the smaller side, clamped between 8 and 12 dp; major labels
        // take 40% of it but no less than 16 dp. E.g. at one pixel per dp, size 50 gives 10 and
        // 20.
        smallLabelTextSize = Math.min(labelTextSizeMax, Math.max(smallLabelTextSize, size * .2f));
        smallLabelPaint.setTextSize(smallLabelTextSize);

        this.labelTextSize = Math.max(majorLabelTextSize, size * 0.4f);
        majorLabelPaint.setTextSize(this.labelTextSize);
    }

    @Override
    public void setCourseToDestination(int az) {
        this.showCourse = true;
        this.course = GeoUtils.normalizeDegrees(az);
    }

    @Override
    public void setOrientation(float heading) {
        this.heading = GeoUtils.normalizeDegrees((int) heading);
        // onDraw offsets every tick by headingOffset and labels from roundedHeading, so labels
        // always name multiples of 30 while the ruler slides smoothly.
        this.headingOffset = this.heading % 30;
        this.roundedHeading = (this.heading / 30) * 30;
    }
}
