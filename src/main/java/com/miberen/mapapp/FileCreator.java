package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

/**
 * Called without properties, writeFile receives an empty array, never a missing one.
 */
public interface FileCreator<T> {

	/**
	 * Returns a file for the given folder and optional properties.
	 */
	File writeFile(Context context, File tileCacheFolder, T ... properties);
}
