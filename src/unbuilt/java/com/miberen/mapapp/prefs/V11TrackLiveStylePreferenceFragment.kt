/*
 * Shows the live-track style preferences from XML and replaces the default dialog for the colour
 * key with a ColorPaletteDialog. The dialog gets the live palette, the stored colour if one is
 * set, and a default colour, and this fragment is its target. When a colour is picked, it is
 * stored under the same key, the colour preference's preview is updated, and the host activity is
 * asked to refresh its preview.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.Preference
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.ColorValues
import com.miberen.mapapp.PrefsXml
import com.miberen.mapapp.ui.ColorPaletteView
import com.miberen.mapapp.ui.ColorPaletteDialog
import preferences.BasePreferenceFragment
import util.DialogHelper

class V11TrackLiveStylePreferenceFragment : BasePreferenceFragment(), ColorPaletteView.OnColorSelectedListener {

    override fun onColorSelected(c: Int) {
        preferenceManager.apply {
            sharedPreferences!!.edit {
                putInt("pref_live_track_style_color", c)
            }

            findPreference<ColorPalettePreference>("pref_live_track_style_color")?.updatePreview()
        }

        (lifecycleActivity as V11TrackLiveStylePreferenceActivity).refreshPreview()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefsXml.live_track_style)
        setupPreferences(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        val key = preference.key

        if ("pref_live_track_style_color" == key) {
            val prefs = requireContext().let {
                preferenceManager.sharedPreferences
            }
            val cpd = ColorPaletteDialog()
            cpd.arguments = Bundle().apply {
                putInt("colorpalette", ColorValues.live_palette)
                prefs!!.let {
                    // -1 serves as the "unset" marker, so a stored -1 (opaque white as an ARGB
                    // int) also leaves out "selected_color".
                    val c = it.getInt(key, -1)
                    if (c != -1) putInt("selected_color", c)
                }
                putInt("def_color", ContextCompat.getColor(requireContext(), ColorIds.live_default))
            }
            cpd.setTargetFragment(this, 0)
            DialogHelper.showDialogFragment(this, cpd)
        } else {
            // Keys other than the colour key keep the framework's default dialog.
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
