/*
 * Drives the waypoint screens under Robolectric: the drawer's list with folders, sort, move,
 * delete and show on map, the editor and the map's edit dialog, coordinate entry in every format,
 * the free limit on a GPS device, export, import and share, and the image viewer. Each test puts
 * its points into the WayPointStore singleton before it builds an activity, so the screen loads
 * them on start. The main looper is idled by hand, and await polls while background work posts its
 * results. The helpers find dialog fragments, read the list's row names and click rows by name.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.miberen.mapapp.dlg.FolderSelectDialogFragment;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.model.WayPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The waypoint screens as the program opens them. */
@RunWith(RobolectricTestRunner.class)
public class WaypointScreensTest {

    /**
     * The application context that the store, the layer manager, the preferences and every intent
     * below are built on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit runs this after every test, even a failed one, so the store singleton from getInstance
     * is closed before the next test.
     */
    @After
    public void closeStores() {
        WayPointStore.close();
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 20 ms between checks, so it waits
     * about 4 s in all. After the last idle the condition is asserted, so a condition that never
     * holds fails the test and does not hang it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Runs what background threads posted to the main thread; the sleep gives those
            // threads time to get on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The first shown dialog fragment of the given class, in the activity or a fragment's child manager. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Depth first: each fragment is tested before its child fragments. The result is null when
        // nothing matches, so a missing dialog shows up as a failed assertNotNull or a
        // NullPointerException in the caller.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return (T) f;
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Row names in adapter order, which is the order on screen, so sort results can be compared
     * with a list. Every adapter item must be a WayPoint.
     */
    private static List<String> names(ListView list) {
        List<String> rv = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rv.add(((WayPoint) list.getAdapter().getItem(i)).getName());
        }
        return rv;
    }

    /**
     * Gives -1 when no row has that name.
     */
    private static int position(ListView list, String name) {
        return names(list).indexOf(name);
    }

