/*
 * Base for tasks whose result is a File: onPostExecute casts the background result to File and
 * hands it to deliver, which runs ProgressTask's cleanup of dismissing the dialog and unlocking
 * orientation.
 */
package com.miberen.mapapp.task;

import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

import com.miberen.mapapp.R;
import com.miberen.mapapp.ShareHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The basic task that handles its output as a {@link File}.
 * 
 */
public abstract class FileTask<Params, Progress> extends ProgressTask {

	protected ArrayList<ShareHelper.FileFormat> formats = new ArrayList<ShareHelper.FileFormat>();
	
	protected ShareHelper.FileFormat selectedFormat;
	
	protected FileTask(FragmentActivity activity) {
		super(activity);
	}
	
	protected FileTask(FragmentActivity activity, int messageResId) {
		super(activity, messageResId);
	}
	
	public void setFormat(ShareHelper.FileFormat format) {
		this.selectedFormat = format;
	}
	
	protected void deliver(File file) {
        super.onPostExecute(file);
    }
	
	/**
	 * Shows a short toast made of the error_occurred text, a colon, a line break and the
	 * throwable's localized message.
	 */
	protected void showError(Throwable t) {
		StringBuilder sb = new StringBuilder(activity.getString(R.string.error_occurred));
		sb.append(":\n").append(t.getLocalizedMessage());
        Toast.makeText(activity, sb.toString(), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns a new array, so changing it leaves the formats list untouched.
	 */
	public ShareHelper.FileFormat[] getFormats() {
		return formats.toArray(new ShareHelper.FileFormat[formats.size()]);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		deliver((File)result);
	}
}
