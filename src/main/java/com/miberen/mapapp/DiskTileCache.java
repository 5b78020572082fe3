/*
 * Loads tiles from disk on a thread pool and keeps at most one pending task per tile path, so
 * repeated requests for the same tile are not queued twice. Each task wraps a DownloadTask that is
 * given this cache, so it can report statuses through reportStatus and drop its entry through
 * removePending. A zoom change seen by update cancels every pending task. clearAndReset cancels
 * and purges all tasks and can swap in a fresh executor; while it runs, the clearing flag makes
 * load, reportStatus and removePending do nothing.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

class DiskTileCache extends AbstractTask {

    private ThreadPoolExecutor executor;
    private final int poolSize;

    private boolean clearing;

    private int lastZoom = -1;

    private final Context appContext;

    private final File cacheDir;
    private final File externalDir;

    /**
     * Keyed by the request's relativePath; load checks this key before submitting, which is what
     * prevents duplicate tasks.
     */
    private LinkedHashMap<String, TileTask> pendingTasks = new LinkedHashMap<String, TileTask>();

    /**
     * Cancelling calls worker.cancel() before the FutureTask cancel, so the worker is told to stop
     * even when mayInterruptIfRunning is false.
     */
    static class TileTask extends FutureTask<Void> {
        final DownloadTask worker;

        TileTask(DownloadTask worker) {
            super(worker, null);
            this.worker = worker;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            worker.cancel();
            return super.cancel(mayInterruptIfRunning);
        }
    }

    DiskTileCache(Context context, File cacheDir, File externalDir, int poolSize) {
        super(true);

        this.appContext = context.getApplicationContext();
        this.cacheDir = cacheDir;
        this.externalDir = externalDir;
        this.poolSize = poolSize;
        this.executor = createExecutor();
    }

    private File getTargetFile(TileRequest tileRequest) {
        // The cacheInfo of the request picks the base directory: externalDir when
        // usesExternalDir() is true, otherwise cacheDir.
        return tileRequest.resolveFile(tileRequest.cacheInfo.usesExternalDir() ? externalDir : cacheDir);
    }

    private void submitTask(TileRequest request, IndexedItemListener itemLoadedLstr) {
        DownloadTask downloadTask = new DownloadTask(this.appContext, this, request, getTargetFile(request), itemLoadedLstr);
        TileTask task = new TileTask(downloadTask);
        try {
            executor.submit(task);

            // The entry is stored only after submit succeeds, so a rejected request leaves no key
            // behind and a later load can submit it again.
            pendingTasks.put(request.relativePath, task);
        } catch (RejectedExecutionException e) {
            AppLog.logException(e);
        }
    }

    private final ThreadPoolExecutor createExecutor() {
        return ThreadPoolFactory.create(1, poolSize, 30);
    }

    /**
     * Cancel all pending tasks.
     */
    private synchronized void cancelAll() {
        try {
            Collection<TileTask> tasks = pendingTasks.values();
            try {
                for (TileTask task : tasks) {
                    task.cancel(false);
                    executor.remove(task);
                }
            } catch (ConcurrentModificationException e) {
                AppLog.logException(e);
            }
            pendingTasks.clear();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    void update(int cx, int cy, int z) {
        // A lastZoom of -1 means no zoom has been seen yet, so the first call only records z. For
        // example, going from 12 to 13 cancels all tasks, while repeating 12 keeps them.
        if (lastZoom != -1 && lastZoom != z) {
            cancelAll();
        }
        this.lastZoom = z;
    }

    /**
     * Reports the status of a load to the listener.
     */
    void reportStatus(IndexedItemListener lstr, int statusCode, TileRequest request) {
        // Statuses that arrive while clearing are not reported.
        if (!clearing) {
            lstr.onItemChanged(statusCode, request);
        }
    }

    void removePending(TileRequest request) {
        // Skipped while clearing because clearAndReset empties the whole map itself.
        if (!clearing) {
            synchronized (this) {
                pendingTasks.remove(request.relativePath);
            }
        }
    }

    /**
     * Load the items from a secondary cache (e.g user's folder on the SD-card).
     */
    public final synchronized void load(TileRequest request, IndexedItemListener itemLoadedLstr) {
        // Requests made during a clear are dropped rather than queued.
        if (clearing) return;

        String key = request.relativePath;
        if (!pendingTasks.containsKey(key)) {
            submitTask(request, itemLoadedLstr);
        }
    }

    public final synchronized void clearAndReset(boolean removeFromQueue) {
        try {
            // The flag suppresses status reports and pending removals from tasks cancelled below.
            // The finally block always resets it.
            clearing = true;
            Collection<TileTask> tasks = pendingTasks.values();
            try {
                for (TileTask task : tasks) {
                    task.cancel(false);
                    executor.remove(task);
                }
            } catch (ConcurrentModificationException e) {
                AppLog.logException(e);
            }
            pendingTasks.clear();

            // Removes cancelled tasks still held in the executor's work queue.
            executor.purge();

            // Create a new thread pool executor to have the empty queue available.
            if (removeFromQueue) {
                executor = createExecutor();
            }
        } finally {
            clearing = false;
        }
    }

    public final synchronized void shutdown() {
        executor.shutdownNow();
        executor.purge();
        executor = null;
    }

    /**
     * Get the number of tiles in the queue that are pending to be processed.
     *
     * @return The pending queue size.
     */
    public final int size() {
        return pendingTasks.size();
    }
}
