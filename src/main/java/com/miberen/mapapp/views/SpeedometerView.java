/*
 * Draws a circular speed gauge: a background disc, a gradient pie wedge whose sweep is speed as a
 * fraction of maxSpeed, radial tick lines, and an inner disc that turns the wedge into a ring,
 * with the speed number and an optional unit label in the middle. onSizeChanged computes the
 * center, radius, ring width, tick count and text sizes that onDraw relies on. setSpeed stores the
 * value and may raise maxSpeed, and copyFrom takes speed, scale and label from another gauge;
 * neither calls invalidate, so callers trigger redraws.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

import com.miberen.mapapp.util.GeoMath;

import de.miberen.tilemapview.R;

public class SpeedometerView extends View implements Copyable {

    /**
     * The pattern prints only the integer part, rounded with DecimalFormat's default half-even
     * mode, so 12.5 shows as "12".
     */
    private static final DecimalFormat format = new DecimalFormat("##");

    private int centerX;
    private int centerY;
    private int radius;

    private int bgColor = 0xff000000;
    private int segBgColor = 0xff333333 ;
    private String unitLabel;

    private int ringWidth = 8;
    private int tickCount = 36;
    private double speed = 0;
    /**
     * With autoScale on, setSpeed can only raise this scale and nothing shown lowers it again.
     */
    private double maxSpeed = 20;
    private boolean autoScale = true;
    private boolean showUnitLabel;

    private int textColor = Color.WHITE;

    private PointF direction = new PointF();
    private RectF arcBounds = new RectF();

    private final Paint ringPaint;
    private final Paint arcPaint;
    private final Paint valuePaint;
    private final Paint unitPaint;

    public SpeedometerView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    public SpeedometerView(Context context, AttributeSet attrs, Typeface typeface) {
        super(context, attrs);

        // Without attributes, the default colors above stay in place.
        if (null != attrs) {
            readAttributes(attrs);
        }

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(bgColor);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(0xaacc8888);

        valuePaint = new TextPaint();
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(textColor);
        valuePaint.setAntiAlias(true);

        unitPaint = new TextPaint();
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setColor(textColor);
        unitPaint.setAntiAlias(true);

        if (null != typeface) {
            valuePaint.setTypeface(typeface);
            unitPaint.setTypeface(typeface);
        }
    }

    // unit vector for the given angle in degrees
    private void setDirection(int deg, PointF direction) {
        // x is sin and y is cos, so 0° points straight down on screen and 90° points right, which
        // is where canvas arcs start.
        double rad = GeoMath.DEG2RAD * deg;
        direction.x = (float)Math.sin(rad);
        direction.y = (float)Math.cos(rad);
    }

    private void readAttributes(AttributeSet attrs) {
        Context ctx = getContext();
        TypedArray ta = ctx.obtainStyledAttributes(attrs , R.styleable.SpeedometerView);

        textColor = ta.getColor(R.styleable.SpeedometerView_spTextColor, textColor);
        bgColor = ta.getColor(R.styleable.SpeedometerView_spBgColor, bgColor);
        segBgColor = ta.getColor(R.styleable.SpeedometerView_spSegBgColor, segBgColor);

        ta.recycle();
    }

    @Override
    public void copyFrom(Object obj) {
        // Anything other than a SpeedometerView is ignored, and colors and geometry are not
        // copied.
        if (obj instanceof SpeedometerView) {
            SpeedometerView srcView = (SpeedometerView) obj;
            speed = srcView.speed;
            maxSpeed = srcView.maxSpeed;
            unitLabel = srcView.unitLabel;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = centerX;
        int cy = centerY;

        ringPaint.setColor(bgColor);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        ringPaint.setColor(segBgColor);
        canvas.drawCircle(cx, cy, radius - 2, ringPaint);

        // The wedge starts at 3 o'clock and runs clockwise; for example, speed 15 with maxSpeed 20
        // gives a sweep of 270°.
        float sweepAngle = (float) (360 * speed / maxSpeed);
        // The 2-pixel inset keeps the wedge inside the rim left by the two discs above.
        arcBounds.set(cx - radius + 2, cy - radius + 2, cx + radius - 2, cy + radius -2);
        canvas.drawArc(arcBounds, 0f, sweepAngle, true, arcPaint);

        ringPaint.setColor(bgColor);

        // Integer division gives 10° steps for 36 ticks and 15° steps for 24.
        float deg = 360 / tickCount;
        int currD = 0;

        ringPaint.setStrokeWidth(1f);
        for (int i = 0; i < tickCount; i++) {
            setDirection(currD, direction);
            canvas.drawLine(cx, cy, cx + (int) (direction.x * radius), cy + (int) (direction.y * radius), ringPaint);
            currD += deg;
        }

        ringPaint.setStrokeWidth(3f);
        // The thicker line points right, along the wedge's zero edge.
        setDirection(90, direction);
        canvas.drawLine(cx, cy, cx + (int) (direction.x * radius), cy + (int) (direction.y * radius), ringPaint);

        ringPaint.setStrokeWidth(1f);
        ringPaint.setColor(bgColor);
        // This disc covers the inner part of the ticks and wedge, leaving a ring ringWidth thick.
        canvas.drawCircle(cx, cy, radius - 2 - ringWidth, ringPaint);

        float ts = valuePaint.getTextSize();
        // The baseline is moved down by a third of the text size so the digits sit near the
        // center.
        int lineY = (int) (cy + ts / 3f);
        canvas.drawText(format.format(speed), cx, lineY, valuePaint);
        if (showUnitLabel && unitLabel != null) {
            canvas.drawText(unitLabel, cx, (int)(lineY + ts / 2f), unitPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);

        // The height is reduced by 2 unless it is exact; the width is passed through unchanged.
        if (hmode != MeasureSpec.EXACTLY) {
            h -= 2;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w >> 1;
        centerY = h >> 1;

        int diameter = Math.min(w, h);
        radius = diameter / 2;
        // For a 300×200 view, radius is 100 and ringWidth is 33.
        ringWidth = (int) (radius / 3f);

        // Diameter 200 is not above 200, so that view gets 24 ticks.
        tickCount = diameter > 200 ? 36 : 24;

        // Continuing the example: 100 - 33 - 2 = 65, giving a value text size of 52 and a unit
        // size of 19.5, so the label is shown.
        float ts = radius - ringWidth - 2;
        valuePaint.setTextSize(ts * 0.8f);
        ts = ts * 0.3f;
        unitPaint.setTextSize(ts);
        showUnitLabel = ts >= 9;

        // A null positions array spaces the four colors evenly around the center.
        SweepGradient sg = new SweepGradient(centerX, centerY, new int[]{0xff00ff00, 0xffffff00, 0xff0000ff, 0xffff0000}, null);

        arcPaint.setShader(sg);
    }

    public void setSpeed(double speed) {
        this.speed = speed;

        // This rounds up to a multiple of 10: 23 becomes 30. Speeds at or below the current
        // maximum leave it unchanged.
        if (autoScale && speed > maxSpeed) {
            maxSpeed = (float) (Math.ceil(speed / 10) * 10);
        }
    }

    /**
     * The label is only drawn when the unit text size is at least 9.
     */
    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }
}
