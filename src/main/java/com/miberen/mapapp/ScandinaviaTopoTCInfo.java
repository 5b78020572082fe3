package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.MapTileSource;
import com.miberen.mapapp.util.OsmTileSource;

public class ScandinaviaTopoTCInfo extends TileSourceInfo {

    public ScandinaviaTopoTCInfo() {
        super(com.miberen.resources2.ResourceIds.StringIds.layername_scandinavia_topo, "", "", 15, "", "");
    }

    @Override
    MapTileSource createFallbackBuilder() {
        MapTileSource tsb;
        try {
            tsb = new OsmTileSource(Base64Util.decode("", ""));
        } catch (Exception e) {
            AppLog.logException(e);
            tsb = super.createFallbackBuilder();
        }
        return tsb;
    }

    @Override
    public TileCacheInfo.Builder createTileCacheInfo(Context ctx) {
        return new TileCacheInfo.Builder(com.miberen.resources2.ResourceIds.StringIds.anno_scandinavia_topo);
    }

    @Override
    public BBox getBounds() {
        return BoundsHolder.BOUNDS;
    }
}
