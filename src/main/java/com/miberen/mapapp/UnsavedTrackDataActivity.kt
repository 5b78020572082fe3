/*
 * Shows a summary of the recording that has not been saved yet and lets the user save, discard or
 * keep recording it. onResume binds a TrackingServiceConnection, which hands the service back
 * through onServiceBound, and loads the unsaved points in the background to fill date, duration,
 * distance and a non-interactive map preview; onPause unbinds. Save and continue act on the
 * service only once it is bound, and close the screen either way.
 */
package com.miberen.mapapp

import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox
import com.miberen.mapapp.model.GeoPoint
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.DateTimes
import com.miberen.mapapp.util.TrackStats
import com.miberen.mapapp.util.UnitFormatter

/**
 * Activity to show data from the unsaved track.
 */
class UnsavedTrackDataActivity : TrackRecordActivity(), TrackingServiceConnection.ServiceBoundListener {

    /**
     * Created anew in each onResume and unbound in onPause, so the binding lasts only while the
     * screen is in front.
     */
    private var serviceBinder: TrackingServiceConnection? = null

    private lateinit var mapFrag: TileMapPreviewFragment

    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.unsaved_track_data)

        tvDate = findViewById(R.id.tv_date)
        tvDuration = findViewById(R.id.tv_duration)
        tvDistance = findViewById(R.id.tv_dist)

        findViewById<Button>(R.id.buttonDiscard).setOnClickListener {
            showDiscardDialog()
        }
        // If the service is not yet bound the click just closes the screen without saving; the
        // saved title is the current time, formatted.
        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            service?.let { handle ->
                saveAndDispatch(DateTimes.formatNow(), "", "")
            }
            finish()
        }
        findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            // Continuing leaves the recording running; only the wearable notification is
            // dismissed.
            service?.let { handle ->
                handle.dismissWearableNotification()
            }
            finish()
        }

        // The preview is made static with no zoom controls and touch blocked; a failure is logged
        // and onCreate carries on.
        try {
            mapFrag = supportFragmentManager.findFragmentById(R.id.fragMapPreview) as TileMapPreviewFragment
            val twConfig = mapFrag.createParams(this)
            twConfig?.let {
                twConfig.showZoomControls = false
                twConfig.blockTouch = true

                mapFrag.applyParams(this@UnsavedTrackDataActivity, it)
            }
        } catch (e: Exception) {
            AppLog.logException(e)
        }
    }

    override fun onServiceBound(service: ITrackingService) {
        this.service = service
    }

    override fun onPause() {
        super.onPause()
        serviceBinder?.unbind()
    }

    override fun onResume() {
        super.onResume()

        serviceBinder = TrackingServiceConnection(this, this)

        @Suppress("DEPRECATION")
        object : AsyncTask<Void, Void, TrackStats?>() {

            private var trackPoints: ArrayList<GeoPoint>? = null

            override fun doInBackground(vararg params: Void?): TrackStats? {
                // Reads the points stored under the fixed key 64558L; a null or empty list gives
                // no stats, and onPostExecute then leaves the views unchanged.
                return TrackDatabase.getInstance(this@UnsavedTrackDataActivity).getTrackPoints(64558L)?.takeIf { it.isNotEmpty() }?.let { unsavedTrack ->
                    trackPoints = unsavedTrack
                    TrackStats(unsavedTrack)
                }

            }

            override fun onPostExecute(result: TrackStats?) {
                // Needs both the points and the stats; the map gets the bounds of all points and a
                // copy converted to AGeoPoint.
                trackPoints?.let {
                    result?.run {
                        val ctx = this@UnsavedTrackDataActivity
                        tvDate.text = DateTimes.formatDateTime(startTime)
                        tvDuration.text = UnitFormatter.formatDuration(duration)
                        tvDistance.text = UnitFormatter.formatDistanceDefault(distance, null).toDisplayString(ctx)

                        mapFrag.showTrack(BBox.boundsOf(it), ArrayList(it.map { p -> AGeoPoint(p.latitude, p.longitude) }))
                    }
                }
            }
        }.execute()
    }

    companion object
}
