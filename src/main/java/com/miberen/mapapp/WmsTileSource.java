/*
 * OobTileCache whose tile URLs come from a WmsLayer, which initialize builds from the
 * WmsInitConfig's base URL, layers, EPSG code and format. Until initialize runs, the cache stays
 * pending and tileSource is null. After it runs, tiles that pass isTileInBounds get a 256x256
 * request URL and all others get null. getBounds reports the bbox from the config.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.WmsLayer;
import com.miberen.mapapp.util.AppLog;

/**
 * WMS tilecache that builds its tile urls from a WMS layer.
 */
public class WmsTileSource extends OobTileCache {

    private WmsLayer tileSource;
    private BBox bbox;

    {
        pending = true;
    }

    @Override
    public String getTileUrl(int xtile, int ytile, int zoomLevel) {
        // Tiles outside the bounds get a null URL and are never requested.
        if (isTileInBounds(xtile, ytile, zoomLevel)) {
            // The 256x256 request size matches the tile size of 256 that WmsInitConfig passes to
            // its superclass.
            String url = tileSource.getTileUrl(xtile, ytile, zoomLevel, 256, 256);
            AppLog.logInfo(url);
            return url;
        }
        return null;
    }

    @Override
    public void initialize(Context ctx, InitConfig initConfig, MessageLog msgLog) {
        // The type is checked before super.initialize, so a wrong config fails before any base
        // state is set.
        if (!(initConfig instanceof WmsInitConfig)) {
            throw new IllegalArgumentException("initConfig must be of type WmsInitConfig!!");
        }

        super.initialize(ctx, initConfig, msgLog);

        WmsInitConfig cfg = (WmsInitConfig)initConfig;
        bbox = cfg.bbox;
        tileSource = new WmsLayer(initConfig.baseUrl, cfg.layers, cfg.epsg, cfg.format);
        // pending is cleared only after the bbox and the WmsLayer are both in place.
        pending = false;
    }

    @Override
    public String getTileFileName(int x, int y, int zoomLevel) {
        return super.getTileFileName(x, y, zoomLevel);
    }

    public WmsLayer getTileSource() {
        return tileSource;
    }

    @Override
    public BBox getBounds() {
        return bbox;
    }

    public static class WmsInitConfig extends InitConfig {
        private final String layers;
        private final int epsg;
        final BBox bbox;
        private final String format;

        public WmsInitConfig(String layers, int epsg, String name, String format, BBox bbox,
                               String attribution, String copyright, String baseUrl, int minZoom, int maxZoom,
                               boolean hidden) {
            // Every WMS config passes a tile size of 256 and true for this flag; only the zoom
            // range and hidden flag vary.
            super(name, attribution, copyright, baseUrl, minZoom, maxZoom, 256, true, hidden);
            this.layers = layers;
            this.epsg = epsg;
            this.bbox = bbox;
            this.format = format;
        }
    }
}
