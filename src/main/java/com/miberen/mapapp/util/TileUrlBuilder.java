package com.miberen.mapapp.util;

/**
 * Maps a tile address of zoom, column and row to its download URL.
 */
public interface TileUrlBuilder {
    /**
     * Returns the url for a tile indicated by the passed parameters.
     * @param col tile column index
     * @param row tile row index
     * @param zoom zoom level
     * @return the url for the tile.
     */
    String tileUrl(int col, int row, int zoom);
}
