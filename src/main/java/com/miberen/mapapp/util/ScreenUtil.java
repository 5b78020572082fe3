package com.miberen.mapapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Utilities related to the UI / display.
 *
 */
public class ScreenUtil {
	/**
	 * 0 means not computed yet. Once set, both values are cached for the life of the process.
	 */
	private static int minScreenSize = 0;
	private static float minScreenSizeDp = 0;

    /**
     * Returns the smaller of the display's width and height in pixels.<br>
     * The value is cached after the first call.
     */
    public static int getMinScreenSize(final Context ctx) {
		if(minScreenSize == 0) {
			final Display dspl = getDefaultDisplay(ctx);
			// Below HONEYCOMB_MR2 the deprecated width and height getters are used instead of
			// getSize.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				@SuppressWarnings("deprecation")
				int width = dspl.getWidth();
				@SuppressWarnings("deprecation")
				int height = dspl.getHeight();
				minScreenSize = Math.min(width, height);
			} else {
				Point size = new Point();
				dspl.getSize(size);
				minScreenSize = Math.min(size.x, size.y);
			}
		}
		return minScreenSize;
	}

	/**
	 * Locks the current orientation. Above API level 8 the sensor based portrait / landscape
	 * values are used.
	 * @param activity
	 */
	@SuppressWarnings("deprecation")
	private static void lockToCurrentOrientation(final Activity activity) {
		// An explicit orientation request is re-applied unchanged. Only unspecified, behind and
		// user are resolved from the current configuration.
		if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED &&
                activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_BEHIND &&
                activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
            activity.setRequestedOrientation(activity.getRequestedOrientation());
		} else {
			switch (activity.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				activity.setRequestedOrientation(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO
						? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				activity.setRequestedOrientation(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO
								? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
								: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			// A square configuration falls back to unspecified, so nothing is locked.
			case Configuration.ORIENTATION_SQUARE:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
			}
		}
	}

	/**
	 * There are 4 screen sizes in Android:
	 * <ul>
	 *  <li>Small</li>
	 *  <li>Normal</li>
	 *  <li>Large</li>
	 *  <li>Extra Large</li>
	 * </ul>
	 * <br>
	 * This method returns one of the constants available in Configuration starting with
	 * <code>SCREENLAYOUT_*</code>, e.g. <code>Configuration.SCREENLAYOUT_SIZE_LARGE</code>,
	 * or -1 if the size is undefined.
	 */
	public static int getScreenLayoutSize(final Context ctx) {
		int ret = -1;
		// Masks out the size bits; undefined or unlisted sizes return -1.
		switch (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			ret = Configuration.SCREENLAYOUT_SIZE_XLARGE;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			ret = Configuration.SCREENLAYOUT_SIZE_LARGE;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			ret = Configuration.SCREENLAYOUT_SIZE_NORMAL;
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			ret = Configuration.SCREENLAYOUT_SIZE_SMALL;
			break;
		}
		return ret;
	}

    /**
     * Set/lock the orientation to the current value.
     * @param activity
     */
    public static void setOrientationLocked(final Activity activity, final boolean locked) {
        if(locked) {
            ScreenUtil.lockToCurrentOrientation(activity);
        } else {
            ScreenUtil.unlockOrientation(activity);
        }
    }


    /**
     * Hide the soft keyboard.
     * @param ctx
     * @param view
     */
    public static void hideKeyboard(final Context ctx, final View view) {
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when there is no input method manager or no view.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

	public static float getMinScreenSizeDp(final Context ctx) {
		// Divides the smaller screen side in pixels by the pixel value of the dp1 dimension, e.g.
		// 1080 / 3.0 gives 360.
		if(minScreenSizeDp == 0) {
			float pixelsPerDp = ctx.getResources().getDimension(TilemapViewResources.DimenIds.dp1);
			minScreenSizeDp = ScreenUtil.getMinScreenSize(ctx) / pixelsPerDp;
		}
		return minScreenSizeDp;
	}

	/**
	 * Revert the <code>lockToCurrentOrientation()</code> call.
	 * @param activity
	 */
	private static void unlockOrientation(final Activity activity) {
		// Always resets to unspecified, not to the orientation requested before the lock.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	private static Display getDefaultDisplay(final Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

}
