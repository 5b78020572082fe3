package com.miberen.mapapp;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.miberen.mapapp.overlay.ItemDrawer;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ObjectPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Screen tile manager.
 */
class ScreenTileManager {

    /**
     * Describes a tile slot waiting for content; instances come from infoPool and are reset on
     * each non-moving update. equals and hashCode are not overridden, so the HashMaps below key on
     * identity.
     */
    private static class ScreenTileInfo {

        /**
         * The calculated matrix.
         */
        Matrix matrix = new Matrix();

        /**
         * The tilex.
         */
        int tx;

        /**
         * The tiley
         */
        int ty;

        /**
         * The zoom level
         */
        int z;

        /**
         * Constructor
         */
        ScreenTileInfo() {
        }

        /**
         * Set Tile values.
         *
         * @param tx     The x
         * @param ty     The y
         * @param z      The z
         * @param matrix The new matrix.
         */
        void set(int tx, int ty, int z, Matrix matrix) {
            this.tx = tx;
            this.ty = ty;
            this.z = z;
            this.matrix.set(matrix);
        }

        /**
         * A 'readable' String representation of the tile coordinates.
         *
         * @return 'readable' String representation of the tile coordinates.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder("tx: ");
            sb.append(Integer.toString(tx)).append("ty: ").append(Integer.toString(ty)).append("z: ").append(Integer.toString(z));
            return sb.toString();
        }
    }

    /**
     * Class to compare two tiles by their squared distance from the center.
     */
    private static class DistanceComparator implements Comparator {

        /**
         * The center column and row.
         */
        int centerX, centerY;

        /**
         * Find out which tile is closer to the given 'center'.
         *
         * @param o1 Tile my the screen tile array.
         * @param o2 Tile to compare.
         * @return a negative value, <code>0</code> or a positive value as in Comparator.
         */
        public int compareDistance(ScreenTile o1, ScreenTile o2) {
            // Same grid position and zoom always compare equal.
            if (o1.tileX == o2.tileX && o1.tileY == o2.tileY && o1.tile.zoom == o2.tile.zoom) {
                return 0;
            }

            int o1dx = Math.abs(o1.tileX - centerX);
            int o1dy = Math.abs(o1.tileY - centerY);
            // Squared distance avoids a square root, e.g. dx 2 and dy 1 give 5.
            int d1 = o1dx * o1dx + o1dy * o1dy;

            int o2dx = Math.abs(o2.tileX - centerX);
            int o2dy = Math.abs(o2.tileY - centerY);
            int d2 = o2dx * o2dx + o2dy * o2dy;

            if (d1 == d2) {
                return 0;
            }

            // Sorting uses only the sign; the magnitude is just the larger of the two distances.
            int max = Math.max(d1, d2);
            return d1 > d2 ? max : -max;

        }

        /**
         * Delegates to compareDistance.
         */
        @Override
        public int compare(Object first, Object second) {
            return compareDistance((ScreenTile) first, (ScreenTile) second);
        }
    }

    /**
     * The tile size
     */
    private int tileSize = 256;

    /**
     * Flag to indicate if map is moving or not.
     */
    private boolean moving = false;

    /**
     * The current available 'screen tiles' pool with their background bitmaps
     */
    private ArrayList<ScreenTile> screenTiles = new ArrayList<ScreenTile>();

    /**
     * The currently visible screen tiles.
     */
    private ArrayList<ScreenTile> visibleTiles = new ArrayList<ScreenTile>();

    /**
     * Array with tiles to fetch at a later point in time.
     */
    private ArrayList<ScreenTileInfo> pendingTiles = new ArrayList<ScreenTileInfo>();

    /**
     * The pool for the screen tile infos
     */
    private ObjectPool<ScreenTileInfo> infoPool = new ObjectPool<ScreenTileInfo>(new ObjectPool.ObjectPoolFactory<ScreenTileInfo>() {
        // The counter only feeds the log message.
        int count = 0;

        @Override
        public ScreenTileInfo create() {
            AppLog.logInfo("ScreenTileInfos created: " + ++count);
            return new ScreenTileInfo();
        }
    });

    /**
     * Paint passed to the screen tiles for drawing the overlay bitmaps.
     */
    private Paint tilePaint = new Paint();

    /**
     * Hash for the previous level tiles to use for a zoom-in effect.
     */
    private HashMap<ScreenTileInfo, ArrayList<ScreenTile>> zoomInSources = new HashMap<ScreenTileInfo, ArrayList<ScreenTile>>();

