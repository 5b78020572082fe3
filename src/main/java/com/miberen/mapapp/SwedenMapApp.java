/*
 * Supplies the app-specific settings that the shared map code asks for: the main activity, the
 * store page Uri, the coordinate reference ids, the lists of online and overlay tile source
 * classes, and the database version. The checker returned by getTileSize and the ad controller are
 * each created on first request and then kept in fields, while createServiceCheck builds a new
 * checker on every call.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.miberen.sweden.R;

public class SwedenMapApp extends ServiceCheckProvider {

    private static final int[] referenceSystemSrids = new int[]{
            3006
    };
    private static final int[] dataFieldSrids = new int[]{
            3006
    };
    /**
     * Raw Class arrays are assigned to a generic array type; the getters return these static
     * arrays themselves, so a caller that changes one changes it for every later caller.
     */
    private static final Class<TileCacheInfo>[] onlineTileCacheInfos = new Class[] {
            ScandinaviaTopoTCInfo.class,

            TopoWebbTCInfo.class,

            AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo.class,
            AtlTileCacheInfo.OpenTopoMapsTileCacheInfo.class,
            AtlTileCacheInfo.OCMTCInfo.class,
            AtlEarthAtNightTileCacheInfo.class,

            AtlESRITileCacheInfo.ESTopoTC.class,
            AtlESRITileCacheInfo.ESStreetTC.class,
            AtlESRITileCacheInfo.ESSatTC.class,

            AtlGoogleTileCacheInfo.GRoadTC.class,
            AtlGoogleTileCacheInfo.GTerrTC.class,
            AtlGoogleTileCacheInfo.GSatTC.class,

            AtlBingTileCacheInfo.BRoadTC.class,
            AtlBingTileCacheInfo.BAerialTC.class
    };

    private static final Class<TileCacheInfo>[] overlayTileCacheInfos = new Class[]{
            AtlTileCacheInfo.AtlHillshadingOverlay.class,
            AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo.class
    };

    private ServiceCheck licenseChecker;

    private AdMobBanner adView;

    @Override
    ServiceCheck getTileSize(Context ctx) {
        // Built with the context of the first call and reused after that, even when later calls
        // pass a different context.
        if (licenseChecker == null) {
            licenseChecker = new GooglePlayChecker(ctx);
        }
        return licenseChecker;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return SwedenMapsActivity.class;
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("market://details?id=com.miberen.sweden");
    }

    @Override
    AbstractServiceCheck createServiceCheck(Context ctx) {
        return new GooglePlayChecker(ctx);
    }

    @Override
    AdController getAdController(Context ctx) {
        // Created once, with the resources of the first call, and returned on every later call.
        if (adView == null) {
            adView = new AdMobBanner(ctx, getString(R.string.ad_app_id), R.layout.adview, ctx.getString(R.string.ad_id_interstitial));
        }
        return adView;
    }

    @Override
    protected int[] getDataFieldSrids() {
        return dataFieldSrids;
    }

    @Override
    protected int[] getReferenceSystemSrids() {
        return referenceSystemSrids;
    }

    @Override
    Class<TileCacheInfo>[] getCacheClasses() {
        return onlineTileCacheInfos;
    }

    @Override
    Class<TileCacheInfo>[] getOverlayClasses() {
        return overlayTileCacheInfos;
    }

    @Override
    int getDbVersion() {
        return 4;
    }
}
