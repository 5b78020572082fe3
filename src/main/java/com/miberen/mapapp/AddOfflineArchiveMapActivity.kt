/*
 * Adds a zip tile archive as a local map layer. onCreate reads the archive path and a tile
 * provider class name from the intent, has the app instantiate the provider, and passes both to
 * loadArchive. loadArchive asks the provider for the archive's map info and, if its status is OK,
 * fills in the form, enables the save item and starts PreviewLoadTask. That task works out the
 * preview's bounds and center in the background, then sets up the preview fragment. Saving depends
 * on the fields that loadArchive stores, because the save task inserts the layer through
 * LayerManager and then finishes.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.dlg.AlertOptionsDialog
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.task.ProgressTask
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.GeoUtils
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Let the user enter the label for the offline archive map.
 */
class AddOfflineArchiveMapActivity : AppCompatActivity(), AlertOptionsDialog.OnAlertResultListener {

    private lateinit var pathView: TextView
    private lateinit var errorView: TextView
    private lateinit var labelEdit: EditText
    private lateinit var minZoomEdit: EditText
    private lateinit var maxZoomEdit: EditText

    private lateinit var previewFragment: TileMapPreviewFragment
    private lateinit var previewGroup: View

    /**
     * Set first from the intent and again in loadArchive. The save task reads it, and
     * onSaveInstanceState writes its path.
     */
    private var archiveFile: File? = null
    /**
     * onCreate uses a local with the same name, so this field is assigned only in loadArchive,
     * after the info check passes. If loading failed, the save task finds it null.
     */
    private var tileSource: ZipTileProvider? = null

    /**
     * Read by onPrepareOptionsMenu. loadArchive changes it and then calls invalidateOptionsMenu so
     * the menu is prepared again with the new value.
     */
    private var saveEnabled = false
    /**
     * Assigned only when the archive info status is OK. The save task checks both that it is
     * non-null and that its status is OK.
     */
    private var archiveInfo: MapInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        setContentView(R.layout.add_offline_archive_map)

        // If Class.forName fails, this stays null. No provider is then created, and onCreate
        // reaches the toast-and-finish branch.
        var tileSourceClass: Class<*>? = null
        if (intent != null) {
            if (intent.hasExtra("fpath")) archiveFile = File(intent.getStringExtra("fpath")!!)
            if (intent.hasExtra("tc_classname")) {
                val className = intent.getStringExtra("tc_classname")
                try {
                    if (className != null) {
                        tileSourceClass = Class.forName(className)
                    }
                } catch (e: ClassNotFoundException) {
                    AppLog.logException(e)
                }
            }
        }

        val app = AppHelper.getMapApp(this)

        // This local shadows the field. The field is set only later, by loadArchive.
        var tileSource: ZipTileProvider? = null
        try {
            if (tileSourceClass != null) {
                // The loaded class must be a ZipTileProvider; a class of any other type throws a
                // ClassCastException, which is not caught here.
                tileSource = app.instantiateCacheInfo(tileSourceClass as Class<TileCacheInfo>) as ZipTileProvider
            }
        } catch (e: IllegalAccessException) {
            AppLog.logException(e)
        } catch (e: InstantiationException) {
            AppLog.logException(e)
        }

        pathView = findViewById(R.id.tv_path)
        errorView = findViewById(R.id.tv_error)
        labelEdit = findViewById(R.id.et_label)
        findViewById<View>(R.id.layer_options).visibility = View.GONE
        minZoomEdit = findViewById(R.id.et_min_zoom)
        // The zoom fields cannot be focused by touch, so they act as read-only displays of the
        // archive's zoom range.
        minZoomEdit.isFocusableInTouchMode = false
        maxZoomEdit = findViewById(R.id.et_max_zoom)
        maxZoomEdit.isFocusableInTouchMode = false
        previewFragment = supportFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
        previewGroup = findViewById(R.id.group_preview)
        findViewById<View>(R.id.group_progress).visibility = View.GONE

