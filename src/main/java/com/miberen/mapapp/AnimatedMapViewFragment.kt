/*
 * Fragment that shows a tile map, configures it from its arguments, and plays a short zoom
 * animation when the map becomes ready. onCreate reads the layer id, zoom range and start position
 * or waypoint from the arguments. onCreateView builds the map view and its route, debug-path and
 * waypoint overlays. The map later calls onReady, which finishes setup. Requests made before
 * onReady, such as highlighting a box, are held by runWhenMapReady in pendingAction and applied in
 * onReady. The mapInitialized flag decides whether later requests and labels take effect at once
 * or wait for onReady.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.model.GeoPoint
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.overlay.BoundingBoxOverlay
import com.miberen.mapapp.overlay.PathOverlay
import com.miberen.mapapp.overlay.WayPointOverlay2
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.GeoUtils
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Basic fragment to show a map.
 */
class AnimatedMapViewFragment : Fragment(), TileMapViewCallback {

    /**
     * Assigned in onCreateView, so public callers must not touch it before the view exists.
     */
    lateinit var mapView: ScreenTileMapView

    private lateinit var favButton: FloatingActionButton
    private lateinit var mapLabelViewGroup: ViewGroup

    private lateinit var mapLabelTextView: TextView
    /**
     * Set from the "startPos" or "startWp" argument; onReady only adds the waypoint and runs the
     * zoom animation when this is non-null.
     */
    private var startPosition: AGeoPoint? = null
    private var startWaypoint: WayPoint? = null
    /**
     * The first value is where the intro zoom animation starts and the second where it ends;
     * onReady clamps both to the layer's zoom range.
     */
    private var zoomStart = 8.0
    private var zoomEnd = 12.0

    /**
     * -1 means no layer was passed in, and onCreateView then falls back to the "map.layer.id"
     * preference.
     */
    private var layerId = -1L
    private val recentPositions = arrayListOf<AGeoPoint>()

    private var mapLabel: CharSequence? = null
    private var mapInitialized = false
    /**
     * Holds the request made before the map was ready; onReady applies it.
     */
    private var pendingAction: TileMapPreviewFragment.MapAction? = null

    private val textLabelsMap = HashMap<String, String>()

    /**
     * Created by the first MapViewBoundsCallback and reused by later ones, so only one box overlay
     * is added to the map.
     */
    private var bboxOverlay: BoundingBoxOverlay? = null
    private lateinit var waypointOverlay: WayPointOverlay2
    private lateinit var routeOverlay: RouteOverlay2

    lateinit var routeDebugOverlay: PathOverlay

    override fun onScale(factor: Float) {
    }

    override fun onScaleEnd(factor: Float) {
    }

    override fun onZoomChanged(zoom: Int) {}

    /**
     * Only one deferred action is kept. A second call before the map is ready replaces the first.
     * The stored action runs in onReady.
     */
    private fun runWhenMapReady(action: TileMapPreviewFragment.MapAction) {
        if (mapInitialized) {
            action.apply(mapView)
        } else {
            pendingAction = action
        }
    }

