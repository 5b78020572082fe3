/*
 * Lets a user import a geodata file that arrives as the start intent's data URI. App components
 * are initialized first; then a background task detects the format, parses the file into a
 * FeatureCollector with the matching importer, and wraps the outcome in an AnalyzeResult. That
 * result is kept in a field and saved as a Parcelable across recreation. It is also applied to the
 * UI, which suggests a name, enables the waypoint, track or route radio buttons and lists the
 * detected features in a grid. Pressing import passes the chosen type, name and URI to a headless
 * BaseLayerConfig fragment, whose callbacks drive a progress dialog and, on success, finish this
 * screen and open a list or the map.
 */
package com.miberen.mapapp.wizard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.miberen.mapapp.AnimRes
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.GeoFormats
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayoutRes
import com.miberen.mapapp.MapAppComponentProvider
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.PluralsRes
import com.miberen.mapapp.StorageDirs
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TextResolver
import com.miberen.mapapp.TrackListFragmentActivity
import com.miberen.mapapp.MapInitializer
import com.miberen.mapapp.ui.ProgressDialogFragment

import j0.DialogHelper
import j0.DisplayHelper
import j0.Log
import j0.ProgressHelper

import l0.BaseLayerConfig

import o0.CsvImporter
import o0.FeatureCollector
import o0.GpxImporter
import o0.ItemListener
import o0.KmlImporter
import o0.KmzImporter
import o0.TcxImporter

import p.DialogListeners

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Receives import task callbacks through BaseLayerConfig.TaskCallbacks; the same "frg_pgr" tag
 * names the progress fragment for both the analysis and the import phase.
 */
class ImportGeoDataActivity : AppCompatActivity(), BaseLayerConfig.TaskCallbacks {

    /**
     * Set from the intent in onCreate and replaced by the result's URI once a successful result is
     * applied; used as a name fallback and passed to the import task.
     */
    private var uri: Uri? = null
    /**
     * Null until analysis finishes or a saved result is restored. startImport and onTaskStarted
     * dereference it with !!, which holds only because the import button is enabled nowhere but in
     * applyAnalyzeResult, after this field is set.
     */
    private var analyzeResult: AnalyzeResult? = null

    private lateinit var etName: EditText
    private lateinit var tvStatus: TextView
    private lateinit var gridView: GridView

    private lateinit var rbWaypoints: RadioButton
    private lateinit var rbTrack: RadioButton
    private lateinit var rbRoute: RadioButton
    private lateinit var importButton: Button
    private var progressFragment: ProgressDialogFragment? = null

    // import type preferred by the caller, applied to a single track
    private var prefType = -1
    /**
     * -1 until a result is applied, then 2, 1 or 4 following the waypoint, track or route radio
     * button; sent unchanged to the import task.
     */
    private var importType = -1

