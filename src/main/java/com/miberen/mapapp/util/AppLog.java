/*
 * Holds the path of a log file in the app cache directory, set by init and cleared by
 * deleteLogFile. The logInfo and single-argument logException calls forward to their tagged
 * variants with the package tag.
 */
package com.miberen.mapapp.util;

import android.content.Context;

import java.io.File;

/**
 * Log manager.
 *
 */
public class AppLog {

    private static final String TAG = "com.miberen.mapapp";
    private static File logFile;

    public static File getLogFile() {
        return logFile;
    }

    public static void init(Context ctx) {
        // init must run before getLogFile returns anything but null.
        logFile = new File(ctx.getCacheDir(), "miberen.log");
    }

    public static final void logDebug(final String msg) {
    }

    public static final void logDebug(final String msg, final String tag) {
    }

    public static final void logException(final Throwable t) {
        logException(t, TAG);
    }

    public static final void logException(final Throwable t, final String tag) {
    }

    public static final void logInfo(final String msg) {
        logDebug(msg, TAG);
    }

    /**
     * After deletion the field is nulled, so getLogFile returns null until init is called again.
     */
    public static void deleteLogFile() {
        if (logFile != null && logFile.exists()) {
            logFile.delete();
            logFile = null;
        }
    }
}
