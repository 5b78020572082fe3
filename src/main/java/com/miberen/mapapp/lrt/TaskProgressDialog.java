/*
 * Shows a retained progress dialog for one named task and keeps it in step with
 * LongRunningTaskService. The task name, title, message and indeterminate flag come from the
 * arguments bundle the runner sets. The fragment binds in onResume and unbinds in onPause; on each
 * connection it registers its callback and dismisses itself if the task is no longer running. The
 * callback ignores events for other task names, moves the bar on progress reports and dismisses
 * the dialog when the matching task finishes. The cancel button asks the service to cancel, while
 * the other button only closes the dialog.
 */
package com.miberen.mapapp.lrt;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.fragment.app.DialogFragment;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;

public class TaskProgressDialog extends DialogFragment {

	static final String TAG_TASK_ID = "task.id";
	static final String TAG_TASK_TITLE = "task.title";
	static final String TAG_TASK_MSG = "task.msg";
	static final String TAG_TASK_INDETERMINATE = "task.intermediate";

	private ILongRunningTaskService service;
	private ProgressDialog progressDialog;
	private String taskName;
	private String title;
	private String message;
	private boolean indeterminate;
	private boolean maxSet;
	private boolean bound; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// The task id is read without a check because every match below depends on it; the other
		// values keep their null or false defaults when absent.
		taskName = args.getString(TAG_TASK_ID);
		if(args.containsKey(TAG_TASK_TITLE)){
			title = args.getString(TAG_TASK_TITLE);
		}
		if(args.containsKey(TAG_TASK_MSG)){
			message = args.getString(TAG_TASK_MSG);
		}
		if(args.containsKey(TAG_TASK_INDETERMINATE)){
			indeterminate = args.getBoolean(TAG_TASK_INDETERMINATE);
		}
		
		// Retaining the instance keeps taskName and the other fields across configuration changes,
		// so they are not rebuilt from the arguments.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		// A new ProgressDialog has no maximum yet, so the flag is reset to let the next progress
		// report set one.
		maxSet = false;
		progressDialog.setIndeterminate(indeterminate);
		if(!indeterminate){
			// Horizontal style shows a numeric bar; indeterminate dialogs keep the default
			// spinner.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}
		if(title != null) {
			progressDialog.setTitle(title);
		}
		if(message != null) {
			progressDialog.setMessage(message);
		}
		
		progressDialog.setButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Cancellation is requested by name; whether the service refuses, accepts or
					// the call fails, the dialog still closes.
					if(service != null && service.cancelTask(taskName)){
						getDialog().dismiss();
					}
				} catch (RemoteException e) {
					AppLog.logException(e);
				}
				getDialog().dismiss();
			}
		});
		progressDialog.setButton2(getString(R.string.run_in_bg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getDialog().dismiss();
			}
		});
		
		return progressDialog;
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the dismiss listener while the view is torn down keeps a retained dialog
		// fragment from being dismissed along with its old dialog on a configuration change.
		if (getDialog() != null && getRetainInstance()){
            getDialog().setOnDismissListener(null);
        }
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(bound && serviceConnection != null) {
			// The flag is cleared before unbinding, so even if unbinding throws, onResume can bind
			// again.
			bound = false;
			try {
				getActivity().unbindService(serviceConnection);
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!bound){
			// Binding on each resume triggers onServiceConnected again, which rechecks whether the
			// task ended while the dialog was paused.
			getActivity().bindService(new Intent(getActivity(), LongRunningTaskService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private LongRunningTaskCallback callback = new LongRunningTaskCallback.CallbackStub() {
		
		// The maximum is taken from the first progress report for each dialog; later changes to
		// max are ignored.
		
		@Override
		public void onTaskStarted(LongRunningTask task) {
		}
		
		@Override
		public void onProgress(String taskName, long progress, long max, CharSequence details) {
			// Events are dropped after the fragment is detached, for indeterminate dialogs, and
			// for any other task name.
			if(!isAdded() || indeterminate || !taskName.equals(TaskProgressDialog.this.taskName)){
				return;
			}
			if(!maxSet){
				// ProgressDialog takes ints, so the long values from the service are cast.
				progressDialog.setMax((int) max);
				maxSet = true;
			}
			progressDialog.setProgress((int) progress);
		}
		
		@Override
		public void onTaskFinished(String name, String status, boolean canceled) {
			if(!isAdded()){
				return;
			}
			// Cancelled and normal finishes both close the dialog; the status text is not shown.
			if(name.equals(taskName)){
				getDialog().dismiss();
			}
		}
	};
    
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ILongRunningTaskService.Stub.asInterface(binder);
			try {
				service.registerCallback(callback);
				// A task that ended while the dialog was unbound will send it no finish callback,
				// so the dialog closes here instead of waiting.
				if(!service.isTaskRunning(taskName)){
					getDialog().dismiss();
				}
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			bound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			try {
				service.unregisterCallback(callback);
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			// Only the service reference is cleared here; bound keeps its value until onPause.
			service = null;
		}
	};
}
