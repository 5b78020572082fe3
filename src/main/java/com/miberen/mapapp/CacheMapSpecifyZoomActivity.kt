/*
 * Lets the user choose a zoom range for caching map tiles inside a bounding box that arrives in
 * the intent extras, and then starts the caching task. onCreate reads the layers, box, start zoom
 * and scale from the extras and builds the seekbar, the radio buttons and the map preview.
 * onResume creates the task runner and the connectivity monitor and sets zoomEnd. Stopping a
 * seekbar drag, switching the layer radio or resuming calls updateUIForToZoomLevel, which counts
 * tiles off the main thread and enables the download button only when the estimated bytes fit in
 * the free space. A download passes a connection check and starts either at once or from
 * onPositiveClick with request code 54546.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.net.NetworkInfo
import android.os.Bundle
import android.os.StatFs
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.dlg.AlertOptionsDialog
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.SegmentsSeekbar
import com.miberen.mapapp.view.SegmentsSeekbarTouchIndicatorView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Activity to specify the maps zoom-level in a range.
 */
class CacheMapSpecifyZoomActivity : AppCompatActivity(), LongRunningTaskRunner.ServiceReadyListener,
    ConnectivityReceiver.NetworkChangeListener, AlertOptionsDialog.OnAlertResultListener {

    /**
     * Used only inside updateUIForToZoomLevel, where it runs on Dispatchers.Default.
     */
    private val tileCounter: TileCoverageCalculator = TileCoverageCalculator()

    private lateinit var description: TextView
    private lateinit var seekBar: SegmentsSeekbar

    private lateinit var tileCountView: InlineLabelAndValueView
    private lateinit var spaceNeededView: InlineLabelAndValueView
    private lateinit var freeSpaceView: InlineLabelAndValueView
    private lateinit var networkView: InlineLabelAndValueView

    private lateinit var overwriteCheckBox: CheckBox
    private lateinit var baseLayerRadio: RadioButton
    private lateinit var overlayRadio: RadioButton

    private lateinit var cancelButton: Button
    private lateinit var downloadButton: Button

    private lateinit var mapViewFragment: AnimatedMapViewFragment

    /**
     * Resolved from the "tcId" and "overlayId" extras and stays null when the extra is missing.
     */
    private var baseLayer: TileCacheInfo? = null
    private var overlayLayer: TileCacheInfo? = null

    /**
     * The layer a download uses. onCreate sets it to baseLayer, and the radio handlers switch it.
     */
    private var selectedLayer: TileCacheInfo? = null
    private var bbox: BBox? = null
    /**
     * Passed unchanged into the caching task.
     */
    private var baseScale = 0f
    /**
     * Taken from the intent. When startAtMapZoom is set it is the fixed lower bound of the range.
     */
    private var zoomStart = 0
    /**
     * Upper bound given to the task. Only onResume and onTrackingStopped set it, so dragging the
     * thumb alone does not change it.
     */
    private var zoomEnd = 0
    private var cacheDir: File? = null
    /**
     * Bytes free on the cache directory's filesystem, measured once in onCreate. Without a base
     * layer it stays 0, so any non-zero estimate counts as too large.
     */
    private var freeSpace = 0L
    private var downloadManager: LongRunningTaskRunner? = null
    private var networkMonitor: ConnectivityReceiver? = null

    private var spaceSufficient = true
    /**
     * Read from preferences with a default of true. It chooses the seekbar mode and where
     * getStartZoom reads the lower bound.
     */
    private var startAtMapZoom = false

    /**
     * Only forwarded to the download list in openDownloadList.
     */
    private var trimBBox: RectF? = null

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras, both layers and the box stay null and zoomStart stays 0.
        intent.extras?.also { extras ->
            val layerMgr = LayerManager.getInstance(this)
            if (extras.containsKey("tcId")) {
                baseLayer = layerMgr.getInfo(this, extras.getLong("tcId"))
            }
            if (extras.containsKey("overlayId")) {
                overlayLayer = layerMgr.getInfo(this, extras.getLong("overlayId"))
            }
            if (extras.containsKey("bboxString")) {
                bbox = BBox.parse(extras.getString("bboxString"))
            }
            if (extras.containsKey("zoomStart")) {
                zoomStart = extras.getInt("zoomStart")
            }
            if (extras.containsKey("baseScale")) {
                baseScale = extras.getFloat("baseScale")
            }
            // Stays null when the extra is absent.
            trimBBox = extras.getParcelable("trimBBoxState")
        }

        setContentView(R.layout.screen_cache_map_specify_zoom)

        startAtMapZoom = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("cb_cachemap_start_at_mapzoom", true)

        description = findViewById(R.id.blk_desc)
        seekBar = findViewById(R.id.seekbar)
        val indicatorView = findViewById<SegmentsSeekbarTouchIndicatorView>(R.id.indicator_view)
        indicatorView.hintText = getString(R.string.from_upper_zoom0_to_zoom1)
        seekBar.indicatorView = indicatorView
        // In High mode only the upper thumb moves, and the lower bound is zoomStart.
        seekBar.mode = if (startAtMapZoom) {
            SegmentsSeekbar.Mode.High
        } else SegmentsSeekbar.Mode.LowAndHigh

        tileCountView = findViewById(R.id.lav_tilecount)
        spaceNeededView = findViewById(R.id.lav_space_needed)
        freeSpaceView = findViewById(R.id.lav_memory)
        networkView = findViewById(R.id.lav_network)

        baseLayerRadio = findViewById(R.id.rbBaseLayer)
        baseLayerRadio.isChecked = true
        baseLayerRadio.text = baseLayer?.getTitle(this) ?: ""
        overlayRadio = findViewById(R.id.rbTiledOverlay)
        // Listeners are attached only when an overlay exists. Otherwise the overlay radio is
        // hidden and selectedLayer remains the base layer.
        overlayLayer?.also { layer ->
            overlayRadio.text = layer.getTitle(this)

            baseLayerRadio.setOnCheckedChangeListener { buttonView, isChecked ->
                onBaseLayerChecked(layer, buttonView, isChecked)
            }
            overlayRadio.setOnCheckedChangeListener { buttonView, isChecked ->
                onOverlayChecked(layer, buttonView, isChecked)
            }
        } ?: run {
            overlayRadio.visibility = View.GONE
        }

        overwriteCheckBox = findViewById(R.id.cbOverwrite)
        overwriteCheckBox.visibility = View.GONE

        cancelButton = findViewById(R.id.bt_cancel)
        downloadButton = findViewById(R.id.bt_action)

        val fm = supportFragmentManager

        // find or create a map fragment
        if (savedInstanceState == null) {
            // The fragment is built only on first creation. After recreation the fragment manager
            // restores it under the "map_frag" tag.
            mapViewFragment = AnimatedMapViewFragment()
            val fragArgs = Bundle()
            baseLayer?.also { layer ->
                fragArgs.putLong("layerId", layer.id)
            }

            // The preview starts one level below zoomStart, but not below the layer minimum. For
            // example, zoomStart 12 with minimum 3 gives 11.
            fragArgs.putDouble(
                "zoomStart",
                max(baseLayer?.minZoomLevel?.toDouble() ?: 0.0, (zoomStart - 1).toDouble())
            )
            // The preview ends one level above zoomStart, capped at the layer maximum. For
            // example, zoomStart 12 with maximum 18 gives 13.
            fragArgs.putDouble(
                "zoomEnd",
                min(zoomStart + 1, baseLayer?.maxZoomLevel ?: 0).toDouble()
            )

            bbox?.also { bbox ->
                bbox.getCenter(null)?.also { startPos ->
                    fragArgs.putParcelable("startPos", startPos)
                }
            }

            fragArgs.putFloat("rcradius", resources.getDimension(R.dimen.default_map_scale_wh))

            mapViewFragment.arguments = fragArgs
            fm.beginTransaction().add(R.id.map_container, mapViewFragment, "map_frag").commit()
        } else {
            mapViewFragment = fm.findFragmentByTag("map_frag") as AnimatedMapViewFragment
        }

        // This runs on first creation and on recreation, so the restored fragment also shows the
        // box.
        bbox?.also {
            mapViewFragment.highlightBbox(it)
        }
        mapViewFragment.setMapLabel(getString(R.string.zoom_levels))

        // Value changes only update the text and the map preview. The costly tile count waits for
        // onTrackingStopped.
        seekBar.seekbarChangeListener = object : SegmentsSeekbar.ChangeListener {

            /**
             * Called when the low value changes.
             */
            override fun onValueLowChanged(newVal: Int) {
                description.text = this@CacheMapSpecifyZoomActivity.getString(
                        R.string.from_zoom0_to_zoom1_dynamic,
                        newVal,
                        seekBar.valueHigh
                    )
                mapViewFragment.setZoomAndScale(newVal, 1f)
            }

            /**
             * Called after the seekbar's tracking (thumb drag) stopped.
             */
            override fun onTrackingStopped() {
                zoomEnd = seekBar.valueHigh
                updateUIForToZoomLevel(getStartZoom(), zoomEnd)
            }

            /**
             * Called when the high value changes.
             */
            override fun onValueHighChanged(newVal: Int) {
                description.text = this@CacheMapSpecifyZoomActivity.getString(
                        R.string.from_zoom0_to_zoom1_dynamic,
                        getStartZoom(),
                        newVal
                    )
                mapViewFragment.setZoomAndScale(newVal, 1f)
            }
        }

        cancelButton.setOnClickListener(this::onCancelClicked)
        downloadButton.setOnClickListener(this::onDownloadClicked)

        // Setting the seekbar range and measuring free space below require a base layer. Without
        // one, cacheDir stays null and freeSpace stays 0.
        selectedLayer = baseLayer
        selectedLayer?.also { layer ->
            cacheDir = AppHelper.getCacheRootDir(this)
            cacheDir?.mkdirs()

            applySeekBarRange(layer, startAtMapZoom)
            tileCountView.setValueText("")
            // Free space is available blocks times block size. For example, 1,000 blocks of 4,096
            // bytes give 4,096,000 bytes.
            freeSpace = StatFs(cacheDir?.path).let { it.availableBlocksLong * it.blockSizeLong }
            freeSpaceView.setValueText(FileUtils.formatSize(freeSpace))
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the one handled in onOptionsItemSelected.
        menu.add(
            Menu.NONE, 1, Menu.NONE, R.string.bulkdownload_am
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // start the activity whose class name is given by a string resource
            1 -> try {
                // The class name comes from a string resource. If the class is not found, the
                // error is only logged and the item still counts as handled.
                val clazz = Class.forName(getString(R.string.cn_bulkdownload_activity_mobile))
                startActivity(Intent(this, clazz))
            } catch (cnfe: ClassNotFoundException) {
                AppLog.logException(cnfe)
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * onResume creates a new runner and monitor, so each resume is paired with the release and
     * unregister here.
     */
    override fun onPause() {
        super.onPause()
        downloadManager?.release()
        networkMonitor?.unregister()
    }

    override fun onResume() {
        super.onResume()

        downloadManager = LongRunningTaskRunner(this, null, this)
        networkMonitor = ConnectivityReceiver(this, this)

        val ctx = applicationContext
        networkView.setValueText(networkMonitor?.getStatusText(ctx))

        // Resets the end to one level above zoomStart, capped by the layer's maxZoom. For example,
        // 12 and 18 give 13, while 12 and 12 give 12 and disable the button. Each resume replaces
        // any range chosen earlier.
        zoomEnd = min(zoomStart + 1, baseLayer?.maxZoom ?: 0)
        downloadButton.isEnabled = zoomEnd > zoomStart

        seekBar.valueHigh = zoomEnd

        // When the count finishes, this call sets the download button again from the space check.
        updateUIForToZoomLevel(getStartZoom(), zoomEnd)
    }

    override fun onServiceReady() {}

    /**
     * Both connection callbacks only refresh the status text from the monitor.
     */
    override fun onConnectionImproved(activeNetwork: NetworkInfo?) {
        applicationContext?.also {
            networkView.setValueText(networkMonitor?.getStatusText(it))
        }
    }

    override fun onConnectionWorsened(activeNetwork: NetworkInfo?) {
        applicationContext?.also {
            networkView.setValueText(networkMonitor?.getStatusText(it))
        }
    }

    /**
     * In High mode the minimum is the larger of the layer minimum and zoomStart, so the upper
     * thumb cannot go below the start. For example, minimum 3 and zoomStart 12 give 12. In
     * LowAndHigh mode both thumbs start at zoomStart. The layer maximum applies in both modes.
     */
    private fun applySeekBarRange(layer: TileCacheInfo, useHighOnly: Boolean) {
        if (useHighOnly) {
            seekBar.minValue = max(layer.minZoomLevel, zoomStart)
        } else {
            seekBar.minValue = layer.minZoomLevel
            seekBar.valueLow = zoomStart
            seekBar.valueHigh = zoomStart
        }
        seekBar.maxValue = layer.maxZoomLevel
    }

    /**
     * Acts only when the radio becomes checked and a base layer exists. It swaps the preview
     * cache, reapplies the range and recounts with the current high value.
     */
    private fun onBaseLayerChecked(layer: TileCacheInfo, button: CompoundButton, isChecked: Boolean) {
        if (isChecked && baseLayer != null) {
            selectedLayer = baseLayer
            mapViewFragment.mapView.setTileCache(baseLayer!!)
            applySeekBarRange(baseLayer!!, startAtMapZoom)
            seekBar.invalidate()
            updateUIForToZoomLevel(getStartZoom(), seekBar.valueHigh)
        }
    }

    /**
     * Does the same as onBaseLayerChecked for the overlay layer.
     */
    private fun onOverlayChecked(layer: TileCacheInfo, button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            selectedLayer = layer
            mapViewFragment.mapView.setTileCache(layer)
            applySeekBarRange(layer, startAtMapZoom)
            seekBar.invalidate()
            updateUIForToZoomLevel(getStartZoom(), seekBar.valueHigh)
        }
    }

    private fun onCancelClicked(v: View) {
        finish()
    }

    /**
     * Nothing happens for an offline layer or when no layer is selected.
     */
    private fun onDownloadClicked(v: View) {
        selectedLayer?.also {layer ->
            if (!layer.isOffline()){
                // If access is granted right away the download starts now. Otherwise it starts
                // when the network dialog's "continue" answers with request code 54546.
                if (ConnectivityReceiver.checkConnectionForDownload(this, mapViewFragment, -1L, 54546)){
                    startDownload()
                }
            }
        }
    }

    private fun startDownload() {
        selectedLayer?.also { layer ->

            if (downloadManager?.isIdle() == false){
                Toast.makeText(this, R.string.bulkdownload_already_running, Toast.LENGTH_SHORT).show()
                val intent = Intent(this, CachedMapsFragmentActivity::class.java)
                startActivity(intent)
            } else {
                // The caching task of the program's cache dialog, as a new download (no parent).
                val task = CacheMapBBoxLongRunningTask(this, layer, bbox, getStartZoom(), zoomEnd, baseScale, -1L)
                downloadManager?.executeTask(this, supportFragmentManager, task)
            }
            // The activity closes in both branches.
            finish()
        }
    }

    private fun getStartZoom(): Int {
        return if (startAtMapZoom) {
            zoomStart
        } else seekBar.valueLow
    }

    /**
     * Returns without changes when there is no box. The seekbar and the download button stay
     * disabled while the count runs.
     */
    private fun updateUIForToZoomLevel(fromZoom: Int, toZoom: Int) {
        val bbox = this.bbox ?: return

        seekBar.isEnabled = false

        downloadButton.isEnabled = false

        description.text = getString(
                R.string.from_zoom0_to_zoom1_dynamic,
                fromZoom,
                toZoom
            )

        CoroutineScope(Dispatchers.Main).launch {
            val tileCount = withContext(Dispatchers.Default) {
                // Uses the base layer's tile size, or 256 when there is no base layer.
                tileCounter.countTiles(bbox, fromZoom, toZoom, baseLayer?.tileSize ?: 256)
            }

            // The activity may have been detached while counting. In that case no view is touched.
            if (isFinishing || isDestroyed) {
                return@launch
            }

            val ctx = applicationContext

            seekBar.isEnabled = true
            downloadButton.isEnabled = true

            // "%,d" groups digits, so 12345 shows as "12,345" in an English locale.
            tileCountView.setValueText(String.format("%,d", tileCount))
            val bytePerTile = baseLayer?.bytesPerTile ?: 0L
            // Uses the base layer's bytes per tile. For example, 12,345 tiles at 20,000 bytes need
            // 246,900,000 bytes. Without a base layer the estimate is 0.
            val byteNeeded = tileCount * bytePerTile

            spaceNeededView.setValueText(FileUtils.formatSize(byteNeeded))
            // An estimate equal to the free space still counts as enough.
            spaceSufficient = byteNeeded <= freeSpace
            spaceNeededView.setWarning(!spaceSufficient)

            downloadButton.isEnabled = spaceSufficient

            invalidateOptionsMenu()
        }
    }

    /**
     * Unlike the other callbacks, this shows a fixed string instead of the monitor's status text.
     */
    override fun onConnectionLost() {
        networkView.setValueText(R.string.network_not_available_long)
    }

    override fun onNegativeClick(action: Int, data: Intent?) {}

    override fun onNeutralClick(action: Int) {}

    override fun onDismissed(action: Int) {}

    /**
     * Only request code 54546, the one passed to the connection check in onDownloadClicked, starts
     * the download.
     */
    override fun onPositiveClick(requestCode: Int, data: Intent?) {
        if (requestCode == 54546){
            startDownload()
        }
    }

    /**
     * Public entry point that opens the download list.
     */
    fun onOpenDownloadList() {
        openDownloadList()
    }
    private fun openDownloadList(){
        val ctx: Context = applicationContext
        val intent = Intent(ctx, CachedMapsFragmentActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        // The "bd_am" value selects the view to open, and trimBBox is forwarded only when the
        // intent supplied it.
        intent.putExtra("com.miberen.view.what", "bd_am")
        trimBBox?.also {
            intent.putExtra("trimBBoxState", it)
        }
        startActivity(intent)
    }

    companion object {
    }

}
