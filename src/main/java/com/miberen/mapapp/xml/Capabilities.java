package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.BBox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents the capabilities xml.
 */
public class Capabilities {

    public final ArrayList<Layer> layers = new ArrayList<Layer>();
    public final ArrayList<TileMatrixSet> tileMatrixSets = new ArrayList<TileMatrixSet>();

    /**
     * One URL per encoding; a later put for the same encoding replaces the earlier one.
     */
    public HashMap<RequestEncoding, String> operationUrls = new HashMap<RequestEncoding, String>();
    /**
     * One entry per matching value in the document, so duplicates are possible.
     */
    public ArrayList<RequestEncoding> requestEncodings = new ArrayList<RequestEncoding>();

    public TileMatrixSet getTileMatrixSet(final String id) {
        // A null id is rejected rather than treated as "not found".
        if (id == null) {
            throw new IllegalArgumentException("The paramter id must not be null.");
        }

        // The first set in list order with a matching identifier wins; null if none matches.
        for (TileMatrixSet tms : tileMatrixSets) {
            if (id.equals(tms.identifier)) {
                return tms;
            }
        }
        return null;
    }

    /**
     * Find a layer that reflects the given tile matrix set id.
     *
     * @param tmsId The tile matrix set id a layer has or layers that supports this matrix set.
     * @return The layer or <code>null</code> if no layer supports the given matrix set id.
     */
    public Layer findLayer(String tmsId) {
        // Calling this before any layer is stored throws instead of returning null.
        if (layers == null || layers.isEmpty()) {
            throw new IllegalStateException("Layers list is empty.");
        }
        // The first layer in list order that links the id wins.
        for (Layer layer : layers) {
            if (layer.tileMatrixSetIds.contains(tmsId)) {
                return layer;
            }
        }

        return null;
    }

    public enum RequestEncoding {
        REST, KVP
    }

    public static class ResourceUrl {
        public String format;
        public String resourceType;
        public String template;
    }

    public static class TileMatrixSet {
        public String identifier;
        public String supportedCrs;
        /**
         * Lowest and highest zoom level of the set's matrices. Set by the parser from
         * ScaleUtils.getZoomBounds when the set's element closes.
         */
        public int minZoom;
        public int maxZoom;
        public ArrayList<TileMatrix> tileMatrices = new ArrayList<TileMatrix>();

        @Override
        public String toString() {
            return identifier + " (" + supportedCrs + ")";
        }
    }

    public static class TileMatrix {
        public String identifier;
        public double scaleDenominator;
        /**
         * Derived from scaleDenominator through ScaleUtils.scaleToZoom.
         */
        public int zoomLevel;

        int tileWidth;
        int tileHeight;
        /**
         * Two values in document order. Stays null if TopLeftCorner is missing or has fewer than
         * two values.
         */
        public double[] topLeftCorner;
        int matrixWidth;
        int matrixHeight;

        @Override
        public String toString() {
            return identifier;
        }
    }

    public static class LegendUrl {
        String format;
        String href;
    }

    public static class Style {
        public String name;
        public LegendUrl legendUrl;
    }

    public static class Layer {
        public String identifier;
        public String title;
        /**
         * Stays null unless the layer has an ows:WGS84BoundingBox.
         */
        public BBox boundingBox;
        public ArrayList<String> tileMatrixSetIds = new ArrayList<String>();
        public ResourceUrl resourceUrl;
        /**
         * Stays null unless the layer has a Style element.
         */
        public Style style;
    }

}