    /**
     * Mapping for the actually found tiles.
     */
    private HashMap<ScreenTile, ArrayList<ScreenTileInfo>> tileSources = new HashMap<ScreenTile, ArrayList<ScreenTileInfo>>();

    /**
     * Previous found child tiles.
     */
    private HashMap<ScreenTileInfo, ArrayList<ScreenTile>> zoomOutSources = new HashMap<ScreenTileInfo, ArrayList<ScreenTile>>();

    /**
     * The tile provider
     */
    private final TileCache tileProvider;

    /**
     * The distance comparator to use.
     */
    private DistanceComparator distanceComparator = new DistanceComparator();

    private final ZoomUtil projector;

    private final ZoomUtil.TileCoord tmpCoord = new ZoomUtil.TileCoord();

    /**
     * A tmp array for the 4 possible children for a tile.
     */
    private final ZoomUtil.TileCoord[] tmpCoords = new ZoomUtil.TileCoord[]{
            new ZoomUtil.TileCoord(),
            new ZoomUtil.TileCoord(),
            new ZoomUtil.TileCoord(),
            new ZoomUtil.TileCoord()
    };

    /**
     * Filled by getChildOffset and used, multiplied by tileSize, as the pivot for the zoom-in
     * scale.
     */
    private int[] tmpIndex = new int[2];

    private Matrix scaleMatrix = new Matrix();

    private boolean smoothZoom;

    private boolean zoomingOut;

    private boolean zoomChanged;

    private int lastZoom;

    private int zoomDelta;

    private int availableCount;

    private boolean zoomingIn;

    private int lastCenterX;

    private int lastCenterY;

    private TileCacheInfo baseCacheInfo;

    private TileCacheInfo overlayCacheInfo;

    private ArrayList<ItemDrawer> overlays;

    private Paint borderPaint;

    /**
     * Constructor
     */
    ScreenTileManager(TileCache tileProvider, boolean smoothZoom) {
        AppLog.logInfo("STM: constructor");
        this.tileProvider = tileProvider;
        this.smoothZoom = smoothZoom;

        this.projector = new ZoomUtil();

        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setStrokeWidth(1f);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(0xffcc3333);
    }

    private ScreenTile findScreenTile(int x, int y, int z) {
        return findTileIn(screenTiles, x, y, z);
    }

    /**
     * Reuse a free tile from the pool or create a new one for the given info.
     */
    private ScreenTile obtainTile(ScreenTileInfo info) {
        // availableCount is the number of pooled tiles not yet claimed in this frame. findFreeTile
        // returns any tile not marked drawn.
        ScreenTile tile;

        if (availableCount > 0) {
            ScreenTile st = findFreeTile();
            if (st != null) {
                tile = st;
                tile.update(info.tx, info.ty, info.z);
                tile.matrix.set(info.matrix);
                availableCount--;
                return tile;
            }
        }

        // No free tile available, create a new one.
        tile = new ScreenTile(tilePaint, tileProvider, baseCacheInfo, overlayCacheInfo, overlays);
        tile.update(info.tx, info.ty, info.z);
        tile.matrix.set(info.matrix);
        screenTiles.add(tile);

        return tile;
    }


    /**
     * Find a screen tile by its column, row and zoomlevel within a given array.
     *
     * @param tiles The given array
     * @param x     The column within the current grid.
     * @param y     The row withing the current grid
     * @param zoom  The zoomlevel
     * @return The screen tile from the array that matches the parameters.
     */
    private ScreenTile findTileIn(ArrayList<ScreenTile> tiles, int x, int y, int zoom) {
        for (ScreenTile t : tiles) {
            if (t.tileX == x && t.tileY == y && t.tile.zoom == zoom) {
                return t;
            }
        }
        return null;
    }

    /**
     * Draw all the visible tiles.
     *
     * @param canvas The canvas to draw on...
     * @param paint  The paint.
     */
    private void drawTiles(Canvas canvas, Paint paint) {
        // Tiles are drawn nearest the center first.
        synchronized (visibleTiles) {
            distanceComparator.centerX = lastCenterX;
            distanceComparator.centerY = lastCenterY;
            Collections.sort(visibleTiles, distanceComparator);
            for (ScreenTile t : visibleTiles) {
                t.draw(canvas, paint);
            }
        }
    }

