/*
 * Converts between latitude and longitude, world pixel coordinates and tile indices on a spherical
 * mercator grid whose width and height are tileSizePx << zoom pixels. Geo-to-tile methods go to
 * pixels first and then divide by the tile size, while tile-to-geo methods multiply the index back
 * to the pixel at the tile's top-left corner.
 */
package com.miberen.mapapp;

/**
 * Conversions between lat/lon, pixel and tile coordinates of the mercator tile grid.
 */
public class TileMath {

    public double groundResolution(double latitude, int zoom, int tileSizePx) {
        // 0.017453292519943295 is π/180, turning degrees into radians; the shift is done on a long
        // so high zoom levels do not overflow an int. The constant is scaled by cos(latitude) and
        // divided by the world width, for example 512 pixels at tileSizePx 256 and zoom 1.
        return Math.cos(0.017453292519943295 * latitude) * 4.0075016686E07 / ((long) tileSizePx << zoom);
    }

    public double scaledGroundResolution(double latitude, int zoom, int tileSizePx, float scale) {
        return Math.cos(0.017453292519943295 * latitude) * 4.0075016686E07
                / (((long) tileSizePx << zoom) * scale);
    }

    public double latToPixelY(double lat, int zoom, int tileSizePx) {
        double sinLat = Math.sin(0.017453292519943295 * lat);
        // The equator maps to half the world height: at zoom 0 with 256-pixel tiles, lat 0 gives
        // sinLat 0, a log of 0 and y 128; northern latitudes give smaller y.
        return ((1l << zoom) * tileSizePx)
                * (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI));
    }

    long latToTileY(double lat, int zoom, int tileSizePx, boolean clampYTiles) {
        return pixelToTileY(latToPixelY(lat, zoom, tileSizePx), zoom, tileSizePx, clampYTiles);
    }

    public long latToTileYClamped(double lat, int zoom, int tileSizePx) {
        return latToTileY(lat, zoom, tileSizePx, true);
    }

    public double pixelYToLat(double pixelY, int zoom, int tileSizePx) {
        // Inverse of latToPixelY; pixelY 0 gives the northern edge of the grid.
        return 90 - Math.atan(Math.exp(-(0.5 - pixelY / ((1l << zoom) * tileSizePx)) * (2 * Math.PI))) * 360 / Math.PI;
    }

    public double tileYToLat(long tileY, int zoom, int tileSizePx) {
        return pixelYToLat(tileY * tileSizePx, zoom, tileSizePx);
    }

    public double lonToPixelX(double lon, int zoom, int tileSizePx) {
        // Linear in longitude: -180 gives 0, 0 gives half the width and 180 the full width.
        return (lon + 180) / 360d * ((1l << zoom) * tileSizePx);
    }

    long lonToTileX(double lon, int zoom, int tileSizePx, boolean clampXTiles) {
        return pixelToTileX(lonToPixelX(lon, zoom, tileSizePx), zoom, tileSizePx, clampXTiles);
    }

    public long lonToTileX(double lon, int zoom, int tileSizePx) {
        return lonToTileX(lon, zoom, tileSizePx, true);
    }

    public double pixelXToLon(double pixelX, int zoom, int tileSizePx) {
        return 360 * ((pixelX / ((1l << zoom) * tileSizePx)) - 0.5d);
    }

    long pixelToTileX(double pixelX, int zoom, int tileSizePx) {
        return pixelToTileX(pixelX, zoom, tileSizePx, true);
    }

    long pixelToTileY(double pixelY, int zoom, int tileSizePx) {
        return pixelToTileY(pixelY, zoom, tileSizePx, true);
    }

    long pixelToTileX(double pixelX, int zoom, int tileSizePx, boolean clampXTiles) {
        double tilePx = pixelX / tileSizePx;
        // Casting to long truncates toward zero, so a negative value is moved down by one first:
        // -0.5 becomes -1.5 and then tile -1 rather than 0.
        tilePx = (tilePx < 0) ? tilePx - 1.0 : tilePx;

        if (clampXTiles) {
            // Clamping keeps the index between 0 and 2^zoom - 1, the tiles that exist at that
            // zoom.
            return (long) Math.min(Math.max(tilePx, 0d), Math.pow(2, zoom) - 1d);
        }
        return (long) tilePx;
    }

    long pixelToTileY(double pixelY, int zoom, int tileSizePx, boolean clampYTiles) {
        double tilePy = pixelY / tileSizePx;
        tilePy = (tilePy < 0) ? tilePy - 1.0 : tilePy;

        if (clampYTiles) {
            return (long) Math.min(Math.max(tilePy, 0d), Math.pow(2d, zoom) - 1d);
        }
        return (long) tilePy;
    }

    public void latLonToTile(double lat, double lon, int zoom, int tileSizePx, long[] result) {
        // Both calls clamp, so result[0] holds the x tile and result[1] the y tile, each within
        // range.
        result[0] = lonToTileX(lon, zoom, tileSizePx);
        result[1] = latToTileYClamped(lat, zoom, tileSizePx);
    }

    public void tileToLatLon(long x, long y, int zoom, int tileSizePx, double[] result) {
        // Unlike latLonToTile, the output holds latitude in result[0] and longitude in result[1],
        // both at the tile's top-left corner.
        result[1] = tileXToLon(x, zoom, tileSizePx);
        result[0] = tileYToLat(y, zoom, tileSizePx);
    }

    public double tileXToLon(long tileX, int zoom, int tileSizePx) {
        return pixelXToLon(tileX * tileSizePx, zoom, tileSizePx);
    }

}
