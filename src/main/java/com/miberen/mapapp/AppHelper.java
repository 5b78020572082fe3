/*
 * Static helpers shared across the app: storage directories under one root kept in shared
 * preferences, free-version limits and the dialogs that announce them, permission and connectivity
 * checks, package and version lookups, and EPSG code conversion. Every directory getter goes
 * through getCacheRootDir, which fixes the root on first use and creates it with a .nomedia
 * marker; the subdirectory getters then create their own folder. Feature checks go through the
 * ServiceCheck returned by the application's getTileSize. The waypoint limit of 3 appears both in
 * the count checks and in the message text, so the two must change together.
 */
package com.miberen.mapapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.core.content.ContextCompat;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class for common app related helper methods
 */
public class AppHelper {

    /**
     * Rounds the scale down to a multiple of 0.5, limited to the range between 1 and maxScale.
     */
    static float roundToScale(float scale, int maxScale) {
        // Halves are kept by doubling, flooring and halving: 2.7 becomes floor(5.4) / 2 = 2.5, 0.3
        // becomes 0 and is raised to 1, and 7.9 with maxScale 4 becomes 7.5 and is capped at 4.
        double tmp = Math.floor(scale * 2) / 2;
        tmp = Math.max(1., tmp);
        double result = Math.min(maxScale, tmp);
        return (float) result;
    }

    /**
     * Deletes the app's internal cache directory on a background thread; running is true only
     * while doInBackground executes.
     */
    private static class CacheCleanTask extends AsyncTask<Void, Void, Void> {
        boolean running = false;
        private final File cacheDir;

        CacheCleanTask(Context ctx) {
            cacheDir = ctx.getCacheDir();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                running = true;
                FileUtils.deleteRecursive(cacheDir);
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                // Cleared even when deletion throws, so a failed run does not block later
                // cleanups.
                running = false;
            }

