/*
 * Deletes a directory tree through FileUtils.deleteWithProgress, passing its progress to the
 * service and finishing with a cancelled or success message. The CancelableProgress created in run
 * doubles as the cancellation handle, so cancel has effect only once run has created it. A
 * RuntimeException is kept in error and makes the finish call's success flag false.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import com.miberen.mapapp.R;
import com.miberen.mapapp.StringFormatter;
import com.miberen.mapapp.util.CancelableProgress;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Helper task to recursively delete files.
 */
public class DeleteDirTask extends LongRunningTask {

	/**
	 * Created fresh in each run and null before the first one.
	 */
	private CancelableProgress progress;
	private final File dir;
	
	
	public DeleteDirTask(Activity activity, File dir){
		this(activity, DeleteDirTask.class.getName(), dir);
	}
	
	public DeleteDirTask(Activity activity, String taskName, File dir) {
		super(activity, taskName);
		this.dir = dir;
		// Fixed at construction with the directory's absolute path.
		description = StringFormatter.getFormattedString(activity, R.string.deleting_0, dir.getAbsolutePath());
	}

	/* (non-Javadoc)
	 * @see com.miberen.mapapp.lrt.LongRunningTask#getTitle(android.content.Context)
	 */
	@Override
	public String getTitle(Context ctx) {
		return StringFormatter.getFormattedString(ctx, R.string.deleting_0, dir.getAbsolutePath());
	}

    /* (non-Javadoc)
     * @see com.miberen.mapapp.lrt.LongRunningTask#cancel()
     */
    @Override
    public void cancel() {
    	// Before run, progress is null, so the call does nothing and cancelled stays false.
    	if (progress != null){
    		progress.cancel();
    		cancelled = true;
    	}
    }

    @Override
    public void run() {
    	try {            
            this.running = true;
            
            progress = new CancelableProgress(){
				private boolean first = true;

				@Override
				public void onProgress(int current, int max) {
					// Only the first callback sets the maximum; later max values are ignored.
					if (first){
						service.setMaxProgress(DeleteDirTask.this, max);
						first = false;
					}
					// Sends no message, only the current count.
					service.updateProgress(DeleteDirTask.this, current, null);
				}
            };

            FileUtils.deleteWithProgress(dir, progress);
        } catch (RuntimeException e){
        	// The failure is kept in error; the last finishTask argument below tells whether the
        	// run succeeded.
        	error = e;
        	
        } finally {
            this.running = false;
        }
    	
    	// Called after the finally block, so running is already false. For example, a cancel with
    	// no exception reports op_cancelled with success true.
    	service.finishTask(DeleteDirTask.this, cancelled ? R.string.op_cancelled : R.string.op_finished_successfully, error == null);
    }
}