        val af = archiveFile
        val ts = tileSource
        // A missing path extra, a missing file or a failed provider instantiation all end in the
        // toast and finish.
        if (af != null && af.exists() && ts != null) {
            loadArchive(af, ts)
        } else {
            Toast.makeText(this, "Map file does not exist!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the same id that onOptionsItemSelected and onPrepareOptionsMenu look for.
        menu.add(0, 1, 0, R.string.add).setIcon(R.drawable.jk_tb_save_state).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS
        )
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> saveArchive()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(1)?.isEnabled = saveEnabled
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState.containsKey("vctr.map.fpath")) {
            val fpath = savedInstanceState.getString("vctr.map.fpath")
            val af = File(fpath!!)
            af.exists()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The path is written only when a file was set. The key matches the one checked in
        // onRestoreInstanceState.
        archiveFile?.let { file ->
            outState.putString("vctr.map.fpath", file.getAbsolutePath())
        }
    }

    /**
     * Only the finish request code closes the activity; any other code is ignored.
     */
    override fun onPositiveClick(requestCode: Int, data: Intent?) {
        if (requestCode == DIALOG_REQUEST_CODE_FINISH) finish()
    }

    override fun onNegativeClick(requestCode: Int, data: Intent?) = Unit

    override fun onNeutralClick(requestCode: Int) = Unit

    override fun onDismissed(requestCode: Int) = Unit

