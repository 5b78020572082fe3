/*
 * start walks every tile of the bounding box over the zoom range on a new thread, with
 * TileCoverageCalculator driving the loop. Tiles whose cache file exists are counted as skipped.
 * The others are fetched one after another by running a TileDownloadTask inline, which reports
 * through onTaskComplete or onTaskFailed. The volatile counters and flags are updated by that walk
 * and read by the caller for progress. stop only sets a flag that the calculator reads through
 * isCancelled.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.BBox;

import java.io.File;

/**
 * Downloads the tiles of a bounding box for a zoom range on its own thread (the foreground download
 * of BulkDownloadFragment). Tiles already in the cache folder are skipped. The counters are read by
 * the caller while the download runs.
 */
class TileDownloader implements TileDownloadTask.TileTaskListener {

    /**
     * Receives the status of the tiles of a download.
     */
    interface TileDownloadListener {
        void onRangeComputed(int zoom, int originX, int originY, int endX, int endY);

        void onTileQueued(int x, int y, int zoom);

        void onTileExists(int x, int y, int zoom);

        void onTileFailed(int x, int y, int zoom);
    }

    private final TileCacheInfo tileCacheInfo;
    private final BBox bbox;
    private final File cacheRoot;

    volatile boolean started;
    /**
     * running becomes false only when the calculator calls onDone. stopped is never cleared in
     * this class.
     */
    private volatile boolean running, stopped;

    /**
     * Updated during the tile walk and read by the caller while the download runs.
     */
    volatile int downloadedCount, skippedCount, failedCount, processedCount;
    volatile long bytesDownloaded;
    /**
     * Bytes of the downloaded and existing tiles.
     */
    volatile long resultInfo;

    TileDownloader(Context ctx, TileCacheInfo tileCacheInfo, BBox bbox, File cacheRoot) {
        this.tileCacheInfo = tileCacheInfo;
        this.bbox = bbox;
        this.cacheRoot = cacheRoot;
    }

    long countTiles(int zoomStart, int zoomEnd) {
        // Uses the same calculator and tile size as start, so the count covers the same tiles that
        // start visits.
        return new TileCoverageCalculator().countTiles(bbox, zoomStart, zoomEnd, tileCacheInfo.getTileSize());
    }

    void start(final int zoomStart, final int zoomEnd) {
        // Both flags are set before the thread starts, so isRunning is already true when start
        // returns.
        started = true;
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                new TileCoverageCalculator().forEachTile(bbox, zoomStart, zoomEnd, tileCacheInfo.getTileSize(),
                        new TileCoverageCalculator.TileCallback() {
                            @Override
                            public void onTile(long x, long y, int z) {
                                // The long tile indices are narrowed to int for the file name and
                                // for the request.
                                File f = new File(cacheRoot, tileCacheInfo.getTileFileName((int) x, (int) y, z));
                                if (f.exists()) {
                                    skippedCount++;
                                    // Existing tiles add their file size to resultInfo but not to
                                    // bytesDownloaded.
                                    resultInfo += f.length();
                                } else {
                                    new TileDownloadTask(new TileRequest(tileCacheInfo, (int) x, (int) y, z), cacheRoot,
                                            TileDownloader.this).run();
                                }
                                // Counted for every tile visited, whether it was skipped or handed
                                // to a download task.
                                processedCount++;
                            }

                            @Override
                            public void onDone() {
                                running = false;
                            }

                            @Override
                            public boolean isCancelled() {
                                return stopped;
                            }
                        });
            }
        }).start();
    }

    void stop() {
        stopped = true;
    }

    boolean isRunning() {
        return running;
    }

    @Override
    public void onTaskComplete(TileRequest tile, int size, int created) {
        downloadedCount++;
        bytesDownloaded += size;
        resultInfo += size;
    }

    @Override
    public void onTaskFailed(TileRequest tile) {
        failedCount++;
    }
}
