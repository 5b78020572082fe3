/*
 * Extends ImageView to report its first usable size to a ViewportListener as a zero pan. It also
 * frees its bitmap's memory when it is removed from the window.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that recycles its bitmap when it leaves the window, and tells its listener
 * (through onPan(0, 0)) once it has a size to draw into.
 */
public class ImageViewWRecycle extends ImageView {

    private ViewportListener listener;

    public ImageViewWRecycle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(ViewportListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change to zero width or height, such as before layout, is not reported.
        if (listener != null && w > 0 && h > 0) listener.onPan(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            // The drawable is detached before recycling, so the view never draws a recycled
            // bitmap.
            setImageDrawable(null);
            ((BitmapDrawable) d).getBitmap().recycle();
        }
    }
}
