/*
 * Loads a tile bitmap from the file the loader already holds for a request and reports the outcome
 * to a listener. TileLoader.enqueue calls processTile to hand over the loader and listener before
 * running the task on its executor, so run depends on that order. A decoded bitmap goes into the
 * loader's memory cache, and the request's loading mark is cleared at the end whether decoding
 * worked or not.
 */
package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class CachedTileTask extends TileProcessor {

    final TileRequest request;

    TileLoader loader;
    IndexedItemListener listener;

    CachedTileTask(TileRequest request) {
        this.request = request;
    }

    @Override
    void processTile(TileLoader loader, IndexedItemListener callback) {
        this.loader = loader;
        listener = callback;
    }

    @Override
    public void run() {
        File existingFile = loader.fileFor(request);
        if (existingFile != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(existingFile);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                // A file that cannot be decoded is deleted so later lookups stop finding it; the
                // listener is still told state 1.
                if (bitmap == null) {
                    existingFile.delete();
                    AppLog.logInfo("Deleted corrupted tile " + existingFile.getAbsolutePath());
                } else {
                    loader.storeBitmap(request, bitmap);
                }
                loader.notifyListener(listener, 1, request);
            } catch (FileNotFoundException e) {
                // just for to be save
                AppLog.logException(e);
                loader.notifyListener(listener, 2, request);
            } catch (OutOfMemoryError ome) {
                AppLog.logException(ome);
                // notifyFailure empties the whole bitmap cache to free memory before reporting
                // state 2.
                loader.notifyFailure(listener, request);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        AppLog.logException(e);
                    }
                }
                // Clearing the key here lets TileLoader.enqueue accept the same relative path
                // again.
                loader.removeLoading(request);
            }
        }
    }
}
