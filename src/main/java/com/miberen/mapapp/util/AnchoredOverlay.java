/*
 * Base for drawables that hold an anti-aliased fill paint, horizontal and vertical alignment, a
 * margin and an anchor offset. Every draw goes through drawText with the given absolute position.
 * Alignment and anchor offset can be changed through the setters after construction.
 */
package com.miberen.mapapp.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public abstract class AnchoredOverlay implements LabelRenderer {

    /**
     * Set up once in the constructor as an anti-aliased solid fill in the given color.
     */
    final Paint paint = new Paint();
    float anchorOffset;
    RectF bounds = new RectF();
    /**
     * The only constructor overwrites these LEFT/BOTTOM defaults with its own arguments.
     */
    LabelRenderer.HorizontalAlign horizontalAlign = LabelRenderer.HorizontalAlign.LEFT;
    LabelRenderer.VerticalAlign verticalAlign = LabelRenderer.VerticalAlign.BOTTOM;
    final float margin;

    AnchoredOverlay(int color, LabelRenderer.HorizontalAlign horizontalAlign, LabelRenderer.VerticalAlign verticalAlign, float margin) {
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
        this.margin = margin;
    }

    public void setAnchorOffset(float anchorOffset) {
        this.anchorOffset = anchorOffset;
    }

    /**
     * Draws to the given {@link android.graphics.Canvas} at the given position.
     *
     * @param aX absolute X position
     * @param aY absolute Y position
     */
    public void draw(Canvas dc, float aX, float aY) {
        // drawText gets 0 as its fourth argument here.
        drawText(dc, aX, aY, 0);
    }

    /**
     * Only unpacks the point and delegates to draw.
     */
    public void drawAtPoint(Canvas dc, PointF point) {
        draw(dc, point.x, point.y);
    }

    public void setHorizontalAlign(LabelRenderer.HorizontalAlign hAling) {
        this.horizontalAlign = hAling;
    }

    public void setVerticalAlign(LabelRenderer.VerticalAlign verticalAlign) {
        this.verticalAlign = verticalAlign;
    }
}
