/*
 * Draws a measured view into a new ARGB_8888 bitmap. A ScrollView is drawn at its full content
 * height. The background comes from the view, opaque white, or a given colour.
 */
package com.miberen.mapapp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ScrollView;

public class ViewBitmaps {

    public static Bitmap captureView(View view, boolean usePseudoTransparentBackground, int pseudoTransparentBackgroundColor) {
        int h = view.getMeasuredHeight();
        if (view instanceof ScrollView) {
            ScrollView sv = (ScrollView) view;
            // The bottom of the first child gives the full scrolled content height. The fading
            // edge is turned off so it is not painted into the bitmap, and it is turned back on
            // after drawing.
            h = sv.getChildAt(0).getBottom();
            sv.setVerticalFadingEdgeEnabled(false);
        }
        // Uses the measured size, so the view must have been measured.
        Bitmap ret = Bitmap.createBitmap(view.getMeasuredWidth(), h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(ret);
        if (!usePseudoTransparentBackground) {
            Drawable bgDrawable = view.getBackground();
            // Views without a background drawable get an opaque white fill before being drawn.
            if (bgDrawable != null)
                bgDrawable.draw(c);
            else
                c.drawColor(0xffffffff);
        }else {
            c.drawColor(pseudoTransparentBackgroundColor);
        }
        view.draw(c);
        if (view instanceof ScrollView) {
            ScrollView sv = (ScrollView) view;
            sv.setVerticalFadingEdgeEnabled(true);
        }

        return ret;
    }

}
