/*
 * Robolectric tests that start the track and route screens through intents, menu ids, action modes
 * and dialogs, as the program does, after first writing tracks, routes and waypoints straight into
 * TrackDatabase, RouteStore and WayPointStore. Work off the main thread is awaited with await,
 * which advances the paused main looper and also lets real time pass for background threads.
 * confirm presses the positive button of whichever dialog is showing. closeStores resets the
 * static stores, the LayerManager singleton and FileProvider's cache after every test, so the next
 * test builds them again for its own folders. The routing and caching tests also need
 * StandInServer started, hosts registered and LongRunningTaskService bound.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.dlg.FolderSelectDialogFragment;
import com.miberen.mapapp.model.Item;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.lrt.LongRunningTaskService;
import com.miberen.mapapp.ui.TouchInterceptor;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.WayPoint;

import com.miberen.stubs.RoutingStandIn;
import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** The track and route screens, each started as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class TrackRouteScreensTest {

    /**
     * Robolectric's application, whose folders and preferences back every store and screen under
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeStores() throws Exception {
        // Each store is reached through a static getInstance, so it is closed here and the next
        // test opens it afresh.
        TrackDatabase.close();
        RouteStore.close();
        WayPointStore.close();
        BulkDownloadDatabase.close();
        // The static LayerManager.instance is cleared by reflection, so the next getInstance
        // builds the layer list again.
        Field f = LayerManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // FileProvider keeps each authority's roots in a static cache: the next test has other folders.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Waits up to 1000 rounds. Each round moves the main looper's fake clock 20 ms and sleeps 20
     * ms of real time for background threads, so the wait is about 20 s at most. A final idle runs
     * what the last round posted before the condition must hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View v, int id) {
        // The text of a TextView found under v, as a String.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Records and saves a track: points 100 m apart north, 10 s apart, climbing 5 m each. */
    private long recordTrack(String name, String activity, int n) {
        TrackDatabase db = TrackDatabase.getInstance(app);
        // A fixed start time, so times and durations are the same on every run.
        long t = 1_700_000_000_000L;
        for (int i = 0; i < n; i++) {
            Location l = new Location("gps");
            // 0.0008993 degrees of latitude is about 111.2 km × 0.0008993 ≈ 100 m. With n points
            // there are n - 1 legs.
            l.setLatitude(59.33 + i * 0.0008993);
            l.setLongitude(18.06);
            l.setAltitude(20 + 5 * i);
            l.setTime(t + i * 10_000);
            // 10 m/s, which is 36.0 km/h.
            l.setSpeed(10f);
            db.addTrackPoint(l, 10f, 0f);
        }
        // Turns the points added so far into a saved track and returns its id; each call starts a
        // new track.
        return db.saveRecording(new Poi(name, activity, ""));
    }

    /** The layer the main map leaves in map.layer.id when it pauses (the previews read it). */
    private void mainMapLayer() {
        // Stays -1 if no TopoWebb row exists; with several such rows the last one wins.
        long id = -1;
        for (LayerManager.LayerRow row : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (row.className.equals(TopoWebbTCInfo.class.getName())) {
                id = row.rowId;
            }
        }
        // commit() writes synchronously, so previews created afterwards read this layer id.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", id).commit();
    }

    private static Fragment fragment(FragmentActivity a, int id) {
        // The fragment in the given container of the activity.
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    /** Clicks the positive button of the dialog on screen. */
    private static void confirm() {
        // Runs pending work first, so the dialog the last action opened is really showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Dialogs come from both the AndroidX and the framework AlertDialog classes, and each has
        // its own getButton.
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs the click's handlers, which post their work to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(ListView list, String name) {
        // Linear search by Item name; gives -1 when no row has that name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Item) list.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    // The track list: rows, a new folder, multi-select, move into the folder, delete.
    @Test
    public void trackListFoldersSelectAndDelete() throws Exception {
        // Two tracks in distinct activities, recorded in this order.
        long morningId = recordTrack("Morning run", "Running", 3);
        long eveningId = recordTrack("Evening ride", "Cycling", 4);
        TrackListFragmentActivity activity = Robolectric.buildActivity(TrackListFragmentActivity.class,
                new Intent(app, TrackListFragmentActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The track recorded last is at row 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening ride", text(row, R.id.name));
        assertEquals("Cycling", text(row, R.id.activity));

        // "New folder" (menu 120) and its name dialog
        assertTrue(shadowOf(activity).clickMenuItem(120));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_name)).setText("Summer");
        confirm();
        // The new folder adds a third row.
        await(() -> list.getAdapter().getCount() == 3);
        TrackListFragment fragment = (TrackListFragment) fragment(activity, android.R.id.content);

        // select a track; "Move" (action 202) into the folder
        int morning = position(list, "Morning run");
        // A click with no action mode open starts one, selecting the row.
        list.performItemClick(list.getChildAt(morning), morning, list.getItemIdAtPosition(morning));
        assertNotNull(fragment.actionMode);
        fragment.actionMode.getMenu().performIdentifierAction(202, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The folder chooser is a dialog fragment tagged "dialog" in the list fragment's parent
        // manager.
        FolderSelectDialogFragment chooser = (FolderSelectDialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("dialog");
        ListView folders = chooser.getView().findViewById(android.R.id.list);
        // Row 0 is the folder created above, the only one there is.
        folders.performItemClick(null, 0, 0);
        chooser.getView().findViewById(R.id.bt_select).performClick();
        // The moved track leaves the top level, so two rows remain: the folder and the other
        // track.
        await(() -> list.getAdapter().getCount() == 2);
        Poi folder = (Poi) list.getAdapter().getItem(position(list, "Summer"));
        // The moved track's parentId must be the folder's key.
        assertEquals(folder.key, TrackDatabase.getInstance(app).getTrack(morningId).parentId);

        // select the other track and delete it
        int evening = position(list, "Evening ride");
        // The row view may be null for the click.
        list.performItemClick(null, evening, list.getItemIdAtPosition(evening));
        fragment.actionMode.getMenu().performIdentifierAction(200, 0);
        confirm();
        // After the deletion only the folder remains.
        await(() -> list.getAdapter().getCount() == 1);
        assertNull(TrackDatabase.getInstance(app).getTrack(eveningId));
    }

    // Track details from the stored points.
    @Test
    public void trackDetailsShowStatisticsProfileAndPreview() throws Exception {
        mainMapLayer();
        // 11 points give 10 legs: 1000 m in 100 s, with height rising from 20 to 70 m.
        long id = recordTrack("Hill walk", "Hiking", 11);
        Intent i = new Intent(app, NSTrackDetailsFragmentActivity.class).putExtra("trackId", id);
        NSTrackDetailsFragmentActivity activity = Robolectric.buildActivity(NSTrackDetailsFragmentActivity.class, i)
                .setup().get();
        // The statistics are filled in asynchronously; an empty distance means they have not
        // arrived yet.
        await(() -> !text(activity.getWindow().getDecorView(), R.id.track_distance).isEmpty());
        View v = activity.getWindow().getDecorView();
        assertEquals("Hill walk", text(v, R.id.title));
        assertEquals("Hiking", text(v, R.id.activity));
        // 10 legs of 100 m in 100 s, 5 m climb each
        assertEquals("1.00 km", text(v, R.id.track_distance));
        assertEquals("1m 40s", text(v, R.id.track_duration));
        assertEquals("36.1 km/h", text(v, R.id.track_speed_avg));
        // Matches the 10 m/s each point carries.
        assertEquals("36.0 km/h", text(v, R.id.track_max_speed));
        assertEquals("20 m / 70 m", text(v, R.id.track_alt_min_max));
        // The arrows are Unicode U+2197 and U+2198; the track only climbs, so the gain is 10 × 5 =
        // 50 m and the loss 0.
        assertEquals("\u219750 m \u21980 m", text(v, R.id.track_alt_gain_loss));
        assertEquals("11 / 1", text(v, R.id.track_points));
        // the elevation profile: height over distance
        com.miberen.mapapp.ui.AxisView profile = v.findViewById(R.id.axisview);
        // The profile's top is the highest point, 70 m, and its right end the length, about 1000
        // m.
        assertEquals(70f, profile.getYMax(), 0.5f);
        assertEquals(1000f, profile.getXMax(), 15f);
        // the map preview shows the main map's layer
        Fragment details = fragment(activity, R.id.item_detail_container);
        TileMapPreviewFragment preview = (TileMapPreviewFragment) details.getChildFragmentManager().findFragmentById(R.id.map);
        // The preview uses the layer mainMapLayer saved.
        assertTrue(preview.getMapView().getTileCache() instanceof TopoWebbTCInfo);

        // left while the track still loads (its results not yet delivered): the late load
        // callbacks, with no activity any more, don't crash
        java.util.List<Runnable> background = new java.util.ArrayList<>();
        // AsyncTask work is collected in the list instead of being run, so the test decides when
        // the load happens.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background::add);
        org.robolectric.android.controller.ActivityController<NSTrackDetailsFragmentActivity> left =
                Robolectric.buildActivity(NSTrackDetailsFragmentActivity.class, i).setup();
        // While the load is pending, the progress fragment "frg_pgr" is showing.
        assertNotNull(left.get().getSupportFragmentManager().findFragmentByTag("frg_pgr"));
        while (!background.isEmpty()) {   // the load: its progress and result posted to the main looper
            // Runs the collected tasks. What they post back to the main looper waits until the
            // idle after the activity is destroyed.
            background.remove(0).run();
        }
        left.pause().stop().destroy();
        // Delivers the posted load results to the destroyed activity; the test passes if nothing
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Edit a track (as the list's edit action starts it): name, activity with suggestions, description.
    @Test
    public void editTrackSavesNameActivityAndDescription() throws Exception {
        // Gives the activity suggestions a stored "Running" to offer.
        recordTrack("Lunch loop", "Running", 3);
        long id = recordTrack("Track 2", "Cycling", 3);
        NSEditTrackActivity activity = Robolectric.buildActivity(NSEditTrackActivity.class,
                new Intent(app, NSEditTrackActivity.class).putExtra("trackId", id)).setup().get();
        EditText name = activity.findViewById(R.id.wp_name);
        AutoCompleteTextView act = activity.findViewById(R.id.wp_activity);
        assertEquals("Track 2", name.getText().toString());
        // The leading and trailing spaces must be trimmed on save.
        name.setText(" Mountain pass ");
        act.setText("Ru");   // suggested from the stored activities
        // Of the stored activities, only "Running" matches "Ru"; the filter runs asynchronously.
        await(() -> act.getAdapter().getCount() == 1);
        assertEquals("Running", act.getAdapter().getItem(0));
        act.setText("Running");
        ((EditText) activity.findViewById(R.id.wp_desc)).setText("Over the ridge");
        assertTrue(shadowOf(activity).clickMenuItem(1));   // save
        // The activity is saved into category and the description into address.
        Poi track = TrackDatabase.getInstance(app).getTrack(id);
        assertEquals("Mountain pass", track.name);
        assertEquals("Running", track.category);
        assertEquals("Over the ridge", track.address);
        assertTrue(activity.isFinishing());
    }

    // Export two tracks into the tracks folder and share one, from the list's actions.
    @Test
    public void exportAndShareTracks() throws Exception {
        // Two tracks to export together.
        long a = recordTrack("North", "Hiking", 3);
        long b = recordTrack("South", "Hiking", 4);
        TrackListFragmentActivity activity = Robolectric.buildActivity(TrackListFragmentActivity.class,
                new Intent(app, TrackListFragmentActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TrackListFragment fragment = (TrackListFragment) fragment(activity, android.R.id.content);
        // Both rows are selected, so the export covers two tracks.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        fragment.actionMode.getMenu().performIdentifierAction(5, 0);   // export
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog formats = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, formats.getListView().getCount());   // GPX, KML, KMZ
        // Index 1 of the three formats, KML.
        formats.getListView().performItemClick(null, 1, 1);
        confirm();
        File dir = AppHelper.getTracksDir(app);
        // the file is there as soon as the task opens it: wait for its end
        await(() -> dir.listFiles() != null && dir.listFiles().length == 1 && read(dir.listFiles()[0]).contains("</kml>"));
        String kml = read(dir.listFiles()[0]);
        assertTrue(kml, kml.contains("<kml") && kml.contains("North") && kml.contains("South"));
        // the export ends by showing its result dialog: wait for it, so it can't come after the next dialog
        await(() -> ShadowDialog.getLatestDialog() != formats);

        // share one track as GPX
        fragment.finishActionMode();
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        fragment.actionMode.getMenu().performIdentifierAction(6, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        confirm();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A chooser intent wraps the send intent in EXTRA_INTENT; without that extra the started
        // intent itself must be the send.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, (send != null ? send : chooser).getAction());
    }

    private long route(String name, double... latLon) {
        java.util.ArrayList<AGeoPoint> pts = new java.util.ArrayList<>();
        // The arguments come in latitude-longitude pairs, so an odd count would run past the end
        // of the array.
        for (int i = 0; i < latLon.length; i += 2) {
            pts.add(new AGeoPoint(latLon[i], latLon[i + 1]));
        }
        // Inserts the route with its points and returns its id.
        return RouteStore.getInstance(app).insertPoints(new WayPoint(name), pts);
    }

    private static java.util.List<String> names(ListView list) {
        java.util.List<String> r = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The names of all rows, in the adapter's order.
            r.add(((Item) list.getAdapter().getItem(i)).name);
        }
        return r;
    }

    // The route list: sort by name and distance, delete, share.
    @Test
    public void routeListSortDeleteShare() throws Exception {
        // Inserted first, so it is the oldest route; 0.1 degrees of latitude is about 11 km.
        route("Bravo", 59.30, 18.00, 59.40, 18.00);          // ~11 km
        long alpha = route("Alpha", 59.30, 18.00, 59.31, 18.00);   // ~1 km
        // Inserted last, so it is the newest route. Length order and name order are the same for
        // these three.
        route("Charlie", 59.30, 18.00, 59.60, 18.00);        // ~33 km
        NSP2PRouteListFragmentActivity activity = Robolectric.buildActivity(NSP2PRouteListFragmentActivity.class,
                new Intent(app, NSP2PRouteListFragmentActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertTrue(shadowOf(activity).clickMenuItem(132));   // order by name
        assertEquals(java.util.Arrays.asList("Alpha", "Bravo", "Charlie"), names(list));
        assertTrue(shadowOf(activity).clickMenuItem(133));   // order by distance
        assertEquals(java.util.Arrays.asList("Alpha", "Bravo", "Charlie"), names(list));
        assertTrue(shadowOf(activity).clickMenuItem(131));   // order by date: newest first
        // Newest first gives Charlie, Alpha, Bravo, the reverse of insertion order.
        assertEquals(java.util.Arrays.asList("Charlie", "Alpha", "Bravo"), names(list));

        RouteListFragment fragment = (RouteListFragment) fragment(activity, android.R.id.content);
        int c = names(list).indexOf("Charlie");
        list.performItemClick(null, c, list.getItemIdAtPosition(c));
        // Action 200 asks for confirmation before deleting Charlie.
        fragment.actionMode.getMenu().performIdentifierAction(200, 0);
        confirm();
        await(() -> list.getAdapter().getCount() == 2);
        // The store, and not only the list, must hold two routes.
        assertEquals(2, RouteStore.getInstance(app).countRoutes());

        int a = names(list).indexOf("Alpha");
        list.performItemClick(null, a, list.getItemIdAtPosition(a));
        fragment.actionMode.getMenu().performIdentifierAction(12, 0);   // share...
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog formats = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Index 0 of the format list.
        formats.getListView().performItemClick(null, 0, 0);
        confirm();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, (send != null ? send : chooser).getAction());
    }

    // Route details: points, length, times at the three speeds, map preview.
    @Test
    public void routeDetailsShowLengthTimesAndPreview() throws Exception {
        mainMapLayer();
        // Three points 0.01 degrees apart, two legs of about 1.1 km each.
        long id = route("Coast", 59.30, 18.00, 59.31, 18.00, 59.32, 18.00);
        NSP2PRouteDetailsFragmentActivity activity = Robolectric.buildActivity(NSP2PRouteDetailsFragmentActivity.class,
                new Intent(app, NSP2PRouteDetailsFragmentActivity.class).putExtra("routeIds", new long[]{id})).setup().get();
        View v = activity.getWindow().getDecorView();
        await(() -> !text(v, R.id.tv_dist).isEmpty());
        assertEquals("Coast", text(v, R.id.tv_name));
        assertEquals("3", text(v, R.id.tv_points));
        assertEquals("2.23 km", text(v, R.id.tv_dist));
        assertEquals("ET 5.0 km/h", text(v, R.id.tv_label_et0));
        // The three times fit one length. 26:42 is 1602 s at 5 km/h, 4:27 is 267 s at 30 km/h, and
        // 8:54 (534 s), a third of 1602 s, means three times 5 km/h, i.e. 15 km/h.
        assertEquals("00:26:42", text(v, R.id.tv_et0));
        assertEquals("00:08:54", text(v, R.id.tv_et1));
        assertEquals("ET 30.0 km/h", text(v, R.id.tv_label_et2));
        assertEquals("00:04:27", text(v, R.id.tv_et2));
        // a speed entered in the chosen unit (mph) keeps that value
        com.miberen.mapapp.util.UnitFormatter.setUnitSystem(2);
        try {
            ((View) v.findViewById(R.id.tv_label_et0).getParent()).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog speedDialog = ShadowDialog.getLatestDialog();
            ((EditText) speedDialog.findViewById(R.id.et_name)).setText("3");
            ((android.app.AlertDialog) speedDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("ET 3.0 mph", text(v, R.id.tv_label_et0));
        } finally {
            com.miberen.mapapp.util.UnitFormatter.setUnitSystem(1);
        }
        Fragment details = fragment(activity, android.R.id.content);
        TileMapPreviewFragment preview = (TileMapPreviewFragment) details.getChildFragmentManager().findFragmentById(R.id.map);
        assertTrue(preview.getMapView().getTileCache() instanceof TopoWebbTCInfo);
    }

    private static MenuItem contextItem(ListView list, int id, int position) {
        // A menu item that reports the list and position as its context info, as a long press on
        // that row would; the row id equals the position.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, position, position);
            }
        };
    }

    // Edit route points (the route list's "edit route points"): reorder, rename, delete, append waypoints.
    @Test
    public void editRoutePoints() throws Exception {
        long id = route("Loop", 59.30, 18.00, 59.31, 18.00);
        // A waypoint to append to the route.
        long wp = WayPointStore.getInstance(app).insert(new WayPoint("Cabin", 59.35, 18.05, 1_700_000_000_000L));
        NSP2PRoutePointListActivity activity = Robolectric.buildActivity(NSP2PRoutePointListActivity.class,
                new Intent(app, NSP2PRoutePointListActivity.class).putExtra("route_id", id)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The route starts with its two points.
        assertEquals(2, list.getAdapter().getCount());

        // with two points the row's menu offers no delete (the harmless mistake)
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu directly: id 1 is missing and id 2 is present.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, 0));
        assertNull(menu.findItem(1));
        assertNotNull(menu.findItem(2));

        // append a waypoint, picked in the waypoint list (menu 1)
        assertTrue(shadowOf(activity).clickMenuItem(1));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(NSWaypointListFragmentActivity.class.getName(), pick.getComponent().getClassName());
        // Delivers the picked waypoint ids as the waypoint list's result; the route then has three
        // points.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("wps_ids", new long[]{wp}));
        assertEquals(3, list.getAdapter().getCount());

        // drag the first point to the end, rename the new first, delete the middle one
        TouchInterceptor.DropListener drop = (TouchInterceptor.DropListener) field(list, TouchInterceptor.class, "dropListener");
        // Moving index 0 to 2 gives the order: the point at 59.31, Cabin, the point at 59.30.
        drop.onDrop(0, 2);
        // Renames row 0, which is now the point at 59.31.
        activity.onContextItemSelected(contextItem(list, 2, 0));   // rename
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).getChildAt(0)).setText("Bridge");
        confirm();
        // Row 1 is Cabin after the move.
        activity.onContextItemSelected(contextItem(list, 1, 1));   // delete "Cabin"
        assertTrue(shadowOf(activity).clickMenuItem(2));           // save
        // Saving writes the points and closes the screen.
        await(activity::isFinishing);

        // The result, in order: Bridge at 59.31, then the unlabelled point at 59.30.
        java.util.ArrayList<AGeoPoint> pts = RouteStore.getInstance(app).getPoints(id);
        assertEquals(2, pts.size());
        assertEquals("Bridge", pts.get(0).getExtra("label"));
        assertEquals(59.31, pts.get(0).getLatitude(), 1e-6);
        assertEquals(59.30, pts.get(1).getLatitude(), 1e-6);

        // copy it (the route list's copy action): the unlabelled point after "Bridge" stays unlabelled
        NSP2PRouteListFragmentActivity routes = Robolectric.buildActivity(NSP2PRouteListFragmentActivity.class,
                new Intent(app, NSP2PRouteListFragmentActivity.class)).setup().get();
        ListView rows = routes.findViewById(android.R.id.list);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        ((RouteListFragment) fragment(routes, android.R.id.content)).actionMode.getMenu().performIdentifierAction(7, 0);
        confirm();
        await(() -> rows.getAdapter().getCount() == 2);
        // Takes the row other than the first row named "Loop"; that row is the copy.
        long copy = ((Item) rows.getAdapter().getItem(names(rows).indexOf("Loop") == 0 ? 1 : 0)).key;
        java.util.ArrayList<AGeoPoint> copied = RouteStore.getInstance(app).getPoints(copy);
        assertEquals("Bridge", copied.get(0).getExtra("label"));
        // getExtra gives null for the unlabelled second point.
        assertNull(copied.get(1).getExtra("label"));
    }

    /**
     * Reads the whole file as UTF-8; a read error gives "" so callers polling a file still being
     * written don't throw.
     */
    private static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Reads a private field declared on class c of the given object.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // Calculate a route from the map's "route to here" (end point given, start at the last
    // known location) through GraphHopperRouter and the routing stand-in; save it; list its instructions.
    @Test
    public void calculateRouteSaveAndListInstructions() throws Exception {
        StandInServer.start();
        // Requests to the routing URL's host are answered by a RoutingStandIn on the server
        // started by StandInServer.
        StandInServer.register(new URL(JsonRequestHelper.getRoutingUrl()).getHost(), new RoutingStandIn());
        // The proxy properties are set for the JVM and cleared in the finally block, so other
        // tests connect without them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "80");
        try {
            mainMapLayer();
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(66.0);
            here.setLongitude(16.0);
            here.setTime(System.currentTimeMillis());
            // Location permission is granted and a fix is set, so the screen can start the route
            // at "my location".
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            AGeoPoint end = new AGeoPoint(66.0, 18.0);
            NSCalcRouteFragmentActivity activity = Robolectric.buildActivity(NSCalcRouteFragmentActivity.class,
                    new Intent(app, NSCalcRouteFragmentActivity.class).putExtra("end.gp", end)).setup().get();
            TextView info = activity.findViewById(R.id.tv_info);
            await(() -> info.getText().length() > 0);
            // 2 degrees of longitude at 66 N on foot (the first vehicle)
            assertEquals("90.45 km, 18:05:24", info.getText().toString());
            assertEquals(app.getString(R.string.my_location), text(activity.getWindow().getDecorView(), R.id.tv_route_start));
            // the vehicle spinner offers the router's vehicles; by bike the route is calculated again
            android.widget.Spinner vehicles = activity.findViewById(R.id.spinner_route_type);
            assertEquals(3, vehicles.getCount());
            vehicles.setSelection(1);
            // The same 90.45 km in 6:01:48 (21708 s) is 15 km/h.
            await(() -> info.getText().toString().equals("90.45 km, 06:01:48"));
            // start and end swapped: the route is calculated again, from the end to the start
            NSCalcRouteFragment calc = (NSCalcRouteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calc_route);
            // The result is held in a private field and read by reflection.
            Field result = NSCalcRouteFragment.class.getDeclaredField("routeResult");
            result.setAccessible(true);
            java.util.function.DoubleSupplier startLon = () -> {
                try {
                    return ((GraphHopperRouter.RouteResult) result.get(calc)).route.waypoints.get(0).getLongitude();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            };
            activity.findViewById(R.id.bt_route_inverse).performClick();
            // After the swap the route starts at the old end's longitude, 18.
            await(() -> Math.abs(startLon.getAsDouble() - 18.0) < 1e-4);
            assertEquals(18.0, startLon.getAsDouble(), 1e-4);
            // Saving closes the screen and opens the route list.
            assertTrue(shadowOf(activity).clickMenuItem(1));   // save
            await(activity::isFinishing);
            assertEquals(NSP2PRouteListFragmentActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            RouteStore store = RouteStore.getInstance(app);
            // The saved route is the only one in the store.
            assertEquals(1, store.countRoutes());

            // the route's instructions, as the route list's "instructions" action opens them
            long id = store.queryRoutes(null, null, null, null).get(0).key;
            RouteInstructionsListFragmentActivity list = Robolectric.buildActivity(RouteInstructionsListFragmentActivity.class,
                    new Intent(app, RouteInstructionsListFragmentActivity.class).putExtra("route_id", id)).setup().get();
            android.widget.GridView grid = list.findViewById(android.R.id.list);
            await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
            View first = grid.getAdapter().getView(0, null, grid);
            // Two rows; the first covers the whole distance at the bike time chosen before saving.
            assertEquals(2, grid.getAdapter().getCount());
            assertEquals("Continue to destination", text(first, R.id.tv_text));
            assertEquals("90.45 km", text(first, R.id.tv_dist));
            assertEquals("06:01:48", text(first, R.id.tv_time));

            // left while the route is calculated: its late result, with no activity any more,
            // doesn't crash
            java.util.List<Runnable> background = new java.util.ArrayList<>();
            // The calculation's AsyncTask work is collected so it can run after the activity is
            // gone.
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background::add);
            org.robolectric.android.controller.ActivityController<NSCalcRouteFragmentActivity> left = Robolectric.buildActivity(
                    NSCalcRouteFragmentActivity.class, new Intent(app, NSCalcRouteFragmentActivity.class).putExtra("end.gp", end)).setup();
            // The activity is destroyed before its calculation has run.
            left.pause().stop().destroy();
            while (!background.isEmpty()) {
                background.remove(0).run();
            }
            // Delivers the late result to the destroyed activity; the test passes if nothing
            // throws.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    // Cache the map along a track (the cache dialog as the track list shows it): tiles from
    // the stand-in into the tile folder on the long-running task service, the count recorded.
    @Test
    public void cacheMapAlongATrack() throws Exception {
        // Unlike the other tests here, this one needs StartTest's device set-up and tile server.
        StartTest.setUpDevice();
        StandInServer.start();
        TileServerStandIn.register("maps8.example");
        mainMapLayer();
        // The saved map zoom, 9, becomes the top level of the caching.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map.zoom", 9).commit();
        LongRunningTaskService service = Robolectric.buildService(LongRunningTaskService.class).create().get();
        // Binds the service by component name, so the dialog's bind reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LongRunningTaskService.class),
                service.onBind(new Intent(app, LongRunningTaskService.class)));
        long id = recordTrack("Bridge walk", "Hiking", 3);
        org.robolectric.android.controller.ActivityController<TrackListFragmentActivity> ctl = Robolectric.buildActivity(
                TrackListFragmentActivity.class, new Intent(app, TrackListFragmentActivity.class)).setup();
        TrackListFragmentActivity activity = ctl.get();
        CacheMapDialog dlg = new CacheMapDialog();
        Bundle b = new Bundle();
        // Type 0 with the id of a recorded track.
        b.putInt("type", 0);
        b.putLong("trackOrRouteId", id);
        dlg.setArguments(b);
        FragmentDialogs.showDialog(fragment(activity, android.R.id.content), dlg);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog d = (android.app.AlertDialog) dlg.getDialog();
        TextView info = d.findViewById(R.id.tv_info);
        // The button is enabled only after the tile count arrives.
        await(() -> info.getText().toString().contains("tiles") && d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // one tile per zoom level 0..9 along this short track
        assertEquals("10 tiles (~200 KB)", info.getText().toString());
        // leaving the screen and coming back (the dialog's onStart again) keeps Start enabled
        ctl.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BulkDownloadDatabase downloads = BulkDownloadDatabase.getInstance(app);
        // The download row is written by the task service; the test waits for exactly one row.
        await(() -> downloads.query(null, null) != null && downloads.query(null, null).size() == 1);
        BulkDownloadDatabase.BulkDownloadInfo row = downloads.query(null, null).get(0);
        assertEquals("Bridge walk", row.name);
        assertEquals("track_min", row.type);
        assertEquals(id, row.itemId);
        assertEquals(9, row.toZoom);
        File tiles = new File(AppHelper.getCacheRootDir(app), "tilecache/SETopoWebb");
        try (java.util.stream.Stream<java.nio.file.Path> w = java.nio.file.Files.walk(tiles.toPath())) {
            // Ten png files, one for each level from 0 to 9.
            assertEquals(10, w.filter(x -> x.toString().endsWith(".png")).count());
        }
        // With the usual tile scheme at zoom 9, longitude 18.06 gives x = floor(198.06/360 × 512)
        // = 281, and latitude 59.33 gives y = 150.
        assertTrue(new File(tiles, "9/281/150.png").length() > 0);
    }

    // Upload and sync. The waypoint upload address (a hidden string) is https, which the
    // plain-http stand-in can't answer: the upload (the waypoint list's upload action) ends without
    // a status, as the code has it (the error is only logged). Sending a track to the sync server
    // (the track list's sync action) without a sign-in reports "Not signed in.".
    @Test
    public void uploadAndSyncErrorPaths() throws Exception {
        long wp = WayPointStore.getInstance(app).insert(new WayPoint("Harbour", 59.3293, 18.0686, 1_700_000_000_000L));
        TrackListFragmentActivity activity = Robolectric.buildActivity(TrackListFragmentActivity.class,
                new Intent(app, TrackListFragmentActivity.class)).setup().get();
        WayPointUploadTask upload = new WayPointUploadTask(activity);
        upload.execute(wp);
        // Waits until the task has finished, then expects no toast from it.
        await(() -> upload.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertNull(ShadowToast.getTextOfLatestToast());

        long id = recordTrack("Synced", "Hiking", 3);
        // The track is sent as its exported JSON; the callback fails the test if a global id ever
        // arrives.
        new SyncClient(activity).send(activity, R.id.root, TrackDatabase.getInstance(app).exportTrackJson(id),
                new SyncClient.GlobalIdCallback() {
                    @Override
                    void onGlobalId(long globalId) {
                        throw new AssertionError("no global id without a sign-in");
                    }
                });
        // The error toast is the only expected outcome.
        await(() -> "Not signed in.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    // Other-version screen EditTrackActivity.kt, started with the extra its code reads.
    @Test
    public void otherVersionEditTrackScreen() throws Exception {
        long id = recordTrack("Track 1", "Running", 3);
        EditTrackActivity activity = Robolectric.buildActivity(EditTrackActivity.class,
                new Intent(app, EditTrackActivity.class).putExtra("trackId", id)).setup().get();
        EditText name = activity.findViewById(R.id.wp_name);
        assertEquals("Track 1", name.getText().toString());
        // The trailing space must be trimmed on save.
        name.setText("Forest run ");
        assertTrue(shadowOf(activity).clickMenuItem(1));   // save
        assertEquals("Forest run", TrackDatabase.getInstance(app).getTrack(id).name);
        assertTrue(activity.isFinishing());

        // an unknown track: the load error, and the screen closes
        EditTrackActivity missing = Robolectric.buildActivity(EditTrackActivity.class,
                new Intent(app, EditTrackActivity.class).putExtra("trackId", 999L)).setup().get();
        assertEquals("Error loading Track", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    // Other-version screen TrackDetailsFragmentActivity.kt with its "trackId" extra: a one-segment
    // track gives one pager page, the whole track's details; no id gives no pages.
    @Test
    public void otherVersionTrackDetailsScreen() throws Exception {
        mainMapLayer();
        long id = recordTrack("Hill walk", "Hiking", 5);
        TrackDetailsFragmentActivity activity = Robolectric.buildActivity(TrackDetailsFragmentActivity.class,
                new Intent(app, TrackDetailsFragmentActivity.class).putExtra("trackId", id)).setup().get();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        // A one-segment track gives a single pager page.
        assertEquals(1, pager.getAdapter().getCount());
        await(() -> "Hill walk".equals(text(activity.getWindow().getDecorView(), R.id.title)));
        assertEquals("Hiking", text(activity.getWindow().getDecorView(), R.id.activity));

        TrackDetailsFragmentActivity none = Robolectric.buildActivity(TrackDetailsFragmentActivity.class,
                new Intent(app, TrackDetailsFragmentActivity.class)).setup().get();
        assertEquals("no id given", text(none.getWindow().getDecorView(), R.id.tv_segment_header));
        // No id: the header reports it and the pager gets no adapter.
        assertNull(((androidx.viewpager.widget.ViewPager) none.findViewById(R.id.pager)).getAdapter());
    }

    // Other-version screen P2PRouteDetailsFragmentActivity.kt: the route details with the "routeIds"
    // extra; a confirmed delete dialog (request 9) deletes the route and closes the screen.
    @Test
    public void otherVersionRouteDetailsScreen() throws Exception {
        mainMapLayer();
        long id = route("Bay", 59.30, 18.00, 59.31, 18.00);
        P2PRouteDetailsFragmentActivity activity = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity.class,
                new Intent(app, P2PRouteDetailsFragmentActivity.class).putExtra("routeIds", new long[]{id})).setup().get();
        View v = activity.getWindow().getDecorView();
        await(() -> "Bay".equals(text(v, R.id.tv_name)));
        // Calls the dialog's positive result directly, with request code 9 and no data.
        activity.onPositiveClick(9, null);
        await(activity::isFinishing);
        assertEquals(0, RouteStore.getInstance(app).countRoutes());
        // The deleted id is recorded in the static RouteState.tagIds.
        assertTrue(RouteState.tagIds.contains(id));
    }
}
