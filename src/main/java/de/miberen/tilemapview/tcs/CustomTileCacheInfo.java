/*
 * Adds a URL tile source to TileCacheInfo. The no-argument constructor leaves it unset; initialize
 * first runs the base setup, then, only when given CacheInfoParams, builds the source from scheme,
 * base URL and suffix and copies the bulk-download flag into downloadTiles. getTileUrl delegates
 * to that source and otherwise to the base class.
 */
package de.miberen.tilemapview.tcs;

import android.content.Context;

import com.miberen.mapapp.MessageLog;
import com.miberen.mapapp.TileCacheInfo;
import com.miberen.mapapp.TileSourceFactory;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.MapTileSource;

/**
 * A user defined tile server layer ("static tileserver"): tiles come from the base URL laid out by
 * a URL scheme (osm, google, bing, zyx) with an optional URL suffix. LayerManager stores it with
 * insertTileserverLayer and rebuilds it from the row with CacheInfoParams.
 */
public class CustomTileCacheInfo extends TileCacheInfo {

    /**
     * The row values of a tile server layer.
     */
    public static class CacheInfoParams extends TileCacheInfo.InitConfig {

        final String urlScheme;
        final String urlSuffix;
        final BBox bbox;
        final boolean bulkDownload;

        public CacheInfoParams(String urlScheme, String baseUrl, String urlSuffix, String label, String lcName,
                               String imgExt, BBox bbox, int minZoom, int maxZoom, int tileSize,
                               boolean bulkDownload, boolean overlay) {
            // The one overlay flag fills both of the last two InitConfig arguments; bbox stays in
            // this class and is not passed to the base.
            super(baseUrl, label, lcName, imgExt, minZoom, maxZoom, tileSize, overlay, overlay);
            this.urlScheme = urlScheme;
            this.urlSuffix = urlSuffix;
            this.bbox = bbox;
            this.bulkDownload = bulkDownload;
        }
    }

    private MapTileSource tileSource;

    public CustomTileCacheInfo() {
        super();
    }

    @Override
    public void initialize(Context ctx, InitConfig cfg, MessageLog msgLogger) {
        super.initialize(ctx, cfg, msgLogger);
        // Any other InitConfig leaves tileSource null and downloadTiles as the base set it.
        if (cfg instanceof CacheInfoParams) {
            CacheInfoParams params = (CacheInfoParams) cfg;
            tileSource = TileSourceFactory.createUrlSource(params.urlScheme, params.baseUrl, params.urlSuffix);
            downloadTiles = params.bulkDownload;
        }
    }

    /**
     * The URL builder of this layer: its copyright is the URL scheme name, its attribution the URL
     * suffix.
     */
    public MapTileSource getTileSource() {
        // Null until initialize has seen CacheInfoParams.
        return tileSource;
    }

    @Override
    public String getTileUrl(int tileX, int tileY, int z) {
        // With no source, before initialize or after a plain InitConfig, the base class builds the
        // URL.
        return tileSource != null ? tileSource.getTileUrl(tileX, tileY, z) : super.getTileUrl(tileX, tileY, z);
    }
}