    /**
     * Remove a 'parent' tile as source for the given tile info.
     *
     * @param screenTile The screen tile.
     * @param stiParent  The current parent screen tile (the one to remove as source.
     */
    private void removeTileSource(ScreenTile screenTile, ScreenTileInfo stiParent) {
        if (tileSources.containsKey(screenTile)) {
            ArrayList<ScreenTileInfo> list = tileSources.get(screenTile);
            if (null != list && list.size() > 0) {
                list.remove(stiParent);
            }
        }
    }

    /**
     * Add a tile that should be drawn as 'source' for the zoom-in effect.
     *
     * @param curr       The current 'tile info'
     * @param screenTile The new screen tile as it's source..
     */
    private void addTileSource(ScreenTileInfo curr, ScreenTile screenTile) {
        // Keeps both directions: target info to parent tiles, and parent tile to the infos still
        // depending on it. applyZoomIn uses the second map to decide when a parent can be
        // released.
        if (zoomInSources.containsKey(curr)) {
            zoomInSources.get(curr).add(screenTile);
        } else {
            ArrayList<ScreenTile> list = new ArrayList<ScreenTile>();
            list.add(screenTile);
            zoomInSources.put(curr, list);
        }

        if (tileSources.containsKey(screenTile)) {
            tileSources.get(screenTile).add(curr);
        } else {
            ArrayList<ScreenTileInfo> list = new ArrayList<ScreenTileInfo>();
            list.add(curr);
            tileSources.put(screenTile, list);
        }
    }

    /**
     * Try to find the already drawn 'parent' tile as source for a zoom-in effect.
     *
     * @param matrix The new zoomed matrix.
     * @param x      The can-be column.
     * @param y      the can-be row.
     * @param z      The can-be zoomlevel.
     * @return If a zoom-in should / can be done or not.
     */
    private boolean tryZoomInTile(Matrix matrix, int x, int y, int z) {
        // Only a parent that already has base content is usable. Marking it drawn keeps
        // findFreeTile from handing it out before applyZoomIn copies from it.
        projector.toParent(x, y, z, tmpCoord);
        ScreenTile parentTile = findScreenTile((int) tmpCoord.tileX, (int) tmpCoord.tileY, tmpCoord.zoom);

        boolean found = parentTile != null ? parentTile.ready : false;

        if (found) {
            ScreenTileInfo info = infoPool.obtain();
            info.set(x, y, z, matrix);
            addTileSource(info, parentTile);
            parentTile.drawn = true;
        }

        return found;
    }

    /**
     * For a given tile, check if there a sources (parent tiles) for the current tile.
     *
     * @param screenTile The current tile.
     * @return If has sources or not.
     */
    private boolean hasSources(ScreenTile screenTile) {
        if (!tileSources.containsKey(screenTile)) {
            return false;
        } else {
            ArrayList<ScreenTileInfo> list = tileSources.get(screenTile);
            return null != list && list.size() > 0;
        }
    }

    /**
     * Add a 'child' as a source for the zoom out effect.
     *
     * @param info      The target tile info.
     * @param childTile The child tile to use as source.
     */
    private void addZoomOutSource(ScreenTileInfo info, ScreenTile childTile) {
        if (zoomOutSources.containsKey(info)) {
            zoomOutSources.get(info).add(childTile);
        } else {
            ArrayList<ScreenTile> list = new ArrayList<ScreenTile>();
            list.add(childTile);
            zoomOutSources.put(info, list);
        }
    }

    /**
     * Try to find all child tiles (in best case <b>4</b>) as a source for a zoom out effect.
     *
     * @param matrix The new zoomed matrix.
     * @param x      The can-be column.
     * @param y      the can-be row.
     * @param z      The can-be zoomlevel.
     * @return If a zoom-out should / can be done or not.
     */
    private boolean tryZoomOutTiles(Matrix matrix, int x, int y, int z) {
        // Up to four children can be found. One info is shared by all of them, and each child's
        // position 0–3 is stored in index for applyZoomOut.
        projector.getChildren(x, y, z, tmpCoords);
        boolean found = false;
        ScreenTileInfo info = null;
        for (int i = 0; i < 4; i++) {
            ZoomUtil.TileCoord tc = tmpCoords[i];
            ScreenTile childTile = findScreenTile((int) tc.tileX, (int) tc.tileY, tc.zoom);
            if (childTile != null && childTile.ready) {
                if (info == null) {
                    info = infoPool.obtain();
                    info.set(x, y, z, matrix);
                }
                childTile.index = i;
                addZoomOutSource(info, childTile);
                childTile.drawn = true;
                found = true;
            }
        }
        return found;
    }

