/*
 * Runs several LongRunningTask objects one after another as a single service task, with one
 * progress step per sub-task and one finish message. Sub-tasks run on the calling thread through
 * their own run methods. Once cancelled is set, the remaining sub-tasks are skipped but still
 * stepped through in progress.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

/**
 * Task to run multiple Tasks as one (i.e. delete files first and then remove empty folders).
 *
 *
 */
public class CompoundTask extends LongRunningTask {

    private final Context appContext;
    private final String title;
    /**
     * Array order is execution order. addTask replaces the array with a longer copy.
     */
    private LongRunningTask[] tasks;

    protected CompoundTask(Activity activity, String name, String titleName, LongRunningTask... subTasks) {
        super(activity, name);
        appContext = activity.getApplicationContext();
        title = titleName;
        tasks = subTasks;
    }

    /* (non-Javadoc)
     * @see com.miberen.mapapp.lrt.LongRunningTask#getTitle(android.content.Context)
     */
    @Override
    public String getTitle(Context ctx) {
        return title;
    }

    /**
     * Appends newTask at the end by copying into a list and back. Call it before run, which reads
     * the array length once at the start.
     */
    protected void addTask(LongRunningTask newTask) {
        ArrayList<LongRunningTask> list = new ArrayList<LongRunningTask>();
        for (LongRunningTask task : tasks) {
            list.add(task);
        }
        list.add(newTask);
        tasks = list.toArray(new LongRunningTask[list.size()]);
    }

    @Override
    public void run() {
        running = true;
        try {
            // The maximum is one more than the sub-task count. For example, 3 sub-tasks give a
            // maximum of 4, while the loop reports steps 1 to 3.
            service.setMaxProgress(this, tasks.length + 1);

            int size = tasks.length;
            for (int idx = 0; idx < size; idx++) {
                LongRunningTask lrt = this.tasks[idx];
                service.updateProgress(this, idx + 1, lrt.getTitle(appContext));

                // After cancellation the loop still posts each remaining title as progress but
                // runs nothing.
                if (!cancelled) {
                    lrt.run();
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);

        } finally {
            // The success flag is always true, even after a caught exception. The message depends
            // only on cancelled.
            service.finishTask(this, (cancelled)? R.string.op_cancelled: R.string.op_finished_successfully, true);
            running = false;
        }
    }
}
