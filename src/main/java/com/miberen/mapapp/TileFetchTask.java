/*
 * Downloads one tile URL with HttpURLConnection, sending the app package name as Referer and
 * applying a per-task TLS context for HTTPS. Bytes stream into a sibling .dwn file, which is
 * renamed onto the target only after at least one non-empty read. The cancelled flag is checked
 * between reads. run maps the outcome to status 3 or 4 through the manager and deregisters the
 * task in every case.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TileFetchTask is a Runnable that is invoked in the TileDownloadManager's thread pool to
 * download the provided TileRequest into its target file.
 */
class TileFetchTask extends CancelableRunnable {

    final TileRequest request;

    final IndexedItemListener callback;
    private final TileDownloadManager manager;
    private final String referer;

    private byte[] buffer = new byte[8192];
    /**
     * Stored by downloadTile so that run's generic catch can delete a partly written target.
     */
    private File targetFile;

    /**
     * Created on the first HTTPS connection and reused for later connections of this task.
     */
    private SSLContext sslContext;

    TileFetchTask(TileDownloadManager manager, TileRequest request,
                  IndexedItemListener callback) {
        this.manager = manager;
        this.referer = this.manager.packageName;

        this.request = request;
        this.callback = callback;
    }

    private final void downloadTile(TileRequest item) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(item.getRemoteUrl()).openConnection();
        if (referer != null)
            conn.setRequestProperty("Referer", referer);

        // Set connection parameters
        conn.setConnectTimeout(5000);
        // 5 s to connect and 10 s between reads; when either runs out, run receives a
        // SocketTimeoutException.
        conn.setReadTimeout(10000);

        if (conn instanceof HttpsURLConnection) {
            configureSsl((HttpsURLConnection) conn);
        }

        /* Calculate the path to the file based on the
         * base path and the item's relative path. */
        targetFile = manager.getTargetFile(item);
        // For 12.png the data first goes to 12.png.dwn in the same folder, so the target name only
        // appears once writing is complete.
        File targetFileDwn = new File(targetFile.getParentFile(), targetFile.getName() + ".dwn");

        FileOutputStream writer = null;
        InputStream in = null;
        try {
            writer = new FileOutputStream(targetFileDwn);
            in = conn.getInputStream();
            int size = 0;
            boolean downloaded = false;
            /* Write the image data with a buffer */
            while (!cancelled && (size = in.read(buffer)) > 0) {
                writer.write(buffer, 0, size);
                downloaded = true;
            }
            // With an empty body nothing is renamed, and run still reports status 3 unless
            // cancelled.
            if (downloaded)
                targetFileDwn.renameTo(targetFile);
        } finally {
            if (writer != null)
                writer.close();
            if (in != null)
                in.close();
            // On cancel both files are removed, even a target that was already renamed.
            if (cancelled) {
                if (targetFile.exists())
                    targetFile.delete();
                if (targetFileDwn.exists())
                    targetFileDwn.delete();
            }
        }
    }

    private void configureSsl(HttpsURLConnection connection) {
        try {
            // Use the platform's default trust managers
            if (sslContext == null) {
                sslContext = SSLContext.getInstance("TLS");

                sslContext.init(null, null, new SecureRandom());
            }

            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // A failed TLS setup is only logged, and the connection keeps its default socket
            // factory.
            AppLog.logException(e);
        }
    }

    @Override
    public void run() {
        try {
            downloadTile(request);

            if (!cancelled)
                manager.reportStatus(callback, 3, request);
        } catch (SocketTimeoutException ste) {
            AppLog.logException(ste);
            // Timeouts report status 4 but, unlike other failures, leave the target file in place.
            if (!cancelled)
                manager.reportStatus(callback, 4, request);
        } catch (Exception e) {
            AppLog.logException(e);
            if (targetFile != null && targetFile.exists())
                targetFile.delete();
            if (!cancelled)
                manager.reportStatus(callback, 4, request);
        } finally {
            manager.removeTask(request);
        }
    }
}
