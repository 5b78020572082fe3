/*
 * Builds tile request URLs from a base URL and optional extra parameters, in four schemes:
 * quadkey, x/y/z query parameters, zoom/y/x paths and zoom/x/y paths. The base class keeps both
 * strings. It returns the base URL as the template and the parameters as the attribution, and
 * reports 0 for min zoom, max zoom and tile rows. Each subclass supplies getTileUrl and
 * getCopyright. Only the quadkey subclass raises the minimum zoom, to 1.
 */
package com.miberen.mapapp.util;

import java.util.Locale;

/**
 * Quite simple to use implementation of tile sources.
 */
public abstract class TileSource implements MapTileSource {
    protected final String baseUrl, urlParams;

    protected TileSource(String baseUrl, String urlParams) {
        this.baseUrl = baseUrl;
        this.urlParams = urlParams;
    }

    /**
     * Only the zoom/x/y subclass uses this. The other subclasses append to the base URL exactly as
     * given.
     */
    private static String ensureTrailingSlash(String url) {
        if (!url.endsWith("/")) {
            url = new StringBuilder(url).append("/").toString();
        }
        return url;
    }

    @Override
    public int getMinZoom() {
        return 0;
    }

    @Override
    public int getMaxZoom(int zoomLevel) {
        return 0;
    }

    @Override
    public int getTileRows(int zoomLevel) {
        return 0;
    }

    @Override
    public String getAttribution() {
        return urlParams;
    }

    @Override
    public String getUrlTemplate() {
        return baseUrl;
    }

    public static class BingTileSource extends TileSource {
        private String mktParams;

        public BingTileSource(String baseUrl, String urlParams, boolean withLang) {
            super(baseUrl, urlParams);
            StringBuilder sb = new StringBuilder();
            if (urlParams != null)
                sb.append(urlParams);
            if (withLang) {
                Locale locale = Locale.getDefault();
                sb.append(urlParams != null ? "&" : "?").append("mkt=").append(locale.getLanguage()).append("-").append
                        (locale.getCountry());
            }
            // With no parameters and withLang on an en_US default locale this gives "?mkt=en-US".
            // If there are neither parameters nor a language, it stays null and getTileUrl appends
            // nothing.
            mktParams = sb.length() > 0 ? sb.toString() : null;
        }

        /**
         * Emits one digit per zoom level, from the highest bit down: a set tx bit adds 1 and a set
         * ty bit adds 2. Example: tx=3, ty=5, zoom 3 gives "213". Zoom 0 yields an empty key.
         */
        private String toQuadKey(int tx, int ty, int zoomLevel) {
            StringBuilder quadKey = new StringBuilder();
            for (int i = zoomLevel; i > 0; i--) {
                char digit = '0';
                int mask = 1 << (i - 1);
                if ((tx & mask) != 0) {
                    digit++;
                }
                if ((ty & mask) != 0) {
                    digit++;
                    digit++;
                }
                quadKey.append(digit);
            }
            return quadKey.toString();
        }

        @Override
        public int getMinZoom() {
            return 1;
        }

        @Override
        public String getTileUrl(int tx, int ty, int zoomLevel) {
            // The quadkey follows the base URL directly, and the market parameters follow the
            // quadkey.
            StringBuilder sb = new StringBuilder().append(baseUrl).append(toQuadKey(tx, ty, zoomLevel));
            if (mktParams != null)
                sb.append(mktParams);
            return sb.toString();
        }

        @Override
        public String getCopyright() {
            return "bing";
        }
    }

    public static class GoogleTileSource extends TileSource {
        public GoogleTileSource(String baseUrl, String urlParams) {
            super(baseUrl, urlParams);
        }

        @Override
        public String getTileUrl(int tx, int ty, int zoomLevel) {
            // "x=" is appended without a separator, so the base URL must already end in '?' or
            // '&'. Example: tx=1, ty=2, zoom 3 appends "x=1&y=2&z=3".
            StringBuilder sb = new StringBuilder()
                    .append(baseUrl).append("x=").append(Integer.toString(tx))
                    .append("&y=").append(Integer.toString(ty))
                    .append("&z=").append(Integer.toString(zoomLevel));
            if (urlParams != null)
                sb.append(urlParams);
            return sb.toString();
        }

        @Override
        public String getCopyright() {
            return "google";
        }
    }

    public static class ZyxTileSource extends TileSource {
        public ZyxTileSource(String baseUrl, String urlParams) {
            super(baseUrl, urlParams);
        }

        @Override
        public String getTileUrl(int tx, int ty, int zoomLevel) {
            // Path order is zoom, then y, then x. No slash is inserted after the base URL.
            StringBuilder sb = new StringBuilder(baseUrl).append(zoomLevel).append("/").append(ty)
                    .append("/").append(tx);
            if (urlParams != null)
                sb.append(urlParams);
            return sb.toString();
        }

        @Override
        public String getCopyright() {
            return "zyx";
        }
    }

    public static class OsmTileSource extends TileSource {
        public OsmTileSource(String baseUrl) {
            this(baseUrl, null);
        }

        public OsmTileSource(String baseUrl, String urlParams) {
            // The slash is added before the superclass stores the URL, so baseUrl always ends in
            // '/'. Example: base "tiles", zoom 2, tx 1, ty 3 gives "tiles/2/1/3".
            super(ensureTrailingSlash(baseUrl), urlParams);
        }

        @Override
        public String getTileUrl(int tx, int ty, int zoomLevel) {
            StringBuilder sb = new StringBuilder(baseUrl).append(zoomLevel)
                    .append("/").append(tx).append("/").append(ty);
            if (urlParams != null)
                sb.append(urlParams);
            return sb.toString();
        }

        @Override
        public String getCopyright() {
            return "osm";
        }
    }
}
