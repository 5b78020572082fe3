package com.miberen.mapapp.overlay;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScaleUtils;
import com.miberen.mapapp.xml.WmsCapabilitiesDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A WMS layer that loads a different layer depending on zoom level.
 *
 */
public class ZoomWmsLayer extends WmsLayer {

    /**
     * The default order without LAYERS, because the layer is chosen per zoom and appended in
     * getLayerUrl.
     */
    private static final WmsParam[] PARAM_ORDER = new WmsParam[]{
            WmsParam.SERVICE, WmsParam.REQUEST, WmsParam.VERSION, WmsParam.SRS,
            WmsParam.STYLES, WmsParam.EXCEPTIONS, WmsParam.FORMAT,
            WmsParam.TRANSPARENT
    };

    private HashMap<Integer, String> layersByZoom = new HashMap<Integer, String>();
    private int maxZoom = -1;

    /**
     * Constructor that initializes the map with an empty list.
     * Extract the base URL.
     *
     * @param baseConfig The base configuration.
     */
    public ZoomWmsLayer(WmsConfig baseConfig) {
        super(baseConfig);
    }

    /**
     * Creates a layer from the given map of zoom-to-layer data.
     *
     * @param baseConfig       The base configuration.
     * @param zooms2layers A map.
     * @return The ZoomWmsLayer instance.
     */
    public static ZoomWmsLayer fromZoomLayers(WmsConfig baseConfig, HashMap<Integer, String> zooms2layers) {
        if (baseConfig == null) throw new IllegalArgumentException("No base config given!");

        if (zooms2layers == null || zooms2layers.isEmpty()) {
            throw new IllegalArgumentException("Parameter zooms2layers must be not null!");
        }

        // Zoom range from the map keys, e.g. keys {5, 9, 12} give minZoom 5 and maxZoom 12.
        int minZoom = Integer.MAX_VALUE;
        int maxZoom = Integer.MIN_VALUE;
        for (Map.Entry<Integer, String> entry : zooms2layers.entrySet()) {
            int zoom = entry.getKey();
            minZoom = Math.min(minZoom, zoom);
            maxZoom = Math.max(maxZoom, zoom);
        }

        // Sets the order on the caller's config object itself.
        baseConfig.paramOrder = PARAM_ORDER;
        ZoomWmsLayer zwl = new ZoomWmsLayer(baseConfig);
        // The map is kept by reference, so later changes by the caller show up in this layer.
        zwl.layersByZoom = zooms2layers;
        zwl.minZoom = minZoom;
        zwl.maxZoom = maxZoom;
        return zwl;
    }

