/*
 * Coordinates background tile loading: enqueue asks the request's cache info for a task, hands it
 * this loader and the listener, and runs it on a two-thread pool. Tasks call back into
 * storeBitmap, notifyListener or notifyFailure and finally removeLoading. The loadingKeys set,
 * guarded by its own lock, keeps at most one load per relative path in flight.
 */
package com.miberen.mapapp;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileLoader {

    private final ExecutorService executor;
    private final BitmapSink bitmapCache;

    private HashSet<String> loadingKeys = new HashSet<>();
    private HashMap<String, HashSet<TileRequest>> waitingRequests = new HashMap<>();

    private final File cacheDir;
    private final File altDir;

    TileLoader(BitmapSink bitmapCache, File cacheDir, File altDir) {
        this.bitmapCache = bitmapCache;
        this.executor = Executors.newFixedThreadPool(2);
        this.cacheDir = cacheDir;
        this.altDir = altDir;
    }

    void notifyListener(IndexedItemListener callback, int state, TileRequest request) {
        callback.onItemChanged(state, request);
    }

    void notifyFailure(IndexedItemListener callback, TileRequest request) {
        bitmapCache.clear();
        // Clearing the whole cache frees bitmap memory after an out-of-memory error before failure
        // state 2 is sent.
        callback.onItemChanged(2, request);
    }

    void storeBitmap(TileRequest request, Bitmap bitmap) {
        bitmapCache.put(request.relativePath, bitmap);
    }

    final void enqueue(TileRequest req, IndexedItemListener callback) {
        boolean added;
        synchronized (loadingKeys) {
            // add returns false when the path is already loading, so a second request for the same
            // tile is dropped rather than queued.
            added = loadingKeys.add(req.relativePath);
        }
        if (added) {
            TileProcessor action = req.cacheInfo.createTileTask(req);
            if (action != null) {
                action.processTile(this, callback);
                executor.execute(action);
            }
        }
    }

    public final boolean isCached(TileRequest request) {
        File dir = getTargetDir(request);
        return request.isCached(dir);
    }

    void removeLoading(TileRequest request) {
        synchronized (loadingKeys) {
            loadingKeys.remove(request.relativePath);
        }
    }

    File fileFor(TileRequest request) {
        File targetDir = getTargetDir(request);
        return request.findExistingFile(targetDir);
    }

    File getTargetDir(TileRequest request) {
        // Layers that use the external directory read from altDir and all others from cacheDir;
        // isCached and fileFor both go through here, so they agree on the location.
        return request.cacheInfo.usesExternalDir() ? altDir : cacheDir;
    }
}
