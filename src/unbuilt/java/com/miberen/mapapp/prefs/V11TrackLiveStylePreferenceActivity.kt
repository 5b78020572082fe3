/*
 * Shows a live-track style preference screen with a map preview of the newest recorded track. When
 * the map view is ready, an AsyncTask reads the newest item of type 0 from TrackDatabase on a
 * worker thread. On the main thread it gives that track's first segment to the TrackLayer found in
 * overlay slot 5, zooms to a bounding box and redraws. If no track has points, a two-point line
 * across the middle of the visible map is drawn instead. Changes to the start-icon or line-width
 * preferences refresh the map.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayoutRes
import com.miberen.mapapp.MapView
import com.miberen.mapapp.TrackLayer
import db.TrackDatabase
import model.BBox
import model.GeoPoint
import model.Track
import model.TrackItem
import java.util.ArrayList

class V11TrackLiveStylePreferenceActivity : BaseMapActivity(LayoutRes.track_live_style) {

    /**
     * Set in onPreExecute from overlay slot 5. It can be null, so every use goes through a safe
     * call.
     */
    private var trackLayer: TrackLayer? = null

    /**
     * Load and draw the latest recorded track.
     */
    private fun loadLiveTrack(c: MapView) {
        // AsyncTask runs onPreExecute on the main thread before doInBackground, so the lateinit db
        // and trackLayer are assigned before the worker and onPostExecute read them.
        object : AsyncTask<Void, Void, Track?>() {
            private lateinit var db: TrackDatabase

            override fun onPreExecute() {
                val provider = TrackDatabase.provider
                db = provider.getInstance(applicationContext) as TrackDatabase

                trackLayer = getMapFragment().requireMapView().getOverlay(5) as TrackLayer?
            }

            override fun doInBackground(vararg nothing: Void?): Track? {
                db.let {
                    // The filter is itemType "0" and the order is _id descending, so first() is
                    // the record with the highest id.
                    val idTrackRecords = it.getItems("itemType =?", arrayOf("0"), "_id DESC")
                    if (idTrackRecords.isEmpty()) {
                        return null
                    }

                    val idTrackRecord = idTrackRecords.first()
                    return it.loadTrack(idTrackRecord.getId())
                }
            }

            override fun onPostExecute(track: Track?) {
                if (track?.hasPoints() == true) {
                    // A track without info falls back to id -1, and the bounds lookup below then
                    // runs for -1.
                    val trackId = track.getTrackInfo()?.getId() ?: -1L
                    var boundsRec: TrackItem? = db.getTrackItem(trackId)
                    // A bounds record is created only when none exists, and then read again. If
                    // creation returns false, boundsRec stays null and the track's own bbox is
                    // used.
                    if (boundsRec == null && db.createTrackItem(trackId)) {
                        boundsRec = db.getTrackItem(trackId)
                    }

                    var bbox: BBox? = boundsRec?.getBBox()
                    if (bbox == null) {
                        bbox = track.getBBox()
                    }

                    // Only the first segment's points are handed to the layer, converted to
                    // GeoPoint one by one.
                    val points = track.getSegments().first().getPoints()
                    if (points != null) {
                        val pts = ArrayList<GeoPoint>()
                        points.forEach {
                            pts.add(it.toGeoPoint())
                        }

                        trackLayer?.setPoints(pts)
                    }

                    c.setDoDraw(true)

                    if (bbox != null) {
                        getMapFragment().zoomToBBox(bbox)
                    }
                    c.redraw()
                } else {
                    c.setDoDraw(true)
                    c.redraw()
                    // no track available: draw a simple line across the middle of the visible map
                    (c as View).postDelayed({
                        val viewBBox = c.getBoundingBox()
                        // Quarter spans: for longitudes 0..8 and latitudes 0..4, mpWidth is 2 and
                        // mpHeight is 1. Both points sit at latitude 2, at longitudes 2 and 6, so
                        // the line spans the middle half of the view.
                        val mpWidth = viewBBox.getLonSpan() / 4.0
                        val mpHeight = viewBBox.getLatSpan() / 4.0
                        val p1 = GeoPoint(viewBBox.getLatSouth() + 2 * mpHeight, viewBBox.getLonWest() + mpWidth)
                        val p2 = GeoPoint(viewBBox.getLatSouth() + 2 * mpHeight, viewBBox.getLonEast() - mpWidth)
                        val pts = listOf(p1, p2)
                        trackLayer?.setPoints(pts)
                        c.redraw()
                    }, 250)
                }
            }
        }.execute()
    }

    override fun onMapViewReady() {
        // Without a map view, nothing is loaded or drawn.
        val c = getMapFragment().getMapView() ?: return

        loadLiveTrack(c)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast result is unused. It only throws ClassCastException if the fragment with this
        // id is of another type.
        supportFragmentManager.findFragmentById(IdRes.live_track_style_fragment) as V11TrackLiveStylePreferenceFragment
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // All other keys, including the colour key, are ignored here. Colour changes reach the
        // preview through the fragment's onColorSelected.
        when (key) {
            "pref_live_track_style_show_start_icon",
            "pref_live_track_style_line_width_int" -> {
                getMapFragment().refreshMap()
            }
        }
    }
}
