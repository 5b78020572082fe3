/*
 * Runs a set of device checks and shows each one as a row in a grid, with its state, color, icon
 * and result text. createChecks builds the check objects into systemChecksArray, and onResume
 * wraps that array in a fresh SystemCheckAdapter before runSystemChecksAsync runs the checks one
 * after another on a background dispatcher, redrawing the grid after each. The checksRunning flag
 * is shared between the runner, the row click handler and the options menu, so failed rows can
 * only be tapped and checks can only be re-run once a pass has finished. Tapping a failed row
 * calls that check's openFixScreen, and the cache-root dialog and permission requests report back
 * through onRootSelected and onRequestPermissionsResult. The outcome of each pass is saved as the
 * preference "all_syschecks_passed".
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.GridLayoutAnimationController
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.miberen.mapapp.dlg.AlertOptionsDialog
import com.miberen.mapapp.dlg.CacheRootDialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.AppPermissions
import com.miberen.mapapp.util.BatteryHelper
import com.miberen.mapapp.util.DateTimes
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.LocationUtil
import com.miberen.mapapp.util.ReportBuilder
import java.io.File
import java.io.IOException

/**
 * Activity that runs a set of basic system checks and shows their results.
 */
class SystemCheckActivity : AppCompatActivity(), CacheRootDialogFragment.OnRootSelectedListener {

    /**
     * Filled by createChecks and shared by the adapter and the runner. Whenever it is rebuilt, the
     * grid needs a new adapter, because the old adapter still holds the previous check objects.
     */
    private lateinit var systemChecksArray: Array<SystemCheck>

    private lateinit var root: View
    /**
     * Shows child 1 from onCreate until onResume switches it to child 0.
     */
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var gridView: GridView

    /**
     * Starts as true, so taps and the re-run menu item stay blocked until the first pass finishes.
     * It is cleared on the main thread after each pass.
     */
    private var checksRunning = true

    /**
     * Walks the rows the adapter currently holds, so it reports the results of the last displayed
     * pass. Each check adds an indented "title : isOk" line, its detail text and a blank line. The
     * cast works because every check created in createChecks extends BaseSystemCheck.
     */
    private fun buildReport(): String {
        val sb = ReportBuilder()

        val title = getString(R.string.system_check) + " Report"
        sb.header(title)
        sb.add(DateTimes.formatDateTime(System.currentTimeMillis()))
        sb.add("${Build.DEVICE} (${Build.VERSION.SDK_INT})")
        sb.add("")

        val len = gridView.adapter.count
        for (i in 0 until len) {
            val item = gridView.adapter.getItem(i) as BaseSystemCheck

            sb.indented("${item.title().text} : ${item.isOk()}", 2)
            // A check that never set a detail falls back to its own result text. BlockSizeCheck,
            // for example, sets no detail when no size was read.
            val detailText = item.detail()?.text ?: item.resultText(applicationContext)
            sb.add(detailText)
            sb.add("")
        }

        return sb.toString()
    }

    /**
     * Create a list of system checks to be performed.
     */
    private fun createChecks() {
        val list = ArrayList<SystemCheck>()
        list.add(NetworkCheck(this))
        list.add(CacheRootCheck(this))
        list.add(BlockSizeCheck(this))
        list.add(LocationCheck(this))
        // Kept in step with the @RequiresApi(Q) on BackgroundLocationCheck, so that class is only
        // built on API 29 and above. The battery check is likewise only built on API 23 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            list.add(BackgroundLocationCheck(this))
        }
        if (Build.VERSION.SDK_INT >= 23) {
            list.add(BatteryOptimizationCheck(this))
        }
        list.add(ProjectionRegistryCheck(this))

        // Connectivity is only tested when the list is built. Both network-dependent checks are
        // therefore left out until createChecks runs again, which happens on the "Re-run checks"
        // menu item but not on resume.
        if (JsonRequestHelper.isNetworkAvailable(this)) {
            list.add(ServerConnectionCheck(this))
            list.add(SystemTimeCheck(this))
        }


