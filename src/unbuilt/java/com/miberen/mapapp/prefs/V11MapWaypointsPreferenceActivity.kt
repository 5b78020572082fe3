/*
 * Shows a map preview for the waypoint style settings. Once the map is ready, a sample waypoint is
 * placed at the map center. Later preference changes restyle that waypoint's labels or rescale the
 * layer, and then redraw the map. onCreate must find the fragment before a size change arrives,
 * because the field is lateinit.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import com.miberen.mapapp.Layouts
import com.miberen.mapapp.Strings
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.WaypointStyle
import layers.WaypointLayer
import model.Waypoint

class V11MapWaypointsPreferenceActivity : BaseMapActivity(Layouts.waypointsPreferenceActivity) {

    private lateinit var wpPreferenceFragment: V11MapWaypointsPreferenceFragment
    private var waypointLayer: WaypointLayer? = null
    private var waypoint: Waypoint? = null

    override fun onMapReady() {
        // Without a map view nothing is added, and waypointLayer and waypoint stay null, so later
        // changes only redraw the map.
        val mapView = mapHost.getMapView() ?: return

        val center = mapView.getCenter()
        // layer 2 holds the waypoints
        waypointLayer = mapHost.requireMapView().getLayer(2) as WaypointLayer?
        val name = getString(Strings.waypoint)
        // The sample waypoint is stamped with the current time and kept in a field so that later
        // label changes can be re-applied to it.
        val wp = Waypoint(name, center.latitude, center.longitude, System.currentTimeMillis())
        wp.altitude = 123f
        waypointLayer?.add(wp)
        this.waypoint = wp

        mapView.doDraw = true
        mapView.redraw()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wpPreferenceFragment = supportFragmentManager
            .findFragmentById(ViewIds.waypointsPreferenceFragment)
                as V11MapWaypointsPreferenceFragment
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "wp.coords",
            "wp.alt",
            "wp.bear",
            "wp.dist" -> {
                waypointLayer?.let {
                    val builder = it.builder()

                    // All four flags are re-read whichever one changed, so the builder always
                    // matches the stored set; unset keys default to altitude and coordinates on,
                    // and bearing and distance off.
                    builder.showAltitude(prefs().getBoolean("wp.alt", true))
                    builder.showBearing(prefs().getBoolean("wp.bear", false))
                    builder.showDistance(prefs().getBoolean("wp.dist", false))
                    builder.showCoords(prefs().getBoolean("wp.coords", true))

                    it.update(waypoint)
                }
                mapHost.updateMap()
            }
            "wp.size_100" -> {
                waypointLayer?.setSize(WaypointStyle.getSizeScale(prefs()))
                wpPreferenceFragment.updateSizeSummary()
                mapHost.updateMap()
            }
            else -> mapHost.updateMap()
        }
    }
}
