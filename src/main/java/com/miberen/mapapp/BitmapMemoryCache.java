package com.miberen.mapapp;

import android.graphics.Bitmap;

/**
 * Dedicated cache for bitmaps.
 */
class BitmapMemoryCache implements BitmapSink {

    private final BitmapLruCache cache;

    BitmapMemoryCache(int cacheSize) {
        // Holds twice the requested size, e.g. 10 gives a capacity of 20.
        cache = new BitmapLruCache(cacheSize * 2);
    }

    /**
     * Try to get the bitmap for the given key.
     *
     * @param key The key the bitmap was stored under.
     * @return The bitmap from cache or <code>null</code> if not in cache.
     */
    Bitmap getBitmap(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    @Override
    public void clear() {
        synchronized (cache) {
            // Recycles every cached bitmap, so callers must not draw a bitmap they got from here
            // after clear.
            for (Bitmap bmp : cache.values()) {
                if (null != bmp)
                    bmp.recycle();
            }
            cache.clear();
            // Only a hint to the VM to reclaim the freed memory now.
            System.gc();
        }
    }

    @Override
    public void put(String key, Bitmap value) {
        // A null key or bitmap is ignored silently.
        if (key != null && value != null) {
            synchronized (cache) {
                cache.put(key, value);
            }
        }
    }
}
