/*
 * Hosts AddTiledOnlineLayerFragment2 under the tag "fragATOL". It blocks back navigation while the
 * fragment has unsaved changes. It also routes activity results with request code 1 to the
 * fragment's current layer. Permission is requested in onCreate. If it is granted, the screen
 * stays on until onDestroy. If it is refused, the activity finishes.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.MapAppComponentProvider

import dialogs.ActivityResultCallbacks

import layerwizard.AddTiledOnlineLayerFragment2
import layerwizard.ResultAwareLayer

import tools.KeepScreenOn

/**
 * Host the [AddTiledOnlineLayerFragment2].
 *
 */
class AddTiledOnlineLayerFragmentActivity2 : BaseActivity(), ActivityResultCallbacks.Listener {

    private lateinit var frag: AddTiledOnlineLayerFragment2

    private var permissionGranted = false

    /**
     * Results are passed on only for request code 1 and only when the layer exists and is a
     * ResultAwareLayer; everything else is dropped.
     */
    override fun onResultReceived(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            frag.layer?.let { l ->
                if (l is ResultAwareLayer) {
                    l.handleResult(resultCode)
                }
            }
        }
    }

    /**
     * When the fragment is dirty, back navigation does nothing here.
     */
    override fun onNavigateBack() {
        if (!frag.isDirty()) {
            super.onNavigateBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pan mode shifts the window rather than resizing it when the keyboard opens; it is set
        // before super.onCreate.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            frag = AddTiledOnlineLayerFragment2()
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, frag, "fragATOL")
                    .commit()
        } else {
            // frag is lateinit, so every callback above depends on this lookup or the creation
            // branch having run.
            frag = supportFragmentManager.findFragmentByTag("fragATOL") as AddTiledOnlineLayerFragment2
        }

        MapAppComponentProvider.get(this).permissionsFor(application).requestPermission(this, 1).let {
            if (it) {
                KeepScreenOn.set(this, true)
                permissionGranted = true
            } else {
                finish()
            }
        }
    }

    override fun onDestroy() {
        if (permissionGranted) {
            KeepScreenOn.set(this, false)
        }
        super.onDestroy()
    }
}
