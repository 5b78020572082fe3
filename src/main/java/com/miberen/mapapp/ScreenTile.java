package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.miberen.mapapp.overlay.ItemDrawer;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Screen Tile
 */
class ScreenTile {

    /**
     * Keeps a drawn flag for each item drawer. update() clears the flags so each drawer paints
     * once per tile content.
     */
    private static class OverlayEntry {
        /**
         * The itemdrawer
         */
        final ItemDrawer drawer;

        /**
         * To check if already drawn or not.
         */
        boolean drawn;

        /**
         * Constructor
         *
         * @param drawer The itemdrawer
         */
        private OverlayEntry(ItemDrawer drawer) {
            this.drawer = drawer;
        }
    }

    /**
     * Must be set before tiles are constructed, because fadePaint exists only for tiles created
     * while this is true.
     */
    static boolean animate = false;

    /**
     * the current x index.
     */
    int tileX;

    /**
     * the current y index.
     */
    int tileY;

    /**
     * The current tiles info...
     */
    TileRequest tile;

    /**
     * flag if this screen tile has a background content.
     */
    boolean ready;


    private int zoom;

    /**
     * -1 means "not computed yet". Once computed, the hash is built from tile.x, tile.y and
     * tile.zoom.
     */
    private int cachedHash = -1;

    /**
     * flag if tile is drawn in current state.
     */
    boolean drawn;

    /**
     * the position of this tile among the four children of its parent.
     */
    int index;

    private boolean baseDrawn;

    private boolean overlayDrawn;

    private TileRequest overlayTile;

    private final TileCache tileProvider;

    private final TileCacheInfo baseCacheInfo;

    private TileCacheInfo overlayCacheInfo;

    private int debugLevel;

    private Rect debugRect;

    private ArrayList<OverlayEntry> overlays;

    private Paint fadePaint;

    private boolean fading;

    private Bitmap fadeBitmap;

    private long fadeStartTime;

    private TextPaint debugTextPaint;

    private Paint debugRectPaint;

    private final int tileSize;

    /**
     * Overlay opacity in percent (0–100) at the last overlay draw. draw() compares it with the
     * cache info to detect a change.
     */
    private float overlayAlpha = 100f;

    /**
     * The target bitmap
     */
    Bitmap bitmap;

    /**
     * The canvas the draw on.
     */
    Canvas canvas;

    /**
     * The assigned matrix.
     */
    Matrix matrix = new Matrix();

    private final Paint overlayPaint;

    /**
     * Constructor
     *
     * @param op       The base overlay paint.
     * @param provider The tile provider.
     */
    ScreenTile(Paint op, TileCache provider, TileCacheInfo baseCacheInfo, TileCacheInfo overlayCacheInfo, ArrayList<ItemDrawer> overlays) {
        this.overlayPaint = op;

        this.tileProvider = provider;

        this.baseCacheInfo = baseCacheInfo;
        this.overlayCacheInfo = overlayCacheInfo;

        if (overlays != null) {
            this.overlays = new ArrayList<OverlayEntry>();
            for (ItemDrawer id : overlays) {
                this.overlays.add(new OverlayEntry(id));
            }
        }

        this.tileSize = this.baseCacheInfo.getTileSize();
        // RGB_565 has no alpha channel, so update() fills the bitmap with opaque white before new
        // content is drawn.
        this.bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
        this.canvas = new Canvas(bitmap);

        if (animate) {
            this.fadePaint = new Paint();
        }
    }

    /**
     * Wrap the index around the Earth.
     *
     * @param value    The original index
     * @param maxIndex The max index to wrap around.
     * @return The "fixed" index.
     */
    private int wrapTileIndex(int value, int maxIndex) {
        // A maxIndex of 0 returns the value unchanged. With maxIndex 4: 5 becomes 1, -1 becomes -1
        // + 4 * 1 = 3, and -5 becomes -5 + 4 * 2 = 3.
        if (maxIndex != 0) {
            if (value >= maxIndex) {
                value = value % maxIndex;
            } else if (value < 0) {
                value = value + maxIndex * ((-value - 1) / maxIndex + 1);
            }
        }
        return value;
    }

    private void clearItemsDrawn() {
        if (overlays != null) {
            for (OverlayEntry oe : overlays) {
                oe.drawn = false;
            }
        }
    }

    /**
     * Recycle everything we created...
     */
    void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Set new values for the current tile. This must be done right before a tile get's drawn.
     *
     * @param x    The column within the current grid.
     * @param y    The row withing the current grid
     * @param zoom The zoomlevel
     */
    synchronized void update(final int x, final int y, final int zoom) {

        // Resets all drawing state, since a pooled tile is reused for a new position. tileX and
        // tileY keep the raw grid position, while tile gets the wrapped indices.
        this.fading = false;
        this.ready = false;
        this.overlayDrawn = false;
        this.baseDrawn = false;
        this.cachedHash = -1;

        this.tileX = x;
        this.tileY = y;

        // Number of columns and rows at this zoom, e.g. zoom 3 gives 8, so x = 9 wraps to 1.
        int z_pow = (int) Math.pow(2, zoom);
        int tx = wrapTileIndex(x, z_pow);
        int ty = wrapTileIndex(y, z_pow);

        this.tile = new TileRequest(baseCacheInfo, tx, ty, zoom);

        if (overlayCacheInfo != null) {
            // An overlay tile is built only when the zoom is within the overlay's min and max
            // levels.
            boolean overlayInZoomRange = overlayCacheInfo.getMinZoomLevel() <= zoom && overlayCacheInfo.getMaxZoomLevel() >= zoom;
            if (overlayInZoomRange) {
                overlayTile = new TileRequest(overlayCacheInfo, tx, ty, zoom);
            } else {
                overlayTile = null;
            }
        }

        if (overlays != null) {
            for (OverlayEntry oe : overlays) {
                oe.drawn = false;
            }
        }

        // Clears leftovers from the tile's previous use.
        this.canvas.drawARGB(0xff, 0xff, 0xff, 0xff);
    }

