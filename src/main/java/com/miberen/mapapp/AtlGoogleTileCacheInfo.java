/*
 * Builds tile URLs by appending x, y and z query parameters, plus the device language when asked,
 * straight onto baseUrl, so no tile source has to be built in onDone. It also flags the layer as
 * powered-by with its own attribution drawable. The nested satellite, terrain and road subclasses
 * differ only in constructor values, and only satellite leaves out the language.
 */
package com.miberen.mapapp;

import java.util.Locale;

class AtlGoogleTileCacheInfo extends AtlTileCacheInfo {

    /**
     * Read once when the class is loaded, so a later locale change does not alter the hl value.
     */
    private final static String language = Locale.getDefault().getLanguage();

    private final boolean includeLanguage;

    AtlGoogleTileCacheInfo(int titleResId, String id, String ext, int maxZoom, String mapName, boolean includeLanguage) {
        super(titleResId, id, ext, maxZoom, false, mapName);
        this.includeLanguage = includeLanguage;
    }

    @Override
    public String getTileUrl(int x, int y, int z) {
        StringBuilder sb = new StringBuilder(baseUrl);
        // For example, x=3, y=5, z=7 with the language on yields baseUrl + "x=3&y=5&z=7&hl=" +
        // language.
        sb.append("x=").append(x).append("&y=").append(y).append("&z=").append(z);
        if (includeLanguage) {
            sb.append("&hl=").append(language);
        }
        return sb.toString();
    }

    @Override
    public int getAttributionRes() {
        return R.drawable.google_poweredby;
    }

    @Override
    public boolean isPoweredBy() {
        return true;
    }

    public static class GSatTC extends AtlGoogleTileCacheInfo {
        public GSatTC() {
            super(R.string.layer_name_google_sat, "gsat", ".jpeg", 19, "gst", false);
        }
    }

    public static class GTerrTC extends AtlGoogleTileCacheInfo {
        public GTerrTC() {
            super(R.string.layer_name_google_terrain, "gterrain", ".jpg", 15, "gtr", true);
        }
    }

    public static class GRoadTC extends AtlGoogleTileCacheInfo {
        public GRoadTC() {
            super(R.string.layer_name_google_road, "groad", ".png", 17, "grd", true);
        }
    }

}
