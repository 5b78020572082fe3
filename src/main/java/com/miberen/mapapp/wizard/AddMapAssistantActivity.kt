/*
 * Takes a map file, either from the launching intent's data URI or from a picker started for a
 * format id, and detects its format on an IO thread. It shows the file's name, size and format,
 * then hands the file to a format-specific add screen. Below Android Q it opens the file straight
 * from the URI. On Q and newer it first collects required actions, such as copying the file into
 * an app map folder or, for OZI, picking the map's image file. These are listed with buttons, and
 * the launch happens only once a round yields none. MapInfoState carries the gathered values
 * between these steps, and the static requestCount counts collection rounds, so the first round
 * always offers its actions.
 */
package com.miberen.mapapp.wizard

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.PersistableBundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.webkit.MimeTypeMap
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.AddOfflineArchiveMapActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.BrowseMapsforgeMapsFagmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.StringFormatter
import com.miberen.mapapp.dlg.CopyFileDialogFragment
import com.miberen.mapapp.ozi.OziInfo
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.util.FileTypeDetector
import com.miberen.mapapp.util.FileTypeDetector.DetectedFileType
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.FormatLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Assistant to add a local map file (MBTiles, OZI, Mapsforge, GeoPDF, GeoTIFF, ...)
 */
class AddMapAssistantActivity : AppCompatActivity(), CopyFileDialogFragment.IPickFileFragment {

    /**
     * Values gathered so far (URI, file info, format, local file, parsed OZI info); replaced
     * wholesale when instance state is restored.
     */
    private var state = MapInfoState()
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvPath: TextView
    private lateinit var tvName: TextView
    private lateinit var tvSize: TextView
    private lateinit var tvMapFormat: TextView
    private lateinit var tvDetails: TextView
    private lateinit var tvError: TextView
    private lateinit var containerActionsRequired: View
    private lateinit var recyclerView: RecyclerView
    private var actionsRequired = false

    /**
     * Image file name that PickFileAction asked for; onActivityResult checks the picked file's
     * name against it.
     */
    private var pendingFileName: String? = null

