package com.miberen.mapapp.util;

/**
 * A simple URL template based tile-source.
 *
 * @see TileUrlBuilder
 */
public abstract class UrlTileSource implements TileUrlBuilder {

    private final String baseUrl;
    private final String urlSuffix;

    UrlTileSource(String baseUrl, String suffix) {
        // A slash is ensured so the zoom never merges with the last path segment. Example: base
        // "tiles", suffix ".png", zoom 3, x 4, y 5 -> "tiles/3/4/5.png".
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        this.baseUrl = baseUrl;
        this.urlSuffix = suffix;
    }

    @Override
    public String tileUrl(int tx, int ty, int zoom) {
        return new StringBuilder(baseUrl)
                .append(Integer.toString(zoom))
                .append("/")
                .append(Integer.toString(tx))
                .append("/")
                .append(Integer.toString(ty))
                .append(urlSuffix)
                .toString();
    }

    /**
     * Simple implementation of an {@link UrlTileSource}.
     *
     * @see UrlTileSource
     */
    public static class SimpleUrlTileSource extends UrlTileSource {

        /**
         * Create a new custom tile source with a base URL and an URL suffix.
         *
         * @param baseUrl   the base URL: {base URL}{zoomlevel}/{tx}/{ty}{URL suffix}
         * @param urlSuffix the URL suffix
         */
        public SimpleUrlTileSource(String baseUrl, String urlSuffix) {
            super(baseUrl, urlSuffix);
        }
    }
}
