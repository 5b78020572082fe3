/*
 * Shows one line of text in a rounded, translucent box at the top right of the map. setText only
 * stores the string; drawContent measures it on each draw and sizes the box to fit, and nothing is
 * drawn while the text is null.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.miberen.mapapp.MapView;
import de.miberen.tilemapview.TilemapViewResources;

public class TextOverlay extends BaseOverlay {

    final Context context;
    private final Paint backgroundPaint;
    private String text;
    private final Paint textPaint;

    /**
     * Constructor.
     *
     * @param ctx
     */
    public TextOverlay(Context ctx) {
        context = ctx.getApplicationContext();
        textPaint = new Paint();
        textPaint.setColor(0xff333333);
        textPaint.setTextSize(ctx.getResources().getDimension(TilemapViewResources.DimenIds.overlay_text_size_small));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0x88888888);
        backgroundPaint.setStrokeWidth(2);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void drawContent(Canvas c, MapView mapView, Matrix m1) {
        if (text != null) {
            // The map width is the right edge for both the box and the right-aligned text.
            final int width = mapView.getWidth();
            int yPos = mapView.getTop();
            final float textWidth = textPaint.measureText(text);
            // The box spans from 8 pixels left of the text width to the map's right edge and is
            // one text size tall; for example, text 100 pixels wide on a 500 pixel map gives a
            // left edge of 392 and a right edge of 500.
            final RectF r = new RectF(width - ((int) textWidth) - 8, yPos + 4, width, yPos + 4 + textPaint.getTextSize());
            // A negative inset grows the box by 1 pixel at the top and at the bottom.
            r.inset(0, -1);
            c.drawRoundRect(r, 4, 4, backgroundPaint);
            // With right alignment the text ends 4 pixels from the edge, and its baseline sits on
            // the box's bottom as it was before the inset.
            c.drawText(text, width - 4, yPos + 4 + textPaint.getTextSize(), textPaint);
        }
    }

    /**
     * Set the text to be displayed.
     *
     * @param text
     */
    public final void setText(String text) {
        this.text = text;
    }
}
