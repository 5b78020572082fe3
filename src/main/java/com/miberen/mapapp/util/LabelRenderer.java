package com.miberen.mapapp.util;

import android.graphics.Canvas;

/**
 * label renderer to get a text draw on a canvas.
 *
 */
public interface LabelRenderer {
    /**
     * Draws the label at x,y on the canvas, rotated by rotateDegree degrees.
     */
    void drawText(Canvas canvas, float x, float y, float rotateDegree);

    public enum HorizontalAlign {LEFT, CENTER, RIGHT}

    public enum VerticalAlign {TOP, CENTER, BOTTOM}
}