    /**
     * Clicks the row for a name, with a row view built by the adapter, and then idles so the
     * list's listeners have run before the caller looks at the action mode.
     */
    private static void check(ListView list, String name) {
        int pos = position(list, name);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Folders, move, sort, delete and show on map in the list that the drawer opens. */
    @Test
    public void waypointListFoldersSortMoveAndShowOnMap() throws Exception {
        // The points go in before the activity is built, so its first load shows both.
        WayPointStore store = WayPointStore.getInstance(app);
        store.insert(new WayPoint("Summit", 63.4305, 10.3951, 1_700_000_000_000L));
        store.insert(new WayPoint("Harbour", 59.3293, 18.0686, 1_700_000_100_000L));

        // setup() runs create, start and resume, so the list fragment is attached before its views
        // are looked up.
        NSWaypointListFragmentActivity activity = Robolectric.buildActivity(NSWaypointListFragmentActivity.class,
                new Intent(app, NSWaypointListFragmentActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter may be set or filled later, so the test waits for exactly the two inserted
        // rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // New folder: menu item, name dialog, OK.
        assertTrue(shadowOf(activity).clickMenuItem(120));
        // Idling lets the name dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        NameEntryDialog nameDlg = find(activity.getSupportFragmentManager(), NameEntryDialog.class);
        assertNotNull(nameDlg);
        ((EditText) nameDlg.getDialog().findViewById(R.id.et_name)).setText("Trips");
        ((AlertDialog) nameDlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two points plus the new folder give three rows.
        await(() -> list.getAdapter().getCount() == 3);

        // Sort by name.
        assertTrue(shadowOf(activity).clickMenuItem(132));
        // Folders come first, and then Harbour sorts before Summit by name.
        assertEquals(List.of("Trips", "Harbour", "Summit"), names(list));   // folders first, then by name
        // The folder sorts first, so row 0 holds its key; the move check below uses it as
        // parentId.
        long folderKey = ((WayPoint) list.getAdapter().getItem(0)).key;

        // Move Harbour into the folder.
        WaypointListFragment fragment = find(activity.getSupportFragmentManager(), WaypointListFragment.class);
        // Checking a row starts the fragment's action mode, which the menu actions below need.
        check(list, "Harbour");
        assertNotNull(fragment.actionMode);
        ActionMode mode = fragment.actionMode;
        // The action is sent straight to a callback from createActionModeCallback, with the item
        // taken from the running mode's menu.
        fragment.createActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(202));
        // Idling lets the folder chooser show.
        shadowOf(Looper.getMainLooper()).idle();
        FolderSelectDialogFragment folderDlg = find(activity.getSupportFragmentManager(), FolderSelectDialogFragment.class);
        ListView folders = folderDlg.getView().findViewById(android.R.id.list);
        // Trips is the only folder, so it is row 0; no row view is needed for the click.
        folders.performItemClick(null, 0, 0);
        folderDlg.getView().findViewById(R.id.bt_select).performClick();
        // Harbour leaves the top level, so the list goes back to two rows.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Trips", "Summit"), names(list));
        // The store confirms that Harbour now has the folder's key as its parent.
        ArrayList<WayPoint> inFolder = store.queryPoints("parentId=?", new String[]{Long.toString(folderKey)}, null, null);
        assertEquals("Harbour", inFolder.get(0).getName());

        // Show on map: the main map opens with the selected point's id.
        check(list, "Summit");
        // The mode is read again after the new check, in case a new action mode was started.
        mode = fragment.actionMode;
        fragment.createActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(1));
        // Takes the intent that the show-on-map action started from the shadow activity's queue.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwedenMapsActivity.class.getName(), shown.getComponent().getClassName());
        // The first id in wps_ids must be Summit's key.
        long summitKey = ((WayPoint) list.getAdapter().getItem(position(list, "Summit"))).key;
        assertEquals(summitKey, shown.getLongArrayExtra("wps_ids")[0]);

        // Delete the folder: its point goes with it.
        check(list, "Summit");
        check(list, "Trips");
        mode = fragment.actionMode;
        // Delete is sent through the same callback path as the move.
        fragment.createActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(200));
        shadowOf(Looper.getMainLooper()).idle();
        // The delete waits for this confirmation; its positive button goes ahead.
        com.miberen.mapapp.dlg.AlertOptionsDialog confirm = find(activity.getSupportFragmentManager(), com.miberen.mapapp.dlg.AlertOptionsDialog.class);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One row is left on screen.
        await(() -> list.getAdapter().getCount() == 1);
        // Only one row is left in the store, so the folder went and Harbour, which was inside it,
        // went with it.
        assertEquals(1L, store.count());
    }

    /**
     * Clicks a grid cell without a view; the item id comes from the grid's adapter.
     */
    private static void clickGridItem(android.widget.AdapterView<?> grid, int position) {
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor the list opens (extra wpId) and the map's new-waypoint dialog (wp_parc). */
    @Test
    public void editAndCreateWaypointWithIcon() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        WayPoint wp = new WayPoint("Harbour", 59.3293, 18.0686, 1_700_000_000_000L);
        // insert gives the point its id, which the intent below reads with getId.
        store.insert(wp);

        // As WaypointListFragment.openEditor starts it.
        Intent intent = new Intent(app, NSEditWaypointActivity.class).putExtra("wpId", wp.getId());
        // The editor reads the point to edit from the wpId extra.
        NSEditWaypointActivity editor = Robolectric.buildActivity(NSEditWaypointActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.wp_name)).setText("  Old harbour ");
        ((EditText) editor.findViewById(R.id.wp_desc)).setText("Ferry pier");
        // The icon button opens the icon chooser as a dialog fragment.
        editor.findViewById(R.id.bt_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.miberen.mapapp.dlg.IconSelectDialog icons = find(editor.getSupportFragmentManager(), com.miberen.mapapp.dlg.IconSelectDialog.class);
        clickGridItem(findGrid(icons.getDialog().getWindow().getDecorView()), 10);   // the 11th icon: id 21
        assertTrue(shadowOf(editor).clickMenuItem(1));   // save
        // A successful save finishes the editor.
        assertTrue(editor.isFinishing());
        WayPoint saved = store.getById(wp.getId());
        // The name is stored trimmed: "  Old harbour " becomes "Old harbour".
        assertEquals("Old harbour", saved.getName());
        assertEquals("Ferry pier", saved.getDescription());
        assertEquals(21, saved.getCategory());

        // As the map's add-waypoint mode shows it: a new, unsaved point parcelled.
        FragmentActivity host = Robolectric.buildActivity(NSWaypointListFragmentActivity.class,
                new Intent(app, NSWaypointListFragmentActivity.class)).setup().get();
        // The dialog is built by hand with the wp_parc argument, as the map would pass it, and
        // shown on a list activity that only hosts it.
        WayPointEditDialog dlg = new WayPointEditDialog();
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable("wp_parc", new WayPoint("Point 2", 59.0, 18.0, 1_700_000_200_000L));
        dlg.setArguments(args);
        FragmentDialogs.showDialog(host, dlg);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) dlg.getDialog();
        ((EditText) d.findViewById(R.id.wp_name)).setText("Lighthouse");
        d.findViewById(R.id.bt_icon).performClick();
        // Idling for a whole second of looper time lets the timed switch to the icon page finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // the icon page hides the save button, choosing an icon brings it back
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // Picking grid cell 2 here gives category 2, which the query below checks.
        clickGridItem(d.findViewById(R.id.iconselect_gridview), 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one point named Lighthouse shows the dialog saved the new point once.
        ArrayList<WayPoint> all = store.queryPoints("name=?", new String[]{"Lighthouse"}, null, null);
        assertEquals(1, all.size());
        assertEquals(2, all.get(0).getCategory());
    }

    /**
     * Depth-first search of a view tree for the first GridView; null when there is none.
     */
    private static android.widget.GridView findGrid(View v) {
        if (v instanceof android.widget.GridView) return (android.widget.GridView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.GridView r = findGrid(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * The coordinate screen as the list's "edit coordinates" action starts it (extra wp.id): picks the
     * format, types the fields (id, text pairs), parses; returns the screen after the parse settled.
     */
    private AddWaypointFromCoordinatesActivity enterCoordinates(long wpId, int format, Object... fields) throws Exception {
        // This screen reads the id of the point to edit from wp.id, not from the wpId key the
        // editor uses.
        Intent intent = new Intent(app, AddWaypointFromCoordinatesActivity.class).putExtra("wp.id", wpId);
        AddWaypointFromCoordinatesActivity act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity.class, intent).setup().get();
        ((android.widget.Spinner) act.findViewById(R.id.spinner_type)).setSelection(format);
        // Idling lets the spinner's selection listener switch to that format's fields before they
        // are typed.
        shadowOf(Looper.getMainLooper()).idle();
        // fields holds id/text pairs, so it needs an even length and Integer ids followed by
        // String texts.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) act.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        View parse = act.findViewById(R.id.bt_parse);
        parse.performClick();
        // The parse button is disabled while a parse runs; once it is enabled again the parse has
        // settled.
        await(parse::isEnabled);
        return act;
    }

    /**
     * A selected parse button means the last parse succeeded; if not, the message shows the chosen
     * format and the coordinate text.
     */
    private void assertSavedAt(AddWaypointFromCoordinatesActivity act, WayPointStore store, long id, double lat, double lon) {
        View parse = act.findViewById(R.id.bt_parse);
        assertTrue(((android.widget.Spinner) act.findViewById(R.id.spinner_type)).getSelectedItem() + " " + ((android.widget.TextView) act.findViewById(R.id.tv_coord)).getText(), parse.isSelected());
        parse.performClick();                            // the second tap saves the edited point
        WayPoint wp = store.getById(id);
        // The tolerance is 2e-5 degrees, about 2.2 m of latitude.
        assertEquals(lat, wp.getLocation().getLatitude(), 2e-5);
        assertEquals(lon, wp.getLocation().getLongitude(), 2e-5);
        assertTrue(act.isFinishing());
    }

    /** Each entry format gives the same point (Stockholm); a malformed MGRS shows the converter's error. */
    @Test
    public void waypointFromCoordinatesInEveryFormat() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        // The point starts at 0, 0, and each format below saves the same id at Stockholm.
        WayPoint wp = new WayPoint("Harbour", 0.0, 0.0, 1_700_000_000_000L);
        store.insert(wp);
        long id = wp.getId();
        double lat = 59.3293, lon = 18.0686;
        // The screen's preview map shows the chosen layer (the start saves one).
        long layerId = LayerManager.getInstance(app).queryLayers(null, null).get(0).rowId;
        // commit() writes the preference at once, before the activities read it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layerId).commit();

        // Format 0: decimal degrees.
        assertSavedAt(enterCoordinates(id, 0, R.id.et_lat, "59.3293", R.id.et_lon, "18.0686"), store, id, lat, lon);
        // Format 1: degrees and decimal minutes, 0.3293 * 60 = 19.758 and 0.0686 * 60 = 4.116.
        assertSavedAt(enterCoordinates(id, 1, R.id.et_lat_deg, "59", R.id.et_lat_min, "19.758",
                R.id.et_lon_deg, "18", R.id.et_lon_min, "4.116"), store, id, lat, lon);
        // Format 2: degrees, minutes and seconds, with 0.758 * 60 = 45.48 and 0.116 * 60 = 6.96
        // seconds.
        assertSavedAt(enterCoordinates(id, 2, R.id.et_lat_deg, "59", R.id.et_lat_min, "19", R.id.et_lat_sec, "45.48",
                R.id.et_lon_deg, "18", R.id.et_lon_min, "4", R.id.et_lon_sec, "6.96"), store, id, lat, lon);
        // Format 3: UTM zone, easting and northing in metres.
        assertSavedAt(enterCoordinates(id, 3, R.id.et_utm_zone, "34V", R.id.et_easting, "333230.06",
                R.id.et_northing, "6580391.32"), store, id, lat, lon);
        // Format 4: MGRS, the same UTM point as the 100 km square letters plus the last five
        // digits of easting 333230 and northing 6580391.
        assertSavedAt(enterCoordinates(id, 4, R.id.et_mgrs, "34VCL 33230 80391"), store, id, lat, lon);
        // Less than one degree south (N/S toggle on S): negating zero degrees lost the sign.
        AddWaypointFromCoordinatesActivity south = enterCoordinates(id, 1, R.id.et_lat_deg, "0", R.id.et_lat_min, "30",
                R.id.et_lon_deg, "18", R.id.et_lon_min, "4.116");
        // The toggle is tapped after the first parse, so the latitude has to be parsed again.
        MapTestSupport.tap(south.findViewById(R.id.tb_lat_n_s), 1, 1);
        View parse = south.findViewById(R.id.bt_parse);
        parse.performClick();
        await(parse::isEnabled);
        // 0 degrees 30 minutes is 0.5, and south makes it -0.5.
        assertSavedAt(south, store, id, -0.5, lon);
        // SWEREF 99 TM (EPSG:3006), the Swedish edition's own grid.
        assertSavedAt(enterCoordinates(id, 5, R.id.et_easting, "674571.87", R.id.et_northing, "6580743.01"), store, id, lat, lon);

        // The northing has four digits where the easting has five, so the reference is malformed.
        AddWaypointFromCoordinatesActivity bad = enterCoordinates(id, 4, R.id.et_mgrs, "34VCL 33230 8039");
        EditText mgrs = bad.findViewById(R.id.et_mgrs);
        assertEquals(app.getString(R.string.err_invalid_format), mgrs.getError().toString());
        // A failed parse leaves the button unselected, so a second tap cannot save.
        assertTrue(!bad.findViewById(R.id.bt_parse).isSelected());
    }

    /**
     * On a device with GPS, the coordinates that the main map's add-waypoint mode hands on
     * (extra coords.latlon) become a new waypoint; the free edition's fourth gets the limit dialog.
     */
    @Test
    public void newWaypointFromCoordinatesOnAGpsDeviceUpToTheFreeLimit() throws Exception {
        // The screen is meant to take this path only on a device that reports GPS.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        WayPointStore store = WayPointStore.getInstance(app);
        store.insert(new WayPoint("Summit", 63.4305, 10.3951, 1_700_000_000_000L));
        // With two points stored, the loop starts at the third.
        store.insert(new WayPoint("Harbour", 59.3293, 18.0686, 1_700_000_100_000L));
        long layerId = LayerManager.getInstance(app).queryLayers(null, null).get(0).rowId;
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layerId).commit();
        // n is the count the new point would make: the third is saved, the fourth meets the limit.
        for (int n = 3; n <= 4; n++) {
            // coords.latlon holds latitude and then longitude, which the screen takes as a new
            // point.
            Intent intent = new Intent(app, AddWaypointFromCoordinatesActivity.class).putExtra("coords.latlon", new double[]{59.33, 18.07});
            AddWaypointFromCoordinatesActivity act = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity.class, intent).setup().get();
            View parse = act.findViewById(R.id.bt_parse);
            parse.performClick();
            // Enabled means the parse has settled, and selected means it succeeded.
            await(() -> parse.isEnabled() && parse.isSelected());
            parse.performClick();                        // the second tap adds
            shadowOf(Looper.getMainLooper()).idle();
            if (n == 4) {
                // The limit dialog is the fragment tagged dialog.
                assertTrue(act.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProFeatureDialog);
                // The refused fourth point leaves the count at three.
                assertEquals(3L, store.count());
                break;
            }
            // Before saving, the screen asks for names; its positive button accepts what it shows.
            com.miberen.mapapp.dlg.MultiTextDialog names = find(act.getSupportFragmentManager(), com.miberen.mapapp.dlg.MultiTextDialog.class);
            ((AlertDialog) names.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Saving finishes the screen.
            await(act::isFinishing);
            assertEquals(3L, store.count());
        }
    }

    /** Picks a row of the format dialog (FormatDialog.show2) and presses its button. */
    private static void chooseFormat(String label) {
        // The format dialog is not a fragment, so the latest dialog Robolectric saw shown is used.
        AlertDialog formatDlg = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView choices = formatDlg.getListView();
        // The last row whose text equals the label wins; -1 means the label is not offered.
        int pos = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(choices.getAdapter().getItem(i)))) pos = i;
        }
        assertTrue(label + " offered", pos >= 0);
        choices.performItemClick(null, pos, pos);
        // The positive button applies the chosen row.
        formatDlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Export several points as GPX, KML and KMZ into the waypoints folder, read each back; share one as text. */
    @Test
    public void exportImportAndShareWaypoints() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        store.insert(new WayPoint("Summit", 63.4305, 10.3951, 1_700_000_000_000L));
        store.insert(new WayPoint("Harbour", 59.3293, 18.0686, 1_700_000_100_000L));
        // A device has an app that takes shared text.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // A ResolveInfo lets the package manager find a receiver for shared text and GPX, so the
        // share has somewhere to go.
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.example.mail";
        ri.activityInfo.name = "Send";
        ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, ri);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/gpx+xml"), ri);

        NSWaypointListFragmentActivity activity = Robolectric.buildActivity(NSWaypointListFragmentActivity.class,
                new Intent(app, NSWaypointListFragmentActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        WaypointListFragment fragment = find(activity.getSupportFragmentManager(), WaypointListFragment.class);
        // Exports are written to this folder, and the file is looked for there by name.
        java.io.File dir = AppHelper.getWayPointsDir(activity);

        for (String format : new String[]{"GPX", "KML", "KMZ"}) {
            // Both points are checked again in each round, because the round before ended its
            // action mode.
            check(list, "Summit");
            check(list, "Harbour");
            ActionMode mode = fragment.actionMode;
            fragment.createActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(5));
            shadowOf(Looper.getMainLooper()).idle();
            // The name typed here becomes the file's base name, e.g. Outing.gpx.
            NameEntryDialog nameDlg = find(activity.getSupportFragmentManager(), NameEntryDialog.class);
            ((EditText) nameDlg.getDialog().findViewById(R.id.et_name)).setText("Outing");
            ((AlertDialog) nameDlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            chooseFormat(format);
            // The extension is the format's label in lower case.
            java.io.File file = new java.io.File(dir, "Outing." + format.toLowerCase());
            // The task shows its result dialog once the file is written.
            await(() -> find(activity.getSupportFragmentManager(), com.miberen.mapapp.dlg.ExportResultDialog.class) != null);
            assertTrue(file.isFile());
            com.miberen.mapapp.dlg.ExportResultDialog result = find(activity.getSupportFragmentManager(), com.miberen.mapapp.dlg.ExportResultDialog.class);
            if (format.equals("GPX")) {
                // The result dialog's share button: its copy ends after the dialog closed, whose context the old code took (null), so nothing was shared.
                MapTestSupport.clearFileProviderRoots();
                // The share's AsyncTask work goes into this list instead of running, so the test
                // chooses when it runs.
                List<Runnable> copy = new ArrayList<>();
                org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(copy::add);
                ((AlertDialog) result.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();     // the dialog closes before the copy runs, as on a device
                // null puts the default executor back, so later tasks run as usual.
                org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
                // The copy runs only now, after the dialog has closed.
                copy.forEach(Runnable::run);
                // The chooser is started from the background work, so the test waits for it.
                await(() -> shadowOf(activity).peekNextStartedActivity() != null);
                Intent chooser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                // The chooser wraps an ACTION_SEND intent.
                assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            } else {
                // Formats other than GPX close the result dialog without sharing.
                result.dismiss();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Ending the action mode clears the selection before the next format.
            mode.finish();
            shadowOf(Looper.getMainLooper()).idle();

            // Read back through the store's import of the geo formats.
            long[] ids = store.importFile(app, null, android.net.Uri.fromFile(file), null, null, null);
            // The file must give back exactly the two exported points.
            assertEquals(format, 2, ids.length);
            // The test does not rely on the import order: the second id may be either point, and
            // its latitude is checked for the name it has.
            WayPoint back = store.getById(ids[1]);
            assertTrue(format + " " + back.getName(), back.getName().equals("Harbour") || back.getName().equals("Summit"));
            assertEquals(back.getName().equals("Harbour") ? 59.3293 : 63.4305, back.getLocation().getLatitude(), 1e-5);
            // The imported copies are deleted, so only the two originals stay for the next format.
            store.deleteByIds(ids);
        }

        // Share one point as text: the chooser carries its name and a maps link.
        check(list, "Harbour");
        ActionMode mode = fragment.actionMode;
        // The share action opens the same format dialog, where Text is picked.
        fragment.createActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(6));
        shadowOf(Looper.getMainLooper()).idle();
        chooseFormat("Text");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser's EXTRA_INTENT holds the text being shared.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the name and an opening parenthesis and holds a maps link with the
        // point's latitude and longitude.
        assertTrue(text, text.startsWith("Harbour (") && text.contains("maps?q=59.3293,18.0686"));
    }

    /** The image viewer of another version (dlg/ImageScaleActivity.kt), started with the extras it reads. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void imageViewerShowsAnImageByUrl() throws Exception {
        // The server is started and the tile host is registered with it, so the URL below is
        // answered inside the test process.
        com.miberen.stubs.StandInServer.start();
        com.miberen.stubs.TileServerStandIn.register("a.tile.openstreetmap.org");
        // title sets the action bar title, and bmp_url is the image to load.
        Intent intent = new Intent(app, com.miberen.mapapp.dlg.ImageScaleActivity.class)
                .putExtra("title", "Tile 2/1/1").putExtra("bmp_url", "http://a.tile.openstreetmap.org/2/1/1.png");
        com.miberen.mapapp.dlg.ImageScaleActivity viewer = Robolectric.buildActivity(com.miberen.mapapp.dlg.ImageScaleActivity.class, intent).setup().get();
        android.widget.ImageView image = viewer.findViewById(R.id.imgViewScalable);
        // The image loads in the background; the test waits until the view holds a bitmap.
        await(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        android.graphics.Bitmap bmp = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        // A map tile is 256 px wide.
        assertEquals(256, bmp.getWidth());
        // OR with 0xff000000 makes both alphas opaque, so only the RGB of pixel (14, 14) is
        // compared.
        assertEquals(com.miberen.stubs.TileServerStandIn.tileColor(2, 1, 1) | 0xff000000, bmp.getPixel(14, 14) | 0xff000000);
        assertEquals("Tile 2/1/1", viewer.getSupportActionBar().getTitle().toString());

        // taken off the screen, which recycles the image, and put back: it is loaded again and draws
        android.view.ViewGroup parent = (android.view.ViewGroup) image.getParent();
        // Removing the view recycles its image; adding it back must load it again.
        parent.removeView(image);
        parent.addView(image);
        await(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // Drawing a recycled bitmap throws, so this draw fails unless a new bitmap was loaded.
        image.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888)));
    }
}
