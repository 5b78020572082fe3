package com.miberen.mapapp;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract base class for tile caches with a limited bounding box. Tiles outside the bounding box are replaced by a
 * placeholder tile loaded from the assets.
 */
public abstract class OobTileCache extends TileCacheInfo {

    /**
     * Must be set through initialize or setContext before an out-of-bounds tile is requested,
     * because the loader reads its assets from it.
     */
    protected Context appContext;

    protected String defaultTileName = "tile_oob_256.png";

    /**
     * File name of an out-of-bounds tile; null, so such a tile counts as cached and comes from the
     * placeholder loader.
     */
    protected String oobTileFileName;

    private TileMath tileProjection = new TileMath();
    /**
     * Scratch objects reused by every bounds check, so concurrent checks on one instance would
     * overwrite each other's values.
     */
    private double[] tmpLatLon = new double[2];
    private BBox tmpBox = new BBox();

    public static class OobTileLoader extends CachedTileTask {

        private IndexedItemListener tileListener;
        private AssetManager assetManager;
        private final String assetPath;
        private TileLoader callback;

        public OobTileLoader(Context ctx, TileRequest request, String assetPath) {
            super(request);
            this.assetPath = assetPath;
            assetManager = ctx.getAssets();
        }

        @Override
        void processTile(TileLoader callback, IndexedItemListener listener) {
            // Only stores the callback and listener; run must come after this call or the callback
            // is null.
            this.callback = callback;
            this.tileListener = listener;
        }

