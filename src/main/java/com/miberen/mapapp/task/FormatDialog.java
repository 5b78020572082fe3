/*
 * Shows a single-choice dialog over a task's file formats, preselecting the format chosen last,
 * which a static field keeps across dialogs and tasks.
 */
package com.miberen.mapapp.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miberen.mapapp.ShareHelper;

public class FormatDialog {
	
	private static ShareHelper.FileFormat selectedFormat = ShareHelper.FileFormat.GPX;

	public static void show2(Activity activity, final FileTask<?, ?> task, DialogInterface.OnClickListener onOkListener, int titleResId) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(titleResId);
		
		final ShareHelper.FileFormat[] formats = task.getFormats();
		String[] labels = ShareHelper.formatLabels(activity, formats);
		
		int preSelected = ShareHelper.indexOf(formats, selectedFormat);
		// If the remembered format is not among this task's formats, the first one is chosen and
		// remembered; an empty format list makes formats[0] throw.
		if(preSelected  > formats.length-1 || preSelected < 0){
			preSelected = 0;
			selectedFormat = formats[preSelected];
		}
		// Set before the dialog shows, so OK works even if no item is tapped.
		task.setFormat(selectedFormat);
		
		b.setSingleChoiceItems(labels, preSelected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedFormat = formats[which];
				task.setFormat(selectedFormat);
			}
		});
		b.setPositiveButton(titleResId, onOkListener);
		b.setNegativeButton(android.R.string.cancel, null);
		b.create().show();
	}
}
