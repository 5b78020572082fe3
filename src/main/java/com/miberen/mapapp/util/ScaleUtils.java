/*
 * Turns scale denominators into zoom levels and finds a tile matrix set's zoom range.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.xml.Capabilities;

public class ScaleUtils {


    public static int scaleToZoom(double scale) {
        return scaleToZoomWithTileSize(scale, 256);
    }

    /**
     * Example: tile size 256 and scale 559082264 give a quotient near 1, so zoom 0. Halving the
     * scale adds one level.
     */
    public static int scaleToZoomWithTileSize(double scale, int tileSize) {
        // 0.00028 m is the standardized rendering pixel size
        return (int) Math.round(MathUtil.log2(4.007501668557849E07 / (tileSize * scale * 0.00028)));
    }

    public static int[] getZoomBounds(Capabilities.TileMatrixSet tms) {
        // An empty set returns {MAX_VALUE, MIN_VALUE}, with the minimum above the maximum.
        int[] result = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (Capabilities.TileMatrix tm : tms.tileMatrices) {
            result[0] = Math.min(result[0], tm.zoomLevel);
            result[1] = Math.max(result[1], tm.zoomLevel);
        }
        return result;
    }
}
