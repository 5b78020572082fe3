/*
 * Converts slippy-map tile coordinates to a latitude/longitude box in degrees, taking each edge
 * from the tile index and the index plus one at the given zoom.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox;

public class TileBoundsCalculator {

    private static final TileMath projection = new TileMath();

    private double tileToLon(int x, int z) {
        return (x / Math.pow(2.0, z) * 360.0 - 180);
    }

    private double tileToLat(int y, int z) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        // (e^n - e^-n)/2 is sinh(n), so this is the inverse Mercator; y=0 at z=0 gives about 85.05
        // degrees.
        return Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5) * (180.0 / Math.PI);
    }

    public BBox tileToBBox(int x, int y, int zoom, BBox dst) {
        if (dst == null) {
            dst = new BBox();
        }

        double n = tileToLat(y, zoom);
        double s = tileToLat(y + 1, zoom);
        double w = tileToLon(x, zoom);
        double e = tileToLon(x + 1, zoom);

        dst.set(n, e, s, w);
        return dst;

    }
}
