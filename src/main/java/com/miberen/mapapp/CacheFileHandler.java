package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

/**
 * Cache file handler.
 */
abstract class CacheFileHandler {

    /**
     * Handle the given file.
     */
    abstract void handleFile(Context context, File cacheFile);
}
