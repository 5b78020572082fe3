package com.miberen.mapapp

import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import j0.DateTimeUtils
import j0.DialogHelper
import j0.Log
import j0.UnitConverter

import w.TrackManager

import z.TrackPointList
import z.TrackStats

/**
 * Activity to show data from the unsaved track.
 */
class UnsavedTrackDataActivity : TrackServiceActivity(), TrackServiceBinder.ServiceListener {

    private var serviceBinder: TrackServiceBinder? = null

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
            val dialog = DiscardDialogFragment()
            dialog.arguments = Bundle().apply {
                putBoolean("hide_dscrd_bt", true)
            }
            DialogHelper.showDialog(this, dialog)
        }
        findViewById<Button>(R.id.buttonSave).setOnClickListener {
            // The handle stays null until the service connects; before that, a click only closes
            // the screen.
            getTrackingHandle()?.let { handle ->
                AlarmUtil.saveTrack(this, handle, 64558L)
            }
            finish()
        }
        findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            getTrackingHandle()?.let { handle ->
                AlarmUtil.discardTrack(this, handle)
            }
            finish()
        }

        // A map setup failure is only logged, so the date, duration and distance fields still
        // load.
        try {
            mapFrag = supportFragmentManager.findFragmentById(R.id.fragMapPreview) as TileMapPreviewFragment
            val twConfig = mapFrag.getDfltTWMSConfig(this)
            // The default config loses navigation, zoom buttons, controls and crosshairs, which
            // leaves a static preview; nothing changes when no config exists.
            twConfig?.let {
                twConfig.isVisibleInNavigation = false
                twConfig.hasZoomIn = false
                twConfig.hasZoomOut = false
                twConfig.hasControls = false
                twConfig.setHasCrosshairs(false)

                mapFrag.setNewTileSource(this@UnsavedTrackDataActivity, it)
            }
        } catch (e: Exception) {
            Log.e(e)
        }
    }

    override fun onTrackingServiceConnected(service: TrackingService.TrackingServiceHandle) {
        setTrackingHandle(service)
    }

    override fun onPause() {
        super.onPause()
        serviceBinder?.unbind()
    }

    override fun onResume() {
        super.onResume()

        // A new binder is made on each resume and unbound on pause, so the service is bound only
        // while the screen is in the foreground.
        serviceBinder = TrackServiceBinder(this, this)

        @Suppress("DEPRECATION")
        object : AsyncTask<Void, Void, TrackStats?>() {

            private var trackInfo: TrackPointList? = null

            // The unsaved track is read and its stats are computed off the main thread; the result
            // is null when no unsaved track exists.
            override fun doInBackground(vararg params: Void?): TrackStats? {
                return TrackManager.getInstance(this@UnsavedTrackDataActivity).unsavedTrack?.let { unsavedTrack ->
                    trackInfo = unsavedTrack
                    val dbInfo = TrackStats(unsavedTrack)
                    dbInfo
                }

            }

            override fun onPostExecute(result: TrackStats?) {
                // The views update only when both the point list and its stats exist; otherwise
                // they stay empty.
                trackInfo?.let {
                    result?.run {
                        val ctx = this@UnsavedTrackDataActivity
                        tvDate.text = DateTimeUtils.formatDateTime(startTime)
                        tvDuration.text = UnitConverter.formatDuration(duration)
                        tvDistance.text = UnitConverter.convertDistance(distance, null).format(ctx)

                        mapFrag.showTrack(it, true)
                    }
                }
            }
        }.execute()
    }

    companion object
}
