/*
 * Hosts AddWMSLayerFragment2 under the tag "fragWMS" and acts as its UrlPicker listener, writing
 * the chosen URL into the fragment. Back navigation is blocked while the fragment is dirty.
 * onCreate requests permission code 8. If it is granted, the screen stays on until onDestroy. If
 * it is refused, the activity finishes.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle

import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.MapAppComponentProvider

import dialogs.UrlPicker

import layerwizard.AddWMSLayerFragment2

import tools.KeepScreenOn

/**
 * Hosts the [AddWMSLayerFragment2] in a activity.
 *
 */
class AddWMSLayerFragmentActivity2 : BaseActivity(), UrlPicker.Listener {

    private lateinit var frag: AddWMSLayerFragment2

    private var permissionGranted = false

    /**
     * frag is lateinit, so a URL delivered before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    override fun onUrlSelected(url: String) {
        frag.setUrl(url)
    }

    override fun onNavigateBack() {
        if (!frag.isDirty()) {
            super.onNavigateBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A fresh start adds a new fragment; after recreation the restored one is found by tag
        // instead, so there is never a second copy.
        if (savedInstanceState == null) {
            frag = AddWMSLayerFragment2()
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, frag, "fragWMS")
                    .commit()
        } else {
            frag = supportFragmentManager.findFragmentByTag("fragWMS") as AddWMSLayerFragment2
        }

        MapAppComponentProvider.get(this).permissionsFor(application).requestPermission(this, 8).let {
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
