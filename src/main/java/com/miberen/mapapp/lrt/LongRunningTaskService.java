/*
 * Runs long tasks on one background thread and mirrors their state in system notifications and
 * remote callbacks. A client binds and calls ServiceBinder.startTask, which puts the service into
 * the started state, stores the task, posts a start notification whose id is the task's hash code,
 * broadcasts onTaskStarted and queues the task on the executor. While it runs, the task calls
 * setMaxProgress, updateProgress and finishTask, which update the notification under that same id
 * and broadcast to the registered callbacks. finishTask swaps the ongoing notification for a
 * final, tap-to-dismiss one and stops the service when bindCount is zero.
 */
package com.miberen.mapapp.lrt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service to run tasks in a separate thread.
 */
public class LongRunningTaskService extends Service {

    /**
     * Single binder returned from every onBind; it keeps the current task, so every client sees
     * the same one.
     */
    private final ILongRunningTaskService.Stub binder = new ServiceBinder();
    /**
     * List with the callbacks
     */
    private final RemoteCallbackList<LongRunningTaskCallback> callbacks = new RemoteCallbackList<LongRunningTaskCallback>();
    /**
     * Raised in onBind and lowered in onUnbind; stopIfIdle stops the service only when it is zero.
     */
    private int bindCount;
    /**
     * Created in onCreate; with a single thread, tasks queued while one runs execute one after
     * another.
     */
    private ExecutorService executor;
    /**
     * Keyed by task name; setMaxProgress records true here when the maximum is -1.
     */
    private HashMap<String, Boolean> indeterminate = new HashMap<>();
    /**
     * Keyed by task name; when an entry exists, updateProgress shows a determinate bar with that
     * maximum.
     */
    private HashMap<String, Long> maxValues = new HashMap<>();
    private HashMap<String, Long> progressValues = new HashMap<>();

    /**
     * Notification id for each started task, set in showStartNotification. Progress and final
     * notifications reuse the id so that each replaces the previous one, and onDestroy cancels
     * every stored id.
     */
    private HashMap<LongRunningTask, Integer> notificationIds = new HashMap<>();
    private HashMap<LongRunningTask, Notification> notifications = new HashMap<>();

    /**
     * Timestamps in milliseconds, shared by all tasks: one throttles notification updates and the
     * other throttles whole progress updates.
     */
    private long lastNotificationTime, lastProgressTime;

    /**
     * Stop the service if there are no more binders.
     */
    private void stopIfIdle() {
        if (bindCount == 0) {
            stopSelf();
        }
    }

