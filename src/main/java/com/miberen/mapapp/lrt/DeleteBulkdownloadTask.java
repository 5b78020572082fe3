package com.miberen.mapapp.lrt;

import android.app.Activity;

import com.miberen.mapapp.BulkDownloadDatabase;
import com.miberen.mapapp.R;

import java.io.File;

/**
 * Task to delete files from a bulk download.
 *
 */
public class DeleteBulkdownloadTask extends CompoundTask {

    public static final String taskName = DeleteBulkdownloadTask.class.getName();

    private final BulkDownloadDatabase.BulkDownloadInfo download;
    private BulkDownloadDatabase downloadManager;

    /**
     * Runs tile deletion, then removal of the emptied folders, then an optional cached-map-info
     * update when idsToUpdate is non-empty. The sub-tasks are silent, so only this compound task
     * reports.
     */
    public DeleteBulkdownloadTask(Activity activity, BulkDownloadDatabase.BulkDownloadInfo download, long[] idsToUpdate) {
        super(activity, taskName, activity.getString(R.string.delete_cached_data),
                new DeleteBulkdownloadTileFilesTask(activity, download, true),
                new DeleteEmptyDirsTask(activity, new File(download.cachePath), true));
        if (idsToUpdate != null && idsToUpdate.length > 0) {
            addTask(new UpdateCachedMapInfoTask(activity, idsToUpdate));
        }
        this.download = download;
        downloadManager = BulkDownloadDatabase.getInstance(activity);
    }

    @Override
    public void run() {
        super.run();
        // The database record is removed only after all sub-tasks have returned, including after a
        // cancel.
        downloadManager.delete(download.id);
    }
}
