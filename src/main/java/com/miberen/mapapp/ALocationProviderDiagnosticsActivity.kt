/*
 * Shows the location permission state, the app's location source and the latest fix it reports,
 * for diagnostics. onCreate wires the views and asks the app's location source factory for a
 * source. The enabled switch starts or stops updates, and each fix arrives through
 * onLocationChanged to fill the provider, time and coordinate rows. Starting needs coarse
 * permission, so a missing grant triggers a request whose result restarts updates. Updates are
 * removed in onStop and resumed in onStart whenever the enabled switch is checked.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.miberen.location.LocationSource
import com.miberen.mapapp.util.DateTimes
import com.miberen.mapapp.view.LabelAndValueView

/**
 * Displays the last known location and provider. Used for diagnostics, only.
 *
 */
class ALocationProviderDiagnosticsActivity : AppCompatActivity(), LocationSource.LocationListener {

    /**
     * These rows are assigned in onCreate after setContentView and must not be touched before
     * that.
     */
    private lateinit var lavLocPermissionCoarse: LabelAndValueView

    private lateinit var lavLocPermissionFine: LabelAndValueView

    private lateinit var lavProvider: LabelAndValueView
    private lateinit var lavTime: LabelAndValueView
    private lateinit var lavLocation: LabelAndValueView

    /**
     * Stays null if the factory returns no source; every use goes through ?. so the screen then
     * never receives updates.
     */
    private var locationSource: LocationSource? = null

    private lateinit var coordFormatter: CoordFormatter

    /**
     * Both are passed on each requestLocationUpdates call, and trackingConfig is the same object
     * the follow switch mutates.
     */
    private val followMode = LocationSource.FollowMode.FollowPosition
    private val trackingConfig = LocationSource.TrackingConfig()

    /**
     * Placeholder shown while no fix is available.
     */
    private fun showNullValues() = setAllValues(getString(R.string.null_value))

    private fun hasPermission(perm: String) : Boolean {
        val result = ContextCompat.checkSelfPermission(this, perm)
        return result == PackageManager.PERMISSION_GRANTED
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCoarseClick(view: View) {
        // Tapping the row requests the permission when it is missing; once granted, a tap opens
        // the system location settings instead.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Codes 121 and 122 only refresh the permission rows in onRequestPermissionsResult,
            // without starting updates.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 121)
        } else {
            openLocationSettings()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onFineClick(view: View) {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 122)
        } else {
            openLocationSettings()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onFollowChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        trackingConfig.setFollow(isChecked)
    }

    private fun onEnabledChanged(followView: SwitchCompat, buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            startLocationUpdates()
        } else {
            stopLocationUpdates()
        }
        // Enabling updates disables the follow switch, so follow can only change while nothing is
        // requested and takes effect on the next start.
        followView.isEnabled = !isChecked
    }

    private fun setAllValues(value: String) {
        lavProvider.setValueText(value)
        lavTime.setValueText(value)
        lavLocation.setValueText(value)
    }

    private fun openLocationSettings() {
        try {
            // If no activity handles this action, startActivity throws and the message is shown as
            // a toast instead of crashing.
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (e: Exception) {
            Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startLocationUpdates() {
        // Code 123 makes onRequestPermissionsResult call this method again once the permission is
        // granted.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 123)
            return
        }
        // The rows show the waiting text until the first onLocationChanged overwrites them.
        setAllValues(getString(R.string.waiting_for_location))
        locationSource?.requestLocationUpdates(this, this, followMode, trackingConfig)
    }

    private fun stopLocationUpdates() {
        locationSource?.removeLocationUpdates()
        // Resetting to the placeholder means a stopped session shows no stale fix.
        showNullValues()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults carries no decision, so neither the rows nor a retry are touched.
        if (grantResults.isEmpty()) return
        when (requestCode) {
            121, 122 -> {
                updatePermissionValues()
            }
            123 -> {
                updatePermissionValues()
                // only retry when granted, otherwise a denial would request the permission again and again
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates()
                }
            }
        }
    }

    private fun updatePermissionValues() {
        lavLocPermissionCoarse.setValueText(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION).toString())
        lavLocPermissionFine.setValueText(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).toString())
    }

    override fun onLocationChanged(lastLocation: Location, additionalLocations: List<Location>) {
        // Each fix overwrites all three rows; a null provider is shown as the null placeholder.
        lavProvider.setValueText(lastLocation.provider ?: getString(R.string.null_value))
        lavTime.setValueText(DateTimes.formatDateTime(lastLocation.time))
        lavLocation.setValueText(coordFormatter.formatCoords(this, lastLocation.latitude, lastLocation.longitude))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alocation_provider_skeleton)


        lavLocPermissionCoarse = findViewById(R.id.lav_coarse)
        lavLocPermissionCoarse.setOnClickListener { v -> onCoarseClick(v) }
        lavLocPermissionFine = findViewById(R.id.lav_fine)
        lavLocPermissionFine.setOnClickListener { v -> onFineClick(v) }
        // Permission rows are read once here and refreshed later only by a permission result.
        updatePermissionValues()

        val followSW = findViewById<SwitchCompat>(R.id.followSW)
        followSW.setOnCheckedChangeListener { buttonView, isChecked -> onFollowChanged(buttonView, isChecked) }

        val enabledSW = findViewById<SwitchCompat>(R.id.enabledSW)
        // The follow switch is passed in so that toggling enabled can lock it.
        enabledSW.setOnCheckedChangeListener { buttonView, isChecked -> onEnabledChanged(followSW, buttonView, isChecked) }

        lavProvider = findViewById(R.id.loc_provider)
        lavTime = findViewById(R.id.loc_time)
        lavLocation = findViewById(R.id.loc_location)

        showNullValues()

        coordFormatter = CoordFormatterFactory.createFormatter(this)

        // The views describing the source are filled only when the factory returns one; otherwise
        // they keep what the layout shows.
        locationSource = AppHelper.getMapApp(this).locationSourceFactory().createLocationSource(this, "ALocationProviderALM")
        locationSource?.let { ls ->
            val providerSourceView = findViewById<LabelAndValueView>(R.id.providerSourceView)
            providerSourceView.setValueText(ls.sourceName())

            val sourceConnectedView = findViewById<LabelAndValueView>(R.id.sourceConnectedView)
            sourceConnectedView.setValueText(ls.isSupported(this, followMode).toString())
        }
    }

    override fun onStart() {
        super.onStart()
        // Resumes updates on return to the foreground, mirroring onStop.
        if (findViewById<SwitchCompat>(R.id.enabledSW).isChecked) {
            startLocationUpdates()
        }
    }

    override fun onStop() {
        if (findViewById<SwitchCompat>(R.id.enabledSW).isChecked) {
            // The rows are not reset here, so the last fix stays visible until onStart requests
            // again.
            locationSource?.removeLocationUpdates()
        }
        super.onStop()
    }

    private companion object {

    }
}
