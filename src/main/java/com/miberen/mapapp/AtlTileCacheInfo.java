/*
 * Base for layers that answer tile URLs from a MapTileSource held in tileCache, while a
 * TileUrlFetcher in config supplies the server URL. prepare asks the fetcher to load tile servers.
 * onDone, or onMessage once config.tileUrl is non-blank, then builds tileCache through
 * createTileCache, which subclasses override to choose another source type or add a key. Until
 * then getTileUrl returns null, and getFallbackUrl routes to the superclass URL instead. Nested
 * subclasses set up single layers and add attribution views, legend links or a file-extension
 * suffix.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.MapTileSource;
import com.miberen.mapapp.util.Strings;
import com.miberen.mapapp.util.TileSource;

import de.miberen.tilemapview.TilemapViewResources;

class AtlTileCacheInfo extends TileCacheInfo implements MessageListener{

    /**
     * Null until onDone or a qualifying onMessage builds it, which is why getTileUrl checks it.
     */
    MapTileSource tileCache;
    TileUrlFetcher config;

    AtlTileCacheInfo(int titleResId, String id, String fileExt, int maxZoomLevel, String mapName, String url) {
        this(titleResId, id, fileExt, maxZoomLevel, true, mapName, url);
    }

    AtlTileCacheInfo(int titleResId, String id, String fileExt, int maxZoomLevel, boolean showID, String mapName) {
        this(titleResId, id, fileExt, maxZoomLevel, showID, mapName, null);
    }

    AtlTileCacheInfo(int titleResId, String id, String fileExt, int maxZoomLevel, boolean showID, String mapName, String url) {
        this(titleResId, id, fileExt, maxZoomLevel, showID, false, mapName, url);
    }

    AtlTileCacheInfo(int titleResId, String id, String fileExt, int maxZoomLevel, boolean showID, boolean legend, String mapName, String url) {
        // Every constructor chains here, so all layers of this type use a tile size of 256; the
        // fetcher is constructed with this object, the map name and the optional URL.
        super("", titleResId, id, fileExt, maxZoomLevel, 256, showID, legend);
        this.config = new TileUrlFetcher(this, mapName, url);
    }

    @Override
    public String getTileUrl(int x, int y, int z) {
        return tileCache == null ? null : tileCache.getTileUrl(x, y, z);
    }

    @Override
    public void onDone() {
        tileCache = createTileCache();
    }

    @Override
    public void onMessage(String msg) {
        // Blank URLs are ignored, so a message that arrives before a URL is known leaves any
        // existing tileCache in place.
        if (Strings.isNotBlank(config.tileUrl)) {
            tileCache = createTileCache();
        }
    }

    @Override
    public boolean prepare(final Context ctx, final Listener listener) {
        return config.loadTileServers(ctx, listener);
    }

    @Override
    public String getFallbackUrl(int x, int y, int z) {
        // Bypasses this class's tileCache and uses the inherited TileCacheInfo URL.
        return super.getTileUrl(x, y, z);
    }

    @Override
    public boolean isOverlay() {
        // Reports the fetcher's pending flag, so the layer counts as an overlay only while that
        // flag is set.
        return config.pending;
    }

    MapTileSource createTileCache() {
        // The default source uses the "osm" scheme with whatever URL the fetcher currently holds.
        return TileSourceFactory.buildUrlSource("osm", config.tileUrl);
    }

    public static class AtlOSMMapnikTileCacheInfo extends AtlTileCacheInfo {

        public AtlOSMMapnikTileCacheInfo() {
            super(R.string.layer_name_osm, "OsmMapnik", ".png", 18, true, false, "osm", "http://a.tile.openstreetmap.org/");
        }

        @Override
        public View createCustomView(Context ctx, ViewGroup parent, LayoutInflater inflater) {
            final View view = inflater.inflate(R.layout.map_attribution, parent, false);
            TextView tv = (TextView) view.findViewById(R.id.tv_attribution);
            tv.setText("\u00A9 OpenStreetMap");
            tv = (TextView) view.findViewById(R.id.tv_terms);
            tv.setText(Html.fromHtml("<a href=\"http://openstreetmap.org/copyright\">(Terms)</a>"));
            tv.setClickable(true);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            return view;
        }

        @Override
        public String getTileUrl(int x, int y, int z) {
            final String url = super.getTileUrl(x, y, z);
            // Appends the extension, e.g. ".png", to the source URL; a null URL (no tile source
            // yet) is returned unchanged because a StringBuilder cannot be built from null.
            return url == null ? null : new StringBuilder(url).append(fileExtension).toString();
        }
    }

    public static class AtlOpenSeaMapTiledOverlayCacheInfo extends AtlTileCacheInfo {

        public AtlOpenSeaMapTiledOverlayCacheInfo() {
            super(R.string.overlay_name_open_sea, "OpenSeaMap", ".png", 17, true, "oseam", "http://t1.openseamap.org/seamark/");
            // Sets the inherited minimum zoom to 11 and marks the tiles transparent so the layer
            // below shows through.
            minZoom = 11;
            transparent = true;
        }

        @Override
        public String getTileUrl(int x, int y, int z) {
            final String url = super.getTileUrl(x, y, z);
            if (url == null) {
                return null;
            }
            final StringBuilder sb = new StringBuilder(url);
            sb.append(fileExtension);
            return sb.toString();
        }

        @Override
        public TitleProvider[] getTitleProviders(Context ctx) {
            return new TitleProvider[]{
                    new TitleProvider.ValueLabel("http://map.openseamap.org/legend.php?page=harbour")
            };
        }
    }

    public static class AtlHillshadingOverlay extends AtlTileCacheInfo {

        public AtlHillshadingOverlay() {
            // No URL is given, so the server URL is left to the fetcher; this is the only layer
            // here created with the legend flag set.
            super(R.string.overlay_name_atl_hillshading, "HillshadingV3", ".atlp", 15, true, true, "atlhll", null);
        }
    }

    public static class ThunderforestOutdoorsTC extends KeyedTileCacheInfo {

        public ThunderforestOutdoorsTC() {
            super(R.string.layer_name_tf_outdoors, "TfOutdoors", 18, "tfOutd", "https://tile.thunderforest.com/outdoors");
        }
    }

    public static class OpenTopoMapsTileCacheInfo extends AtlTileCacheInfo {

        public OpenTopoMapsTileCacheInfo() {
            super(R.string.layer_name_opentopo, "OpenTopoMap", ".png", 17, "otm", "https://tile.opentopomap.org/");
        }

        @Override
        public TitleProvider[] getTitleProviders(Context ctx) {
            return new TitleProvider[] {
                    new TitleProvider.ResourceTitleProvider(getAnnotation(ctx), "https://opentopomap.org/about#verwendung")
            };
        }

        @Override
        public TileCacheInfo.Annotation getAnnotation(Context ctx) {
            return new TileCacheInfo.Annotation(TilemapViewResources.StringIds.anno_opentopo);
        }

        @Override
        MapTileSource createTileCache() {
            // Uses an OsmTileSource with ".png" as second argument instead of the factory's "osm"
            // source.
            return new TileSource.OsmTileSource(config.tileUrl, ".png");
        }
    }

    public static class OCMTCInfo extends KeyedTileCacheInfo {

        public OCMTCInfo() {
            super(R.string.layer_name_ocm, "OpenCycle", 18, "tfOcm", "https://tile.thunderforest.com/cycle");
        }
    }

    private static class KeyedTileCacheInfo extends AtlTileCacheInfo {

        /**
         * Fixes the extension to ".png", showID true and legend false for every keyed layer.
         */
        private KeyedTileCacheInfo(int titleResId, String id, int maxZoomLevel, String mapName, String url) {
            super(titleResId, id, ".png", maxZoomLevel, true, false, mapName, url);
        }

        private String getRequestKey() {
            String key = "";
            try {
                // The decoded value is handed to the tile source; if decoding throws, the
                // exception is logged and an empty string is returned instead.
                key = Base64Util.decode("WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo=", "void");
            } catch (Base64Util.Base64Exception e) {
                AppLog.logException(e);
            }
            return key;
        }

        @Override
        MapTileSource createTileCache() {
            return new TileSource.OsmTileSource(config.tileUrl, getRequestKey());
        }
    }

}
