package com.miberen.mapapp.util;

import java.io.File;

/**
 * Interface to implement if something must be done on a selected file.
 *
 */
public interface FileCallback<T> {

    void onFileSelected(final T fileOrDir);

    boolean isAvailable();

    /**
     * Abstract adapter impl.
     */
    abstract class FileCallbackAdapter implements FileCallback<File> {
        /**
         * Unavailable by default; subclasses override isAvailable to offer the callback.
         */
        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
