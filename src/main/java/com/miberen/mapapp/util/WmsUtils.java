package com.miberen.mapapp.util;

import com.miberen.mapapp.TileMath;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.xml.WmsCapabilitiesDocument.WmsCapability.WmsLayer;

import java.util.ArrayList;

/**
 * Base utility functionality for working with WMS.
 *
 */
public class WmsUtils {

    private static final TileMath tileMath = new TileMath();

    /**
     * Builds the GetCapabilities URL for a WMS.
     *
     * @param url the service URL
     * @return the request URL
     */
    public static String buildWmsUrl(String url) {
        return buildWmsUrlWithVersion(url, null);
    }

    /**
     * Builds the GetCapabilities URL for a WMS with a given WMS standard-version.
     *
     * @param url     the service URL
     * @param version the WMS version or <code>null</code> for 1.1.1
     * @return the request URL
     */
    public static String buildWmsUrlWithVersion(String url, String version) {
        // The checks run on a trimmed lower-case copy, so existing parameters are detected in any
        // case. The appended output keeps the caller's url.
        String lowerUrl = url.toLowerCase().trim();
        StringBuilder sb = new StringBuilder();
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            sb.append("http://").append(url);
        } else {
            sb.append(url);
        }

        if (!lowerUrl.contains("SERVICE=WMS".toLowerCase())) {
            appendQuerySeparator(sb);
            sb.append("SERVICE=WMS");
        }
        if (!lowerUrl.contains("REQUEST=GetCapabilities".toLowerCase())) {
            appendQuerySeparator(sb);
            sb.append("REQUEST=GetCapabilities");
        }
        if (!lowerUrl.contains("version=")) {
            appendQuerySeparator(sb);
            sb.append("VERSION=").append(version == null ? "1.1.1" : version);
        }

