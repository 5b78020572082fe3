package com.miberen.mapapp;

import java.io.File;

/**
 * Simple interface to validate files located inside a folder.
 */
public interface FileValidator {

    /**
     * Return if the file found at the specified coordinates for the specified zoom level
     * is accepted.
     */
    boolean accept(int x, int y, int zoom, File f);
}
