/*
 * Runs without a layout as a target for shortcut intents. Each resume opens a new
 * TrackingServiceConnection, and each pause unbinds it. When the connection reports the service
 * bound, onServiceBound starts the tracking service, carries out the intent's action and finishes.
 */
package com.miberen.mapapp

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import com.miberen.mapapp.util.ActivityUtils

class ShortCutActionDelegateActivity : Activity(), TrackingServiceConnection.ServiceBoundListener {

    private var serviceBinder: TrackingServiceConnection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        serviceBinder?.unbind()
    }

    override fun onResume() {
        super.onResume()
        serviceBinder = TrackingServiceConnection(this, this)
    }

    override fun onServiceBound(service: ITrackingService) {
        val intent = getIntent()
        if (intent != null) {
            ActivityUtils.startTrackingService(this)
            // Only the track-record start action is handled; any other action shows a short toast,
            // and the activity finishes in both cases.
            when (intent.action) {
                "com.miberen.mapapp.ts_start_trackrecord" -> service.startRecording()
                else -> Toast.makeText(this, R.string.unsupported_action, Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }
}
