package com.miberen.mapapp;

import com.miberen.mapapp.util.TileSource;

/**
 * The base class for the Bing Tile Cache
 */
class AtlBingTileCacheInfo extends AtlTileCacheInfo {

    private TileSource.BingTileSource tileSource;
    private final boolean usesPoweredBy;

    /**
     * Constructor.
     *
     * @param label        label res id
     * @param nameOnServer servers name
     * @param ext          file extension
     * @param maxZoom      max zoom level
     * @param cacheName    name used for the cache directory
     */
    AtlBingTileCacheInfo(int label, String nameOnServer, String ext, int maxZoom, String cacheName, boolean usesPoweredBy) {
        super(label, nameOnServer, ext, maxZoom, false, cacheName);
        this.usesPoweredBy = usesPoweredBy;
    }

    /**
     * Null until onDone has built the tile source.
     */
    @Override
    public String getTileUrl(int x, int y, int z) {
        return tileSource != null ? tileSource.getTileUrl(x, y, z) : null;
    }

    @Override
    public void onDone() {
        // Built once the fetcher holds the tile server's URL and suffix.
        tileSource = new TileSource.BingTileSource(config.tileUrl, config.suffix, true);
    }

    @Override
    public int getPoweredByIcon() {
        return R.drawable.bing_poweredby;
    }

    /**
     * Bing Aerial
     */
    public static class BAerialTC extends AtlBingTileCacheInfo {
        public BAerialTC() {
            // Aerial and road both stop at zoom 19, each with its own cache dir name.
            super(R.string.layer_name_bing_aerial, "ve_aerial", ".jpg", 19, "baerl", true);
        }
    }

    /**
     * Bing Road
     */
    public static class BRoadTC extends AtlBingTileCacheInfo {
        public BRoadTC() {
            super(R.string.layer_name_bing_road, "ve_road", ".png", 19, "brd", true);
        }
    }

}
