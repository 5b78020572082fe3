package com.miberen.mapapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * Describes one tile layer: where its tiles are fetched from, how they are stored locally, and its
 * zoom range. Subclasses override the default hooks below.
 */
public class TileCacheInfo {

    /**
     * Attribution or title text for a layer, given as a string resource id and an optional icon
     * flag.
     */
    public static class Annotation {

        public final boolean showIcon;

        public final int textRes;

        public Annotation(int textRes) {
            this(textRes, false);
        }

        public Annotation(int textRes, boolean showIcon) {
            this.showIcon = showIcon;
            this.textRes = textRes;
        }
    }

    public interface Listener {
        public enum Status {
            ERR_NO_NETWORK_RETRY,
            ERR_UNKNOWN,
            ERR_NO_TILESERVER_URL_USING_FALLBACK
        }

        void onPrepared(TileCacheInfo source, String msg);

        void onPrepareError(TileCacheInfo source, TileCacheInfo.Listener.Status status, String msg);
    }

    /**
     * Values that initialize copies into a TileCacheInfo. pathPrefix is given without a trailing
     * slash.
     */
    public static class InitConfig {

        public final String baseUrl;
        final String name;
        public final String pathPrefix;
        public final String fileExtension;
        public final int minZoom;
        final int maxZoom;
        final int tileSize;
        final boolean overlay;
        final boolean transparent;

        public InitConfig(String baseUrl, String name, String pathPrefix, String fileExtension, int minZoom, int maxZoom, int tileSize, boolean overlay, boolean transparent) {
            this.baseUrl = baseUrl;
            this.name = name;
            this.pathPrefix = pathPrefix;
            this.fileExtension = fileExtension;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.tileSize = tileSize;
            this.overlay = overlay;
            this.transparent = transparent;
        }
    }

    protected String baseUrl;

    protected String pathPrefix;

    protected int tileSize = 256;

    protected String fileExtension;

    private int titleRes = -1;

    protected String name;

    protected String description;

    protected int maxZoom;

    protected int minZoom;

    protected boolean overlay;

    protected boolean transparent;

    private float opacity = 100;

    protected boolean pending;

    /** Set for layers that have no download source (local files, archives). */
    protected boolean offline;

    /** Set for layers whose tiles are read in place (a local folder), so they get no cache file. */
    protected boolean localTiles;

    protected boolean downloadTiles;

    public long id = -1;

    /**
     * The layer counts as uninitialized until initialize runs, so isInitialized reports false.
     */
    protected TileCacheInfo() {
        this.pending = true;
    }

    /**
     * Builds an overlay layer (overlay true, transparent false).
     */
    TileCacheInfo(String baseUrl, int titleRes, String pathPrefix, String fileExtension, int maxZoom, int tileSize) {
        this(baseUrl, titleRes, pathPrefix, fileExtension, maxZoom, tileSize, true, false);
    }

    protected TileCacheInfo(String baseUrl, int titleRes, String pathPrefix, String fileExtension, int maxZoom, int tileSize, boolean overlay, boolean transparent) {
        this.baseUrl = baseUrl;
        this.titleRes = titleRes;
        // A trailing slash is appended here so the path builders can add z directly. For example,
        // prefix "se_tw" and tile x=3, y=5, z=7 give "se_tw/7/3/5".
        this.pathPrefix = pathPrefix + "/";
        this.maxZoom = maxZoom;
        this.fileExtension = fileExtension;
        this.tileSize = tileSize;
        this.overlay = overlay;
        this.transparent = transparent;
    }

    /**
     * Get an offset for a given zoom-level.
     *
     * @param zoomLevel The current zoom-level.
     * @return The layer offset. By default it is zero.
     */
    public int getLayerOffset(int zoomLevel) {
        return 0;
    }

    /**
     * Can be used to create a custom view.
     *
     * @param ctx            the context.
     * @param baseView       layout root view.
     * @param layoutInflater the inflater to create layout ui elements.
     * @return A custom view, null by default.
     */
    public View createCustomView(Context ctx, ViewGroup baseView, LayoutInflater layoutInflater) {
        return null;
    }

    /**
     * Create the task that actually does retrieve the tile. Subclasses can use this method to create their specific tasks.
     * @param tile the tile entry that has to be processed.
     * @return The actual task to retrieve the tile.
     */
    public TileProcessor createTileTask(TileRequest tile) {
        return new CachedTileTask(tile);
    }

    /**
     * The URL a tile is downloaded from: the tile URL, else the fallback URL.
     */
    public String getRemoteUrl(int x, int y, int z) {
        String url = getTileUrl(x, y, z);
        return url != null ? url : getFallbackUrl(x, y, z);
    }

    public String getFallbackUrl(int x, int y, int z) {
        return null;
    }

    public String getTileUrl(int tileX, int tileY, int z) {
        // baseUrl must end in a separator because z is appended directly. For example, base "b/"
        // with x=3, y=5, z=7 gives "b/7/3/5".
        return new StringBuilder(baseUrl).append(z).append("/").append(tileX).append("/").append(tileY).toString();
    }

