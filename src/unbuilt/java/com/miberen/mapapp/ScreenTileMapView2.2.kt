/*
 * Shows a raster tile map that fills an Android view, and pans, zooms, over-zooms and rotates it.
 * The shared state is the geographic center, the integer zoom level and `tileMatrix`, which scales
 * and rotates the drawing about the view center. `initialize` must run first: it sets the layer,
 * the projection and the tile size, and `updateTileLevels` (run again on every size change) then
 * builds the loader, the drawer and the touch handler. Each `onDraw` projects the center to world
 * pixels, bounds the view's corners in projected space and walks that tile range, drawing the
 * tiles that survive a visibility test and then the overlays. Screen and geographic coordinates
 * are converted through the inverse matrix and the offset of the center in world pixels, and
 * finished tile loads come back through `onTileResult` to trigger a redraw.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.annotation.VisibleForTesting
import geometry.BoundingBox
import geometry.FloatPoint
import geometry.GeoPoint
import geometry.GeoPoint2
import geometry.LongTilePoint
import geometry.MutableGeoPoint
import geometry.ProjectionBox
import overlays.MapOverlay
import overlays.RotatedMapOverlay
import overlays.TileMapOverlay
import projections.Projection
import projections.SphericalMercatorProjection
import util.GeoCalculator
import util.Geodesy
import util.LineClipper
import util.Log
import util.MathUtil
import util.MatrixInterpolator
import util.ProjectionDefs
import util.RotationEaser
import util.ScaleCalc
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * A view to show raster maps. The map does exactly fill the view-space. It can be panned and zoomed by
 * a gesture like moving your finger towards or apart 2 fingers.
 */
class ScreenTileMapView2(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), TileMapView, MapSurfaceHost {

    /**
     * Created in `initialize` with a `TapGestureListener`; until then it is null and
     * `onTouchEvent` skips straight to the touch handler.
     */
    private var gestureDetector: GestureDetector? = null

    /**
     * Lowest zoom at which the world, counted in tiles of the layer's size, is wider than the
     * view's larger side; computed in `updateTileLevels` and used as a zoom-out floor by
     * `canZoomOut`.
     */
    override var uniqueTileZoomLevel: Int = 0
        private set

    /**
     * Replaced by a new loader on every run of `updateTileLevels`; the previous loader is cleared,
     * stopped and shut down first.
     */
    var mapTileProvider: TileLoader? = null
        private set

    /**
     * Set only through the `roundedCornersRadius` setter; when true, `initialize` skips the
     * background drawable and `onDraw` clips to `roundedCornersPath`.
     */
    private var clipToRoundedCorners: Boolean = false

    /**
     * Path with rounded corners (see [roundedCornersRadius]) clipping the canvas while tiles and
     * overlays are drawn.
     */
    private var roundedCornersPath: Path? = null

    /**
     * A value above zero turns clipping on, but the path is only rebuilt in `onSizeChanged`, so a
     * radius set after sizing takes effect at the next size change.
     */
    var roundedCornersRadius: Float = 0f
        set(value) {
            clipToRoundedCorners = value > 0f
            field = value
        }

    /** center x and y (in px) of the bitmap drawn into by [drawToBitmap]. */
    private var bitmapCenterX: Float = 0f
    private var bitmapCenterY: Float = 0f

    /**
     * True between the start and the end of a zoom animation; `isAnimating` reports it.
     */
    private var overlayAnimating = false

    private var drawingSpeed = 0L

    /**
     * Kept so that each loader built later in `updateTileLevels` starts with the same offline
     * setting.
     */
    private var offline = false

    /**
     * Rebuilt together with the loader in `updateTileLevels`; both `onDraw` and `drawTiles` do
     * nothing with tiles while it is null.
     */
    private var tileDrawer: TileDrawer? = null
    private var touchHandler: TouchGestureHandler? = null

    /**
     * All four stay 0 until `onSizeChanged`, and `screenToGeo` and `geoToScreen` return null while
     * the width or height is 0.
     */
    private var viewWidth: Float = 0f
    private var centerX: Float = 0f
    private var viewHeight: Float = 0f
    private var centerY: Float = 0f

    /**
     * Passed to the drawer's `beginDraw` and, together with `drawOverlays`, decides whether
     * overlays are drawn during a zoom.
     */
    private var zoomAnimating: Boolean = false

    /**
     * flag for over-zooming system
     */
    var overZoomStep = 0
        /**
         * Counts over-zoom steps from 0 to 3 past the layer's maximum level.
         */
        private set
    /**
     * Equal to `OVER_ZOOM_FACTOR` raised to `overZoomStep` and multiplied into the tile matrix
     * scale; step 2 gives 1.71² = 2.9241.
     */
    private var overZoomFactor = 1f

    private var pendingZoom = false

    /**
     * Rotation in degrees applied to the tile matrix, kept as (360 − heading) % 360, so a heading
     * of 90 is stored as 270.
     */
    private var mapRotation = 0f

    /**
     * Scale applied to the tile matrix before any over-zoom factor; a zoom animation ends by
     * resetting the matrix to this scale plus the rotation.
     */
    private var baseScale = 1f

    private val scaleEnabled = true

    /**
     * Gates over-zoom in `zoomIn`, `zoomOut` and `canZoomIn`; set through `setFlag` and restored
     * from saved state.
     */
    private var overZoomEnabled = true
    /**
     * `onDraw` draws the overlays when this is true or when no zoom animation is running.
     */
    private var drawOverlays = true
    private val useTileCache = true

    /**
     * Passed as the `animate` argument of `zoomToLevel` by `zoomIn` and `zoomOut`.
     */
    private var showZoomAnimation = true

    /**
     * flag: allow tap to zoom
     */
    private var tapZoomEnabled = true

    /**
     * Integer tile zoom level used for every projection call; it changes through `zoomToLevel`,
     * `changeZoomLevel`, `setTiledMapLayer` and `initialize`.
     */
    override var zoomLevel = 0
        private set

    private var tilesEnabled: Boolean = true

    /**
     * Per-zoom pixel offsets of the layer, recorded on each draw of a ready layer.
     */
    internal var pixelOffsetX: Int = 0
        private set
    internal var pixelOffsetY: Int = 0
        private set

    /**
     * Bitmask of the `STATE_FLAG_*` constants; written by `setFlag`, saved and restored with the
     * instance state.
     */
    private var stateFlags: Int = 0
    /**
     * While true, `onDraw` returns at once; it is raised while the projection or the layer is
     * swapped, and by `setDoDraw(false)`.
     */
    private var drawSuspended = false
    private var tiledMapLayer: TiledMapLayer? = null
    /**
     * A tiled overlay is accepted only if it uses the same projection id as `tiledMapLayer`; see
     * `setTiledOverlay`.
     */
    private var tiledOverlay: TiledMapLayer? = null
    /**
     * Both are set by `initialize` and dereferenced with `!!` in `updateTileLevels`, which is why
     * that method must not build loaders earlier.
     */
    private var fileRoot: File? = null
    private var cacheDir: File? = null

    /**
     * Written by `updateProjBounds` from the view's projected extent on each draw.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var overWrappingLon = false

    /**
     * The currently applied projection.
     */
    var proj: Projection = SphericalMercatorProjection()
        /**
         * Synchronized on the view itself, the same lock as `updateTileLevels`, `setTiledMapLayer`
         * and `snapshot`; `drawSuspended` makes a draw that runs during the swap return early.
         */
        @Synchronized set(newProjection) {
            drawSuspended = true
            field = newProjection
            drawSuspended = false
        }

    private var callback: TileMapViewCallback? = null
    private var initialized = false
    /**
     * Ensures that `onTileMapReady` fires once, and only after a callback has been set.
     */
    private var readyNotified = false
    /**
     * Time of the last zoom level change; `zoomToLevel` animates only when at least 350 ms have
     * passed since it.
     */
    private var lastZoomTime: Long = 0L

    /**
     * Center latitude in degrees; `centerMapOn` clamps it to ±85, while `initialize` and the zoom
     * pivots assign it directly.
     */
    private var centerLatitude = 0.0

    private var centerLongitude = 0.0

    /**
     * The most recently started zoom animation, kept so that a new zoom can cancel it.
     */
    private var zoomAnimator: ValueAnimator? = null

    /**
     * Handed to the drawer's `endDraw` on each draw.
     */
    private val strokePaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    private val textPaint: TextPaint = TextPaint().apply {
        textSize = resources.getDimension(R.dimen.map_message_text_size)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = -0xcccccd
    }

    /**
     * Edge length in pixels of one tile; it is 256 until a layer provides its own.
     */
    private var tileSize = 256

    /**
     * The view's rectangle in view pixels; left and top stay 0, while right and bottom are set in
     * `onSizeChanged`.
     */
    private val visibleBounds = RectF()

    /**
     * The view center, used as the zoom pivot when none is given.
     */
    private val pivotPoint = FloatPoint()

    /**
     * World pixel of the map center at the current zoom, refreshed at the start of every draw;
     * `tileToViewX` and `tileToViewY` depend on it.
     */
    private val viewportPoint = FloatPoint()

    /**
     * Index of the tile under the map center; `isTileVisible` always accepts this tile.
     */
    private val centerTile = LongTilePoint()

    /**
     * [MapOverlay]s drawn on the map view.
     */
    private val mapOverlays = ArrayList<MapOverlay>()

