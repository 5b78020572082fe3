package com.miberen.mapapp

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miberen.mapapp.model.AGeoPoint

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

    private lateinit var mapFragment: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_location_from_map)

        mapFragment = supportFragmentManager.findFragmentById(R.id.map_fragment) as TileMapPreviewFragment

        val tcMgr = LayerManager.getInstance(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The intent extra overrides the saved layer. If neither is present the id is -1.
        val layerId = if (intent.hasExtra("layerId")) {
            intent.getLongExtra("layerId", -1)
        } else {
            prefs.getLong("map.layer.id", -1)
        }

        val initCenter = AGeoPoint()
        if (intent.hasExtra("init_center")) {
            // If the extra is present but null, the center stays a default GeoPoint.
            val pt: AGeoPoint? = intent.getParcelableExtra("init_center")
            if (pt != null) {
                initCenter.copyFrom(pt)
            }
        } else {
            // Saved coordinates are stored as ints and converted with GeoPoint.toDegrees. Missing
            // preferences give 0.
            val sLat = prefs.getInt("map.lat", 0)
            val sLon = prefs.getInt("map.lon", 0)
            val d_lat = AGeoPoint.microToDegrees(sLat)
            val d_lon = AGeoPoint.microToDegrees(sLon)
            initCenter.setLocation(d_lat, d_lon)
        }

        // Throws if no layer exists for the id.
        val layer = tcMgr.getInfo(this, layerId)!!

        // The preview's parameters take the latitude first.
        val previewParams = TileMapPreviewFragment.PreviewParams(
            layer,
            initCenter.getLatitude(),
            initCenter.getLongitude(),
            12,
            false,
            true,
            true
        )
        mapFragment.applyParams(this, previewParams)

        findViewById<FloatingActionButton>(R.id.fab_select_location).also {
            it.setOnClickListener { v -> saveLocationAndFinish(v) }
        }

    }

    /**
     * Returns the current map center as "location" on the launching intent, with RESULT_OK.
     */
    private fun saveLocationAndFinish(v: View) {
        val loc: AGeoPoint = mapFragment.getMapView().let { AGeoPoint(it.latitude, it.longitude) }
        intent.putExtra("location", loc)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object
}
