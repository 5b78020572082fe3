/*
 * Downloads URLs into local files on a small thread pool, reporting progress to bound listeners
 * and, if the request asks for it, to a notification. Requests arrive as start-command extras and
 * pass through enqueue, which skips URLs that are already tracked, records a DownloadTask in
 * request2Runnable and submits it to the executor. Each task streams into a ".dwn" file, renames
 * it on success and hands throttled progress back to the service. The service posts that progress
 * to the main thread, where listeners and notification 123 are updated. Completion and failure are
 * announced by broadcasts, and the map entry is removed on the main thread.
 */
package com.miberen.mapapp.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.miberen.mapapp.ConnectivityReceiver
import com.miberen.mapapp.R
import com.miberen.mapapp.util.AppLog
import org.apache.commons.lang3.exception.ExceptionUtils
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Generic and cancelable download-service with progress indication via local binder or notification.
 */
class ADownloadService : Service(), ConnectivityReceiver.NetworkChangeListener {

    /**
     * Callbacks that run on the main thread through the service's handler; allBytesToDownload is
     * -1 when the server reported no length or did not answer 200.
     */
    interface DownloadListener {
        /**
         * Called once, after the temporary file has been renamed to its destination.
         */
        fun onDownloadUpdated(request: DownloadRequest, bytesDownloaded: Long, allBytesToDownload: Long)

        /**
         * Called for intermediate progress, at most every 500 ms per task.
         */
        fun onDownloadProgress(request: DownloadRequest, bytesDownloaded: Long, allBytesToDownload: Long)
    }

