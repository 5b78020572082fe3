/*
 * Defines the TopoWebb map layer: a PNG online tile source with zoom up to 15 and the "se_tw" path
 * prefix. It has a fixed alternative tile server, an annotation text and bounds limited to Sweden.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.MapTileSource;
import com.miberen.mapapp.util.TileSource;
import com.miberen.sweden.R;

/**
 * Tile cache info for the TopoWebb layer.
 */
public class TopoWebbTCInfo extends OnlineTileSource {

    public TopoWebbTCInfo() {
        super(R.string.layername_topowebb, "SETopoWebb", ".png", 15, "se_tw");
    }

    @Override
    MapTileSource createFallbackBuilder() {
        try {
            return new TileSource.OsmTileSource("http://maps8.example/cgi-bin/tapp/tilecache.py/1.0.0/topowebb/");
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return super.createFallbackBuilder();
    }

    @Override
    public Annotation getAnnotation(Context ctx) {
        return new Annotation(R.string.anno_topowebb);
    }

    @Override
    public BBox getBounds() {
        return MapBounds.SWEDEN_BBOX;
    }
}
