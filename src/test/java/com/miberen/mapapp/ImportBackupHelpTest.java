/*
 * Runs the import, file-opening, backup and restore, and help screens under Robolectric the way a
 * user would, and checks what each one shows or stores. Before and after every test, reset clears
 * the static billing flags and closes the three stores, so each test starts unpaid and opens fresh
 * database handles. Background work is waited for by await, which turns the main looper until a
 * condition holds. Test data reaches the screens as file URIs that testFile copies out of the test
 * resources. Tests that need the pro item call buyPro before the step that checks for it, and
 * screens that bind the tracking service need bindTrackingService first.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.FileBrowseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Import, opening files from outside, backup and restore, help. */
@RunWith(RobolectricTestRunner.class)
public class ImportBackupHelpTest {

    /**
     * Shared by every helper, and the directory for the external files, the backup and the
     * databases is resolved from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both annotations are on one method, so the cleanup also runs before the first test, in case
     * static state was left over from another test class in the same run.
     */
    @org.junit.Before
    @After
    public void reset() {
        // Zero means nothing is bought. importRefusals and the first restore attempt rely on this
        // unpaid start.
        InAppBillingManager.ownedFlags = 0;
        // The stores are closed so that the next getInstance opens them again. The backup test
        // also needs them closed before it can delete their database files.
        WayPointStore.close();
        TrackDatabase.close();
        RouteStore.close();
    }

