package com.miberen.mapapp;

import java.io.File;

/**
 * The download is written to a temporary file and is distinct from the target until it is
 * finished.
 */
public abstract class DownloadFileBase implements FileValidator {

    /**
     * Returns the file, next to the target file, that holds the data while it is downloaded.
     */
    protected File getPartialFile(File targetFile) {
        // For example, a target "a.map" gives "a.map.dwn" in the same folder.
        return new File(targetFile.getParentFile(), new StringBuilder(targetFile.getName()).append(".dwn").toString());
    }
}
