/*
 * Adds to FileTask an output directory, resolved once at construction from the activity's shared
 * directory through FileShareHelper.
 */
package com.miberen.mapapp.task;

import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.FileShareHelper;

import java.io.File;

/**
 * A file task with an output directory.
 * 
 */
public abstract class DirectoryFileTask<Params,Progress> extends FileTask<Params,Progress> {

	protected File outputDir;
	
	protected DirectoryFileTask(FragmentActivity activity) {
		super(activity);
		this.outputDir = FileShareHelper.getSharedDir(activity);
	}

}
