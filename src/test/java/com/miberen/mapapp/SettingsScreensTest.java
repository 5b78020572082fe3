/*
 * Exercises each settings screen the way the options screen reaches it. The click helper taps a
 * preference row and captures the intent that tap started. The open helper checks that the intent
 * names the expected class, then builds that activity. The choose helper applies a list value only
 * if the preference's change listener accepts it. Several tests first start the main map with a
 * bound TrackingService, so that changes made in settings can be checked on its overlays, taps and
 * data fields. Results are read back from the default shared preferences and from UnitFormatter,
 * whose static unit system is reset after every test.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miberen.mapapp.dlg.SdCardWarningDialog;
import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.prefs.LocationPointerStyleDialogPreference;
import com.miberen.mapapp.prefs.NSColorsAndStylesOptionsActivity;
import com.miberen.mapapp.prefs.NSDatafieldsPreferenceActivity;
import com.miberen.mapapp.ui.FloatValueSeekBar;
import com.miberen.mapapp.prefs.NSGridOVerlaysPreferenceActivity;
import com.miberen.mapapp.prefs.NSLocateMePreferenceActivity;
import com.miberen.mapapp.prefs.NSMapMarkerPreferenceActivity;
import com.miberen.mapapp.prefs.NSMapPreferenceActivity;
import com.miberen.mapapp.prefs.NSUnitsAndFormatsActivity;
import com.miberen.mapapp.prefs.V11ColorsAndStylesPreferenceActivity;
import com.miberen.mapapp.prefs.V11DatafieldsPreferenceActivity;
import com.miberen.mapapp.prefs.V11GridOverlaysPreferenceActivity;
import com.miberen.mapapp.prefs.V11LocateMePreferenceActivity;
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity;
import com.miberen.mapapp.prefs.V11MapPreferenceActivity;
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity;
import com.miberen.mapapp.dlg.ActionDialogFragment;
import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.UnitFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

/** The settings screens, each reached as the options screen opens it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void metricAgain() {
        // Setting it back to 1 keeps a test that switched to system 2 or 3 from leaking into the
        // next one.
        UnitFormatter.setUnitSystem(1); // the unit system is held in a static
    }

    /** Clicks the entry of a preference screen as a tap on its row does; returns what it started. */
    static Intent click(PreferenceActivity act, String key) {
        ListView lv = act.getListView();
        ListAdapter a = lv.getAdapter();
        Preference p = act.findPreference(key);
        // Matches the row by identity against the preference object, so only the row for that key
        // is clicked. A key with no row leaves nothing clicked.
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) == p) {
                lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
            }
        }
        // Takes the next started intent off the shadow's queue, so each call sees what was started
        // since the last one was taken.
        return shadowOf(act).getNextStartedActivity();
    }

    /** Picks a list entry as a click on it does: the change listener may refuse the value. */
    static void choose(ListPreference pref, String value) {
        // Mirrors a real list click. With no listener the value is always set. With a listener, a
        // false return leaves the stored value unchanged, which is how the refused reference
        // systems below are observed.
        if (pref.getOnPreferenceChangeListener() == null
                || pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
            pref.setValue(value);
        }
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails early if the click started a different screen from the one about to be built. An
        // intent without a component throws here instead.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private SwedenMapsActivity startMap() {
        // Creates the service and registers its binder with the shadow application, so the map
        // activity's bindService call receives this service's binder.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
        // The map is also made visible, so it runs like a shown screen.
        return Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Units, language, backup and restore on the main options and the common screen. */
    @Test
    public void mainOptionsSetUnitsLanguageAndOpenBackupButRestoreIsPro() {
        NSOptionsActivity options = Robolectric.buildActivity(NSOptionsActivity.class).setup().get();
        assertEquals(null, options.findPreference("prefs_tablet")); // the tablet screen is taken out on every device
        // Value "2" is the imperial system, as the summary check shows. Passing it through choose
        // lets the listener update UnitFormatter.
        choose((ListPreference) options.findPreference("cb_units_list"), "2");
        assertEquals(2, UnitFormatter.getUnitSystem());
        assertEquals("Imperial", options.findPreference("cb_units_list").getSummary().toString());

        NSCommonPreferenceActivity common = open(NSCommonPreferenceActivity.class, click(options, "ps_common"));
        choose((ListPreference) common.findPreference("cb_custom_locale"), "sv");
        assertEquals("sv", prefs().getString("cb_custom_locale", null));
        // Picking a language raises the restart dialog, whose message is read from the latest
        // dialog.
        assertEquals(common.getString(R.string.dlg_restart_msg),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Saves the default locale because building the start activity changes the process-wide
        // default. Restoring it afterwards keeps later tests in their own locale.
        Locale before = Locale.getDefault();
        StartTest.setUpDevice();
        // Only create() is called, which is enough for the start activity to apply the stored
        // language.
        Robolectric.buildActivity(NSMapAppStartActivity.class).create(); // the restarted app applies the language
        assertEquals("sv", Locale.getDefault().getLanguage());
        Locale.setDefault(before);

        // Menu item 3 must start the backup screen.
        shadowOf(options).clickMenuItem(3);
        assertEquals(BackupActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        // Resetting the dialogs first means the dialog checked next can only come from item 4.
        ShadowDialog.reset();
        shadowOf(options).clickMenuItem(4); // billing answers unpaid: the pro dialog, no restore screen
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Null shows that item 4 started nothing. The backup intent was already taken off the
        // queue by the earlier call.
        assertEquals(null, shadowOf(options).getNextStartedActivity());
    }

    /** A picked folder (with the app's folder appended) becomes the cache root, then the restart prompt. */
    @Test
    public void pickedFolderBecomesTheCacheRootAndAsksForARestart() {
        NSOptionsActivity options = Robolectric.buildActivity(NSOptionsActivity.class).setup().get();
        // The tileCacheRoot row opens the file browser and passes the current cache root as
        // start.dir.
        Intent browse = click(options, "tileCacheRoot");
        assertEquals(FileBrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(AppHelper.getCacheRootDir(options).getAbsolutePath(), browse.getStringExtra("start.dir"));

        File picked = new File(app.getExternalFilesDir(null), "maps");
        picked.mkdirs();
        // Hands back the browser's result with the picked folder as a file Uri, and the options
        // screen answers with a confirmation dialog. The positive click plus an idle of the main
        // looper lets the save run.
        shadowOf(options).receiveResult(browse, Activity.RESULT_OK, new Intent(browse).setData(Uri.fromFile(picked)));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored root is the picked folder with a miberen subfolder appended, for example
        // .../maps/miberen. AppHelper reads that same value back.
        String root = new File(picked, "miberen").getAbsolutePath();
        assertEquals(root, prefs().getString("sdcard.cache.root", null));
        assertEquals(root, AppHelper.getCacheRootDir(app).getAbsolutePath());
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dlg_restart_msg), shadowOf(restart).getMessage().toString());
    }

    /** The cache root, error path: a folder that can't be written gets the SD card warning, not the root. */
    @Test
    public void unwritableFolderShowsTheWarningInstead() {
        NSOptionsActivity options = Robolectric.buildActivity(NSOptionsActivity.class).setup().get();
        Intent browse = click(options, "tileCacheRoot");
        File locked = new File(app.getExternalFilesDir(null), "removed-card"); // not there: can't be written
        shadowOf(options).receiveResult(browse, Activity.RESULT_OK, new Intent(browse).setData(Uri.fromFile(locked)));
        // Idles so the dialog fragment transaction runs before the fragment is looked up by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(options.getFragmentManager().findFragmentByTag("dialog") instanceof SdCardWarningDialog);
        // The cache root must not have moved into the folder that can't be written.
        assertFalse(AppHelper.getCacheRootDir(app).getAbsolutePath().startsWith(locked.getAbsolutePath()));
        // "Set" without a second storage volume saves nothing (it crashed on the missing folder)
        SdCardWarningDialog warning = (SdCardWarningDialog) options.getFragmentManager().findFragmentByTag("dialog");
        // Remembers the stored root, which may be null, so the check after the positive click
        // shows that nothing was saved.
        String root = prefs().getString("sdcard.cache.root", null);
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(root, prefs().getString("sdcard.cache.root", null));
    }

    /** The cache root list screen stores the chosen root and restarts the app's start. */
    @Test
    public void cacheRootSelectionStoresTheRootAndRestarts() throws InterruptedException {
        // Reuses StartTest's device setup and grants storage, so that the screen can list the
        // roots it finds.
        StartTest.setUpDevice();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE); // as granted at the start
        CacheRootSelectionActivity act = Robolectric.buildActivity(CacheRootSelectionActivity.class).setup().get();
        ListView list = act.findViewById(android.R.id.list);
        // Polls up to 200 times at 25 ms each, idling the looper every round, until the background
        // listing sets an adapter.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) { // the roots are listed in the background
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(list.getAdapter().getCount() >= 1);
        // A tap on the first root must store that root, set cache_selected_from_list, finish this
        // screen and start NSMapAppStartActivity again.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        assertNotNull(prefs().getString("sdcard.cache.root", null));
        assertTrue(prefs().getBoolean("cache_selected_from_list", false));
        assertTrue(act.isFinishing());
        assertEquals(NSMapAppStartActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /** The units and formats screen sets the unit system and refuses a conflicting reference system. */
    @Test
    public void unitsAndFormatsScreenSetsUnitsAndChecksTheFormat() {
        NSOptionsActivity options = Robolectric.buildActivity(NSOptionsActivity.class).setup().get();
        NSUnitsAndFormatsActivity units = open(NSUnitsAndFormatsActivity.class, click(options, "ps_units_and_formats"));
        // Choosing "3" must make UnitFormatter report system 3. metricAgain sets it back
        // afterwards.
        choose((ListPreference) units.findPreference("cb_units_list"), "3");
        assertEquals(3, UnitFormatter.getUnitSystem());

        // Picks UTM first, then British National Grid (epsg:27700). The listener refuses the
        // second, so the stored reference stays at or reads as epsg:4326, and an alert names the
        // conflict.
        choose((ListPreference) units.findPreference("pref_def_coord_format"), "pref_def_coords_utm");
        choose((ListPreference) units.findPreference("pref_def_coord_ref"), "epsg:27700");
        assertEquals("epsg:4326", prefs().getString("pref_def_coord_ref", "epsg:4326"));
        assertEquals("British National Grid can not be used with UTM",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** The newer generation of the settings screens: each V11 screen shows its fragment; the units one sets the units and refuses a conflict. */
    @Test
    public void v11ScreensShowTheirFragmentsAndUnitsWork() {
        // The V11 screens host a PreferenceFragment tagged pref_frag, so their preferences are
        // found through that fragment and not through the activity.
        V11UnitsAndFormatsPreferenceActivity units = Robolectric.buildActivity(V11UnitsAndFormatsPreferenceActivity.class).setup().get();
        PreferenceFragment f = (PreferenceFragment) units.getFragmentManager().findFragmentByTag("pref_frag");
        choose((ListPreference) f.findPreference("cb_units_list"), "2");
        assertEquals(2, UnitFormatter.getUnitSystem());
        assertEquals("Imperial", f.findPreference("cb_units_list").getSummary().toString());
        choose((ListPreference) f.findPreference("pref_def_coord_format"), "pref_def_coords_utm");
        choose((ListPreference) f.findPreference("pref_def_coord_ref"), "epsg:27700");
        // Here the refusal appears as an ActionDialogFragment tagged dlg. It can only be found
        // once the pending fragment transactions have run.
        units.getFragmentManager().executePendingTransactions();
        assertTrue(units.getFragmentManager().findFragmentByTag("dlg") instanceof ActionDialogFragment);
        assertEquals("epsg:4326", prefs().getString("pref_def_coord_ref", "epsg:4326"));

        // Pairs each V11 screen with one key its fragment must contain, which shows that each
        // screen loaded its own preferences.
        Object[][] screens = {{V11MapPreferenceActivity.class, "cb_scale"}, {V11MapMarkerPreferenceActivity.class, "mrkr.lng_clck"},
                {V11LocateMePreferenceActivity.class, "cb_locate_me_size_min_time_list"}, {V11GridOverlaysPreferenceActivity.class, "list_gridoverlay_type"},
                {V11DatafieldsPreferenceActivity.class, "cb.df.goto"}, {V11ColorsAndStylesPreferenceActivity.class, "pref_route_style"}};
        for (Object[] screen : screens) {
            // The cast is unchecked because the array holds Object. A wrong entry would fail at
            // the cast or at buildActivity.
            @SuppressWarnings("unchecked")
            Activity act = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            PreferenceFragment shown = (PreferenceFragment) act.getFragmentManager().findFragmentByTag("pref_frag");
            assertNotNull(screen[1].toString(), shown.findPreference((String) screen[1]));
        }
    }

    /** The grid screen turns the main map's grid on and sets its type; the marker screen makes a tap set a marker. */
    @Test
    public void gridAndMarkerScreensChangeTheMainMap() {
        // Starts the map before the settings change, so the change can be seen on the map's live
        // layers.
        SwedenMapsActivity map = startMap();
        ActivityController<NSOptionsActivity> shown = Robolectric.buildActivity(NSOptionsActivity.class).setup();
        NSOptionsActivity options = shown.get();

        NSGridOVerlaysPreferenceActivity grids = open(NSGridOVerlaysPreferenceActivity.class, click(options, "ps_grid_overlays"));
        ((CheckBoxPreference) grids.findPreference("cb_gridoverlay_enabled")).setChecked(true);
        choose((ListPreference) grids.findPreference("list_gridoverlay_type"), "utm");
        BaseOverlay grid = map.getLayers().getOverlay(12);
        assertTrue(grid.isVisible());
        assertEquals(app.getString(R.string.overlay_grid_utm), ((GridOverlay) grid).getTitle(app));

        // Taps the centre of the map view. onMapTap reports whether the tap set a marker: false by
        // default, and true once mrkr.lng_clck is ticked, after which overlay 24 is visible.
        int cx = map.mapView.getWidth() / 2, cy = map.mapView.getHeight() / 2;
        assertFalse(map.onMapTap(cx, cy)); // by default a long press sets no marker
        NSMapMarkerPreferenceActivity marker = open(NSMapMarkerPreferenceActivity.class, click(options, "ps_marker"));
        ((CheckBoxPreference) marker.findPreference("mrkr.lng_clck")).setChecked(true);
        assertTrue(map.onMapTap(cx, cy));
        assertTrue(map.getLayers().getOverlay(24).isVisible());
        // Pausing and resuming the options screen is what refreshes the ps_marker summary to the
        // on-long-click text.
        shown.pause().resume(); // back from the marker screen
        assertEquals(app.getString(R.string.on_long_click), options.findPreference("ps_marker").getSummary().toString());

        // the map and locate-me screens open from the options with their settings
        assertNotNull(open(NSMapPreferenceActivity.class, click(options, "ps_map")).findPreference("cb_scale"));
        assertNotNull(open(NSLocateMePreferenceActivity.class, click(options, "ps_locate_me")).findPreference("pref_goto_stop_dist"));
    }

    /** The data fields screen chooses in which service state the main map shows its data fields. */
    @Test
    public void dataFieldsScreenChoosesWhenTheMapShowsFields() {
        SwedenMapsActivity map = startMap();
        NSOptionsActivity options = Robolectric.buildActivity(NSOptionsActivity.class).setup().get();
        // Unticking recording and ticking locate-me leaves Goto, route and follow position chosen.
        // The summary joins them with " | ".
        NSDatafieldsPreferenceActivity fields = open(NSDatafieldsPreferenceActivity.class, click(options, "ps_onmap_dfields"));
        ((CheckBoxPreference) fields.findPreference("cb.df.record")).setChecked(false);
        ((CheckBoxPreference) fields.findPreference("cb.df.locate_me")).setChecked(true);
        assertEquals(app.getString(R.string.Goto) + " | " + app.getString(R.string.route) + " | " + app.getString(R.string.follow_position),
                options.findPreference("ps_onmap_dfields").getSummary().toString());

        // The data fields view stays a ViewStub until it is inflated, so still being a ViewStub
        // means no fields are shown in that state.
        map.onServiceStateChangedUi(64, 0); // recording: no fields chosen for it
        assertTrue(map.findViewById(R.id.datafields) instanceof ViewStub);
        map.onServiceStateChangedUi(1536, 0); // locating: its fields show
        assertFalse(map.findViewById(R.id.datafields) instanceof ViewStub);
        // Exactly one visible container must exist, so showing the fields in this state adds the
        // container once.
        assertEquals(1, count(map.getWindow().getDecorView(), NSOnMapDatafieldContainer.class));
    }

    /** The location pointer's colour and size chosen in its style dialog are stored and the map's pointer is drawn with them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pointerStyleDialogStoresColourAndSizeForTheMap() {
        SwedenMapsActivity map = startMap();
        NSOptionsActivity options = Robolectric.buildActivity(NSOptionsActivity.class).setup().get();
        NSColorsAndStylesOptionsActivity styles = open(NSColorsAndStylesOptionsActivity.class, click(options, "ps_colors_and_styles"));
        LocationPointerStyleDialogPreference pointer = (LocationPointerStyleDialogPreference) styles.findPreference("pref_loc_overlay_style");
        // Tapping the row opens the preference's dialog, which is then reached through getDialog.
        click(styles, "pref_loc_overlay_style");
        AlertDialog dialog = (AlertDialog) pointer.getDialog();
        assertTrue(dialog.isShowing());

        // Uses the fourth colour of the default palette, passed in just as a tap on the palette
        // would pass it.
        int colour = app.getResources().getIntArray(R.array.colorpalette_default)[3];
        pointer.onColorSelected(colour); // a tap on the palette
        FloatValueSeekBar size = dialog.findViewById(R.id.sb_line_width);
        // Both calls are made because onProgressChanged with fromUser true is the path a drag
        // takes. After it, getFloatProgress gives the widest size.
        size.setProgress(size.getMax());
        size.onProgressChanged(size, size.getMax(), true); // dragged to its end
        float max = size.getFloatProgress();
        // The positive button stores both values. The idle then lets anything the click posted run
        // before the preferences are read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Both reads default to 0, so a value that was never stored fails these asserts.
        assertEquals(colour, prefs().getInt(StyleDefaults.locOverlayColorKey, 0));
        assertEquals(max, prefs().getFloat(StyleDefaults.locOverlayWidthKey, 0f), 0.001f);
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Draws overlay 6's background into a 200 by 200 bitmap. The centre pixel is compared with
        // the chosen colour while ignoring alpha, since both sides are OR-ed with 0xff000000.
        map.getLayers().getOverlay(6).drawBackground(new Canvas(bmp));
        assertEquals(colour | 0xff000000, bmp.getPixel(100, 100) | 0xff000000);
    }

    /**
     * Counts views of the class depth-first. Visibility is checked on each view alone, so a
     * visible view inside a hidden parent still counts.
     */
    private static int count(View v, Class<?> cls) {
        int n = cls.isInstance(v) && v.getVisibility() == View.VISIBLE ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += count(((ViewGroup) v).getChildAt(i), cls);
            }
        }
        return n;
    }
}
