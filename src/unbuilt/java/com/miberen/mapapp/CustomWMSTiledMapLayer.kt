/*
 * Serves map tiles by building a WMS request URL for each tile coordinate from a configuration.
 * The layer starts uninitialized, and init accepts only a WMSInitConfig, from which it takes the
 * bounding box, builds WmsParams and a request builder, and then marks itself ready. Until then,
 * and for any tile outside the bounds, getTileUrl returns null. WMSExtra holds the WMS settings
 * and turns them into JSON and back, which is how a layer's configuration can be stored and
 * restored.
 */
package com.miberen.mapapp

import android.content.Context
import common.Log
import common.ProjectionParser
import geo.BoundingBox
import geo.ProjectionDefs
import org.json.JSONException
import org.json.JSONObject
import projutil.ProjectionUtils
import wms.WmsParams
import wms.WmsRequestBuilder
import wms.WmsTileSource

/**
 * Simple impl. for a custom WMS tile map layer.
 * Most things should be defined in the init parameters.
 *
 */
open class CustomWMSTiledMapLayer : BaseTiledLayer() {

    /**
     * Null until init runs, and getTileUrl then yields null even for tiles inside the bounds.
     */
    var requestBuilder: WmsRequestBuilder? = null

    /**
     * Empty until init replaces it with the WGS84 box from the config.
     */
    override var boundingBox: BoundingBox = BoundingBox.empty()

    /**
     * May stay null when the config has no capabilities URL, and then getSources returns null.
     */
    private var capsUrl: String? = null
    private var layerNames: String? = null

    override fun getTileUrl(x: Long, y: Long, z: Int): String? {
        if (isTileInBounds(x, y, z)) {
            // The tile size is used for both width and height, so every request is square.
            val url = requestBuilder?.buildUrl(x, y, z, tileSize, tileSize)
            Log.i("wmsUrl: $url")

            return url
        }
        return null
    }

    /**
     * Create an empty layer.
     */
    init {
        setUninitialized(true)
    }

    override fun init(ctx: Context, initConfig: TiledMapLayer.InitConfig, listener: LayerInitCallback?) {
        // Checked before super.init, so a wrong config type fails before the base layer state is
        // touched.
        if (initConfig !is WMSInitConfig) {
            throw IllegalArgumentException(
                "initConfig must be of type WMSTCInitConfig!!"
            )
        }

        super.init(ctx, initConfig, listener)

        val wmsExtra = initConfig.wmsExtra

        // The base URL is the GetMap URL, because WMSInitConfig passes getMapUrl as the InitConfig
        // URL.
        setBaseUrl(initConfig.baseUrl)
        boundingBox = wmsExtra.bBox84

        val params = WmsParams.create(
            wmsExtra.wmsVersion,
            wmsExtra.getMapUrl,
            wmsExtra.crsType,
            wmsExtra.layerNames,
            wmsExtra.imgFormat,
            wmsExtra.styles
        ).apply {
            setTransparent(wmsExtra.isTransparent)
        }

        this.capsUrl = wmsExtra.capsUrl
        this.layerNames = wmsExtra.layerNames
        this.requestBuilder = WmsRequestBuilder(params)

        // Cleared only after the request builder is set, so no ready state exists without a
        // builder.
        setUninitialized(false)
    }

    override fun getSources(ctx: Context): Array<MapSource>? {
        // Both the capabilities URL and the layer names are needed; the source projection comes
        // from parsing the layer names string.
        val caps = capsUrl ?: return null
        val layers = layerNames ?: return null

        return arrayOf(
            WmsTileSource(
                caps,
                ProjectionUtils.toProjection(ProjectionParser.parse(layers))
            )
        )
    }

    /**
     * Init config for WMS layers with extra config.
     */
    class WMSInitConfig(
        val wmsExtra: WMSExtra,
        label: String,
        localCacheName: String,
        copyright: String?,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int = 256,
        cacheEnabled: Boolean = false
    ) : TiledMapLayer.InitConfig(
        wmsExtra.getMapUrl,
        label,
        localCacheName,
        copyright,
        minZoom,
        maxZoom,
        tileSize,
        true,
        cacheEnabled) {
    }

    /**
     * Handle extra WMS tile map data.
     *
     */
    class WMSExtra(
        val wmsVersion: String,
        val crsType: Int,
        val capsUrl: String?,
        val getMapUrl: String,
        var layerNames: String,
        val styles: String,
        val imgFormat: String,
        val projBounds: ProjectionDefs.ProjBounds,
        val bBox84: BoundingBox
    ) : BaseLayerConfig() {

        /**
         * This is not a constructor parameter. It defaults to false and is set separately by
         * fromJson when the "transparent" key is present.
         */
        var isTransparent = false

        /**
         * @return This object as JSON.
         */
        override fun toJson() = JSONObject().apply {
            put("wmsVersion", wmsVersion)
            put("crsType", crsType)
            // The key is left out when there is no capabilities URL, and fromJson reads its
            // absence back as null.
            if (capsUrl != null) {
                put("capsUrl", capsUrl)
            }
            put("getMapUrl", getMapUrl)
            put("layerNames", layerNames)
            put("styles", styles)
            put("imgFormat", imgFormat)
            put("transparent", isTransparent)
            put("projBounds", projBounds.toJson())
            put("bbox84", bBox84.toJson())
        }.toString()

        companion object {

            /**
             * @param s The serialized data.
             * @return The object.
             */
            fun fromJson(s: String?): WMSExtra? {
                // Null input gives null, not an exception.
                if (s == null) {
                    return null
                }

                try {
                    JSONObject(s).run {
                        // Only these keys are checked up front. The optional keys styles and
                        // capsUrl fall back to an empty string and null.
                        if (!has("wmsVersion") || !has("crsType") || !has("layerNames") || !has("getMapUrl") || !has("imgFormat")) {
                            return null
                        }
                        // "projBounds" and "bbox84" are not in the check above. If either is
                        // missing, getString throws a JSONException, which is logged below and
                        // ends in null.
                        val projBounds = getString("projBounds").run {
                            ProjectionDefs.ProjBounds.fromString(this)
                        } ?: return null

                        val wmsExtra = WMSExtra(
                            getString("wmsVersion"),
                            getInt("crsType"),
                            if (has("capsUrl")) getString("capsUrl") else null,
                            getString("getMapUrl"),
                            getString("layerNames"),
                            if (has("styles")) getString("styles") else "",
                            getString("imgFormat"),
                            projBounds,
                            getString("bbox84").run { BoundingBox.fromString(this) }
                        )

                        // Left at false when the key is absent.
                        if (has("transparent")) {
                            wmsExtra.isTransparent = getBoolean("transparent")
                        }
                        return wmsExtra
                    }
                } catch (e: JSONException) {
                    // Malformed JSON or a missing required nested key ends here and yields null.
                    Log.logException(e)
                }


                return null
            }
        }
    }
}