    /**
     * A list of [MapOverlay]s which have no fix Position on the map. These [MapOverlay]s will be
     * drawn with each draw cycle. To add those use [addViewOverlay].
     */
    private val viewOverlays = ArrayList<MapOverlay>()

    private val visibleBbox: BoundingBox = BoundingBox()

    /**
     * Projected extent of the four view corners, filled by `updateProjBounds` on each draw.
     */
    private val projBounds = ProjectionBox.ProjBounds()

    /**
     * Transforms the tiles (scale and rotation around the view center) when drawn.
     */
    private val tileMatrix = Matrix()

    /**
     * Per-tile matrix: the tile's offset in the view followed by the tile matrix.
     */
    private val tileTempMatrix = Matrix()

    /**
     * Scratch corner points filled by `drawTiles` and `getZoomLevelForBBox`.
     */
    private val bboxMin: GeoPoint = GeoPoint()
    private val bboxMax: GeoPoint = GeoPoint()
    private val bboxTopRight: GeoPoint = GeoPoint()
    private val bboxBottomLeft: GeoPoint = GeoPoint()
    /**
     * The four corners of the tile under test, mapped to the screen by `isTileVisible`.
     */
    private val cornerPoints = Array(4) { FloatPoint() }
    private val geoCenter = GeoPoint()

    /**
     * Receives the nine interpolated matrix values on each zoom animation frame.
     */
    private val matrixValues = FloatArray(9)

    private val distanceCalc = GeoCalculator()

    private val appContext: Context = ctx.applicationContext

    private val geometryUtil = LineClipper()

    /**
     * Shared by `screenToTile`, `screenToGeo`, `geoToScreen`, `isTileVisible` and `drawTiles`;
     * each overwrites it, so none of them may hold a value across a call to another.
     */
    private val scratchPoint = FloatPoint()

    /**
     * a [MutableGeoPoint] re-used for short term calculations. Don't rely on its values as they may
     * have changed anytime!
     */
    private val scratchTile = MutableGeoPoint()

    /**
     * a [LongTilePoint] re-used for short term calculations. Don't rely on its values as they may
     * have changed anytime!
     */
    private val scratchTileIndex = LongTilePoint()

    /**
     * Destination matrix of the zoom animation.
     */
    private val zoomAnimDstMatrix: Matrix by lazy { Matrix() }

    /**
     * Interpolates between the current and the destination matrix while zooming in or out
     */
    private val matrixInterpolation: MatrixInterpolator by lazy { MatrixInterpolator() }

    /**
     * Tmp var to do recurring calculations
     */
    private val tmpGeoPoint = GeoPoint()

    /**
     * Provides the start and end angles for rotation animations and normalizes the animated angle
     * on each frame.
     */
    private val rotationEaser = RotationEaser(360f)

    /**
     * Holds a float[] re-used for short term calculations.
     */
    private val rotationValues = FloatArray(2)

    /**
     * Temporary points used on calculation during draw
     */
    private val tmpPoint1 = FloatPoint()
    /**
     * `tmpPoint1` and `tmpPoint2` receive edge crossings in `clipLineToView`, while `tmpPoint3`
     * and `tmpPoint4` hold the endpoints of the view edge being tested.
     */
    private val tmpPoint2 = FloatPoint()
    private val tmpPoint3 = FloatPoint()
    private val tmpPoint4 = FloatPoint()

    /**
     * Geographic extent of the view, computed on each draw of a ready layer; `getVisibleBBox` and
     * `drawTiles` read the value from the last draw.
     */
    private val visibleTileBbox = BoundingBox()

    /**
     * Two-float buffer shared by `screenToTile`, `applyMatrix` and `screenToGeoPoint`.
     */
    private val tmpFloats = FloatArray(2)

    /**
     * A helper [Matrix] to have one re-used when needed in methods.
     */
    private val tmpMatrix: Matrix by lazy { Matrix() }

    /**
     * Remembers the last overlay added under each position hint; `addMapOverlay` uses the TOPMOST
     * entry to place overlays added without a hint.
     */
    private val poshint2overlay: HashMap<TileMapView.OverlayPosition, MapOverlay> by lazy { HashMap() }

    /**
     * Handed to every new `TouchGestureHandler`; `isAnimating` also asks whether it is scaling.
     */
    private val zoomHelper: ZoomGestureListener = ZoomGestureListener(this)

    /**
     * Overwritten from `tileMatrix` each time `getTileMatrixInverse` runs.
     */
    private val inverseMatrix = Matrix()

    /**
     * Reads the scale back out of `tileMatrix` for `getMetersPerPixel`.
     */
    private val scaleCalc = ScaleCalc()

    init {
        for (i in cornerPoints.indices) {
            cornerPoints[i] = FloatPoint()
        }

        val res = ctx.resources
        res.getDimensionPixelSize(R.dimen.map_overlay_margin)
        res.getDimensionPixelSize(R.dimen.map_overlay_padding)
    }