    private void broadcastStart(LongRunningTask task) {
        // RemoteCallbackList allows one broadcast at a time, hence the lock on the list. A
        // callback that throws is logged and skipped so the others are still called, and
        // finishBroadcast in finally closes the broadcast even if the loop fails.
        synchronized (callbacks) {
            try {
                int callbackCount = callbacks.beginBroadcast();
                for (int i = 0; i < callbackCount; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onTaskStarted(task);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    private void updateProgressNotification(LongRunningTask task, long progress, long max) {
        long now = System.currentTimeMillis();
        long diff = now - lastNotificationTime;
        // Allows at most one progress notification per second; for example, with the last one
        // posted at 10000 ms, a call at 10600 ms is skipped and one at 11000 ms is posted.
        if (diff >= 1000) {
            NotificationCompat.Builder notyBldr = new NotificationCompat.Builder(this, "tasks");
            notyBldr.setSmallIcon(R.drawable.icon);

            notyBldr.setContentTitle(task.getTitle(getApplicationContext()));
            // Shows a count such as "42 / 100".
            notyBldr.setContentText(new StringBuilder(Long.toString(progress)).append(" / ").append(Long.toString(max)).toString());
            notyBldr.setOngoing(true);

            // The bar takes int values, so both longs are narrowed here.
            notyBldr.setProgress((int) max, (int) progress, false);

            postNotification(task, notyBldr);

            lastNotificationTime = now;
        }
    }

    private void postNotification(LongRunningTask task, NotificationCompat.Builder notyBldr) {
        // Needs showStartNotification to have run for this task, since its id is looked up below.
        // A content intent set on the task takes precedence; otherwise a back stack is built from
        // the activity class's parent chain, ending with an intent for that activity.
        Intent notificationIntent = new Intent(LongRunningTaskService.this, task.getActivityClass());

        if (task.getContentIntent() != null) {
            notyBldr.setContentIntent(task.getContentIntent());
        } else {
            TaskStackBuilder stackBuilder = TaskStackBuilder.from(getApplicationContext());
            stackBuilder.addParentStack(task.getActivityClass());
            stackBuilder.addNextIntent(notificationIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and updates
            // its extras.
            notyBldr.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.notify(notificationIds.get(task), notyBldr.getNotification());
    }

    private void updateIndeterminateNotification(LongRunningTask task, CharSequence message) {
        long now = System.currentTimeMillis();
        long diff = now - lastNotificationTime;
        if (diff >= 1000) {
            NotificationCompat.Builder notyBldr = new NotificationCompat.Builder(this, "tasks");
            notyBldr.setSmallIcon(R.drawable.icon);

            notyBldr.setContentTitle(task.getTitle(getApplicationContext()));
            notyBldr.setContentText(message);
            notyBldr.setOngoing(true);

            // Max 1, progress 0 and the indeterminate flag give an animated bar with no count.
            notyBldr.setProgress(1, 0, true);

            postNotification(task, notyBldr);

            lastNotificationTime = now;
        }
    }

    /**
     * Publish a non cancellable notification.
     */
    private void showStartNotification(LongRunningTask task) {
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(this, "tasks");
        bldr.setSmallIcon(R.drawable.stat_anim_atl_working);

        String title = task.getTitle(getApplicationContext());

        bldr.setTicker(title);
        bldr.setContentTitle(title);
        bldr.setContentText(task.getDescription());

        bldr.setOngoing(true);

        bldr.setProgress(100, 0, false);

        if (task.getContentIntent() != null) {
            bldr.setContentIntent(task.getContentIntent());
        } else {
            Intent notificationIntent = new Intent(this, task.getActivityClass());

            TaskStackBuilder stackBuilder = TaskStackBuilder.from(getApplicationContext());
            stackBuilder.addParentStack(task.getActivityClass());
            stackBuilder.addNextIntent(notificationIntent);
            bldr.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The task's hash code becomes the notification id, which later notifications for this
        // task reuse.
        int notyId = task.hashCode();
        Notification n = bldr.getNotification();
        mgr.notify(notyId, n);

        // Both maps are keyed by the task object itself, so the same instance must be passed to
        // the later progress and finish calls.
        notificationIds.put(task, notyId);
        notifications.put(task, n);
    }

    public void finishTask(LongRunningTask task, int messageId, boolean resumeApp) {
        finishTask(task, getString(messageId), resumeApp);
    }

    public void setMaxProgress(LongRunningTask task, long max) {
        String taskId = task.getName();
        // A maximum of -1 marks the task as indeterminate; TestTask passes -1 in its indeterminate
        // mode.
        indeterminate.put(taskId, max == -1);
        maxValues.put(taskId, max);
    }

    /**
     * Update the progress of the task.
     *
     * @param task     The task.
     * @param progress The progress.
     */
    public void updateProgress(LongRunningTask task, long progress, CharSequence posText) {
        // Calls less than 1000 ms after the last accepted one are dropped completely: no
        // notification, no stored value and no callbacks.
        long now = System.currentTimeMillis();
        long diff = now - this.lastProgressTime;

        if (diff < 1000) {
            return;
        }

        String taskName = task.getName();
        long max = 100;

        // With a recorded maximum, a determinate notification is shown; without one, an
        // indeterminate notification is shown if text is given. Callbacks receive 100 as the
        // maximum when none was recorded.
        if (maxValues.containsKey(taskName)) {
            max = maxValues.get(taskName);
            updateProgressNotification(task, progress, max);
        } else if (posText != null) {
            updateIndeterminateNotification(task, posText);
        }

        progressValues.put(taskName, progress);

        synchronized (callbacks) {
            try {
                int callbackCount = callbacks.beginBroadcast();
                for (int i = 0; i < callbackCount; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onProgress(taskName, progress, max, posText);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }

        lastProgressTime = now;
    }

    /**
     * Replaces the progress notification by one with the final message and informs the callbacks.
     *
     * @param task  The finished task.
     * @param msg   Final message.
     * @param error {@code false} if an error occurred.
     */
    void finishTask(LongRunningTask task, String msg, boolean error) {
        // Cleared first, so isIdle and getCurrentTask report no running task from this point on.
        task.running = false;
        // -- cancel the notification
        int notyId = notificationIds.get(task);
        // The ongoing notification is cancelled, and the final one below is posted under the same
        // id.
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(notyId);

        // -- Publish a notification with the final message
        NotificationCompat.Builder bldr = new NotificationCompat.Builder(this, "tasks");
        bldr.setSmallIcon(R.drawable.icon);
        bldr.setContentTitle(task.getTitle(getApplicationContext()));
        bldr.setContentText(msg);

        if (task.getContentIntent() == null) {
            Intent notificationIntent = new Intent(this, task.getActivityClass());

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addParentStack(task.getActivityClass());
            stackBuilder.addNextIntent(notificationIntent);
            // FLAG_ONE_SHOT makes this pending intent usable only once.
            bldr.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT));
        } else {
            bldr.setContentIntent(task.getContentIntent());
        }

        // Auto-cancel removes the final notification when it is tapped.
        bldr.setAutoCancel(true);
        mgr.notify(notyId, bldr.build());

        synchronized (callbacks) {
            try {
                int callbackCount = callbacks.beginBroadcast();
                for (int i = 0; i < callbackCount; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onTaskFinished(task.getName(), msg, error);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }

        // stop the service if no client is bound anymore
        stopIfIdle();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind is counted, and all clients get the same binder.
        bindCount++;
        return this.binder;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        // Creates the "tasks" channel, with low importance, that every notification builder here
        // uses.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "tasks", NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.running_tasks)).build());
    }

    @Override
    public void onDestroy() {
        // shutdown stops the executor from accepting new tasks, and each notification id still
        // stored is then cancelled.
        executor.shutdown();

        // -- take care of pending notifications
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Collection<Integer> values = notificationIds.values();
        for (Integer notyId : values) {
            mgr.cancel(notyId);
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        return super.onUnbind(intent);
    }

    /**
     * The implementation of the {@link ILongRunningTaskService} interface.
     */
    public class ServiceBinder extends ILongRunningTaskService.Stub {

        /**
         * The single task slot; it is replaced whenever startTask accepts a new task, and a
         * finished task stays here with running cleared.
         */
        private LongRunningTask currentTask;
        private Exception startError;

        @Override
        public int startTask(LongRunningTask task) {
            // -2: another task is still running
            if (currentTask != null && currentTask.running) {
                // Returns -2 while the stored task is still running; otherwise the new task is
                // accepted and the method returns 1.
                return -2;
            }

            // -- Start the service
            startService(new Intent(getApplicationContext(), LongRunningTaskService.class));

            // The task gets its start time and service reference and the start notification is
            // posted before the task is queued, because the task's progress and finish calls look
            // up that notification's id.
            try {
                long now = System.currentTimeMillis();
                task.setStartTime(now);
                task.setService(LongRunningTaskService.this);

                currentTask = task;
                currentTask.running = true;

                showStartNotification(task);

                broadcastStart(task);

                // The task runs on the executor thread, so startTask returns without waiting for
                // it.
                executor.execute(task);
            } catch (Exception e) {
                startError = e;
            }

            return 1;
        }

        @Override
        public void unregisterCallback(final LongRunningTaskCallback cb) {
            callbacks.unregister(cb);
        }

        @Override
        public void registerCallback(final LongRunningTaskCallback cb) {
            callbacks.register(cb);
        }

        @Override
        public boolean cancelTask(String taskName) {
            boolean taskCancelled = false;
            // Cancelling only sets the task's cancelled flag, which the task has to check itself;
            // the result is true whenever the name matches the stored task, whether or not it is
            // still running.
            if (currentTask != null) {
                if (currentTask.getName().equals(taskName)) {
                    currentTask.cancel();
                    taskCancelled = true;
                }
            }

            return taskCancelled;
        }

        @Override
        public LongRunningTask getCurrentTask() {
            return currentTask != null && currentTask.running ? currentTask : null;
        }

        @Override
        public boolean isIdle() {
            return currentTask == null || !currentTask.running;
        }

        @Override
        public boolean isTaskRunning(String taskName) {
            return currentTask != null && taskName.equals(currentTask.getName()) && currentTask.running;
        }
    }

}
