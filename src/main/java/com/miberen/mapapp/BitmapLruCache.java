package com.miberen.mapapp;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An {@link LinkedHashMap} with fixed capacity used as a LRU cache. After it is full, the next oldest element in
 * the cache is dropped (and the bitmap is recycled) if something new is going to be inserted.
 *
 * @see #removeEldestEntry(Map.Entry)
 */
class BitmapLruCache extends LinkedHashMap<String, Bitmap> {
    private final int maxEntries;

    BitmapLruCache(int maxEntries) {
        // Access order set to true makes reads move an entry to the end, so the eldest entry is
        // the least recently used one.
        super(maxEntries, 1.0f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    public synchronized boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        // Checked after each insert, so at most one entry is dropped. Its bitmap is recycled, so
        // it must not be used after it has been evicted.
        boolean result = size() > maxEntries;
        if (result) {
            Bitmap bitmap = eldest.getValue();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

        }
        return result;
    }

}