    /**
     * onPreExecute runs on the main thread to set the status text, prefill the name and add the
     * progress fragment, doInBackground parses the file, and onPostExecute stores and applies the
     * result and removes the fragment.
     */
    private inner class AnalyzeTask(private val uri: Uri) : AsyncTask<Void, Void, AnalyzeResult>() {

        /**
         * Filled by whichever importer runs and handed to the success result; a fresh instance per
         * task, so one run's features never mix with another's.
         */
        private val collector = FeatureCollector()
        /**
         * Written in doInBackground and read in onPostExecute for the fallback summary name; stays
         * null when detection fails.
         */
        private var format: GeoFormats.Format? = null

        /**
         * Set only when onPreExecute found a non-blank name; while it is set, onPostExecute does
         * not replace the field with the generated summary.
         */
        private var suggestedName: String? = null

        private val progressListener: ItemListener = ProgressListener(this@ImportGeoDataActivity)

        /**
         * Every importer exception is caught and turned into an error result, so the task never
         * ends by throwing; an undetected format and any format outside the five handled ones both
         * yield an error result carrying the unknown-type string.
         */
        override fun doInBackground(vararg params: Void): AnalyzeResult {
            val context = baseContext

            format = GeoFormats.detectFormat(context, uri)
            val fmt = format ?: return AnalyzeResult(IllegalArgumentException(getString(StringRes.unknown_type)))

            return when (fmt) {
                GeoFormats.Format.GPX -> try {
                    GpxImporter().read(this@ImportGeoDataActivity, collector, uri, progressListener)
                    AnalyzeResult(collector, uri)
                } catch (e: Exception) {
                    AnalyzeResult(e)
                }
                GeoFormats.Format.TCX -> try {
                    TcxImporter().read(this@ImportGeoDataActivity, collector, uri, progressListener)
                    AnalyzeResult(collector, uri)
                } catch (e: Exception) {
                    AnalyzeResult(e)
                }
                GeoFormats.Format.KML -> try {
                    KmlImporter().read(this@ImportGeoDataActivity, collector, uri, progressListener)
                    AnalyzeResult(collector, uri)
                } catch (e: Exception) {
                    AnalyzeResult(e)
                }
                GeoFormats.Format.KMZ -> try {
                    // The KMZ and CSV importers get the application context, while the other three
                    // get the activity itself.
                    KmzImporter().read(this@ImportGeoDataActivity.applicationContext, collector, uri, progressListener)
                    AnalyzeResult(collector, uri)
                } catch (e: Exception) {
                    AnalyzeResult(e)
                }
                GeoFormats.Format.CSV -> try {
                    CsvImporter().read(this@ImportGeoDataActivity.applicationContext, collector, uri, progressListener)
                    AnalyzeResult(collector, uri)
                } catch (e: Exception) {
                    AnalyzeResult(e)
                }
                else -> AnalyzeResult(IllegalArgumentException(getString(StringRes.unknown_type)))
            }
        }

        /**
         * The busy flag is set first and cleared again in onPostExecute.
         */
        override fun onPreExecute() {
            ProgressHelper.setBusy(this@ImportGeoDataActivity, true)
            try {
                tvStatus.text = TextResolver.resolve(this@ImportGeoDataActivity.applicationContext, StringRes.analyzing, "\u2026")

                // Prefers the provider's display name and falls back to the URI's last path
                // segment; failures here are only logged, so the progress fragment is still added
                // below.
                var name = queryDisplayName(uri)
                if (name == null) {
                    name = uri.lastPathSegment
                }
                if (!name.isNullOrBlank()) {
                    suggestedName = name
                    etName.setText(name)
                }
            } catch (e: Exception) {
                Log.logException(e)
            }

            // Shown over a semi-transparent scrim inside frg_container; commitAllowingStateLoss
            // lets the add go through even after the activity state has been saved.
            val pf: ProgressDialogFragment = ProgressDialogFragment()
            val args = Bundle()
            args.putInt("bg_scrim", scrimColor)
            args.putString("msg", getString(StringRes.analyzing))
            pf.arguments = args

            supportFragmentManager.beginTransaction()
                    .add(IdRes.frg_container, pf, "frg_pgr")
                    .commitAllowingStateLoss()
        }

        /**
         * The busy flag is cleared even when finishing, but all UI work, including removing the
         * progress fragment, is skipped then. A name taken from waypoint data wins; the generated
         * summary is used only when no file name was found earlier. setAnalyzeResult can overwrite
         * the name again afterwards.
         */
        override fun onPostExecute(analyzeTaskResult: AnalyzeResult) {
            ProgressHelper.setBusy(this@ImportGeoDataActivity, false)
            if (!isFinishing) {
                val importName = extractSuggestedName(analyzeTaskResult)
                if (!importName.isNullOrBlank()) {
                    etName.setText(importName)
                } else if (suggestedName == null) {
                    etName.setText(buildResultMessage(analyzeTaskResult, format))
                }
                setAnalyzeResult(analyzeTaskResult)

                // Removes the analysis dialog added in onPreExecute under the same tag.
                val pf = supportFragmentManager.findFragmentByTag("frg_pgr")
                if (pf != null) {
                    supportFragmentManager.beginTransaction()
                            .remove(pf)
                            .commitAllowingStateLoss()
                }
            }
        }

    }

    /**
     * Counts tracks, segments and waypoints as the importers report them, ignores other item
     * types, and rebuilds a summary message no more than once per 500 ms window.
     */
    private class ProgressListener(private val activity: ImportGeoDataActivity) : ItemListener {
        /**
         * Receives the latest composed summary.
         */
        private var pgrInfo = BaseLayerConfig.ProgressInfo()
        private var waypointCount = 0
        private var trackCount = 0
        private var segmentCount = 0
        /**
         * Starts at 0, so the very first item always produces a message.
         */
        private var lastUpdate = 0L

