/*
 * Connects map files ending in .map to the app's tile layer setup. init has to run first, because
 * it builds the MapsforgeRenderConfig from the init config's theme file, and createTileLayer
 * refuses to run without it. createTileLayer builds the tile layer on its first successful call
 * and keeps it for later calls. createView attaches a listener to the render config, so that each
 * config it creates is applied to that layer and passed on to configListener. The nested
 * MapFileInfoProvider reads a map file once and reports its name, bounds and a status.
 */
package com.miberen.mapapp.mapsforge

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.LayerInitCallback
import com.miberen.mapapp.MapInfo
import com.miberen.mapapp.MapInfoResult.MapInfoStatus
import com.miberen.mapapp.MapTileLayer
import com.miberen.mapapp.ProjectionRegistry
import com.miberen.mapapp.TileConfig
import com.miberen.mapapp.TileLayerConfigBase
import com.miberen.mapapp.TiledMapLayer
import j0.Log
import java.io.File
import x.MapsforgeRenderConfig
import x.MapsforgeTileLayer
import z.BoundingBox

/**
 * Mapsforge provider
 */
class MapsforgeTileCacheInfo : TileLayerConfigBase() {

    private var tileLayer: MapTileLayer? = null
    private var renderConfig: MapsforgeRenderConfig? = null

    private var tileExtension = ".png"
    private val mapFileExtensions = arrayOf(".map")
    private val providerName = "Mapsforge"

    override fun getFileExtensions() = mapFileExtensions

    override fun getName() = providerName

    override fun createMapInfo(ctx: Context, mapFile: File, projectionRegistry: ProjectionRegistry): MapInfo = MapFileInfoProvider(mapFile)

    override fun setTileExtension(tileExtension: String) {
        this.tileExtension = tileExtension
    }

    /**
     * Returns the stored bounding box, or the whole world when none is stored. Values assigned to
     * this property are dropped, so the getter is its only source.
     */
    override var boundingBox: BoundingBox
        get() {
            val bb = getStoredBoundingBox()
            return bb ?: BoundingBox.world()
        }
        protected set(value) {
        }

    override fun getTileExtension() = tileExtension

    override fun createView(activity: Activity, inflater: LayoutInflater): View? {
        // The listener does nothing until createTileLayer has made a layer. After that, each
        // created config is applied to the layer, stamps lastUpdated and is forwarded to the outer
        // configListener.
        renderConfig?.addListener(object : TileConfig.TileConfigListener {
            override fun onConfigCreated(ctx: Context, configNameSuggestion: String) {
                if (tileLayer != null) {
                    lastUpdated = System.currentTimeMillis()
                    tileLayer!!.applyConfig(ctx, renderConfig!!)
                    configListener?.onConfigCreated(ctx, configNameSuggestion)
                }
            }

            override fun onError(errMsg: String) {
                // intentionally left blank
            }
        })
        return renderConfig?.createView(activity, inflater)
    }

    override fun createTileLayer(ctx: Context): MapTileLayer? {
        // Both the map file and the render config from init must be present; if either is missing,
        // this throws IllegalStateException.
        if (mapFile == null) {
            throw IllegalStateException("map file is null!!")
        }
        // Create the renderConfig before creating the tile-layer
        if (renderConfig == null) {
            throw IllegalStateException("renderConfig is null!!")
        }

        if (tileLayer == null) {
            // If construction fails, the error is logged and tileLayer stays null. This call then
            // returns null and the next call tries again.
            try {
                tileLayer = MapsforgeTileLayer(ctx, mapFile!!, renderConfig!!)
            } catch (e: Exception) {
                Log.logError(e)
            }
        }
        return tileLayer
    }

    override fun init(ctx: Context, initConfig: TiledMapLayer.InitConfig, listener: LayerInitCallback?) {
        super.init(ctx, initConfig, listener)

        // The cast throws ClassCastException for any other InitConfig subtype.
        val cfg = initConfig as TileLayerConfigBase.LayerInitConfig
        setZoomLevel(0)
        // prepare runs before themeFile is read from the config.
        cfg.prepare()

        // Each init replaces any earlier render config, but a tile layer that already exists is
        // not rebuilt here.
        val rc = MapsforgeRenderConfig(ctx)
        rc.setThemeFile(cfg.themeFile)
        renderConfig = rc
    }

    override fun getTileConfig() = renderConfig

    /**
     * The file is read once, in the constructor. Any exception or null result becomes a failed
     * MapInfoStatus carrying a message, and bounds and map name then return null.
     */
    private class MapFileInfoProvider(f: File) : MapInfo() {

        private var mapFileInfo: f3.c_2? = null
        private val status: MapInfoStatus

        init {
            var msStatus: MapInfoStatus
            try {
                mapFileInfo = readMapInfo(f)
                msStatus = if (mapFileInfo == null) {
                    MapInfoStatus(false, "File info can not be read: ${f.absolutePath}")
                } else MapInfoStatus()
            } catch (e: Exception) {
                msStatus = MapInfoStatus(false, e.message)
            }

            status = msStatus
        }

        private fun readMapInfo(f: File?): f3.c_2? {
            if (f == null) throw IllegalArgumentException("Map file must not be null !!")
            // Directories and missing paths are rejected here, and the init block turns that
            // rejection into a failed status.
            if (!f.isFile || !f.exists()) throw IllegalArgumentException("Map file is not a file or does not exist !!")

            val reader = e3.d_2(f)
            return reader.k()
        }

        override fun getZoomLevelMax(): Int {
            return 12
        }

        override fun getBounds(): BoundingBox? {
            return if (mapFileInfo != null) {
                val bb = mapFileInfo!!.a
                BoundingBox(bb.d, bb.e, bb.f, bb.g)
            } else null
        }

        override fun getMapName(): String? {
            return if (mapFileInfo != null) {
                mapFileInfo!!.d
            } else null
        }

        override fun getStatus(): MapInfoStatus {
            return status
        }
    }

    init {
        // Set at construction, so every instance reports itself as configurable.
        isConfigurable = true
    }
}
