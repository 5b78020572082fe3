/*
 * Hosts RouteDetailsFragment as the whole content view and remembers the first route id passed in
 * the "routeIds" extra. Its only dialog action is the positive result with request code 9. That
 * result deletes the route on the IO dispatcher, then back on the main thread records the id in
 * RouteState.tagIds and closes the activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.miberen.mapapp.dlg.AlertOptionsDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class P2PRouteDetailsFragmentActivity : AppCompatActivity(), AlertOptionsDialog.OnAlertResultListener {

    /**
     * -1 means no route id was supplied, and the delete handler then does nothing.
     */
    private var routeId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.let {
            if (it.containsKey("routeIds")) {
                // Only the first element is kept, so with ids [7, 12] just route 7 can be deleted
                // from here.
                it.getLongArray("routeIds")?.let { ids ->
                    if (ids.isNotEmpty()) {
                        routeId = ids[0]
                    }
                }
            }
        }

        // After recreation the fragment manager restores the existing fragment, so one is added
        // only on a fresh start to avoid stacking a duplicate.
        if (savedInstanceState == null) {
            val ft = supportFragmentManager.beginTransaction()
            val df = RouteDetailsFragment()
            // The fragment receives the same extras bundle, including "routeIds".
            df.arguments = intent?.extras
            ft.add(android.R.id.content, df)
            ft.commit()
        }
    }

    override fun onPositiveClick(requestCode: Int, data: Intent?) {
        when(requestCode) {
            9 -> {
                if (routeId == -1L) return

                val routeDAO = RouteStore.getInstance(this@P2PRouteDetailsFragmentActivity)

                // The block starts on Main, so the RouteState update and finish run only after the
                // IO delete has returned.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        routeDAO.deleteRoutes(longArrayOf(routeId))
                    }
                    // the route list's changed marker: the deleted ids, as RouteListFragment records them
                    if (RouteState.tagIds == null) RouteState.tagIds = ArrayList()
                    RouteState.tagIds.add(routeId)
                    finish()
                }

            }
        }
    }

    override fun onNegativeClick(requestCode: Int, data: Intent?) {
    }

    override fun onNeutralClick(requestCode: Int) {
    }

    override fun onDismissed(requestCode: Int) {
    }
}
