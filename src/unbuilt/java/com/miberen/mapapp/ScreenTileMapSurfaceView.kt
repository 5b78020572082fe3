/*
 * Renders a tiled map onto a SurfaceView from a separate render thread, and converts between
 * screen pixels and latitude/longitude for callers. initialize stores the cache root, layer,
 * center and clamped zoom. initTileLayers then builds a TileLoader and a TileDrawer once the
 * surface size is known. surfaceCreated makes the render thread, and surfaceChanged records the
 * size, rebuilds the tile objects and starts the thread. Each frame turns the center into world
 * pixels, picks the tiles whose transformed squares reach the screen, hands them to the TileDrawer
 * and then draws map and view overlays. mapMatrix holds scale and rotation and is shared by
 * drawing and the coordinate conversions.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import e0.Projection
import e0.SphericalMercatorProjection
import f1.ColorIds
import f1.DimenIds
import f1.StringIds
import j0.GeoCalculator
import j0.LineClipper
import j0.Log
import j0.MathUtil
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import u.MapOverlay
import z.BoundingBox
import z.FloatPoint
import z.GeoPoint
import z.GeoPoint2
import z.LongTilePoint
import z.MutableGeoPoint

/**
 * Implements the SurfaceHolder callbacks and the map interfaces together, so the same object
 * receives surface lifecycle events and tile load results through loadTile.
 */