    /**
     * Sets the opacity, in percent, with which the layer's tiles are drawn over another layer.
     *
     * @param opacity The new opacity.
     */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * @param ctx       the app context.
     * @param cfg       the new cache config to apply.
     * @param msgLogger the logger.
     */
    public void initialize(Context ctx, InitConfig cfg, MessageLog msgLogger) {
        this.baseUrl = cfg.baseUrl;
        this.name = cfg.name;
        // Uses the same trailing-slash rule as the constructor. A null prefix stays null.
        this.pathPrefix = cfg.pathPrefix != null ? (cfg.pathPrefix + "/") : null;
        this.minZoom = cfg.minZoom;
        this.maxZoom = cfg.maxZoom;
        this.fileExtension = cfg.fileExtension;
        this.tileSize = cfg.tileSize;
        this.overlay = cfg.overlay;
        this.transparent = cfg.transparent;
        // From here on isInitialized returns true.
        this.pending = false;
    }

    /**
     * @param ctx The context to use.
     * @return Boolean value indicating that this layer is ready for use. False by default.
     */
    public boolean prepare(Context ctx, Listener listener) {
        return false;
    }

    public boolean isStale(File file) {
        return false;
    }

    public TitleProvider[] getTitleProviders(Context ctx) {
        // Returns one title provider built from the annotation, or null when the layer has none.
        // getAnnotation is called twice, so overrides should return the same result each time.
        return getAnnotation(ctx) != null ? new TitleProvider[]{ new TitleProvider.ResourceTitleProvider(getAnnotation(ctx)) } : null;
    }

    public int getTileSize() {
        return tileSize;
    }

    public int getCacheType() {
        return 0;
    }

    public int getMaxTiles() {
        return -1;
    }

    public int getFlags(int zoom) {
        return 0;
    }

    public Annotation getAnnotation(Context ctx) {
        return null;
    }

    /**
     * Gives the relative path without the "tilecache/" root and without the extension, unlike
     * getTileFileName.
     */
    public String getCacheKey(int x, int y, int z) {
        return pathPrefix
                + Integer.toString(z) + "/"
                + Integer.toString(x) + "/"
                + Integer.toString(y);
    }

    public boolean isOverlay() {
        return this.overlay;
    }

    public FileValidator getFileValidator(Context ctx) {
        return null;
    }

    public String getTileFileName(int tileX, int tileY, int z) {
        if (localTiles)
            return null;
        // For example, prefix "se_tw/", extension ".png" and tile x=3, y=5, z=7 give
        // "tilecache/se_tw/7/3/5.png".
        return buildTilePath(tileX, tileY, z).append(fileExtension).toString();
    }

    public boolean requiresNetwork() {
        return false;
    }

    public boolean isBaseLayer() {
        return !this.overlay;
    }

    public String getTitle(Context ctx) {
        // -1 means no title resource. The configured name is used instead; it is null unless
        // initialize or a subclass sets it.
        if (this.titleRes != -1)
            return ctx.getString(titleRes);
        return name;
    }

    protected StringBuilder buildTilePath(int tileX, int tileY, int z) {
        StringBuilder sb = new StringBuilder("tilecache/");
        sb.append(this.pathPrefix)
                .append(Integer.toString(z))
                .append("/")
                .append(Integer.toString(tileX))
                .append("/")
                .append(Integer.toString(tileY));

        return sb;
    }

    /**
     * @return true by default.
     */
    public boolean isOffline() {
        return offline;
    }

    /**
     * @return true if the tiles are kept in the external tile folder rather than in the main one.
     */
    public boolean usesExternalDir() {
        return false;
    }

    public boolean isReady() {
        return isInitialized();
    }

    public boolean supportsCache() {
        return true;
    }

    /**
     * Downloaded tiles are kept in a folder under the tile cache. A layer whose tiles are local (a
     * folder, MBTiles, a zip) has none.
     */
    public boolean hasLocalCacheDir() {
        return !localTiles && pathPrefix != null;
    }

    /** Only a layer with a folder under the tile cache can be cached (bulk downloaded). */
    public boolean isCacheable() {
        return hasLocalCacheDir();
    }

    public boolean isTileValid(int tileX, int tileY, int z) {
        // Only the upper zoom bound is checked. x, y and minZoom are not checked.
        return z <= maxZoom;
    }

    public int getMaxZoomLevel() {
        return this.maxZoom;
    }

    public int getMinZoomLevel() {
        return this.minZoom;
    }

    /**
     * Per-zoom hooks; online sources answer from their URL builder.
     */
    public int getMinZoom(int zoomLevel) {
        return this.minZoom;
    }

    public int getMaxZoom(int zoomLevel) {
        return this.maxZoom;
    }

    public boolean isDefaultUrl() {
        return false;
    }

    /**
     * The "powered by" icon of the layer, -1 for none.
     */
    public int getPoweredByIcon() {
        return -1;
    }

    public int getAttributionRes() {
        return -1;
    }

    public boolean isPoweredBy() {
        return false;
    }

    /**
     * The icon shown in the map's layer header, -1 for none.
     */
    public int getIconRes() {
        return isPoweredBy() ? getAttributionRes() : getPoweredByIcon();
    }

    /**
     * Resets the layer state. Does nothing by default.
     */
    public void reset() {
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getFileExtension() {
        return this.fileExtension;
    }

    public boolean isInitialized() {
        return !pending;
    }

    public boolean isTransparent() {
        return transparent;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public int getMaxSize() {
        return 16384;
    }

    /**
     * The space a tile is estimated to take: its maximum size.
     */
    public long getBytesPerTile() {
        return getMaxSize();
    }

    public String getPathPrefix() {
        return pathPrefix;
    }
}
