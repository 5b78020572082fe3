/*
 * Tile source that reads tiles from a local directory instead of the network. The constructor
 * marks it pending. initialize checks the directory given as pathPrefix, builds a path builder
 * over it with the configured extension and clears pending. createTileTask turns each request into
 * a file-backed task. initialize must run before any tile path is built, since pathBuilder is set
 * only there.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.TileUrlBuilder;
import com.miberen.mapapp.util.UrlTileSource;

import java.io.File;

public class FileTileCacheInfo extends TileCacheInfo {
    /**
     * Builds the file path of a tile.
     */
    private TileUrlBuilder pathBuilder;

    private String cachePath;

    public FileTileCacheInfo() {
        baseUrl = null;
        tileSize = 256;
        pending = true;
    }

    private String buildLocalPath(int x, int y, int z) {
        return pathBuilder.tileUrl(x, y, z);
    }

    @Override
    public TileProcessor createTileTask(TileRequest tileRequest) {
        File tileFile = new File(buildLocalPath(tileRequest.x, tileRequest.y, tileRequest.zoom));
        return new FileTileTask(tileRequest, tileFile);
    }

    @Override
    public String getTileUrl(int x, int y, int z) {
        return null;
    }

    @Override
    public void initialize(Context ctx, TileCacheInfo.InitConfig config, MessageLog msgLog) {
        super.initialize(ctx, config, msgLog);

        // A null or missing directory is only reported to msgLog; setup still goes on, with an
        // empty prefix when the path is null.
        cachePath = config.pathPrefix;
        if (cachePath == null)
            msgLog.addError("An error occurred", "The path to the cache is not set!");
        else {
            File cacheDir = new File(cachePath);
            if (!cacheDir.exists())
                msgLog.addError("An error occurred", "The given dir " + cacheDir.getAbsolutePath() + " does not exist!");
        }
        this.localTiles = true;
        this.downloadTiles = false;

        StringBuilder url = new StringBuilder(cachePath != null ? cachePath : "");
        // Adds a separator only when none ends the path, e.g. "/sdcard/tiles" becomes
        // "/sdcard/tiles/" while "C:\tiles\" stays as is.
        if (cachePath != null && !cachePath.endsWith("\\") && !cachePath.endsWith("/"))
            url.append("/");
        pathBuilder = new UrlTileSource.SimpleUrlTileSource(url.toString(), config.fileExtension);

        pending = false;
    }

    public String getTileFilePath(int x, int y, int zoom) {
        return buildLocalPath(x, y, zoom);
    }

    @Override
    public String getFallbackUrl(int x, int y, int z) {
        return null;
    }

    @Override
    public boolean isOffline() {
        return true;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }
}