    /**
     * Starts the map picker for a format id and receives permission results passed on from this
     * activity.
     */
    private val formatLauncher = FormatLauncher()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.add_map_assistant)

        // Reset only on a fresh start, so a recreated activity keeps counting rounds from where it
        // was.
        if (savedInstanceState == null) {
            requestCount = 0
        }

        viewSwitcher = findViewById(R.id.viewswitcher)
        tvPath = findViewById(R.id.tv_path)
        tvName = findViewById(R.id.tv_name)
        tvSize = findViewById(R.id.tv_size)
        tvMapFormat = findViewById(R.id.tv_map_format)
        tvDetails = findViewById(R.id.tv_format_details)
        tvError = findViewById(R.id.tv_error)

        containerActionsRequired = findViewById(R.id.container_actions_required)
        containerActionsRequired.visibility = View.GONE
        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.layoutManager = GridLayoutManager(this, 1)

        // The extra holds a format id; an id that maps to UNKNOWN makes require throw
        // IllegalArgumentException and crash onCreate. Child 1 stays shown until onActivityResult
        // switches back to child 0.
        if (intent.hasExtra("pickMap")) { // does the user want to choose a map ?
            val mf = intent.getIntExtra("pickMap", 0)
            DetectedFileType.fromId(mf).let { mapFormat ->
                require(mapFormat != DetectedFileType.UNKNOWN) { "Illegal map format" }
                viewSwitcher.displayedChild = 1
                formatLauncher.pickMapFile(this, mf)
            }
        } else {
            // Without a pick request the map comes in as the intent's data URI.
            intent.data?.also { uri ->
                readMapInfoAndContinueIfComplete(uri)
            } ?: run {
                tvError.text = "Uri is null !!"
            }
        }
    }

    /**
     * File info is read synchronously and a null result stops here with an error; format detection
     * then runs on Dispatchers.IO while the UI work stays on the main thread. The coroutine scope
     * is created ad hoc, not bound to the activity.
     */
    private fun readMapInfoAndContinueIfComplete(uri: Uri) {
        state.uri = uri

        val appCtx = applicationContext

        val fileInfo = FileUtils.getFileInfo(appCtx, uri)
        if (fileInfo == null) {
            showError("Can not read file info !!")
            return
        }

        state.fileInfo = fileInfo

        // Child 1 is shown while detection runs and child 0 once the fields are filled.
        CoroutineScope(Dispatchers.Main).launch {
            viewSwitcher.displayedChild = 1
            val mapFormat = withContext(Dispatchers.IO) {
                FileTypeDetector.detectFileType(appCtx, uri)
            }
            state.mapFormat = mapFormat
            tvPath.text = fileInfo.name
            tvSize.text = FileUtils.formatSize(fileInfo.size)
            tvMapFormat.text = mapFormat.describe(appCtx)
            viewSwitcher.displayedChild = 0

            // On Q and newer the file from getFileFromUri may be null; it is only needed later,
            // when no actions remain and the map screen is launched.
            if (!isAndroidQOrNewer()) {
                openFileForFormat(uri, mapFormat)
            } else {
                val file = FileUtils.getFileFromUri(uri)

                state.file = file
                checkRequiredActions()
            }
        }
    }

    /**
     * Show the passed text - if there is any.
     *
     * @param txt The text to show
     */
    private fun setDetails(txt: String?) {
        setTextOrHide(tvDetails, txt)
    }

    /**
     * Set the map name - if provided.
     *
     * @param txt
     */
    private fun setName(txt: String?) {
        setTextOrHide(tvName, txt)
    }

    /**
     * Hides the TextView's parent container for null or blank text; for example "  " hides it, and
     * null also clears the text to "".
     */
    private fun setTextOrHide(tv: TextView, txt: String?) {
        (tv.parent as View).also { container ->
            tv.text = txt ?: ""
            container.visibility =
                if (txt == null || txt.isBlank()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Nothing in this activity hides the error view again once shown.
     */
    private fun showError(txt: String) {
        tvError.also {
            it.visibility = View.VISIBLE
            it.text = txt
        }
    }

    /**
     * MBTiles has its own activity; a tile archive goes to AddOfflineArchiveMapActivity and the other
     * formats to AddLocalRenderedMapActivity, with the tile cache class name only when one is known. finish() then removes the assistant from the
     * back stack.
     */
    private fun launchMapActivity(mapFormat: DetectedFileType, f: File) {
        if (mapFormat == DetectedFileType.MBTILES) {
            val startIntent = Intent(this@AddMapAssistantActivity, AddMBTilesLayerFragmentActivity::class.java)
            startIntent.putExtra("fPath", f.absolutePath)
            startActivity(startIntent)
        } else {
            val screen = if (mapFormat == DetectedFileType.ARCHIVE) AddOfflineArchiveMapActivity::class.java else AddLocalRenderedMapActivity::class.java
            val startIntent = Intent(this@AddMapAssistantActivity, screen)
            FileTypeDetector.getTileCacheClass(applicationContext, mapFormat)?.also { tileCacheClass ->
                startIntent.putExtra("tc_classname", tileCacheClass.name)
            }
            startIntent.putExtra("fpath", f.absolutePath)
            startActivity(startIntent)
        }
        finish()
    }

    /**
     * Pre-Q path: needs a File behind the URI, otherwise it shows err_no_input and stays on the
     * assistant.
     */
    private fun openFileForFormat(uri: Uri, mapFormat: DetectedFileType) {
        FileUtils.getFileFromUri(uri)?.also { f ->
            launchMapActivity(mapFormat, f)
        } ?: run {
            showError(getString(R.string.err_no_input))
        }
    }

    /**
     * Must run after readMapInfoAndContinueIfComplete, because checkNotNull throws
     * IllegalStateException if uri or fileInfo is unset. A non-empty action list replaces the
     * adapter and shows the action panel; an empty one launches the map screen with state.file.
     */
    private fun checkRequiredActions() {
        val mapFormat = state.mapFormat
        checkNotNull(state.uri) { "uri is null !!" }.also { uri ->
            checkNotNull(state.fileInfo) { "fileInfo is null !!" }.also { fileInfo ->
                collectRequiredActions(this, fileInfo, uri) { actions ->
                    if (actions.isNotEmpty()) {
                        recyclerView.adapter = ActionsAdapter(this, layoutInflater, actions)
                        containerActionsRequired.visibility = View.VISIBLE
                        actionsRequired = true
                    } else {
                        state.file?.also { f ->
                            launchMapActivity(mapFormat, f)
                        } ?: run {
                            showError("The local map file is null")
                        }
                    }
                }
            }
        }
    }

    /**
     * File(name).name drops any directory part, so with dir /maps the name "sub/a.map" becomes
     * /maps/a.map. The canonical-path check rejects names like ".." that would resolve outside
     * dir, throwing IllegalArgumentException.
     */
    private fun fileInDir(dir: File, name: String): File {
        val f = File(dir, File(name).name)
        require(f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "Invalid file name: $name" }
        return f
    }

    private fun isAndroidQOrNewer(): Boolean {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Each call is one round and increments requestCount. For OZI the results arrive later from a
     * coroutine, and the early return keeps onResults from also firing with an empty list. An OZI
     * file whose extension is not "map" returns without calling onResults at all. For any other
     * format outside the listed cases, the empty list makes the caller launch directly.
     */
    private fun collectRequiredActions(
        ctx: Context,
        fileInfo: FileUtils.FileInfo,
        uri: Uri,
        onResults: (List<RequiredAction>) -> Unit
    ) {
        val actions = ArrayList<RequiredAction>()
        val ext = FileUtils.getExtension(fileInfo.name)
        requestCount++

        when (state.mapFormat) {
            DetectedFileType.OZI -> {
                val toDir = AppHelper.getMapFilesDir(ctx)
                if ("map" == ext) {
                    // The .map file is copied into the map folder and parsed only once; later
                    // rounds reuse state.oziInfo and the state.file set here.
                    CoroutineScope(Dispatchers.Main).launch {
                        val oziInfo = state.oziInfo ?: withContext(Dispatchers.IO) {
                            val inputStream = contentResolver.openInputStream(uri)
                                ?: throw IllegalStateException("can't be read $uri")
                            val tmpMapFile = fileInDir(toDir, fileInfo.name)
                            FileUtils.writeStreamToFile(inputStream, tmpMapFile)
                            state.file = tmpMapFile
                            val info = OziInfo.parse(tmpMapFile)
                            state.oziInfo = info
                            info
                        }

                        oziInfo?.also { info ->
                            setDetails(info.details)
                            setName(info.name)
                            info.imagePath?.also { file ->

                                val toFileName = file.name
                                val toFile = File(toDir, toFileName)
                                // on the first request the action is always offered
                                if (requestCount == 1 || !toFile.exists()) {
                                    actions.add(PickFileAction(toFileName, toDir))
                                }
                            }
                        }
                        onResults(actions)
                    }
                }
                return
            }
            DetectedFileType.MBTILES, DetectedFileType.MAPSFORGE,
            DetectedFileType.GEOPDF,
            DetectedFileType.GTIFF,
            DetectedFileType.GDAL_GENERIC -> {
                // Mapsforge files go to their own folder; the other listed formats go to the
                // general map files folder.
                val toDir: File = if (state.mapFormat == DetectedFileType.MAPSFORGE) {
                    BrowseMapsforgeMapsFagmentActivity.getMapsforgeDir(ctx)
                } else {
                    AppHelper.getMapFilesDir(ctx)
                }

                val toFile = fileInDir(toDir, fileInfo.name)
                // on the first request the action is always offered
                if (requestCount == 1 || !toFile.exists()) {
                    actions.add(CopyFileAction(uri, fileInfo, toDir))
                } else {
                    state.file = toFile
                }
            }
            else -> {}
        }

        onResults(actions)
    }

    /**
     * Only what writeToParcel wrote comes back, so fileInfo and oziInfo are null in the restored
     * state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState.containsKey("storedData")) {
            savedInstanceState.getParcelable<MapInfoState?>("storedData")?.apply {
                state = this
            }
        }
    }

    /**
     * Stores the state under the same "storedData" key that onRestoreInstanceState reads.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putParcelable("storedData", state)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Opens the file browser at the cache root via startActivity, so no result returns to
            // onActivityResult.
            234 -> {
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.action = "de.miberen.tilemapview.util.PICK_FILE"
                intent.putExtra("start.dir", AppHelper.getCacheRootDir(applicationContext).absolutePath)
                startActivity(intent)
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Any result other than RESULT_OK, including a cancelled picker, finishes the assistant.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == RESULT_OK) {
            viewSwitcher.displayedChild = 0
            // 1609 is the request code PickFileAction uses. Names are compared ignoring case: with
            // pending "Chart.png", "chart.PNG" passes while "chart.jpg" shows an error and stops.
            // A matching pick is copied into the map files folder by the dialog.
            if (requestCode == 1609) {
                intent?.data?.also { src ->
                    pendingFileName?.also { pending ->
                        FileUtils.getFileInfo(this, src)?.also { fileInfo ->
                            if (!pending.equals(fileInfo.name, true)) {
                                showError("$pending != ${fileInfo.name}")
                                return
                            }
                        }
                    }

                    val toDir = AppHelper.getMapFilesDir(this)
                    val df = CopyFileDialogFragment.newInstance(src, toDir)
                    df.show(supportFragmentManager, "dialog")
                }
            } else if (requestCode == DetectedFileType.OZI.id
                || requestCode == DetectedFileType.GEOPDF.id
                || requestCode == DetectedFileType.GTIFF.id
                || requestCode == DetectedFileType.MBTILES.id
                || requestCode == DetectedFileType.GDAL_GENERIC.id
                || requestCode == DetectedFileType.MAPSFORGE.id
                || requestCode == DetectedFileType.GARMIN.id
            ) {
                // A request code equal to one of the listed format ids treats the returned URI as
                // a new map and restarts detection.
                intent?.data?.also { uri ->
                    readMapInfoAndContinueIfComplete(uri)
                }
            }
        } else {
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty or denied first grant ends the assistant; only a granted first permission is
        // passed on to the launcher.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish()
        } else {
            formatLauncher.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
    }

    /**
     * Called once the copy dialog finishes. Re-running the check starts a round above 1, where
     * already existing target files count as done.
     */
    override fun onFileCopied() {
        checkRequiredActions()
    }

    /**
     * The parcel holds, in this order, the format id, uri, file path, fileUri, fileName and
     * complete. The Parcel constructor must read in exactly the order writeToParcel writes.
     */
    class MapInfoState() : Parcelable {

        var mapFormat: DetectedFileType = DetectedFileType.UNKNOWN
        var uri: Uri? = null
        var fileInfo: FileUtils.FileInfo? = null
        var file: File? = null
        var fileUri: Uri? = null
        var fileName: String? = null

        var complete = false

        var oziInfo: OziInfo? = null

        constructor(parcel: Parcel) : this() {
            DetectedFileType.fromId(parcel.readInt()).also {
                mapFormat = it
            }

            uri = parcel.readParcelable(Uri::class.java.classLoader)
            // A null path was written when file was null, so file stays null here.
            parcel.readString()?.also {
                file = File(it)
            }
            fileUri = parcel.readParcelable(Uri::class.java.classLoader)
            fileName = parcel.readString()

            // complete is stored as one byte, 1 for true and 0 for false.
            complete = parcel.readByte() != 0.toByte()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(mapFormat.id)
            parcel.writeParcelable(uri, flags)
            parcel.writeString(file?.absolutePath)
            parcel.writeParcelable(fileUri, flags)
            parcel.writeString(fileName)
            parcel.writeByte(if (complete) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The companion is named CREATOR, which is how Parcelable unmarshalling finds the factory.
         */
        companion object CREATOR : Parcelable.Creator<MapInfoState> {
            override fun createFromParcel(parcel: Parcel): MapInfoState {
                return MapInfoState(parcel)
            }

            override fun newArray(size: Int): Array<MapInfoState?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * The abstract base class for required actions.
     */
    private abstract class RequiredAction {
        /**
         * Each action supplies a button title, a label text and the work run when its row or
         * button is tapped.
         */
        open val titleRes: Int
            get() = R.string.action_default

        abstract fun execute(activity: FragmentActivity)

        open fun getDescription(ctx: Context): CharSequence {
            return ""
        }
    }

    /**
     * Copy the source file into the passed target dir
     *
     */
    private class CopyFileAction(
        private val sourceUri: Uri, private val fileInfo: FileUtils.FileInfo, private val toDir: File
    ) : RequiredAction() {
        override val titleRes: Int
            get() = R.string.copy_file

        /**
         * Shows the copy dialog for sourceUri into toDir; the activity's onFileCopied then starts
         * the next round.
         */
        override fun execute(activity: FragmentActivity) {
            val df = CopyFileDialogFragment.newInstance(sourceUri, toDir)
            df.show(activity.supportFragmentManager, "dialog")
        }

        override fun getDescription(ctx: Context): CharSequence {
            return StringFormatter.getFormattedString(ctx, R.string.copy_file_to_dir, fileInfo.name, toDir.name)
        }
    }

    /**
     * Pick the file by launching the file choose intent
     */
    private inner class PickFileAction(private val wantedFileName: String, private val toDir: File) : RequiredAction() {

        override fun execute(activity: FragmentActivity) {
            pendingFileName = wantedFileName
            val ext = FileUtils.getExtension(wantedFileName)
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
            AppLog.logInfo("mimeType: $mimeType")
            FormatLauncher.pickFile(activity, 1609, mimeType, wantedFileName)
        }

        override fun getDescription(ctx: Context): CharSequence {
            return StringFormatter.getFormattedString(ctx, R.string.pick_file_to_dir, wantedFileName, toDir.name)
        }
    }

    private class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.tv_label)
        val button: Button = itemView.findViewById(R.id.bt_execute)
    }

    /**
     * Adapter for the "required actions"
     */
    private inner class ActionsAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        private val actions: List<RequiredAction>
    ) : RecyclerView.Adapter<ActionViewHolder>() {
        /**
         * Descriptions are built with the application context rather than the passed one.
         */
        private val appContext: Context = ctx.applicationContext

        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            val action = actions[position]
            holder.label.text = action.getDescription(appContext)
            holder.button.setText(action.titleRes)

            // Tapping the row and tapping the button run the same action.
            holder.itemView.setOnClickListener {
                action.execute(this@AddMapAssistantActivity)
            }
            holder.button.setOnClickListener {
                action.execute(this@AddMapAssistantActivity)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            val view = inflater.inflate(R.layout.item_required_action, parent, false)
            return ActionViewHolder(view)
        }

        override fun getItemCount() = actions.size

    }

    companion object {
        /**
         * Static, so the count is shared by all instances in the process and outlives activity
         * recreation; it is reset only in onCreate without saved state.
         */
        private var requestCount = 0
    }
}
