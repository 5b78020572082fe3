package com.miberen.mapapp;

import java.util.Comparator;

/**
 * Compare the distance of two tile requests.
 *
 */
class DistanceComparator implements Comparator {

    /**
     * The caller must set the center before sorting.
     */
    int centerX, centerY;

    public int compareDistance(TileRequest tr1, TileRequest tr2) {
        int dx1 = Math.abs(tr1.x - centerX);
        int dy1 = Math.abs(tr1.y - centerY);
        int d1 = dx1 * dx1 + dy1 * dy1;

        int dx2 = Math.abs(tr2.x - centerX);
        int dy2 = Math.abs(tr2.y - centerY);
        int d2 = dx2 * dx2 + dy2 * dy2;

        int max = Math.max(d1, d2);

        // The sign orders by squared distance, so the request nearer the center sorts first. Equal
        // distances return 0.
        return d1 < d2 ? -max : (d1 == d2 ? 0 : max);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareDistance((TileRequest) lhs, (TileRequest) rhs);
    }
}
