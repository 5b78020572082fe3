package com.miberen.mapapp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;

/**
 * Task for downloading a single tile.
 *
 */
class TileDownloadTask implements Runnable {

    /**
     * Read buffer owned by this task, reused across reads.
     */
    private byte[] buffer = new byte[16 * 1024];

    /**
     * Tile download request.
     */
    final TileRequest request;
    protected final File cacheDir;
    protected final TileTaskListener listener;

    /**
     * Indicator, if the task has been cancelled or not.
     */
    protected boolean cancelled;

    /**
     * Number of parent directories created for the current tile. It is passed to the listener on
     * success.
     */
    protected int dirsCreated;

    /**
     * Task constructor. Will create the object but not start the download operation.
     */
    TileDownloadTask(TileRequest request, File cacheDir, TileTaskListener listener) {
        this.request = request;
        this.cacheDir = cacheDir;
        this.listener = listener;
    }

    /**
     * Streams the response into the tile's cache file and returns the bytes written, where 0 means
     * an empty body. When cancelled, it stops reading and deletes the partial file.
     */
    protected final int download(TileRequest tile, URLConnection conn) throws IOException {

        BufferedInputStream in = null;
        FileOutputStream out = null;
        int n = 0;
        boolean done = false;

        // Parent directories must exist before FileOutputStream can create the file.
        dirsCreated = FileUtils.createParentDirs(cacheDir, tile.getFileName(), true);

        final File f = tile.resolveFile(cacheDir);
        try {
            out = new FileOutputStream(f);
            in = new BufferedInputStream(conn.getInputStream(), 16 * 1024);

            // cancelled is checked only between reads. A blocked read ends through the 5 s read
            // timeout.
            while (!cancelled) {
                final int ret = in.read(buffer);
                if (ret > 0) {
                    out.write(buffer, 0, ret);
                    n += ret;
                } else {
                    break;
                }
            }
            done = true;

        } finally {
            if (out != null)
                out.close();

            if (in != null)
                in.close();

            if (cancelled || !done) {
                f.delete();
            }
        }

        return n;
    }

    /**
     * Start the download operation.
     */
    @Override
    public void run() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.getRemoteUrl()).openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);

            int size = 0;
            // Reset before each run so a previous count is never reported.
            dirsCreated = 0;

            size = download(request, conn);

            if (!cancelled) {
                // Success needs both a nonempty body and status 200; anything else reports
                // failure.
                if (size > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    listener.onTaskComplete(request, size, dirsCreated);
                }
                else {
                    request.resolveFile(cacheDir).delete();
                    listener.onTaskFailed(request);
                }
            }

        } catch (SocketTimeoutException ste) {
            // A cancelled task reports nothing to the listener, but the exception is still logged.
            if (!cancelled) {
                listener.onTaskFailed(request);
            }
            AppLog.logException(ste);
        } catch (Exception e) {
            if (!cancelled) {
                listener.onTaskFailed(request);
            }
            AppLog.logException(e);
        }
    }

    /**
     * Receives the result of a tile task.
     */
    interface TileTaskListener {

        /**
         * Gets called when the task was finished.
         *
         * @param tile    The tile requested by the task and successfully downloaded or existing.
         * @param size    The size in bytes. Only valid if the tile was requested and downloaded.
         * @param created Number of parent directories created if needed.
         */
        void onTaskComplete(TileRequest tile, int size, int created);

        /**
         * Gets called when the task did not successfully finish.
         *
         * @param tile The tile requested by the task.
         */
        void onTaskFailed(TileRequest tile);
    }
}
