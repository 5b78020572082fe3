/*
 * Previews the route style on a map. When the map is ready, it loads either the route named by the
 * routeId extra or the newest stored route, reading the database off the main thread. It then
 * zooms to that route's bounds, or, if no route is found, draws a sample route across the visible
 * area. Changes to line width or to the start and end icons only redraw the map, and other keys
 * are ignored.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.Layouts
import com.miberen.mapapp.MapView
import com.miberen.mapapp.RouteLayer
import com.miberen.mapapp.ViewIds
import db.RouteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BoundingBox
import model.GeoPoint

/**
 * Map activity to provide a preview of the route style.
 */
class V11RouteStylePreferenceActivity : BaseMapActivity(Layouts.routeStylePreferenceActivity) {

    private var routeLayer: RouteLayer? = null
    /**
     * -1 means no route was passed; onCreate overwrites the value from the intent extra, using the
     * same default.
     */
    private var routeId: Long = -1L

    private fun showPreviewRoute(mapView: MapView) {
        val routeDB = RouteDatabase.getInstance(applicationContext)

        // The layer is fetched on the main thread before the IO step, so loadRouteBbox can already
        // read it.
        CoroutineScope(Dispatchers.Main).launch {
            // layer 10 holds the routes
            routeLayer = mapHost.requireMapView().getLayer(10) as RouteLayer?

            val bb = withContext(Dispatchers.IO) {
                loadRouteBbox(routeDB)
            }

            if (null != bb) {
                mapView.doDraw = true
                mapHost.zoomToBox(bb)
            } else {
                // Both branches enable drawing; the fallback runs 250 ms later, after the redraw
                // request, and reads the map's bounds at that time.
                mapView.doDraw = true
                mapView.redraw()
                (mapView as View).postDelayed({
                    showFallbackRoute(mapView)
                }, 250)
            }
        }
    }

    /**
     * The query asks for one row with itemType 0, newest _id first; the result is null when no
     * route matches or the route layer is missing.
     */
    private fun loadRouteBbox(routeDB: RouteDatabase): BoundingBox? {
        // without a given route id the most recent stored route is used
        val item = when (routeId) {
            -1L -> routeDB.query(
                "itemType =?",
                arrayOf("0"),
                "_id DESC",
                "1"
            ).firstOrNull()
            else -> routeDB.getItem(routeId)
        }

        return item?.let {
            routeLayer?.getRouteBoundingBox(longArrayOf(it.id))
        }
    }

    /** Draws a sample route across the visible map area when no stored route is available. */
    private fun showFallbackRoute(mapView: MapView) {
        val bb = mapView.getBoundingBox()
        // The sample route is a vertical line on the middle longitude, inset by a quarter of the
        // height at each end: for west 0, width 8, north 10 and south 6, it runs from (9, 4) to
        // (7, 4).
        val wDiv4 = bb.width / 4.0
        val hDiv4 = bb.height / 4.0

        val pt1 = GeoPoint(bb.north - hDiv4, bb.west + 2 * wDiv4)
        val pt2 = GeoPoint(bb.south + hDiv4, bb.west + 2 * wDiv4)
        val pts = ArrayList<GeoPoint>().apply {
            add(pt1)
            add(pt2)
        }
        val route = routeLayer?.createRoute(pts)
        route?.let {
            mapHost.zoomToBox(it)
        }

        mapView.redraw()
    }

    override fun onMapReady() {
        // Requires the map view to exist once the map is ready; a null here throws.
        showPreviewRoute(mapHost.getMapView()!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager
            .findFragmentById(ViewIds.routeStylePreferenceFragment)
                as V11RouteStylePreferenceFragment

        routeId = intent.getLongExtra("routeId", routeId)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "pref_route_style_line_width_int",
            "pref_route_style_show_start_icon",
            "pref_route_style_show_end_icon" -> mapHost.updateMap()
        }
    }
}