    /**
     * Save the archive.
     *
     */
    private fun saveArchive() {
        // The label is read and trimmed on the main thread before the task starts. An empty label
        // is passed on unchecked.
        val label = labelEdit.text.toString().trim()

        object : ProgressTask<Void, Void, LayerManager.LayerRow?>(this) {

            override fun doInBackground(vararg params: Void): LayerManager.LayerRow? {
                val archiveFile = this@AddOfflineArchiveMapActivity.archiveFile
                // The file's existence is checked again at save time. If any condition fails, the
                // task returns null.
                return if (tileSource != null && archiveFile != null && archiveFile.exists() && archiveInfo != null 
                        && archiveInfo!!.status.isOk) {
                    val lm: LayerManager = LayerManager.getInstance(applicationContext)
                    lm.insertLocalLayer(tileSource!!, archiveFile, label, null, archiveInfo!!.bounds,
                        archiveInfo!!.minZoom, archiveInfo!!.maxZoom, null, true)
                } else null
            }

            override fun onPostExecute(result: LayerManager.LayerRow?) {
                super.onPostExecute(result)
                // A null result shows nothing and leaves the activity open.
                if (result != null) {
                    Toast.makeText(applicationContext, getString(R.string.layer_0_added, result.label), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

        }.execute()
    }

    /**
     * Load the information for the archive.
     */
    private fun loadArchive(archiveFile: File, tileSource: ZipTileProvider) {
        pathView.text = archiveFile.absolutePath

        // Called directly on the calling thread. The returned status decides which branch follows.
        val info = tileSource.getMapInfo(applicationContext, archiveFile)
        // On failure the fields are not stored, the label is disabled and the save item is turned
        // off. The preview never starts.
        if (!info.status.isOk) {
            errorView.text = info.status.message
            errorView.visibility = View.VISIBLE
            labelEdit.isEnabled = false
            saveEnabled = false
            super.invalidateOptionsMenu()
            return
        } else {
            saveEnabled = true
            super.invalidateOptionsMenu()
        }
        this.tileSource = tileSource
        this.archiveFile = archiveFile

        val label = info.label
        // A null label leaves the edit text with whatever it held before.
        if (label != null) {
            labelEdit.setText(label)
        }
        val minZoom = info.minZoom
        val maxZoom = info.maxZoom

        minZoomEdit.setText(minZoom.toString())
        maxZoomEdit.setText(maxZoom.toString())

        // This is stored before the preview starts, so the save path can use it while the preview
        // is still loading.
        archiveInfo = info

        startPreviewLoad(archiveFile, tileSource, info)
    }

    private fun startPreviewLoad(file: File, tileSource: ZipTileProvider, info: MapInfo) {
        PreviewLoadTask(info, this, file, tileSource).execute()
    }

    private fun showPreviewGroup() {
        ViewAnimations.show(previewGroup)
    }

    /**
     * The task keeps a direct reference to the activity and reads and writes its views and
     * fragment from onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    class PreviewLoadTask(private val info: MapInfo, private val activity: AddOfflineArchiveMapActivity, private val file: File, private val tileSource: ZipTileProvider) :
        AsyncTask<Void, Void, BBox?>() {

        /**
         * Set only when computing the bounds throws. onPostExecute shows the dialog only if this
         * is non-null.
         */
        private var error: Exception? = null

        /**
         * Filled in the background by getCenter, then read on the main thread for the preview's
         * center.
         */
        private val center = AGeoPoint()

        override fun doInBackground(vararg params: Void): BBox? {
            var bbox: BBox? = null
            try {
                // If the archive info has no bounds, a fixed box covering all longitudes is used
                // instead.
                bbox = info.bounds ?: BBox(85.05, 180.0, -85.05, -180.0)
                bbox.getCenter(center)
            } catch (e: Exception) {
                error = e
                bbox = null
            }
            return bbox
        }

        override fun onPostExecute(result: BBox?) {
            super.onPostExecute(result)
            if (result != null) {
                activity.showPreviewGroup()
                val storageDir = AppHelper.getCacheRootDir(activity)

                // register the archive with the tile source used in the preview
                val archiveId = System.currentTimeMillis().toString()
                val arcSpec = ZipTileProvider.ZipTileInfo(file.absolutePath, result, archiveId, null, info.minZoom, info.maxZoom, null)
                tileSource.initialize(activity, arcSpec, MessageLog())

                // A 256dp square in pixels, used as the viewport when fitting the bounds to a zoom
                // level.
                val dp256 = activity.resources.getDimensionPixelSize(R.dimen.dip256)
                val maxZoom = tileSource.getMaxZoomLevel()
                // -1: the archive has no preferred zoom level
                val zoom =
                    if (info.preferredZoom != -1) info.preferredZoom else {
                        // The computed level is fitted to the bounds plus one, capped at the
                        // provider's maximum, then raised to its minimum. For example, with fit 5
                        // and range 0 to 14 the zoom is 6; with a maximum of 4 it is 4. Because
                        // max is applied last, the minimum wins if it exceeds the maximum.
                        max(
                            tileSource.getMinZoomLevel(),
                            min(maxZoom, GeoUtils.findZoomLevel(result, dp256, dp256, 1f, 20, 256) + 1)
                        )
                    }

                // create the preview for the map.
                val cfg = TileMapPreviewFragment.PreviewParams(
                    tileSource,
                    center.latitude, center.longitude,
                    zoom,
                    true, true, true
                )
                // The preview's tiles use the app's cache root directory.
                cfg.cacheDir = storageDir
                activity.previewFragment.applyParams(activity, cfg)
            } else {
                error?.let {
                    val dialog = FragmentDialogs.createTitledDialog(
                        activity.getString(R.string.error),
                        it.localizedMessage
                    )
                    // The dialog carries the finish code, so onPositiveClick closes the activity
                    // once the user answers.
                    dialog.arguments?.putInt("action", DIALOG_REQUEST_CODE_FINISH)
                    // A null result with no recorded error shows no dialog and leaves the activity
                    // open.
                    FragmentDialogs.showDialog(activity, dialog)
                }
            }
        }
    }

    companion object {
        /**
         * This code must match the check in onPositiveClick, or the error dialog will not close the
         * activity.
         */
        private const val DIALOG_REQUEST_CODE_FINISH = 4711
    }
}
