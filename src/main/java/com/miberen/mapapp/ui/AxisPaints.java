/*
 * Builds and holds the paints, spacings and margins that an axis-style chart uses to draw lines,
 * axes, dashed guides and labels. The constructor reads the optional AxisView attributes for
 * background colour, foreground colour and Y-label visibility, then derives every spacing from
 * dimension resources, so the margins depend on both the label text size and that flag. Other
 * classes read the package-visible fields directly, and setShowYLabels is the only shown way to
 * change the margins afterwards. drawLine strokes one straight segment through a reused Path.
 */
package com.miberen.mapapp.ui;

import com.miberen.mapapp.R;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;


class AxisPaints {
    Paint linePaint;
    Paint axisPaint;
    Paint dashPaint;
    Paint labelPaint;
    TextPaint viewLabelPaint;
    float labelOffset;
    float baseOffset;
    float xLabelSpacing;
    float yLabelSpacing;
    float marginBottom;
    float marginTop;
    float dashSize;
    /**
     * Set once from the dip5 resource and used for both side margins whenever Y labels are hidden,
     * both here and in setShowYLabels.
     */
    final float minOffset;
    float marginRight;
    float marginLeft;
    boolean showYLabels;
    int bgColor = Color.WHITE;
    int fgColor = 0xff3333cc;
    /**
     * One Path shared by every drawLine call and reset before each segment, so earlier segments
     * are never drawn again.
     */
    private Path linePath;

    AxisPaints(Context ctx, AttributeSet attrs) {
        showYLabels = true;
        // With null attributes, as when built from code, the colours keep their field defaults and
        // Y labels stay shown.
        if (attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.AxisView);
            // Each attribute is read only when it is present, so an absent one leaves the field's
            // initial value in place.
            if (a.hasValue(R.styleable.AxisView_bgColor)) {
                bgColor = a.getColor(R.styleable.AxisView_bgColor, bgColor);
            }
            if (a.hasValue(R.styleable.AxisView_fgColor)) {
                fgColor = a.getColor(R.styleable.AxisView_fgColor, fgColor);
            }
            if (a.hasValue(R.styleable.AxisView_showYAxisLabels)) {
                showYLabels = a.getBoolean(R.styleable.AxisView_showYAxisLabels, showYLabels);
            }
        }

        linePath = new Path();

        Resources res = ctx.getResources();

        linePaint = new Paint();
        linePaint.setColor(0xff33cc33);
        linePaint.setTextSize(24);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(res.getDimension(R.dimen.dp1));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeMiter(res.getDimension(R.dimen.dp2));

        axisPaint = new Paint();
        axisPaint.setColor(0xff333333);
        axisPaint.setStrokeWidth(res.getDimension(R.dimen.dp1));
        axisPaint.setStyle(Paint.Style.STROKE);

        dashPaint = new Paint(axisPaint);
        dashPaint.setColor(0xff333333);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashSize = res.getDimensionPixelSize(R.dimen.dp3);
        // Dash and gap are both dashSize, so a 3dp resource at density 2 gives 6px dashes with 6px
        // gaps.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dashSize, dashSize}, 0));

        // The label offset and both label spacings reuse dashSize, so changing the dp3 dimension
        // also moves the labels and the bottom margin.
        labelOffset = dashSize;

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(0xff000000);
        minOffset = res.getDimension(R.dimen.dip5);
        xLabelSpacing = yLabelSpacing = dashSize;

        float ts = res.getDimension(R.dimen.sp10);

        // With Y labels, the left and right margins are 5x and 2x the label text size. Without
        // them, both shrink to minOffset.
        marginLeft = showYLabels ? ts * 5 : minOffset;
        marginRight = showYLabels ? ts * 2 : minOffset;

        // Fits the label offset, one line of label text and the X spacing, rounded up, plus a
        // one-dip pad; e.g. dashSize 6 and ts 20.5 give ceil(32.5) = 33 before the pad.
        marginBottom = (int) Math.ceil(labelOffset + ts + xLabelSpacing) + res.getDimensionPixelSize(R.dimen.dip1);
        // Half the rounded-up text size plus dashSize: ts 20.5 rounds up to 21, shifting right by
        // one gives 10, and adding 6 gives 16.
        marginTop = (((int) Math.ceil(ts)) >> 1) + dashSize;
        baseOffset = res.getDimensionPixelSize(R.dimen.dp12);
        labelPaint.setTextSize(ts);
        // With right alignment, the x passed to drawText marks where a label ends.
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        viewLabelPaint = new TextPaint();
        viewLabelPaint.setTextAlign(Paint.Align.CENTER);
        viewLabelPaint.setAntiAlias(true);
        viewLabelPaint.setTextSize(res.getDimension(R.dimen.sp11));
    }

    /**
     * Strokes with dashPaint, not linePaint, so every segment drawn here is dashed in the axis
     * colour.
     */
    void drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        linePath.reset();
        linePath.moveTo(x1, y1);
        linePath.lineTo(x2, y2);
        canvas.drawPath(linePath, dashPaint);
    }

    /**
     * Recomputes the left and right margins only on change, using the label text size just as
     * the constructor does.
     */
    void setShowYLabels(boolean showYLabels) {
        if (showYLabels != this.showYLabels) {
            this.showYLabels = showYLabels;
            // Uses labelPaint's current text size, which the constructor set to ts, so the margins
            // match the constructor's unless that size was changed in between.
            marginLeft = this.showYLabels ? labelPaint.getTextSize() * 5 : minOffset;
            marginRight = this.showYLabels ? labelPaint.getTextSize() * 2 : minOffset;
        }
    }

}