class ScreenTileMapSurfaceView(
    val ctx: Context,
    attrs: AttributeSet?
) : SurfaceView(ctx, attrs), SurfaceHolder.Callback, TileMapView, MapSurfaceHost {

    /**
     * Set by initialize; while false, initTileLayers returns at once and the render loop draws
     * nothing.
     */
    internal var initCalled = false
    /**
     * Degrees. Setting it alone does not touch mapMatrix; it takes effect at the next rebuild in
     * the baseScale setter, resetZoom or zoomTo, each of which rotates around the view center
     * after scaling.
     */
    override var mapRotation: Float = 0f
    /**
     * Map center in degrees; every frame and every conversion starts from it, and setCenter writes
     * it directly.
     */
    private var centerLatitude = 0.0
    private var centerLongitude = 0.0

    /**
     * Clamped to the layer's minZoom and maxZoom in initialize and zoomTo; setTiledMapLayer may
     * move it when tile size or zoom offset changes.
     */
    override var zoomLevel: Int = 0
        private set
    /**
     * Smallest zoom at which the longer view side is shorter than one layer tile, computed in
     * initTileLayers.
     */
    override var uniqueTileZoomLevel: Int = 0
        private set

    /**
     * When positive, zoomTo and setTiledMapLayer drop the overzoom back to 1 and rebuild
     * mapMatrix; both paths set it back to 0.
     */
    private var pendingZoomSteps = 0
    /**
     * Checked by the render loop before each frame; the projection setter and setTiledMapLayer
     * raise it while they swap state.
     */
    internal var doNotDraw = false
    /**
     * Passed to TileDrawer.setTileArea every frame.
     */
    internal var doNotRequestNewTiles = false

    /**
     * Derived from roundedCornersRadius; when true the render loop clips each frame to clipPath.
     */
    private var hasRoundedCorners = false
    /**
     * Rounded rectangle built in onSurfaceSize from the radius at that moment, so a later radius
     * change reshapes the clip only after the next surfaceChanged.
     */
    private var clipPath: Path? = null

    var roundedCornersRadius = 0f
        set(value) {
            hasRoundedCorners = value > 0f
            field = value
        }

    /**
     * Guards onMapReady so it fires once, although initTileLayers runs again on every
     * surfaceChanged.
     */
    private var callbackNotified = false
    /**
     * Advanced by the render loop with the milliseconds since animationStartTime before each
     * frame.
     */
    private var mapAnimation: MapAnimation? = null
    private var animationStartTime = 0L
    private var surfaceThread: SurfaceRenderThread? = null
    /**
     * Cancelled and replaced by each run of initTileLayers.
     */
    private var mapTileManager: TileLoader? = null

    var drawingSpeed: Long = 0L
        private set

    /**
     * Draws tiles for the render thread; created in initTileLayers with the layer and tiledOverlay
     * of that moment, then kept in step by the tiledOverlay setter and setTiledMapLayer.
     */
    internal var stMan: TileDrawer? = null
    /**
     * Copied into each new TileLoader's isOffline in initTileLayers.
     */
    private var offlineCacheEnabled = false

    private var mapLayer: TiledMapLayer? = null

    override var tiledOverlay: TiledMapLayer? = null
        set(value) {
            field = value
            // Forwards to the drawer so the change reaches the next frame without rebuilding the
            // tile objects; a value set before initTileLayers is picked up when the drawer is
            // created.
            stMan?.overlay = value
        }

    var fileRoot: File? = null
        private set
    /**
     * Set from the context cache directory in initialize and passed to every TileLoaderConfig.
     */
    private lateinit var appCacheDir: File

    internal var callback: TileMapViewCallback? = null
    private var overlayDrawing = false

    private var offline = false

    /**
     * Surface size in pixels from surfaceChanged; zero until then, which makes the conversions
     * return null and initTileLayers return early.
     */
    internal var width = 0f
    internal var height = 0f
    /**
     * Half the surface size: the pivot for scaling and rotation, and the screen point where the
     * map center is drawn.
     */
    private var centerX = 0f
    private var centerY = 0f

    /**
     * Filled every frame by computeViewBBox with the geographic extent of the rotated screen.
     */
    private val viewBBox = BoundingBox()

    /**
     * Used to transform the map canvas.
     */
    private val mapMatrix = Matrix()
    /**
     * Per-tile matrix: a translation to the tile's unrotated screen position, followed by
     * mapMatrix.
     */
    private val tileMatrix = Matrix()

    /**
     * Scratch corners for getZoomLevelForBBox.
     */
    private val cornerTopLeft = GeoPoint()//in geo coordinates
    private val cornerTopRight = GeoPoint()
    private val cornerBottomLeft = GeoPoint()
    private val cornerBottomRight = GeoPoint()

    internal val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    /**
     * Converts between lat/lon, world pixels and tile indices at a given zoom and tile size; the
     * render thread reads it every frame.
     */
    var proj: Projection = SphericalMercatorProjection()
        @Synchronized set(newProjection) {
            // Raising doNotDraw around the swap makes the render loop skip frames that begin
            // during it.
            doNotDraw = true
            field = newProjection
            doNotDraw = false
        }

    /**
     * Measures bounding-box edge lengths for getZoomLevelForBBox.
     */
    private val viewportMath = GeoCalculator()

    /**
     * Screen rectangle whose right and bottom come from onSurfaceSize, while left and top stay 0;
     * tile culling and the wrap test in geoToScreen use it.
     */
    private val viewRect = RectF()
    /**
     * Written by drawMap: the map center in world pixels and the tile that contains it.
     */
    private val centerPoint = FloatPoint()
    private val centerTile = LongTilePoint()

    /**
     * Drawn in list order after the tiles, so index 0 is lowest; guarded by synchronizing on the
     * list itself. viewOverlays are drawn after all map overlays.
     */
    internal val mapOverlays = ArrayList<MapOverlay>()
    internal val viewOverlays = ArrayList<MapOverlay>()

    internal var tileSize = 256  // might be different from the layer's tile size!

    /**
     * Extra scale multiplied with baseScale in resetZoom, metersPerPixel and getZoomLevelForSize;
     * zoomTo and resetZoom set it back to 1.
     */
    internal var overzoomFactor: Float = 1f

    private val useTileCache = true
    private val useOverlayCache = true

    /**
     * Registers for the surface lifecycle callbacks, which create, start and stop the render
     * thread.
     */
    init {
        holder.addCallback(this)
    }

    private val inverseMatrix = Matrix()

    override var baseScale: Float = 1f
        set(value) {
            // An unchanged value leaves mapMatrix untouched. Otherwise the matrix is rebuilt as
            // scale then rotation around the view center, under the mapMatrix lock that the other
            // rebuilds also take.
            if (value == field) return
            field = value
            synchronized(mapMatrix) {
                val scale = value * overZoomFactor
                mapMatrix.setScale(scale, scale, centerX, centerY)
                mapMatrix.postRotate(mapRotation, centerX, centerY)
            }
        }

    override val overZoomFactor: Float = 1f

    var tapZoomEnabled: Boolean = true

    /**
     * Temporary objects reused in calculations to avoid allocations.
     */
    private val tmpPoint = FloatPoint()
    /**
     * tmpFloats and tmpPoint are shared by geoToScreen, screenToGeo and mapPoints2, so each result
     * must be read before the next of these calls.
     */
    private val tmpGeoPoint = MutableGeoPoint()
    private val tmpTile = LongTilePoint()
    private val tmpFloats = FloatArray(2)
    /**
     * Reused by computeViewBBox for each of its four corner lookups.
     */
    private val tmpBox = GeoPoint()

    /**
     * Holds one overlay per position hint; a later add with the same hint replaces the earlier
     * entry.
     */
    private val poshint2overlay by lazy { HashMap<TileMapView.OverlayPosition, MapOverlay>() }

    /**
     * 2 raised to pw as an Int, e.g. pow2(10) is 1024; used for world widths and zoom factors.
     */
    private fun pow2(pw: Int): Int {
        return (2.0.pow(pw)).toInt()
    }

    /**
     * A [Thread] that renders the map onto the surface's canvas.
     */
    private inner class SurfaceRenderThread(
        val ctx: Context,
        val mapView: ScreenTileMapSurfaceView,
        private val holder: SurfaceHolder
    ) : Thread() {

        /**
         * Set true by onSurfaceSize and false by stopRendering. run loops while it is true, so the
         * thread must not start before onSurfaceSize or it exits at once.
         */
        @Volatile
        private var running = false
        private var lastFrameTime = 0L

        /**
         * Used only for the layer-unavailable message, centered on the view.
         */
        private val paint = Paint()

        private val backgroundColor = ContextCompat.getColor(ctx, ColorIds.mapBackground)

        private val lineClipper = LineClipper()
        private val tmpPoint = FloatPoint()
        /**
         * The four corners of the tile square being tested, reused for every tile.
         */
        private val tileCorners = Array(4) { FloatPoint() }

        init {
            paint.isAntiAlias = true
            paint.textSize = resources.getDimension(DimenIds.messageTextSize)
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.MONOSPACE
            paint.color = ContextCompat.getColor(ctx, ColorIds.messageText)
        }

        /**
         * Draws one frame: a message when there is no usable layer; otherwise the visible tiles
         * through the TileDrawer, then map overlays and view overlays.
         */
        private fun drawMap(canvas: Canvas) {
            val layer = mapLayer
            if (layer == null || !layer.isAvailable) {
                // Translucent white wash (alpha 204 of 255) under the message.
                canvas.drawARGB(204, 255, 255, 255)
                canvas.drawText(ctx.getString(StringIds.mapLayerNotAvailable), this@ScreenTileMapSurfaceView.centerX, this@ScreenTileMapSurfaceView.centerY, paint)
                return
            }

            // The center in world pixels at the current zoom, then the tile holding it;
            // shouldDrawTile and the tile position helpers read both.
            proj.geoToPixel(
                this@ScreenTileMapSurfaceView.centerLongitude,  this@ScreenTileMapSurfaceView.centerLatitude,  this@ScreenTileMapSurfaceView.zoomLevel,  this@ScreenTileMapSurfaceView.tileSize, centerPoint)
            proj.toTile(centerPoint.x, centerPoint.y, this@ScreenTileMapSurfaceView.zoomLevel, this@ScreenTileMapSurfaceView.tileSize, centerTile)

            // The box accounts for rotation, so the tile range below covers the whole tilted
            // screen.
            computeViewBBox(viewBBox)

            // The top-right latitude with the bottom-left longitude gives the lowest tile indices,
            // floored; the opposite pairing gives the highest, rounded up, so partly visible tiles
            // are included.
            proj.toTile(viewBBox.topRightLatitude, viewBBox.bottomLeftLongitude,  this@ScreenTileMapSurfaceView.zoomLevel, tileSize, tmpTile, false)
            var minX = floor(tmpTile.x.toDouble()).toLong()
            var minY = floor(tmpTile.y.toDouble()).toLong()
            proj.toTile(viewBBox.bottomLeftLatitude, viewBBox.topRightLongitude,  this@ScreenTileMapSurfaceView.zoomLevel, tileSize, tmpTile, false)
            val maxX = ceil(tmpTile.x.toDouble()).toLong()
            val maxY = ceil(tmpTile.y.toDouble()).toLong()

            //get tiles including the ones that are "outside" of the view -> have x/y offsets
            val xOffset = layer.xOffset( this@ScreenTileMapSurfaceView.zoomLevel)
            val yOffset = layer.yOffset( this@ScreenTileMapSurfaceView.zoomLevel)

            // When the layer shifts its tiles by a positive offset, the tile left of or above the
            // range can reach into view, so the range grows by one without going below 0.
            if (xOffset > 0 && minX > 0) {
                minX--
            }
            if (yOffset > 0 && minY > 0) {
                minY--
            }

            // The drawer calls in this frame all use this one copied zoom.
            val zoomLevel = this@ScreenTileMapSurfaceView.zoomLevel

            // The drawer is told the center tile first, then receives each visible tile with its
            // matrix, and draws them all in drawTiles at the end.
            stMan?.also { driver ->
                driver.setTileArea(centerTile.x, centerTile.y, zoomLevel, doNotRequestNewTiles)

                for (row in minY..maxY) {
                    for (col in minX..maxX) {
                        // Example: a 5 by 6 range gives 30 candidates, each culled against the
                        // rotated screen.
                        if (shouldDrawTile(col, row)) {
                            val tileScreenX = tileScreenX(col)
                            val tileScreenY = tileScreenY(row)

                            // Translation first and mapMatrix second: the tile is placed
                            // unrotated, then scaled and rotated about the view center along with
                            // the rest of the map.
                            tileMatrix.setTranslate(tileScreenX, tileScreenY)
                            tileMatrix.postConcat(mapMatrix)

                            driver.drawTile(tileMatrix, col, row, zoomLevel)
                        }
                    }
                }

                driver.drawTiles(ctx.applicationContext, canvas, this@ScreenTileMapSurfaceView.paint, zoomLevel)
            }

            // Each list is drawn under its own lock, so add and remove calls wait until the
            // frame's overlays are done.
            synchronized(mapOverlays) {
                mapOverlays.forEach { it.draw(canvas, mapView, mapMatrix) }
            }

            synchronized(viewOverlays) {
                viewOverlays.forEach { it.draw(canvas, mapView, mapMatrix) }
            }
        }

        /**
         * Decides whether a tile square, after mapMatrix, reaches the screen; the center tile is
         * accepted without any geometry.
         */
        private fun shouldDrawTile(tileX: Long, tileY: Long): Boolean {
            if (tileX == centerTile.x && tileY == centerTile.y) return true

            val l = tileScreenX(tileX)
            val t = tileScreenY(tileY)
            val r = l + tileSize
            val b = t + tileSize

            // set the corners and transform them
            tileCorners[0].set(l, t)
            tileCorners[1].set(r, t)
            tileCorners[2].set(r, b)
            tileCorners[3].set(l, b)
            // tmpPoint is the screen center, passed to clipPolygon together with the transformed
            // corners.
            tmpPoint.set(this@ScreenTileMapSurfaceView.centerX, this@ScreenTileMapSurfaceView.centerY)

            for (idx in 0..3) {
                mapPoints2(tileCorners[idx])
            }

            lineClipper.clipPolygon(tileCorners, tmpPoint)

            // Accepts if either of the first two corners lands in viewRect; otherwise the result
            // is clipLine of the edge from corner 0 to corner 1 against viewRect.
            return if (viewRect.contains(tileCorners[0].x, tileCorners[0].y))
                true
            else if (viewRect.contains(tileCorners[1].x, tileCorners[1].y))
                true
            else {
                lineClipper.clipLine(tileCorners[0], tileCorners[1], viewRect)
            }
        }

        /**
         * Left edge of a tile in unrotated screen pixels: its world pixel plus the layer offset,
         * minus the world pixel of the screen's left edge. Example: tileSize 256, center at world
         * x 1000 and centerX 540 put the left edge at 460, so tile 2 starts at 512 - 460 = 52.
         */
        private fun tileScreenX(tileX: Long): Float = run {
            val xOffset = this@ScreenTileMapSurfaceView.mapLayer?.xOffset(this@ScreenTileMapSurfaceView.zoomLevel) ?: 0
            ((tileX * tileSize + xOffset).toFloat() - (centerPoint.x - this@ScreenTileMapSurfaceView.centerX))
        }

        /**
         * Same as tileScreenX, for the vertical axis.
         */
        private fun tileScreenY(tileY: Long): Float = run {
            val yOffset = this@ScreenTileMapSurfaceView.mapLayer?.yOffset(this@ScreenTileMapSurfaceView.zoomLevel) ?: 0
            (tileY * tileSize + yOffset).toFloat() - (centerPoint.y - this@ScreenTileMapSurfaceView.centerY)
        }

        /**
         * Called from surfaceChanged before the thread starts; it also sets running, so it must
         * come before start.
         */
        fun onSurfaceSize(newWidth: Float, newHeight: Float) {
            viewRect.right = newWidth
            viewRect.bottom = newHeight

            // A new path on each call; the render loop reads clipPath from the enclosing view.
            val path = Path()

            path.addRoundRect(
                RectF(0f, 0f, newWidth, newHeight),
                roundedCornersRadius,
                roundedCornersRadius,
                Path.Direction.CW
            )

            clipPath = path

            running = true
        }

        fun stopRendering() {
            running = false
        }

        /**
         * Each pass draws a frame only when initialize has run, doNotDraw is clear and the surface
         * is valid; otherwise it loops again straight away.
         */
        override fun run() {
            while (running) {
                if ( this@ScreenTileMapSurfaceView.initCalled && !doNotDraw && holder.surface.isValid) {
                    val currTime = System.currentTimeMillis()
                    val dt = max((currTime - lastFrameTime).toDouble(), 1e-5)

                    var canvas: Canvas? = null

                    // Hardware canvas from API 26, the software lockCanvas before that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        canvas = holder.lockHardwareCanvas()
                    } else {
                        @Suppress("DEPRECATION")
                        canvas = holder.lockCanvas()
                    }
                    if (canvas != null) {
                        // With rounded corners the background is painted before clipping, so the
                        // area outside the rounded path keeps that color; it is painted again
                        // inside the clip.
                        if ( this@ScreenTileMapSurfaceView.hasRoundedCorners) {
                            clipPath?.also { path ->
                                canvas.drawColor(backgroundColor)
                                canvas.clipPath(path)
                            }
                        }
                        canvas.drawColor(backgroundColor)

                        // The animation advances before drawing, so the frame shows its latest
                        // state.
                        mapAnimation?.also { anim ->
                            anim.update(System.currentTimeMillis() - animationStartTime)
                        }

                        drawMap(canvas)
                        // Posting releases the canvas lock; it happens only when a canvas was
                        // obtained.
                        holder.unlockCanvasAndPost(canvas)
                    }
                    lastFrameTime = currTime
                }
            }
        }
    }

    /**
     * Rebuilds the tile loader and drawer. It is synchronized because initialize and
     * surfaceChanged both call it. It needs initCalled, a positive size, mapLayer and fileRoot.
     */
    @Synchronized
    private fun initTileLayers() {
        if (!initCalled) return

        // initial preparation
        if (this.width <= 0) return
        if (this.height <= 0) return

        val max = max(this.width, this.height)
        // Example: 1080x1920 with 256 px tiles gives ratios 7.5, 3.75, 1.875 and 0.9375 for zooms
        // 0 to 3, so uniqueTileZoomLevel becomes 3. If no zoom below 20 qualifies, the old value
        // stays.
        for (i in 0 until 20) {
            val zoomFactor = pow2(i)
            val range = max / (zoomFactor * mapLayer!!.tileSize)
            if (range < 1.0f) {
                uniqueTileZoomLevel = i
                break
            }
        }

        val tileSize = this.tileSize
        // Whole tiles across and down, plus two each for partial tiles at both edges. Example:
        // 1080x1920 at 256 px gives (4+2)*(7+2) = 54.
        val tilesLength = ((floor((this.width / tileSize).toDouble()) + 2) * (floor((this.height / tileSize).toDouble()) + 2)).toInt()

        // The old loader is cancelled before its replacement is made.
        mapTileManager?.cancel()

        val config = TileLoader.TileLoaderConfig(context, tilesLength, fileRoot!!, appCacheDir, this)
        val tileManager = TileLoader(config).apply {
            isOffline = this@ScreenTileMapSurfaceView.offlineCacheEnabled
        }

        stMan = TileDrawer(tileManager, tilesLength, useTileCache, useOverlayCache).apply {
            layer = mapLayer!!
            overlay = tiledOverlay
        }

        mapTileManager = tileManager

        // Only the first run that gets this far calls onMapReady.
        if (!callbackNotified) {
            callback?.onMapReady()
            callbackNotified = true
        }
    }

    /**
     * Inverts into a reused matrix, so the result is overwritten by the next call.
     */
    private fun getTileMatrixInverse(): Matrix {
        mapMatrix.invert(inverseMatrix)
        return inverseMatrix
    }

    /**
     * Convert the screen-based [x] and [y] coordinates to latitude/longitude using this
     * [Projection].
     */
    private fun screenToGeoBox(x: Float, y: Float, reuse: GeoPoint): GeoPoint? {
        if (this.width <= 0 || this.height <= 0) {
            return null
        }

        //get the top-left corner of the current view as pixels in current zoom-level
        proj.geoToPixel(centerLongitude, centerLatitude, zoomLevel, tileSize, tmpPoint)

        // The center's world pixel minus the screen center is the world pixel of the screen's
        // top-left; adding x and y gives the point's world pixel. Expects x and y with rotation
        // and scale already undone.
        val vcx = tmpPoint.x - this.centerX
        val vcy = tmpPoint.y - this.centerY
        tmpPoint.set(vcx + x, vcy + y)

        //to geoPoint
        proj.pixelToGeo(tmpPoint.x, tmpPoint.y, zoomLevel, tileSize, tmpGeoPoint)

        reuse.set(tmpGeoPoint.y, tmpGeoPoint.x)

        return reuse
    }

    /**
     * Undoes mapMatrix scale and rotation through its inverse, then converts the unrotated pixel.
     * Returns null while the view has no size, and makes a new GeoPoint when reuse is null.
     */
    override fun screenToGeo(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        val outGeoPoint = reuse ?: GeoPoint()

        tmpFloats[0] = x
        tmpFloats[1] = y
        inverseMapPoints(tmpFloats)

        return screenToGeoBox(tmpFloats[0], tmpFloats[1], outGeoPoint)
    }

    /**
     * Convert a WGS84 [lat]itude/[lon]gitude point to a screen (meta-)point.
     *
     * This might not be on screen!
     */
    private fun geoToScreen(lat: Double, lon: Double, reuse: FloatPoint): FloatPoint? {
        if (this.width <= 0 || this.height <= 0) {
            return null
        }

        // get the top-left corner of the current view as pixels in current zoom-level
        proj.geoToPixel(this.centerLongitude,  this.centerLatitude,  this.zoomLevel, tileSize, tmpPoint)
        // Same top-left world pixel as in screenToGeoBox; the result is in unrotated screen
        // pixels.
        val vcx = tmpPoint.x - this.centerX
        val vcy = tmpPoint.y - this.centerY

        //convert the point's lat/lon to "mercator pixel"
        proj.geoToPixel(lon, lat,  this.zoomLevel, tileSize, tmpPoint)
        reuse.x = tmpPoint.x - vcx
        reuse.y = tmpPoint.y - vcy

        // shift the point by one world width if that brings it closer to the view
        if (reuse.x < viewRect.left) {
            // The world is 2^zoom * tileSize pixels wide. Example: zoom 2 with 256 px tiles gives
            // 1024, so a point at x -900 with viewRect.left 0 moves to 124, which is nearer than
            // 900.
            val minX = (pow2( this.zoomLevel) * tileSize).toDouble()
            if (abs(reuse.x - viewRect.left) > abs(reuse.x + minX - viewRect.left)) {
                reuse.x = (reuse.x + minX).toFloat()
            }
        } else if (reuse.x > viewRect.right) {
            val maxX = (pow2( this.zoomLevel) * tileSize).toDouble()
            if (abs(reuse.x - viewRect.right) > abs(reuse.x - maxX - viewRect.right)) {
                reuse.x = (reuse.x - maxX).toFloat()
            }
        }

        return reuse
    }

    /**
     * Both apply the mapMatrix rotation and scale.
     */
    override fun gPointToScreen(gPoint: GeoPoint2, reuse: FloatPoint): FloatPoint? =
        latLonToScreen(gPoint.latitude, gPoint.longitude, reuse, true)

    override fun locationToScreen(loc: Location, reuse: FloatPoint): FloatPoint? =
        latLonToScreen(loc.latitude, loc.longitude, reuse, true)

    override fun latLonToScreen(
        lat: Double,
        lon: Double,
        reuse: FloatPoint,
        withRotation: Boolean
    ): FloatPoint? {
        // geoToScreen returns null while the view has no size, and the !! then throws.
        val pt = geoToScreen(lat, lon, reuse)
        return if (withRotation) mapPoints2(pt!!) else pt
    }

    /**
     * Example: a rotation of 90 gives 270, and -90 gives 90, since (360 + 90) % 360 is 90.
     */
    override val heading: Float
        get() = normalizeHeading(mapRotation)

    /**
     * Ground meters per screen pixel at the center, including both scale factors.
     */
    override val metersPerPixel: Double
        get() = proj.metersPerPixel(centerLongitude, centerLatitude, zoomLevel, baseScale * overzoomFactor, tileSize)

    override val pendingRequestsCount: Int
        get() = mapTileManager?.pendingRequests() ?: 0

    /**
     * Bounds in the parent's coordinates, from the View's left, top, right and bottom.
     */
    override fun getViewBounds(reuse: Rect) {
        reuse.set(left, top, right, bottom)
    }

    override val tiledMapLayer: TiledMapLayer?
        get() = mapLayer

    /**
     * Swaps the tile layer while drawing is paused. It stops and clears the old layer's loading,
     * adapts the zoom to tile size and zoom offset, changes the projection when the projection id
     * differs, and reconnects drawer and loader.
     */
    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        val previousLayer = mapLayer
        // Setting the same layer again skips the cancel and clear.
        if (previousLayer != null && previousLayer != tiledMapLayer) {
            //make sure to stop any pending, old requests
            mapTileManager?.setEnabled(false)
            mapTileManager?.cancel()
            previousLayer.clear()
        }

        try {
            doNotDraw = true

            val layerTileSize = tiledMapLayer.tileSize
            val currentTileSize = tileSize

            // currentTileSize > 0 keeps the ratio from dividing by zero.
            if (layerTileSize != currentTileSize && currentTileSize > 0) {
                // Compensates for the tile-size ratio. For 512 px tiles replacing 256 px tiles,
                // delta is 1 and zoom goes down by 1, bounded by minZoom. For 256 replacing 512,
                // delta is -1 and zoom goes up by 1, bounded by maxZoom.
                val delta = MathUtil.log2(layerTileSize.toDouble() / currentTileSize)
                Log.i("delta: $delta")
                if (delta < 0) {
                    zoomLevel = min(tiledMapLayer.maxZoom.toDouble(), (zoomLevel - delta)).toInt()
                }
                if (delta > 0) {
                    zoomLevel = max(tiledMapLayer.minZoom.toDouble(), (zoomLevel - delta)).toInt()
                }
            }

            tileSize = layerTileSize

            // Zoom offset and projection are compared only against a previous layer, so neither
            // runs for the first layer.
            val currentLayer = mapLayer
            if (currentLayer != null) {
                if (tiledMapLayer.zoomOffset != currentLayer.zoomOffset) {
                    // Example: old offset 0, new offset 1 and zoom 10 give 11; only minZoom bounds
                    // the result.
                    val newZoom = zoomLevel + (tiledMapLayer.zoomOffset - currentLayer.zoomOffset)
                    zoomLevel = max(tiledMapLayer.minZoom, newZoom)
                }

                // A projection change drops the tiled overlay and tells the callback; a layer
                // without its own projection falls back to spherical Mercator.
                if (currentLayer.projectionId != tiledMapLayer.projectionId) {
                    proj = tiledMapLayer.projection ?: SphericalMercatorProjection()
                    tiledOverlay = null
                    callback?.onProjectionChanged(proj)
                }
            }

            mapLayer = tiledMapLayer
            stMan?.layer = tiledMapLayer
            // Re-enables the loader that was disabled above.
            mapTileManager?.setEnabled(true)

            if (pendingZoomSteps > 0) {
                resetZoom()
            }
        } finally {
            // In finally, so drawing resumes even if the swap throws.
            doNotDraw = false
        }
    }

    /**
     * Resets the overzoom and sets the map matrix back to the base scale and the map's rotation.
     */
    fun resetZoom() {
        overzoomFactor = 1f
        pendingZoomSteps = 0

        // The center is computed from width and height directly, which equals centerX and centerY
        // after surfaceChanged.
        synchronized(mapMatrix) {
            val finalScale = baseScale * overzoomFactor
            val xCenter = width / 2.0f
            val yCenter = height / 2.0f
            mapMatrix.setScale(finalScale, finalScale, xCenter, yCenter)
            mapMatrix.postRotate(mapRotation, xCenter, yCenter)
        }

        invalidate()
        // The callback always receives 1 here.
        callback?.onOverzoom(overzoomFactor)
    }

    /**
     * Maps screen points back through the inverse of mapMatrix, in place.
     */
    private fun inverseMapPoints(fs: FloatArray) = getTileMatrixInverse().mapPoints(fs)

    /**
     * Map the point of this [p] with this View's [mapMatrix].
     */
    private fun mapPoints2(p: FloatPoint) = p.apply {
        // Goes through tmpFloats because Matrix.mapPoints works on float arrays; p is changed in
        // place and returned.
        tmpFloats[0] = p.x
        tmpFloats[1] = p.y
        mapMatrix.mapPoints(tmpFloats)
        x = tmpFloats[0]
        y = tmpFloats[1]
    }

    /**
     * attach comes first, then the start time; the render loop calls update every frame with the
     * elapsed milliseconds.
     */
    fun startAnimation(mapAnimation: MapAnimation) {
        mapAnimation.attach(this)
        animationStartTime = System.currentTimeMillis()
        this.mapAnimation = mapAnimation
    }

    private fun normalizeHeading(heading: Float) = (360 - heading) % 360

    /**
     * Returns the highest zoom level at which the view covers the given extent in meters,
     * or -1 if there is none.
     */
    fun getZoomLevelForSize(widthMeters: Float, heightMeters: Float): Int {
        val layer = mapLayer!!
        // Meters per pixel grow as zoom falls, so scanning down from maxZoom returns the largest
        // zoom whose view exceeds both sizes; zoom 0 is never tried. The current center latitude
        // is used.
        for (zoom in layer.maxZoom downTo 1) {
            val mpp = proj.metersPerPixel(centerLongitude, centerLatitude, zoom, overzoomFactor * baseScale, tileSize)
            if (width * mpp > widthMeters && mpp * height > heightMeters) {
                return zoom
            }
        }
        return -1
    }

    override fun getZoomLevelForBBox(bbox: BoundingBox): Int {
        val topLeft = bbox.getTopLeft(cornerTopLeft)
        val topRight = bbox.getTopRight(cornerTopRight)
        val bottomLeft = bbox.getBottomLeft(cornerBottomLeft)
        val bottomRight = bbox.getBottomRight(cornerBottomRight)
        // Uses the longer of the two horizontal edges and the longer of the two vertical edges, so
        // the box fits even where opposite edges differ in length.
        return getZoomLevelForSize(
            max(viewportMath.distance(topLeft, topRight), viewportMath.distance(bottomLeft, bottomRight)).toFloat(),
            max(viewportMath.distance(topLeft, bottomLeft), viewportMath.distance(topRight, bottomRight)).toFloat()
        )
    }

    override fun addOverlay(overlay: MapOverlay) = addMapOverlay(overlay, null)

    /**
     * A position hint puts TOPMOST overlays at the end and GROUND ones at index 0.
     */
    override fun addMapOverlay(overlay: MapOverlay, position: TileMapView.OverlayPosition?) {
        synchronized(mapOverlays) {
            if (position != null) {
                poshint2overlay[position] = overlay

                when (position) {
                    TileMapView.OverlayPosition.TOPMOST -> mapOverlays.add(overlay)
                    TileMapView.OverlayPosition.GROUND -> mapOverlays.add(0, overlay)
                }

            } else {
                // Without a hint, the overlay goes just below the overlay registered as TOPMOST.
                // Example: [ground, a, top] becomes [ground, a, new, top]. If that overlay is
                // missing (index -1) or none is registered, the new one is appended.
                var idx = Int.MAX_VALUE
                if (poshint2overlay.isNotEmpty()) {
                    poshint2overlay.entries.forEach {
                        if (it.key == TileMapView.OverlayPosition.TOPMOST) {
                            val tmp = mapOverlays.indexOf(it.value)
                            if (tmp < idx) idx = tmp
                        }
                    }
                }
                if (idx < 0 || idx == Int.MAX_VALUE) mapOverlays.add(overlay) else mapOverlays.add(
                    idx,
                    overlay
                )
            }
        }
    }

    /**
     * Looks in mapOverlays first and returns true there; otherwise returns whether viewOverlays
     * held it.
     */
    override fun removeOverlay(overlay: MapOverlay): Boolean {
        return if (mapOverlays.contains(overlay)) {
            synchronized(mapOverlays) { mapOverlays.remove(overlay) }
            true
        } else {
            synchronized(viewOverlays) { viewOverlays.remove(overlay) }
        }
    }

    /**
     * Maps the four screen corners to lat/lon and keeps the extremes, so under rotation the box
     * encloses the whole tilted screen.
     */
    override fun computeViewBBox(reuse: BoundingBox): BoundingBox {

        val out = tmpBox

        screenToGeo(0f, 0f, out)
        var minLon = out.longitude
        var maxLon = out.longitude
        var minLat = out.latitude
        var maxLat = out.latitude
        screenToGeo(this.width, 0f, out)
        minLon = min(minLon, out.longitude)
        minLat = min(minLat, out.latitude)
        maxLon = max(maxLon, out.longitude)
        maxLat = max(maxLat, out.latitude)
        screenToGeo(0f, this.height, out)
        minLon = min(minLon, out.longitude)
        minLat = min(minLat, out.latitude)
        maxLon = max(maxLon, out.longitude)
        maxLat = max(maxLat, out.latitude)
        screenToGeo(this.width, this.height, out)
        minLon = min(minLon, out.longitude)
        minLat = min(minLat, out.latitude)
        maxLon = max(maxLon, out.longitude)
        maxLat = max(maxLat, out.latitude)

        // Arguments go max lat, max lon, min lat, min lon.
        reuse.set(maxLat, maxLon, minLat, minLon)

        return reuse
    }

    /**
     * A read-only view of the live list, not a copy, so it reflects later adds and removals.
     */
    override fun getViewOverlays(): List<MapOverlay> {
        return Collections.unmodifiableList(this.viewOverlays)
    }

    override fun addViewOverlay(overlay: MapOverlay) {
        synchronized(viewOverlays) { viewOverlays.add(overlay) }
    }

    override fun getMapOverlays(): List<MapOverlay> {
        return Collections.unmodifiableList(this.mapOverlays)
    }

    override fun getMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.set(centerLatitude, centerLongitude)
        return reuse
    }

    override fun setMapCenter(center: GeoPoint2) {
        this.setCenter(center.latitude, center.longitude)
    }

    fun setMapCenter(l: Location) {
        this.setCenter(l.latitude, l.longitude)
    }

    /**
     * Only stores the center; the render loop's next frame picks it up.
     */
    override fun setCenter(lat: Double, lon: Double) {
        this.centerLatitude = lat
        this.centerLongitude = lon
    }

    override fun isOffline(): Boolean {
        return this.offline
    }

    override fun isOverlayDrawing(): Boolean {
        return this.overlayDrawing
    }

    /**
     * Returns false when there is no layer, the zoom is outside the layer range or the zoom is
     * unchanged. Otherwise it sets the zoom, drops any pending overzoom and notifies the callback.
     */
    override fun zoomTo(zoom: Int): Boolean {
        val zl = mapLayer ?: return false
        if (zoom < zl.minZoom || zoom > zl.maxZoom || zoom == zoomLevel) {
            return false
        }

        zoomLevel = zoom

        if (pendingZoomSteps > 0) {
            pendingZoomSteps = 0
            overzoomFactor = 1.0f
            synchronized(mapMatrix) {
                mapMatrix.setScale(baseScale, baseScale, width / 2.0f, height / 2.0f)
                mapMatrix.postRotate(mapRotation, width / 2.0f, height / 2.0f)
            }
        }

        callback?.onZoomChanged(zoom)

        return true
    }

    override fun animateMapTo(lat: Double, lon: Double, screenX: Float, screenY: Float, animated: Boolean): Boolean {
        return false
    }

    override fun setDoDraw(doDraw: Boolean) {
    }

    fun setShowZoomAnimation(show: Boolean) {
        TODO("not implemented")
    }

    /**
     * Cancels loading and empties the drawer.
     */
    override fun clearTiles() {
        mapTileManager?.cancel()
        stMan?.also { driver ->
            driver.clear()
            driver.reset()
        }
    }

    /**
     * Pauses and shuts down the loader, stops the drawer and clears the layer; a later
     * initTileLayers run creates a new loader.
     */
    fun pauseTileLoading() {
        mapTileManager?.also { loader ->
            loader.pause()
            loader.shutdown()
        }

        stMan?.stop()
        mapLayer?.clear()
    }

    /**
     * Applies to the current loader and records the value that isOffline returns.
     */
    fun setOffline(offline: Boolean) {
        this.mapTileManager?.isOffline = offline
        this.offline = offline
    }

    override fun canUseOverlayCache(lat0: Double, lon0: Double, lat1: Double, lon1: Double, reuse0: FloatPoint, reuse1: FloatPoint, withRotation: Boolean): Boolean {
        TODO("not implemented")
    }

    /**
     * Status 3 for a tile at the current zoom asks the loader to fetch it again; tiles of other
     * zooms are not retried.
     */
    override fun loadTile(status: Int, tile: Tile) {
        if (status != 1) {
            if (status == 3 && tile.zoom == zoomLevel) {
                mapTileManager?.reloadTile(context.applicationContext, tile)
            }
        } else {
            tile.zoom < zoomLevel
        }
    }

    override fun drawBitmap(bmp: Bitmap, x: Int, y: Int, scale: Float, overlayClasses: List<Class<out MapOverlay>>?) {
        TODO("not implemented")
    }

    override fun drawNothing(bmp: Bitmap) {
    }

    // ---- TileMapView impl.

    override val zoomLevelAdjustedToESPGS3857: Int
        get() = this.zoomLevel - (this.mapLayer?.zoomOffset ?: 0)

    fun setRotated(rotated: Boolean) {
    }

    /**
     * Must run before the surface can draw. It stores paths, layer and callback, ensures a
     * .nomedia file in the cache root, sets the center and clamped zoom, adopts the layer's
     * projection and tile size, then tries initTileLayers.
     */
    override fun initialize(
        ctx: Context,
        cacheRoot: File,
        tiledMapLayer: TiledMapLayer?,
        callback: TileMapViewCallback,
        lat: Double,
        lon: Double,
        zoom: Int
    ) {
        fileRoot = cacheRoot
        mapLayer = tiledMapLayer
        this.callback = callback

        try {
            val file = File(fileRoot, ".nomedia")
            // A failure to create the file is only logged, and initialization goes on.
            if (!file.exists()) {
                file.createNewFile()
            }
        } catch (e: IOException) {
            Log.e(e)
        }

        appCacheDir = ctx.cacheDir
        setWillNotDraw(false)
        centerLatitude = lat
        centerLongitude = lon

        if (tiledMapLayer != null) {
            // Example: minZoom 3, maxZoom 18 and zoom 20 give 18.
            zoomLevel = max(tiledMapLayer.minZoom, min(tiledMapLayer.maxZoom, zoom))
            // Takes the layer's projection only when the ids differ and the layer supplies one.
            if (tiledMapLayer.projectionId != proj.id) {
                tiledMapLayer.projection?.let { proj = it }
            }
            tileSize = tiledMapLayer.tileSize
        }

        initCalled = true
        // Returns early while the surface size is still 0; surfaceChanged then calls it again.
        initTileLayers()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The thread is only created here; surfaceChanged gives it its size and starts it.
        surfaceThread = SurfaceRenderThread(ctx, this, holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        width = w.toFloat()
        height = h.toFloat()
        centerX = width / 2f
        centerY = height / 2f

        // Rebuilds the loader and drawer for the new size on every change.
        initTileLayers()

        surfaceThread?.also { rt ->
            rt.onSurfaceSize(width, height)
            // A Thread can be started only once: a later surfaceChanged for the same surface only
            // passes the new size.
            if (rt.state == Thread.State.NEW) rt.start()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Repeats until join completes without interruption, so the render thread has finished
        // before the surface goes away.
        var retry = true
        while (retry) {
            try {
                surfaceThread?.also { rt ->
                    rt.stopRendering()
                    rt.join()
                }
                retry = false
            } catch (e: InterruptedException) {
                Log.e(e)
            }
        }
        surfaceThread = null
    }

    override fun pauseLoader() {
        mapTileManager?.pause()
    }

    override fun resume() {
    }

    override fun redraw() {
    }

    override fun onDestroy() {
    }

    companion object
}
