package com.miberen.mapapp;

import java.io.File;

import com.miberen.mapapp.util.AppLog;

/**
 * Task that has the same base structure as the TileDownloadTask.
 * Instead of downloading, it checks the already cached tile file with a validator.
 *
 */
class CachedTileDownloadTask extends TileDownloadTask {

    private final FileValidator validator;

    CachedTileDownloadTask(TileRequest request, File cacheDir, FileValidator validator, TileTaskListener listener) {
        super(request, cacheDir, listener);
        this.validator = validator;
    }

    /**
     * Tests the cached file and then calls the listener with either valid or not-valid state.
     */
    @Override
    public void run() {
        // Validates the existing cache file instead of downloading. dirsCreated stays 0 because no
        // directories are made, and the size is the file length cast to int. A cancelled task
        // never calls the listener.
        try {
            final File f = request.resolveFile(cacheDir);
            if (!validator.accept(request.x, request.y, request.zoom, f)) {
                if (!cancelled)
                    listener.onTaskFailed(request);
            } else {
                if (!cancelled)
                    listener.onTaskComplete(request, (int) f.length(), dirsCreated);
            }
        } catch (Exception e) {
            AppLog.logException(e);

            if (!cancelled)
                listener.onTaskFailed(request);
        }
    }
}
