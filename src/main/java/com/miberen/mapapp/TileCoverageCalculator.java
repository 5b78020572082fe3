/*
 * Enumerates the map tiles that cover a bounding box over a range of zoom levels and reports each
 * one to a callback. At each level, forEachTile turns the box's north-west and south-east corners
 * into column and row ranges through TileMath. It visits columns in the outer loop and rows in the
 * inner one. The callback can stop the walk through isCancelled, and onDone is called once whether
 * the walk completes or is cancelled. countTiles runs the same walk with a counter that never
 * cancels.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

/**
 * Calculates tile coverage.
 *
 */
public class TileCoverageCalculator {

    private TileMath tiler;

    public TileCoverageCalculator() {
        this.tiler = new TileMath();
    }

    /**
     * Count the number of tiles for a bounding box and z-levels.
     *
     * @param bbox to calculate for
     * @param zMin minimum z-level
     * @param zMax maximum z-level
     * @return number of found tiles
     */
    public long countTiles(BBox bbox, int zMin, int zMax, int tileSizeInPx) {
        // The counter never cancels, so every tile in every level is counted.
        TileCounter counter = new TileCounter();
        forEachTile(bbox, zMin, zMax, tileSizeInPx, counter);
        return counter.count;
    }

    /**
     * Cancellation is checked before each zoom level and before each tile. A level whose range is
     * x 3..4 and y 7..9 gives six onTile calls, with x 3 and y 7, 8, 9 first. If zMin is greater
     * than zMax, no tile is reported but onDone still runs.
     */
    public void forEachTile(BBox bbox, int zMin, int zMax, int tileSizeInPx, TileCallback callback) {
        if (bbox == null)
            throw new IllegalArgumentException("bbox must not be null!");
        if (callback == null)
            throw new IllegalArgumentException("callback must not be null!");

        final AGeoPoint nw = new AGeoPoint();
        bbox.getNorthWest(nw);
        final AGeoPoint se = new AGeoPoint();
        bbox.getSouthEast(se);

        int z = zMin;
        while(z <=zMax && !callback.isCancelled()) {
            // Rows come from the latitudes and columns from the longitudes of the two corners;
            // both bounds are inclusive in the loops below.
            long minY = tiler.latToTileYClamped(nw.getLatitude(), z, tileSizeInPx);
            long maxY = tiler.latToTileYClamped(se.getLatitude(), z,tileSizeInPx);
            long minX = tiler.lonToTileX(nw.getLongitude(), z, tileSizeInPx);
            long maxX = tiler.lonToTileX(se.getLongitude(), z,tileSizeInPx);

            long x = minX;
            while(x <= maxX) {
                if (callback.isCancelled()) {
                    callback.onDone();
                    return;
                }
                long y = minY;
                while(y <= maxY) {
                    if (callback.isCancelled()) {
                        callback.onDone();
                        return;
                    }
                    callback.onTile(x, y, z);

                    y++;
                }
                x++;
            }

            z++;
        }
        callback.onDone();
    }

    public static class TileCounter implements TileCallback {

        long count = 0;

        @Override
        public void onTile(long x, long y, int z) {
            count++;
        }

        @Override
        public void onDone() { }

        @Override
        public boolean isCancelled() {
            return false;
        }
    }

    public interface TileCallback {

        void onTile(long x, long y, int z);

        void onDone();

        boolean isCancelled();
    }
}