        override fun onItem(item: ItemListener.ItemType) {
            when (item) {
                ItemListener.ItemType.Waypoint -> waypointCount++
                ItemListener.ItemType.Track -> trackCount++
                ItemListener.ItemType.Tracksegment -> segmentCount++
                else -> {}
            }
            val now = System.currentTimeMillis()
            // update the message at most every 500 ms
            if (now - lastUpdate > 500) {
                val res = activity.resources
                val sb = StringBuilder()
                // Parts are joined by ", " in the order tracks, segments, waypoints, and zero
                // counts are left out; for example, 2 tracks, 5 segments and no waypoints give the
                // track and segment plurals only.
                if (trackCount > 0) {
                    sb.append(res.getQuantityString(PluralsRes.tracks, trackCount, trackCount))
                }
                if (segmentCount > 0) {
                    if (sb.isNotEmpty()) {
                        sb.append(", ")
                    }
                    sb.append(res.getQuantityString(PluralsRes.track_segments, segmentCount, segmentCount))
                }
                if (waypointCount > 0) {
                    if (sb.isNotEmpty()) {
                        sb.append(", ")
                    }
                    sb.append(res.getQuantityString(PluralsRes.waypoints, waypointCount, waypointCount))
                }
                // When every counter is zero, the previous message is left as it is.
                if (sb.isNotEmpty()) {
                    pgrInfo.message(sb.toString())
                }

                lastUpdate = now
            }
        }
    }

    /**
     * Either a success holding the collector and URI, or a failure holding only a message with
     * both fields null. Parcelable so the activity can save it in onSaveInstanceState and restore
     * it in onCreate.
     */
    private class AnalyzeResult : BaseLayerConfig.TaskResult, Parcelable {
        private val uri: Uri?
        private val collector: FeatureCollector?

        val isValid: Boolean
            get() = collector?.isValid ?: false

        fun getCollector(): FeatureCollector? {
            return collector
        }


        /**
         * Marks the base result as successful, which is what isSuccess later reports.
         */
        constructor(collector: FeatureCollector, uri: Uri) : super(true, -1) {
            this.collector = collector
            this.uri = uri
        }

