/*
 * A map screen that previews the location overlay style settings. onCreate looks up the settings
 * fragment. setupPreview places overlay 6, cast to LocationOverlay, at the map view's center with
 * a fixed position style and then forces a redraw. A change to the line width key refreshes the
 * map, and other keys are ignored.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle

import com.miberen.mapapp.R
import com.miberen.mapapp.layers.LocationOverlay

import model.PositionStyle

class V11LocationOverlayStylePreferenceActivity : BaseMapActivity(R.layout.location_overlay_style) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        val f = fm.findFragmentById(R.id.locationStyleFragment) as V11LocationOverlayStylePreferenceFragment
    }

    override fun setupPreview() {
        // Returns without changing anything when no map view is found.
        val mv = getMapHost().findMapView() ?: return

        val overlay = getMapHost().findOverlay().getOverlay(6) as LocationOverlay
        val center = mv.centerPoint()
        val startPos = Location("").apply {
            latitude = center.latitude
            longitude = center.longitude
        }
        // Fixed style values give the preview the same sample position every time.
        val posStyle = PositionStyle(45f, 42, PositionStyle.Mode.GPS_DELTA)

        overlay.updateLocation(startPos)
        overlay.setPositionStyle(posStyle)
        mv.doDraw = true
        mv.redraw()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_loc_overlay_style_line_width_int" -> {
                getMapHost().refreshMap()
            }
        }
    }
}