    /**
     * Reset the internal 'screen tile' objects pool. This should be done when the tile provider's
     * cache info changes or when the size of the current paint area has changed.
     */
    private void resetTilePool() {
        AppLog.logInfo("STM: resetScreenTilePool()");
        // Recycles every pooled bitmap. Old tiles must not be drawn after this; new ones are
        // created on demand.
        synchronized (screenTiles) {
            for (ScreenTile curr : screenTiles) {
                curr.recycle();
            }
            screenTiles.clear();
        }

        AppLog.logInfo("STM: screenTilePool size: " + screenTiles.size());
    }

    /**
     * Draw the collected 'parents' tiles with zoom in effect into their target tiles.
     */
    private void applyZoomIn() {
        // Only the first parent in each source list is copied from.
        for (Map.Entry<ScreenTileInfo, ArrayList<ScreenTile>> entry : zoomInSources.entrySet()) {
            ScreenTileInfo info = entry.getKey();
            ArrayList<ScreenTile> sources = entry.getValue();

            ScreenTile src = sources.get(0);
            ScreenTile target = obtainTile(info);

            projector.getChildOffset(info.tx, info.ty, tmpIndex);
            // Scaling by 2 about the child offset times tileSize makes that quarter of the parent
            // fill the target. With tileSize 256 and offset (1, 0), the pivot is (256, 0), so the
            // parent's area x 128–256, y 0–128 fills the target.
            scaleMatrix.setScale(2f, 2f, tmpIndex[0] * tileSize, tmpIndex[1] * tileSize);
            target.canvas.drawBitmap(src.bitmap, scaleMatrix, null);
            target.ready = true;
            target.matrix.set(info.matrix);
            target.drawn = true;
            visibleTiles.add(target);

            // The parent becomes free for reuse only once no other target still depends on it.
            removeTileSource(src, info);
            src.drawn = hasSources(src);
        }
    }

    /**
     * Apply the zoom out (previous screen needs to be 'expanded') effect
     */
    private void applyZoomOut() {
        for (Map.Entry<ScreenTileInfo, ArrayList<ScreenTile>> entry : zoomOutSources.entrySet()) {
            ScreenTileInfo info = entry.getKey();
            ArrayList<ScreenTile> sources = entry.getValue();
            projector.getChildren(info.tx, info.ty, info.z, tmpCoords);
            ScreenTile target = null;

            for (ScreenTile src : sources) {
                int i = src.index;
                if (target == null) {
                    target = obtainTile(info);
                }

                // Index to quadrant: 3 gives sx 1, sy 1. Scaling by 0.5 about (256, 256) then
                // places that child in the bottom-right quarter of a 256-pixel target.
                int sx = i % 2;
                int sy = i / 2;

                scaleMatrix.setScale(0.5f, 0.5f, sx * tileSize, sy * tileSize);
                target.canvas.drawBitmap(src.bitmap, scaleMatrix, null);

                target.ready = true;
                target.matrix.set(info.matrix);
                target.drawn = true;

                visibleTiles.add(target);

                // The child is released for reuse once it has been copied.
                src.drawn = false;
            }
        }
    }

    /**
     * Search in the tile pool for a tile that is not in use.
     *
     * @return null if no there is no 'free' tile, otherwise the 'free' tile.
     */
    private ScreenTile findFreeTile() {
        for (ScreenTile p : screenTiles) {
            if (!p.drawn) {
                return p;
            }
        }
        return null;
    }

    void reset() {
        resetTilePool();
    }

