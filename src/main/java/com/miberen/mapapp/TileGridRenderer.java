package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Renders a small world map tile with crosshair lines (and optionally a marker)
 * at a given lat/lon position.
 */
public class TileGridRenderer {

    /**
     * Drawable resource of a preview tile together with its tile coordinates.
     */
    private static class TileInfo {
        int resId;
        int size;
        int zoom;
        /**
         * offsetX and offsetY are the tile's column and row at zoom, counted in tiles, not pixels.
         */
        int offsetX;
        int offsetY;

        TileInfo(int resId, int size, int zoom, int offsetX, int offsetY) {
            this.resId = resId;
            this.size = size;
            this.zoom = zoom;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();

    private boolean gridVisible = true;
    private boolean markerVisible = false;
    private float markerRadius = 3;

    private final Context context;

    private TileMath projection = new TileMath();

    public TileGridRenderer(Context ctx) {
        this.context = ctx;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xCC3333CC);
        fillPaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xCC333333);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(1f);
    }

    /**
     * A world pixel at the tile's zoom minus the tile's left edge gives a pixel inside the tile.
     * If lonToPixelX returned 96 for a tile with offsetX 1 and size 64, the result would be 96 -
     * 64 = 32.
     */
    private int toPixelX(TileInfo ti, double lon) {
        return (int) Math.round(projection.lonToPixelX(lon, ti.zoom, ti.size)) - (ti.offsetX * ti.size);
    }

    private int toPixelY(TileInfo ti, double lat) {
        return (int) Math.round(projection.latToPixelY(lat, ti.zoom, ti.size)) - (ti.offsetY * ti.size);
    }

    /**
     * All bounds are exclusive. A latitude or longitude between -25 and 25 inclusive, a value at
     * exactly ±90 or ±180, or a point in the south-west quadrant falls back to the single zoom-0
     * tile with no offset.
     */
    private TileInfo selectTile(double lat, double lon) {
        TileInfo result;

        if (lat < 90.0 && lat > 25.0) {
            if (lon < 180.0 && lon > 25.0) {
                result = new TileInfo(R.drawable.tile_110_64, 64, 1, 1, 0);
            } else if (lon < -25.0 && lon > -180.0) {
                result = new TileInfo(R.drawable.tile_100_64, 64, 1, 0, 0);
            } else {
                result = new TileInfo(R.drawable.tile_000_64, 64, 0, 0, 0);
            }
        } else if (lat < -25.0 && lat > -90.0) {
            if (lon < 180.0 && lon > 25.0) {
                result = new TileInfo(R.drawable.tile_111_64, 64, 1, 1, 1);
            } else if (lon < -25.0 && lon > -180.0) {
                // No south-west tile image ships, so the zoom-0 world tile is used.
                result = new TileInfo(R.drawable.tile_000_64, 64, 0, 0, 0);
            } else {
                result = new TileInfo(R.drawable.tile_000_64, 64, 0, 0, 0);
            }
        } else {
            result = new TileInfo(R.drawable.tile_000_64, 64, 0, 0, 0);
        }

        return result;
    }

    /**
     * Render a new tile with crosshair lines through the provided lat/lon point.
     */
    public Bitmap renderTile(double lat, double lon) {
        TileInfo tileInfo = selectTile(lat, lon);
        Bitmap tile = BitmapFactory.decodeResource(context.getResources(), tileInfo.resId, null);
        // Drawing goes to a new ARGB_8888 bitmap of the same size, so the crosshair is painted
        // over a copy of the decoded tile.
        Bitmap result = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        int pixX = toPixelX(tileInfo, lon);
        int pixY = toPixelY(tileInfo, lat);
        Canvas c = new Canvas(result);
        c.drawBitmap(tile, 0, 0, null);
        // The decoded tile has been drawn and must not be used after this point.
        tile.recycle();
        if (gridVisible) {
            // The lines span 0 to the size given in TileInfo, not the decoded bitmap's width.
            c.drawLine(0, pixY, tileInfo.size, pixY, strokePaint);
            c.drawLine(pixX, 0, pixX, tileInfo.size, strokePaint);
        }
        if (markerVisible) {
            c.drawCircle(pixX, pixY, markerRadius, fillPaint);
        }
        return result;
    }
}
