/*
 * Overrides the MapAppSpecifics hooks to supply this app's settings: the map initializer, a lazily
 * created ad provider, the market link, two id lists, start zoom 7 and the main activity class. It
 * also lists the base tile layer classes and the overlay classes, and gives the layer classes that
 * can be looked up by key. Each array getter returns the same array held in a field, so a caller
 * that changes an element changes what later calls return.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.net.Uri
import com.miberen.mapapp.AtlBingTileCacheInfo.BAerialTC
import com.miberen.mapapp.AtlBingTileCacheInfo.BRoadTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESSatTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESStreetTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESTopoTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GRoadTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GSatTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GTerrTC
import com.miberen.mapapp.AtlTileCacheInfo.AtlContourLinesOverlay
import com.miberen.mapapp.AtlTileCacheInfo.AtlHillshadingOverlay
import com.miberen.mapapp.AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.LandscapeTCInfo
import com.miberen.mapapp.AtlTileCacheInfo.OCMTCInfo
import com.miberen.mapapp.AtlTileCacheInfo.OpenTopoMapsTileCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.OutdoorsTCInfo
import com.miberen.mapapp.AtlTileCacheInfo.WaymarkedTrailsCyclingTiledOverlay
import com.miberen.mapapp.AtlTileCacheInfo.WaymarkedTrailsHikingTiledOverlay
import com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo
import com.miberen.sweden.R

class SwedenMapAppSpecifics : MapAppSpecifics() {
    override fun createMapProvider(application: Application): MapInitializer {
        // Calls AppMapInitializer.getInstance with the application each time it is asked.
        return AppMapInitializer.getInstance(application)
    }

    /**
     * Built on the first getAdProvider call and returned as is afterwards.
     */
    private var cachedAdView: AdViewProvider? = null
    override fun getAdProvider(ctx: Context): AdProvider {
        // Checking outside the lock lets every call after the first return without synchronizing.
        if (cachedAdView != null) {
            return cachedAdView as AdViewProvider
        }

        synchronized(this) {
        // The interstitial ad id is read from resources and passed in with the adview layout.
        val adId: String = ctx.getString(R.string.ad_id_interstitial)



            cachedAdView = AdViewProvider(ctx, R.layout.adview, adId)
            return cachedAdView as AdViewProvider

        }
    }

    private val marketUri = Uri.parse("market://details?id=com.miberen.sweden")
    /**
     * Both id lists hold the single id 3006.
     */
    private val primaryIds = arrayOf(3006)
    private val secondaryIds = arrayOf(3006)

    override fun getPrimaryIds(): Array<Int> {
        return primaryIds
    }

    override fun getSecondaryIds(): Array<Int> {
        return secondaryIds
    }

    private val startZoom = 7

    override fun getStartZoom(): Int {
        return startZoom
    }

    private val mapsActivityClass = SwedenMapsActivity::class.java
    override fun getMainActivityClass(): Class<SwedenMapsActivity> {
        return mapsActivityClass
    }

    /**
     * Base layers in the order the getter returns them, beginning with ScandinaviaTopoTCInfo and
     * TopoWebbTCInfo, then the Atl, ESRI, Google and Bing layer types.
     */
    private val tileCacheClasses = arrayOf<Class<out TiledMapLayer>>(
        ScandinaviaTopoTCInfo::class.java,
        TopoWebbTCInfo::class.java,
    AtlOSMMapnikTileCacheInfo::class.java,
    OpenTopoMapsTileCacheInfo::class.java,
    OCMTCInfo::class.java,
    OutdoorsTCInfo::class.java,
    LandscapeTCInfo::class.java,
    AtlEarthAtNightTileCacheInfo::class.java,
    ESTopoTC::class.java,
    ESStreetTC::class.java,
    ESSatTC::class.java,
    GRoadTC::class.java,
    GTerrTC::class.java,
    GSatTC::class.java,
    BRoadTC::class.java,
    BAerialTC::class.java)

    override fun getTileCacheClasses(): Array<out Class<out TiledMapLayer>> {
        return tileCacheClasses
    }

    override fun getMarketUri(): Uri {
        return marketUri
    }

    /**
     * Only the mapsforge and MBTiles keys map to a class; any other key returns null.
     */
    override fun getTileCacheClassForKey(tcKey: String): Class<out TiledMapLayer>? {
        return when (tcKey) {
            "tc.mpsfrg" -> MapsforgeTileCacheInfo::class.java
            "tc.mbtiles" -> MBTilesTCInfo::class.java
            else -> null
        }
    }

    /**
     * Overlay layers are kept apart from the base layers and returned by their own getter.
     */
    private val overlayClasses = arrayOf<Class<out TiledMapLayer>>(
        AtlHillshadingOverlay::class.java,
        AtlContourLinesOverlay::class.java,
        AtlOpenSeaMapTiledOverlayCacheInfo::class.java,
        WaymarkedTrailsCyclingTiledOverlay::class.java,
        WaymarkedTrailsHikingTiledOverlay::class.java
    )

    override fun getOverlayClasses(): Array<Class<out TiledMapLayer>> {
        return overlayClasses
    }
}
