package com.miberen.mapapp;

/**
 * Utility methods caclculating using the relationship between tiles / zoom levels.
 *
 */
public class ZoomUtil {

    public static class TileCoord  {
        public long tileX;
        public long tileY;
        public int zoom;

        @Override
        public boolean equals(Object o) {
            if (o instanceof TileCoord) {
                TileCoord tc = (TileCoord) o;
                return tc.tileX == tileX && tc.tileY == tileY && tc.zoom == zoom;
            }
            return false;
        }

        @Override
        public String toString() {
            return "tx: " + Long.toString(tileX) + ", ty: " + Long.toString(tileY) + ", z: " + Integer.toString(zoom);
        }
    }

    /**
     * 2^z, e.g. z=3 gives 8. This stays within int only up to z=30.
     */
    public static int zoomScale(int z) {
        return (int) Math.pow(2d, z);
    }

    /**
     * Calculate the parent tile of the tile described by the params.
     * @param tileX x of tile
     * @param tileY y of tile
     * @param z zoom level
     * @param result container for the result
     * @return true if successful, otherwise false (e.g. if level 0 is reached)
     */
    public boolean toParent(long tileX, long tileY, int z, TileCoord result) {
        // Integer halving, e.g. tile (5,3) at z=4 gives parent (2,1) at z=3. Level 0 has no
        // parent.
        if (z > 0) {
            result.tileX = tileX / 2;
            result.tileY = tileY / 2;
            result.zoom = z - 1;
            return true;
        }
        return false;
    }

    /**
     * Position inside the parent, 0 or 1 per axis, e.g. x=5 gives 1. Always returns true.
     */
    public boolean getChildOffset(long tileX, long tileY, int[] result) {
        result[0] = (int)(tileX % 2);
        result[1] = (int)(tileY % 2);
        return true;
    }

    /**
     * Get the direct children of this tile.
     *
     * @param tileX x of tile
     * @param tileY y of tile
     * @param z zoom level
     * @param result container for the children - at least of length 4, or null to create one
     * @return the filled container
     */
    public TileCoord[] getChildren(long tileX, long tileY, int z, TileCoord[] result) {
        // A passed array must have non-null entries in its first four slots.
        if (result == null) {
            result = new TileCoord[] { new TileCoord(), new TileCoord(), new TileCoord(), new TileCoord() };
        }

        if (result.length < 4)
            throw new IllegalArgumentException("a tile has 4 children!");

        // Child order is (2x,2y), (2x+1,2y), (2x,2y+1), (2x+1,2y+1). For example, tile (1,2) gives
        // (2,4), (3,4), (2,5), (3,5).
        final int zc = z + 1;
        result[0].tileX = 2 * tileX;
        result[0].tileY = 2 * tileY;
        result[0].zoom = zc;

        result[1].tileX = 2 * tileX + 1;
        result[1].tileY = 2 * tileY;
        result[1].zoom = zc;

        result[2].tileX = 2 * tileX;
        result[2].tileY = 2 * tileY + 1;
        result[2].zoom = zc;

        result[3].tileX = 2 * tileX + 1;
        result[3].tileY = 2 * tileY + 1;
        result[3].zoom = zc;

        return result;
    }



}
