package com.miberen.mapapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;

/**
 * Base class for tile caches rendered locally from a single data file.
 */
public abstract class LocalRenderedTileCacheInfo extends OobTileCache {

    protected BBox bounds;
    /**
     * A value of zero or less means no file counts as stale.
     */
    private long cutoffTime = -1;
    protected Application app;
    protected File dataFile;
    protected ActivityResultHandler.Marker callback;

    /**
     * Constructor.
     */
    protected LocalRenderedTileCacheInfo() {
        // Default out-of-bounds tile taken from the assets.
        this("tile_oob_256.png");
    }

    /**
     * Constructor.
     *
     * @param oobTilePath
     *            The path in the assets to the oob tile.
     */
    protected LocalRenderedTileCacheInfo(String oobTilePath) {
        super(oobTilePath);
    }

    public View createView(Activity ctx, LayoutInflater inflater) {
        return null;
    }

    /**
     * Determines the bounds of the map data.
     *
     * @param ctx
     *            Context to use.
     * @param path
     *            The path of the data.
     * @param cacheDir
     *            The cache dir.
     * @return The bounds of the map.
     */
    public abstract BBox computeBounds(Context ctx, File path, File cacheDir);

    @Override
    public void initialize(Context ctx, TileCacheInfo.InitConfig initConfig, MessageLog msgLog) {
        super.initialize(ctx, initConfig, msgLog);

        // Only LocalRenderedTCInitConfig is accepted. Any other type throws.
        if (!(initConfig instanceof LocalRenderedTCInitConfig))
            throw new IllegalArgumentException("Init config must be of type LocalRenderedTCInitConfig !");

        LocalRenderedTCInitConfig config = (LocalRenderedTCInitConfig) initConfig;

        this.app = config.application;
        // dataFile is null when the config has no path.
        this.dataFile = config.path != null ? new File(config.path) : null;

        this.bounds = config.bbox;
        // Marked initialized before the file check. A missing data file never fails init.
        pending = false;

        // The warning is only issued when a log is given.
        if (msgLog != null) {
            if (dataFile != null && !dataFile.exists())
                msgLog.addWarning("File not found", "File " + dataFile.getAbsolutePath() + " could not be found!");
        }
    }

    public void setCallback(ActivityResultHandler.Marker callback) {
        this.callback = callback;
    }

    @Override
    public boolean isStale(File file) {
        // Stale when modified before the cutoff. With a cutoff of 1000, a lastModified of 999 is
        // stale.
        return (cutoffTime > 0 && file.lastModified() < cutoffTime);
    }

    /**
     * @return The supported file extensions including the dot or <code>null</code> if not applicable.
     */
    public abstract String[] getSupportedExtensions();

    /**
     * @param ctx
     *         The context to use.
     * @param dataFile
     *         The data file, can be <code>null</code>.
     * @param selectedDir
     *         The selected cache dir, can be <code>null</code>.
     * @return Always <code>null</code> here.
     */
    public String getCacheFileName(Context ctx, File dataFile, File selectedDir) {
        return null;
    }

    /**
     * The file must exist, be a regular file and have an extension. The extension is lowercased
     * and gets a leading dot, so "Map.MBTiles" becomes ".mbtiles". Entries from
     * getSupportedExtensions must match it exactly. A null list accepts any extension.
     */
    public boolean isSupportedFile(File file) {
        if (file == null || !file.exists() || !file.isFile())
            return false;

        String extension = FileUtils.getFileExtension(file);
        if (extension != null) {
            extension = "." + extension.toLowerCase();

            String[] exts = getSupportedExtensions();
            if (exts != null) {
                boolean match = false;
                for (String e : exts) {
                    if (e.equals(extension)) {
                        match = true;
                        break;
                    }
                }

                return match;
            }

            return true;
        }

        return false;
    }

    // =========== Inner classes

    public static class LocalRenderedTCInitConfig extends TileCacheInfo.InitConfig {
        public final Application application;
        public final String path;
        public final String description;
        public final String copyright;
        public final BBox bbox;
        public final String urlTemplate;
        public String extra;
        public File cacheDir;
        public ProjectionRegistry options;

        public LocalRenderedTCInitConfig(Application application, String path, String name, File cacheDir, String description, String copyright,
                                         BBox bbox, int minZoom, int maxZoom, String urlTemplate, String extra) {
            super(name, name, description, copyright, minZoom, maxZoom, 256, true, false);
            this.application = application;
            this.path = path;
            this.cacheDir = cacheDir;
            this.description = description;
            this.copyright = copyright;
            this.bbox = bbox;
            this.urlTemplate = urlTemplate;
            this.extra = extra;
        }
    }

    public Point getTileSize(Context ctx, File path, File selectedDir) {
        return null;
    }

    public boolean isValidSource(Context ctx, File path, File cacheDir) {
        return true;
    }

    public abstract String getLabel();

    public String getAttribution() {
        return null;
    }

    public String getCredits() {
        return null;
    }

    public int getDefaultZoom() {
        return -1;
    }

    public BBox getBoundsOrWorld() {
        // Falls back to the whole world when the config gave no bounds.
        return bounds != null ? bounds : BBox.WORLD;
    }

    /**
     * @return The overlay handler.
     */
    public ActivityResultHandler getOverlayConfig() {
        return null;
    }

    @Override
    public BBox getBounds() {
        // Delegates so that overriding getBoundsOrWorld changes both getters.
        return getBoundsOrWorld();
    }
}
