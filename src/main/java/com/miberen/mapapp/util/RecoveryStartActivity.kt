/*
 * Waits briefly while a recovery screen is shown, clears the saved map layer and tiled overlay
 * preferences off the main thread, then opens the app's main activity with a recovery_mode extra
 * and closes itself. The preferences are removed before the intent is built, because withContext
 * suspends the main-thread coroutine until the IO block returns.
 */
package com.miberen.mapapp.util

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Removes all stored map related preferences and restarts the app in recovery mode.
 */
class RecoveryStartActivity : AppCompatActivity() {

    /**
     * The coroutine runs on the main dispatcher, so startActivity and finish happen on the UI
     * thread after the delay.
     */
    private fun startAppInRecoveryMode(delay: Long = 1500L) {
        CoroutineScope(Dispatchers.Main).launch {
            delay(delay)
            withContext(Dispatchers.IO) {
                removeStoredMapState()
            }

            val mapAppComponent = AppHelper.getMapApp(this@RecoveryStartActivity)

            val intent = Intent(this@RecoveryStartActivity, mapAppComponent.mainActivityClass)
            intent.putExtra("recovery_mode", true)

            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery_start)

        startAppInRecoveryMode(1500)
    }

    /**
     * apply writes to disk in the background, but the removals are already visible in memory to
     * the main activity that starts next.
     */
    private fun removeStoredMapState() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val e = sp.edit()
        e.remove("map.layer.id")
        e.remove("map.tiledoverlays.ids")
        e.remove("map.tiledoverlays.opacities")
        e.apply()
    }
}
