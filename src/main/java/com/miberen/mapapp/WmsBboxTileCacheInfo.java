/*
 * Tile cache that stays pending from construction until initialize receives a WmsInitConfig and
 * stores its bbox. It then builds each tile URL by appending a BBOX parameter for that tile to the
 * base URL.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.WmsUtils;

/**
 * Tile cache with WMS support that appends the tile bbox to the url.
 */
public class WmsBboxTileCacheInfo extends TileCacheInfo {

    private final WmsUtils bboxBuilder = new WmsUtils();

    protected BBox bbox;

    {
        pending = true;
    }

    @Override
    public String getTileUrl(int x, int y, int z) {
        // baseUrl must already contain a query string, since "&BBOX=" is appended directly; for
        // example "...?LAYERS=a" becomes "...?LAYERS=a&BBOX=" plus the tile's box.
        StringBuilder url = new StringBuilder(baseUrl);
        url.append("&BBOX=");
        url.append(bboxBuilder.tileBbox(x, y, z));
        AppLog.logInfo(url.toString());
        return url.toString();
    }

    @Override
    public void initialize(Context ctx, InitConfig initConfig, MessageLog msgLog) {
        // The type is checked before super.initialize, so a wrong config fails before any base
        // state is set.
        if (!(initConfig instanceof WmsTileSource.WmsInitConfig))
            throw new IllegalArgumentException("init config must be of type WmsInitConfig !!");

        super.initialize(ctx, initConfig, msgLog);

        bbox = ((WmsTileSource.WmsInitConfig) initConfig).bbox;
        pending = false;
    }
}
