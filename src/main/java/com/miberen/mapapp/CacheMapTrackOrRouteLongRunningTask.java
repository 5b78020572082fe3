/*
 * Downloads the tiles of one tile cache along the points of a stored track or route over a zoom
 * range, as a long-running task. The constructor loads the points and the name and builds a
 * TrackTileIterator over them. run sets the progress maximum, computes the points' bounding box
 * and lets the iterator call onTile for each tile. Missing tiles are fetched by a download task
 * that reports back through onTaskComplete or onTaskFailed. onDone records the totals in
 * BulkDownloadDatabase.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;

import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.model.Route2;

import java.io.File;
import java.util.ArrayList;

/**
 * Caches the map tiles along a track (type 0) or a route (type 1).
 */
class CacheMapTrackOrRouteLongRunningTask extends LongRunningTask implements TileDownloadTask.TileTaskListener, TileCoverageCalculator.TileCallback {

    private final int type;
    private final float scale;
    private final boolean forceRedownload = false;

    /**
     * downloadedBytes counts only new tiles, while cachedBytes also includes tiles already on
     * disk; both are in whole blocks.
     */
    private long downloadedBytes, cachedBytes;
    /**
     * processedCount counts saved, existing and failed tiles alike and drives the progress bar.
     */
    private int failedCount, existingCount, savedCount, processedCount;
    private final int minZoom, maxZoom;
    private final long sourceId;
    private final Context appContext;
    private String trackName;
    private final File cacheDir;
    private int blockSize;

    private ArrayList<? extends LocationFix> points;
    private final TileCacheInfo cacheInfo;
    private final int tileSize;
    private BBox bounds;
    private TrackTileIterator tileWalker;

    static final String TAG = CacheMapTrackOrRouteLongRunningTask.class.getName();

    CacheMapTrackOrRouteLongRunningTask(Activity ctx, int type, long cacheInfoId, int minZoom, int maxZoom, float scale, long sourceId) {
        super(ctx);

        // Only 0 and 1 are accepted, and every switch on type below handles just those two.
        if (type != 0 && type != 1) {
            throw new IllegalArgumentException("unsupported type!");
        }

        this.appContext = ctx.getApplicationContext();

        this.type = type;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.scale = scale;
        this.sourceId = sourceId;

        this.cacheDir = AppHelper.getCacheRootDir(appContext);

        this.blockSize = new StatFs(cacheDir.getAbsolutePath()).getBlockSize();

        this.cacheInfo = LayerManager.getInstance(appContext).getInfo(appContext, cacheInfoId);
        this.tileSize = cacheInfo.getTileSize();
        points = loadPoints(appContext, type, sourceId);

        // When loadPoints finds nothing, the task cannot be built.
        if (points == null)
            throw new IllegalStateException("no points for the given track/route!");

        switch (type) {
            case 1:
                this.trackName = RouteStore.getInstance(appContext).getRoute(sourceId).name;
                break;
            case 0:
                this.trackName = TrackDatabase.getInstance(appContext).getTrack(sourceId).name;
                break;
        }

        // The iterator receives the points, the cache's tile size and the scale.
        this.tileWalker = new TrackTileIterator(points, 0, cacheInfo.getTileSize(), scale);

        PendingIntent pi = PendingIntent.getActivity(appContext, 0, new Intent(appContext, CachedMapsFragmentActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
        setContentIntent(pi);
    }

    static ArrayList<? extends LocationFix> loadPoints(Context context, int type, long sourceId) {
        ArrayList<? extends LocationFix> points = null;
        switch (type) {
            case 1:
                points = RouteStore.getInstance(context).getPoints(sourceId);
                break;
            case 0:
                Route2 track = TrackDatabase.getInstance(context).loadTrack(sourceId);
                if (track != null) {
                    ArrayList<Route2.RouteSegment> segments = track.getSegments();
                    // Only the first segment of a track is used. A track with no segments yields
                    // null points.
                    if (segments != null && segments.size() > 0) {
                        points = segments.get(0).getPoints();
                    }
                }
                break;
        }
        return points;
    }

    private void publishProgress() {
        String msg = StringFormatter.getFormattedString(appContext, R.string.blk_prg_msg_0_0_0,
                new Object[]{Integer.toString(savedCount), Integer.toString(existingCount), Integer.toString(failedCount)});
        this.service.updateProgress(this, processedCount, msg);
    }

    @Override
    public String getTitle(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(R.string.cache_map));
        sb.append(" (");
        switch (type) {
            case 0:
                sb.append(ctx.getString(R.string.track));
                break;
            case 1:
                sb.append(ctx.getString(R.string.route));
                break;
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void onTile(final long x, final long y, final int zoomLvl) {
        final int ix = (int) x;
        final int iy = (int) y;

        String fileName = cacheInfo.getTileFileName(ix, iy, zoomLvl);
        File cacheFile = new File(cacheDir, fileName);
        if (cacheFile.exists()) {
            existingCount++;
            processedCount++;

            long fileSize = cacheFile.length();

            // Disk usage is the whole blocks plus one. For example, 5000 bytes with 4096-byte
            // blocks counts 8192.
            int blocksNeeded = (int) (fileSize / blockSize) + 1;

            cachedBytes += blocksNeeded * blockSize;
            publishProgress();
        } else {
            TileRequest tileEntry = new TileRequest(cacheInfo, ix, iy, zoomLvl);
            // When the cache supplies a file validator, the download goes through
            // CachedTileDownloadTask with it; otherwise a plain TileDownloadTask is used. Either
            // way the outcome arrives in onTaskFailed or onTaskComplete.
            FileValidator validator = cacheInfo.getFileValidator(appContext);
            (validator != null ? new CachedTileDownloadTask(tileEntry, cacheDir, validator, this) :
                    new TileDownloadTask(tileEntry, cacheDir, this)).run();
        }
    }

    @Override
    public void onTaskFailed(TileRequest tileEntry) {
        failedCount++;
        processedCount++;
        publishProgress();
    }

    @Override
    public void onTaskComplete(TileRequest entry, int len, int dirsCreated) {
        savedCount++;
        processedCount++;

        int blocksNeeded = (int) (len / blockSize) + 1;
        // Adds one extra block per created directory on top of the rounded tile size. For example,
        // len 5000, dirsCreated 2 and 4096-byte blocks give 8192 + 8192 = 16384.
        int bytesNeeded = (blocksNeeded * blockSize) + (blockSize * dirsCreated);
        downloadedBytes += bytesNeeded;
        cachedBytes = bytesNeeded + cachedBytes;
        publishProgress();
    }

    @Override
    public void onDone() {
        // bounds is set in run before the walk starts. processedCount is stored as the total, so
        // the record holds only the tiles the walk reached.
        BulkDownloadDatabase.getInstance(appContext).insertDownload(appContext, trackName, cacheInfo, bounds,
                type == 1 ? "route_min" : "track_min", sourceId, minZoom, maxZoom, scale,
                processedCount, savedCount, existingCount, failedCount, cachedBytes);

        // The message is the success text in every case; only the flag reflects whether an error
        // was recorded.
        service.finishTask(this, R.string.op_finished_successfully, error == null);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        long totalCount = tileWalker.countTiles(minZoom, maxZoom);

        // The long tile count is narrowed to int for the progress maximum.
        service.setMaxProgress(this, (int) totalCount);

        // Computed before the walk so that onDone can store the covered area.
        bounds = BBox.boundsOfLocations(points);

        tileWalker.forEachTile(minZoom, maxZoom, this);
    }
}
