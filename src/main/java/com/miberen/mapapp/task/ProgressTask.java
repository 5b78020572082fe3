/*
 * AsyncTask base that shows a ProgressDialog and locks screen orientation while work runs:
 * onPreExecute locks orientation and shows the dialog, and onPostExecute dismisses it and unlocks.
 * A subclass that overrides onPostExecute has to call this version, or the dialog stays up and
 * orientation stays locked.
 */
package com.miberen.mapapp.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;

public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements DialogInterface.OnCancelListener {

    protected FragmentActivity activity;
    private final int messageResId;
    private boolean cancelable;
    private boolean indeterminate;

    protected ProgressDialog progressDialog;

    /**
     * Defaults to the op_in_progress message, a dialog that cannot be cancelled, and indeterminate
     * progress.
     */
    public ProgressTask(FragmentActivity activity) {
        this(activity, R.string.op_in_progress, false, true);
    }

    public ProgressTask(FragmentActivity activity, int messageResId) {
        this(activity, messageResId, false, true);
    }

    public ProgressTask(FragmentActivity activity, int messageResId, boolean cancelable, boolean indeterminate) {
        this.activity = activity;
        this.messageResId = messageResId;
        this.cancelable = cancelable;
        this.indeterminate = indeterminate;
    }

    public ProgressTask(FragmentActivity activity, boolean cancelable, boolean indeterminate) {
        this(activity, R.string.op_in_progress, cancelable, indeterminate);
    }

    protected String getMessage() {
        return activity.getString(messageResId);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Reached only from a cancelable dialog; cancel(true) also interrupts the background
        // thread if it is running.
        this.cancel(true);
    }

    @Override
    protected void onPostExecute(Result result) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            ScreenUtil.setOrientationLocked(activity, false);
        }
    }

    @Override
    protected void onPreExecute() {
        ScreenUtil.setOrientationLocked(activity, true);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getMessage());

        progressDialog.setIndeterminate(indeterminate);
        // A determinate dialog uses the horizontal bar style so that progress values can be shown.
        if (!indeterminate) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.setCancelable(cancelable);
        // The listener is attached only for cancelable dialogs, so only they route to onCancel.
        if (cancelable) {
            progressDialog.setOnCancelListener(this);
        }
        progressDialog.show();
    }
}
