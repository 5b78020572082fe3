package com.miberen.mapapp.util;

import java.io.File;

/**
 * Interface to implement if something must be done on a selected file.
 *
 */
public interface FileCallback<T> {

    void onFileSelected(final T fileOrDir);

    boolean shouldStop();

    /**
     * Abstract adapter impl.
     */
    abstract class FileCallbackAdapter implements FileCallback<File> {
        /**
         * Never stops the walk by default; subclasses override shouldStop to end it early.
         */
        @Override
        public boolean shouldStop() {
            return false;
        }
    }
}