        @Override
        public void run() {
            AppLog.logInfo("OON Runnable run() ...");
            InputStream is = null;
            try {
                is = assetManager.open(assetPath);

                Bitmap b = BitmapFactory.decodeStream(is);
                // A bitmap that fails to decode triggers no listener notification, but the loading
                // mark is still cleared below.
                if (b != null) {
                    callback.storeBitmap(request, b);
                    callback.notifyListener(tileListener, 1, request);
                }
            } catch (IOException e) {
                AppLog.logException(e);
                callback.notifyListener(tileListener, 2, request);
            } catch (OutOfMemoryError oome) {
                AppLog.logException(oome);
                callback.notifyFailure(tileListener, request);
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                        AppLog.logException(e);
                    }
                // Runs on every path so the request is never left marked as loading.
                callback.removeLoading(request);
            }
        }
    }

    /**
     * Get the bounding box of the bound. This one has to be overwritten by the implementation of the actual bounded tile
     * provider class.
     *
     * @return The bounding box
     */
    public abstract BBox getBounds();

    protected OobTileCache() {
        this("tile_oob_256.png");
    }

    protected OobTileCache(String defaultTileName) {
        super();
        this.defaultTileName = defaultTileName;
    }

    /**
     * This constructor does not set defaultTileName, so the field's initial placeholder name is
     * used.
     */
    protected OobTileCache(String urlTmpl, int zoomLevelLimit, String path, String fileExt, int zOffset) {
        super(urlTmpl, zoomLevelLimit, path, fileExt, zOffset, 256);
    }

    /**
     * Checks if the bounding box contains this tile.
     *
     * @param tileX The tile X position
     * @param tileY The tile Y position
     * @param zoom  The selected zoom factor
     * @return true if this tiles contents is located within the provider's bounding box, otherwise no.
     */
    public boolean isTileInBounds(int tileX, int tileY, int zoom) {
        return tileIntersects(getBounds(), tileX, tileY, zoom);
    }

    /**
     * Gives the tile's north-west corner. Tile (x + 1, y + 1) has the same corner as the
     * south-east corner of tile (x, y).
     */
    protected void tileToLatLon(int tileX, int tileY, int zoom, double[] outArr) {
        outArr[0] = tileProjection.tileYToLat(tileY, zoom, tileSize);
        outArr[1] = tileProjection.tileXToLon(tileX, zoom, tileSize);
    }

    /**
     * This methods checks if a tile and the bounding box are intersecting.
     *
     * @param box   The bounding box to check
     * @param relX  The X position of the tile
     * @param relY  The Y position of the tile
     * @param zoom  The zoom factor of the tile
     * @return true if the tile is overlapping the bounding box, false if not
     */
    protected boolean tileIntersects(BBox box, int relX, int relY, int zoom) {
        tileToLatLon(relX, relY, zoom, tmpLatLon);
        double northWestLat = tmpLatLon[0];
        double northWestLon = tmpLatLon[1];

        if (box.contains(northWestLat, northWestLon))
            return true;

        tileToLatLon(relX + 1, relY + 1, zoom, tmpLatLon);
        double southEastLat = tmpLatLon[0];
        double southEastLon = tmpLatLon[1];

        if (box.contains(southEastLat, southEastLon))
            return true;

        if (box.contains(southEastLat, northWestLon))
            return true;

        if (box.contains(northWestLat, southEastLon))
            return true;

        /*
         * Check the case if the tile is greater than the bounding box!
         */
        tmpBox.set(northWestLat, southEastLon, southEastLat, northWestLon);
        return box.intersects(tmpBox);
    }

    /**
     * If the requested tile is not within the limited area, the placeholder tile is loaded from the assets, otherwise
     * the base class handles the request.
     */
    @Override
    public TileProcessor createTileTask(TileRequest request) {
        // Tiles are redirected to the placeholder only when bounds checking is enabled.
        // getTileUrl, by contrast, always checks.
        if (isBoundsCheckEnabled() && !isTileInBounds(request.x, request.y, request.zoom)) {
            return new OobTileLoader(appContext, request, defaultTileName);
        }
        return super.createTileTask(request);
    }

    /**
     * Same as in {@link TileCacheInfo}
     *
     * @return null if the tile is out of bounds, otherwise the url of the base class
     */
    @Override
    public String getTileUrl(int x, int y, int z) {
        if (!isTileInBounds(x, y, z))
            return null;
        return super.getTileUrl(x, y, z);
    }

    @Override
    public void initialize(Context ctx, TileCacheInfo.InitConfig tci, MessageLog messageLog) {
        super.initialize(ctx, tci, messageLog);
        // The application context is kept so the cache holds no reference to the calling activity.
        appContext = ctx.getApplicationContext();
    }

    /**
     * Tests if the tile containing the given lat/lon at the given zoom is within the bounds.
     *
     * @param lat  The latitude.
     * @param lon  The longitude.
     * @param zoom The zoom level.
     * @return true if the tile is within the bounds.
     */
    public boolean isLatLonInBounds(double lat, double lon, int zoom) {
        int tileX = (int) tileProjection.lonToTileX(lon, zoom, tileSize);
        // The latitude is clamped before conversion; the casts then truncate the fractional tile
        // position.
        int tileY = (int) tileProjection.latToTileYClamped(lat, zoom, tileSize);
        return isTileInBounds(tileX, tileY, zoom);
    }

    @Override
    public String getCacheKey(int x, int y, int z) {
        // Every out-of-bounds tile shares one key (pathPrefix plus "oob", or just "oob" without a
        // name), so the placeholder is cached once.
        if (!isTileInBounds(x, y, z)) {
            StringBuilder key = new StringBuilder();
            if (pathPrefix != null) {
                key.append(pathPrefix);
            }
            key.append("oob");
            return key.toString();
        }
        return super.getCacheKey(x, y, z);
    }

    @Override
    public String getTileFileName(int x, int y, int z) {
        if (!isTileInBounds(x, y, z)) {
            return oobTileFileName;
        }
        return super.getTileFileName(x, y, z);
    }

    public boolean isBoundsCheckEnabled() {
        return true;
    }

    public void setContext(Context ctx) {
        this.appContext = ctx.getApplicationContext();
    }

    public BBox getBoundingBox() {
        return getBounds();
    }
}
