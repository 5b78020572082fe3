/*
 * Shows one map view that draws a base tile layer with a second "compare" layer on top as a tiled
 * overlay, and blends the two by an opacity picked on a seek bar. Tapping either layer label opens
 * a drawer holding the tab fragment; the layer lists there call back through getMapLayerId and
 * onMapLayerSelected, where map view id 0 means the base layer and 1 the compare layer. The fields
 * baseLayer, compareLayer and opacity are shared by the slider listener, the two setters and
 * onSaveInstanceState. onCreate starts the map either from the last position in the default
 * preferences or from the saved bundle, and it calls mapView.initialize before any compare layer
 * is set.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.miberen.mapapp.model.AGeoPoint

/**
 * Compare 2 maps with different opacity.
 */
class CompareMapsActivity : AppCompatActivity(), TileMapViewCallback, ItemEventListener {

    companion object {
        /**
         * Bundle key for the parcelable map position; the two layer ids are saved under their own
         * keys.
         */
        private const val KEY_STATE_MAP = "state_map"
    }

    lateinit var mapView: ScreenTileMapView
    private lateinit var opacitySeekBar: SeekBar
    /**
     * Opacity of the compare layer as a percent. It is kept even while no compare layer exists, so
     * setCompareLayer can apply the current slider value later.
     */
    private var opacity = 50f
    private lateinit var baseLabel: TextView
    private lateinit var compareLabel: TextView
    private lateinit var drawerLayout: DrawerLayout
    private var baseLayer: TileCacheInfo? = null
    /**
     * Stays null until a compare map is chosen; while it is null the slider only updates the
     * opacity field.
     */
    private var compareLayer: TileCacheInfo? = null
    private lateinit var layerManager: LayerManager
    private lateinit var selectMapsTabsFragment: CompareMapsSelectMapsTabsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.compare_maps_activity)

        selectMapsTabsFragment =
            supportFragmentManager.findFragmentById(R.id.select_maps_fragment) as CompareMapsSelectMapsTabsFragment
        drawerLayout = findViewById(R.id.drawer_layout)
        mapView = findViewById(R.id.map)
        opacitySeekBar = findViewById(R.id.sb_opacity)
        opacitySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only changes made by the user are handled; changes set from code leave the layer
                // and the labels alone.
                if (fromUser) {
                    // Progress is taken as a percent. For example, progress 30 gives fraction 0.3
                    // and opacity 30, so the compare label gets alpha 0.3 and the base label 0.7.
                    val fraction = progress.toFloat() / 100f
                    opacity = 100f * fraction
                    compareLayer?.run {
                        compareLabel.alpha = fraction
                        baseLabel.alpha = 1 - fraction
                        // The label is needed because inside run the receiver is the compare
                        // TileCacheInfo, not the activity.
                        setOpacity(this@CompareMapsActivity.opacity)
                        mapView.requestRedraw()
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        baseLabel = findViewById(R.id.tv_layer_base)
        baseLabel.setOnClickListener {
            // Page 0 is the base map tab and page 1 the compare map tab.
            selectMapsTabsFragment.selectPage(0)
            drawerLayout.openDrawer(Gravity.RIGHT)
        }

        compareLabel = findViewById(R.id.tv_layer_compare)
        compareLabel.setText(R.string.select_compare_map)
        compareLabel.setOnClickListener {
            selectMapsTabsFragment.selectPage(1)
            drawerLayout.openDrawer(Gravity.RIGHT)
        }

        layerManager = LayerManager.getInstance(this)

        // On a fresh start the last map position comes from preferences. The coordinates are
        // stored as micro-unit ints, and the defaults are layer id -1 and 0 for lat, lon and zoom.
        if (savedInstanceState == null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val baseLayerId = prefs.getLong("map.layer.id", -1)
            val centerLat = AGeoPoint.microToDegrees(prefs.getInt("map.lat", 0))
            val centerLon = AGeoPoint.microToDegrees(prefs.getInt("map.lon", 0))
            val zoom = prefs.getInt("map.zoom", 0)

            // flag 8: pinch rotation
            mapView.setFlag(8, prefs.getBoolean("cb_map_pinch_rotate", true))

            // getInfo may return null, in which case the view starts without a base layer and the
            // label stays empty.
            baseLayer = layerManager.getInfo(this, baseLayerId)

            mapView.initialize(this, AppHelper.getCacheRootDir(this), baseLayer, this, null, centerLat, centerLon, zoom)
        } else {
            val state = savedInstanceState.getParcelable<MapState>(KEY_STATE_MAP)
            val baseLayerId = savedInstanceState.getLong("map0_id", -1)
            val compareLayerId = savedInstanceState.getLong("map1_id", -1)
            // A bundle without the map state is treated as an error rather than falling back to
            // the preferences.
            if (state == null) throw IllegalStateException()
            baseLayer = layerManager.getInfo(this, baseLayerId)

            mapView.initialize(this, AppHelper.getCacheRootDir(this), baseLayer, this, null, state.centerLatitude, state.centerLongitude, state.zoom)

            // -1 is the value saved when there was no compare layer. The compare layer is
            // reattached only after the view is initialized.
            if (compareLayerId != -1L) {
                layerManager.findLayerRow(compareLayerId)?.run {
                    setCompareLayer(this)
                }
            }
        }

        baseLabel.text = baseLayer?.getTitle(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(KEY_STATE_MAP, MapState.CREATOR.fromView(mapView))
        // -1 marks a missing layer, matching the check made on restore.
        outState.putLong("map0_id", baseLayer?.id ?: -1)
        outState.putLong("map1_id", compareLayer?.id ?: -1)
    }

    /**
     * The map's gesture and state callbacks do nothing here, and the ones that return a Boolean
     * return false.
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(distanceX: Float, distanceY: Float) = false
    override fun onLongPress(event: MotionEvent) = false
    override fun onScale(factor: Float) { }
    override fun onScaleEnd(factor: Float) { }
    override fun onTouchStart(event: MotionEvent) = false
    override fun onTouchEnd(event: MotionEvent) { }
    override fun onLongPress(x: Float, y: Float) { }
    override fun onHeadingChanged(heading: Float) { }
    override fun onReady() { }
    fun onCompareLayerRequested() {
        selectMapsTabsFragment.selectPage(1)
        // The hint must come after selectPage, because selectPage hides the hint view.
        selectMapsTabsFragment.showHint(getString(R.string.select_compare_map))
        drawerLayout.openDrawer(Gravity.RIGHT)
    }

    override fun onZoomChanged(newZoom: Int) { }

    // The layer lists of the drawer's tabs (mapview_id 0: base map, 1: compare map).
    override fun getMapViewFor(mapViewId: Int): MapView = mapView
    /**
     * For example, id 1 with no compare layer chosen gives -1.
     */
    override fun getMapLayerId(mapViewId: Int) = (if (mapViewId == 0) baseLayer else compareLayer)?.id ?: -1L
    override fun getTiledOverlayLayerId(mapViewId: Int) = -1L
    override fun onClearMapRequested(mapViewId: Int) { }
    override fun onManageLayersRequested(mapViewId: Int) { }
    override fun onTiledOverlayToggled(mapViewId: Int, row: LayerManager.LayerRow) = false
    override fun onMapLayerSelected(mapViewId: Int, row: LayerManager.LayerRow): Boolean {
        // Returns true even when the layer lookup fails and nothing is changed.
        if (mapViewId == 0) setBaseLayer(row) else setCompareLayer(row)
        return true
    }

    /**
     * Set a new base map layer.
     */
    fun setBaseLayer(layerInfo: LayerManager.LayerRow) {
        // If the row has no layer info, the view, the label and baseLayer all stay unchanged.
        layerManager.getInfo(this, layerInfo.rowId)?.run {
            mapView.setTileCache(this)
            mapView.requestRedraw()

            baseLabel.text = getTitle(this@CompareMapsActivity)
            baseLayer = this
        }
    }

    /**
     * Set the compare map.
     */
    fun setCompareLayer(layerInfo: LayerManager.LayerRow) {
        layerManager.getInfo(this, layerInfo.rowId)?.run {
            // The current opacity is set before the layer is attached, so the first redraw already
            // uses the slider value.
            setOpacity(this@CompareMapsActivity.opacity)
            mapView.setTiledOverlayTileCache(this)
            mapView.requestRedraw()

            compareLabel.text = getTitle(this@CompareMapsActivity)
            compareLayer = this
        }
    }
}
