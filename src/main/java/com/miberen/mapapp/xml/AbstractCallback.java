package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.FileCreator;

import java.io.File;

/**
 * Subclasses implement one of writeFile and export; the other one calls it.
 */
public abstract class AbstractCallback<T> implements FileCreator<T> {

    public File writeFile(Context ctx, File toFile, T... data) {
        return export(ctx, toFile, data);
    }

    public File export(Context ctx, File toFile, T... data) {
        return writeFile(ctx, toFile, data);
    }
}
