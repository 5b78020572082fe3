package com.miberen.mapapp;

import android.graphics.Bitmap;

/**
 * A sink for bitmaps stored by key.
 */
public interface BitmapSink {

    /**
     * Put a bitmap by key.
     * @param key The key.
     * @param tile The bitmap.
     */
    void put(String key, Bitmap tile);

    /**
     * Clear the sink.
     */
    void clear();
}
