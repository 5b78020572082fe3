/*
 * Hosts the MBTiles layer fragment as the whole content of this activity. It also gates the screen
 * on an AppHelper feature check. If the check passes, the screen is kept on until onDestroy clears
 * the flag. If it fails, the activity shows a toast and closes.
 */
package com.miberen.mapapp.wizard

import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R

/**
 * Wrap the [AddMBTilesLayerFragment] in an activity.
 *
 */
class AddMBTilesLayerFragmentActivity : AppCompatActivity() {

    private var permissionGranted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a fresh start the fragment is created and handed the launching intent's extras; after
        // recreation the fragment manager has already restored it under the "frag" tag.
        if (savedInstanceState == null) {
            val frag = AddMBTilesLayerFragment()
            frag.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, frag, "frag")
                    .commit()
        } else {
            val frag = supportFragmentManager.findFragmentByTag("frag") as AddMBTilesLayerFragment
        }

        // A true result keeps the screen on and records permissionGranted, so onDestroy only
        // clears a flag that was actually set.
        AppHelper.resolveFeatureOrShowError(this, 2048).let {
            if (it) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                permissionGranted = true
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onDestroy() {
        if (permissionGranted) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        super.onDestroy()
    }
}
