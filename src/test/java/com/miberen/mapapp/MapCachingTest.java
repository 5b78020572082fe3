/*
 * Exercises map caching across several screens under Robolectric: the cached maps list with its
 * coverage and delete actions, caching a box from the main map, failed tiles, low free space, the
 * long-running task list and the add-layer screen's box picker. Before each test the device is set
 * up, the tile folder's file system reports free space, and the task service's binder is
 * registered. After each test the purchase flags are cleared and the download store is closed.
 * Helpers write tile files and download rows directly to stand in for a finished download, and
 * waitFor polls the main looper until asynchronous work is done.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.app.ProgressDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.miberen.mapapp.lrt.LongRunningTaskRunner;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import androidx.appcompat.view.ActionMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.stubs.NominatimStandIn;
import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.lrt.LongRunningTaskService;
import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.model.BBox;
import de.miberen.tilemapview.tcs.CustomTileCacheInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Map caching, the cached maps list, coverage, delete and the long-running tasks. */
@RunWith(RobolectricTestRunner.class)
public class MapCachingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindServices() {
        StartTest.setUpDevice();
        // 500000 free 4 KB blocks is about 2 GB, so downloads are not stopped for lack of space;
        // only downloadStopsWithoutFreeSpace lowers this.
        freeSpace(500000);
        bindTaskService();
    }

    /** Free space on the tile folder's file system: blocks of 4 KB. */
    private void freeSpace(long freeBlocks) {
        // Registers 1000000 blocks in total, with the given count both free and available; the int
        // casts keep only the low 32 bits of larger counts.
        ShadowStatFs.registerStats(AppHelper.getCacheRootDir(app), 1000000, (int) freeBlocks, (int) freeBlocks);
    }

    private void bindTaskService() {
        LongRunningTaskService lrt = Robolectric.buildService(LongRunningTaskService.class).create().get();
        Intent bind = new Intent(app, LongRunningTaskService.class);
        // Binding by this exact intent hands screens this service's binder, so the long tasks they
        // start run on the instance built here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), lrt.onBind(bind));
    }

    @After
    public void closeStores() {
        // ownedFlags is static, so a pro purchase made in one test would otherwise carry over into
        // the next.
        InAppBillingManager.ownedFlags = 0;
        BulkDownloadDatabase.close();
    }

    /**
     * Polls up to 800 rounds. Each round advances the main looper by 100 ms and sleeps 25 ms of
     * real time so that background threads progress, for at most about 20 s real and 80 s looper
     * time. The final idle runs any posted callbacks before the last check, which fails the test
     * if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the info of the first layer row whose class is TopoWebbTCInfo, and fails with an
     * AssertionError if there is none.
     */
    private TileCacheInfo topoWebb() {
        LayerManager lm = LayerManager.getInstance(app);
        for (LayerManager.LayerRow row : lm.queryLayers(null, null)) {
            if (row.className.equals(TopoWebbTCInfo.class.getName())) {
                return lm.getInfo(app, row.rowId);
            }
        }
        throw new AssertionError("no TopoWebb layer");
    }

    /** Writes the tile files of the box for zoom z0..z1 as a finished download would. */
    private long cacheBox(TileCacheInfo tci, BBox box, int z0, int z1, String name) throws Exception {
        File root = AppHelper.getCacheRootDir(app);
        TileCoverageCalculator tcc = new TileCoverageCalculator();
        long n = tcc.countTiles(box, z0, z1, tci.getTileSize());
        tcc.forEachTile(box, z0, z1, tci.getTileSize(), new TileCoverageCalculator.TileCounter() {
            @Override
            public void onTile(long x, long y, int z) {
                try {
                    MapTestSupport.writeTile(new File(root, tci.getTileFileName((int) x, (int) y, z)), 0xff336699);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return BulkDownloadDatabase.getInstance(app).insertBboxDownload(app, name, null, tci, box, z0, z1, 1f, n, n, 0, 0, n * 4096);
    }

    private File tileFile(TileCacheInfo tci, BBox box, int z) {
        TileCoverageCalculator tcc = new TileCoverageCalculator();
        // Despite its name, first ends up holding the last tile the calculator visits, because
        // each callback overwrites it; any one tile of the box is enough for the existence checks.
        long[] first = new long[2];
        tcc.forEachTile(box, z, z, tci.getTileSize(), new TileCoverageCalculator.TileCounter() {
            @Override
            public void onTile(long x, long y, int zz) {
                first[0] = x;
                first[1] = y;
            }
        });
        return new File(AppHelper.getCacheRootDir(app), tci.getTileFileName((int) first[0], (int) first[1], z));
    }

    /**
     * The list loads asynchronously, so this waits until its adapter exists and holds exactly rows
     * entries; any other count makes waitFor fail.
     */
    private CachedMapsListFragment openList(CachedMapsFragmentActivity act, int rows) throws InterruptedException {
        CachedMapsListFragment list = (CachedMapsListFragment) act.getSupportFragmentManager().findFragmentById(R.id.frag_cached_maps);
        waitFor(() -> list.listView.getAdapter() != null && list.listView.getAdapter().getCount() == rows);
        return list;
    }

    private void select(CachedMapsListFragment list, int pos) {
        ListView lv = list.listView;
        // A list that was never laid out has no size; laying it out at 480 by 800 lets the item
        // click act as it would on screen.
        MapTestSupport.layout(lv, 480, 800);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        // Selecting a row starts the contextual action mode whose menu the tests then use.
        assertNotNull(list.actionMode);
    }

    private static Dialog dialog(FragmentActivity act) {
        // Runs the pending fragment transaction first; otherwise the fragment tagged dialog may
        // not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** The list shows the stored downloads; coverage shows the box and zoom range; delete with files. */
    @Test
    public void cachedMapsListCoverageAndDeleteWithFiles() throws Exception {
        TileCacheInfo tci = topoWebb();
        // A small box in central Stockholm, given as north, east, south and west bounds, cached at
        // zooms 10 to 12 to match the zoom text checked below.
        BBox box = new BBox(59.34, 18.08, 59.32, 18.04);
        long id = cacheBox(tci, box, 10, 12, "Stockholm");
        // A zoom-12 file of the box must exist now, so that its later removal proves the delete
        // took the files along.
        File tile = tileFile(tci, box, 12);
        assertTrue(tile.exists());

        CachedMapsFragmentActivity act = Robolectric.buildActivity(CachedMapsFragmentActivity.class).setup().get();
        CachedMapsListFragment list = openList(act, 1);
        View row = list.listView.getAdapter().getView(0, null, list.listView);
        assertEquals("Stockholm", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Zoom level: 10 - 12", ((TextView) row.findViewById(R.id.tv_zoom)).getText().toString());
        assertEquals("100%", ((TextView) row.findViewById(R.id.tv_complete)).getText().toString());

        // coverage: action 2 opens the coverage screen of the row
        select(list, 0);
        list.actionMode.getMenu().performIdentifierAction(2, 0);
        Intent coverage = shadowOf(act).getNextStartedActivity();
        assertEquals(CacheCoverageFragmentActivity.class.getName(), coverage.getComponent().getClassName());
        // The coverage screen receives the download row's id in the _id extra.
        assertEquals(id, coverage.getLongExtra("_id", -1));
        CacheCoverageFragmentActivity cov = Robolectric.buildActivity(CacheCoverageFragmentActivity.class, coverage).setup().get();
        assertEquals("Stockholm", ((TextView) cov.findViewById(R.id.tv_info)).getText().toString());
        assertEquals("Zoom level 10 - 12", ((TextView) cov.findViewById(R.id.tv_zoom)).getText().toString());
        TileMapPreviewFragment preview = (TileMapPreviewFragment) cov.getSupportFragmentManager().findFragmentByTag("frg")
                .getChildFragmentManager().findFragmentById(R.id.map);
        assertTrue(((TileMapView2) preview.getView().findViewById(R.id.mapview)).getTileCache() instanceof TopoWebbTCInfo);

        // delete (action 1) with its files: the checkbox starts checked
        list.actionMode.getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) dialog(act)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion runs in the background; once the row is gone from the store, the tile file must
        // be gone and the list empty.
        waitFor(() -> BulkDownloadDatabase.getInstance(app).getById(id) == null);
        assertFalse(tile.exists());
        openList(act, 0);
    }

    private SwedenMapsActivity mainMap(TileCacheInfo tci, int zoom) throws Exception {
        StandInServer.start();
        TileServerStandIn.register("maps8.example");
        StandInServer.register(NominatimStandIn.HOST, new NominatimStandIn());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", tci.id)
                .putInt("map.lat", AGeoPoint.degreesToMicro(59.33)).putInt("map.lon", AGeoPoint.degreesToMicro(18.06))
                .putInt("map.zoom", zoom).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network as the active one before the activity is built.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        Intent bind = new Intent(app, TrackingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        SwedenMapsActivity act = Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible().get();
        waitFor(() -> act.mapView.getTileCache() != null);
        // caching is a pro feature: the test's own call buys it
        InAppBillingManager billing = (InAppBillingManager) AppHelper.getMapApp(act).getTileSize(act);
        billing.deviceId = "device"; // as the purchase flow sets it
        billing.onPurchaseFinished(new ErrorInfo(0, "OK"),
                new Purchase("inapp", GooglePlayChecker.SKU_PRO, billing.deviceId, System.currentTimeMillis(), 0));
        return act;
    }

    /** After the cache menu's trim mode: its "cache map" item opens the cache dialog. */
    private BulkDownloadFragment openCacheDialog(SwedenMapsActivity act) throws Exception {
        // trimBboxMode is private to TileMapActivity, so reflection reads the action mode that
        // menu item 18 started; if that mode was never entered the field is null and getMenu
        // throws.
        Field f = TileMapActivity.class.getDeclaredField("trimBboxMode");
        f.setAccessible(true);
        ((ActionMode) f.get(act)).getMenu().performIdentifierAction(102, 0);
        // Lets the dialog fragment's commit run before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (BulkDownloadFragment) act.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Cache a map area from the main map; tiles land in the tile folder, the result is recorded. */
    @Test
    public void cacheMapAreaFromTheMainMap() throws Exception {
        TileCacheInfo tci = topoWebb();
        SwedenMapsActivity act = mainMap(tci, 12);
        shadowOf(act).clickMenuItem(18);
        MapTestSupport.draw(act.mapView); // the trim box takes the map's extent when drawn
        BBox box = act.getLayers().bboxOverlay.getBBox();
        BulkDownloadFragment dlg = openCacheDialog(act);
        View v = dlg.getView();
        // A map at zoom 12 caches two levels, 12 and 13, so the expected count covers both for the
        // box that the trim overlay holds.
        long expected = new TileCoverageCalculator().countTiles(box, 12, 13, tci.getTileSize());
        assertTrue(((TextView) v.findViewById(R.id.tilecount)).getText().toString().startsWith(expected + " tiles"));
        assertEquals("Cache the tiles of the box from zoom level 12 to 13.", ((TextView) v.findViewById(R.id.blk_desc)).getText().toString());

        v.findViewById(R.id.bt_action).performClick();
        BulkDownloadDatabase db = BulkDownloadDatabase.getInstance(app);
        // queryIds returns null while the store has no rows, so the wait ends once the download
        // row is written.
        waitFor(() -> db.queryIds(null, null) != null);
        BulkDownloadDatabase.BulkDownloadInfo info = db.getById(db.queryIds(null, null).get(0));
        // the place name comes from the reverse geocoder
        assertEquals("Stockholms län, Sverige", info.name);
        assertEquals(12, info.fromZoom);
        assertEquals(13, info.toZoom);
        assertEquals("bbox", info.type);
        // Reads the raw counters from the bulkdownloads table in the order downloaded, existing,
        // failed, overall.
        android.database.Cursor c = db.db.rawQuery("SELECT files_dl, files_existing, files_failed, files_overall FROM bulkdownloads", null);
        c.moveToFirst();
        // tiles the map already showed count as existing
        assertEquals(expected, c.getLong(0) + c.getLong(1));
        assertEquals(0, c.getLong(2));
        assertEquals(expected, c.getLong(3));
        c.close();
        // A zoom-13 tile of the box has a non-empty file, so the download wrote its tiles into the
        // folder.
        assertTrue(tileFile(tci, box, 13).length() > 0);

        // the cache menu's second item leads to the cached maps list
        shadowOf(act).clickMenuItem(19);
        assertEquals(CachedMapsFragmentActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /** Caching a map area, failed tiles: a tile the server answers with 404 (zoom 23 of a user's tile server) leaves no file in the cache. */
    @Test
    public void failedTilesLeaveNoFileInTheCache() throws Exception {
        TileServerStandIn.register("a.tile.openstreetmap.org");
        CustomTileCacheInfo server = new CustomTileCacheInfo();
        // Describes a user tile server layer on that host. It is inserted below with a box from
        // latitude 55 to 70 and longitude 10 to 25, then read back as a tile cache info.
        server.initialize(app, new CustomTileCacheInfo.CacheInfoParams("osm", "http://a.tile.openstreetmap.org/", ".png",
                "My OSM", "my_osm", ".png", null, 0, 23, 256, true, false), new MessageLog());
        LayerManager lm = LayerManager.getInstance(app);
        TileCacheInfo tci = lm.getInfo(app, lm.insertTileserverLayer(app, server, true, new BBox(70, 25, 55, 10), false).rowId);
        // Opening at zoom 22 makes the dialog cover 22 and 23, and per the test's description only
        // zoom 23 is answered with 404.
        SwedenMapsActivity act = mainMap(tci, 22);
        shadowOf(act).clickMenuItem(18);
        MapTestSupport.draw(act.mapView);
        BBox box = act.getLayers().bboxOverlay.getBBox();
        View v = openCacheDialog(act).getView();
        assertEquals("Cache the tiles of the box from zoom level 22 to 23.", ((TextView) v.findViewById(R.id.blk_desc)).getText().toString());
        v.findViewById(R.id.bt_action).performClick();
        // the run has ended when the progress view gives way again
        waitFor(() -> ((android.widget.ViewSwitcher) v.findViewById(R.id.viewswitcher)).getDisplayedChild() == 0);
        // Every zoom-23 tile of the box fails, so the failed count equals the box's tile count at
        // that single zoom.
        long failed = new TileCoverageCalculator().countTiles(box, 23, 23, tci.getTileSize());
        assertTrue(((TextView) v.findViewById(R.id.details2)).getText().toString().endsWith(", " + failed + " failed"));
        assertFalse(tileFile(tci, box, 23).exists());
    }

    /** The tasks list shows the running task; its progress dialog shows progress and cancels it. */
    @Test
    public void runningTaskShowsProgressAndIsCancelled() throws Exception {
        AppCompatActivity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // An empty host activity holds the tasks list fragment, committed at once so that its menu
        // and list exist before the click.
        NSLongRunningTasksListFragment tasks = new NSLongRunningTasksListFragment();
        act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tasks).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(act).clickMenuItem(1); // "Run Test Task"
        ListView list = tasks.getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("TestTask", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // The progress dialog belongs to the fragment tagged pgr_frg; progress above zero shows
        // the task is reporting steps on a scale of 100.
        ProgressDialog pd = (ProgressDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("pgr_frg")).getDialog();
        waitFor(() -> pd.getProgress() > 0);
        assertEquals(100, pd.getMax());
        // its notification is posted on a channel of the app (Android 8+ drops it otherwise)
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        pd.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // cancel
        // A separate runner asks the task service for its current task; until this runner is
        // bound, the call throws NullPointerException, which counts as not finished.
        LongRunningTaskRunner runner = new LongRunningTaskRunner(act);
        waitFor(() -> {
            try {
                return runner.getCurrentTask() == null;
            } catch (NullPointerException notBoundYet) {
                return false;
            }
        });
        // Progress below 100 shows the task stopped on cancel instead of running to its end.
        assertTrue(pd.getProgress() < 100);
    }

    /** The cached maps list shows a task's progress (FakeTask, its menu item 1) and its end. */
    @Test
    public void cachedMapsListShowsTaskProgressAndItsEnd() throws Exception {
        CachedMapsFragmentActivity act = Robolectric.buildActivity(CachedMapsFragmentActivity.class).setup().get();
        // Starts from an empty list, so the task's progress row is the only change.
        CachedMapsListFragment list = openList(act, 0);
        shadowOf(act).clickMenuItem(1);
        // FakeTask's steps sleep on the host's clock, so it runs to its end at once
        waitFor(() -> act.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // The end of FakeTask is reported through the msg argument of the dialog fragment tagged
        // dialog.
        assertEquals("Fake finished!", act.getSupportFragmentManager().findFragmentByTag("dialog").getArguments().getString("msg"));
        // After the end, the list's progress area shows the task label and a count out of 50000,
        // and the list is enabled again.
        assertEquals("A Fake...", ((TextView) list.getView().findViewById(R.id.tv_label)).getText().toString());
        assertTrue(((TextView) list.getView().findViewById(R.id.tv_pgr_num)).getText().toString().endsWith("/ 50000)"));
        assertTrue(list.listView.isEnabled());
    }

    /** Caching a map area, the checked mistake: with under 1 MB free the download stops with the space warning. */
    @Test
    public void downloadStopsWithoutFreeSpace() throws Exception {
        // 100 blocks of 4 KB is about 400 KB, below 1 MB, so the download must stop before
        // recording anything.
        freeSpace(100);
        SwedenMapsActivity act = mainMap(topoWebb(), 12);
        shadowOf(act).clickMenuItem(18);
        MapTestSupport.draw(act.mapView);
        openCacheDialog(act).getView().findViewById(R.id.bt_action).performClick();
        // Waiting on the type skips the cache dialog that held the dialog tag before; the warning
        // replaces it under the same tag.
        waitFor(() -> act.getSupportFragmentManager().findFragmentByTag("dialog") instanceof AlertOptionsDialog);
        assertEquals(act.getString(R.string.dlg_wrn_sdcard_space_msg),
                act.getSupportFragmentManager().findFragmentByTag("dialog").getArguments().getString("msg"));
        // No download row was written, so queryIds still returns null.
        assertNull(BulkDownloadDatabase.getInstance(app).queryIds(null, null));
    }

    /** The add-layer screen's box button opens the picker; the box set on its map goes back to the screen. */
    @Test
    public void pickedBoxGoesBackToTheAddLayerScreen() throws Exception {
        // Buys pro through the billing manager before the screen is built, using the device id
        // that the purchase then carries.
        InAppBillingManager billing = (InAppBillingManager) AppHelper.getMapApp(app).getTileSize(app);
        billing.dispatchResult(r -> { });
        billing.deviceId = "defaultId";
        billing.onPurchaseFinished(new ErrorInfo(0, "OK"),
                new Purchase("inapp", GooglePlayChecker.SKU_PRO, billing.deviceId, System.currentTimeMillis(), 0));
        NSAddTiledOnlineLayerFragmentActivity act = Robolectric.buildActivity(NSAddTiledOnlineLayerFragmentActivity.class)
                .setup().visible().get();
        act.findViewById(R.id.bt_bbox_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View v = ((BBoxPickerDialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        TileMapView2 map = v.findViewById(R.id.mapview);
        // The picker's map is laid out at 400 by 400 so that screen coordinates are defined, and
        // its tile cache must attach before drawing.
        MapTestSupport.layout(map, 400, 400);
        waitFor(() -> map.getTileCache() != null);
        ((android.widget.CheckBox) v.findViewById(R.id.cb_show_bbox)).setChecked(true);
        MapTestSupport.draw(map); // the editor's box starts a quarter in from each side: 100..300
        // Drag the box's left edge from x 100 to x 40.
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 200, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 40, 200, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 40, 200, 0));
        // Only the left edge moved, so the box now spans x 40..300 and y 100..300; its corners are
        // the screen points (40, 100) and (300, 300) turned into geo points.
        BBox expected = new BBox(map.screenToGeo(40, 100, new AGeoPoint()), map.screenToGeo(300, 300, new AGeoPoint()));
        v.findViewById(R.id.bt_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add-layer screen shows the picked box as the box's toString text.
        assertEquals(expected.toString(), ((TextView) act.findViewById(R.id.tv_bbox)).getText().toString());
    }
}
