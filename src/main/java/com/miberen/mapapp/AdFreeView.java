/*
 * Draws a single string centered in the view, scaled to fit the view's size. The text size is
 * recomputed whenever the dimensions or the text change, and draw reuses the cached center point
 * and paint.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AdFreeView extends View {

    private Paint textPaint = new Paint();
    private Rect textBounds = new Rect();
    private int width, height, centerX, centerY;

    private String text = "Test Text";

    public AdFreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xfffcfcfc);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void updateTextSize() {
        if (text == null) return;

        // Starts at 85% of the height and, if the text is too wide, scales down to 90% of the
        // fitting size. For example, height 100, width 200 and measured width 400 give 85 * 0.5 *
        // 0.9 = 38.25.
        float textSize = height * 0.85f;
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        if (textBounds.width() > width) {
            float factor = (float) width / textBounds.width();
            textSize *= factor * 0.9f;
        }
        textPaint.setTextSize(textSize);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text != null) {
            // Shifts the baseline down by 0.3 of the text size so the glyphs sit roughly centered
            // vertically.
            canvas.drawText(text, centerX, centerY + 0.3f * textPaint.getTextSize(), textPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        width = w;
        height = h;
        // Halves by shifting, so a width of 301 gives centerX 150.
        centerX = width >> 1;
        centerY = height >> 1;
        // set the text size
        updateTextSize();
    }

    /**
     * Null stops drawing, and the paint keeps its previous size.
     */
    public void setText(String text) {
        this.text = text;
        updateTextSize();
    }

    /**
     * Only changes the paint, so the new color appears on the next draw.
     */
    public void setTextColor(int color) {
        this.textPaint.setColor(color);
    }
}
