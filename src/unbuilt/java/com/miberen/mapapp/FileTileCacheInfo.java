package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.TileUrlBuilder;
import com.miberen.mapapp.util.UrlTileSource;

import java.io.File;

/**
 * Tiles come only from files in a local directory. Nothing is downloaded, and the remote and
 * fallback URLs are always null.
 */
public class FileTileCacheInfo extends TileCacheInfo {
    /**
     * Builds the file path of a tile.
     */
    private TileUrlBuilder pathBuilder;

    public FileTileCacheInfo() {
        baseUrl = null;
        tileSize = 256;
        pendingInit = true;
    }

    private String buildTilePath(int x, int y, int z) {
        return pathBuilder.tileUrl(x, y, z);
    }

    @Override
    public TileProcessor getTile(TileRequest tileRequest) {
        // pathBuilder is set only in init, so this requires init to have run.
        File tileFile = new File(buildTilePath(tileRequest.x, tileRequest.y, tileRequest.zoom));
        return new FileTileTask(tileRequest, tileFile);
    }

    @Override
    public String getRemoteUrl(int x, int y, int z) {
        return null;
    }

    @Override
    public void init(Context ctx, TileCacheInfo.InitConfig config, MessageLog msgLog) {
        super.init(ctx, config, msgLog);

        cachePath = config.cachePath;
        // A missing path or directory is only logged. Initialization carries on.
        if (cachePath == null)
            msgLog.addError("An error occurred", "The path to the cache is not set!");
        else {
            File cacheDir = new File(cachePath);
            if (!cacheDir.exists())
                msgLog.addError("An error occurred", "The given dir " + cacheDir.getAbsolutePath() + " does not exist!");
        }
        this.localTiles = true;
        this.downloadTiles = false;

        StringBuilder url = new StringBuilder(cachePath);
        // Adds a separator so the template's tile part joins the directory. Example:
        // "/sdcard/tiles" becomes "/sdcard/tiles/". A trailing backslash is accepted as well.
        if (!cachePath.endsWith("\\") && !cachePath.endsWith("/"))
            url.append("/");
        pathBuilder = new UrlTileSource.SimpleUrlTileSource(url.toString(), config.imageExtension);

        // Cleared only at the end, once pathBuilder exists.
        pendingInit = false;
    }

    @Override
    public String getTileFilePath(int x, int y, int zoom) {
        return buildTilePath(x, y, zoom);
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
    public boolean isOnline() {
        return false;
    }
}
