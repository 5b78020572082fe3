package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast

import com.miberen.mapapp.BaseActivity
import com.miberen.mapapp.MapAppComponentProvider
import com.miberen.mapapp.StringRes

import layerwizard.AddMBTilesLayerFragment

import tools.KeepScreenOn

/**
 * Wrap the [AddMBTilesLayerFragment] in an activity.
 *
 */
class AddMBTilesLayerFragmentActivity : BaseActivity() {

    private var permissionGranted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment is added only on first creation; after a recreation the FragmentManager
        // restores it, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            val frag = AddMBTilesLayerFragment()
            // The fragment receives the intent extras as its arguments.
            frag.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, frag, "frag")
                    .commit()
        } else {
            val frag = supportFragmentManager.findFragmentByTag("frag") as AddMBTilesLayerFragment
        }

        // Without the permission a message is shown and the activity closes; with it the screen
        // stays on.
        MapAppComponentProvider.get(this).permissionsFor(application).requestPermission(this, 2048).let {
            if (it) {
                KeepScreenOn.set(this, true)
                permissionGranted = true
            } else {
                Toast.makeText(this, StringRes.permission_missing, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        // The screen-on flag is cleared only if onCreate set it.
        if (permissionGranted) {
            KeepScreenOn.set(this, false)
        }
        super.onDestroy()
    }
}
