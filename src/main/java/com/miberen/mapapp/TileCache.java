package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;

import com.miberen.mapapp.util.AppLog;

import java.io.File;

/**
 * Implements the memory cache and the loaders for the tiles.
 * Tiles missing from the memory cache are loaded from a local
 * source or, when {@code offline} is set to {@code false},
 * from the tile server.
 */
public class TileCache {

    private final File cacheDir;
    private final File tileDir;

    private final TileLoader primaryCache;
    private DiskTileCache secondaryCache;

    final BitmapMemoryCache memoryCache;

    private boolean usingSecondaryCache;
    private final IndexedItemListener listener;
    private final TileDownloadManager networkLoader;
    private final Context appContext;

    private boolean offline;
    private final int maxConnections;

    /**
     * Creates a new tile memory cache with the given size and
     * the tile loader which will load the tiles either from a local
     * or a remote source.
     *
     * @param context        The app context.
     * @param cacheSize      The number of tiles to cache.
     * @param cacheDir       The private cache directory.
     * @param tileDir        The external root folder of local tile repositories.
     * @param itemLoadedLstr The listener to notify.
     */
    TileCache(Context context, int cacheSize, File cacheDir, File tileDir, IndexedItemListener itemLoadedLstr) {
        this.appContext = context.getApplicationContext();

        memoryCache = new BitmapMemoryCache(cacheSize);
        this.primaryCache = new TileLoader(memoryCache, cacheDir, tileDir);

        // Network and disk loaders get three connections per cached tile, e.g. a 20-tile cache
        // allows 60.
        maxConnections = cacheSize * 3;
        networkLoader = new TileDownloadManager(context, cacheDir, tileDir, maxConnections);

        this.listener = itemLoadedLstr;

        this.cacheDir = cacheDir;
        this.tileDir = tileDir;
    }

    /**
     * Source order: tiles already cached go to the primary loader, then a local source goes to the
     * disk cache, and the network is used last, only when online and the request has a path.
     * Offline without a local source, nothing is loaded. usingSecondaryCache records the source of
     * the last request, and stop, cancel and pending count use it.
     */
    private void fetchTile(TileRequest request) {
        try {
            if (primaryCache.isCached(request)) {
                primaryCache.enqueue(request, listener);
            } else {
                if (request.cacheInfo.getFileValidator(appContext) != null) {
                    getSecondaryCache().load(request, listener);
                    usingSecondaryCache = true;
                } else {
                    if (!offline && request.getRemoteUrl() != null) {
                        networkLoader.enqueue(request, listener);
                        usingSecondaryCache = false;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Created lazily, on first use of a local source or a range update.
     */
    private DiskTileCache getSecondaryCache() {
        if (secondaryCache == null) {
            secondaryCache = new DiskTileCache(appContext, cacheDir, tileDir, maxConnections);
        }
        return secondaryCache;
    }

    Bitmap getBitmap(TileRequest request) {
        // Returns null on a memory miss; the load runs asynchronously and the listener is told
        // when the tile arrives.
        Bitmap result = memoryCache.getBitmap(request.relativePath);
        if (result == null) {
            fetchTile(request);
        }

        return result;
    }

    final synchronized void stopLoading() {
        // Only the loader of the last used source is stopped. usingSecondaryCache is set only
        // after getSecondaryCache has created the instance, so it is non-null here.
        if (!usingSecondaryCache) {
            networkLoader.cancelAll(false);
        } else {
            secondaryCache.clearAndReset(false);
        }
    }

    void onTileRangeChanged(int left, int top, int zoomLevel) {
        networkLoader.update(left, top, zoomLevel);
        getSecondaryCache().update(left, top, zoomLevel);
    }

    final synchronized void cancelLoading(boolean removeFromQueue) {
        if (!usingSecondaryCache) {
            networkLoader.cancelAll(removeFromQueue);
        } else {
            secondaryCache.clearAndReset(removeFromQueue);
        }
    }

    final synchronized void clearMemory() {
        memoryCache.clear();
    }

    /**
     * Enable/disable the tile loader's offline mode. What this does
     * depends on the tile loader's implementation. For the current default
     * loader it stops the loader from fetching the tiles from the internet
     * that are not locally available.
     *
     * @param offline {@code true} to set the loader to offline mode.
     */
    final synchronized void setOffline(boolean offline) {
        // A repeated value is a no-op. Going offline stops network loads only; local loads
        // continue.
        if (this.offline != offline) {
            if (offline) {
                if (!usingSecondaryCache) {
                    stopLoading();
                }
            }
            this.offline = offline;
        }
    }

    /**
     * Shut down the loaders and clear the memory cache.
     */
    final synchronized void reset() {
        networkLoader.shutdown();
        if (secondaryCache != null)
            secondaryCache.shutdown();
        memoryCache.clear();
    }

    final int getPendingCount() {
        // Counts only the queue of the last used source.
        return usingSecondaryCache ? secondaryCache.size() : networkLoader.pendingCount();
    }

    void resumeLoading() {
        networkLoader.reset();
        getSecondaryCache().reset();
    }
}
