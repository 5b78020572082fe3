/*
 * Runs the system check screen against a Robolectric device whose network, storage statistics,
 * location provider, last position and permissions are set by the test, then reads each grid row's
 * outcome. A run ends when the all_syschecks_passed preference is written, so before each rerun
 * the test removes that key and waits for it to reappear. Rows are found by title rather than by
 * position, because which rows are present changes with the device state. The second test follows
 * the screen's menu into the location diagnostics screen and feeds it a simulated position.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The system check computes each row from the device. */
@RunWith(RobolectricTestRunner.class)
public class SystemCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits (idling the main looper) until the run stores its overall result. */
    private void awaitRun(SharedPreferences prefs) throws InterruptedException {
        // Up to 500 rounds with 20 ms sleeps, about 10 s. Only the key's presence marks the end of
        // a run, not its value, which is why every caller removes the key before starting a new
        // run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (prefs.contains("all_syschecks_passed")) return;
            Thread.sleep(20);
        }
        fail("the checks did not finish");
    }

    /**
     * Linear search on each row's title text; throws AssertionError when no row matches, so a row
     * that was left out fails the test at once.
     */
    private static int row(GridView grid, String title) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((BaseSystemCheck) grid.getItemAtPosition(i)).title().getText().equals(title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Returns the check object behind the row; its isOk and resultText are read directly instead
     * of parsing the row's views.
     */
    private static BaseSystemCheck check(GridView grid, String title) {
        return (BaseSystemCheck) grid.getItemAtPosition(row(grid, title));
    }

    @Test
    public void rowsFollowNetworkCacheRootAndLocationPermission() throws Exception {
        // No active network, so the screen treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File cacheRoot = AppHelper.getCacheRootDir(app);
        // The cache root must exist for its row to pass; registerStats gives that path 1000 blocks
        // with 500 free and 500 available, so space queries on it get defined answers.
        cacheRoot.mkdirs();
        ShadowStatFs.registerStats(cacheRoot, 1000, 500, 500);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled but no location permission is granted yet, so the location rows fail on
        // the permission and not on the provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        ActivityController<SystemCheckActivity> ctl = Robolectric.buildActivity(SystemCheckActivity.class).setup();
        awaitRun(prefs);
        GridView grid = ctl.get().findViewById(android.R.id.list);

        // offline: the server and time checks are left out, the network row fails
        assertEquals(7, grid.getCount());
        BaseSystemCheck network = check(grid, app.getString(R.string.network));
        assertFalse(network.isOk());
        assertEquals(app.getString(R.string.no_network_connection), network.resultText(app));
        // The cache-root row's result text is the root's absolute path.
        BaseSystemCheck root = check(grid, app.getString(R.string.prefs_key_sd_cache_root));
        assertTrue(root.isOk());
        assertEquals(cacheRoot.getAbsolutePath(), root.resultText(app));
        assertTrue(check(grid, app.getString(R.string.projection_registry)).isOk());
        BaseSystemCheck location = check(grid, app.getString(R.string.location));
        assertFalse("no location permission", location.isOk());
        // The failure text only has to start with the permission message; more text may follow it.
        assertTrue(location.resultText(app).toString().startsWith(app.getString(R.string.location_permission_missing)));
        assertFalse(check(grid, app.getString(R.string.background_location_access)).isOk());
        // The default true means a missing key cannot pass this line: the run must have written
        // false.
        assertFalse(prefs.getBoolean("all_syschecks_passed", true));

        // a failed row opens its fix screen
        int networkRow = row(grid, app.getString(R.string.network));
        // performItemClick needs a row view, built here by the adapter. Clicking the failed
        // network row starts the system wireless settings.
        grid.performItemClick(grid.getAdapter().getView(networkRow, null, grid), networkRow, networkRow);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(ctl.get()).getNextStartedActivity().getAction());

        // granted, with a last fix: the location row shows the position when the screen returns
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // A last known GPS position at 59.33, 18.07; the location row reports it through the app's
        // coordinate formatter.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.07);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Removing the key before pause and resume makes awaitRun wait for the new run instead of
        // returning on the previous result.
        prefs.edit().remove("all_syschecks_passed").commit();
        // Resuming the activity starts a new run.
        ctl.pause().resume();
        awaitRun(prefs);
        grid = ctl.get().findViewById(android.R.id.list);
        location = check(grid, app.getString(R.string.location));
        assertTrue(location.isOk());
        String where = CoordFormatterFactory.createFormatter(app).formatCoords(app, 59.33, 18.07);
        assertEquals(where, location.resultText(app));
        assertTrue(check(grid, app.getString(R.string.background_location_access)).isOk());
        int locationRow = row(grid, app.getString(R.string.location));
        // The row's tv_took cell shows the same formatted position, so the adapter's view agrees
        // with the check object.
        TextView cell = grid.getAdapter().getView(locationRow, null, grid).findViewById(R.id.tv_took);
        assertEquals(where, cell.getText().toString());

        // a cache root that can't be made fails its row; the root picked in the row's dialog is
        // taken, and the row passes
        String rootTitle = app.getString(R.string.prefs_key_sd_cache_root);
        // The stored root sdcard.cache.root is pointed at a folder the check cannot use, and the
        // run key is removed in the same commit so the rerun can be awaited.
        prefs.edit().putString("sdcard.cache.root", new File(app.getFilesDir(), "removed-card/miberen").getAbsolutePath())
                .remove("all_syschecks_passed").commit();
        ctl.pause().resume();
        awaitRun(prefs);
        grid = ctl.get().findViewById(android.R.id.list);
        assertFalse(check(grid, rootTitle).isOk());
        // Storage permission is granted before the row is clicked and its root chooser opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Removed again so awaitRun below waits for the run that follows the pick.
        prefs.edit().remove("all_syschecks_passed").commit();
        int rootRow = row(grid, rootTitle);
        grid.performItemClick(grid.getAdapter().getView(rootRow, null, grid), rootRow, rootRow);
        shadowOf(Looper.getMainLooper()).idle();
        // The root chooser is a DialogFragment tagged dlg.
        androidx.fragment.app.DialogFragment dlg = (androidx.fragment.app.DialogFragment) ctl.get().getSupportFragmentManager().findFragmentByTag("dlg");
        android.widget.ListView roots = dlg.getView().findViewById(android.R.id.list);
        // The chooser's list gets its adapter later; waits up to about 4 s.
        for (int i = 0; i < 200 && roots.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Picking the first offered root stores it and starts a new run; the assertions expect
        // that entry to be the cache root created above.
        roots.performItemClick(roots.getAdapter().getView(0, null, roots), 0, 0);
        awaitRun(prefs);
        assertEquals(cacheRoot.getAbsolutePath(), prefs.getString("sdcard.cache.root", null));
        // The grid is not looked up again: the check object already in the row reports the new
        // state and the chosen path.
        assertTrue(check(grid, rootTitle).isOk());
        assertEquals(cacheRoot.getAbsolutePath(), check(grid, rootTitle).resultText(app));
    }

    /** The system check's menu opens the location diagnostics, which show the fixes of the location source. */
    @Test
    public void diagnosticsShowTheFixesOfTheLocationSource() throws Exception {
        // Coarse and fine location granted, so the diagnostics screen shows fine access as true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        SystemCheckActivity check = Robolectric.buildActivity(SystemCheckActivity.class).setup().get();
        // Menu item 1 starts the diagnostics activity; that intent is taken from the shadow and
        // used to build the activity.
        assertTrue(shadowOf(check).clickMenuItem(1));
        ALocationProviderDiagnosticsActivity diag = Robolectric.buildActivity(ALocationProviderDiagnosticsActivity.class,
                shadowOf(check).getNextStartedActivity()).setup().get();
        assertEquals("true", value(diag, R.id.lav_fine));
        assertEquals("true", value(diag, R.id.sourceConnectedView));

        ((androidx.appcompat.widget.SwitchCompat) diag.findViewById(R.id.followSW)).setChecked(true);
        ((androidx.appcompat.widget.SwitchCompat) diag.findViewById(R.id.enabledSW)).setChecked(true);
        // Before any position arrives the location value reads waiting_for_location.
        assertEquals(app.getString(R.string.waiting_for_location), value(diag, R.id.loc_location));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.07);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the position to registered listeners; idling then runs the screen
        // update they post.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationManager.GPS_PROVIDER, value(diag, R.id.loc_provider));
        assertEquals(CoordFormatterFactory.createFormatter(app).formatCoords(app, 59.33, 18.07), value(diag, R.id.loc_location));

        // stopped: the values are cleared
        ((androidx.appcompat.widget.SwitchCompat) diag.findViewById(R.id.enabledSW)).setChecked(false);
        // Turning the enabled switch off resets the location value to null_value.
        assertEquals(app.getString(R.string.null_value), value(diag, R.id.loc_location));
    }

    /**
     * Reads the value half of a LabelAndValueView; String.valueOf turns a null value into the text
     * null instead of throwing.
     */
    private static String value(android.app.Activity act, int id) {
        return String.valueOf(((com.miberen.mapapp.view.LabelAndValueView) act.findViewById(id)).getValueText());
    }
}