    private val binder = DownloadBinder()
    /**
     * Maps each accepted request to its task, and is the only record enqueue uses to reject a
     * second download of the same URL; entries are removed only by broadcastComplete and
     * broadcastFailure.
     */
    private val request2Runnable = HashMap<DownloadRequest, DownloadTask>()
    private val listeners = mutableListOf<DownloadListener>()
    /**
     * Main-looper handler that moves worker-thread progress and map removals onto the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Nullable so onDestroy can drop it; once it is null, enqueue's submit call does nothing.
     */
    private var executor: ThreadPoolExecutor? = null

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // The guard creates the pool only once per service instance.
        if (executor == null) {
            executor = createExecutor(1, 3, 5000)
        }
    }

    override fun onDestroy() {
        // shutdownNow discards tasks still waiting in the queue and interrupts running workers.
        executor?.shutdownNow()
        executor = null
        super.onDestroy()
    }

    /**
     * Accepts either a parcelled DownloadRequest under "request" or the four separate extras. A
     * request whose extras are missing, or any one of the four strings that is missing, is
     * silently ignored.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        intent.extras?.let { bundle ->
            val req: DownloadRequest? = if (bundle.containsKey("request")) {
                // A "request" key whose value is null ends the call here, with the same non-sticky
                // result as the normal path.
                bundle.getParcelable<DownloadRequest>("request") ?: return Service.START_NOT_STICKY
            } else {
                val url = bundle.getString("url", null)
                val dest: Uri? = bundle.getParcelable("dest_uri")
                val descr = bundle.getString("title", null)
                val ctId = bundle.getString("contentTypeId", null)
                // All four values are required; if any one is absent, req is null and nothing is
                // enqueued.
                if (url == null || dest == null || descr == null || ctId == null) {
                    null
                } else {
                    DownloadRequest(url, dest, descr, ctId)
                }
            }
            req?.let {
                enqueue(it)
            }
        }
        return Service.START_NOT_STICKY
    }

    override fun onConnectionLost() {
        // nothing to do here
    }

    override fun onConnectionImproved(activeNetwork: NetworkInfo?) {
        // nothing to do here
    }

    /**
     * Marks every tracked task as cancelled, including ones still waiting in the executor queue;
     * each then stops at its next loop check and removes its partial files.
     */
    override fun onConnectionWorsened(activeNetwork: NetworkInfo?) {
        request2Runnable.values.forEach {
            it.setCancelled(true)
        }
    }

    /**
     * Posted so that notifyListenersFinal runs on the main thread, even when it is called from a
     * worker.
     */
    private fun postFinalProgress(request: DownloadRequest, bytesDownloaded: Long, allBytesToDownload: Long) =
        handler.post {
            notifyListenersFinal(this, request, bytesDownloaded, allBytesToDownload)
        }

    private fun postProgress(request: DownloadRequest, bytesDownloaded: Long, allBytesToDownload: Long) =
        handler.post {
            notifyListenersProgress(this, request, bytesDownloaded, allBytesToDownload)
        }

    /**
     * Runs on the caller's thread, which for onStartCommand is the main thread, matching the
     * thread that handler-posted removals from request2Runnable use.
     */
    private fun enqueue(request: DownloadRequest) {
        var alreadyQueued = false
        // Matching is by URL string only, so a second request for the same URL with a different
        // destination is dropped; return@forEach only skips to the next key.
        request2Runnable.keys.forEach { rq ->
            if (rq.url == request.url) {
                alreadyQueued = true
                return@forEach
            }
        }

        if (!alreadyQueued) {
            // A new ConnectivityReceiver is constructed for every accepted request, with this
            // service as its listener.
            ConnectivityReceiver(applicationContext, this)

            if (request.notificationEnabled)
                // Every download shares notification id 123, so concurrent downloads overwrite one
                // another's notification.
                showNotification(123, buildProgressNotification(request, 0))

            val task = DownloadTask(request, this)
            // The task is recorded before submission so that cancellation and deduplication see it
            // even while it waits in the queue.
            request2Runnable[request] = task
            try {
                executor?.submit(task)
            } catch (e: RejectedExecutionException) {
                // Rejection happens when the pool's threads and its three queue slots are all
                // busy; broadcastFailure then also schedules removal of the map entry added just
                // above.
                broadcastFailure(request, ExceptionUtils.getMessage(e))
            }
        }
    }

    /**
     * progress is a percentage against a fixed maximum of 100, and the indeterminate flag is off.
     */
    private fun buildProgressNotification(request: DownloadRequest, progress: Int): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(getString(R.string.downloading))
            .setContentText(request.description)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(null)
            .setProgress(100, progress, false)
            .setAutoCancel(false)

        return builder.build()
    }

    /**
     * At most 1 core thread and 3 threads in all, with room for 3 waiting tasks. A task submitted
     * while 3 are running and 3 are waiting is rejected by AbortPolicy.
     */
    private fun createExecutor(minThreads: Int, maxThreads: Int, keepAliveMillis: Long) =
        ThreadPoolExecutor(
            minThreads,
            maxThreads,
            keepAliveMillis,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(maxThreads),
            ThreadFactory { r -> Thread(r) },
            ThreadPoolExecutor.AbortPolicy()
        )

    private fun showNotification(id: Int, notification: Notification) =
        NotificationManagerCompat.from(this).notify(id, notification)

    /**
     * The lookup uses the map's key equality on DownloadRequest; an unknown request is ignored.
     */
    private fun cancelTask(request: DownloadRequest) {
        request2Runnable[request]?.setCancelled(true)
    }

    /**
     * Called on the worker thread after a successful download. The completion notification itself
     * is shown by notifyListenersFinal, not here.
     */
    private fun broadcastComplete(request: DownloadRequest) {
        // Removal is posted to the main thread so the map is only changed there; until the post
        // runs, the URL still counts as queued.
        handler.post { request2Runnable.remove(request) }

        applicationContext.let {
            // Sent through LocalBroadcastManager, so only receivers registered with it for
            // ACTION_DOWNLOAD_COMPLETE see it.
            val intent = Intent(it, ADownloadService::class.java).apply {
                action = ACTION_DOWNLOAD_COMPLETE
                putExtra("uriString", request.destUri.toString())
                putExtra("url", request.url)
                putExtra("contentTypeId", request.contentTypeId)
            }
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    /**
     * May run on the worker thread, or on the enqueue caller's thread when the executor rejects
     * the task.
     */
    private fun broadcastFailure(request: DownloadRequest, errMsg: String) {
        handler.post { request2Runnable.remove(request) }

        if (request.notificationEnabled)
            showNotification(123, buildFailedNotification(request))

        applicationContext.let {
            // Unlike completion, this goes out through Context.sendBroadcast, so a receiver
            // registered only with LocalBroadcastManager does not receive it.
            val intent = Intent(ACTION_DOWNLOAD_FAILED).apply {
                putExtra("uriString", request.destUri.toString())
                putExtra("url", request.url)
                putExtra("errMsg", errMsg)
            }
            it.sendBroadcast(intent)
        }
    }

    private fun buildFailedNotification(request: DownloadRequest): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(getString(R.string.download_failed))
            .setContentText(request.description)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        // The notification opens the request's pending intent when it supplies one; otherwise,
        // tapping it does nothing.
        request.getPendingIntent()?.let {
            builder.setContentIntent(it)
        }

        return builder.build()
    }

    private fun buildCompleteNotification(request: DownloadRequest): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(getString(R.string.download_complete))
            .setContentText(request.description)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        request.getPendingIntent()?.let {
            builder.setContentIntent(it)
        }

        return builder.build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions, the builder's own settings apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.downloads)
            val descriptionText = getString(R.string.downloads)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = descriptionText
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A silent channel keeps the frequent progress updates from playing a sound.
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Called from the worker thread; isFinal picks between the completion callback and the
     * intermediate-progress callback.
     */
    private fun dispatchProgress(request: DownloadRequest, bytesDownloaded: Long, allBytesToDownload: Long, isFinal: Boolean) {
        AppLog.logDebug("progressMade: $bytesDownloaded / $allBytesToDownload / $isFinal")
        if (isFinal)
            postFinalProgress(request, bytesDownloaded, allBytesToDownload)
        else
            postProgress(request, bytesDownloaded, allBytesToDownload)

    }

    /**
     * Returned from onBind; it gives clients listener registration and cancellation.
     */
    inner class DownloadBinder : Binder() {
        fun addListener(listener: DownloadListener) {
            listeners.add(listener)
        }

        /**
         * Cancels only the task registered for the request.
         */
        fun cancelDownload(request: DownloadRequest) = cancelTask(request)

        fun removeListener(listener: DownloadListener) {
            listeners.remove(listener)
        }
    }

    /**
     * Runs one request on an executor thread; its state is only touched by that run, apart from
     * the cancelled flag, which the service sets from outside.
     */
    class DownloadTask(private val request: DownloadRequest, private val service: ADownloadService) : Runnable {
        private var destFile: File? = null
        private var cancelled = false

        /**
         * Filled from the response before streaming; it stays -1 when unknown.
         */
        private var contentLength = -1L
        /**
         * Starting at 0 makes the first reportProgress call always report, because now minus 0 is
         * far above 500.
         */
        private var lastReportTime = 0L

        val isCancelled: Boolean
            get() = cancelled

        fun setCancelled(b: Boolean) {
            cancelled = b
        }

        /**
         * Exactly one outcome is broadcast unless the task was cancelled and then threw, in which
         * case nothing is broadcast.
         */
        override fun run() {
            try {
                download(request)
                // download returns normally on cancellation, so the cancelled message is sent as a
                // failure.
                if (!cancelled)
                    service.broadcastComplete(request)
                else {
                    service.broadcastFailure(request, service.getString(R.string.download_cancelled))
                }
            } catch (ste: SocketTimeoutException) {
                AppLog.logException(ste)
                if (!cancelled)
                    service.broadcastFailure(request, ExceptionUtils.getMessage(ste))
            } catch (e: Exception) {
                AppLog.logException(e)

                // Removes only the final destination file; the ".dwn" file is deleted in
                // download's finally block only when the task was cancelled.
                destFile?.takeIf { it.exists() }?.apply {
                    delete()
                }

                if (!cancelled)
                    service.broadcastFailure(request, ExceptionUtils.getMessage(e))
            }
        }

        private fun download(request: DownloadRequest) {
            val url = URL(request.url)
            val conn = (url.openConnection()) as HttpURLConnection
            // Connecting may take up to 5 s, and each read may block for up to 10 s before a
            // SocketTimeoutException.
            conn.connectTimeout = 5000
            conn.readTimeout = 10000

            // Reading responseCode here sends the request before the body is read.
            contentLength = conn.fetchContentLength()

            val destFile = request.destUri.toFile()
            this.destFile = destFile
            // the data is first written to a temporary file that is renamed once the download is finished
            val downloadingFile = File(destFile.parentFile, destFile.name + ".dwn")

            var progress = 0L
            try {
                // For 4xx and 5xx responses, conn.inputStream throws an IOException, which run
                // reports as a failure.
                FileOutputStream(downloadingFile).use { fos ->
                    (conn.inputStream).use { `is` ->
                        val buffer = ByteArray(8192)

                        // The first chunk is read before the loop, and the next one is read before
                        // reporting, so the cancellation check runs between chunks.
                        var read = `is`.read(buffer)
                        while (!isCancelled && read >= 0) {
                            fos.write(buffer, 0, read)

                            // Cumulative byte count; for example, after two full reads it is
                            // 16384.
                            progress += read
                            read = `is`.read(buffer)
                            reportProgress(progress)
                        }
                    }
                }
                // Renaming happens only after both streams are closed by use, so the destination
                // appears complete in one step.
                if (!cancelled) {
                    downloadingFile.renameTo(destFile)
                    service.dispatchProgress(request, progress, contentLength, true)
                }
            } finally {
                // On cancellation, both the partial file and any existing file at the destination
                // are deleted.
                if (isCancelled) {
                    if (destFile.exists()) destFile.delete()
                    if (downloadingFile.exists()) downloadingFile.delete()
                }
            }
        }

        private fun HttpURLConnection.fetchContentLength() = try {
            // Only an HTTP 200 yields a length; other codes, and a length the server omitted, give
            // -1.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                contentLength.toLong()
            } else -1L
        } catch (e: Exception) {
            // Any failure while reading the status is logged and treated as an unknown length.
            AppLog.logException(e)
            -1L
        }

        /**
         * Throttles reports by wall-clock time: with lastReportTime at 1000, a call at 1400 is
         * skipped, and a call at 1500 reports and moves lastReportTime to 1500.
         */
        fun reportProgress(progress: Long) {
            AppLog.logDebug("progressMade: $progress")

            // progress is reported at most every 500 ms
            val now = System.currentTimeMillis()
            if (now - lastReportTime >= 500) {
                service.dispatchProgress(request, progress, contentLength, false)
                lastReportTime = now
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "ADownloadService"
        private const val ACTION_DOWNLOAD_COMPLETE = "ADOWNLOAD_COMPLETE"
        private const val ACTION_DOWNLOAD_FAILED = "ADOWNLOAD_FAILED"

        /**
         * Runs on the main thread through postProgress. The percentage is bytesDownloaded divided
         * by allBytesToDownload times 100, truncated; for example, 2500 of 10000 bytes gives 25.
         */
        private fun notifyListenersProgress(
            service: ADownloadService, request: DownloadRequest, bytesDownloaded: Long, allBytesToDownload: Long,
        ) {
            service.listeners.forEach { listener ->
                listener.onDownloadProgress(
                    request,
                    bytesDownloaded,
                    allBytesToDownload
                )
            }
            if (request.notificationEnabled)
                service.showNotification(
                    123,
                    service.buildProgressNotification(
                        request,
                        (bytesDownloaded.toDouble() / allBytesToDownload * 100.0).toInt()
                    )
                )
        }

        /**
         * Runs on the main thread through postFinalProgress, replacing the progress notification
         * under id 123 with the completion notification.
         */
        private fun notifyListenersFinal(
            service: ADownloadService, request: DownloadRequest, bytesDownloaded: Long, allBytesToDownload: Long,
        ) {
            service.listeners.forEach { listener ->
                listener.onDownloadUpdated(
                    request,
                    bytesDownloaded,
                    allBytesToDownload
                )
            }
            if (request.notificationEnabled)
                service.showNotification(123, service.buildCompleteNotification(request))
        }
    }
}
