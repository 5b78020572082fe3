/*
 * Hosts an AddLocalCacheLayerFragment in the content area and forwards refresh requests and picked
 * file URIs to it. On recreation it reuses the fragment the fragment manager restored, found by
 * tag.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class AddLocalCacheLayerFragmentActivity : BaseLayerActivity() {

    private lateinit var frg: AddLocalCacheLayerFragment

    override fun refreshFragment() {
        frg.refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            1 -> {
                // Request code 1 forwards the returned Uri; a result without data is dropped.
                data?.data?.let {
                    frg.onFileSelected(it)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        // After recreation the fragment manager has already re-added the fragment, so adding it
        // again would create a duplicate.
        if (savedInstanceState == null) {
            frg = AddLocalCacheLayerFragment()

            fm.beginTransaction()
                    .add(android.R.id.content, frg, FTAG)
                    .commit()
        } else {
            this.frg = fm.findFragmentByTag(FTAG) as AddLocalCacheLayerFragment
        }
    }

    private companion object {
        private const val FTAG = "tag"
    }
}