    /**
     * check if object equals another object of same type...
     *
     * @param o The object to check against.
     * @return If Objects are equal or not.
     */
    @Override
    public boolean equals(Object o) {
        // Compares both the raw grid position and the wrapped tile coordinates, so copies of the
        // same tile at different wrap positions are not equal.
        if (o instanceof ScreenTile) {
            ScreenTile other = (ScreenTile) o;
            return (tileX == other.tileX && tileY == other.tileY && tile.x == other.tile.x && tile.y == other.tile.y && tile.zoom == other.tile.zoom);
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (cachedHash == -1) {
            HashCodeBuilder hash = new HashCodeBuilder();
            hash.append(tile.x);
            hash.append(tile.y);
            hash.append(tile.zoom);
            cachedHash = hash.toHashCode();
        }
        return cachedHash;
    }

    /**
     * Draw the tile bitmap onto the canvas.
     *
     * @param canvas The canvas to draw on.
     * @param paint  The paint
     */
    void draw(Canvas canvas, Paint paint) {
        // True when the overlay opacity changed since the last overlay draw. This forces the base
        // and the overlay to be painted again.
        boolean needsUpdate = overlayCacheInfo != null && overlayTile != null && overlayCacheInfo.isTileValid(tile.x, tile.y, tile.zoom) && overlayCacheInfo.getOpacity() != overlayAlpha;

        if (!baseDrawn || needsUpdate) {
            // If no bitmap is available yet, baseDrawn and ready stay false and the fetch is
            // retried on the next draw.
            Bitmap baseBitmap = tileProvider.getBitmap(this.tile);
            if (baseBitmap != null) {
                clearItemsDrawn();
                if (!animate) {
                    this.canvas.drawBitmap(baseBitmap, 0, 0, null);
                    this.baseDrawn = true;
                    this.ready = true;
                } else {
                    long now = System.currentTimeMillis();
                    this.fadeBitmap = baseBitmap;
                    this.fadeStartTime = now;
                    this.fading = true;
                    this.ready = true;
                    this.baseDrawn = true;
                }
            }
        }

        // Fades in linearly over 650 ms, e.g. after 325 ms pct is 0.5 and the alpha is 127. The
        // last frame draws fully opaque and drops fadeBitmap.
        if (animate && baseDrawn && fading) {
            long now = System.currentTimeMillis();
            float ft = (float) (now - fadeStartTime);
            final float fadeDur = 650f;
            float pct = Math.min(1f, ft / fadeDur);
            if (pct < 1f) {
                fadePaint.setAlpha((int) (pct * 255f));
                this.canvas.drawBitmap(fadeBitmap, 0, 0, fadePaint);
            } else {
                this.canvas.drawBitmap(fadeBitmap, 0, 0, null);
                this.fadeBitmap = null;
                this.fading = false;
                this.ready = true;
            }
            this.overlayDrawn = false;
            clearItemsDrawn();
        }

        if (baseDrawn && overlayCacheInfo != null && overlayTile != null) {
            if (!overlayDrawn || needsUpdate) {
                if (overlayCacheInfo.isTileValid(tile.x, tile.y, tile.zoom)) {
                    Bitmap overlayBitmap = tileProvider.getBitmap(this.overlayTile);
                    if (overlayBitmap != null) {
                        float newAlpha = overlayCacheInfo.getOpacity();
                        // Converts percent to a 0–255 alpha, e.g. 50 gives 127.
                        overlayPaint.setAlpha((int) (255f * .01f * newAlpha));
                        this.canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
                        this.overlayAlpha = newAlpha;
                        this.overlayDrawn = true;
                    }
                }
            }
        }

        // Item drawers run only after the base and, when an overlay layer exists, after the
        // overlay has been drawn, so the items end up on top.
        if (baseDrawn && (overlayCacheInfo != null && overlayCacheInfo != null && overlayDrawn || overlayCacheInfo == null)) {
            if (overlays != null) {
                for (OverlayEntry oe : overlays) {
                    if (!oe.drawn) {
                        oe.drawer.drawItem(this.canvas, this.tile.x, this.tile.y, this.tile.zoom);
                        oe.drawn = true;
                    }
                }
            }
        }

        // The tile is composited onto the target canvas only once it has base content.
        if (ready) {
            canvas.drawBitmap(this.bitmap, matrix, paint);
        }

        // The tile matrix is applied inside save/restore so the debug text lines up with the tile
        // without changing the caller's canvas.
        if (debugLevel > 0 && debugRect != null) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.concat(matrix);
            canvas.drawRect(debugRect, debugRectPaint);
            canvas.drawText(Long.toString(tile.x) + " / " + Long.toString(tile.y) + " / " + Integer.toString(tile.zoom) + " - " + Integer.toString(this.zoom), debugRect.centerX(), debugRect.centerY(), debugTextPaint);
            canvas.drawText(Long.toString(tileX) + " / " + Long.toString(tileY) + " / " + Integer.toString(tile.zoom), debugRect.centerX(), debugRect.centerY() + debugTextPaint.getTextSize() * 1.2f, debugTextPaint);
            canvas.drawText(tile.relativePath.substring(tile.relativePath.indexOf('/') + 1), debugRect.centerX(), debugRect.centerY() + debugTextPaint.getTextSize() * 2.4f, debugTextPaint);
            canvas.restore();
        }
    }
}
