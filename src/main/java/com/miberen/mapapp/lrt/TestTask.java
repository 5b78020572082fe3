/*
 * Exercises the service with a dummy task that reports progress from 0 to 99, pausing 250 ms
 * between steps and stopping early when cancelled. In indeterminate mode it sets the maximum to -1
 * and gets a different title. The finally block always reports a cancelled or success message
 * through finishTask, so the service's notifications and callbacks are closed out even if the loop
 * throws.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

/**
 * To test the service and the task API.
 */
public class TestTask extends LongRunningTask {

    private final boolean indeterminate;

    public TestTask(Activity activity, boolean indeterminate) {
        super(activity);
        this.indeterminate = indeterminate;
        description = "To test the Long running task service";
    }

    @Override
    public String getTitle(Context ctx) {
        return indeterminate ? "TestTask intermediate" : "TestTask";
    }

    @Override
    public void run() {
        this.running = true;

        try {

            // -1 marks the progress as indeterminate in setMaxProgress.
            service.setMaxProgress(this, indeterminate ? -1 : 100);

            for (int i = 0; i < 100; i++) {
                if (cancelled) {
                    break;
                }

                service.updateProgress(this, i, "Testing...");
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    AppLog.logException(e);
                }
            }
        } finally {
            // The message depends on the cancelled flag at the time the loop ends.
            service.finishTask(this, cancelled ? R.string.op_cancelled : R.string.op_finished_successfully, true);
            this.running = false;
        }
    }

}
