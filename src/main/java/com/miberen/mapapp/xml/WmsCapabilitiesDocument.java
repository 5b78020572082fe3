/*
 * Holds the result of parsing a WMS Capabilities response as plain public fields: the service
 * description, a capability section with map formats, GetMap URLs and a tree of layers, plus
 * version, updateSequence and errorMessage strings. The getters on WmsCapability filter that data:
 * image formats by an exact list, projections by code, and layers by having a title. The toString
 * methods dump each part as labeled lines and accept null fields.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.BBox;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A parsed WMS Capabilities Document.
 */
public class WmsCapabilitiesDocument {

    /**
     * Compared with equals, so a server's "image/PNG" or "image/png; mode=8bit" is not counted as
     * supported.
     */
    private static final ArrayList<String> SUPPORTED_IMAGE_FORMATS;

    public String version;
    public WmsService service;
    public WmsCapability capability;
    public String updateSequence;
    public String errorMessage;

    /**
     * Sections whose object is null are left out entirely.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (service != null) {
            sb.append("Service:\n");
            sb.append("------------------------\n");
            sb.append(service.toString());
            sb.append("\n");
            sb.append("\n");
        }
        if (capability != null) {
            sb.append("Capabilities:\n");
            sb.append("------------------------\n");
            sb.append(capability.toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    public static class WmsService {
        public ArrayList<String> keywords;
        public String serviceAbstract;

        public String name;
        public String title;
        public String fees;
        public String accessConstraints;
        public String onlineResource;
        public String contactMail;

        /**
         * Unset fields print as the text "null" through string concatenation; keywords are joined
         * with single spaces.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Name:\t" + name);
            sb.append("\n");
            sb.append("Title:\t" + title);
            sb.append("\n");
            sb.append("Abstract:\t" + serviceAbstract);
            sb.append("\n");
            if (keywords != null) {
                sb.append("Keywords:\t");
                for (String s : keywords) {
                    sb.append(s);
                    sb.append(" ");
                }
            }
            sb.append("\n");
            sb.append("OnlineResource:\t" + onlineResource);
            sb.append("\n");
            sb.append("Fees:\t" + fees);
            sb.append("\n");
            sb.append("ContactMail:\t" + contactMail);
            sb.append("\n");
            sb.append("AccessContstraints:\t" + accessConstraints);
            sb.append("\n");
            return sb.toString();
        }
    }

    public static class WmsCapability {
        ArrayList<String> mapFormats;

        public String getMapGetHref, getMapPostHref;

        public WmsLayer rootLayer;

        public WmsCapability() {
        }

        /**
         * Prefers the GET URL and falls back to POST; null when neither was set.
         */
        public String getMapHref() {
            return getMapGetHref != null ? getMapGetHref : getMapPostHref;
        }

        /**
         * Matches by case-insensitive substring and returns the first hit in list order: "png"
         * finds both "image/png" and "image/png; mode=8bit", whichever comes first. Null when
         * there are no formats or no match.
         */
        public String findMapFormat(String part) {
            if (mapFormats != null) {
                String lowerPart = part.toLowerCase();
                for (String format : mapFormats) {
                    if (format.toLowerCase().contains(lowerPart))
                        return format;
                }
            }

            return null;
        }

        /**
         * Returns null when no formats are known, but an empty list when formats exist and none is
         * in SUPPORTED_IMAGE_FORMATS, so callers may need to check both.
         */
        public ArrayList<String> getImageFormats() {
            ArrayList<String> formats = null;
            if (mapFormats != null && mapFormats.size() != 0) {
                formats = new ArrayList<>();

                for (String format : mapFormats) {
                    if (SUPPORTED_IMAGE_FORMATS.contains(format)) {
                        formats.add(format);
                    }
                }
            }

            return formats;
        }

        /**
         * Keeps root-layer CRS codes that contain 3857, 4326 or 900913 as a substring, so
         * "EPSG:3857" stays and "EPSG:25832" is dropped. Returns null, never an empty list, when
         * nothing is kept or the root layer has no CRS list.
         */
        public ArrayList<String> getProjections() {
            if (rootLayer != null && rootLayer.crsList != null && rootLayer.crsList.size() > 0) {
                ArrayList<String> projections = new ArrayList<>();
                for (String proj : rootLayer.crsList) {
                    if (proj.contains("3857") || proj.contains("4326") || proj.contains("900913")) {
                        projections.add(proj);
                    }
                }
                if(projections.size() > 0)
                    return projections;
            }
            return null;
        }

        /**
         * Returns the root layer and its direct children that have a non-blank title, root first;
         * grandchildren are not visited. The list is never null but may be empty.
         */
        public ArrayList<WmsLayer> getLayers() {
            ArrayList<WmsLayer> layers = new ArrayList<>();
            if (rootLayer != null && rootLayer.title != null && rootLayer.title.trim().length() > 0)
                layers.add(rootLayer);

            if (rootLayer != null && rootLayer.childLayers != null) {
                for (WmsLayer layer : rootLayer.childLayers) {
                    if (layer.title == null || layer.title.trim().length() <= 0)
                        continue;
                    layers.add(layer);
                }
            }

            return layers;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            if (mapFormats != null) {
                sb.append("MapFormats:\t");
                for (String mapFormat : mapFormats) {
                    sb.append(mapFormat);
                    sb.append("  ");
                }
            }
            sb.append("\n");
            sb.append("getMapGetHref:\t" + getMapGetHref);
            sb.append("\n");
            sb.append("getMapPostHref:\t" + getMapPostHref);
            sb.append("\n");
            sb.append("\n");

            if (rootLayer != null) {
                sb.append("Layer:\n");
                sb.append(rootLayer.toString());
            }

            return sb.toString();
        }

        /**
         * Layers form a tree through parentLayer and childLayers.
         */
        public static class WmsLayer extends ParamStore {
            public String title;
            public String layerName;
            public ArrayList<String> styles;
            public ArrayList<String> crsList;
            public BBox bbox;
            public String layerAbstract;
            public WmsLayer parentLayer;
            public ArrayList<WmsLayer> childLayers;

            /**
             * Gives "name (title)" when both are set, so layerName "roads" and title "Roads" give
             * "roads (Roads)"; otherwise it gives whichever is set, or an empty string.
             */
            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                if (layerName != null)
                    sb.append(layerName);

                if (title != null) {
                    if (sb.length() > 0) {
                        sb.append(" (");
                        sb.append(title);
                        sb.append(")");
                    } else
                        sb.append(title);
                }
                return sb.toString();
            }
        }
    }

    static {
        // getImageFormats keeps the server's order, not this list's.
        SUPPORTED_IMAGE_FORMATS = new ArrayList<>();
        SUPPORTED_IMAGE_FORMATS.add("image/png");
        SUPPORTED_IMAGE_FORMATS.add("image/jpeg");
        SUPPORTED_IMAGE_FORMATS.add("image/jpg");
    }
}
