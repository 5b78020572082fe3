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
import com.miberen.mapapp.util.MapInfoHelper
import i0.BusyTask
import j0.DialogHelper
import j0.Logger
import j0.ProgressHelper
import j0.TileMath
import j0.messageOf
import p.AlertDialogFragment
import java.io.File
import kotlin.math.max
import w.LayerManager
import z.BoundingBox
import z.GeoPoint

/**
 * Let the user enter the label for the offline archive map.
 */
class AddOfflineArchiveMapActivity : BaseActivity(), AlertDialogFragment.DialogListener {

    private lateinit var pathView: TextView
    private lateinit var errorView: TextView
    private lateinit var labelEdit: EditText
    private lateinit var minZoomEdit: EditText
    private lateinit var maxZoomEdit: EditText

    private lateinit var previewFragment: TileMapPreviewFragment
    private lateinit var previewGroup: View

    private var archiveFile: File? = null
    private var tileSource: TileSource? = null

    private var saveEnabled = false
    private var archiveInfo: MapInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        setContentView(LayoutRes.add_offline_archive_map)

        var tlist: Class<*>? = null
        if (intent != null) {
            // The "fpath" extra must hold a non-null path when present; a null value throws here.
            if (intent.hasExtra("fpath")) archiveFile = File(intent.getStringExtra("fpath")!!)
            if (intent.hasExtra("tc_classname")) {
                val className = intent.getStringExtra("tc_classname")
                try {
                    if (className != null) {
                        // An unknown class name is only logged, which leaves no tile source, so
                        // the activity closes below.
                        tlist = Class.forName(className)
                    }
                } catch (e: ClassNotFoundException) {
                    Logger.logError(e)
                }
            }
        }

        val app = MapAppComponentProvider.getComponent(this)

        var tileSource: TileSource? = null
        try {
            if (tlist != null) {
                // The loaded class must be a TileSource; a class of any other type throws a
                // ClassCastException, which is not caught here.
                tileSource = app.getInstance(tlist) as TileSource
            }
        } catch (e: IllegalAccessException) {
            Logger.logError(e)
        } catch (e: InstantiationException) {
            Logger.logError(e)
        }

        pathView = findViewById(IdRes.tv_path)
        errorView = findViewById(IdRes.tv_error)
        labelEdit = findViewById(IdRes.et_label)
        findViewById<View>(IdRes.layer_options).visibility = View.GONE
        minZoomEdit = findViewById(IdRes.et_min_zoom)
        // The zoom fields only display the archive's zoom range; touch cannot focus them for
        // editing.
        minZoomEdit.isFocusableInTouchMode = false
        maxZoomEdit = findViewById(IdRes.et_max_zoom)
        maxZoomEdit.isFocusableInTouchMode = false
        previewFragment = supportFragmentManager.findFragmentById(IdRes.map_preview_fragment) as TileMapPreviewFragment
        previewGroup = findViewById(IdRes.group_preview)
        findViewById<View>(IdRes.group_progress).visibility = View.GONE

