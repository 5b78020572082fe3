/*
 * Builds map layers whose tile URLs come from a tile source created from the inherited baseUrl
 * when onDone runs, using the "zyx" URL scheme. The three nested subclasses only fix the title,
 * id, file extension, zoom limit 19 and map name passed to the shared constructor.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.util.MapTileSource;

/**
 * ESRI based MapTileCache.
 */
class AtlESRITileCacheInfo extends AtlTileCacheInfo {

    /**
     * Separate from the inherited tileCache; getTileUrl reads only this field.
     */
    private MapTileSource tileSource;

    /**
     * Always passes showID true and no URL. The tile source exists only after onDone; until then
     * getTileUrl returns null.
     */
    AtlESRITileCacheInfo(int titleResId, String id, String ext, int maxZoom, String mapName) {
        super(titleResId, id, ext, maxZoom, true, mapName);
    }

    @Override
    public String getTileUrl(int x, int y, int z) {
        return tileSource == null ? null : tileSource.getTileUrl(x, y, z);
    }

    @Override
    public void onDone() {
        // Does not call super.onDone, so the inherited tileCache is not built here and the
        // parent's "osm" scheme is not used.
        tileSource = TileSourceFactory.buildUrlSource("zyx", baseUrl);
    }

    public static class ESStreetTC extends AtlESRITileCacheInfo {

        public ESStreetTC() {
            super(R.string.layer_name_esri_street, "esriStreet", ".jpeg", 19, "es_str");
        }
    }

    public static class ESSatTC extends AtlESRITileCacheInfo {

        public ESSatTC() {
            super(R.string.layer_name_esri_aerial, "esriAerial", ".jpg", 19, "es_sat");
        }
    }

    public static class ESTopoTC extends AtlESRITileCacheInfo {

        public ESTopoTC() {
            super(R.string.layer_name_esri_topo, "esriTopo", ".png", 19, "es_top");
        }
    }

}
