/*
 * Shows a track style preference screen with a map preview of either the track whose id arrives in
 * the intent or the newest type-0 track. A coroutine on the main dispatcher loads the track on the
 * IO dispatcher and draws it through the TrackOverlay in slot 3. The colour comes from
 * resolveColor(0), and the map zooms to the stored or computed bounding box. If no track has
 * points, a synthetic two-point track is drawn 250 ms later. Changes to icon or line-width
 * preferences refresh the map.
 */
package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.ColorSequence
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayoutRes
import com.miberen.mapapp.MapView
import db.TrackDatabase
import model.BBox
import model.Track
import model.TrackItem
import model.TrackPoint
import overlay.TrackOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preferences for a generic track
 */
class V11TrackStylePreferenceActivity : BaseMapActivity(LayoutRes.track_style) {

    private var trackOverlay: TrackOverlay? = null
    /**
     * -1 means no specific track was requested. It is set in onCreate and read when the preview
     * loads.
     */
    private var trackId: Long = -1

    /**
     * Maps an index onto four slots with index % 4. Slot 0 is the user's stored track colour,
     * falling back to the track_default resource. Slots 1 to 3 come from ColorSequence. Example: 5
     * gives 1, so ColorSequence colour 1; 8 gives 0, so the stored preference. Kotlin's % keeps
     * the sign, so -1 stays -1 and goes to ColorSequence.
     */
    private fun resolveColor(index: Int): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val colorIdx = index % 4

        return when (colorIdx) {
            0 -> {
                val defColor = ContextCompat.getColor(this, ColorIds.track_default)
                prefs.getInt("pref_track_style_color", defColor)
            }

            else -> ColorSequence.getColor(this, colorIdx)
        }
    }

    /**
     * Don't have an id for a track to show or failed to load preview track -> draw a simple track
     */
    private fun drawPreviewTrack(c: MapView, activity: V11TrackStylePreferenceActivity) {
        // Same geometry as the live preview: one segment at the middle latitude, from one quarter
        // to three quarters of the longitude span.
        val track = Track()
        val bbox = c.getBoundingBox()
        val mpWidth = bbox.getLonSpan() / 4.0
        val mpHeight = bbox.getLatSpan() / 4.0
        val segment = Track.Builder()
        segment.addPoint(TrackPoint(bbox.getLatSouth() + 2 * mpHeight, bbox.getLonWest() + mpWidth))
        segment.addPoint(TrackPoint(bbox.getLatSouth() + 2 * mpHeight, bbox.getLonEast() - mpWidth))
        track.addSegment(segment)
        trackOverlay?.drawTrack(track, activity.resolveColor(0))
        c.redraw()
    }

    private fun showPreviewTrack(c: MapView) {
        val provider = TrackDatabase.provider
        val db = provider.getInstance(applicationContext) as TrackDatabase

        // The launch starts on the main dispatcher, so the overlay lookup and all drawing run on
        // the UI thread. Only the block in withContext(Dispatchers.IO) leaves it.
        CoroutineScope(Dispatchers.Main).launch {
            trackOverlay = getMapFragment().requireMapView().getOverlay(3) as TrackOverlay?

            val activity = this@V11TrackStylePreferenceActivity

            // load the track from the database
            val track = withContext(Dispatchers.IO) {
                // A requested id takes priority. Otherwise the type-0 record with the highest _id
                // is loaded, or null when there is none.
                if (trackId != -1L) {
                    db.loadTrack(trackId)
                } else {
                    val idTrackRecords = db.getItems("itemType =?", arrayOf("0"), "_id DESC")
                    if (idTrackRecords.isNotEmpty()) {
                        val idTrackRecord = idTrackRecords.first()
                        db.loadTrack(idTrackRecord.getId())
                    } else {
                        null
                    }
                }
            }

            // ... draw the track
            if (track?.hasPoints() == true) {
                // This local shadows the field and takes -1 when the loaded track has no info.
                val trackId = track.getTrackInfo()?.getId() ?: -1L
                var boundsRec: TrackItem? = db.getTrackItem(trackId)
                // A bounds record is created only if missing. If creation fails, the track's own
                // bbox is used and showTrack receives a null record.
                if (boundsRec == null && db.createTrackItem(trackId)) {
                    boundsRec = db.getTrackItem(trackId)
                }

                var bbox: BBox? = boundsRec?.getBBox()
                if (bbox == null) {
                    bbox = track.getBBox()
                }

                c.setDoDraw(true)
                trackOverlay?.showTrack(track, activity.resolveColor(0), boundsRec)
                if (bbox != null) {
                    getMapFragment().zoomToBBox(bbox)
                }
                c.redraw()
            } else {
                c.setDoDraw(true)
                c.redraw()
                (c as View).postDelayed({
                    drawPreviewTrack(c, activity)
                }, 250)
            }
        }
    }

    override fun onMapViewReady() {
        val c = getMapFragment().getMapView() ?: return

        showPreviewTrack(c)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is -1 only when the intent has no extras. If extras exist without "trackId",
        // Bundle.getLong returns 0, and 0 is then used as the id.
        trackId = intent.extras?.getLong("trackId") ?: -1
        // Used only as a type check: a fragment of another type throws ClassCastException.
        supportFragmentManager.findFragmentById(IdRes.track_style_fragment) as V11TrackStylePreferenceFragment
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Unlike the live screen, the end-icon key also triggers a refresh.
        when (key) {
            "pref_track_style_show_start_icon",
            "pref_track_style_show_end_icon",
            "pref_track_style_line_width_int" -> {
                getMapFragment().refreshMap()
            }
        }
    }
}
