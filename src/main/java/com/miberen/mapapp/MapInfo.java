/*
 * Immutable result of reading a map file. A null error message makes the status ok, and the label,
 * bounds and zoom range are taken as given to the constructor.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox;

/**
 * What a map file holds, as the add-map screens read it: a status, its label, bounds and zoom
 * range.
 */
public class MapInfo {

    public static class Status {
        private final String message;

        Status(String message) {
            this.message = message;
        }

        /**
         * The file could be read.
         */
        public boolean isOk() {
            return message == null;
        }

        public String getMessage() {
            return message;
        }
    }

    public final Status status;
    public final String label;
    public final BBox bounds;
    public final int minZoom;
    public final int maxZoom;
    /**
     * -1: the map has no preferred zoom level.
     */
    public final int preferredZoom = -1;

    MapInfo(String error, String label, BBox bounds, int minZoom, int maxZoom) {
        // The error text is wrapped in a Status, so callers test isOk instead of checking for null
        // themselves.
        this.status = new Status(error);
        this.label = label;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }
}
