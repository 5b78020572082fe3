package com.miberen.mapapp.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.miberen.mapapp.TrackingService;

public class ActivityUtils {

    /**
     * Determine if the activity has been destroyed.
     * <p>Below SDK 17 this always returns <code>false</code>, since {@link android.app.Activity#isDestroyed()}
     * is only available for 17+.</p>
     * @param activity  the activity to check
     * @return <code>true</code> if the activity is destroyed
     */
    public static boolean isActivityDestroyed(Activity activity) {
        // && short-circuits, so isDestroyed is never invoked below SDK 17.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    /**
     * Starts the tracking service, so that it runs on after the activity that bound it is gone
     * (as the main map does on its start).
     */
    public static void startTrackingService(Activity activity) {
        activity.startService(new Intent(activity, TrackingService.class));
    }
}
