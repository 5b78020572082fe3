/*
 * Walks every entry under root and collects those whose name ends with suffix. targetType limits
 * the matches to regular files or to folders. It posts a start message with no count and finishes
 * with a message giving the number of matches. shouldStop always returns false, so the walk runs
 * to the end even if the task is cancelled.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.util.FileCallback;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class FindFilesTask extends LongRunningTask {

    public static enum NameMatchMode {
        ENDSWITH
    };

    public static enum TargetType {
        FILE,
        FOLDER
    }


    private final File root;
    private final String suffix;
    private final NameMatchMode matchMode;
    private final TargetType targetType;

    public FindFilesTask(Activity activity, File root, TargetType type, NameMatchMode matchMode, String suffix) {
        super(activity);
        this.root = root;
        this.targetType = type;
        this.matchMode = matchMode;
        this.suffix = suffix;
    }

    /* (non-Javadoc)
     * @see com.miberen.mapapp.lrt.LongRunningTask#getTitle(android.content.Context)
     */
    @Override
    public String getTitle(Context ctx) {
        return "Searching for matching files...";
    }

    @Override
    public void run() {
        running = true;

        service.updateProgress(FindFilesTask.this, -1L, "Started searching for " + suffix);

        final ArrayList<File> found = new ArrayList<File>();
        FileCallback<File> f = new FileCallback<File>() {

            @Override
            public void onFileSelected(File file) {
                // FILE requires isFile and FOLDER requires isDirectory; each clause passes when
                // the other type is set. For example, with FOLDER a regular file fails the second
                // clause.
                if ((targetType != TargetType.FILE || file.isFile()) && (targetType != TargetType.FOLDER || file.isDirectory())) {
                    if (file.getName().endsWith(suffix)) {
                        found.add(file);
                    }
                }
            }

            @Override
            public boolean shouldStop() {
                return false;
            }
        };


        FileUtils.walkFiles(root, f);

        // For example, 3 matches give "Found 3 files in " plus the root path, and none gives the
        // no-match text.
        String msg = (found != null && found.size() > 0) ? "Found " + found.size() + " files in " + root.getAbsolutePath() : "No matching files found in dir " + root.getAbsolutePath();
        // running is cleared before finishTask is called.
        running = false;
        service.finishTask(FindFilesTask.this, msg, true);
    }
}
