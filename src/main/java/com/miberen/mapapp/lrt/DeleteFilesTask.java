/*
 * Walks every file under root and deletes each regular file whose name ends with suffix, counting
 * only deletions that succeed. Progress has no count, the walk's stop flag follows cancelled, and
 * the finish message gives the count. matchMode is stored, but run always matches by suffix.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.util.FileCallback;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;

public class DeleteFilesTask extends LongRunningTask {

    public static enum NameMatchMode {
        ENDSWITH
    };


    private final File root;
    private final String suffix;
    private final NameMatchMode matchMode;

    /**
     * Reset at the start of every run, so the message covers one run only.
     */
    private int deletedCount = 0;

    public DeleteFilesTask(Activity activity, File root, NameMatchMode matchMode, String suffix) {
        super(activity);
        this.root = root;
        this.matchMode = matchMode;
        this.suffix = suffix;
    }

    @Override
    public String getTitle(Context ctx) {
        return "Deleting files ending with " +  this.suffix;
    }

    @Override
    public void run() {
        running = true;
        deletedCount = 0;

        // Only a start message is posted, with -1 in place of a count.
        service.updateProgress(this, -1L, "Started file deletion " + suffix);

        FileCallback<File> f = new FileCallback<File>() {
            @Override
            public void onFileSelected(File file) {
                if (file.isFile()) {
                    if (file.getName().endsWith(suffix)) {
                        // A failed delete is not counted.
                        if (file.delete()) {
                            deletedCount++;
                        }
                    }
                }
            }

            @Override
            public boolean shouldStop() {
                // Ties the walk's stop flag to this task's cancelled flag.
                return DeleteFilesTask.this.cancelled;
            }
        };

        FileUtils.walkFiles(root, f);

        // The success flag is true even when the walk stopped through cancellation.
        service.finishTask(DeleteFilesTask.this, "Deleted " + this.deletedCount + " matching files.", true);

        running = false;
    }
}
