/*
 * Shows the generic track style preferences and replaces the colour key's dialog with a
 * ColorPaletteDialog. The dialog gets the track palette, any stored colour and a default colour,
 * with this fragment as its target. A picked colour is written to "pref_track_style_color", the
 * colour preference preview is updated, and the host activity's preview is refreshed.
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

class V11TrackStylePreferenceFragment : BasePreferenceFragment(), ColorPaletteView.OnColorSelectedListener {

    override fun onColorSelected(c: Int) {
        preferenceManager.apply {
            sharedPreferences!!.edit {
                putInt("pref_track_style_color", c)
            }

            findPreference<ColorPalettePreference>("pref_track_style_color")?.updatePreview()
        }

        // The type check skips the refresh when this fragment sits in another activity instead of
        // throwing.
        val activity = lifecycleActivity
        if (activity is V11TrackStylePreferenceActivity) {
            activity.refreshPreview()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(PrefsXml.track_style)
        setupPreferences(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        val key = preference.key

        if ("pref_track_style_color" == key) {
            val prefs = requireContext().let {
                preferenceManager.sharedPreferences
            }
            val cpd = ColorPaletteDialog()
            cpd.arguments = Bundle().apply {
                putInt("colorpalette", ColorValues.track_palette)
                prefs!!.let {
                    val c = it.getInt(key, -1)
                    // A stored -1 counts as unset, so the dialog then gets no "selected_color".
                    if (c != -1) putInt("selected_color", c)
                }
                // The fallback colour comes from ColorIds.live_default_color.
                putInt("def_color", ContextCompat.getColor(requireContext(), ColorIds.live_default_color))
            }
            cpd.setTargetFragment(this, 0)
            DialogHelper.showDialogFragment(this, cpd)
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