    override fun onTouchStart(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEnd(event: MotionEvent) {}

    override fun onLongPress(e: MotionEvent) = false

    override fun onLongPress(x: Float, y: Float) {}

    /**
     * Applies a bounding box to the map: it can zoom so the box fits, center the map on it, and
     * draw it as an overlay. The zoom goes one level below the level that fits the bounds, so the
     * whole box shows with a margin; if the bounds fit at level 10, the map is set to 9. Only the
     * first call creates the overlay and sets its mask mode and color; later calls just move the
     * existing overlay with setBox.
     */
    class MapViewBoundsCallback(
        private val zoomToBounds: Boolean,
        private val bbox: BBox,
        private val center: Boolean,
        private val fragment: AnimatedMapViewFragment,
        private val maskEnabled: Boolean,
        private val maskColor: Int
    ) : TileMapPreviewFragment.MapAction {

        override fun apply(mapView: MapView) {
            if (zoomToBounds) {
                mapView.setZoomLevel(mapView.getZoomLevelForBounds(bbox) - 1)
            }
            if (center) {
                mapView.setMapCenter(bbox.getCenter(AGeoPoint()))
            }
            if (fragment.bboxOverlay == null) {
                val overlay = BoundingBoxOverlay(fragment.activity!!, bbox)
                if (maskEnabled) {
                    overlay.setMode(BoundingBoxOverlay.DrawMode.MASK)
                    overlay.setMaskColor(maskColor)
                }
                mapView.addOverlay(overlay)
                fragment.bboxOverlay = overlay
            } else {
                fragment.bboxOverlay?.setBox(bbox)
            }
            mapView.requestRedraw()
        }
    }

    override fun onHeadingChanged(rotation: Float) {}

    interface FavButtonListener {
        fun onFavClicked()
    }

    /**
     * Notify potential listeners about the click.
     */
    private fun notifyFavClicked(v: View) {
        activity?.let { activity ->
            (activity as? FavButtonListener)?.onFavClicked()
        }
    }

    /**
     * Null, empty or whitespace-only text hides the whole label container instead of showing an
     * empty label.
     */
    private fun showMapLabel(text: CharSequence?) {
        if (text.isNullOrBlank()) {
            mapLabelViewGroup.visibility = View.GONE
        } else {
            mapLabelTextView.text = text
            mapLabelViewGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Before onReady the label is only stored; onCreateView shows a stored non-blank label when
     * the view is built.
     */
    fun setMapLabel(label: CharSequence?) {
        mapLabel = label
        if (mapInitialized) {
            showMapLabel(label)
        }
    }

    private fun applyBoundsAction(bbox: BBox, enableBboxOverlay: Boolean, maskColor: Int, zoomToBounds: Boolean, center: Boolean) {
        runWhenMapReady(MapViewBoundsCallback(zoomToBounds, bbox, center, this, enableBboxOverlay, maskColor))
    }

    fun highlightBbox(bbox: BBox) {
        // Draws the box as a masked overlay with a fixed mask color, without changing zoom or
        // center.
        applyBoundsAction(bbox, true, Color.parseColor("#66000000"), false, false)
    }

    /**
     * Does nothing if loadRoutes returns no bounds. The target zoom is the level found for a
     * 320×320 area with 256-pixel tiles, plus one, and never below 12. The map zooms from one
     * level below the target up to it, while panning from the box's north-west corner to its
     * center. For example, if findZoomLevel returns 9, then 9 + 1 = 10, which is raised to 12, so
     * the animation runs from 11 to 12.
     */
    fun zoomToRoute(routeId: Long) {
        routeOverlay.loadRoutes(longArrayOf(routeId))?.also { bbox ->
            val zoomMin = 12
            val wh = 320
            val anim = MapAnimation()
            val zoomTarget = max(zoomMin, GeoUtils.findZoomLevel(bbox, wh, wh, 1f, mapView.tileCache.maxZoomLevel, 256) + 1).toDouble()
            anim.animations().add(ZoomAnimation(1500, zoomTarget - 1, zoomTarget))

            val pTopLeft = bbox.getNorthWest(AGeoPoint())
            val pCenter = bbox.getCenter(AGeoPoint())
            anim.animations().add(MapCenterAnimation(1500, pTopLeft, pCenter))
            mapView.startAnimation(anim)
        }
    }

    /**
     * Set zoom level and scale. No overflow handling!
     */
    fun setZoomAndScale(zoom: Int, scale: Float, animate: Boolean = false) {
        val mapLayer = mapView.tileCache ?: return

        // A zoom outside the layer's range is ignored completely, and the scale is not applied
        // either.
        if (zoom < mapLayer.minZoomLevel || zoom > mapLayer.maxZoomLevel) {
            return
        }

        mapView.setBaseScale(scale)
        mapView.setZoomLevel(zoom)
    }

    /**
     * Pans from the current center to the segment's bounding-box center, and zooms to the level
     * that fits a 320×320 area, with 11 as the lowest. The zoom step is skipped when the map is
     * already at that level; for example, if the fitted zoom is 13 and the map is at 13, the map
     * only pans. The segment is also drawn in red on the debug overlay.
     */
    fun showSegment(segment: ArrayList<GeoPoint>) {
        val bboxReducedTrk = BBox.boundsOf(segment)
        val bboxCenter = bboxReducedTrk.getCenter(AGeoPoint())

        val anim = MapAnimation()
        val animationDuration: Long = 1500
        val wh = 320
        val minZoom = 11
        val zoom = max(minZoom, GeoUtils.findZoomLevel(bboxReducedTrk, wh, wh, 1f, mapView.tileCache.maxZoomLevel, 256))

        if (zoom != mapView.zoomLevel) {
            anim.animations().add(ZoomAnimation(animationDuration, mapView.zoomLevel.toDouble(), zoom.toDouble()))
        }

        val start = AGeoPoint()
        mapView.getCenter(start)
        anim.animations().add(MapCenterAnimation(animationDuration, start, bboxCenter))

        mapView.startAnimation(anim)

        this.routeDebugOverlay.addPath(segment, 0, Color.RED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only keys that are present overwrite the defaults. "startWp" is read after "startPos",
        // so a waypoint replaces any start position given with it.
        arguments?.also { args ->
            if (args.containsKey("layerId")) {
                layerId = args.getLong("layerId")
            }
            if (args.containsKey("zoomStart")) {
                zoomStart = args.getDouble("zoomStart")
            }
            if (args.containsKey("zoomEnd")) {
                zoomEnd = args.getDouble("zoomEnd")
            }
            if (args.containsKey("wpMapIconId")) {
                val id = args.getInt("wpMapIconId")
            }
            if (args.containsKey("startPos")) {
                args.getParcelable<AGeoPoint>("startPos")?.also {
                    startPosition = it
                }
            }
            if (args.containsKey("startWp")) {
                args.getParcelable<WayPoint>("startWp")?.also { wp ->
                    startPosition = wp.getPoint()
                    startWaypoint = wp
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.frag_animated_mapview, container, false)
        mapView = view.findViewById(R.id.mapview)

        favButton = view.findViewById(R.id.bt_fab)
        mapLabelViewGroup = view.findViewById(R.id.mapLabelContainer)
        mapLabelTextView = view.findViewById(R.id.tvLabel)
        // Shows a label that was set before the view existed.
        mapLabel?.also { label ->
            if (!label.isNullOrBlank()) {
                showMapLabel(label)
            }
        }

        val ctx = context
        if (layerId == -1L) {
            layerId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("map.layer.id", -1)
        }
        val rootDir = AppHelper.getCacheRootDir(ctx!!)
        val layerManager = LayerManager.getInstance(ctx)
        val defLayer = layerManager.getInfo(ctx, layerId)

        // The start point is taken from the waypoint first, then from startPosition, and falls
        // back to latitude 0, longitude 0.
        val startPos = startWaypoint?.getPoint() ?: startPosition ?: AGeoPoint(0.0, 0.0)
        // The map must be initialized with its layer before overlays are added to it.
        mapView.initialize(ctx, rootDir, defLayer!!, this, null, startPos.latitude, startPos.longitude, 0)

        val style = StyleDefaults.getInstance(ctx)
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        routeOverlay = RouteOverlay2(ctx, style.getIntPref(prefs, StyleDefaults.routeColorKey), style.getFloatPref(prefs, StyleDefaults.routeWidthKey))
        mapView.addOverlay(routeOverlay)

        routeDebugOverlay = PathOverlay(ctx)
        mapView.addOverlay(routeDebugOverlay)

        ctx.resources.also { res ->
            waypointOverlay = WayPointOverlay2(ctx,
                res.getDimension(R.dimen.waypoint_map_icon_width),
                res.getDimension(R.dimen.waypoint_map_icon_height))
            mapView.addOverlay(waypointOverlay)
        }

        // Each option applies only if its key is present; otherwise the layout's defaults remain.
        arguments?.also { args ->
            if (args.containsKey("fav_bt_show")) {
                val showFab = args.getBoolean("fav_bt_show")
                favButton.visibility = if (showFab) View.VISIBLE else View.GONE
            }
            if (args.containsKey("fav_bt_res_id")) {
                favButton.setImageResource(args.getInt("fav_bt_res_id"))
            }
            if (args.containsKey("rcradius")) {
                mapView.roundedCornersRadius = args.getFloat("rcradius", 0f)
            }
        }
        favButton.setOnClickListener { view -> notifyFavClicked(view) }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapView.dispose()
    }

    /**
     * Called by the map view when it is ready to use. Any deferred bounds request is applied
     * first, before the intro zoom animation starts.
     */
    override fun onReady() {
        pendingAction?.apply(mapView)

        // mapInitialized becomes true once onReady has run, with or without a start position, so
        // later actions run at once and setMapLabel shows labels.
        if (startPosition != null) {
            startWaypoint?.also { wp ->
                waypointOverlay.addWayPoint(wp)
                recentPositions.add(wp.getPoint())
            }

            MapAnimation().also { anim ->
                mapView.tileCache?.also { layer ->
                    // keep the integer part of the zoom within the layer's range, preserving the fraction
                    if (zoomStart < layer.minZoomLevel || zoomStart > layer.maxZoomLevel) {
                        // For example, a zoomStart of 20.5 on a layer with maximum 18 gives pre 20
                        // and frac 0.5, so the value becomes 18.5.
                        val pre = floor(zoomStart).toInt()
                        val frac = zoomStart - pre
                        zoomStart = max(layer.minZoomLevel, min(layer.maxZoomLevel, pre)) + frac
                        AppLog.logInfo("zoomStart: $zoomStart")
                    }
                    if (zoomEnd < layer.minZoomLevel || zoomEnd > layer.maxZoomLevel) {
                        val pre = floor(zoomEnd).toInt()
                        val frac = zoomEnd - pre
                        zoomEnd = max(layer.minZoomLevel, min(layer.maxZoomLevel, pre)) + frac
                        AppLog.logInfo("zoomEnd: $zoomEnd")
                    }
                }

                val zoomAnim = ZoomAnimation(1500, zoomStart, zoomEnd)
                anim.animations().add(zoomAnim)
                mapView.startAnimation(anim)
                mapInitialized = true
            }
        }
        mapInitialized = true
    }

    companion object {

    }

}
