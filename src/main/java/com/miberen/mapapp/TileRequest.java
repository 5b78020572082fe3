package com.miberen.mapapp;

import java.io.File;

import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.MathUtil;

/**
 * Request for a tile.
 */
public class TileRequest {
    public final int zoom;
    public final int x;
    public final int y;
    final TileCacheInfo cacheInfo;

    private File cacheFile;
    private File foundFile;
    private String remoteUrl;
    private final String fileName;
    boolean cacheable;

    final String relativePath;

    private int tileX, tileY;

    public TileRequest(TileCacheInfo cacheInfo, int x, int y, int z) {
        super();
        this.cacheInfo = cacheInfo;
        this.x = x;
        this.y = y;
        this.zoom = z;

        // Indexes are reduced modulo 2^z (4 at z=2) before the path and file name are derived. x
        // and y keep the requested values for toString and for distance sorting.
        int n = (int) Math.pow(2, z);
        this.tileX = MathUtil.mod(this.x, n);
        this.tileY = MathUtil.mod(this.y, n);

        this.relativePath = cacheInfo.getCacheKey(tileX, tileY, zoom);
        this.fileName = cacheInfo.getTileFileName(tileX, tileY, zoom);
        this.cacheable = cacheInfo.supportsCache();
    }

    /**
     * Get the cache file below the given directory, or null if the tile has no file name.
     */
    public File resolveFile(File targetDir) {
        // A null file name means this tile has no disk cache file.
        if (fileName == null)
            return null;

        // Resolved once; later calls reuse this file and ignore targetDir.
        if (cacheFile == null) {
            cacheFile = FileUtils.fileWithParents(targetDir, fileName, true);
        }

        return cacheFile;
    }

    public String getRemoteUrl() {
        if (cacheInfo.isOffline())
            return null;

        if (remoteUrl == null) {
            remoteUrl = cacheInfo.getRemoteUrl(tileX, tileY, zoom);
        }

        return remoteUrl;
    }

    /**
     * Get the file or null if no file was found.
     * @param baseDir base cache directory
     * @return file or null
     */
    public File findExistingFile(File baseDir) {
        // Only a hit is remembered. A miss is checked again on the next call, so a tile written in
        // the meantime is found.
        if (foundFile != null)
            return foundFile;

        File f = resolveFile(baseDir);
        if (f == null || !f.exists()) {
            foundFile = null;
        } else {
            foundFile = f;
        }
        return foundFile;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Tiles without a file name count as cached. Otherwise the file must exist and cacheInfo.isStale(f)
     * must be false.
     */
    boolean isCached(File baseDir) {
        if (fileName == null)
            return true;

        File f = findExistingFile(baseDir);
        return f != null && !cacheInfo.isStale(f);
    }

    @Override
    public String toString() {
        return x + " / " + y + " / " + zoom;
    }
}
