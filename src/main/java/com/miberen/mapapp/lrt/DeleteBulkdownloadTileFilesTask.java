/*
 * Deletes the cached tile files of a bulk download. TileCoverageCalculator walks every tile in the
 * download's bounding box and zoom range, and the tile's file path is built from it. In silent
 * mode nothing is reported to the service, so an enclosing task can report instead. Otherwise the
 * maximum is 100, a percentage update is sent whenever it changes, and onDone finishes the task.
 * Cancellation is polled through the callback's isCancelled.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.BulkDownloadDatabase;
import com.miberen.mapapp.R;
import com.miberen.mapapp.StringFormatter;
import com.miberen.mapapp.TileCoverageCalculator;

import java.io.File;

/**
 * Helper task to delete the tile files of a bulk download.
 *
 *
 */
class DeleteBulkdownloadTileFilesTask extends LongRunningTask {

    /**
     * Counts only files that existed, so missing tiles do not advance progress.
     */
    private long deletedCount = 0;
    private final Context appContext;
    private final BulkDownloadDatabase.BulkDownloadInfo download;
    private final boolean silent;
    /**
     * Starts at 0, so the first update is sent at 1 percent.
     */
    private int lastPercent;

    DeleteBulkdownloadTileFilesTask(Activity activity, BulkDownloadDatabase.BulkDownloadInfo download, boolean silent) {
        super(activity);
        this.appContext = activity.getApplicationContext();
        this.download = download;
        this.silent = silent;

        // Rejects a null download so run can use its fields without checks.
        if (download == null) {
            throw new IllegalArgumentException("no bulkdownload with the given id found!");
        }
    }

    @Override
    public String getTitle(Context ctx) {
        return StringFormatter.getFormattedString(ctx, R.string.deleting_0, "\u2026");
    }

    @Override
    public void run() {
        running = true;

        TileCoverageCalculator tcc = new TileCoverageCalculator();
        // Silent mode skips the tile count and uses 1, since total only feeds percentages that
        // silent mode never reports.
        final long total = (silent) ? 1 : tcc.countTiles(download.bbox, download.fromZoom, download.toZoom, download.tileSize);
        if (!silent) {
            service.setMaxProgress(this, 100L);
        }

        tcc.forEachTile(download.bbox, download.fromZoom, download.toZoom, download.tileSize, new TileCoverageCalculator.TileCallback() {
            @Override
            public void onTile(long xTile, long yTile, int zoomLevel) {

                StringBuilder sb = new StringBuilder(download.cachePath);
                if (!download.cachePath.endsWith("/")) {
                    sb.append("/");
                }
                // For example, cachePath "/c", zoom 12, x 2200, y 1343 and fileExt ".png" give
                // "/c/12/2200/1343.png", with fileSuffix appended when set.
                sb.append(Integer.toString(zoomLevel)).append("/")
                        .append(Long.toString(xTile)).append("/")
                        .append(Long.toString(yTile)).append(download.fileExt);

                if (download.fileSuffix != null) {
                    sb.append(download.fileSuffix);
                }

                File f = new File(sb.toString());
                if (f.exists()) {
                    f.delete();
                    deletedCount++;

                    if (!silent) {
                        // For example, 250 deleted of 1000 gives 25. Updates are sent only when
                        // the integer percentage changes, which limits service calls to about 100.
                        int percent = (int)(deletedCount * 100 / total);
                        if (percent != lastPercent){
                            String msg = StringFormatter.getFormattedString(appContext, R.string.deleting_0, deletedCount + " / " + total);
                            service.updateProgress(DeleteBulkdownloadTileFilesTask.this, percent, msg);
                            lastPercent = percent;
                        }
                    }
                }
            }

            @Override
            public void onDone() {
                if (!silent)
                    service.finishTask(DeleteBulkdownloadTileFilesTask.this, R.string.op_finished_successfully, true);
                // running is cleared here in onDone, not after forEachTile returns.
                running = false;
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        });
    }
}
