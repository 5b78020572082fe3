/*
 * Provides stateless checks around battery optimization. Below API 23 the answer is always false,
 * since the exemption query only exists from there; otherwise PowerManager is asked about the
 * app's own package. The request method only opens the settings list; it neither waits for nor
 * reports the user's choice.
 */
package com.miberen.mapapp.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Battery optimization (Doze) state of the app.
 */
public class BatteryHelper {

    /** True when the system may put the app to sleep (Android 6+ and the app is not exempt). */
    public static boolean isBatteryOptimizationActive(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return !pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** Opens the system's battery optimization list, where the app can be exempted. */
    public static void requestIgnoreBatteryOptimizations(Context ctx) {
        ctx.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
}