        return sb.toString();
    }

    /**
     * Deliver a compound string containing all WMS layer names like 'layer1,layer2'.
     *
     * @param layers list of {@link WmsLayer}s.
     * @return the comma separated names
     */
    public static String joinLayerNames(ArrayList<WmsLayer> layers) {
        StringBuilder sb = new StringBuilder();
        int layerCount = layers.size();

        for (int i = 0; i < layerCount; i++) {
            WmsLayer wl = layers.get(i);
            // The trimmed name is joined; a layer without a name falls back to its title. An empty
            // list gives "".
            sb.append((wl.layerName != null ? wl.layerName : wl.title).trim());
            if (i < layerCount - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Gets the current SB content and checks for the end of query-string marks ('?' or '&')
     * and adds the one needed.
     *
     * @param sb
     */
    private static void appendQuerySeparator(StringBuilder sb) {
        String url = sb.toString();
        // A trailing '?' or '&' already separates the next parameter. Otherwise '&' is used once a
        // query exists, and '?' when none does.
        if (url.endsWith("?") || url.endsWith("&")) {
            return;
        }
        if (url.contains("?") || url.contains("&")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
    }

    /**
     * Gets the possible image extension for this WMS mime-format.
     *
     * @param mimeFormat
     * @return one of '.png' or '.jpg', or <code>null</code>
     */
    public static String getImageExtension(String mimeFormat) {
        if (mimeFormat == null) {
            throw new IllegalArgumentException();
        }

        mimeFormat = mimeFormat.trim().toLowerCase();
        // "png" is tested first and by substring, e.g. "image/png8" -> ".png" and "image/jpeg" ->
        // ".jpg". Other formats give null.
        if (mimeFormat.contains("png")) {
            return ".png";
        }
        if (mimeFormat.contains("jpg") || mimeFormat.contains("jpeg")) {
            return ".jpg";
        }
        return null;
    }

    /**
     * Get the SRID to the given crs string.
     *
     * @param crs the crs as provided by the WMS.
     * @return 3857, 4326 or 900913 if the given crs contains one of these codes or <code>-1</code> otherwise.
     */
    public static int getSrid(String crs) {
        if (crs == null) {
            throw new IllegalArgumentException();
        }

        crs = crs.trim().toLowerCase();
        // Matching is by substring in this order, e.g. "EPSG:3857" -> 3857 and
        // "urn:ogc:def:crs:EPSG::4326" -> 4326.
        if (crs.contains("3857")) {
            return 3857;
        }
        if (crs.contains("4326")) {
            return 4326;
        }
        if (crs.contains("900913")) {
            return 900913;
        }
        return -1;
    }

    /**
     * Format the given bbox values as comma separated string.
     *
     * @param in_minx min x value (left, west)
     * @param in_miny min y value (bottom, south)
     * @param in_maxx max x value (right, east)
     * @param in_maxy max y value (top, north)
     */
    public String formatBbox(double in_minx, double in_miny, double in_maxx, double in_maxy) {
        return GeoUtils.formatDegrees(in_minx) + "," + GeoUtils.formatDegrees(in_miny) + ","
                + GeoUtils.formatDegrees(in_maxx) + "," + GeoUtils.formatDegrees(in_maxy);
    }

    /**
     * Create bbox string for a given tile-coordinate.
     * @param tx    tile x-coordinate
     * @param ty    tile y-coordinate
     * @param zoom  zoom-level
     * @return the bounding box string.
     */
    public String tileBbox(int tx, int ty, int zoom) {
        // Tile size is fixed at 256. ty + 1 fills the south slot and ty the north slot, so rows
        // are counted downward from the top.
        return formatBbox(tileMath.tileXToLon(tx, zoom, 256),
                tileMath.tileYToLat(ty + 1, zoom, 256),
                tileMath.tileXToLon(tx + 1, zoom, 256),
                tileMath.tileYToLat(ty, zoom, 256));
    }

    /**
     * Format the given bbox values as comma separated string.
     *
     * @param bbox The bounding box to be rendered.
     */
    public String formatBBox(BBox bbox) {
        return formatBbox(bbox.getWest(), bbox.getSouth(), bbox.getEast(), bbox.getNorth());
    }

    /**
     * Converts the given lat/lon to spherical Mercator coordinates.
     *
     * @param lat    the latitude
     * @param lon    the longitude
     * @param reuseO the output array storing the Mercator coordinates (created if <code>null</code>)
     * @return the array holding the value derived from the latitude at index 0 and the one derived from the longitude at index 1
     */
    public double[] toMercator(double lat, double lon, double[] reuseO) {
        if (reuseO == null) {
            reuseO = new double[2];
        }

        // 20037508.34 m is the half-circumference used by spherical Mercator. Example: lon 180
        // gives x = 20037508.34, and lat 0 gives y = 0. Latitudes of ±90 make y infinite.
        double mercX = (lon * 2.0037508342789244E07) / 180d;
        double mercY = Math.log(Math.tan((90d + lat) * Math.PI / 360d)) / (Math.PI / 180.0d);
        mercY = (mercY * 2.0037508342789244E07) / 180d;

        // Y is stored at index 0 and X at index 1, not the usual x/y order.
        reuseO[0] = mercY;
        reuseO[1] = mercX;

        return reuseO;
    }

    /**
     * Extracts the scale bounds (if present) from the given layer.
     *
     * @param wl       The layer to get the scale bounds from.
     * @param tileSize the tile-size to use (usually 256 or 512)
     * @param maxZoom  the max zoom level to check for
     * @return an arry containing <code>{zoomMin, zoomMax}</code> or <code>null</code> if there was no
     * scale definition or no BBox.
     */
    public int[] getZoomRange(WmsLayer wl, int tileSize, int maxZoom) {
        boolean hasWlScaleHint = wl.getBoolean("ScaleHint");
        WmsLayer wlParent = wl.parentLayer;
        // Returns null unless the layer or its parent has a ScaleHint. Past this point, a false
        // hasWlScaleHint implies a non-null parent that has one.
        if (!hasWlScaleHint && (wlParent == null || !wlParent.getBoolean("ScaleHint"))) {
            return null;
        }

        BBox wlBBox = wl.bbox;
        // A layer without its own bbox borrows its parent's.
        if (wlBBox == null && wlParent != null) {
            if (wlParent.bbox != null) {
                wlBBox = wlParent.bbox;
            }
        }
        if (wlBBox == null) {
            return null;
        }

        final double smMin = wl.getDouble("ScaleHintMin");
        final double smMax = wl.getDouble("ScaleHintMax");
        // A layer's own ScaleHint wins, and the parent's values are read only when the layer has
        // none.
        final double smInMin = !hasWlScaleHint ? wlParent.getDouble("ScaleHintMin") : smMin;
        final double smInMax = !hasWlScaleHint ? wlParent.getDouble("ScaleHintMax") : smMax;
        // WMS 1.1.1 ScaleHint gives the diagonal of a pixel in ground units. Dividing by √2 gives
        // its side, e.g. 141.42 -> 100 m per pixel.
        double wmsScaleMin = smInMin / Math.sqrt(2);
        double wmsScaleMax = smInMax / Math.sqrt(2);

        BBox bboxToUse = wlBBox != null ? wlBBox : wlParent != null && wlParent.bbox != null ? wlParent.bbox : null;
        AGeoPoint center = new AGeoPoint();
        bboxToUse.getCenter(center);
        // Mercator ground resolution depends on latitude, so the bbox center is used.
        double lat = center.getLatitude();

        int minZoom = 0;
        // The first level finer than the max hint becomes minZoom. If no level qualifies, it stays
        // 0.
        for (int zoomLevel = 0; zoomLevel <= maxZoom; zoomLevel++) {
            double metersPerPixel = tileMath.groundResolution(lat, zoomLevel, tileSize);
            if (metersPerPixel < wmsScaleMax) {
                minZoom = zoomLevel;
                break;
            }
        }

        int zoomMax = maxZoom;
        // The first level finer than the min hint becomes zoomMax. If no level qualifies, it stays
        // maxZoom.
        for (int zoomLevel = 0; zoomLevel <= maxZoom; zoomLevel++) {
            double metersPerPixel = tileMath.groundResolution(lat, zoomLevel, tileSize);
            if (metersPerPixel < wmsScaleMin) {
                zoomMax = zoomLevel;
                break;
            }
        }

        return new int[]{minZoom, zoomMax};
    }

}
