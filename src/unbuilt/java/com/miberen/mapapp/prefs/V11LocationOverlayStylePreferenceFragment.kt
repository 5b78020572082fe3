/*
 * Lets the user pick the location overlay color from a fixed palette and keeps the preview in
 * step. When the color preference asks for its dialog, a ColorPaletteDialog is built with the
 * palette and the stored color, and is shown with this fragment as its target. The pick comes back
 * through onColorSelected. That method saves the color, updates the preference's preview and asks
 * the hosting activity to refresh. The host must be V11LocationOverlayStylePreferenceActivity, or
 * the cast in onColorSelected throws.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.preference.Preference
import com.miberen.mapapp.ColorValues
import com.miberen.mapapp.PrefsXml
import com.miberen.mapapp.ui.ColorPaletteDialog
import com.miberen.mapapp.ui.ColorPaletteView
import dialogs.DialogHelper
import fragments.BasePreferenceFragment

/**
 * The location overlay style preferences.
 */
class V11LocationOverlayStylePreferenceFragment : BasePreferenceFragment(),
    ColorPaletteView.OnColorSelectedListener {

    override fun onColorSelected(color: Int) {
        preferenceManager.run {
            sharedPreferences.edit().putInt("pref_loc_overlay_style_color", color).apply()

            val pref = findPreference<ColorPalettePreference>("pref_loc_overlay_style_color")
            pref?.updatePreview()
        }

        val act = activity as V11LocationOverlayStylePreferenceActivity
        act.refreshPreview()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefsXml.locationOverlayStyle)
        val screen = preferenceScreen
        setupScreen(screen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        preference.let { pref ->
            when (pref.key == "pref_loc_overlay_style_color") {
                true -> {
                    // The default -1 stands for "nothing stored", so a stored color equal to -1 is
                    // also sent without a selected_color entry.
                    val selColor = preferenceManager.sharedPreferences.getInt(pref.key, -1)
                    ColorPaletteDialog().apply {
                        arguments = Bundle().apply {
                            putInt("colorpalette", ColorValues.locationOverlayColors)
                            if (selColor != -1) putInt("selected_color", selColor)
                        }
                        setTargetFragment(this@V11LocationOverlayStylePreferenceFragment, 0)
                        DialogHelper.showDialog(this@V11LocationOverlayStylePreferenceFragment, this)
                    }
                }
                // Every other preference keeps the default dialog handling.
                false ->
                    super.onDisplayPreferenceDialog(preference)
            }
        }
    }
}