        val af = archiveFile
        val ts = tileSource
        // Both a file that exists and a tile source are needed to show anything, otherwise the
        // user sees a toast and the activity closes.
        if (af != null && af.exists() && ts != null) {
            loadArchive(af, ts)
        } else {
            Toast.makeText(this, "Map file does not exist!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 must stay in step with onOptionsItemSelected and onPrepareOptionsMenu.
        menu.add(0, 1, 0, StringRes.add).setIcon(DrawableRes.ic_save).setShowAsAction(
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
        // The save action stays disabled until loadArchive reads a valid archive and calls
        // invalidateOptionsMenu.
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
        archiveFile?.let { file ->
            outState.putString("vctr.map.fpath", file.getAbsolutePath())
        }
    }

    override fun onDialogResult(requestCode: Int, data: Intent?) {
        if (requestCode == DIALOG_REQUEST_CODE_FINISH) finish()
    }

    override fun onDialogCancelled(requestCode: Int) = Unit

    override fun onDialogButtonClicked(requestCode: Int, data: Intent?) = Unit

    override fun onDialogDismissed(requestCode: Int) = Unit

    /**
     * Save the archive.
     *
     */
    private fun saveArchive() {
        // The label is read here on the main thread, before the background work starts.
        val label = labelEdit.text.toString().trim()

        object : BusyTask<Void, Void, LayerManager.LayerInfo?>(this) {

            override fun onPreExecute() {
                super.onPreExecute()
                ProgressHelper.showProgress(this@AddOfflineArchiveMapActivity, true)
            }

            override fun doInBackground(vararg params: Void): LayerManager.LayerInfo? {
                val archiveFile = this@AddOfflineArchiveMapActivity.archiveFile
                // A null result hides the progress but leaves the activity open, so the user can
                // retry.
                return if (tileSource != null && archiveFile != null && archiveFile.exists() && archiveInfo != null 
                        && archiveInfo!!.status.isOk) {
                    val lm: LayerManager = LayerManager.getInstance(applicationContext)
                    lm.addArchiveLayer(tileSource!!, archiveFile, label, null, archiveInfo!!.bounds,
                        archiveInfo!!.minZoom, archiveInfo!!.maxZoom, null, true)
                } else null
            }

            override fun onPostExecute(result: LayerManager.LayerInfo?) {
                super.onPostExecute(result)
                ProgressHelper.showProgress(this@AddOfflineArchiveMapActivity, false)
                if (result != null) {
                    Notifier.show(Notifier.Notification.build(applicationContext, result))
                    finish()
                }
            }

        }.execute()
    }

    /**
     * Load the information for the archive.
     */
    private fun loadArchive(archiveFile: File, tileSource: TileSource) {
        pathView.text = archiveFile.absolutePath

        val app = MapAppComponentProvider.getComponent(applicationContext)

        // The tile source must also implement MapInfoResult, or this cast throws.
        val info = (tileSource as MapInfoResult).getMapInfo(
            applicationContext,
            archiveFile, app.getMapInfoHelper(applicationContext)
        )
        // On a failed status the fields below are never set, so saveArchive finds no tile source
        // and adds nothing.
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
        // These fields are assigned only after the archive reads as valid.
        this.tileSource = tileSource
        this.archiveFile = archiveFile

        val label = info.label
        if (label != null) {
            labelEdit.setText(label)
        }
        val minZoom = info.minZoom
        val maxZoom = info.maxZoom

        minZoomEdit.setText(minZoom.toString())
        maxZoomEdit.setText(maxZoom.toString())

        archiveInfo = info

        startPreviewLoad(archiveFile, tileSource, info)
    }

    private fun startPreviewLoad(file: File, tileSource: TileSource, info: MapInfo) {
        PreviewLoadTask(info, this, file, tileSource).execute()
    }

    private fun hidePreviewGroup() {
        MapInfoHelper.hide(previewGroup)
    }

    /**
     * The task holds the activity until it completes.
     */
    @SuppressLint("StaticFieldLeak")
    class PreviewLoadTask(private val info: MapInfo, private val activity: AddOfflineArchiveMapActivity, private val file: File, private val tileSource: TileSource) :
        AsyncTask<Void, Void, BoundingBox?>() {

        private var error: Exception? = null

        private val center = GeoPoint()

        override fun doInBackground(vararg params: Void): BoundingBox? {
            var bbox: BoundingBox? = null
            try {
                // An archive without bounds is previewed against the whole world.
                bbox = info.bounds ?: BoundingBox.world()
                bbox.includePoint(center)
            } catch (e: Exception) {
                error = e
                bbox = null
            }
            return bbox
        }

        override fun onPostExecute(result: BoundingBox?) {
            super.onPostExecute(result)
            if (result != null) {
                activity.hidePreviewGroup()
                val storageDir = FileStorage.getStorageDir(activity)

                // register the archive with the tile source used in the preview
                val archiveId = System.currentTimeMillis().toString()
                val arcSpec = TileSource.ArchiveSpec(file.absolutePath, result, archiveId, null, info.minZoom, info.maxZoom)
                tileSource.registerArchive(activity, arcSpec, null)

                val dp256 = activity.resources.getDimensionPixelSize(DimenRes.preview_size)
                val maxZoom = tileSource.getMaxZoom()
                // -1: the archive has no preferred zoom level
                val zoom =
                    if (info.preferredZoom != -1) info.preferredZoom else {
                        max(
                            maxZoom,
                            TileMath.zoomForBounds(result, dp256, dp256, 1f, 20, 256) + 1
                        )
                    }

                // create the preview for the map.
                val cfg = TileMapPreviewFragment.PreviewConfig(
                    tileSource,
                    center.latitude, center.longitude,
                    zoom,
                    disableLandscapeMode = true, keepScreenOn = true,
                    withForeground = true
                )
                cfg.showBounds = false
                cfg.archiveFile = storageDir
                activity.previewFragment.showPreview(activity, cfg)
            } else {
                // Only an exception leads to the dialog; a null result without one shows nothing.
                error?.let {
                    val dialog = DialogHelper.createErrorDialog(
                        activity.getString(StringRes.error),
                        it.messageOf()
                    )
                    // The dialog carries the finish code, so onDialogResult closes the activity
                    // once the user answers.
                    dialog.arguments?.putInt("action", DIALOG_REQUEST_CODE_FINISH)
                    DialogHelper.showDialog(activity, dialog)
                }
            }
        }
    }

    companion object {
        /**
         * This code must match the check in onDialogResult, or the error dialog will not close the
         * activity.
         */
        private const val DIALOG_REQUEST_CODE_FINISH = 4711
    }
}