    /**
     * Animates the tiles to the next zoom level over 350 ms. The target matrix is the current tile
     * matrix, shifted so that the pivot moves to the view center and then scaled by `scale` about
     * that center. For a pivot at (100, 200) in a 400×800 view the shift is (100, 200). At the end
     * the real zoom level and center are committed, and the matrix is reset to the base scale and
     * the rotation without any over-zoom factor.
     */
    private fun startZoomAnimation(scale: Float, zoom: Int, pivot: FloatPoint, geoPivot: GeoPoint?) {
        pendingZoom = true
        val dx = centerX - pivot.x
        val dy = centerY - pivot.y
        val animator = ValueAnimator.ofFloat(0f, 1f)
        zoomAnimDstMatrix.reset()
        // The tile matrix is also written by the update listeners and the zoom methods, so it is
        // copied under its lock.
        synchronized(tileMatrix) {
            zoomAnimDstMatrix.set(tileMatrix)
        }
        zoomAnimDstMatrix.postTranslate(dx, dy)
        zoomAnimDstMatrix.postScale(scale, scale, centerX, centerY)
        matrixInterpolation.setMatrices(tileMatrix, zoomAnimDstMatrix)
        animator.duration = 350L
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {}

            // Commits the target state in order: the center moves to the geo point under the
            // pivot, the flags are cleared, the level is set and the matrix is reset before the
            // view is redrawn and the callback is told.
            override fun onAnimationEnd(animation: Animator) {
                if (geoPivot != null) {
                    centerLatitude = geoPivot.latitude
                    centerLongitude = geoPivot.longitude
                }
                zoomAnimating = false
                // Assigned after `zoomAnimating` was cleared, so both end up false.
                pendingZoom = zoomAnimating
                zoomLevel = zoom
                synchronized(tileMatrix) {
                    tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                    tileMatrix.postRotate(mapRotation, centerX, centerY)
                }
                invalidate()
                overlayAnimating = false
                callback?.onZoomChanged(zoomLevel)
            }

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                zoomAnimating = true
                overlayAnimating = true
            }
        })
        // On each frame the two matrices are interpolated at the animated fraction, and the result
        // replaces the tile matrix under its lock.
        animator.addUpdateListener { animation ->
            val fraction = animation.animatedValue as Float
            matrixInterpolation.interpolate(fraction, matrixValues)
            synchronized(tileMatrix) {
                tileMatrix.setValues(matrixValues)
            }
            invalidate()
        }
        animator.start()
        zoomAnimator = animator
    }

    /**
     * Returns the left edge of a tile in view pixels, before the tile matrix is applied: the
     * tile's world pixel plus the layer offset, minus the world pixel at the view's left edge.
     * With a tile size of 256, tile 10, no offset, a viewport x of 2700 and a center x of 200,
     * this gives 2560 − 2500 = 60.
     */
    private fun tileToViewX(tileX: Long): Float {
        val offset = tiledMapLayer?.getPixelOffsetX(zoomLevel) ?: 0
        return (tileX * tileSize + offset) - (viewportPoint.x - centerX)
    }

    private fun tileToViewY(tileY: Long): Float {
        val offset = tiledMapLayer?.getPixelOffsetY(zoomLevel) ?: 0
        return (tileY * tileSize + offset) - (viewportPoint.y - centerY)
    }

    /**
     * Changes the integer zoom and returns whether it changed; levels outside the layer's range
     * are rejected without any clamping. With a pivot, the geo point under the pivot becomes the
     * new center. The change is animated only when requested, when no animation is running and
     * when at least 350 ms have passed since the last change; otherwise the level is set at once.
     */
    private fun zoomToLevel(zoom: Int, pivot: FloatPoint?, animate: Boolean): Boolean {
        val la = tiledMapLayer ?: return false
        val p = pivot ?: pivotPoint
        if (zoom < la.minZoomLevel || zoom > la.maxZoomLevel) return false

        val newZoom = max(0, min(la.maxZoomLevel, zoom))
        val changed = newZoom != zoomLevel
        if (changed) {
            val now = System.currentTimeMillis()
            val elapsed = now - lastZoomTime
            lastZoomTime = now

            // Read before the zoom level changes, so that the pivot resolves against the map as it
            // is currently shown.
            val geoPivot = if (pivot != null) screenToGeoPoint(p.x, p.y, tmpGeoPoint) else null

            val animator = zoomAnimator
            val running = animator != null && animator.isRunning
            if (animate && !running && elapsed >= 350L) {
                // One level in gives a scale of 2¹ = 2 and one level out gives 2⁻¹ = 0.5.
                startZoomAnimation(2.0.pow(newZoom - zoomLevel).toFloat(), newZoom, p, geoPivot)
            } else {
                if (running) {
                    // An Android animator's `cancel` also runs its end listener, which commits the
                    // old target first; the lines below then overwrite that state.
                    animator?.cancel()
                    synchronized(tileMatrix) {
                        tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                        tileMatrix.postRotate(mapRotation, centerX, centerY)
                    }
                }
                if (geoPivot != null) {
                    centerLatitude = geoPivot.latitude
                    centerLongitude = geoPivot.longitude
                }
                zoomLevel = newZoom
                invalidate()
                // Reports the requested zoom, which equals `newZoom` because the range was checked
                // on entry.
                callback?.onZoomChanged(zoom)
            }
        }
        return changed
    }

    /**
     * Unprojects the corners of the given projected bounds and stores their extent in [dest].
     */
    private fun computeVisibleBounds(projBounds: ProjectionBox.ProjBounds, dest: BoundingBox) {
        // Unprojects all four corners rather than just two, because the projected box need not map
        // its corners onto the geographic extremes. The result is passed to `setBounds` as max y,
        // max x, min y and min x, where x is longitude and y is latitude.
        proj.unproject(projBounds.minX, projBounds.maxY, scratchTile, false)
        var xMin = scratchTile.x
        var xMax = scratchTile.x
        var yMin = scratchTile.y
        var yMax = scratchTile.y

        proj.unproject(projBounds.maxX, projBounds.maxY, scratchTile, false)
        xMin = min(xMin, scratchTile.x)
        xMax = max(xMax, scratchTile.x)
        yMin = min(yMin, scratchTile.y)
        yMax = max(yMax, scratchTile.y)

        proj.unproject(projBounds.minX, projBounds.minY, scratchTile, false)
        xMin = min(xMin, scratchTile.x)
        xMax = max(xMax, scratchTile.x)
        yMin = min(yMin, scratchTile.y)
        yMax = max(yMax, scratchTile.y)

        proj.unproject(projBounds.maxX, projBounds.minY, scratchTile, false)
        xMin = min(xMin, scratchTile.x)
        xMax = max(xMax, scratchTile.x)
        yMin = min(yMin, scratchTile.y)
        yMax = max(yMax, scratchTile.y)

        dest.setBounds(yMax, xMax, yMin, xMin)
    }

    /**
     * Computes the projected bounds covered by the four corners of the view.
     */
    private fun updateProjBounds(dest: ProjectionBox.ProjBounds) {
        // Maps each view corner through the inverse tile matrix into projected coordinates and
        // keeps the extremes, so a rotated map yields the box around the rotated view rectangle.
        screenToTile(0f, 0f, scratchTile)
        dest.minX = scratchTile.x
        dest.maxY = scratchTile.y
        dest.maxX = scratchTile.x
        dest.minY = scratchTile.y

        screenToTile(viewWidth, 0f, scratchTile)
        dest.minX = min(dest.minX, scratchTile.x)
        dest.maxY = max(dest.maxY, scratchTile.y)
        dest.minY = min(dest.minY, scratchTile.y)
        dest.maxX = max(dest.maxX, scratchTile.x)

        screenToTile(0f, viewHeight, scratchTile)
        dest.minX = min(dest.minX, scratchTile.x)
        dest.maxY = max(dest.maxY, scratchTile.y)
        dest.minY = min(dest.minY, scratchTile.y)
        dest.maxX = max(dest.maxX, scratchTile.x)

        screenToTile(viewWidth, viewHeight, scratchTile)
        dest.minX = min(dest.minX, scratchTile.x)
        dest.maxY = max(dest.maxY, scratchTile.y)
        dest.minY = min(dest.minY, scratchTile.y)
        dest.maxX = max(dest.maxX, scratchTile.x)

        overWrappingLon = dest.minX < proj.projectedBounds.maxX || dest.maxX > proj.projectedBounds.maxX
    }

    /**
     * Clears only the bits in `flag`; for example, 0x19 with 0x08 cleared gives 0x11.
     */
    private fun clearFlags(stateFlags: Int, flag: Int): Int {
        return stateFlags and flag.inv()
    }

    /**
     * Draws the tiles and overlays into the given canvas using the given matrix.
     */
    private fun drawTiles(canvas: Canvas, matrix: Matrix, ignoreList: List<Class<out MapOverlay>>?) {
        // Draws the tile grid and the overlays with the caller's matrix, for rendering into
        // bitmaps. The tile range comes from the geographic box of the last `onDraw`. Every
        // overlay is drawn, without the `drawOverlays` check, and the drawer is always begun in
        // animating mode. The tile visibility test still uses the view's own `tileMatrix` and
        // bounds.
        val drawer = tileDrawer ?: return

        // Refreshes `viewportPoint` and `centerTile`, on which `tileToViewX`, `tileToViewY` and
        // `isTileVisible` depend.
        proj.toPixels(centerLongitude, centerLatitude, zoomLevel, tileSize, viewportPoint)
        proj.pixelsToTile(viewportPoint.x.toDouble(), viewportPoint.y.toDouble(), zoomLevel, tileSize, centerTile)

        getVisibleBBox(visibleBbox)
        val min = visibleBbox.getNorthWest(bboxMin)
        val max = visibleBbox.getSouthEast(bboxMax)

        proj.toPixels(min.longitude, min.latitude, zoomLevel, tileSize, scratchPoint)
        proj.pixelsToTile(scratchPoint.x.toDouble(), scratchPoint.y.toDouble(), zoomLevel, tileSize, scratchTileIndex, false)
        // The start is floored and the end is ceiled, so that tiles only partly covered at either
        // edge are included in the range.
        val xStart = floor(scratchTileIndex.x.toDouble()).toLong()
        val yStart = floor(scratchTileIndex.y.toDouble()).toLong()

        proj.toPixels(max.longitude, max.latitude, zoomLevel, tileSize, scratchPoint)
        proj.pixelsToTile(scratchPoint.x.toDouble(), scratchPoint.y.toDouble(), zoomLevel, tileSize, scratchTileIndex, false)
        val xEnd = ceil(scratchTileIndex.x.toDouble()).toLong()
        val yEnd = ceil(scratchTileIndex.y.toDouble()).toLong()

        val offsetX = tiledMapLayer!!.getPixelOffsetX(zoomLevel)
        val offsetY = tiledMapLayer!!.getPixelOffsetY(zoomLevel)

        // one tile more because the offset needs to be negative
        val ll = if (offsetX > 0 && xStart > 0L) xStart - 1L else xStart
        // The same applies to rows; index 0 is left alone because there is no row above it.
        val lu = if (offsetY > 0 && yStart > 0L) yStart - 1L else yStart

        val zoom = zoomLevel
        drawer.beginDraw(centerTile.x, centerTile.y, zoom, true)

        var y = lu
        while (y <= yEnd) {
            var x = ll
            while (x <= xEnd) {
                if (isTileVisible(x, y)) {
                    val left = tileToViewX(x)
                    val up = tileToViewY(y)
                    tileTempMatrix.reset()
                    tileTempMatrix.setTranslate(left, up)
                    // The translation comes first and `postConcat` applies the matrix after it, so
                    // the scale and rotation act about the view center on a tile that is already
                    // in place.
                    tileTempMatrix.postConcat(matrix)
                    drawer.drawTile(tileTempMatrix, x, y, zoom)
                }
                x++
            }
            y++
        }
        drawer.endDraw(appContext, canvas, strokePaint, zoom)

        synchronized(mapOverlays) {
            mapOverlays.forEach {
                it.draw(canvas, this, matrix)
            }
        }

        synchronized(viewOverlays) {
            viewOverlays.forEach {
                it.draw(canvas, this, matrix)
            }
        }

        // Only `RotatedMapOverlay` is looked up in the ignore list; the overlay is drawn only
        // while the map is rotated.
        val ignoreRotatedOverlay = ignoreList != null && ignoreList.contains(RotatedMapOverlay::class.java)
        if (mapRotation != 0f && !ignoreRotatedOverlay) {
            RotatedMapOverlay(context).draw(canvas, this, matrix)
        }
    }

    /**
     * Converts a screen point to projected coordinates. The inverse matrix first undoes the scale
     * and rotation, and the world pixel at the view's top-left is then added. With the center at
     * world pixel (1000, 500) and a view center of (200, 300), the screen point (0, 0) becomes
     * world pixel (800, 200) before it is projected.
     */
    private fun screenToTile(x: Float, y: Float, dst: MutableGeoPoint): MutableGeoPoint {
        tmpFloats[0] = x
        tmpFloats[1] = y

        applyInverseMatrix(tmpFloats)

        proj.toPixels(centerLongitude, centerLatitude, zoomLevel, tileSize, scratchPoint)

        val xToWorld = scratchPoint.x - centerX
        val yToWorld = scratchPoint.y - centerY

        scratchPoint.set(xToWorld + tmpFloats[0], yToWorld + tmpFloats[1])

        Log.i("pixel $scratchPoint")

        proj.pixelsToProjected(scratchPoint.x, scratchPoint.y, zoomLevel, tileSize, dst)
        return dst
    }

    /**
     * Returns the edge of the view (other than [edge]) which intersects the line between the two
     * clip points, or [EDGE_NONE]. The intersection is stored in [output].
     */
    private fun findIntersectingEdge(
        edge: Int,
        clipPoint1: FloatPoint,
        clipPoint2: FloatPoint,
        output: FloatPoint
    ): Int {
        //check top line
        if (edge != EDGE_TOP) {
            // Edges are tried in the order top, bottom, left, right, and the first crossing found
            // wins; passing the edge found earlier lets a second call find the other crossing,
            // while any value that matches no edge, such as 0, tests all four.
            tmpPoint3.set(0f, 0f)
            tmpPoint4.set(viewWidth, 0f)
            if (geometryUtil.intersection(tmpPoint3, tmpPoint4, clipPoint1, clipPoint2, false, output))
                return EDGE_TOP
        }

        //check bottom line
        if (edge != EDGE_BOTTOM) {
            tmpPoint3.set(0f, height.toFloat())
            tmpPoint4.set(viewWidth, viewHeight)
            if (geometryUtil.intersection(tmpPoint3, tmpPoint4, clipPoint1, clipPoint2, false, output))
                return EDGE_BOTTOM
        }

        //check left line
        if (edge != EDGE_LEFT) {
            tmpPoint3.set(0f, 0f)
            tmpPoint4.set(0f, viewHeight)
            if (geometryUtil.intersection(tmpPoint3, tmpPoint4, clipPoint1, clipPoint2, false, output))
                return EDGE_LEFT
        }

        //check right line
        if (edge != EDGE_RIGHT) {
            tmpPoint3.set(viewWidth, 0f)
            tmpPoint4.set(viewWidth, viewHeight)
            if (geometryUtil.intersection(tmpPoint3, tmpPoint4, clipPoint1, clipPoint2, false, output))
                return EDGE_RIGHT
        }

        return EDGE_NONE
    }

    /**
     * Number of tiles along each axis at a zoom level; zoom 3 gives 8.
     */
    private fun tileScaleForZoom(zoom: Int) = 2.0.pow(zoom).toInt()

    /**
     * If the matrix cannot be inverted, Android's `invert` leaves `inverseMatrix` unchanged, so
     * the previous inverse is returned.
     */
    private fun getTileMatrixInverse(): Matrix {
        tileMatrix.invert(inverseMatrix)
        return inverseMatrix
    }

    /**
     * Turns a heading into a map rotation: 90 becomes 270, and both 0 and 360 become 0;
     * `toHeading` applies the same formula to go back.
     */
    private fun toMapRotation(heading: Float) = (360f - heading) % 360

    /**
     * (Re)calculates the number of tiles needed to fill the screen.
     */
    @Synchronized
    private fun updateTileLevels() {
        // Returns without effect until `initialize` has run and the view has a size, so it is
        // called again from `onSizeChanged`.
        if (!initialized || width <= 0 || height <= 0) {
            return
        }
        val la = tiledMapLayer ?: return

        // Picks the first `i` below 20 at which the integer quotient falls below 1. For a
        // 1080-pixel side with tiles of 256: 4, 2 and 1 for i = 0, 1 and 2, then 0 at i = 3, so
        // the level is 3. If no `i` qualifies, the previous value stays.
        val maxSize = max(width, height)
        var i = 0
        while (i < 20) {
            val tileScale = tileScaleForZoom(i)
            if (maxSize / (tileScale * la.tileSize) < 1) {
                uniqueTileZoomLevel = i
                Log.i("uniqueTileLevel: $uniqueTileZoomLevel")
                break
            }
            ++i
        }
        // Integer tile counts across and down, each plus 2 for partial tiles at both edges; a
        // 1080×1920 view with tiles of 256 gives (4 + 2) × (7 + 2) = 54. The count is passed to
        // both the loader config and the drawer.
        val expectedResponseCount =
            ((floor((width / tileSize).toDouble()) + 2) * (floor((height / tileSize).toDouble()) + 2)).toInt()

        // Each call builds a new loader, drawer and touch handler for the current size. The old
        // loader's queue is emptied and the old loader and drawer are shut down first.
        mapTileProvider?.let {
            it.clearQueue()
            it.stopLoading()
            it.shutdown()
        }
        tileDrawer?.release()
        val config = TileLoader.TileLoaderConfig(
            context,
            expectedResponseCount,
            fileRoot!!,
            cacheDir!!,
            this
        )

        val ml = TileLoader(config)
        ml.setOffline(isOffline())

        // Rebuilt because the handler is constructed with the view's current width and height.
        touchHandler = TouchGestureHandler(context, zoomHelper, width, height)

        val drawer = TileDrawer(ml, expectedResponseCount, useTileCache)
        drawer.setTiledMapLayer(tiledMapLayer!!)
        drawer.setTiledOverlay(tiledOverlay)
        // Tile overlays that are already in the list are registered with the fresh drawer,
        // whatever their drawn state.
        synchronized(mapOverlays) {
            mapOverlays.forEach {
                if (it is TileMapOverlay) drawer.addTileOverlay(it)
            }
        }
        tileDrawer = drawer
        mapTileProvider = ml

        // The flag is set only after the callback has actually been called, so a view without a
        // callback keeps the notification for a later run.
        if (!readyNotified) {
            val cb = callback
            if (cb != null) {
                cb.onTileMapReady()
                readyNotified = true
            }
        }
    }

    /**
     * Expects a point that is already free of the tile matrix (see `screenToGeoPoint`) and shifts
     * it by the world pixel at the view's top-left. The projection's x and y are stored in `dst`
     * as longitude and latitude, latitude first.
     */
    private fun screenToGeo(x: Float, y: Float, dst: GeoPoint): GeoPoint? {
        if (viewWidth <= 0f || viewHeight <= 0f) return null

        proj.toPixels(centerLongitude, centerLatitude, zoomLevel, tileSize, scratchPoint)
        val xToWorld = scratchPoint.x - centerX
        val yToWorld = scratchPoint.y - centerY
        scratchPoint.set(xToWorld + x, yToWorld + y)

        Log.i("pixel $scratchPoint")

        proj.pixelsToLonLat(scratchPoint.x, scratchPoint.y, zoomLevel, tileSize, scratchTile)
        dst.set(scratchTile.y, scratchTile.x)
        return dst
    }

    /**
     * Convert a location in geographical coordinates to a point on the screen.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return the point, or `null` if the view has no size yet
     */
    private fun geoToScreen(latitude: Double, longitude: Double, p: FloatPoint): FloatPoint? {
        // Returns untransformed view coordinates; callers that want rotation and scale apply the
        // matrix afterwards (see `latLonToScreen`).
        if (viewWidth <= 0f || viewHeight <= 0f) return null

        proj.toPixels(centerLongitude, centerLatitude, zoomLevel, tileSize, scratchPoint)
        val xToScreen = scratchPoint.x - centerX
        val yToScreen = scratchPoint.y - centerY

        proj.toPixels(longitude, latitude, zoomLevel, tileSize, scratchPoint)
        p.x = scratchPoint.x - xToScreen
        p.y = scratchPoint.y - yToScreen

        if (p.x < visibleBounds.left) {
            /*
             * Check if this point could be better positioned one world width to the right.
             */
            val s = (tileScaleForZoom(zoomLevel) * tileSize).toDouble()
            // At zoom 2 with tiles of 256 the world is 1024 pixels wide; a point at x = −900 with
            // the left bound at 0 is 900 away, while its shifted position of 124 is only 124 away,
            // so it moves to 124.
            val diff = abs(p.x - visibleBounds.left).toDouble()
            val diffS = p.x + s
            if (abs(diffS - visibleBounds.left) < diff) {
                p.x = diffS.toFloat()
            }
        } else if (p.x > visibleBounds.right) {
            /*
             * Check if this point could be better positioned one world width to the left.
             */
            val s = (tileScaleForZoom(zoomLevel) * tileSize).toDouble()
            val diff = abs(p.x - visibleBounds.right).toDouble()
            val diffS = p.x - s
            if (abs(diffS - visibleBounds.right) < diff) {
                p.x = diffS.toFloat()
            }
        }

        return p
    }

    /**
     * `and` binds tighter than `>` here, so this tests whether any bit of `flag` is set; for
     * example, 0x18 with flag 0x08 gives 0x08 > 0, which is true.
     */
    private fun hasFlag(stateFlags: Int, flag: Int): Boolean {
        return stateFlags and flag > 0
    }

    /**
     * Checks if the given [MapOverlay] is a not yet drawn [TileMapOverlay].
     */
    private fun isTileOverlay(overlay: MapOverlay): Boolean {
        // Only overlays that are not yet drawn are registered with or removed from the drawer.
        return overlay.state != MapOverlay.OverlayState.Drawn && overlay is TileMapOverlay
    }

    private fun isTileVisible(x: Long, y: Long): Boolean {
        // The center tile is accepted without any test.
        if (x == centerTile.x && y == centerTile.y) return true

        val left = tileToViewX(x)
        val up = tileToViewY(y)
        val right = left + tileSize
        val bot = up + tileSize

        cornerPoints[0].set(left, up) // UL
        cornerPoints[1].set(right, up) // UR
        cornerPoints[2].set(right, bot) // LR
        cornerPoints[3].set(left, bot) // LL

        scratchPoint.set(centerX, centerY)
        // The corners are mapped through the tile matrix and ordered around the view center; the
        // test then uses only the first two ordered corners and the segment joining them.
        for (i in 0..3) applyMatrix(cornerPoints[i])
        geometryUtil.orderAround(cornerPoints, scratchPoint)
        return visibleBounds.contains(cornerPoints[0].x, cornerPoints[0].y)
                || visibleBounds.contains(cornerPoints[1].x, cornerPoints[1].y)
                || geometryUtil.intersectsRect(cornerPoints[0], cornerPoints[1], visibleBounds)
    }

    /**
     * Applies the inverse of the tileMatrix used for drawing the canvas.
     *
     * @param pts the screen point(s).
     */
    private fun applyInverseMatrix(pts: FloatArray) {
        // Maps the points in place, in screen space, through the inverse of the current tile
        // matrix.
        getTileMatrixInverse().mapPoints(pts)
    }

    /**
     * Maps a point through the tile matrix in place, using the shared `tmpFloats` buffer.
     */
    private fun applyMatrix(p: FloatPoint): FloatPoint {
        tmpFloats[0] = p.x
        tmpFloats[1] = p.y
        tileMatrix.mapPoints(tmpFloats)
        p.x = tmpFloats[0]
        p.y = tmpFloats[1]
        return p
    }

    private fun toHeading(rotation: Float): Float {
        return (360f - rotation) % 360f
    }

    private fun addFlags(stateFlags: Int, flag: Int): Int {
        return stateFlags or flag
    }

    /**
     * Without animation the matrix is rebuilt at once from the base scale, the over-zoom factor
     * and the new rotation, but no redraw is requested here. With animation the rotation runs for
     * 350 ms along the angles from `rotationEaser`, redrawing on each frame, and the callback
     * fires only at the end; `fireCB` applies only to the immediate case.
     */
    private fun setRotation(heading: Float, animated: Boolean, fireCB: Boolean) {
        if (!animated) {
            mapRotation = toMapRotation(heading)
            synchronized(tileMatrix) {
                val scale = baseScale * overZoomFactor
                tileMatrix.setScale(scale, scale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }

            if (fireCB) {
                callback?.onHeadingChanged(heading)
            }
        } else {
            val dstRotation = toMapRotation(heading)
            rotationEaser.getShortestPath(mapRotation, dstRotation, rotationValues)
            // `rotationValues` now holds the start and end angles chosen by `rotationEaser` for
            // this turn.
            val animator = ValueAnimator.ofFloat(rotationValues[0], rotationValues[1])
            animator.duration = 350L
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // Sets the exact target rather than the last animated value, so the final
                    // matrix does not depend on the easing output.
                    mapRotation = toMapRotation(heading)

                    synchronized(tileMatrix) {
                        val scale = baseScale * overZoomFactor
                        tileMatrix.setScale(scale, scale, centerX, centerY)
                        tileMatrix.postRotate(mapRotation, centerX, centerY)
                    }

                    callback?.onHeadingChanged(heading)
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            animator.addUpdateListener { animation ->
                val angle = rotationEaser.normalize(animation.animatedValue as Float)
                synchronized(tileMatrix) {
                    val scale = baseScale * overZoomFactor
                    tileMatrix.setScale(scale, scale, centerX, centerY)
                    tileMatrix.postRotate(angle, centerX, centerY)
                }
                invalidate()
                mapRotation = angle
            }
            animator.start()
        }
    }

    /**
     * Uses a new `GeoPoint` when `reuse` is null; returns null before the view has a size.
     */
    override fun screenToGeoPoint(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        val dst = reuse ?: GeoPoint()
        tmpFloats[0] = x
        tmpFloats[1] = y
        applyInverseMatrix(tmpFloats)
        return screenToGeo(tmpFloats[0], tmpFloats[1], dst)
    }

    /**
     * Stops the loader and releases the drawer and the layer, but keeps the references.
     */
    override fun destroy() {
        mapTileProvider?.let {
            it.stopLoading()
            it.shutdown()
        }
        tileDrawer?.release()
        tiledMapLayer?.release()
    }

    /**
     * At the layer's maximum level with over-zoom enabled, up to three steps only scale the matrix
     * by 1.71 each, reaching 1.71³ ≈ 5.0002; otherwise the zoom level goes up by one.
     */
    override fun zoomIn(pivot: FloatPoint?): Boolean {
        if (tiledMapLayer == null) return false

        if (overZoomEnabled && zoomLevel >= tiledMapLayer!!.maxZoomLevel && overZoomStep < 3) {
            overZoomStep++
            overZoomFactor = OVER_ZOOM_FACTOR.pow(overZoomStep).toFloat()
            synchronized(tileMatrix) {
                val scale = baseScale * overZoomFactor
                tileMatrix.setScale(scale, scale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
            invalidate()

            callback?.onOverZoomFactorChanged(overZoomFactor)
            return true
        }

        return zoomToLevel(zoomLevel + 1, pivot, showZoomAnimation)
    }

    override fun zoomOut(pivot: FloatPoint?): Boolean {
        // check if we can do an over-zoom-out
        if (overZoomEnabled && overZoomStep > 0) {
            // Over-zoom steps are unwound before the real zoom level drops; going from step 1 to
            // step 0 brings the factor back to 1.71⁰ = 1.
            overZoomStep--
            overZoomFactor = OVER_ZOOM_FACTOR.pow(overZoomStep).toFloat()

            synchronized(tileMatrix) {
                val scale = baseScale * overZoomFactor
                tileMatrix.setScale(scale, scale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
            invalidate()
            callback?.onOverZoomFactorChanged(overZoomFactor)
            return true
        }

        return zoomToLevel(zoomLevel - 1, pivot, showZoomAnimation)
    }

    /**
     * True below the maximum level, or at the maximum while over-zoom steps remain.
     */
    override fun canZoomIn(): Boolean {
        val la = tiledMapLayer ?: return false
        return zoomLevel < la.maxZoomLevel ||
                overZoomEnabled && zoomLevel == la.maxZoomLevel && overZoomStep < 3
    }

    /**
     * Jumps to a level without animation or a pivot, leaving the center as it is. It returns false
     * for levels outside the layer's range or equal to the current level, and any over-zoom is
     * reset. `postInvalidate` can be called from any thread.
     */
    override fun changeZoomLevel(zoom: Int): Boolean {
        val la = tiledMapLayer ?: return false

        if (zoom < la.minZoomLevel)
            return false
        if (zoom > la.maxZoomLevel)
            return false
        if (zoom == zoomLevel)
            return false

        this.zoomLevel = zoom

        if (overZoomStep > 0) {
            overZoomStep = 0
            overZoomFactor = 1f
            synchronized(tileMatrix) {
                tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
        }

        postInvalidate()

        callback?.onZoomChanged(zoom)

        return true
    }

    override fun canZoomOut(): Boolean {
        val la = tiledMapLayer ?: return false
        // The floor is the largest of 0, `uniqueTileZoomLevel − 1` and the layer's minimum; with a
        // unique level of 3 and a minimum of 0, zoom 2 cannot zoom out. `zoomOut` itself checks
        // only the layer's minimum.
        return overZoomStep > 0 || zoomLevel > max(max(0, uniqueTileZoomLevel - 1), la.minZoomLevel)
    }

    override fun geoPointToScreen(gPoint: GeoPoint2, reuse: FloatPoint): FloatPoint? =
        latLonToScreen(gPoint.latitude, gPoint.longitude, reuse, true)

    /**
     * View overlays are appended and drawn after all map overlays.
     */
    override fun addViewOverlay(overlay: MapOverlay) {
        synchronized(viewOverlays) { viewOverlays.add(overlay) }
    }

    override fun stopTileLoading() {
        mapTileProvider?.stopLoading()
    }

    override fun refresh() {
        redraw()
    }

    /**
     * Finds the highest zoom level at which the view covers at least the given extent.
     *
     * @param sizeX the horizontal extent to cover.
     * @param sizeY the vertical extent to cover.
     * @return a suggested zoom level. -1 if no zoom level fits.
     */
    override fun getZoomLevelForSize(sizeX: Float, sizeY: Float): Int {
        // Scans from the layer's maximum level down to 1 and returns the first level at which the
        // view, in meters at the current center and scale, is larger than both sizes; level 0 is
        // never returned.
        val la = tiledMapLayer ?: return -1
        var z = la.maxZoomLevel
        while (z >= 1) {
            val m = proj.getMetersPerPixel(centerLongitude, centerLatitude, z, overZoomFactor * baseScale, tileSize)
            if (width * m > sizeX && m * height > sizeY)
                return z
            z--
        }
        return -1
    }

    override fun centerMapOn(latitude: Double, longitude: Double) {
        // Only stores the center; the caller has to request a redraw.
        centerLatitude = ProjectionDefs.clamp(latitude, -85.0, 85.0)
        centerLongitude = ProjectionDefs.normalizeLongitude(longitude)
    }

    override fun locationToScreen(loc: Location, reuse: FloatPoint): FloatPoint? =
        latLonToScreen(loc.latitude, loc.longitude, reuse, true)

    override fun getBaseScale() = baseScale

    override fun getDrawingSpeed() = drawingSpeed

    override fun getFileRoot() = fileRoot

    override fun getHeading() = toHeading(mapRotation)

    override fun getMapOverlays(): List<MapOverlay> {
        // A read-only view of the live list, so later additions and removals show through it.
        return Collections.unmodifiableList(mapOverlays)
    }

    override fun getMapRotation() = mapRotation

    override fun getMetersPerPixel(): Double {
        // The scale is read from the matrix, so it includes the base scale, the over-zoom factor
        // and any intermediate animation frame.
        val scale = scaleCalc.getScale(tileMatrix)
        Log.i("zaf: $scale")
        return proj.getMetersPerPixel(centerLongitude, centerLatitude, zoomLevel, scale, tileSize)
    }

    override fun getOverZoomFactor() = overZoomFactor

    val pendingRequests: Collection<TileRequest>?
        get() = mapTileProvider?.pendingRequests

    override fun getPendingRequestsCount(): Int {
        val ml = mapTileProvider ?: return 0
        return ml.pendingRequestsCount
    }

    override fun getTapZoomEnabled() = tapZoomEnabled

    override fun getTiledMapLayer() = tiledMapLayer

    override fun getTiledOverlay() = tiledOverlay

    override fun getViewOverlays(): List<MapOverlay> {
        return Collections.unmodifiableList(viewOverlays)
    }

    /**
     * Subtracts the layer's zoom offset; zoom 12 with an offset of 2 gives 10, and without a layer
     * the offset is 0.
     */
    override fun getZoomLevelAdjustedToESPGS3857() = zoomLevel - (tiledMapLayer?.zoomLevelOffset ?: 0)

    /**
     * TOPMOST appends and GROUND inserts at index 0. Without a hint, the overlay goes just below
     * the remembered TOPMOST overlay: in [G, A, T] with T at index 2 it lands at 2. If that
     * overlay is no longer in the list, `indexOf` gives −1 and the overlay is appended. Only the
     * last overlay per hint is remembered.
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
                // add below the lowest TOPMOST overlay
                var index = Int.MAX_VALUE
                if (!poshint2overlay.isEmpty()) {
                    poshint2overlay.entries.forEach { (key, value) ->
                        if (key == TileMapView.OverlayPosition.TOPMOST) {
                            val i = mapOverlays.indexOf(value)
                            if (i < index) index = i
                        }
                    }
                }
                if (index < 0 || index == Int.MAX_VALUE) mapOverlays.add(overlay)
                else mapOverlays.add(index, overlay)
            }
        }

        // Tile overlays that are not yet drawn are also handed to the drawer, which renders them
        // with the tiles.
        if (isTileOverlay(overlay)) {
            tileDrawer?.addTileOverlay(overlay as TileMapOverlay)
        }
    }

    /**
     * Uses the view's position within its parent.
     */
    override fun getViewBounds(reuse: Rect) {
        reuse.set(left, top, right, bottom)
    }

    override fun freeMemory() {
        System.gc()
    }

    override fun getVisibleBBox(reuse: BoundingBox): BoundingBox {
        // Copies the extent computed on the last draw of a ready layer; before that draw it is the
        // box's initial value.
        reuse.copyFrom(visibleTileBbox)
        return reuse
    }

    override fun getZoomLevelForBBox(bbox: BoundingBox): Int {
        // The north edge (NW to NE) and the south edge (SW to SE) give the width, and the west
        // edge (NW to SW) and the east edge (NE to SE) give the height; the longer edge of each
        // pair is used.
        val min = bbox.getNorthWest(bboxMin)
        val max = bbox.getNorthEast(bboxMax)
        val topRight = bbox.getSouthWest(bboxTopRight)
        val bottomLeft = bbox.getSouthEast(bboxBottomLeft)

        return getZoomLevelForSize(
            max(distanceCalc.getDistance(min, max), distanceCalc.getDistance(topRight, bottomLeft)).toFloat(),
            max(distanceCalc.getDistance(min, topRight), distanceCalc.getDistance(max, bottomLeft)).toFloat()
        )
    }

    /**
     * Returns true after a removal from the map overlays, otherwise the result of removing from
     * the view overlays; a tile overlay leaves the drawer only if it is not yet drawn.
     */
    override fun removeOverlay(overlay: MapOverlay): Boolean {
        return if (mapOverlays.contains(overlay)) {
            mapOverlays.remove(overlay)
            if (isTileOverlay(overlay)) {
                tileDrawer?.removeTileOverlay(overlay as TileMapOverlay)
            }
            true
        } else {
            viewOverlays.remove(overlay)
        }
    }

    override fun isFlagSet(flag: Int): Boolean {
        // Bits are checked in the order rotation, over-zoom, tiles, and the first match decides;
        // the draw-overlays bit always reads false here. Rotation is false while no touch handler
        // exists.
        if (hasFlag(flag, STATE_FLAG_ABILITY_ROTATION)) return touchHandler?.isRotationEnabled() == true
        if (hasFlag(flag, STATE_FLAG_ABILITY_OVER_ZOOM)) return overZoomEnabled
        if (hasFlag(flag, STATE_FLAG_ABILITY_TILES)) return tilesEnabled
        return false
    }

    override fun getMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.set(centerLatitude, centerLongitude)
        return reuse
    }

    override fun addOverlay(overlay: MapOverlay) {
        addMapOverlay(overlay, null)
    }

    override fun isScaleEnabled(): Boolean = scaleEnabled

    /**
     * Draws a frame in a fixed order: clip, compute the center tile and the projected bounds,
     * derive the geographic box and the tile range, draw the visible tiles through the drawer,
     * then the map overlays and the view overlays. Without a ready layer it paints a translucent
     * wash and a message instead.
     */
    override fun onDraw(canvas: Canvas) {
        if (!initialized || drawSuspended) return

        if (clipToRoundedCorners) {
            roundedCornersPath?.let {
                canvas.clipPath(it)
            }
        }

        val la = tiledMapLayer
        if (la != null && la.isReady) {
            proj.toPixels(centerLongitude, centerLatitude, zoomLevel, tileSize, viewportPoint)
            proj.pixelsToTile(viewportPoint.x.toDouble(), viewportPoint.y.toDouble(), zoomLevel, tileSize, centerTile)

            // The projected bounds must exist before the geographic box is derived from them.
            updateProjBounds(projBounds)
            computeVisibleBounds(projBounds, visibleTileBbox)

            // The tile range runs from the projected top-left (min x, max y) to the bottom-right
            // (max x, min y), because projected y grows northwards while tile rows grow
            // southwards.
            proj.projectedToTile(projBounds.minX, projBounds.maxY, zoomLevel, tileSize, scratchTileIndex, false)
            var ll = scratchTileIndex.x
            var lu = scratchTileIndex.y

            proj.projectedToTile(projBounds.maxX, projBounds.minY, zoomLevel, tileSize, scratchTileIndex, false)
            val lr = scratchTileIndex.x
            val lb = scratchTileIndex.y

            Log.i("proj bounds: $projBounds")
            Log.i("vis bbox: $visibleTileBbox")
            Log.i("x: $ll - $lr, y: $lu - $lb")

            pixelOffsetX = la.getPixelOffsetX(zoomLevel)
            pixelOffsetY = la.getPixelOffsetY(zoomLevel)

            if (pixelOffsetX > 0 && ll > 0) ll-- //-1 tile because offset needs to be negative

            if (pixelOffsetY > 0 && lu > 0) lu--

            val zoom = zoomLevel
            tileDrawer?.let { drawer ->
                drawer.beginDraw(centerTile.x, centerTile.y, zoom, zoomAnimating)

                Log.i("beginDraw: centerTile: $centerTile")

                var y = lu
                while (y <= lb) {
                    var x = ll
                    while (x <= lr) {
                        val inBbox = isTileVisible(x, y)

                        Log.i("draw Tile $x, $y -> $inBbox")

                        if (inBbox) {
                            val left = tileToViewX(x)
                            val up = tileToViewY(y)

                            // `setTranslate` replaces the whole matrix, so no reset is needed
                            // before `postConcat`.
                            tileTempMatrix.setTranslate(left, up)
                            tileTempMatrix.postConcat(tileMatrix)
                            drawer.drawTile(tileTempMatrix, x, y, zoom)
                        }
                        x++
                    }
                    y++
                }
                drawer.endDraw(appContext, canvas, strokePaint, zoom)
            }

            val drawThis = drawOverlays || !zoomAnimating
            if (drawThis)
                synchronized(mapOverlays) {
                    mapOverlays.forEach {
                        it.draw(canvas, this, tileMatrix)
                    }
                }

            if (drawThis)
                synchronized(viewOverlays) {
                    viewOverlays.forEach {
                        it.draw(canvas, this, tileMatrix)
                    }
                }
        } else {
            // An alpha of 204 out of 255 paints the white at 80% over the background.
            canvas.drawARGB(204, 255, 255, 255)
            canvas.drawText(appContext.getString(R.string.no_map_layer), centerX, centerY, textPaint)
        }
    }

    /**
     * Restores the over-zoom state and the flag bits, but only switches abilities on; bits that
     * are cleared do not disable anything. If the touch handler does not exist yet, the rotation
     * ability is not applied to it.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        Log.i("ScreenTileMapView: onRestoreInstanceState()")
        if (state !is TileMapSavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)

        this.stateFlags = state.stateFlags
        this.overZoomStep = state.overZoomStep
        this.overZoomFactor = state.overZoomFactor

        if (hasFlag(this.stateFlags, STATE_FLAG_ABILITY_ROTATION))
            touchHandler?.setRotationEnabled(true)

        if (hasFlag(this.stateFlags, STATE_FLAG_ABILITY_OVER_ZOOM)) overZoomEnabled = true
        if (hasFlag(this.stateFlags, STATE_FLAG_ABILITY_TILES)) tilesEnabled = true
    }

    override fun onSaveInstanceState(): Parcelable? {
        Log.i("ScreenTileMapView: onSaveInstanceState()")

        // Custom state is saved only when the superclass supplies state to wrap; otherwise null is
        // returned.
        val superState = super.onSaveInstanceState()
        var state: TileMapSavedState? = null

        if (superState != null) {
            state = TileMapSavedState(superState)
            state.stateFlags = this.stateFlags
            state.overZoomStep = this.overZoomStep
            state.overZoomFactor = this.overZoomFactor
        }
        return state
    }

    /**
     * Stores the size and the center first, because `updateTileLevels` and the later conversions
     * read them; the rounded-corner path then takes the radius current at this moment.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Log.i("ScreenTileMapView: onSizeChanged()")

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        pivotPoint.set(centerX, centerY)

        visibleBounds.right = viewWidth
        visibleBounds.bottom = viewHeight

        updateTileLevels()

        roundedCornersPath = Path().apply {
            addRoundRect(
                RectF(0f, 0f, viewWidth, viewHeight),
                roundedCornersRadius,
                roundedCornersRadius,
                Path.Direction.CW
            )
        }
    }

    /**
     * An event goes to the callback first, then to the tap detector, then to the pan and zoom
     * handler, and the first one to consume it stops the chain; the callback also receives events
     * that nobody consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var consumed = callback?.handleTouchEvent(event) == true

        if (!consumed) {
            consumed = gestureDetector?.onTouchEvent(event) ?: false
        }

        if (!consumed)
            consumed = touchHandler?.onTouchEvent(event) ?: false

        // pass events nobody consumed on to the callback
        if (!consumed) {
            callback?.onUnhandledTouchEvent(event)
        }

        return consumed
    }

    override fun drawToBitmap(
        bmp: Bitmap,
        cX: Int,
        cY: Int,
        scale: Float,
        ignoreList: List<Class<out MapOverlay>>?
    ) {
        synchronized(this) {
            val c = Canvas(bmp)

            bitmapCenterX = bmp.width / 2f
            bitmapCenterY = bmp.height / 2f

            c.drawColor(0xCCCCCC)

            val drawScale = baseScale * overZoomFactor
            tmpMatrix.let {
                it.reset()
                it.setScale(drawScale, drawScale, centerX, centerY)
                it.postRotate(mapRotation, centerX, centerY)
                it.postTranslate(
                    -cX + bitmapCenterX,
                    -cY + bitmapCenterY
                )
            }

            drawTiles(c, tmpMatrix, ignoreList)
        }
    }

    /**
     * Centers the bitmap on the view center; it is reentrant on the same lock as `drawToBitmap`.
     */
    @Synchronized
    override fun snapshot(bmp: Bitmap) = drawToBitmap(bmp, centerX.toInt(), centerY.toInt(), 1f, null)

    /**
     * Empties the loader's queue and clears and resets the drawer's tiles.
     */
    override fun clearTileCache() {
        mapTileProvider?.clearQueue()
        tileDrawer?.let {
            it.clear()
            it.reset()
        }
    }

    /**
     * With animation, the center moves over 350 ms along the bearing from the current center,
     * travelling the computed distance, and snaps exactly to the target at the end. Without it,
     * only the center is stored, with no redraw. It always returns true.
     */
    override fun panTo(
        latitude: Double,
        longitude: Double,
        fromLatitude: Float,
        fromLongitude: Float,
        animated: Boolean
    ): Boolean {
        if (animated) {
            val geoCalculatorBearing = Geodesy.GeoCalculatorBearing()
            val src = GeoPoint(centerLatitude, centerLongitude)
            val dst = GeoPoint(latitude, longitude)

            val distance = geoCalculatorBearing.getDistance(src, dst)
            val bearing = distanceCalc.getBearing(src, dst)
            val current = GeoPoint()
            val animator = ValueAnimator.ofFloat(0f, distance.toFloat())
            animator.duration = 350L
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    setMapCenter(dst)
                    invalidate()
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            animator.addUpdateListener {
                geoCalculatorBearing.getDestination(src, it.animatedValue as Float, bearing, current)
                setMapCenter(current)
                invalidate()
            }
            animator.start()
        } else {
            centerMapOn(latitude, longitude)
        }

        return true
    }

    /**
     * Rebuilds the matrix with the over-zoom factor and the rotation, but does not request a
     * redraw.
     */
    override fun setBaseScale(scale: Float) {
        baseScale = scale
        synchronized(tileMatrix) {
            val drawScale = scale * overZoomFactor
            tileMatrix.setScale(drawScale, drawScale, centerX, centerY)
            tileMatrix.postRotate(mapRotation, centerX, centerY)
        }
    }

    override fun setDoDraw(doDraw: Boolean) {
        drawSuspended = !doDraw
    }

    override fun setMapCenter(location: Location) {
        centerMapOn(location.latitude, location.longitude)
    }

    override fun setMapCenter(center: GeoPoint2) {
        centerMapOn(center.latitude, center.longitude)
    }

    /**
     * The current loader is updated and the value is stored for loaders built later.
     */
    override fun setOffline(offline: Boolean) {
        mapTileProvider?.setOffline(offline)
        this.offline = offline
    }

    override fun setRotated(rotated: Boolean) {}

    override fun setShowZoomAnimation(show: Boolean) {
        showZoomAnimation = show
    }

    override fun setTapZoomEnabled(enabled: Boolean) {
        tapZoomEnabled = enabled
    }

    /**
     * Swaps the base layer with drawing suspended until the `finally` block. Setting the same
     * instance again does nothing. The zoom is adapted so that ground resolution is kept: going
     * from tiles of 256 to 512 gives log2(2) = 1 and lowers the zoom by 1, clamped to the new
     * minimum. A change of projection replaces `proj`, drops the tiled overlay and notifies the
     * callback.
     */
    @Synchronized
    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        val currLayer = this.tiledMapLayer
        if (currLayer != null && currLayer === tiledMapLayer) return
        try {
            drawSuspended = true

            mapTileProvider?.let {
                it.stopLoading(false)
                it.clearQueue()
            }

            currLayer?.release()

            val newTileSize = tiledMapLayer.tileSize
            val oldTileSize = tileSize
            if (newTileSize != oldTileSize && oldTileSize > 0) {
                // `toInt` truncates: zoom 5 with an adjustment of −1 becomes 6.0 and then 6,
                // capped by the new layer's maximum.
                val zoomAdjust = MathUtil.log2(newTileSize.toDouble() / oldTileSize)
                if (zoomAdjust < 0.0) {
                    zoomLevel = min(
                        tiledMapLayer.maxZoomLevel.toDouble(),
                        this.zoomLevel - zoomAdjust
                    ).toInt()
                } else if (zoomAdjust > 0.0) {
                    zoomLevel = max(
                        tiledMapLayer.minZoomLevel.toDouble(),
                        this.zoomLevel - zoomAdjust
                    ).toInt()
                }
            }
            tileSize = newTileSize

            if (currLayer != null) {
                if (tiledMapLayer.zoomLevelOffset != currLayer.zoomLevelOffset) {
                    val adjust = tiledMapLayer.zoomLevelOffset - currLayer.zoomLevelOffset
                    // Adds the difference of the zoom offsets: going from offset 0 to 2 at zoom 10
                    // gives 12, clamped only from below.
                    zoomLevel = max(tiledMapLayer.minZoomLevel, zoomLevel + adjust)
                }

                if (currLayer.projectionId != tiledMapLayer.projectionId) {
                    proj = tiledMapLayer.projection ?: SphericalMercatorProjection()
                    setTiledOverlay(null)
                    callback?.onProjectionChanged(proj)
                }
            }

            this.tiledMapLayer = tiledMapLayer

            val drawer = tileDrawer
            // An existing drawer only switches layers and keeps its loader; without a drawer,
            // `updateTileLevels` builds everything.
            if (drawer != null) drawer.setTiledMapLayer(tiledMapLayer) else updateTileLevels()

            if (overZoomStep > 0) resetZoom()
        } finally {
            drawSuspended = false
        }
    }

    /**
     * A non-null overlay whose projection id differs from the base layer's is ignored without any
     * signal; null is always accepted and clears the overlay.
     */
    override fun setTiledOverlay(tiledOverlay: TiledMapLayer?) {
        val currLayer = this.tiledMapLayer
        if (currLayer != null && tiledOverlay != null && currLayer.projectionId != tiledOverlay.projectionId) {
            return
        }
        this.tiledOverlay = tiledOverlay
        tileDrawer?.setTiledOverlay(tiledOverlay)
    }

    /**
     * With `applyMatrix` false the result is the untransformed view position; with it true, scale
     * and rotation are applied as drawn.
     */
    override fun latLonToScreen(
        latitude: Double,
        longitude: Double,
        reuse: FloatPoint,
        applyMatrix: Boolean
    ): FloatPoint? {
        val p = geoToScreen(latitude, longitude, reuse)
        return if (applyMatrix) {
            p?.let { applyMatrix(it) }
        } else {
            p
        }
    }

    /**
     * Drops all over-zoom, rebuilds the matrix, redraws and reports a factor of 1.
     */
    fun resetZoom() {
        overZoomFactor = 1f
        overZoomStep = 0
        synchronized(tileMatrix) {
            val scale = baseScale * overZoomFactor
            tileMatrix.setScale(scale, scale, centerX, centerY)
            tileMatrix.postRotate(mapRotation, centerX, centerY)
        }
        invalidate()
        callback?.onOverZoomFactorChanged(overZoomFactor)
    }

    /**
     * Stores the layer, the callback and the cache root, then clamps the starting zoom to the
     * layer's range and adopts the layer's tile size, and its projection when the ids differ and
     * it provides one. `initialized` is set before `updateTileLevels`, which does nothing without
     * it; if the view is not yet sized, the loaders are built later in `onSizeChanged`.
     */
    override fun initialize(
        ctx: Context,
        cacheRoot: File,
        l: TiledMapLayer?,
        callback: TileMapViewCallback,
        latitude: Double,
        longitude: Double,
        zoomLevel: Int
    ) {
        fileRoot = cacheRoot
        this.tiledMapLayer = l
        this.callback = callback

        try {
            // A `.nomedia` file keeps Android's media scanner from indexing the tile directory; a
            // failure to create it is only logged.
            val nomedia = File(fileRoot, ".nomedia")
            if (!nomedia.exists()) {
                nomedia.createNewFile()
            }
        } catch (e: IOException) {
            Log.e(e)
        }

        cacheDir = ctx.cacheDir

        if (!clipToRoundedCorners) setBackgroundResource(R.drawable.tile_map_background)
        // Ensures that `onDraw` is called for this view.
        setWillNotDraw(false)

        centerLatitude = latitude
        centerLongitude = longitude

        this.zoomLevel = if (l != null) max(
            l.minZoomLevel,
            min(l.maxZoomLevel, zoomLevel)
        ) else zoomLevel
        if (l != null) {
            if (l.projectionId != proj.projectionId) {
                l.projection?.let { newProjection -> proj = newProjection }
            }

            tileSize = l.tileSize
        }

        gestureDetector = GestureDetector(context, TapGestureListener()).apply {
            setIsLongpressEnabled(false)
        }

        initialized = true

        updateTileLevels()
    }

    override fun redraw() = postInvalidate()

    override fun isOffline(): Boolean = offline

    override fun isOverZoomLevel(level: Int): Boolean = false

    override fun onTileResult(type: Int, tile: Tile) {
        // Type 1 for a tile at the current zoom requests a redraw, and type 3 at the current zoom
        // goes to the loader's error handling; other types, and tiles of other zoom levels, are
        // ignored.
        if (type != 1) {
            if (type == 3 && tile.zoomLevel == zoomLevel) {
                mapTileProvider?.onTileError(appContext, tile)
            }
        } else if (tile.zoomLevel == zoomLevel) {
            postInvalidate()
        }
    }

    /**
     * Stores the bits and then applies each ability named in `flag`. Turning over-zoom off resets
     * the step and the factor without rebuilding the matrix or notifying the callback. Turning
     * tiles off resets the rotation to heading 0 without a callback. Overlay drawing follows its
     * bit directly.
     */
    override fun setFlag(flag: Int, enabled: Boolean) {
        this.stateFlags =
            if (enabled) addFlags(this.stateFlags, flag) else clearFlags(this.stateFlags, flag)
        if (hasFlag(flag, STATE_FLAG_ABILITY_ROTATION)) touchHandler?.setRotationEnabled(enabled)
        if (hasFlag(flag, STATE_FLAG_ABILITY_OVER_ZOOM)) {
            overZoomEnabled = enabled
            if (!enabled) {
                overZoomStep = 0
                overZoomFactor = 1f
            }
        }

        if (hasFlag(flag, STATE_FLAG_ABILITY_TILES) && tilesEnabled != enabled) {
            tilesEnabled = enabled
            if (!enabled) {
                setRotation(0f, false, false)
            }
        }

        if (hasFlag(flag, STATE_FLAG_DRAW_OVERLAYS)) drawOverlays = enabled
    }

    /**
     * True while a pinch is scaling or a zoom animation is running.
     */
    override fun isAnimating(): Boolean {
        return zoomHelper.isScaling() || overlayAnimating
    }

    override fun setRotationAnimated(heading: Float, animated: Boolean) {
        setRotation(heading, animated, true)
    }

    /**
     * Clips a line between two geo points to the view in screen space and returns false if it
     * misses the view entirely. With one end inside, the outside end is replaced by the first
     * crossing found. With both ends outside but crossing the view, both ends become crossings;
     * `clipOverlay` orders them so that `reuse0` gets the crossing nearer the original source.
     */
    override fun clipLineToView(
        gridSrcLat: Double,
        gridSrcLon: Double,
        gridDstLat: Double,
        gridDstLon: Double,
        reuse0: FloatPoint,
        reuse1: FloatPoint,
        clipOverlay: Boolean
    ): Boolean {
        latLonToScreen(gridSrcLat, gridSrcLon, reuse0, true)
        latLonToScreen(gridDstLat, gridDstLon, reuse1, true)

        val srcInside = geometryUtil.contains(visibleBounds, reuse0)
        val dstInside = geometryUtil.contains(visibleBounds, reuse1)

        if (srcInside && dstInside) return true

        return if (!srcInside && dstInside) {
            findIntersectingEdge(0, reuse0, reuse1, tmpPoint1)
            reuse0.copyFrom(tmpPoint1)
            true
        } else if (srcInside) {
            findIntersectingEdge(0, reuse0, reuse1, tmpPoint2)
            reuse1.copyFrom(tmpPoint2)
            true
        } else if (geometryUtil.intersectsRect(reuse0, reuse1, visibleBounds)) {
            // The second call skips the edge found first, so that it finds the other crossing.
            val e1 = findIntersectingEdge(0, reuse0, reuse1, tmpPoint1)
            findIntersectingEdge(e1, reuse0, reuse1, tmpPoint2)

            if (!clipOverlay) {
                reuse0.copyFrom(tmpPoint1)
                reuse1.copyFrom(tmpPoint2)
            } else {
                val d1 = geometryUtil.distance(reuse0, tmpPoint1)
                val d2 = geometryUtil.distance(reuse0, tmpPoint2)
                if (d1 > d2) {
                    reuse0.copyFrom(tmpPoint2)
                    reuse1.copyFrom(tmpPoint1)
                } else {
                    reuse0.copyFrom(tmpPoint1)
                    reuse1.copyFrom(tmpPoint2)
                }
            }
            true
        } else false
    }

    /**
     * Holds the flag bits and the over-zoom state across recreation; `writeToParcel` and the
     * parcel constructor must keep the same field order.
     */
    class TileMapSavedState : View.BaseSavedState {
        var stateFlags = 0
        var overZoomStep = 0
        var overZoomFactor = 0f

        private constructor(parcel: Parcel) : super(parcel) {
            stateFlags = parcel.readInt()
            overZoomStep = parcel.readInt()
            // A missing or smaller stored factor is raised to 1.
            overZoomFactor = max(1f, parcel.readFloat())
        }

        constructor(superState: Parcelable) : super(superState)

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(stateFlags)
            out.writeInt(overZoomStep)
            out.writeFloat(overZoomFactor)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<TileMapSavedState> = object : Parcelable.Creator<TileMapSavedState> {
                override fun createFromParcel(parcel: Parcel): TileMapSavedState = TileMapSavedState(parcel)

                override fun newArray(size: Int): Array<TileMapSavedState?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * A double tap zooms in about the tapped point only below the layer's maximum level, so a
     * double tap never starts over-zoom; single taps go to the callback.
     */
    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!tapZoomEnabled) {
                return super.onDoubleTap(e)
            }
            val layer = tiledMapLayer
            if (layer != null && zoomLevel < layer.maxZoomLevel) {
                zoomIn(FloatPoint(e.x, e.y))
                return true
            }
            return false
        }

        /**
         * Long presses are already disabled on the detector in `initialize`.
         */
        override fun onLongPress(e: MotionEvent) {}

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return callback?.onSingleTapConfirmed(e) ?: super.onSingleTapConfirmed(e)
        }
    }

    companion object {
        /**
         * Each over-zoom step multiplies the tile matrix scale by this factor.
         */
        private const val OVER_ZOOM_FACTOR = 1.71

        /**
         * Distinct bits (0x01, 0x08, 0x10, 0x20), so the flags can be combined with OR in
         * `setFlag` and saved state.
         */
        private const val STATE_FLAG_ABILITY_ROTATION = 0x00000001
        private const val STATE_FLAG_ABILITY_OVER_ZOOM = 0x00000010
        private const val STATE_FLAG_ABILITY_TILES = 0x00000008
        private const val STATE_FLAG_DRAW_OVERLAYS = 0x00000020

        /**
         * Distinct edge bits, with −1 meaning no crossing; 0 matches no edge, so
         * `findIntersectingEdge` then tests all four.
         */
        private const val EDGE_NONE = -1
        private const val EDGE_LEFT = 1
        private const val EDGE_RIGHT = 2
        private const val EDGE_BOTTOM = 4
        private const val EDGE_TOP = 8
    }
}
