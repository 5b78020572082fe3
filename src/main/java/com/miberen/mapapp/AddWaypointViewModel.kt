/*
 * Keeps the waypoint being added, its photo file, the photo URI and the has-photo flag in a
 * ViewModel, so they survive a configuration change. They stay there until release resets all
 * four.
 */
package com.miberen.mapapp

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.miberen.mapapp.model.WayPoint
import java.io.File

/**
 * The waypoint being added and its picked photo; it outlives a recreation of the screen.
 */
class AddWaypointViewModel : ViewModel() {
    var waypoint: WayPoint? = null
    var photoFile: File? = null
    var hasPhoto = false
    private var photoUri: Uri? = null

    fun setPhotoUri(uri: Uri) {
        photoUri = uri
    }

    /** Lets go of the waypoint and the photo once the screen is done. */
    fun release() {
        waypoint = null
        photoFile = null
        photoUri = null
        hasPhoto = false
    }
}