            return null;
        }
    }

    private static CacheCleanTask cacheTask = null;

    public static final MapAppBase getMapApp(Context ctx) {
        return (MapAppBase) ctx.getApplicationContext();
    }

    /**
     * Removes all files from the internal cache.
     */
    static void startCacheCleanup(Context ctx) {
        // A new task is created when none exists yet or the last one is not marked running; an
        // AsyncTask instance can execute only once, so each run needs a fresh one.
        if (cacheTask == null || !cacheTask.running) {
            cacheTask = new CacheCleanTask(ctx);
            cacheTask.execute();
        }
    }

    static int getScaleBarMargin(Context ctx, MapView mapView, boolean scaleBarShown) {
        Resources res = ctx.getResources();
        int margin = res.getDimensionPixelSize(R.dimen.dip8);

        // The flag is the negation of the landscape resource, so the margin check below runs only
        // where that resource is false.
        boolean isPhoneLand = !res.getBoolean(R.bool.landscape);
        if (scaleBarShown && isPhoneLand) {
            int ctrlSize = res.getDimensionPixelOffset(R.dimen.dip72);
            // Free width on each side of a centred scale bar at its maximum width: a 1080 px map
            // with a 600 px maximum bar leaves 240 px per side.
            int midFree = (mapView.getWidth() - res.getDimensionPixelSize(R.dimen.max_scalebar_width)) >> 1;
            // With a control size of 216 px, 240 - 216 = 24 keeps the small margin, while a
            // control of 230 px gives 10, which is 16 or less and switches to the larger margin.
            if (midFree - ctrlSize <= 16) {
                margin = res.getDimensionPixelSize(R.dimen.dip64);
            }
        }
        return margin;
    }

    public static File getCacheRootDir(Context ctx) {
        // The application context is preferred when available, with the given context as fallback.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx);
        String s = prefs.getString("sdcard.cache.root", null);

        File f;
        // The first call stores the default path, so later calls read it back; any other stored
        // path is used as it stands.
        if (s == null) {
            f = new File(Environment.getExternalStorageDirectory(), "miberen");

            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("sdcard.cache.root", f.getAbsolutePath());
            PrefsHelper.applyEditor(ed);
        } else {
            f = new File(s);
        }

        if (!f.exists()) {
            // mkdir creates only the last level, so the parent directory must already exist; its
            // result is not checked and the file is returned either way.
            f.mkdir();
        }

        try {
            // A .nomedia file keeps the Android media scanner from indexing images in this tree.
            File nm = new File(f, ".nomedia");
            if (!nm.exists()) {
                nm.createNewFile();
            }
        } catch (IOException e) {
            AppLog.logException(e);
        }

        return f;
    }

    public static final File getTmpDir(Context ctx) {
        File f = getCacheRootDir(ctx);
        File tmp = new File(f, "tmp");
        if (!tmp.exists()) {
            tmp.mkdir();
        }
        return tmp;
    }

    public static File getTileCacheDir(Context ctx, String name) {
        // Unlike the other subdirectory getters, this only builds the path and creates no folder.
        File tc = new File(getCacheRootDir(ctx), "tilecache/");
        return new File(tc, name);
    }

    private static File getSubDir(Context ctx, String dirName) {
        File cacheRoot = getCacheRootDir(ctx);
        File dir = new File(cacheRoot, dirName);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static File getWayPointsDir(Context ctx) {
        return getSubDir(ctx, "waypoints");
    }

    public static File getTracksDir(Context ctx) {
        return getSubDir(ctx, "tracks");
    }

    public static File getRoutesDir(Context ctx) {
        return getSubDir(ctx, "routes");
    }

    public static File getBackupDir(Context ctx) {
        return getSubDir(ctx, "backup");
    }

    /**
     * Where the map assistant copies the map files that it adds as layers.
     */
    public static File getMapFilesDir(Context ctx) {
        return getSubDir(ctx, "mapfiles");
    }

    /**
     * The feature check of the screens outside this package: false, with the notice shown, unless
     * the feature is available.
     */
    public static boolean resolveFeatureOrShowError(FragmentActivity activity, int code) {
        return getMapApp(activity).getTileSize(activity).resolveOrShowError(activity, code);
    }

    static boolean isProFeatureUnlocked(Context ctx) {
        return getMapApp(ctx).getTileSize(ctx).isAvailableForCode(ctx, 256);
    }

    static boolean isWayPointLimitReached(Context ctx) {
        // Same condition as checkWayPointLimit without showing a dialog; 3 stored waypoints
        // already reach the limit.
        return !isProFeatureUnlocked(ctx) && WayPointStore.getInstance(ctx).count() >= 3L;
    }

    /**
     * Shows the waypoint limit dialog if the free version's waypoint limit is reached.
     *
     * @return True if the waypoint limit is reached
     */
    static boolean checkWayPointLimit(FragmentActivity ctx) {
        // The store is counted only while the feature is locked.
        if (!isProFeatureUnlocked(ctx)) {
            if (WayPointStore.getInstance(ctx).count() >= 3L) {
                showWayPointLimitDialog(ctx);
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the four supported codes to their lower-case string form and gives null for any
     * other; parseEpsgCode is its inverse.
     */
    static final String epsgToString(int epsg) {
        switch (epsg) {
            case 4267:
                return "epsg:4267";
            case 4283:
                return "epsg:4283";
            case 4326:
                return "epsg:4326";
            case 27700:
                return "epsg:27700";
        }

        return null;
    }

    public static final int parseEpsgCode(String epsg) {
        // Matching is exact and case-sensitive, so "EPSG:4326" gives -1; a null argument throws
        // NullPointerException from the string switch.
        switch (epsg) {
            case "epsg:4267":
                return 4267;
            case "epsg:4283":
                return 4283;
            case "epsg:4326":
                return 4326;
            case "epsg:27700":
                return 27700;
        }
        return -1;
    }

    @SuppressLint("NewApi")
    public static File getExternalDir(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The first entry is primary external storage; the second, when present, is a
            // secondary volume such as a removable card, and null is returned when there is none
            // or before KitKat.
            File[] dirs = ctx.getExternalFilesDirs(null);
            if (dirs == null) {
                return null;
            }
            if (dirs.length > 1) {
                return dirs[1];
            }
        }

        return null;
    }

    static WayPoint searchResultToWayPoint(Context ctx, SearchResult result) {
        if (result == null) {
            return null;
        } else if (result.getWayPointFlag() == 1) {
            WayPointStore wpStore = WayPointStore.getInstance(ctx);
            return wpStore.getById(result.getWayPointId());
        } else {
            // A new waypoint takes the result's address and coordinates and the current time.
            WayPoint wp = new WayPoint(result.getAddress(), result.getLatitude(), result.getLongitude(), System.currentTimeMillis(), 12);
            String description = result.getDescription();
            // A blank or whitespace-only description is replaced by the result's provider.
            if (description == null || description.trim().length() == 0) {
                description = result.getProvider();
            }
            wp.setDescription(description);
            return wp;
        }
    }

    static final ArrayList<WayPoint> getWayPointsFromIdsExtra(Context ctx, Intent intent) {
        // Null signals a missing extra, distinct from an id array that matches no stored
        // waypoints.
        if (!intent.hasExtra("wps_ids")) {
            return null;
        }
        return WayPointStore.getInstance(ctx).getByIds(intent.getLongArrayExtra("wps_ids"));
    }

    static final ArrayList<WayPoint> getWayPointsExtra(Intent intent) {
        if (!intent.hasExtra("wps")) {
            return null;
        }
        return intent.getParcelableArrayListExtra("wps");
    }

    public static File getTileCacheFile(Context ctx, TileCacheInfo tci) {
        // Null unless the info exists, has a local cache directory and a path prefix; the returned
        // folder is not created here.
        if (tci != null) {
            if (tci.hasLocalCacheDir()) {
                String name = tci.getPathPrefix();
                if (name != null) {
                    return getTileCacheDir(ctx, name);
                }
            }
        }
        return null;
    }

    final static boolean hasFallbackClass() {
        return getFallbackClass() != null;
    }

    final static Class<?> getFallbackClass() {
        return null;
    }

    final static boolean hasGpsFeature(Context ctx) {
        PackageManager manager = ctx.getPackageManager();
        return manager.hasSystemFeature("android.hardware.location.gps");
    }

    final static boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    final static String getAppVersionName(Context ctx) {
        String versionName;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(e);
            // Falls back to the localized unknown text when the package cannot be found;
            // getAppVersionCode uses -1 in the same case.
            versionName = ctx.getString(R.string.unknown);
        }

        return versionName;
    }

    final static int getAppVersionCode(Context ctx) {
        int versionCode;
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(e);
            versionCode = -1;
        }

        return versionCode;
    }

    /**
     * Show a dialog for WayPoint limit.
     */
    final static void showWayPointLimitDialog(FragmentActivity ctx) {
        // The number in the message must match the count of 3 checked in checkWayPointLimit.
        String msg = StringFormatter.getFormattedString(ctx, R.string.dlg_free_version_restricted_to_0_waypoints_msg, new Object[]{Integer.toString(3)});
        showProDialogWithMessage(ctx, msg);
    }

    /**
     * Show a dialog for Track limit.
     */
    final static void showTrackLimitDialog(FragmentActivity ctx) {
        String msg = StringFormatter.getFormattedString(ctx, R.string.dlg_free_version_restricted_to_0_tracks_msg, new Object[]{Integer.toString(3)});
        showProDialogWithMessage(ctx, msg);
    }

    final static void showFeatureNotAvailable(FragmentActivity ctx, int no) {
        String msg = ctx.getString(R.string.dlg_feature_not_available_in_free_version_msg);
        showProDialogForCount(ctx, msg, no);
    }

    final static void showProDialogNoMessage(FragmentActivity ctx) {
        showProDialogWithMessage(ctx, null);
    }

    /**
     * Show the pro version dialog with an optional message.
     */
    private final static void showProDialogWithMessage(FragmentActivity ctx, String msg) {
        Bundle args = new Bundle();
        // Both dialog variants set "piap"; this one passes no "no" value, unlike
        // showProDialogInManager.
        args.putBoolean("piap", true);
        if (msg != null) {
            args.putString("msg", msg);
        }

        ProFeatureDialog dlg = new ProFeatureDialog();
        dlg.setArguments(args);
        FragmentDialogs.showDialog(ctx, dlg);
    }

    /**
     * Show the pro version dialog with an optional message and the given number.
     */
    final static void showProDialogForCount(FragmentActivity ctx, String msg, int no) {
        showProDialogInManager(ctx.getSupportFragmentManager(), msg, no);
    }

    /**
     * Show the pro version dialog with an optional message and the given number.
     */
    final static void showProDialogInManager(FragmentManager mgr, String msg, int no) {
        Bundle args = new Bundle();
        args.putBoolean("piap", true);
        args.putInt("no", no);
        if (msg != null) {
            args.putString("msg", msg);
        }

        ProFeatureDialog dlg = new ProFeatureDialog();
        dlg.setArguments(args);
        FragmentDialogs.showDialog(mgr, dlg);
    }

    final static Dialog createProFeatureDialog(Context ctx) {
        String msg = ctx.getString(R.string.dlg_feature_not_available_in_free_version_msg);
        return createProDialog(ctx, msg);
    }

    final static Dialog createProDialog(final Context ctx, String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.dlg_pro_version_feature_title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.bt_go_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Any failure in getting the URI or starting the viewer, such as no app able
                    // to open it, is logged instead of escaping the click handler.
                    Uri uri = getMapApp(ctx).getContentUri();

                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    static void showStoragePermissionNote(Context ctx, FragmentManager mgr, int action) {
        AlertOptionsDialog dlg = new AlertOptionsDialog();
        Bundle args = new Bundle();
        args.putString("title", ctx.getString(R.string.note));
        args.putCharSequence("msg_cs", ctx.getText(R.string.permission_ext_storage_note));
        // Only the positive button remains; action carries the permission request code back to the
        // dialog's listener.
        args.putBoolean("bt.neg.visible", false);
        args.putInt("action", action);
        dlg.setArguments(args);
        FragmentDialogs.showDialog(mgr, dlg);
    }

    public static boolean requestStoragePermission(final Activity activity, FragmentManager mgr, int requestCode) {
        boolean result = true;
        // Returns true only when the permission is already granted; otherwise the request or the
        // note is started and the answer arrives later through the permission or dialog callbacks.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, and then the
            // note is shown and no system prompt is started in this call.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionNote(activity, mgr, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            result = false;
        }
        return result;
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network yields null, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public final static boolean isPackageInstalled(Context ctx, String pkgName) {
        boolean result = false;
        try {
            // A missing package raises NameNotFoundException, which leaves the result false.
            result = ctx.getPackageManager().getPackageInfo(pkgName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            // package not found
        }

        return result;
    }

    static void checkLicenseAndShow(FragmentActivity ctx) {
        final ServiceCheck tiSiz = getMapApp(ctx).getTileSize(ctx);
        tiSiz.showNotImplemented(ctx);
    }
}