    /**
     * Gives up after at most 300 rounds of idling plus a 20 ms sleep, about six seconds plus idle
     * time. The sleep leaves room for work on real background threads.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle lets a result that was posted during the final sleep arrive, and the
        // assertion turns a timeout into a plain test failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** A test file of its own, copied to external storage as the file browser would pick it. */
    private Uri testFile(String name) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        // A missing resource makes getResourceAsStream return null, and the test then fails with a
        // NullPointerException at transferTo.
        try (InputStream in = getClass().getResourceAsStream("/import/" + name); FileOutputStream out = new FileOutputStream(f)) {
            in.transferTo(out);
        }
        return Uri.fromFile(f);
    }

    /** The test's own call: the store reports the pro item bought (as FreeEditionTest does). */
    static void buyPro(FragmentActivity act) {
        // The object that getTileSize returns for the activity's map app is cast to
        // InAppBillingManager, so the calls below act on that same instance.
        InAppBillingManager billing = (InAppBillingManager) AppHelper.getMapApp(act).getTileSize(act);
        billing.dispatchResult(r -> { });
        billing.showNotImplemented(act);
        // Reports a finished purchase of SKU_PRO for this device, with ErrorInfo code 0 and the
        // text "OK".
        billing.onPurchaseFinished(new ErrorInfo(0, "OK"),
                new Purchase("inapp", GooglePlayChecker.SKU_PRO, billing.deviceId, System.currentTimeMillis(), 0));
    }

    private static List<String> features(GridView grid) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell view is built fresh from the adapter with no view to reuse, so the texts
            // come back in adapter order even when the grid was never laid out.
            texts.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_feature)).getText().toString());
        }
        return texts;
    }

    private ImportActivity startImport(Intent view) throws Exception {
        ImportActivity imp = Robolectric.buildActivity(ImportActivity.class, view).setup().get();
        GridView grid = imp.findViewById(R.id.gridview_detected_features);
        // && binds tighter than ||, so the wait ends when the adapter is set, or when the status
        // text is non-empty and no longer starts with the analyzing text. An error message
        // therefore also ends the wait.
        await(() -> grid.getAdapter() != null || ((TextView) imp.findViewById(R.id.tv_status)).getText().length() > 0
                && !((TextView) imp.findViewById(R.id.tv_status)).getText().toString().startsWith(imp.getString(R.string.analyzing)));
        return imp;
    }

    /** The screens bind the tracking service, as on a device. */
    private void bindTrackingService() {
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // Every bindService call for TrackingService then connects to the binder of this one
        // created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
    }

    private SwedenMapsActivity mainMap() {
        // The binder has to be registered before the activity is set up, because binding happens
        // during that setup.
        bindTrackingService();
        return Robolectric.buildActivity(SwedenMapsActivity.class).setup().get();
    }

    @Test
    public void importFromTheMainMenuStoresTheChosenWaypoints() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SwedenMapsActivity map = mainMap();
        // Bought first, so that the import button is enabled after the analysis.
        buyPro(map);
        Uri file = testFile("lake-walk.gpx");

        // Menu "Import": the file browser lists the importable files of its start folder; the
        // one tapped and confirmed is handed on as a view intent.
        assertTrue(shadowOf(map).clickMenuItem(36));
        // The menu item starts FileBrowseActivity for a result, and the start.dir extra names the
        // folder it lists.
        Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowseActivity.class.getName(), pick.getComponent().getClassName());
        File startDir = new File(pick.getStringExtra("start.dir"));
        java.nio.file.Files.copy(new File(file.getPath()).toPath(), new File(startDir, "lake-walk.gpx").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // An empty text file sits in the same folder, so the listing can be shown to leave out
        // what cannot be imported.
        new File(startDir, "notes.txt").createNewFile();
        FileBrowseActivity browser = Robolectric.buildActivity(FileBrowseActivity.class, new Intent(pick)).setup().get();
        android.widget.ListView files = browser.getListView();
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            listed.add(((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.tv_label)).getText().toString());
        }
        assertTrue(listed.toString(), listed.contains("lake-walk.gpx") && !listed.contains("notes.txt"));
        int row = listed.indexOf("lake-walk.gpx");
        // Tapping the row opens a confirm dialog. Its positive button sets the activity result and
        // finishes the browser.
        files.performItemClick(files.getAdapter().getView(row, null, files), row, row);
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
        // The result URI now points to the copy inside the browser's start folder.
        file = shadowOf(browser).getResultIntent().getData();
        // The result is fed back with the same pick intent, so the map treats it as the answer to
        // its own request.
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Resolving the intent through the package manager checks the manifest filter rather than
        // a component that was set directly.
        assertEquals(ImportActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // The analysis shows what the file holds: one track of one segment with times and heights.
        ImportActivity imp = startImport(view);
        GridView grid = imp.findViewById(R.id.gridview_detected_features);
        assertEquals("The file contains:", ((TextView) imp.findViewById(R.id.tv_status)).getText().toString());
        assertTrue(((android.widget.RadioButton) imp.findViewById(R.id.rb_track)).isChecked());
        assertEquals("Lake walk", ((TextView) imp.findViewById(R.id.et_name)).getText().toString());
        List<String> f = features(grid);
        // getQuantityString picks the plural form for the count, and then formats that count into
        // it.
        assertEquals(app.getResources().getQuantityString(R.plurals.tracks, 1, 1), f.get(0));
        assertEquals(app.getResources().getQuantityString(R.plurals.points, 3, 3), f.get(2));

        // Waypoints chosen: two waypoints with heights, stored in the waypoint store.
        imp.findViewById(R.id.rb_waypoints).performClick();
        // Choosing waypoints replaces the track's features with exactly two entries: the waypoint
        // count and "Altitudes".
        assertEquals(List.of(app.getResources().getQuantityString(R.plurals.waypoints, 2, 2), "Altitudes"), features(grid));
        Button importButton = imp.findViewById(R.id.bt_import);
        assertTrue(importButton.isEnabled());
        importButton.performClick();
        // The import runs off the main thread, and the activity finishes only after it has stored
        // the points.
        await(imp::isFinishing);
        List<String> names = new ArrayList<>();
        // Passing nulls queries every row. containsAll still lets the check pass if other
        // waypoints are present.
        for (WayPoint wp : WayPointStore.getInstance(app).queryPoints(null, null, null, null)) {
            names.add(wp.name);
        }
        assertTrue(names.toString(), names.containsAll(List.of("Jetty", "Cafe")));
        assertEquals(SwedenMapsActivity.class.getName(), shadowOf(imp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importRefusals() throws Exception {
        // Unpaid: the analysis shows the contents, the pro dialog shows and nothing can be imported.
        ImportActivity imp = startImport(new Intent(Intent.ACTION_VIEW, testFile("lake-walk.gpx")));
        // Nothing is bought because reset cleared the flags, so the fragment under the tag
        // "dialog" is the pro dialog.
        assertNotNull(imp.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(imp.findViewById(R.id.bt_import).isEnabled());

        // An unreadable file is the harmless mistake: an error shows, nothing is stored.
        ImportActivity bad = startImport(new Intent(Intent.ACTION_VIEW, testFile("notes.gpx")));
        // The error is shown through the same "dialog" tag as a DialogFragment whose dialog is an
        // AlertDialog.
        AlertDialog err = (AlertDialog) ((DialogFragment) bad.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertNotNull(err);
        assertFalse(bad.findViewById(R.id.bt_import).isEnabled());
        // Zero holds only because reset closed the store and no earlier step of this test stored
        // anything.
        assertEquals(0, WayPointStore.getInstance(app).count());
    }

    @Test
    public void analysisEndingInTheBackgroundTakesItsProgressOff() throws Exception {
        // The user presses Home while the file is analysed; the analysis ends in the background.
        List<Runnable> background = new ArrayList<>();
        // Every AsyncTask runnable is collected in the list instead of being run, so the analysis
        // stays pending until the test runs it.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background::add);
        org.robolectric.android.controller.ActivityController<ImportActivity> c = Robolectric.buildActivity(
                ImportActivity.class, new Intent(Intent.ACTION_VIEW, testFile("lake-walk.gpx"))).setup();
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("frg_pgr"));
        // The instance state is saved before the analysis ends, so its result arrives while the
        // activity is stopped.
        c.pause().saveInstanceState(new android.os.Bundle()).stop();
        // Runnables are run in FIFO order, and the looper is idled after each one so its result is
        // posted. Any task queued meanwhile is also run, because the loop checks for emptiness
        // each time.
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        c.start().resume();
        assertEquals("The file contains:", ((TextView) c.get().findViewById(R.id.tv_status)).getText().toString());
        // After the restart, both the result text and the removed progress fragment show that the
        // late result was applied.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("frg_pgr"));
    }

    @Test
    public void filesFromOutsideReachImportOrRestore() throws Exception {
        // The import's own file picker (a screen nothing opens in this version): the picked file goes to ImportActivity.
        ImportFileSelectActivity select = Robolectric.buildActivity(ImportFileSelectActivity.class).setup().get();
        // The picker is requested as soon as the screen is set up.
        Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals("de.miberen.tilemapview.util.PICK_FILE", pick.getAction());
        assertEquals(List.of(".gpx", ".kml", ".kmz", ".tcx"), List.of(pick.getStringArrayExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY")));
        Uri file = testFile("lake-walk.gpx");
        // A RESULT_OK with a data URI makes the screen start ImportActivity with that same URI and
        // then finish.
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        Intent imp = shadowOf(select).getNextStartedActivity();
        assertEquals(ImportActivity.class.getName(), imp.getComponent().getClassName());
        assertEquals(file, imp.getData());
        assertTrue(select.isFinishing());

        for (String name : new String[]{"a.gpx", "b.kml", "c.kmz", "d.tcx"}) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/" + name)), 0);
            // The file name is the assertion message, so a failure names the extension that did
            // not resolve.
            assertEquals(name, ImportActivity.class.getName(), ri.activityInfo.name);
        }
        // A TCX file so opened is analysed: one track (its laps are segments).
        File tcx = new File(app.getExternalFilesDir(null), "run.tcx");
        // REPLACE_EXISTING lets the copy overwrite a run.tcx that is still there from an earlier
        // run.
        try (InputStream in = getClass().getResourceAsStream("/geo/run.tcx")) {
            java.nio.file.Files.copy(in, tcx.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        ImportActivity run = startImport(new Intent(Intent.ACTION_VIEW, Uri.fromFile(tcx)));
        assertEquals("The file contains:", ((TextView) run.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(app.getResources().getQuantityString(R.plurals.tracks, 1, 1),
                features(run.findViewById(R.id.gridview_detected_features)).get(0));
        ResolveInfo ri = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/backup/x.atlbackup")), 0);
        assertEquals(RestoreActivity.class.getName(), ri.activityInfo.name);
        // No activity handles .txt, so the package manager returns null.
        assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/x.txt")), 0));
    }

    private static AlertDialog dialogOf(FragmentActivity act) throws InterruptedException {
        // The wait is needed because the fragment under "dialog" is committed after the click that
        // asks for it.
        await(() -> act.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void backupAndRestoreBringTheStoresBack() throws Exception {
        // Seeds all three stores: two waypoints, one recorded track of a single point, and one
        // route of two points. The restore at the end has to bring back exactly these counts.
        WayPointStore.getInstance(app).insert(new WayPoint("Jetty", 59.34, 18.05, 1_700_000_000_000L));
        WayPointStore.getInstance(app).insert(new WayPoint("Cafe", 59.342, 18.055, 1_700_000_100_000L));
        android.location.Location loc = new android.location.Location("gps");
        loc.setLatitude(59.34);
        loc.setLongitude(18.05);
        TrackDatabase.getInstance(app).addTrackPoint(loc, 1f, 1f);
        TrackDatabase.getInstance(app).saveRecording(new Poi("Lake walk", "hiking", ""));
        ArrayList<com.miberen.mapapp.model.AGeoPoint> pts = new ArrayList<>();
        pts.add(new com.miberen.mapapp.model.AGeoPoint(59.32, 18.08));
        pts.add(new com.miberen.mapapp.model.AGeoPoint(59.315, 18.10));
        RouteStore.getInstance(app).insertPoints(new WayPoint("Ferry"), pts);

        bindTrackingService();
        // Backup: the zip holds the meta file and the three databases.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The backup runs in the background. The percent label reaching "100%" is the signal that
        // it has finished.
        backup.findViewById(R.id.bt_backup).performClick();
        await(() -> "100%".contentEquals(((TextView) backup.findViewById(R.id.percent)).getText()));
        File zip = new File(AppHelper.getBackupDir(app), "com-miberen-sweden.atlbackup");
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // The order of the entries is asserted as well as the names.
        assertEquals(List.of("meta.inf", "waypoints.db", "tracks.db", "routes.db"), entries);

        // The app emptied.
        reset();
        // deleteDatabase returns true only when a file was there, which shows the backup had all
        // three databases.
        for (String db : new String[]{"waypoints.db", "tracks.db", "routes.db"}) assertTrue(app.deleteDatabase(db));
        assertEquals(0, WayPointStore.getInstance(app).count());
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip));

        // Restore is a pro item: unpaid, the screen says so and closes.
        RestoreActivity refused = Robolectric.buildActivity(RestoreActivity.class, open).setup().get();
        // Restore needs the pro item. Because nothing is bought, the screen shows a toast and
        // finishes.
        await(refused::isFinishing);
        assertEquals(app.getString(R.string.dlg_pro_version_feature_title), ShadowToast.getTextOfLatestToast());

        buyPro(refused);
        // Opened from the options (no file): the first page's button says what it does and opens the picker.
        RestoreActivity fromOptions = Robolectric.buildActivity(RestoreActivity.class, new Intent(app, RestoreActivity.class)).setup().get();
        // With no data in the intent, the first page only offers the button that picks a file.
        Button pickButton = fromOptions.findViewById(R.id.bt_pick_file);
        assertEquals("Choose a backup file", pickButton.getText().toString());
        pickButton.performClick();
        Intent pick = shadowOf(fromOptions).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A picked file that is no backup: the options and Restore stay off.
        shadowOf(fromOptions).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(testFile("lake-walk.gpx")));
        // A fixed sleep is used instead of await, because the expected outcome is that nothing
        // changes, and there is no condition to wait for.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.bt_restore, R.id.cb_restore_waypoints, R.id.cb_restore_tracks, R.id.cb_restore_routes}) {
            assertFalse(fromOptions.findViewById(id).isEnabled());
        }
        // A database that can't be written (a folder in its place): the restore ends saying so.
        File blocked = app.getDatabasePath("tracks.db");
        // mkdirs succeeds because the database was deleted above. The folder left at the database
        // path makes writing tracks fail.
        assertTrue(blocked.mkdirs());
        RestoreActivity failing = Robolectric.buildActivity(RestoreActivity.class, open).setup().get();
        await(() -> failing.findViewById(R.id.cb_restore_tracks).isEnabled());
        // Only tracks are checked, so the failure comes from the blocked database alone.
        failing.findViewById(R.id.cb_restore_tracks).performClick();
        failing.findViewById(R.id.bt_restore).performClick();
        dialogOf(failing).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The closing dialog keeps the restart message but takes the error title.
        await(() -> failing.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && app.getString(R.string.dlg_restart_msg).equals(((DialogFragment) failing.getSupportFragmentManager().findFragmentByTag("dialog")).getArguments().getString("msg")));
        assertEquals(app.getString(R.string.error_occurred),
                ((DialogFragment) failing.getSupportFragmentManager().findFragmentByTag("dialog")).getArguments().getString("title"));
        // The folder is removed so that the full restore below can write tracks.db.
        assertTrue(blocked.delete());

        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, open).setup().get();
        Button restoreButton = restore.findViewById(R.id.bt_restore);
        TextView wpLabel = restore.findViewById(R.id.tv_cb_restore_waypoints);
        await(() -> wpLabel.getText().length() > 0);
        // The label's count is read from the backup file itself, because the live store is empty
        // at this point.
        assertEquals("2 " + app.getString(R.string.waypoints), wpLabel.getText().toString());
        // Restore stays disabled until at least one checkbox is ticked.
        assertFalse(restoreButton.isEnabled());
        for (int id : new int[]{R.id.cb_restore_waypoints, R.id.cb_restore_tracks, R.id.cb_restore_routes}) {
            restore.findViewById(id).performClick();
        }
        assertTrue(restoreButton.isEnabled());
        restoreButton.performClick();
        dialogOf(restore).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> restore.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && app.getString(R.string.dlg_restart_msg).equals(((DialogFragment) restore.getSupportFragmentManager().findFragmentByTag("dialog")).getArguments().getString("msg")));
        // The negative button of the restart dialog closes the screen without restarting.
        dialogOf(restore).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restore.isFinishing());

        assertEquals(2, WayPointStore.getInstance(app).count());
        assertEquals(1, TrackDatabase.getInstance(app).countTracks());
        assertEquals(1, RouteStore.getInstance(app).countRoutes());
    }

    @Test
    public void helpUnpacksItsArchiveAndTheIndexJumpsToAnAnchor() throws Exception {
        // As TileMapActivity.openHelp starts it (drawer "Help"): a plain intent.
        NSHelpActivity help = Robolectric.buildActivity(NSHelpActivity.class, new Intent(app, NSHelpActivity.class)).setup().get();
        // The plain intent matches how the drawer's Help entry starts the screen.
        android.webkit.WebView web = help.findViewById(R.id.webview);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The help archive is unpacked into a "help" folder under the cache root, and its
        // help.html is loaded by file URI.
        File page = new File(new File(AppHelper.getCacheRootDir(app), "help"), "help.html");
        assertTrue(page.exists());
        assertEquals(page.toURI().toString(), shadowOf(web).getLastLoadedUrl());

        android.widget.ExpandableListView index = help.findViewById(R.id.index_list);
        assertEquals(2, index.getExpandableListAdapter().getGroupCount());
        // "Importing waypoints", the child of the second group, jumps to its anchor.
        help.onChildClick(index, null, 1, 0, 0);
        // The child at group 1, position 0 loads the same page with the #import fragment appended.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("help.html#import"));
    }
}
