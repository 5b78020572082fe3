/*
 * Binds an activity to LongRunningTaskService and gives it a small client API to start, query and
 * cancel tasks. The constructor starts binding at once, but the service reference is filled in
 * only when onServiceConnected arrives. That callback registers the optional task callback and
 * notifies the ready listener, so the other methods are meant for use after it. Starting a task
 * first asks the service whether it is idle and shows a busy dialog if not. executeWithProgress
 * also opens a TaskProgressDialog when the service accepts the task, and release unregisters the
 * callback and unbinds.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miberen.mapapp.FragmentDialogs;
import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.util.AppLog;

public class LongRunningTaskRunner {

	/**
	 * Lets the owner know when service calls can be made, because binding finishes asynchronously
	 * after the constructor returns.
	 */
	public interface ServiceReadyListener {
		void onServiceReady();
	}

	private final Activity activity;
	private LongRunningTaskCallback callback;
	private ServiceReadyListener listener;
	private ILongRunningTaskService service;
	private boolean bound;

	public LongRunningTaskRunner(Activity activity) {
		this(activity, null, null);
	}

	public LongRunningTaskRunner(Activity activity, LongRunningTaskCallback callback, ServiceReadyListener listener) {
		this.activity = activity;
		this.callback = callback;
		this.listener = listener;

		// The connection field is already set here because Java runs field initializers before the
		// constructor body; BIND_AUTO_CREATE creates the service if it is not running.
		bound = activity.bindService(new Intent(activity, LongRunningTaskService.class), connection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Gives the service object directly when it runs in this process, otherwise a proxy.
			service = ILongRunningTaskService.Stub.asInterface(binder);
			if (callback != null) {
				try {
					// Registration happens here rather than in the constructor because service is
					// null until this point.
					service.registerCallback(callback);
				} catch (RemoteException e) {
					AppLog.logException(e);
				}
			}
			if (listener != null) {
				listener.onServiceReady();
			}
			// bound is already set when bindService succeeds, so release before connection still unbinds.
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (callback != null) {
				try {
					service.unregisterCallback(callback);
				} catch (RemoteException e) {
					AppLog.logException(e);
				}
			}
			// Clearing the reference and the flag keeps release from unregistering or unbinding a
			// connection that is already gone.
			service = null;
			bound = false;
		}
	};

	private int startTask(LongRunningTask task) {
		// Returns the service's result code, or -1 when the remote call fails.
		int result = -1;
		try {
			result = service.startTask(task);
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
		return result;
	}

	private void showBusyMessage(Context context, FragmentManager fragmentManager) {
		// a different task is already running ...
		AlertOptionsDialog busyDialog = new AlertOptionsDialog();
		Bundle args = new Bundle();
		args.putString("msg", "Another task is currently executing. Please try again later.");
		args.putBoolean("bt.pos.visible", false);
		args.putString("bt.neg.txt", context.getString(android.R.string.ok));
		busyDialog.setArguments(args);
		FragmentDialogs.showDialog(fragmentManager, busyDialog);
	}

	private int startWithProgress(Activity activity, FragmentManager fragmentManager, LongRunningTask task, boolean indeterminate) {
		int result = -1;

		try {
			result = service.startTask(task);
			// Only a result of 1 opens the progress dialog; any other code, including -1 from a
			// failed call, is passed back to the caller with no dialog.
			if (result == 1) {
				showProgressDialog(activity, fragmentManager, task, indeterminate);
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}

		return result;
	}

	private static void showProgressDialog(Activity activity, FragmentManager fragmentManager, LongRunningTask task, boolean indeterminate) {
		
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Removing any dialog still shown under the same tag, in the same transaction, leaves at
		// most one progress dialog on screen.
		Fragment prev = fragmentManager.findFragmentByTag("pgr_frg");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment newFragment = new TaskProgressDialog();
		Bundle args = new Bundle();
		// The dialog matches finish callbacks against getName, so this id must be the name the
		// service reports.
		args.putString(TaskProgressDialog.TAG_TASK_ID, task.getName());
		args.putString(TaskProgressDialog.TAG_TASK_TITLE, task.getTitle(activity));
		args.putString(TaskProgressDialog.TAG_TASK_MSG, task.getDescription());
		args.putBoolean(TaskProgressDialog.TAG_TASK_INDETERMINATE, indeterminate);
		newFragment.setArguments(args);
		// show commits the transaction, so the removal and the add take effect together.
		newFragment.show(ft, "pgr_frg");
	}

	/**
	 * Returns -1 when the service is busy (after showing the busy dialog) or when the call fails;
	 * otherwise returns the service's start result.
	 */
	public int executeWithProgress(Activity activity, FragmentManager fragmentManager, LongRunningTask task, boolean indeterminate) {
		int result = -1;
		
		if (isIdle() == false) {
			showBusyMessage(activity, fragmentManager);
		} else {
			result = startWithProgress(activity, fragmentManager, task, indeterminate);
		}
		
		return result;
	}
	
	public int executeTask(Context context, FragmentManager fragmentManager, LongRunningTask task) {
		int result = -1;
		
		if (isIdle() == false) {
			showBusyMessage(context, fragmentManager);
		} else {
			result = startTask(task);
		}
		
		return result;
	}

	/**
	 * The bound guard makes a second call do nothing; an exception from unregistering or unbinding
	 * is only logged.
	 */
	public void release() {
		if(bound && connection != null) {
			try {
				if(callback != null && service != null){
					service.unregisterCallback(callback);
				}
				activity.unbindService(connection);
				bound = false;
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}
	
	/**
	 * A failed remote query yields false, so the execute methods treat it as busy and show the
	 * busy message.
	 */
	public boolean isIdle() {
		boolean result = false;
		try {
			result = service.isIdle();
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
		return result;
	}
	
	/**
	 * Cancels by the current task's name, and returns false when nothing is running or the call
	 * fails.
	 */
	public boolean cancelCurrentTask() {
		try {
			LongRunningTask currentTask = service.getCurrentTask();
			if(currentTask != null) {
				return service.cancelTask(currentTask.getName());
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
		return false;
	}
	
	public LongRunningTask getCurrentTask() {
		LongRunningTask result = null;
		try {
			result = service.getCurrentTask();
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
		return result;
	}

}
