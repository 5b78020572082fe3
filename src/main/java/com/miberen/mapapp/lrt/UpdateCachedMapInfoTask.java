/*
 * Recomputes the cache statistics for each given bulk download record. For every tile in the
 * record's bounding box and zoom range, it checks whether the tile file exists under the cache
 * root, counts existing and missing tiles, and adds up their sizes rounded up to whole file-system
 * blocks. When the walk ends, the record is updated with these figures, or deleted if no tile was
 * found. Ids with no record or no cache info are logged and skipped.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;

import com.miberen.mapapp.AppHelper;
import com.miberen.mapapp.BulkDownloadDatabase;
import com.miberen.mapapp.R;
import com.miberen.mapapp.TileCacheInfo;
import com.miberen.mapapp.TileCoverageCalculator;
import com.miberen.mapapp.util.AppLog;

import java.io.File;

/**
 * Long running task to update the cached maps info
 *
 */
public class UpdateCachedMapInfoTask extends LongRunningTask {

    private final long[] ids;
    private final BulkDownloadDatabase cacheManager;
    private final Context context;

    public UpdateCachedMapInfoTask(Activity activity, long... ids) {
        super(activity);
        context = activity.getApplicationContext();
        this.ids = ids;
        cacheManager = BulkDownloadDatabase.getInstance(context);
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.updating);
    }

    @Override
    public void run() {
        File cacheRoot = AppHelper.getCacheRootDir(context);
        String cacheRootAbsPath = cacheRoot.getAbsolutePath();
        StatFs sfs = new StatFs(cacheRootAbsPath);
        // Block size of the file system that holds the cache root, used to round each tile's size
        // up to whole blocks.
        final int blockSize = sfs.getBlockSize();

        for (long id : ids) {
            final BulkDownloadDatabase.BulkDownloadInfo blkInfo = cacheManager.getById(id);
            if (blkInfo == null) {
                AppLog.logInfo("blkInfo is null!");
                continue;
            }
            final TileCacheInfo tcInfo = cacheManager.getCacheInfo(context, blkInfo);
            if (tcInfo == null) {
                AppLog.logInfo("tcInfo is null!");
                continue;
            }

            TileCoverageCalculator tcc = new TileCoverageCalculator();
            // Expected number of tiles for the record, stored with it as an int.
            final long tileCount = tcc.countTiles(blkInfo.bbox, blkInfo.fromZoom, blkInfo.toZoom, blkInfo.tileSize);

            tcc.forEachTile(blkInfo.bbox, blkInfo.fromZoom, blkInfo.toZoom, blkInfo.tileSize, new TileCoverageCalculator.TileCallback() {

                // These counters are fresh for each record, because a new callback object is
                // created for every id.
                long totalSize;
                int existingTiles, missingTiles;

                @Override
                public void onTile(long x, long y, int zoomLevel) {
                    String fileName = tcInfo.getTileFileName((int) x, (int) y, zoomLevel);
                    File tileFile = new File(cacheRoot, fileName);
                    if (tileFile.exists()) {
                        existingTiles++;
                        // For example, with 4096-byte blocks a 5000-byte tile gives 5000 / 4096 =
                        // 1, plus 1, so 2 blocks and 8192 bytes added; an empty file still counts
                        // as one block.
                        int addBlocks = (int) (tileFile.length() / blockSize) + 1; // one block has at least one byte in any case...
                        totalSize += (addBlocks * blockSize);
                    } else {
                        missingTiles++;
                    }
                }

                @Override
                public void onDone() {
                    // At least one tile on disk means the record is updated with the counts and
                    // total size; with no tiles found, the record is deleted.
                    if (existingTiles > 0) {
                        cacheManager.updateDownload(context, blkInfo.id, "", tcInfo, blkInfo.fromZoom, blkInfo.toZoom, (int) tileCount, 0L, existingTiles, missingTiles, totalSize);
                    } else {
                        cacheManager.delete(blkInfo.id);

                    }
                }

                @Override
                public boolean isCancelled() {
                    // Passes the task's cancelled flag to the tile walker.
                    return UpdateCachedMapInfoTask.this.cancelled;
                }

            });

        }

    }

}