    /**
     * Construct from a WMS Capabilities.
     *
     * @param capsInfo The capabilities info object.
     * @return The ZoomWmsLayer.
     */
    public static ZoomWmsLayer fromCapabilities(WmsCapabilitiesDocument capsInfo, int crs, String format) {
        if (capsInfo == null || capsInfo.capability == null || capsInfo.capability.rootLayer == null
                || capsInfo.capability.rootLayer.childLayers == null || capsInfo.capability.rootLayer.childLayers.isEmpty()) {
            throw new IllegalArgumentException("WMSCapabilitiesInfo is null or insufficient");
        }

        HashMap<Integer, String> zoom2layers = new HashMap<Integer, String>();
        ArrayList<WmsCapabilitiesDocument.WmsCapability.WmsLayer> childLayers = capsInfo.capability.rootLayer.childLayers;
        ArrayList<WmsCapabilitiesDocument.WmsCapability.WmsLayer> indexedLayers = new ArrayList<WmsCapabilitiesDocument.WmsCapability.WmsLayer>();
        for (WmsCapabilitiesDocument.WmsCapability.WmsLayer l : childLayers) {
            // Child layers without both scale denominators are left out of the zoom map.
            if (l.hasDouble("MinScaleDenominator") && l.hasDouble("MaxScaleDenominator")) {
                indexedLayers.add(l);
            }
        }

        // Sorted ascending by MinScaleDenominator. Since existing zoom entries are never
        // overwritten, the first layer covering a zoom keeps it.
        Collections.sort(indexedLayers, new ScaleComparator());
        int tmin = Integer.MAX_VALUE, tmax = Integer.MIN_VALUE;
        for (WmsCapabilitiesDocument.WmsCapability.WmsLayer l : indexedLayers) {
            double minScale = l.getDouble("MinScaleDenominator");
            // A larger scale denominator means further zoomed out, so the max denominator gives
            // the lowest zoom and the min denominator the highest.
            int lowZoom = ScaleUtils.scaleToZoom(l.getDouble("MaxScaleDenominator"));
            int highZoom = ScaleUtils.scaleToZoom(minScale);

            tmin = Math.min(lowZoom, tmin);
            tmax = Math.max(highZoom, tmax);
            for (int i = lowZoom; i <= highZoom; i++) {
                if (!zoom2layers.containsKey(i)) {
                    zoom2layers.put(i, l.layerName);
                }
            }
        }

        // ZoomWmsConfig sets version 1.3.0, so the base URL uses CRS=. Layers are null because
        // LAYERS is not part of PARAM_ORDER.
        ZoomWmsConfig config = new ZoomWmsConfig(capsInfo.capability.getMapHref(), crs, null, format);
        config.paramOrder = PARAM_ORDER;
        ZoomWmsLayer zwl = new ZoomWmsLayer(config);
        zwl.layersByZoom = zoom2layers;
        zwl.minZoom = tmin;
        zwl.maxZoom = tmax;
        return zwl;
    }

    /**
     * Returns the final URL for the tile.
     *
     * @param col    The x value
     * @param row    The tile row
     * @param zoom   The zoom value
     * @param width  The requested width for the tile. In standard case 256.
     * @param height The requested height for the tile. In standard case 256.
     * @return String
     */
    private String getLayerUrl(int col, int row, int zoom, int width, int height) {
        String layer = layersByZoom.get(zoom);
        // Zooms with no mapped layer get no URL. Unlike buildUrl, extraParams are not appended
        // here.
        if (layer == null) {
            AppLog.logInfo("No layer found for zoom level " + zoom);
            return null;
        }
        tileCalc.tileToBBox(col, row, zoom, bbox);
        StringBuilder buf = new StringBuilder(baseUrl);
        buf.append("&LAYERS=").append(layer);
        appendBbox(buf, bbox);
        appendSize(buf, width, height);
        return buf.toString();
    }

    @Override
    public String getTileUrl(int col, int row, int zoom) {
        // Without a zoom map this behaves like a plain single-layer WmsLayer.
        if (layersByZoom == null || layersByZoom.isEmpty()) {
            return super.getTileUrl(col, row, zoom);
        }
        return getLayerUrl(col, row, zoom, 256, 256);
    }

    /* helper 2 allow sorting the list of layers by min scale. */
    private static class ScaleComparator implements Comparator {

        public int compareByMinScale(WmsCapabilitiesDocument.WmsCapability.WmsLayer l1, WmsCapabilitiesDocument.WmsCapability.WmsLayer l2) {
            double minScale1 = l1.getDouble("MinScaleDenominator");
            double minScale2 = l2.getDouble("MinScaleDenominator");
            return (int) (minScale1 - minScale2);
        }

        @Override
        public int compare(Object a, Object b) {
            return compareByMinScale((WmsCapabilitiesDocument.WmsCapability.WmsLayer) a, (WmsCapabilitiesDocument.WmsCapability.WmsLayer) b);
        }
    }

    public static class ZoomWmsConfig extends WmsConfig {

        public ZoomWmsConfig(String serviceUrl, int crs, String layers, String format) {
            super(serviceUrl, crs, layers, format);

            // Overrides the "1.1.1" default set by WmsConfig.
            this.version = "1.3.0";
        }

        public ZoomWmsConfig(String serviceUrl, int crs, String layers, String format, String styles) {
            super(serviceUrl, crs, layers, format, styles);

            this.version = "1.3.0";
        }
    }
}
