/*
 * Decodes a tile bitmap from a file fixed when the task is built, stores it in the loader's cache
 * and reports to the listener; processTile must run first so that loader and listener are set.
 */
package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class FileTileTask extends TileProcessor {

    final TileRequest request;
    private final File file;

    TileLoader loader;
    IndexedItemListener listener;

    FileTileTask(TileRequest request, File file) {
        this.request = request;
        this.file = file;
    }

    @Override
    void processTile(TileLoader loader, IndexedItemListener callback) {
        this.loader = loader;
        listener = callback;
    }

    @Override
    public void run() {
        if (file != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                // Unlike the cached-file task, an undecodable file is left in place; only the
                // cache store is skipped, and state 1 is still reported.
                if (bitmap != null) {
                    loader.storeBitmap(request, bitmap);
                }

                loader.notifyListener(listener, 1, request);
            } catch (FileNotFoundException e) {
                // just for to be save
                AppLog.logException(e);
                loader.notifyListener(listener, 2, request);
            } catch (OutOfMemoryError ome) {
                AppLog.logException(ome);
                // On out-of-memory the loader clears all cached bitmaps and reports state 2, the
                // same state as a missing file.
                loader.notifyFailure(listener, request);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        AppLog.logException(e);
                    }
                }
                // Runs after every outcome so the same tile path can be enqueued again.
                loader.removeLoading(request);
            }
        }
    }
}
