/*
 * Renders part of a map into a square offscreen bitmap and shows it in an ImageView. drawTo
 * creates the bitmap lazily, passes the location marker and scale bar overlay classes to the map
 * view's drawBitmapAt at the given offset, then sets the bitmap on the image view; recycleBitmap
 * frees it so the next drawTo makes a new one.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.overlay.LocationMarkerOverlay;
import com.miberen.mapapp.overlay.ScaleBarOverlay;

import java.util.ArrayList;

/**
 * An Overlay that renders on a Bitmap and attaches the latter to an ImageView.
 */
abstract class MapBitmapOverlay extends BaseOverlay {

    private static final ArrayList<Class<? extends BaseOverlay>> overlayClasses = new ArrayList<>();
    static {
        //only pick some overlays
        overlayClasses.add(LocationMarkerOverlay.class);
        overlayClasses.add(ScaleBarOverlay.class);
    }

    private ImageView imageView;
    private Bitmap bitmap;
    private int bitmapWidth;
    private int bitmapHeight;

    Context context;
    private boolean imageVisible;

    /**
     * Constructor to be called with the ImageView where the bitmap should be attached to.
     */
    public MapBitmapOverlay(Context ctx, ImageView imageView) {
        this.context = ctx;
        this.imageView = imageView;
        // Width and height both come from the dip96 dimension, so the bitmap is square in pixels.
        bitmapHeight = ctx.getResources().getDimensionPixelSize(R.dimen.dip96);
        bitmapWidth = bitmapHeight;
    }

    void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    void drawTo(MapView mapView, int left, int top) {
        // Without an image view nothing is drawn and no bitmap is allocated.
        if (imageView == null)
            return;

        if (bitmap == null)
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        mapView.drawBitmapAt(bitmap, left, top, mapView.getBaseScale(), overlayClasses);
        imageView.setImageBitmap(bitmap);
    }

    void setImageVisible(boolean visible) {
        // With no image view the visibility flag stays unchanged.
        if (imageView == null)
            return;

        this.imageVisible = visible;
        imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
