package com.miberen.mapapp.util;

/**
 * Interface for map providers.
 *
 */
public interface MapTileSource {

    /**
     *
     * @return the smallest zoom level that this provider can provide tiles for.
     */
    int getMinZoom();

    /**
     *
     * @param col the tile column at a zoom level
     * @return the highest zoom level that this provider can provide for the given column.
     */
    int getMaxZoom(int col);

    /**
     *
     * @param x position on x-axis
     * @param y position on y-axis
     * @param zoom the zoom level
     * @return the url to the tile requested.
     */
    String getTileUrl(int x, int y, int zoom);

    /**
     * How many rows at the given zoom level.
     * @param zoom the zoom level.
     * @return the amount of rows.
     */
    int getTileRows(int zoom);

    /**
     *
     * @return the copyright text.
     */
    String getCopyright();

    /**
     *
     * @return the map tile source attribution.
     */
    String getAttribution();

    /**
     *
     * @return the url template.
     */
    String getUrlTemplate();
}
