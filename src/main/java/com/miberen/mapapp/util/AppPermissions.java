/*
 * Holds no state, and neither method requests a permission. One only compares the running SDK
 * level; the other only shows a long toast.
 */
package com.miberen.mapapp.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.miberen.mapapp.R;

/**
 * Runtime permission helpers.
 */
public class AppPermissions {

    /** Runtime permissions exist from Android 6 (M). */
    public static boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Tells the user that a requested permission was denied. */
    public static void onDenied(Context ctx) {
        Toast.makeText(ctx, R.string.permission_denied, Toast.LENGTH_LONG).show();
    }
}
