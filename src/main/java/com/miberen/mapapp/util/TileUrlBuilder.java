package com.miberen.mapapp.util;

/**
 * Maps a tile address of zoom, column and row to its download URL.
 */
public interface TileUrlBuilder {
    /**
     * Returns the url for a tile indicated by the passed parameters.
     * @param zoom zoom level
     * @param col tile column index
     * @param row tile row index
     * @return the url for the tile.
     */
    String tileUrl(int zoom, int col, int row);
}