        systemChecksArray = list.toTypedArray()
    }

    /**
     * Taps are ignored while a pass is running and on rows whose check passed. Only a failed,
     * finished row reaches its openFixScreen.
     */
    private fun onGridItemClick(av: AdapterView<*>, v: View, position: Int, id: Long) {
        if (checksRunning) return
        val item = gridView.getItemAtPosition(position) as BaseSystemCheck
        if (item.isOk()) return

        item.openFixScreen(this, AppHelper.getCacheRootDir(this))
    }

    /**
     * Runs the given checks one at a time in order and counts Ok and Warn as passes, and any other
     * status as a failure. For example, 5 Ok, 1 Warn and 1 Error give the pair (6, 1), which shows
     * the failure snackbar and stores false.
     */
    private fun runSystemChecksAsync(vararg checks: SystemCheck) {
        CoroutineScope(Dispatchers.Main).launch {
            val results = withContext(Dispatchers.Default) {
                checksRunning = true

                var sucCount = 0
                var failCount = 0
                for (check in checks) {
                    // Runs off the main thread, so each check's own work, such as network or NTP
                    // requests, does not block the UI.
                    val res = check.check(this@SystemCheckActivity)
                    when (res) {
                        SystemCheck.Status.Ok, SystemCheck.Status.Warn -> sucCount++
                        else -> failCount++
                    }
                    // Switches back to the main thread after each check so that row is redrawn as
                    // soon as its result exists, instead of all rows updating at the end.
                    withContext(Dispatchers.Main) {
                        gridView.invalidateViews()
                    }
                }

                sucCount to failCount
            }

            // Back on the main thread. Clearing the flag and then invalidating the options menu
            // lets onPrepareOptionsMenu enable "Re-run checks" again.
            checksRunning = false

            gridView.invalidateViews()
            invalidateOptionsMenu()

            var allPassed = true
            // results.second is the failure count, so a single failed check is enough to show the
            // snackbar. Its OK action has an empty body and only dismisses it.
            if (results.second > 0) {
                Snackbar.make(root, R.string.checks_failed, Snackbar.LENGTH_LONG)
                    .setAction(android.R.string.ok) { }
                    .show()

                allPassed = false
            }

            // Overwritten after every pass, so it always reflects the most recent run.
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .putBoolean("all_syschecks_passed", allPassed)
                .apply()
        }
    }

    /**
     * Leaves the grid without an adapter. The adapter is attached in onResume, which always
     * follows onCreate, so the grid shows its empty view until then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_check)

        root = findViewById(R.id.root)

        viewFlipper = findViewById(R.id.viewflipper)
        viewFlipper.displayedChild = 1

        gridView = findViewById(android.R.id.list)
        gridView.emptyView = findViewById(R.id.empty)

        createChecks()

        gridView.setOnItemClickListener { av, v, position, id ->
            onGridItemClick(av, v, position, id)
        }

        // animate the new results on layout changes ...
        val anim = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        // Rows fade in with a delay of 0.2 of the animation length per column and per row, which
        // staggers them across the grid whenever the layout animation runs.
        gridView.layoutAnimation = GridLayoutAnimationController(anim, 0.2f, 0.2f)
    }

    /**
     * Item ids 1, 2 and 3 are matched in onOptionsItemSelected, and id 2 is also looked up in
     * onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.location_provider_diagnostics)
        menu.add(0, 2, 0, "Re-run checks")
        menu.add(0, 3, 0, "Report")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                val callLiveTest =
                    Intent(this, ALocationProviderDiagnosticsActivity::class.java)
                startActivity(callLiveTest)
                return true
            }
            2 -> {
                // (re-)run all checks ...
                createChecks()
                // A new adapter is needed because the old one holds the previous array.
                gridView.adapter = SystemCheckAdapter(baseContext, layoutInflater, systemChecksArray)
                runSystemChecksAsync(*systemChecksArray)
                return true
            }
            3 -> {
                val report = buildReport()
                val dlg = AlertOptionsDialog()
                val b = Bundle()
                // The dialog takes its title and message through the "title" and "msg" argument
                // keys.
                b.putString("title", "MD Report")
                b.putString("msg", report)
                dlg.arguments = b

                FragmentDialogs.showDialog(this, dlg)

                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Keeps "Re-run checks" disabled while a pass is running, so two passes do not run over
        // the same check objects at once.
        menu.findItem(2)?.isEnabled = !checksRunning

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result of the background-location request, which uses this code, is
        // looked at. A denial there is passed on to AppPermissions.onDenied.
        if (requestCode == 47156 && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
            AppPermissions.onDenied(applicationContext)
        }
    }

    /** The root picked in the cache-root row's fix dialog is stored, and the checks run again. */
    override fun onRootSelected(root: File) {
        // Stores the chosen path under "sdcard.cache.root" before re-running, so the cache-root
        // and block-size checks, which call AppHelper.getCacheRootDir, see the new folder. The
        // existing adapter is kept because the array is unchanged.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("sdcard.cache.root", root.absolutePath).apply()
        runSystemChecksAsync(*systemChecksArray)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the return from a settings screen or permission prompt
        // opened by a fix. Each time, the checks re-run against the same objects behind a fresh
        // adapter.
        gridView.adapter = SystemCheckAdapter(baseContext, layoutInflater, systemChecksArray)
        viewFlipper.displayedChild = 0

        runSystemChecksAsync(*systemChecksArray)
    }

    /**
     * Holds the child views of one row and is kept in the row's tag, so recycled rows skip the
     * findViewById calls.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvTook: TextView
        lateinit var viewswitcher: ViewSwitcher
        lateinit var viewIcon: View
    }

    /**
     * The resource id of -1 is never used, because getView inflates system_check_item itself.
     * isEnabled returns true for every row, so taps on passing or pending rows are filtered in
     * onGridItemClick.
     */
    private class SystemCheckAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        items: Array<SystemCheck>
    ) : ArrayAdapter<SystemCheck>(ctx, -1, items) {

        override fun isEnabled(position: Int): Boolean {
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val viewHolder: ViewHolder
            if (convertView == null) {
                v = inflater.inflate(R.layout.system_check_item, parent, false)
                viewHolder = ViewHolder()
                viewHolder.tvLabel = v.findViewById(R.id.tv_label)
                viewHolder.tvTook = v.findViewById(R.id.tv_took)
                viewHolder.viewswitcher = v.findViewById(R.id.viewswitcher)
                viewHolder.viewIcon = v.findViewById(R.id.icon)
                v.tag = viewHolder
            } else {
                v = convertView
                viewHolder = v.tag as ViewHolder
            }

            val item = getItem(position)
            if (null != item) {
                viewHolder.tvLabel.text = item.label(context)
                // Only a finished check switches the row to the switcher's second child and sets
                // the label color, icon and result text. A pending row gets only its label.
                if (!item.isPending()) {
                    viewHolder.viewswitcher.displayedChild = 1
                    if (item.isOk()) {
                        // The colors come from the companion object. The same isOk flag picks both
                        // the icon variant and the color.
                        viewHolder.tvLabel.setTextColor(okColor)
                        viewHolder.viewIcon.setBackgroundResource(item.iconRes(true))
                    } else {
                        viewHolder.tvLabel.setTextColor(errorColor)
                        viewHolder.viewIcon.setBackgroundResource(item.iconRes(false))
                    }
                    viewHolder.tvTook.text = item.resultText(context)
                }

            }

            return v
        }
    }

    private class NetworkCheck(ctx: Context) :
        BaseSystemCheck(ctx, Detail(ctx.getString(R.string.network), "Network"), "Checking network connection ...") {
        /**
         * Fails only when no network is reported. Its fix opens the wireless settings screen.
         */
        override fun performCheck(activity: FragmentActivity): Status {
            val isOnline = JsonRequestHelper.isNetworkAvailable(activity)
            val detail = if (isOnline) Detail(
                activity.getString(R.string.successful),
                "Success"
            ) else Detail(activity.getString(R.string.no_network_connection))
            setDetail(detail)

            return if (isOnline) Status.Ok else Status.Error
        }

        override fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
            val callIntentSettings = Intent(Settings.ACTION_WIRELESS_SETTINGS)
            ctx.startActivity(callIntentSettings)
        }
    }

    private class SystemTimeCheck(ctx: Context) :
        BaseSystemCheck(ctx, Detail(ctx.getString(R.string.system_time), "System Time"), "Checking system date / time ...") {
        override fun performCheck(activity: FragmentActivity): Status {
            val ntpClient = NtpClient()

            return try {
                // Sends an NTP request to pool.ntp.org with 10 * 1000 passed for both timeout
                // arguments and uses element 0 of the reply as the server time.
                val serverTime = ntpClient.requestTime("pool.ntp.org", 10 * 1000, 10 * 1000)[0]
                val now = System.currentTimeMillis()

                // The delta is local time minus server time, so a positive value means the device
                // clock is ahead. For example, a local time of 1000500 and a server time of
                // 1000000 show "Δ 500ms". The check returns Ok whatever the size of the delta.
                val detailMsg = "${DateTimes.formatDateTime(now)} (\u0394 ${(now - serverTime)}ms)"

                setDetail(Detail(detailMsg))
                Status.Ok
            } catch (e: IOException) {
                AppLog.logException(e)
                Status.Error
            }
        }

        override fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
            val setDateIntent = Intent(Settings.ACTION_DATE_SETTINGS)
            ctx.startActivity(setDateIntent)
        }
    }

    private class ServerConnectionCheck(ctx: Context) :
        BaseSystemCheck(ctx, Detail(ctx.getString(R.string.server_connection), "Server connection")) {
        /**
         * Passes only when the "osm" data URL returns text that parses as JSON and
         * JsonRequestHelper.hasResult accepts it. A null download falls through to Error, and any
         * exception is logged before falling through to Error too.
         */
        override fun performCheck(activity: FragmentActivity): Status {
            try {
                val url = JsonRequestHelper.buildLocalDataUrl("osm")
                JsonRequestHelper.downloadString(activity, url)?.let {
                    val jsonObj = JSONObject(it)
                    return if (JsonRequestHelper.hasResult(jsonObj)) Status.Ok else Status.Error
                }
            } catch (e: Exception) {
                AppLog.logException(e)
            }
            return Status.Error
        }

        override fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
            val callIntentSettings = Intent(Settings.ACTION_WIRELESS_SETTINGS)
            ctx.startActivity(callIntentSettings)
        }
    }

    private class CacheRootCheck(ctx: Context) :
        BaseSystemCheck(ctx, Detail(ctx.getString(R.string.prefs_key_sd_cache_root), "Cache Root Path")) {

        /**
         * Checks for existence first and write access second, so a missing folder is reported as
         * "not existing" rather than as not writable.
         */
        override fun performCheck(activity: FragmentActivity): Status {
            val appContext = activity.applicationContext
            val cacheRootDir = AppHelper.getCacheRootDir(appContext)
            return if (!cacheRootDir.exists()) {
                setDetail(
                    Detail(
                        appContext.getString(R.string.folder_not_existing, cacheRootDir.absolutePath),
                        "Not existing: ${cacheRootDir.absolutePath}"
                    )
                )
                Status.Error
            } else if (!FileUtils.isWritable(cacheRootDir)) {
                setDetail(
                    Detail(
                        appContext.getString(R.string.selected_folder_not_writable),
                        "Not writable: ${cacheRootDir.absolutePath}"
                    )
                )
                Status.Error
            } else {
                setDetail(Detail(cacheRootDir.absolutePath))
                Status.Ok
            }
        }

        /**
         * Opens CacheRootDialogFragment with "cancel" set to true. This activity implements that
         * dialog's OnRootSelectedListener, so a chosen folder is handled in onRootSelected.
         */
        override fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
            val preferencesDialog = CacheRootDialogFragment()
            preferencesDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogWithTitle)
            val b = Bundle()
            b.putBoolean("cancel", true)
            preferencesDialog.arguments = b
            preferencesDialog.show(ctx.supportFragmentManager, "dlg")
        }
    }

    private class BlockSizeCheck(ctx: Context) :
        BaseSystemCheck(ctx, Detail(ctx.getString(R.string.block_size_check))) {
        /**
         * Stays -1 until a size is read. It is kept between passes and is also used in the warning
         * text of openFixScreen.
         */
        private var blockSize = -1L

        override fun performCheck(activity: FragmentActivity): Status {
            val cacheRoot = AppHelper.getCacheRootDir(activity)
            // StatFs is only queried when the cache root's absolute path contains "ext". For any
            // other path, blockSize keeps its last value.
            if (cacheRoot.absolutePath.contains("ext")) {
                val stats = StatFs(cacheRoot.path)
                blockSize = stats.blockSizeLong
            }

            if (blockSize != -1L) {
                setDetail(Detail(activity.getString(R.string.block_size_0, blockSize)))
            }

            // The limit is 4096 bytes. A size of 4096 gives Ok and 32768 gives Warn, while an
            // unread size of -1 also gives Ok. Warn counts as a pass in runSystemChecksAsync.
            return if (blockSize <= 4096) {
                Status.Ok
            } else {
                Status.Warn
            }
        }

        override fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
            val dlg = AlertOptionsDialog()
            val b = Bundle()
            b.putString("msg", ctx.getString(R.string.block_size_warning, blockSize.toString() + " " + ctx.getString(R.string.bytes)))
            dlg.arguments = b
            FragmentDialogs.showDialog(ctx, dlg)
        }
    }

    private class LocationCheck(activity: Activity) :
        BaseSystemCheck(activity.applicationContext, Detail(activity.getString(R.string.location), "Location Access")) {
        private var permissionGranted = true

        /**
         * Tests in order: that a location provider is enabled, then the runtime location
         * permission, then, on API 29 and above, background access. The first failure sets its
         * detail and returns Error.
         */
        override fun performCheck(activity: FragmentActivity): Status {
            if (!TrackingUiHelper.isGpsEnabled(activity)) {
                val detail = Detail(
                    activity.getString(R.string.location_provider_disabled) + "\n" + activity.getString(R.string.enable_location_provider_hint),
                    "no location provider enabled"
                )
                setDetail(detail)
                return Status.Error
            }

            if (AppPermissions.needsRuntimePermissions()) {
                if (!LocationSettings.hasLocationPermission(activity)) {
                    val detail = Detail(
                        activity.getString(R.string.location_permission_missing) + "\n" + activity.getString(R.string.location_permission_hint),
                        "no location access permission"
                    )
                    setDetail(detail)
                    // Marks the failure as a missing permission, so openFixScreen asks for
                    // permissions instead of opening the location settings.
                    permissionGranted = false
                    return Status.Error
                } else if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(
                        activity,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    val detail = Detail(activity.getString(R.string.background_location_access_denied))
                    setDetail(detail)
                    permissionGranted = false
                    return Status.Error
                }
            }


            // Reaching this point means location access is usable. The last known position is
            // shown in the user's coordinate format if one exists, or "successful" otherwise.
            val location = LocationUtil.getLastKnownLocation(activity)
            if (null != location) {
                val coordProvider = CoordFormatterFactory.createFormatter(activity)

                val detail = Detail(coordProvider.formatCoords(activity, location.latitude, location.longitude))
                setDetail(detail)
            } else {
                setDetail(Detail(activity.getString(R.string.successful), "Success"))
            }


            return Status.Ok
        }

        override fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
            if (!permissionGranted) {
                // On API 29 and above, background access is requested together with fine location.
                // Older versions request fine location only.
                val permissions = if (Build.VERSION.SDK_INT >= 29) {
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    )
                } else {
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    )
                }
                ActivityCompat.requestPermissions(
                    ctx,
                    permissions,
                    123
                )
            } else {
                // If starting the location settings screen throws, its message is shown in a short
                // toast instead.
                try {
                    val callLocationSettings =
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    ctx.startActivity(callLocationSettings)
                } catch (e: Exception) {
                    val msg = e.localizedMessage
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private class BackgroundLocationCheck(activity: Activity) :
        BaseSystemCheck(activity.applicationContext, Detail(activity.getString(R.string.background_location_access))) {
        private var permissionGranted = true

        /**
         * Re-reads the permission on every pass, so openFixScreen always acts on the latest
         * result.
         */
        override fun performCheck(activity: FragmentActivity): Status {
            permissionGranted = LocationSettings.hasBackgroundLocationPermission(activity)

            return if (permissionGranted) {
                Status.Ok
            } else {
                Status.Error
            }
        }

        override fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
            if (!permissionGranted) {
                // Uses request code 47156, which onRequestPermissionsResult checks for a denial.
                ActivityCompat.requestPermissions(
                    ctx,
                    arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    47156
                )
            }
        }
    }

    private class BatteryOptimizationCheck(ctx: Context) :
        BaseSystemCheck(ctx, Detail(ctx.getString(R.string.battery_optimization), "Checking battery optimization")) {
        override fun performCheck(activity: FragmentActivity): Status {
            // Active battery optimization counts as a failure. Its fix asks to ignore
            // optimizations, and only on API 23 and above.
            return if (BatteryHelper.isBatteryOptimizationActive(activity)) Status.Error else Status.Ok
        }

        override fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
            if (Build.VERSION.SDK_INT >= 23) {
                BatteryHelper.requestIgnoreBatteryOptimizations(ctx)
            }
        }
    }

    private class ProjectionRegistryCheck(ctx: Context) :
        BaseSystemCheck(ctx, Detail(ctx.getString(R.string.projection_registry))) {
        /**
         * Passes when the map app component returns a non-null provider registry. Any exception is
         * logged and reported as Error.
         */
        override fun performCheck(activity: FragmentActivity): Status {

            try {
                val appContext = activity.baseContext
                val appCmp = AppHelper.getMapApp(appContext)
                val projReg = appCmp.getProviderRegistry(appContext)
                return if (projReg != null) Status.Ok else Status.Error
            } catch (e: Exception) {
                AppLog.logException(e)

                val emsg = e.localizedMessage
                // Uses the localized message first, then the plain message, and then a generic
                // error string, so the row always has some detail text.
                val msg = emsg ?: e.message ?: activity.getString(R.string.error_occurred)
                setDetail(Detail(msg))
                return Status.Error
            }
        }
    }

    companion object {
        /**
         * Used by SystemCheckAdapter for the label text of passing and failing rows.
         */
        val okColor: Int = Color.parseColor("#ff689f38")
        val errorColor: Int = Color.parseColor("#ffd55027")
        private val warnColor: Int = Color.parseColor("#ff2750d5")
    }
}
