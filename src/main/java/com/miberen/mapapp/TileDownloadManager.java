/*
 * Schedules tile downloads on a thread pool and skips a tile whose URL is already pending. enqueue
 * wraps each request in a TileFetchTask inside a CancellableTask. That task later calls
 * reportStatus with a status code and removeTask to free its URL. cancelAll sets the cancelling
 * flag, cancels and drops every pending future, and can swap in a fresh executor. shutdown stops
 * the pool.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Build;

import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs tile downloads on a thread pool, at most one pending task per tile URL. Tasks are keyed in
 * pendingTasks by TileRequest.getRemoteUrl().
 */
class TileDownloadManager extends AbstractTask {
    private final File internalDir;
    private final File externalDir;
    private final int poolSize;
    /**
     * An entry is added only after the executor accepts a task, and the task's own removeTask call
     * deletes it once the task is done.
     */
    private LinkedHashMap<String, CancellableTask> pendingTasks = new LinkedHashMap<>();
    private ThreadPoolExecutor executor;
    /**
     * True only while cancelAll runs; reportStatus then drops callbacks and removeTask skips the
     * map, because cancelAll clears the map itself.
     */
    private boolean cancelling;

    final String packageName;

    TileDownloadManager(Context ctx, File internalDir, File externalDir, int poolSize) {
        super(true);

        this.internalDir = internalDir;
        this.externalDir = externalDir;
        this.poolSize = poolSize;
        this.executor = createExecutor();

        packageName = ctx.getPackageName();

        // Below Froyo, HTTP keep-alive is turned off for the whole process.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private void submitTask(TileRequest request, IndexedItemListener listener) {
        CancellableTask futureTask = new CancellableTask(new TileFetchTask(this, request, listener));
        try {
            executor.submit(futureTask);
            // enqueue holds the monitor here, so a task that finishes at once blocks in removeTask
            // until this put is done, and its entry still gets removed.
            pendingTasks.put(request.getRemoteUrl(), futureTask);
        } catch (RejectedExecutionException e) {
            AppLog.logException(e);
        }
    }

    private ThreadPoolExecutor createExecutor() {
        return ThreadPoolFactory.create(3, poolSize, 8L);
    }

    void reportStatus(IndexedItemListener callback, int status, TileRequest request) {
        if (cancelling)
            return;
        else
            callback.onItemChanged(status, request);
    }

    void removeTask(TileRequest item) {
        if (!cancelling) {
            synchronized (this) {
                pendingTasks.remove(item.getRemoteUrl());
            }
        }
    }

    public final synchronized void enqueue(TileRequest request, IndexedItemListener listener) {
        if (cancelling)
            return;

        if (pendingTasks.containsKey(request.getRemoteUrl())) {
            return;
        } else {
            submitTask(request, listener);
        }
    }

    public final synchronized void cancelAll(boolean reset) {
        if (executor == null)
            return;

        try {
            cancelling = true;
            Collection<CancellableTask> futures = pendingTasks.values();
            try {
                for (CancellableTask future : futures) {
                    // cancel(false) does not interrupt a running thread; CancellableTask sets the
                    // fetch task's own flag, which its read loop checks.
                    future.cancel(false);
                    executor.remove(future);
                }
            } catch (ConcurrentModificationException e) {
                AppLog.logException(e);
            }
            pendingTasks.clear();
            executor.purge();

            if (reset)
                executor = createExecutor();
        } finally {
            cancelling = false;
        }
    }

    File getTargetFile(TileRequest request) {
        return request.resolveFile(request.cacheInfo.usesExternalDir() ? externalDir : internalDir);
    }

    public final synchronized void shutdown() {
        // Setting executor to null makes later cancelAll calls return at once.
        executor.shutdownNow();
        executor.purge();
        executor = null;
    }

    public final int pendingCount() {
        return pendingTasks.size();
    }

    /**
     * FutureTask whose cancel first flags the wrapped TileFetchTask, which the download checks
     * between buffer reads.
     */
    private static class CancellableTask extends FutureTask<Void> {
        private final TileFetchTask task;

        private CancellableTask(TileFetchTask task) {
            super(task, null);
            this.task = task;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            task.cancel();
            return super.cancel(mayInterruptIfRunning);
        }
    }
}
