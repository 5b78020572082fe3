/*
 * Fetches one tile through the FileValidator that the request's cache info supplies, writing into
 * cacheFile. A true result reports status 3, and a false result or any exception reports status 4,
 * through the DiskTileCache; both reports are skipped once cancelled is set. The finally block
 * clears the request's pending entry in every case.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;

import java.io.File;

class DownloadTask extends CancelableRunnable {

    final TileRequest request;

    private final DiskTileCache cache;
    private final File cacheFile;
    private final IndexedItemListener callback;

    private final FileValidator downloader;

    DownloadTask(Context ctx, DiskTileCache cache, TileRequest request, File cacheFile,
                 IndexedItemListener callback) {
        this.cache = cache;
        this.downloader = request.cacheInfo.getFileValidator(ctx);
        this.request = request;
        this.cacheFile = cacheFile;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {

            boolean result = downloader.accept(request.x, request.y, request.zoom, cacheFile);

            if (!cancelled)
                if (result)
                    cache.reportStatus(callback, 3, request);
                else
                    cache.reportStatus(callback, 4, request);

        } catch (Exception e) {
            AppLog.logException(e);
            if (!cancelled)
                cache.reportStatus(callback, 4, request);
        } finally {
            cache.removePending(request);
        }
    }
}
