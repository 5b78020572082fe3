/*
 * Hosts AddTiledOnlineLayerFragment full-screen and closes only when that fragment reports valid
 * input. onCreate requests permission code 1 through the component provider. If it is granted, the
 * screen is kept on until onDestroy. If it is refused, the activity finishes.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast

import com.miberen.mapapp.BaseLayerActivity
import com.miberen.mapapp.MapAppComponentProvider
import com.miberen.mapapp.StringRes

import layerwizard.AddTiledOnlineLayerFragment

import tools.KeepScreenOn

class AddTiledOnlineLayerFragmentActivity : BaseLayerActivity() {

    private lateinit var frg: AddTiledOnlineLayerFragment

    private var permissionGranted = false

    /**
     * Invalid input keeps the activity open and only shows a toast.
     */
    override fun onCloseRequested() {
        if (frg.isValid) {
            finish()
        } else {
            Toast.makeText(this, StringRes.invalid_input, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the restored fragment is found by its container id; frg is lateinit, so
        // it must be assigned here before onCloseRequested runs.
        if (savedInstanceState == null) {
            frg = AddTiledOnlineLayerFragment()
            supportFragmentManager.beginTransaction().add(android.R.id.content, frg).commit()
        } else {
            frg = supportFragmentManager.findFragmentById(android.R.id.content) as AddTiledOnlineLayerFragment
        }

        val provider = MapAppComponentProvider.get(this)

        provider.permissionsFor(application).requestPermission(this, 1).let {
            if (it) {
                KeepScreenOn.set(this, true)
                permissionGranted = true
            } else {
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Only undoes KeepScreenOn when onCreate enabled it.
        if (permissionGranted) {
            KeepScreenOn.set(this, false)
        }
        super.onDestroy()
    }
}