        /**
         * The message falls back from the localized text to the plain one and can still be null.
         */
        constructor(e: Exception) : super(e.localizedMessage ?: e.message) {
            this.collector = null
            this.uri = null
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them: message, success flag,
         * then a presence int before each of URI and collector; changing one side without the
         * other breaks restoring.
         */
        constructor(`in`: Parcel) {
            message(`in`.readString())
            isSuccess = `in`.readInt() > 0
            this.uri = if (`in`.readInt() > 0) `in`.readParcelable(AnalyzeResult::class.java.classLoader) else null
            this.collector = if (`in`.readInt() > 0) `in`.readParcelable(AnalyzeResult::class.java.classLoader) else null
        }

        override fun describeContents(): Int {
            return 0
        }

        fun getName(): String? {
            return collector?.name()
        }

        fun getDescription(): String? {
            return collector?.description()
        }

        fun getTrackName(): String? {
            return collector?.trackName()
        }

        /**
         * Gives the expected item count used as the import progress maximum and as the percent
         * divisor. Type 1 or 3 gives segments plus one (3 segments give 4), type 2 gives the
         * waypoint count, any other type gives 2, and a missing collector gives 0.
         */
        fun getTotalCount(): Int {
            val fc = collector ?: return 0
            return when (fc.type()) {
                1, 3 -> fc.segmentCount() + 1
                2 -> fc.waypointCount()
                else -> 2
            }
        }

        fun getTrackCount(): Int {
            return collector?.trackCount() ?: 0
        }

        fun getSegmentCount(): Int {
            return collector?.segmentCount() ?: 0
        }

        fun getTrackPointCount(): Int {
            return collector?.trackPointCount() ?: 0
        }

        /**
         * 0 means there is no collector; applyAnalyzeResult then shows a message instead of the
         * feature grid.
         */
        fun getType(): Int {
            return collector?.type() ?: 0
        }

        fun getUri(): Uri? {
            return uri
        }

        fun getWaypointCount(): Int {
            return collector?.waypointCount() ?: 0
        }

        fun hasAccuracies(): Boolean {
            return collector?.hasAccuracies() ?: false
        }

        fun hasAltitudes(): Boolean {
            return collector?.hasAltitudes() ?: false
        }

        fun hasSpeeds(): Boolean {
            return collector?.hasSpeeds() ?: false
        }

        fun hasTimes(): Boolean {
            return collector?.hasTimes() ?: false
        }

        fun hasWaypointAltitudes(): Boolean {
            return collector?.hasWaypointAltitudes() ?: false
        }

        /**
         * Each parcelable is preceded by a 1 or 0 presence int that the Parcel constructor checks
         * before reading it.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(message())
            dest.writeInt(if (isSuccess) 1 else 0)
            dest.writeInt(if (getUri() == null) 0 else 1)
            dest.writeParcelable(getUri(), 0)
            dest.writeInt(if (getCollector() == null) 0 else 1)
            dest.writeParcelable(getCollector(), 0)
        }

        companion object {

            /**
             * Required by Parcelable so that getParcelable in onCreate can rebuild the result.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<AnalyzeResult> = object : Parcelable.Creator<AnalyzeResult> {
                override fun createFromParcel(`in`: Parcel): AnalyzeResult {
                    return AnalyzeResult(`in`)
                }

                override fun newArray(size: Int): Array<AnalyzeResult?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * One grid cell: present picks the present or absent icon, and bold picks the typeface.
     */
    class FeatureItem(val name: String, val present: Boolean = true,
                      val bold: Boolean = false)

    /**
     * Renders FeatureItems into the detected-features grid, one inflated cell each.
     */
    class FeaturesArrayAdapter(context: Context, private val inflater: LayoutInflater, items: ArrayList<FeatureItem>) : ArrayAdapter<ImportGeoDataActivity.FeatureItem>(context, LayoutRes.import_feature_item, items) {

        private class ViewHolder(val icon: ImageView, val tvFeature: TextView)

        /**
         * Recycled views reuse the ViewHolder stored in their tag, while new views are inflated
         * and tagged; a null item leaves a recycled cell showing its previous content.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val result: View
            if (convertView == null) {
                result = inflater.inflate(LayoutRes.import_feature_item, parent, false)
                holder = ViewHolder(result.findViewById(IdRes.iv_icon), result.findViewById(IdRes.tv_feature))
                result.tag = holder
            } else {
                result = convertView
                holder = convertView.tag as ViewHolder
            }

            val item = getItem(position)
            if (item != null) {
                holder.icon.setImageResource(if (item.present) DrawableRes.ic_feature_present else DrawableRes.ic_feature_absent)
                holder.tvFeature.text = item.name
                holder.tvFeature.setTypeface(if (item.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            }

            return result
        }

        /**
         * Every cell reports itself as enabled.
         */
        override fun isEnabled(position: Int): Boolean {
            return true
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and clears the activities above
     * it; sort order 0 is passed to the list.
     */
    private fun openRouteList(id: Long) {
        val intent = Intent(this, P2PRouteListFragmentActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("sort.order", 0)
        startActivity(intent)
    }

    /**
     * Same launch pattern as the route list, aimed at the track list.
     */
    private fun openTrackList(id: Long) {
        val intent = Intent(this, TrackListFragmentActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("sort.order", 0)
        startActivity(intent)
    }

    /**
     * The map activity class comes from the component provider rather than being fixed here.
     */
    private fun openMapActivity(id: Long) {
        val activityClz = MapAppComponentProvider.get(this).mapActivityClass()
        val intent = Intent(this, activityClz)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Refuses to run until a result has set importType. Disabling the button stops a second task
     * from starting. The task fragment is added headless under the tag "task", which onBackPressed
     * and onTaskFinished look up.
     */
    private fun startImport() {
        if (importType == -1) {
            showMessageDialog(TextResolver.resolve(this, StringRes.error, ": ", TextResolver.resolve(this, StringRes.unknown_type)))
            return
        }
        importButton.isEnabled = false

        // Trimmed, and may be empty.
        val importName = etName.text.toString().trim()
        val configFragment = BaseLayerConfig()
        val args = Bundle()
        args.putInt("import.task.type", 2)
        args.putInt("import.task.import_type", importType)
        args.putString("import.task.import_name", importName)
        args.putParcelable("import.uri", uri)

        // Route imports are generalized above 100 track points: 101 points give true, 100 give
        // false.
        if (importType == 4) {
            analyzeResult!!.let {
                val generalize = it.getTrackPointCount() > 100
                args.putBoolean("import.task.route.generalize", generalize)
            }
        }

        configFragment.arguments = args
        supportFragmentManager.beginTransaction()
                .add(configFragment, "task")
                .commit()
    }

    /**
     * Applies to type 2 only. With more than one waypoint it returns the collector's name if that
     * is non-blank; with exactly one it returns a non-blank track name; otherwise it returns null,
     * and the caller keeps or builds another name.
     */
    private fun extractSuggestedName(b: AnalyzeResult): String? {
        val s = b.getName()

        if (b.getType() == 2) {
            if (b.getWaypointCount() > 1 && !s.isNullOrBlank()) {
                return s
            } else if (b.getWaypointCount() == 1 && b.getCollector()?.trackName().isNullOrBlank().not()) {
                return b.getCollector()?.trackName()
            }
        }
        return null
    }

    /**
     * Builds the fallback import name. For example, type 1 with 3 tracks and a known format gives
     * the three-tracks plural followed by "(", the import string, ", ", the format label and ")".
     * Type 0 returns the bare import string, and types with no match use it as the label.
     */
    private fun buildResultMessage(b: AnalyzeResult, format: GeoFormats.Format?): String {
        if (b.getType() == 0) {
            return getString(StringRes.Import)
        }

        val label = when (b.getType()) {
            1 -> resources.getQuantityString(PluralsRes.tracks, b.getTrackCount(), b.getTrackCount())
            2 -> resources.getQuantityString(PluralsRes.waypoints, b.getWaypointCount(), b.getWaypointCount())
            4 -> resources.getQuantityString(PluralsRes.routes, b.getTrackCount(), b.getTrackCount())
            else -> getString(StringRes.Import)
        }

        if (format == null) {
            return label
        }

        val sb = StringBuilder(label)
        sb.append(" (").append(getString(StringRes.Import)).append(", ")
        sb.append(GeoFormats.formatLabel(applicationContext, format)).append(")")
        return sb.toString()
    }

    /**
     * Reads DISPLAY_NAME from the first row; gives null for a null cursor, no rows, a missing
     * column or any other exception. use closes the cursor on every path.
     */
    private fun queryDisplayName(uri: Uri): String? {
        try {
            val cursor = contentResolver.query(uri, null, null, null, null) ?: return null
            cursor.use {
                if (it.moveToFirst()) {
                    val idx = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    return it.getString(idx)
                }
                return null
            }
        } catch (e: Exception) {
            Log.logException(e)
            return null
        }

    }

    /**
     * Type 4 lists route and track point counts, 1 lists counts plus four per-point attributes,
     * and 2 lists waypoints and their altitudes; any other type gives an empty list, which clears
     * the grid.
     */
    private fun showFeatures(b: AnalyzeResult, type: Int) {
        val features = ArrayList<FeatureItem>()
        val trackCount = b.getTrackCount()
        val segmentCount = b.getSegmentCount()
        val trackPointCount = b.getTrackPointCount()

        when (type) {
            4 -> {
                features.add(FeatureItem(resources.getQuantityString(PluralsRes.routes, trackCount, trackCount)))
                features.add(FeatureItem(resources.getQuantityString(PluralsRes.trackpoints, trackPointCount, trackPointCount)))
            }

            1 -> {
                // The track row is present and bold only when there is at least one track.
                var hasTracks = trackCount > 0
                features.add(FeatureItem(resources.getQuantityString(PluralsRes.tracks, trackCount, trackCount),
                        hasTracks, hasTracks))

                // The segment row is also marked present when there are no tracks but there are
                // segments: 0 tracks and 2 segments give an absent track row and a present segment
                // row.
                hasTracks = if (!hasTracks) segmentCount > 0 else hasTracks
                features.add(FeatureItem(resources.getQuantityString(PluralsRes.track_segments, segmentCount, segmentCount),
                        hasTracks, hasTracks))
                features.add(FeatureItem(resources.getQuantityString(PluralsRes.trackpoints, trackPointCount, trackPointCount)))

                features.add(FeatureItem(getString(StringRes.times), b.hasTimes()))
                features.add(FeatureItem(getString(StringRes.altitudes), b.hasAltitudes()))
                features.add(FeatureItem(getString(StringRes.speeds), b.hasSpeeds()))
                features.add(FeatureItem(getString(StringRes.accuracies), b.hasAccuracies()))
            }

            2 -> {
                val wpCount = b.getWaypointCount()
                features.add(FeatureItem(resources.getQuantityString(PluralsRes.waypoints, wpCount, wpCount),
                        wpCount > 0, wpCount > 0))
                features.add(FeatureItem(getString(StringRes.altitudes), b.hasWaypointAltitudes()))
            }
        }

        gridView.adapter = FeaturesArrayAdapter(this, layoutInflater, features)
    }

    /**
     * True when the type has bit 1 set, there are at most one segment and exactly one track: type
     * 3 with 1 track and 0 segments passes, but with 2 segments it fails.
     */
    private fun isSingleTrack(b: AnalyzeResult): Boolean {
        return hasFlag(b.getType(), 1) &&
                b.getSegmentCount() < 2 && b.getTrackCount() == 1
    }

    /**
     * Tests the bit with a bitwise and: flags 3 with flag 1 give 1, so true; flags 2 give 0, so
     * false.
     */
    private fun hasFlag(flags: Int, flag: Int): Boolean {
        return flags and flag > 0
    }

    /**
     * The soft-input mode is set before super.onCreate. A restored result is applied at once, with
     * no new initialization or analysis. Otherwise the URI and preferred type come from the
     * intent, and analysis starts only after the components initialize without error. With no
     * intent it returns and leaves the UI in its initial state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        super.onCreate(savedInstanceState)
        title = getString(StringRes.Import) + " (" + getString(StringRes.geo_data) + ")"
        setContentView(LayoutRes.activity_import_geo_data)
        etName = findViewById(IdRes.et_name)
        gridView = findViewById(IdRes.gridview_detected_features)

        val animation = AnimationUtils.loadAnimation(this, AnimRes.grid_item_anim)
        // Delays each cell's animation by 0.2 of its duration per column and per row.
        val controller = GridLayoutAnimationController(animation, 0.2f, 0.2f)
        gridView.layoutAnimation = controller

        tvStatus = findViewById(IdRes.tv_status)

        rbWaypoints = findViewById(IdRes.rb_waypoints)
        rbTrack = findViewById(IdRes.rb_track)
        rbRoute = findViewById(IdRes.rb_route)

        importButton = findViewById(IdRes.bt_import)
        // Stays disabled until a valid result is applied and storage access is present.
        importButton.isEnabled = false

        importButton.setOnClickListener { startImport() }
        val cancelButton = findViewById<Button>(IdRes.bt_cancel)
        cancelButton.setOnClickListener { finish() }

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ANALYZE_RESULT)) {
            analyzeResult = savedInstanceState.getParcelable(KEY_ANALYZE_RESULT)
        }

        if (analyzeResult != null) {
            applyAnalyzeResult(analyzeResult!!)
        } else {
            val startIntent = intent ?: return

            // Keeps -1 when the extra is missing; only the value 4 changes anything, preselecting
            // the route for a single track.
            prefType = startIntent.getIntExtra("import.PREF_TYPE", prefType)

            val contentUri = startIntent.data
            uri = contentUri
            if (contentUri == null) {
                showMessageDialog(getString(StringRes.error_occurred))
            } else {
                // initialize the app components before analyzing the data
                val mapInit = MapAppComponentProvider.get(this).mapInitializer(application)
                mapInit.init(application, object : MapInitializer.InitListener {
                    override fun onInitFinished(initResult: MapInitializer.InitResult) {
                        // An initializer error, a finishing activity or an unavailable display
                        // shows the error dialog instead of starting analysis.
                        if (initResult.status() == MapInitializer.InitResult.InitStatus.ERROR || isFinishing || DisplayHelper.isUnavailable(this@ImportGeoDataActivity)) {
                            showMessageDialog(getString(StringRes.error_occurred))
                        } else {
                            AnalyzeTask(contentUri).execute()
                        }
                    }
                })
            }
        }
    }

    /**
     * A message in the progress info replaces the dialog text. Otherwise a percentage capped at
     * 100 is shown: progress 50 of 200 gives "25 % (51 / 200)", since the counter is shown
     * one-based. Updates before onTaskStarted sets progressFragment are dropped.
     */
    override fun onProgress(id: Int, pgrInfo: BaseLayerConfig.ProgressInfo) {
        val msg = pgrInfo.message()
        if (msg != null) {
            progressFragment?.setMessage(msg)
        } else {
            val totalCount = analyzeResult?.getTotalCount() ?: 0
            val percent = min(100, (pgrInfo.progress() * 100f / totalCount).roundToInt())
            val sb = StringBuilder(percent.toString() + " %")
            sb.append(" (").append((pgrInfo.progress() + 1).toString())
            sb.append(" / " + totalCount + ")")

            progressFragment?.let {f ->
                f.setProgress(pgrInfo.progress())
                f.setMessage(sb.toString())
            }
        }
    }

    /**
     * Shows a progress dialog whose maximum is the result's total count and keeps it in
     * progressFragment for onProgress; the shared "frg_pgr" tag lets onTaskFinished remove it.
     */
    override fun onTaskStarted(taskId: Int) {
        val pf = ProgressDialogFragment()
        val args = Bundle()
        args.putString("msg", getString(StringRes.importing))
        args.putInt("bg_scrim", scrimColor)
        args.putBoolean("prg_hor", true)
        args.putBoolean("prg_ind", true)
        args.putInt("prg_max", analyzeResult!!.getTotalCount())
        pf.arguments = args
        supportFragmentManager.beginTransaction().add(IdRes.frg_container, pf, "frg_pgr")
                .commitAllowingStateLoss()
        progressFragment = pf
    }

    override fun onTaskTick(taskId: Int) {
        //no-op
    }

    /**
     * Removes the task and progress fragments in one transaction. On success, task ids 1, 2 and 4
     * finish this screen and open the track list, the map or the route list. A failure leaves the
     * screen open, and any non-null message is shown as a dialog in either case.
     */
    override fun onTaskFinished(id: Int, taskId: Int, result: BaseLayerConfig.TaskResult) {
        val ftMgr = supportFragmentManager
        val ft = ftMgr.beginTransaction()

        val task = ftMgr.findFragmentByTag("task")
        if (task != null) {
            ft.remove(task)
        }

        val pf = ftMgr.findFragmentByTag("frg_pgr")
        if (pf != null) {
            ft.remove(pf)
        }
        ft.commitAllowingStateLoss()

        if (taskId == 1) {
            if (result.isSuccess) {
                finish()
                openTrackList(result.id)
            }
        } else if (taskId == 2) {
            if (result.isSuccess) {
                finish()
                openMapActivity(result.id)
            }
        } else if (taskId == 4) {
            if (result.isSuccess) {
                finish()
                openRouteList(result.id)
            }
        }
        if (result.message() != null) {
            showMessageDialog(result.message()!!)
        }
    }

    /**
     * After the default handling, every activity result is passed to the map initializer's
     * handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val mapApp = MapAppComponentProvider.get(this)

        val mapInit = mapApp.mapInitializer(application)
        mapInit.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back is blocked with a toast while the "task" fragment exists, that is, from startImport
     * until onTaskFinished removes it.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentByTag("task") != null) {
            Toast.makeText(this, StringRes.please_wait, Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The status line mirrors the message, and the dialog carries an error title and hides its
     * negative button.
     */
    private fun showMessageDialog(msg: String) {
        tvStatus.text = msg

        val df = DialogListeners()
        val bndl = Bundle()
        bndl.putString("title", TextResolver.resolve(this, StringRes.error, "!"))
        bndl.putString("msg", msg)
        bndl.putBoolean("bt.neg.visible", false)
        df.arguments = bndl
        DialogHelper.show(this, df)
    }

    /**
     * Applies a result to the UI. Waypoints and type 2 are the default, and the track branch
     * overrides them. Radio listeners are installed only in that branch. If storage access is
     * missing, it is requested and the import button stays disabled.
     */
    private fun applyAnalyzeResult(result: AnalyzeResult) {
        val isValidResult = result.isSuccess

        if (isValidResult) {
            uri = result.getUri()

            tvStatus.setText(StringRes.analysis_finished)
            etName.isEnabled = true

            if (!StorageDirs.hasAccess(application)) {
                StorageDirs.requestAccess(this)
            } else {
                // Enabled only when the result carries a valid collector.
                importButton.isEnabled = result.isValid
            }

            val hasWaypoints = result.getWaypointCount() > 0
            // Tracks count as present if any of the track, segment or point counts is above zero.
            val hasTracks = result.getTrackCount() > 0 || result.getTrackPointCount() > 0 || result.getSegmentCount() > 0

            importType = 2
            rbWaypoints.isChecked = true

            if (hasTracks) {
                importType = 1

                if (!result.getName().isNullOrBlank()) {
                    etName.setText(result.getName())
                }
                // With exactly one track, a non-blank description replaces the name set just
                // above.
                if (result.getTrackCount() == 1 && !result.getDescription().isNullOrBlank()) {
                    etName.setText(result.getDescription())
                }

                if (!hasWaypoints) {
                    rbWaypoints.isEnabled = false
                }
                rbTrack.isChecked = true

                // Only a single track may be imported as a route, and a preferred type of 4
                // preselects it; otherwise the route option is disabled.
                if (isSingleTrack(result)) {
                    var rbToCheck = rbTrack
                    if (prefType == 4) {
                        importType = 4
                        rbToCheck = rbRoute
                    }
                    // These checks run before the listeners are attached, so they do not fire the
                    // listener.
                    rbToCheck.isChecked = true
                } else {
                    rbRoute.isEnabled = false
                }

                val radioButtonListener = object : CompoundButton.OnCheckedChangeListener {

                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        // Only the newly checked button acts, and the partner's unchecked event is
                        // ignored. Each switch updates importType, may replace the name, and
                        // redraws the grid for the new type.
                        if (isChecked) {
                            if (buttonView === rbWaypoints) {
                                importType = 2
                                if (result.getWaypointCount() == 1 && result.getTrackName() != null) {
                                    etName.setText(result.getTrackName())
                                }
                            } else if (buttonView === rbTrack) {
                                importType = 1
                                applySuggestedName()
                            } else if (buttonView === rbRoute) {
                                importType = 4
                                applySuggestedName()
                            }
                            showFeatures(result, importType)
                        }
                    }

                    // Prefers the description and falls back to the URI's last path segment; does
                    // nothing when there is no URI.
                    private fun applySuggestedName() {
                        val sug = result.getDescription()
                        if (sug != null) {
                            etName.setText(sug)
                        } else {
                            val mi = uri ?: return
                            etName.setText(mi.lastPathSegment)
                        }
                    }
                }

                rbWaypoints.setOnCheckedChangeListener(radioButtonListener)
                rbTrack.setOnCheckedChangeListener(radioButtonListener)
                rbRoute.setOnCheckedChangeListener(radioButtonListener)

            } else if (hasWaypoints) {
                if (!result.getName().isNullOrBlank()) {
                    etName.setText(result.getName())
                }
                if (result.getWaypointCount() == 1 && !result.getTrackName().isNullOrBlank()) {
                    etName.setText(result.getTrackName())
                }
                // Track and route are disabled only for results whose type is 2.
                if (result.getType() == 2) {
                    rbTrack.isEnabled = false
                    rbRoute.isEnabled = false
                }
            }

            // Selecting all lets the user overwrite the suggested name by just typing.
            if (etName.isEnabled) {
                etName.selectAll()
            }
        } else if (result.message() != null) {
            tvStatus.text = TextResolver.resolve(this, StringRes.error)
            showMessageDialog(result.message()!!)
        }

        // Type 0 means there is no collector, so a message is shown instead of the grid, falling
        // back to the unknown-type string when the result has none.
        if (result.getType() != 0) {
            showFeatures(result, importType)
        } else {
            val msg = result.message() ?: getString(StringRes.unknown_type)
            showMessageDialog(msg)
        }
    }

    /**
     * Saved only when present; onCreate restores it under the same key.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (analyzeResult != null) {
            outState.putParcelable(KEY_ANALYZE_RESULT, analyzeResult)
        }
    }

    /**
     * The field is stored before the UI is updated, so later callbacks such as startImport and
     * onTaskStarted find it.
     */
    private fun setAnalyzeResult(result: AnalyzeResult) {
        analyzeResult = result
        applyAnalyzeResult(result)
    }

    companion object {
        private const val KEY_ANALYZE_RESULT = "ana.tsk.rslt"

        /**
         * ARGB black with partial alpha, used as the progress dialogs' scrim.
         */
        private val scrimColor = Color.parseColor("#88000000")

        val extensions: Array<String> = arrayOf(".gpx", ".kml", ".kmz", ".tcx")
        /**
         * Both aliases refer to the same array instance, so a change through any of the three
         * names shows in all of them.
         */
        val extensionsAlias1: Array<String> = extensions
        val extensionsAlias2: Array<String> = extensionsAlias1
    }

}
