/*
 * Draws a possibly multi-line text label over a filled background box, placed relative to an
 * anchor point. The constructor sets up the paint and builds a StaticLayout once from the text.
 * drawText then shifts the canvas according to the inherited vertical and horizontal alignment and
 * offsets, paints the background rectangle and then the text on top of it.
 */
package com.miberen.mapapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Text label overlay with independent horizontal and vertical alignment.
 */
public class TextLabel extends AnchoredOverlay {

    private final Rect textBounds = new Rect();
    private final TextPaint textPaint = new TextPaint();
    private StaticLayout layout;
    private float centerX;
    private float centerY;
    private Layout.Alignment alignment;

    private final float padding;

    public TextLabel(Context ctx, String text, float size, int argbColor, int bgColor, Layout.Alignment alignment, LabelRenderer.HorizontalAlign hAlign, LabelRenderer.VerticalAlign vAlign, float margin){
        super(bgColor, hAlign, vAlign, margin);

        padding = ctx.getResources().getDimension(TilemapViewResources.DimenIds.dp2);

        textPaint.setColor(argbColor);
        textPaint.setTextSize(size);
        textPaint.setAntiAlias(true);

        this.alignment = alignment;

        buildLayout(text);
    }

    /**
     * Builds the layout for the passed in text.
     *
     * @param text to be displayed.
     */
    private void buildLayout(String text){
        // With null text the layout stays null and drawText draws nothing.
        if(text != null){
            // The width is the widest line's measured bounds plus padding, giving the layout slack
            // over the tight ink width of the text.
            int w = (int) (measureWidth(text) + padding);
            // The inherited margin is passed as the extra line spacing, with a spacing multiplier
            // of 1 and font padding included.
            layout = new StaticLayout(text, 0, text.length(), textPaint, w, alignment, 1f, margin, true);

            // The bounds span the whole layout, and their centre is cached for drawText, so a
            // layout 100 wide gets centerX 50.
            bounds.set(0, 0, layout.getWidth(), layout.getHeight());
            centerX = bounds.centerX();
            centerY = bounds.centerY();
        }
    }

    private int measureWidth(String text){
        // Each line is measured on its own because the layout breaks at newlines and only the
        // widest line sets the width.
        String[] lines = text.split("\n");

        int w = 0;
        for(String line : lines){
            textPaint.getTextBounds(line, 0, line.length(), textBounds);
            w = Math.max(w, textBounds.width());
        }

        return w;
    }

    @Override
    public void drawText(Canvas canvas, float x, float y, float scale){
        if(layout != null) {
            // Saving here and restoring at the end keeps all the translations below from leaking
            // into later drawing on the same canvas.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(x, y);
            // This centres the label horizontally on x and shifts it by the margin, with the top
            // edge placed margin below y.
            canvas.translate(-centerX + margin, margin);

            // BOTTOM lifts the label by centerY plus anchorOffset, and TOP lowers it by
            // anchorOffset. Other values leave it centred.
            switch (verticalAlign) {
                case BOTTOM:
                    canvas.translate(0f, -centerY - anchorOffset);
                    break;

                case TOP:
                    canvas.translate(0f, +anchorOffset);
                    break;
            }

            switch (horizontalAlign) {
                case LEFT:
                    // Puts the left edge anchorOffset right of x; RIGHT mirrors this to the
                    // left.
                    canvas.translate(centerX + anchorOffset, 0f);
                    break;

                case RIGHT:
                    canvas.translate(-centerX - anchorOffset, 0f);
                    break;
            }

            // The background is drawn before the layout, so the text ends up on top of the box.
            canvas.drawRect(bounds, paint);
            layout.draw(canvas);

            canvas.restore();
        }
    }

}
