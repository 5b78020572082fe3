/*
 * Loads the grid overlay style settings from an XML resource and replaces the usual dialog for the
 * line color preference with a color palette dialog. That dialog gets the palette and the stored
 * color as arguments, with the default grid line color used if none is stored. It is shown under
 * the tag "color" with this fragment as its target. onColorSelected stores the chosen color,
 * refreshes the preference's preview and removes the dialog by that same tag.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.preference.Preference

import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.ColorValues
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ColorPaletteDialog
import com.miberen.mapapp.ui.ColorPaletteView

import preference.BasePreferenceFragment

/**
 * Lets the user configure the grid overlay style.
 */
class V11GridOverlayStylePreferenceFragment : BasePreferenceFragment(), ColorPaletteView.OnColorSelectedListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_gridoverlay_style)
        setupPreferences(preferenceScreen)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference.key == "pref_gridoverlay_line_color") {

            val ctx = requireContext()
            val prefs = preferenceManager.sharedPreferences

            val cpDialog = ColorPaletteDialog()
            cpDialog.arguments = Bundle().also {
                it.putInt("colorpalette", ColorValues.palette)
                it.putInt("selected_color", prefs.getInt("pref_gridoverlay_line_color", ContextCompat.getColor(ctx, ColorIds.defaultGridLine)))
            }
            cpDialog.setTargetFragment(this, 123)
            cpDialog.show(parentFragmentManager.beginTransaction(), "color")
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onColorSelected(color: Int) {
        val editor = preferenceManager.sharedPreferences.edit()
        editor.putInt("pref_gridoverlay_line_color", color)
        // apply updates the in-memory value at once and writes to disk later, so the preview
        // refresh below already sees the new color.
        editor.apply()

        val pref = findPreference<ColorPalettePreference>("pref_gridoverlay_line_color")
        pref?.updatePreview()

        val fm = parentFragmentManager
        // Uses the same "color" tag as show, so only the dialog opened above is removed.
        val dlg = fm.findFragmentByTag("color")
        if (dlg != null) {
            fm.beginTransaction().remove(dlg).commit()
        }
    }

    companion object
}
