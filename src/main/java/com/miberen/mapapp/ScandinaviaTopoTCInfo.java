/*
 * Describes an online topographic tile layer: the constructor passes its layer name resource to
 * the base class, the fallback builder creates an OsmTileSource, and the annotation and bounds
 * come from a shared resource id and BoundsHolder.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.MapTileSource;
import com.miberen.mapapp.util.TileSource.OsmTileSource;

public class ScandinaviaTopoTCInfo extends OnlineTileSource {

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
    public TileCacheInfo.Annotation getAnnotation(Context ctx) {
        return new TileCacheInfo.Annotation(com.miberen.resources2.ResourceIds.StringIds.anno_scandinavia_topo);
    }

    @Override
    public BBox getBounds() {
        return BoundsHolder.BOUNDS;
    }
}
