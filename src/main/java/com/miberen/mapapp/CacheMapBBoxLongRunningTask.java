/*
 * Runs as a long-running task that downloads every tile of a tile cache covering a bounding box
 * across a zoom range. run counts the tiles to set the progress maximum, then walks them with
 * TileCoverageCalculator. Tiles already on disk are counted as existing; the others are fetched by
 * a TileDownloadTask that reports back through onTaskComplete or onTaskFailed. Network loss or a
 * worse connection sets cancelled, which the walker polls through isCancelled. When the walk ends,
 * onDone stores the counters in BulkDownloadDatabase and finishes the task with a result message.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.StatFs;

import com.miberen.mapapp.lrt.CurrentState;
import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

import java.io.File;

class CacheMapBBoxLongRunningTask extends LongRunningTask implements TileDownloadTask.TileTaskListener, ConnectivityReceiver.NetworkChangeListener {

    public static class CacheMapBBoxState extends CurrentState {
    }

    private ConnectivityReceiver connectivityReceiver;

    private String stopMessage;

    /**
     * The tile callback and the download listener share these counters. savedBytes counts both
     * downloaded and already cached tiles in whole disk blocks.
     */
    private long totalTiles;
    private long lastProgressTime;
    private boolean forceRedownload = false;
    private CacheMapBBoxState state = new CacheMapBBoxState();
    private long savedCount, existingCount, failedCount;
    private long savedBytes;

    private final BBox bounds;
    private final int minZoom, maxZoom;
    private final long parentId;
    private final float scale;
    private final TileCacheInfo cacheInfo;
    private final Context appContext;
    private final File cacheDir;
    private final int blockSize;

    static final String TAG = CacheMapBBoxLongRunningTask.class.getName();

    CacheMapBBoxLongRunningTask(Activity ctx, TileCacheInfo cacheInfo, BBox bounds, int minZoom, int maxZoom, float scale, long parentId) {
        super(ctx);

        this.cacheInfo = cacheInfo;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.scale = scale;
        this.parentId = parentId;
        this.appContext = ctx.getApplicationContext();
        this.cacheDir = AppHelper.getCacheRootDir(appContext);
        // Block size of the file system holding the cache, used to turn file lengths into disk
        // usage.
        this.blockSize = new StatFs(cacheDir.getAbsolutePath()).getBlockSize();

        // Tapping the task's notification opens the list of cached maps.
        PendingIntent pi = PendingIntent.getActivity(appContext, 0, new Intent(appContext, CachedMapsFragmentActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
        setContentIntent(pi);
        // Created with this task as the listener, and unregistered in run's finally block.
        this.connectivityReceiver = new ConnectivityReceiver(ctx, this);
    }

    /**
     * Round the file size given to the next size that corresponds to a full block on disk.
     *
     * @param fileSize the size obtained from the file system.
     * @return the "disk" size needed to store the given file.
     */
    private long roundToBlockSize(long fileSize) {
        // Adds one block to the count of whole blocks. For example, 5000 bytes with 4096-byte
        // blocks gives 1 + 1 = 2 blocks, or 8192 bytes.
        int blocksNeeded = (int) (fileSize / blockSize) + 1;
        return blocksNeeded * blockSize;
    }

    @Override
    public String getTitle(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(R.string.caching_map));
        sb.append(" ");
        sb.append(cacheInfo.getTitle(ctx));
        return sb.toString();
    }

    @Override
    public void onConnectionWorsened(NetworkInfo netInfo) {
        stopMessage = appContext.getString(R.string.stopped_due_to_network_change);
        // A worse connection and loss both cancel with the same message. The tile iterator
        // notices through isCancelled.
        cancelled = true;
    }

    @Override
    public void onTaskFailed(TileRequest entry) {
        failedCount++;
    }

    @Override
    public void onTaskComplete(TileRequest entry, int fileSize, int dirsCreated) {
        savedCount++;
        savedBytes += roundToBlockSize(fileSize);
    }

    @Override
    public void onConnectionLost() {
        stopMessage = appContext.getString(R.string.stopped_due_to_network_change);
        // Sets the same stop message as a worse connection, so onDone stores it instead of the
        // generic cancel text.
        cancelled = true;
    }

    @Override
    public void onConnectionImproved(NetworkInfo netInfo) {
    }

    @Override
    public void run() {
        try {
            running = true;

            final TileCoverageCalculator iter = new TileCoverageCalculator();
            totalTiles = iter.countTiles(bounds, minZoom, maxZoom, cacheInfo.getTileSize());
            state.setMax(totalTiles);
            service.setMaxProgress(this, totalTiles);

            long startTime = System.currentTimeMillis();
            iter.forEachTile(bounds, minZoom, maxZoom, cacheInfo.getTileSize(), new TileCoverageCalculator.TileCallback() {

                @Override
                public void onTile(long x, long y, int zoom) {
                    // Tile numbers are narrowed to int for the file name and the request.
                    int ix = (int) x;
                    int iy = (int) y;

                    String fileName = cacheInfo.getTileFileName(ix, iy, zoom);
                    if (fileName != null) {
                        File cacheFile = new File(cacheDir, fileName);

                        // An existing file is not fetched again unless forceRedownload is set, and
                        // its size still counts toward savedBytes.
                        if (cacheFile.exists() && !forceRedownload) {
                            existingCount++;
                            savedBytes += roundToBlockSize(cacheFile.length());
                        } else {
                            TileRequest tileEntry = new TileRequest(cacheInfo, ix, iy, zoom);
                            TileDownloadTask task = new TileDownloadTask(tileEntry, cacheDir, CacheMapBBoxLongRunningTask.this);
                            // run is called directly on the download task rather than handed to an
                            // executor.
                            task.run();
                        }

                        long now = System.currentTimeMillis();
                        // Progress updates at most once per second. Because lastProgressTime
                        // starts at 0, the first tile reports at once. Failed tiles are left out
                        // of the processed count, so the bar stops short of the maximum when
                        // downloads fail.
                        if (now - lastProgressTime >= 1000) {
                            CharSequence msg = StringFormatter.getHtmlString(appContext, R.string.blk_prg_msg_0_0_0,
                                    new Object[]{Long.toString(savedCount), Long.toString(existingCount), Long.toString(failedCount)});
                            long processed = savedCount + existingCount;
                            service.updateProgress(CacheMapBBoxLongRunningTask.this, processed, msg);
                            lastProgressTime = now;
                        }
                    }
                }

                @Override
                public boolean isCancelled() {
                    return cancelled;
                }

                @Override
                public void onDone() {
                    running = false;

                    BulkDownloadDatabase dba = BulkDownloadDatabase.getInstance(appContext);
                    CoordFormatter cf = CoordFormatterFactory.createFormatter(appContext);
                    AGeoPoint center = new AGeoPoint();
                    bounds.getCenter(center);
                    String locationName = cf.formatLatLon(center.getLatitude(), center.getLongitude());
                    // A network stop message set earlier is kept. Otherwise a cancel gets the
                    // generic text, and a normal finish leaves it null.
                    if (stopMessage == null) {
                        stopMessage = cancelled ? appContext.getString(R.string.op_cancelled) : null;
                    }

                    // A parentId of -1 creates a new download record; any other value updates the
                    // record with that id.
                    if (parentId == -1) {
                        dba.insertBboxDownload(appContext, locationName, stopMessage,
                                cacheInfo, bounds, minZoom, maxZoom, scale, totalTiles, savedCount, existingCount, failedCount, savedBytes);
                    } else {
                        dba.updateDownload(appContext, parentId, stopMessage, cacheInfo,
                                minZoom, maxZoom, totalTiles, savedCount, existingCount, failedCount, savedBytes);
                    }

                    // Success needs every tile saved or already present. For example, 100 tiles
                    // with 90 saved, 8 existing and 2 failed finishes with errors. A cancel picks
                    // the cancelled message ahead of both outcomes.
                    boolean successful = totalTiles == savedCount + existingCount;

                    int msgID = cancelled ? R.string.op_cancelled :
                            successful ? R.string.op_finished_successfully :
                                    R.string.op_finished_with_errors;

                    service.finishTask(CacheMapBBoxLongRunningTask.this, msgID, successful);
                }
            });
        } finally {
            // Runs even if counting or walking throws, so the receiver is released whenever run
            // exits.
            if (connectivityReceiver != null) {
                connectivityReceiver.unregister();
            }
            running = false;
        }
    }
}
