package com.miberen.mapapp;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.BaseOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The basic map controller interface.
 */
public interface MapView {

    /**
     * The overlay position.
     */
    public enum OverlayPosition {

        /**
         * Ground - below the other overlays
         */
        GROUND,

        /**
         * Top - above the other overlays
         */
        TOPMOST
    }

    /**
     * Add an overlay at the given position.
     * @param ovl the overlay.
     * @param pos the position.
     */
    void addOverlayAt(BaseOverlay ovl, OverlayPosition pos);

    /**
     * Add an overlay.
     * @param ovl the overlay.
     */
    void addOverlay(BaseOverlay ovl);

    /**
     * @return The width of the map in pixels.
     */
    int getWidth();

    /**
     * @return The height of the map in pixels.
     */
    int getHeight();

    /**
     * @return The top of the map in pixels.
     */
    int getTop();

    /**
     * @return The bottom of the map in pixels;
     */
    int getBottom();

    /**
     * @return The scaling factor for scaling tiles.
     */
    float getOverZoomFactor();

    /**
     * @return The map's heading in degrees.
     */
    float getHeading();

    /**
     * (Re-)Sets the map's center position in WGS84 coordinates.
     * @param geoPoint The position's WGS84 coordinates
     */
    void setMapCenter(AGeoPoint geoPoint);

    /**
     * @return The map's center latitude.
     */
    double getLatitude();

    /**
     * @return The map's center longitude.
     */
    double getLongitude();

    /**
     * @return The meters per pixel of the map.
     */
    double getMetersPerPixel();

    /**
     * Invalidates the map.
     */
    void invalidate();

    /**
     * Pans the map to a new center.
     * @param latitude The new center's latitude.
     * @param longitude The new center's longitude.
     */
    void panTo(double latitude, double longitude);

    /**
     * Draw a bitmap at a specified position.
     * @param bmp The bitmap to draw.
     * @param sx The map's screen position on the x-axis.
     * @param sy The map's screen position on the y-axis.
     * @param rotation The map's rotation angle in degrees.
     * @param excludeFromResultList overlay classes that should be excluded.
     */
    void drawBitmapAt(Bitmap bmp, int sx, int sy, float rotation, ArrayList<Class<? extends BaseOverlay>> excludeFromResultList);

    /**
     * Draw a complete bitmap.
     * @param bmp The bitmap to draw.
     */
    void drawBitmap(Bitmap bmp);

    /**
     * @return The current zoom level.
     */
    int getZoomLevel();

    /**
     * Convert WGS84 to screen coordinates.
     * @param lat The latitude coordinate.
     * @param lng The longitude coordinate.
     * @param pt The point to be filled with the result.
     * @return A point with x- and y screen position.
     */
    PointF geoToScreen(double lat, double lng, PointF pt, boolean cacheMe);

    /**
     * Converts a Location to screen coordinates.
     * @param loc The location to be converted.
     * @param pt The point to be filled with the result.
     * @return The filled point.
     */
    PointF locationToScreen(Location loc, PointF pt);

    /**
     * Converts a GeoPoint to screen coordinates.
     * @param geoPoint the GeoPoint with WGS84 coordinates.
     * @param pt The point to be filled with the result.
     *
     * @return The filled point.
     */
    PointF geoPointToScreen(AGeoPoint geoPoint, PointF pt);

    /**
     * Converts screen coordinates to a WGS84 GeoPoint.
     * @param x The screen's x-coordinate.
     * @param y The screen's y-coordinate.
     * @return An AGeoPoint object.
     */
    AGeoPoint screenToGeo(float x, float y, AGeoPoint out);

    /**
     * @return true if the map is in drawing mode.
     */
    boolean isDrawEnabled();

    /**
     * @return The current unique-tile zoom level.
     */
    int getUniqueTileZoomLevel();

    /**
     * Calculate the zoom level at which a specified bbox fits the view.
     *
     * @param bbox bbox to fit.
     * @return zoom level.
     */
    int getZoomLevelForBounds(BBox bbox);

    /**
     * @return The map's scale factor.
     */
    float getBaseScale();

    /**
     * @return The currently used top level data directory.
     */
    File getFileRoot();

    /**
     * Add an overlay to the view overlays.
     * @param ovl The overlay to add.
     */
    void addViewOverlay(BaseOverlay ovl);

    /**
     * Check if the given coordinates intersect the current screen.
     */
    boolean intersectsScreen(double lat1, double lon1, double lat2, double lon2, PointF pt, PointF pt2, boolean useMapTranslation);

    /**
     * Sets the zoom level if it is a valid one.
     * @return true if the specified zoom level is a valid one.
     */
    boolean setZoomLevel(int zoomLevel);

    /**
     * Get the limits of the visible map.
     * @param bbox The bbox to fill.
     */
    void getViewBounds(BBox bbox);

    /**
     * @return true if the map loads no tiles from the network.
     */
    boolean isOffline();

    /**
     * @return the number of currently running requests.
     */
    int getPendingRequests();

    /**
     * Reset the current pan.
     */
    void reset();

    /**
     * Remove an overlay from the map
     * @param ovl overlay to remove
     * @return <code>true</code> if and only if this overlay was added to the map
     */
    boolean removeOverlay(BaseOverlay ovl);

    /**
     * Set if the controller is currently allowed to draw.
     * @param doDraw true to allow the controller to draw on the page.
     */
    void setDoDraw(boolean doDraw);

    /**
     * Sets a new tile cache for the controller.
     * @param newCache the new tile cache.
     */
    void setTileCache(TileCacheInfo newCache);

    /**
     * @return the map's rotation in degrees.
     */
    float getRotation();

    /**
     * Returns the tile cache the map currently draws from, as set through setTileCache.
     */
    TileCacheInfo getTileCache();

    /**
     * Overlays drawn as part of the map. They are kept apart from the view overlays returned
     * below, so callers pick the list they need.
     */
    List<BaseOverlay> getMapOverlays();
    /**
     * Overlays that belong to the view rather than to the map layer. Removing an overlay from one
     * list does not affect the other.
     */
    List<BaseOverlay> getViewOverlays();

    /**
     * Returns the tile cache of the tiled overlay, which is separate from the base map cache
     * returned by getTileCache.
     */
    TileCacheInfo getTiledOverlayTileCache();

    /**
     * Returns the map's center in the given point, or in a new one if it is null. Callers should
     * use the returned instance.
     */
    AGeoPoint getCenter(AGeoPoint gp);

    /**
     * Fills the given rectangle with the view's bounds.
     */
    void getViewRect(Rect rect);

    /**
     * Asks the map to draw itself again, e.g. after an overlay changed.
     */
    void requestRedraw();
}
