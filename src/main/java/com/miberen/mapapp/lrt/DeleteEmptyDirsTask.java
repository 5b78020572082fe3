package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;

/**
 * Helper task to delete recursively empty dirs.
 *
 *
 */
class DeleteEmptyDirsTask extends LongRunningTask {

    private final File dir;
    private final boolean silent;

    DeleteEmptyDirsTask(Activity activity, File dir, boolean silent) {
        super(activity);
        this.dir = dir;
        this.silent = silent;
    }

    /**
     * Post-order: children are handled before their parent is checked, so chains of empty folders
     * collapse from the bottom up. curDir itself is never deleted here.
     */
    private void deleteRecursively(File curDir) {
        File[] dirs = FileUtils.listDirectories(curDir);
        for (File subdir : dirs) {
            deleteRecursively(subdir);
            if (canDeleteDir(subdir)) {
                AppLog.logInfo("Deleting dir " + subdir.getAbsolutePath());
                subdir.delete();
            }
        }
    }

    /**
     * Tells if the given dir can be deleted. It can be deleted when it has no subdirs and no files or only a '.nomedia' file.
     */
    private boolean canDeleteDir(File subdir) {
        //dir must not have deeper dirs
        File[] dirs = FileUtils.listDirectories(subdir);
        // Any remaining subdirectory keeps this folder.
        if (dirs.length > 0) {
            return false;
        }

        File[] files = FileUtils.listRegularFiles(subdir);
        //dir must have nor more than one file - .nomedia file
        if (files.length > 1) {
            return false;
        }

        //dir may only have a file called '.nomedia' - remove that file if present.
        if (files.length == 1 && ".nomedia".equals(files[0].getName())) {
            // The lone .nomedia file is removed first so the folder is empty when its caller
            // deletes it.
            files[0].delete();
        }
        return true;
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.removing_empty_folder);
    }

    @Override
    public void run() {

        // If dir is null or not a directory nothing is reported at all, not even a finish.
        if (dir != null && dir.isDirectory()) {
            running = true;
            try {
                deleteRecursively(dir);
            } finally {
                // When silent, the owning compound task sends the finish report.
                if (!silent)
                    service.finishTask(DeleteEmptyDirsTask.this, (cancelled) ? R.string.op_cancelled : R.string.op_finished_successfully, true);
                running = false;
            }
        }
    }
}
