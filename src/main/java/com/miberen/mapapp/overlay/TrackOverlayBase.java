/*
 * Base for track overlays that holds the track as a list of segments. Each segment has its nodes,
 * a time, a colour index, a closed flag and per-level point lists.
 */
package com.miberen.mapapp.overlay;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoPoint;

import java.util.ArrayList;

abstract class TrackOverlayBase extends BaseOverlay {

    /**
     * nodes, timeMillis and colorIndex are fixed at construction, while the level point lists and
     * closed can change afterwards.
     */
    static class Segment {
        final ArrayList<GeoPoint> nodes;
        final long timeMillis;
        final int colorIndex;
        ArrayList<AGeoPoint> level0Points;
        boolean closed = false;

        ArrayList<AGeoPoint> level1Points = new ArrayList<AGeoPoint>();
        ArrayList<AGeoPoint> level2Points = new ArrayList<AGeoPoint>();
        ArrayList<AGeoPoint> level3Points = new ArrayList<AGeoPoint>();
        ArrayList<AGeoPoint> level4Points = new ArrayList<AGeoPoint>();

        /**
         * The derived lists start empty and level0Points starts null until filled elsewhere.
         */
        Segment(ArrayList<GeoPoint> nodes, long timeMillis, int colorIndex) {
            this.nodes = nodes;
            this.timeMillis = timeMillis;
            this.colorIndex = colorIndex;
        }
    }

    /**
     * Holding the segments
     */
    protected ArrayList<Segment> segments;
}
