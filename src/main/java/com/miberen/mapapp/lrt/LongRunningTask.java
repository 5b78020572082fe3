package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * To realize long running tasks.
 */
public abstract class LongRunningTask implements Runnable, Parcelable {

    /**
     * Only the Activity's class is kept, not the instance. It is used to build the notification
     * intent when no content intent is set.
     */
    protected final Class<? extends Activity> activityClass;
    public final String name;

    protected String description;
    /**
     * cancelled is only a request and the task's run() has to poll it. running is what the binder
     * checks to decide whether another task may start.
     */
    protected boolean cancelled, running;

    protected LongRunningTaskService service;
    protected Exception error;
    private long startTime;
    private PendingIntent contentIntent;

    public static Creator<? extends LongRunningTask> CREATOR;

    protected LongRunningTask(Activity activity, String name) {
        this.activityClass = activity.getClass();
        this.name = name;
    }

    protected LongRunningTask(Activity activity) {
        this.activityClass = activity.getClass();
        // Without an explicit name the class name is used, so all tasks of one class share a name.
        // The service keys progress values and cancellation by this name.
        this.name = getClass().getName();
    }

    /**
     * Get the title of the task
     */
    public abstract String getTitle(Context ctx);

    /**
     * Cancel the task (if supported by the task).
     */
    void cancel() {
        // Cancellation is cooperative: this only sets the flag and never interrupts the worker
        // thread.
        this.cancelled = true;
    }

    /**
     * Set the start time of the task.
     *
     * @param startTime The start time in ms.
     */
    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Set the task's content intent. If not set the tasks {@link android.app.Activity} will be
     * started.
     */
    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    /**
     * Set a reference to the {@link LongRunningTaskService}.
     */
    void setService(LongRunningTaskService service) {
        this.service = service;
    }

    /**
     * The task description (if set).
     */
    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Get the start time of the task.
     *
     * @return The start time in ms.
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Get the task's {@link Activity}.
     */
    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    /**
     * The task's content intent.
     *
     * @return {@code null} if not set; else the {@link PendingIntent}.
     */
    PendingIntent getContentIntent() {
        return contentIntent;
    }

}
