/*
 * Robolectric tests of NSOptionsActivity. One test writes the preference defaults and reaches the
 * options screen from the main map's navigation drawer, then checks the summaries it shows. The
 * other tests change list preferences and check what CoordFormatterFactory then produces, and
 * which choice is refused with a dialog. The choose helper acts like a click on a list entry, so
 * the preference's change listener can veto the value as it would in the UI.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.UnitFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The options screen and the coordinate settings the map's crosshair reads. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class OptionsScreensTest {

    /** Picks a list entry as a click on it does: the change listener may refuse the value. */
    private static void choose(ListPreference pref, String value) {
        // With no listener every value is accepted; otherwise the value is stored only when the
        // listener returns true.
        if (pref.getOnPreferenceChangeListener() == null
                || pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
            pref.setValue(value);
        }
    }

    @Test
    public void mainMapDrawerOpensTheOptionsWithTheirPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the created service's binder, so a bind to TrackingService from the map screen
        // connects to this instance.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
        // the defaults the start (NSMapAppStartActivity) writes from the options' XMLs
        PreferenceManager.setDefaultValues(app, R.xml.preferences, false);
        PrefsHelper.initDefaultValues(app, R.xml.preferences_map_marker, false);

        // setup runs create, start and resume, and visible attaches the window, so views can be
        // found and clicked.
        SwedenMapsActivity map = Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible().get();
        DrawerLayout drawer = map.findViewById(R.id.drawer_layout);
        // Opening without animation lets the list be clicked at once.
        drawer.openDrawer(Gravity.LEFT, false);
        ListView nav = map.findViewById(R.id.nav_list);
        int preferences = 9; // the drawer's "Preferences" row
        // The row view comes from the adapter itself, and position and id are both passed as 9.
        nav.performItemClick(nav.getAdapter().getView(preferences, null, nav), preferences, preferences);
        drawer.closeDrawer(Gravity.LEFT, false); // as the close animation ends
        // Idling runs the work posted by the drawer close, which is what starts the next activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(NSOptionsActivity.class.getName(), next.getComponent().getClassName());

        // Builds the options screen from the captured intent, so it starts exactly as the drawer
        // requested.
        NSOptionsActivity act = Robolectric.buildActivity(NSOptionsActivity.class, next).setup().get();
        assertTrue(act.getListView().getAdapter().getCount() > 5);
        // The tile cache root preference must show the full cache root path as its summary.
        assertEquals(AppHelper.getCacheRootDir(act).getAbsolutePath(),
                act.findPreference("tileCacheRoot").getSummary().toString());
        // long clicks set no marker by default, as the main map reads it
        assertEquals(act.getString(R.string.disabled), act.findPreference("ps_marker").getSummary().toString());
    }

    @Test
    public void chosenCoordinateFormatReachesTheFormatter() {
        NSOptionsActivity act = Robolectric.buildActivity(NSOptionsActivity.class).setup().get();
        // unset: decimal degrees on WGS84
        assertEquals(UnitFormatter.formatLatLon(act, 59.3293, 18.0686),
                CoordFormatterFactory.createFormatter(act).formatLatLon(59.3293, 18.0686));

        // The choice goes through the listener first; a new formatter is then made so it reads the
        // stored format.
        choose((ListPreference) act.findPreference("pref_def_coord_format"), "pref_def_coords_utm");

        assertEquals("34V 333230 6580391", CoordFormatterFactory.createFormatter(act).formatLatLon(59.3293, 18.0686));
    }

    @Test
    public void gridFormatRefusesOnlyAConflictingReferenceSystem() {
        NSOptionsActivity act = Robolectric.buildActivity(NSOptionsActivity.class).setup().get();
        ListPreference ref = (ListPreference) act.findPreference("pref_def_coord_ref");
        choose((ListPreference) act.findPreference("pref_def_coord_format"), "pref_def_coords_utm");

        // With UTM as the format this reference system conflicts, so the listener refuses it: the
        // stored value stays epsg:4326 and a dialog gives the reason.
        choose(ref, "epsg:27700");
        assertEquals("epsg:4326", PreferenceManager.getDefaultSharedPreferences(act).getString("pref_def_coord_ref", null));
        assertEquals("British National Grid can not be used with UTM",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Clearing the latest dialog lets the null check below prove that an accepted choice shows
        // no dialog.
        ShadowDialog.reset();
        // A reference system that fits UTM is accepted and becomes the preference's value.
        choose(ref, "epsg:4326");
        assertEquals("epsg:4326", ref.getValue());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