    /**
     * Update the current view based on the given parameters.
     *
     * @param x      The centerX
     * @param y      The centerY
     * @param zoom   The zoomlevel
     * @param moving Flag that inidicates if the current map/view is moved or not.
     */
    void update(int x, int y, int zoom, boolean moving) {

        // The center is kept for sorting in drawTiles.
        this.lastCenterX = x;
        this.lastCenterY = y;

        // Zoom changes are detected only with smooth zoom and while not moving. Only a one-level
        // step enables the effect. The source maps from the previous change are dropped.
        if (smoothZoom && !moving) {
            if (lastZoom != zoom) {
                zoomDelta = zoom - lastZoom;
                zoomingIn = zoomDelta > 0;
                zoomingOut = zoomDelta < 0;
                zoomChanged = Math.abs(zoomDelta) == 1;
                zoomInSources.clear();
                tileSources.clear();
                zoomOutSources.clear();
                AppLog.logInfo("STM: handle zoom level change...");
            }
        }

        this.moving = moving;

        visibleTiles.clear();

        // When not moving, all tiles are freed for this frame, pending infos and the info pool are
        // reset, and the provider is told the new range. While moving, the previous state is kept.
        if (!moving) {
            for (ScreenTile st : screenTiles) {
                st.drawn = false;
            }

            availableCount = screenTiles.size();
            pendingTiles.clear();
            infoPool.reset();

            // Take actions on the tile provider
            tileProvider.onTileRangeChanged(x, y, zoom);
        }
    }

    /**
     * Add a tile with its matrix to the current view.
     *
     * @param canvas   The canvas to draw on (unused)
     * @param matrix   The new matrix
     * @param x        The column
     * @param y        The row
     * @param z        The zoomlevel,
     * @param paint    The paint (unused)
     */
    void addTile(Canvas canvas, Matrix matrix, int x, int y, int z, Paint paint) {
        boolean found = false;

        // An existing tile at the same grid position and zoom is reused as it is. Otherwise, after
        // a one-level zoom step, parent or child tiles are tried as a preview source.
        ScreenTile tile = findScreenTile(x, y, z);

        if (tile != null) {
            tile.matrix.set(matrix);
            tile.drawn = true;
            visibleTiles.add(tile);
            availableCount--;
            found = true;
        } else if (smoothZoom && zoomChanged) {
            if (zoomingIn) {
                found = tryZoomInTile(matrix, x, y, z);
            } else {
                found = tryZoomOutTiles(matrix, x, y, z);
            }
        }

        // Tiles without content are queued for draw() only when not moving.
        if (!found && !moving) {
            ScreenTileInfo info = infoPool.obtain();
            info.set(x, y, z, matrix);
            pendingTiles.add(info);
        }
    }

    /**
     * Draw the current view...
     *
     * @param canvas The canvas to draw on.
     * @param paint  The paint to use.
     * @param zoom   The current zoomlevel.
     */
    void draw(Canvas canvas, Paint paint, int zoom) {
        // Zoom effects run before pending tiles get assigned. That way sources are copied from
        // before they are released and possibly reused as pending targets.
        if (zoomChanged) {
            if (zoomingIn) {
                applyZoomIn();
                zoomInSources.clear();
                tileSources.clear();
            } else if (zoomingOut) {
                applyZoomOut();
                zoomOutSources.clear();
            }

            zoomChanged = false;
            zoomingOut = false;
            zoomingIn = false;
        }

        if (!moving) {
            for (ScreenTileInfo screenTileInfo : pendingTiles) {
                ScreenTile screenTile = obtainTile(screenTileInfo);
                visibleTiles.add(screenTile);
                screenTile.drawn = true;
            }

            drawTiles(canvas, paint);
        } else {
            // While moving, only tiles already visible are drawn, unsorted.
            for (ScreenTile curr : visibleTiles) {
                curr.draw(canvas, paint);
            }
        }

        tileProvider.resumeLoading();

        // Stored after drawing, so the next update compares against the zoom actually drawn.
        lastZoom = zoom;
    }

    /**
     * Set the base cache info and reset the tile pool.
     *
     * @param cacheInfo The new cache info.
     */
    synchronized void setBaseCacheInfo(TileCacheInfo cacheInfo) {
        AppLog.logInfo("ScreenTileManager: setBaseTileCacheInfo()");
        this.baseCacheInfo = cacheInfo;
        // tileSize sets the scale pivots, and pooled tiles hold bitmaps of the old size, hence the
        // pool reset.
        this.tileSize = baseCacheInfo.tileSize;
        resetTilePool();
    }

    /**
     * Reset the tile pool.
     */
    void invalidate() {
        resetTilePool();
    }

    /**
     * Set the new overlay cache info and reset the tile pool.
     *
     * @param cacheInfo The new cache info.
     */
    void setOverlayCacheInfo(TileCacheInfo cacheInfo) {
        this.overlayCacheInfo = cacheInfo;
        resetTilePool();
    }
}
