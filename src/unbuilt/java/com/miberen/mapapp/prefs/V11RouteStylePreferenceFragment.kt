/*
 * Route style settings paired with V11RouteStylePreferenceActivity. Opening the route color
 * preference shows a ColorPaletteDialog with the route palette, the stored color if there is one,
 * and the default route color, with this fragment as its target. The chosen color comes back
 * through onColorSelected, which stores it, updates the preference preview and asks the activity
 * to refresh its map. The cast throws if the host is any other activity.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.ColorValues
import com.miberen.mapapp.PrefsXml
import com.miberen.mapapp.ui.ColorPaletteDialog
import com.miberen.mapapp.ui.ColorPaletteView
import dialogs.DialogHelper
import fragments.BasePreferenceFragment

/**
 * Preference fragment for some basic settings for the route "style" and preview map activity.
 */
class V11RouteStylePreferenceFragment : BasePreferenceFragment(),
    ColorPaletteView.OnColorSelectedListener {

    override fun onColorSelected(color: Int) {
        preferenceManager.run {
            sharedPreferences.edit().putInt("pref_route_style_color", color).apply()

            val pref = findPreference<ColorPalettePreference>("pref_route_style_color")
            pref?.updatePreview()
        }

        val act = activity as V11RouteStylePreferenceActivity
        act.refreshPreview()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefsXml.routeStyle)
        val screen = preferenceScreen
        setupScreen(screen)
    }

    /**
     * Only the route color key gets the palette; all other preferences fall back to the default
     * dialog.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        preference.let { pref ->
            when (pref.key) {
                "pref_route_style_color" -> {
                    val ctx = requireContext()
                    // A stored -1 is treated the same as no stored color, and is then not passed
                    // as selected_color.
                    val selColor =
                        preferenceManager.sharedPreferences.getInt(
                            pref.key,
                            -1
                        )
                    ColorPaletteDialog().apply {
                        arguments = Bundle().apply {
                            putInt("colorpalette", ColorValues.routeColors)
                            if (selColor != -1) putInt(
                                "selected_color",
                                selColor
                            )
                            // The default color is always looked up from resources through the
                            // context, whatever the stored value is.
                            putInt(
                                "def_color",
                                ContextCompat.getColor(ctx, ColorIds.routeDefault)
                            )
                        }
                        setTargetFragment(this@V11RouteStylePreferenceFragment, 0)
                        DialogHelper.showDialog(this@V11RouteStylePreferenceFragment, this)
                    }
                }
                else -> super.onDisplayPreferenceDialog(preference)
            }
        }
    }
}
