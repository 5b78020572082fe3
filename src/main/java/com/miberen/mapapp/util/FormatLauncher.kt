/*
 * Remembers the last format asked for, so that when the storage permission result with request
 * code 123 arrives, the picker can be reopened once for that format. pickMapFile must be called
 * first. The pending format is cleared on any result with that code, so a denied request is not
 * retried.
 */
package com.miberen.mapapp.util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.miberen.mapapp.AddLocalRenderedMapActivity

/**
 * Opens the map file picker for a format (request code = the format's id) and opens it again
 * once the storage permission that it asked for first is granted.
 */
class FormatLauncher {

    /**
     * 0 means nothing is pending; it is also UNKNOWN's id.
     */
    private var pendingFormat = 0

    fun pickMapFile(activity: Activity, format: Int) {
        pendingFormat = format
        AddLocalRenderedMapActivity.openFilePicker(activity, format)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // 123 is the picker's storage permission request.
        if (requestCode == 123 && pendingFormat != 0) {
            val format = pendingFormat
            pendingFormat = 0
            // An empty result array, as from an interrupted request, counts as not granted.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                AddLocalRenderedMapActivity.openFilePicker(activity, format)
            }
        }
    }

    companion object {
        /**
         * Lets the user pick a file of the given MIME type; the wanted name is the picker's title.
         */
        fun pickFile(activity: Activity, requestCode: Int, mimeType: String, fileName: String) {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = mimeType
            i.putExtra(Intent.EXTRA_TITLE, fileName)
            activity.startActivityForResult(i, requestCode)
        }
    }
}
