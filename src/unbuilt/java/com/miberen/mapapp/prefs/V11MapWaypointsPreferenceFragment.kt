/*
 * Shows the waypoint settings and displays the size slider's value as a scale factor in its
 * summary; the activity calls updateSizeSummary again after each size change.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.PreferenceManager
import androidx.preference.SeekBarPreference
import com.miberen.mapapp.PrefsXml
import com.miberen.mapapp.WaypointStyle
import fragments.BasePreferenceFragment
import java.text.DecimalFormat

/**
 * The waypoint overlay style preferences.
 */
class V11MapWaypointsPreferenceFragment : BasePreferenceFragment() {

    /**
     * Formats the scale with one decimal and a trailing x, so 2 becomes "2.0x" and 0.5 becomes
     * "0.5x".
     */
    private val format = DecimalFormat("#0.0x")

    fun updateSizeSummary() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val scaleValue = WaypointStyle.getSizeScale(prefs)
        val pref = findPreference<SeekBarPreference>("wp.size_100")
        pref?.summary = format.format(scaleValue)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefsXml.mapWaypoints)
        val screen = preferenceScreen
        setupScreen(screen)

        updateSizeSummary()
    }
}
