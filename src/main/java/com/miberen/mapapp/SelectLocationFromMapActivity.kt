package com.miberen.mapapp

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo.GeoPoint
import layers.AddWaypointOverlay
import tilecache.TileCacheManager

/**
 * Let the user select a location from a map view centered to a start location.
 *
 * Optional Intent parameters:
 * <ul>
 *     <li>layerId: the Id of the tile map layer to be used</li>
 *     <li>init_center: the initial center. If not given, the saved preferences are used for layer and center</li>
 * </ul>
 */
class SelectLocationFromMapActivity : AppCompatActivity() {

    private lateinit var mapFragment: TileMapFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_location_from_map)

        mapFragment = supportFragmentManager.findFragmentById(R.id.map_fragment) as TileMapFragment

        val tcMgr = TileCacheManager.getInstance(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The intent extra overrides the saved layer. If neither is present the id is -1.
        val layerId = if (intent.hasExtra("layerId")) {
            intent.getLongExtra("layerId", -1)
        } else {
            prefs.getLong("map.layer.id", -1)
        }

        val initCenter = GeoPoint()
        if (intent.hasExtra("init_center")) {
            // If the extra is present but null, the center stays a default GeoPoint.
            val pt: GeoPoint? = intent.getParcelableExtra("init_center")
            if (pt != null) {
                initCenter.set(pt)
            }
        } else {
            // Saved coordinates are stored as ints and converted with GeoPoint.toDegrees. Missing
            // preferences give 0.
            val sLat = prefs.getInt("map.lat", 0)
            val sLon = prefs.getInt("map.lon", 0)
            val d_lat = GeoPoint.toDegrees(sLat)
            val d_lon = GeoPoint.toDegrees(sLon)
            initCenter.setLatLon(d_lat, d_lon)
        }

        // Throws if no layer exists for the id.
        val layer = tcMgr.getTiledMapLayer(this, layerId, true)!!

        // Longitude is passed before latitude here.
        val mapFrag = TileMapPreviewFragment.MapParams(
            layer,
            initCenter.getLongitude(),
            initCenter.getLatitude(),
            12,
            false,
            true,
            true
        )
        mapFrag.setZoomLevel(mapFrag.getZoomStart())
        mapFrag.showBusyIndicator(true)
        mapFragment.initMap(this, mapFrag)

        val tmMgr = mapFragment.getOverlayManager().getOverlay(1)
        val layerMgr = tmMgr as AddWaypointOverlay

        findViewById<FloatingActionButton>(R.id.fab_select_location).also {
            it.setOnClickListener { v -> saveLocationAndFinish(v) }
        }

    }

    /**
     * Returns the current map center as "location" on the launching intent, with RESULT_OK.
     */
    private fun saveLocationAndFinish(v: View) {
        val loc: GeoPoint = mapFragment.getMapView().getMapCenter()
        intent.putExtra("location", loc)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object
}
