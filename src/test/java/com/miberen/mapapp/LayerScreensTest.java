/*
 * Opens each layer screen the way the app starts it, fills it in through clicks, activity results
 * and menu items, and checks the LayerManager row it saves. It also checks what the map's layer
 * chooser query returns, and for most layer types that the main map draws the expected pixel on
 * the saved layer. HTTP screens talk to a local server whose handlers are registered per host.
 * Paid screens are unlocked by buyPro and locked again by forgetPurchase. mainMapDraws leaves the
 * started map in the map field for follow-up checks, and NATIVE graphics mode makes bitmaps hold
 * real pixels so those pixel checks mean something.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.miberen.mapapp.dlg.AlertOptionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The layer screens (manage layers, add online, WMS, local folder, archive/MBTiles and
 * local map-file layers), each started as the program starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerScreensTest {

    /**
     * Used for files, preferences, service bindings and the LayerManager singleton.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles every 25 ms for about ms milliseconds, e.g. idle(500) makes 20 rounds plus one final
     * idle; values below 25 only do the final idle. Unlike await, it checks nothing.
     */
    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the list's row at the given position (over its check box). */
    private static void tapRow(ListView list, int position) {
        // Advancing the paused looper by 100 ms lets the pending layout run, so the rows have
        // positions.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // a frame lays the list out
        // getChildAt counts visible children, so the adapter position is made relative to the
        // first visible row; a row scrolled out of view gives null.
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches at a quarter of the width and half the height of the row. Down and up are at the
        // same point 50 ms apart, so the ListView sees a tap and not a scroll. The 500 ms idle
        // lets the click the list posts after ACTION_UP run.
        float x = row.getLeft() + row.getWidth() / 4f, y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * Registers the TrackingService binder before setup, because the map binds it. visible() gives
     * the view a size, which mainMapDraws needs to find its centre pixel.
     */
    private SwedenMapsActivity startMainMap() {
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
        return Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible().get();
    }

    /** The layer details and the cache screens bind the long-running-task service. */
    private void registerTaskService() {
        // Same pattern as the tracking service: the instance's binder is registered so bindService
        // from the screens reaches it.
        com.miberen.mapapp.lrt.LongRunningTaskService tasks =
                Robolectric.buildService(com.miberen.mapapp.lrt.LongRunningTaskService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, com.miberen.mapapp.lrt.LongRunningTaskService.class),
                tasks.onBind(new Intent(app, com.miberen.mapapp.lrt.LongRunningTaskService.class)));
    }

    /** The user-defined base layers the map's layer chooser lists (its WHERE_CLAUSE). */
    private List<String> chooserUserLayers() {
        // The first argument picks base layers here ("0"); the WMS test passes "1" to find
        // overlays. A layer made inactive on its details screen drops out of this query at once.
        List<String> labels = new ArrayList<>();
        for (LayerManager.LayerRow row : LayerManager.getInstance(app).queryLayers(OverlayListAdapter.WHERE_CLAUSE,
                new String[]{"0", "1", "1"})) {
            labels.add(row.label);
        }
        return labels;
    }

    /**
     * CursorAdapter.getItem moves the shared cursor to position i and returns it, so the label is
     * read before the next position.
     */
    private static List<String> listLabels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.database.Cursor c = (android.database.Cursor) list.getAdapter().getItem(i);
            labels.add(c.getString(c.getColumnIndex("label")));
        }
        return labels;
    }

    @Test
    public void manageLayersFiltersShowsDetailsHidesAndDeletesAUserLayer() throws Exception {
        // One empty file at 3/4/2.png is enough for the folder to hold a tile; the file must still
        // exist after the layer is deleted.
        File dir = new File(app.getFilesDir(), "mytiles");
        new File(dir, "3/4/2.png").getParentFile().mkdirs();
        new java.io.FileOutputStream(new File(dir, "3/4/2.png")).close();
        FileTileCacheInfo info = new FileTileCacheInfo();
        info.initialize(app, new TileCacheInfo.InitConfig(null, "My tiles", dir.getAbsolutePath(), ".png", 2, 9, 256,
                false, false), new MessageLog());
        // rowId is later passed as the list item id and must return as the layerId extra of the
        // details intent.
        long id = LayerManager.getInstance(app).insertTileCache(app, info, dir).rowId;
        assertTrue(chooserUserLayers().contains("My tiles"));

        // The drawer's "manage layers" opens the layer manager.
        SwedenMapsActivity map = startMainMap();
        // openLayerManager only starts an intent. The manager is built from that intent, and the
        // task service is registered first because the details screen binds it.
        map.openLayerManager();
        Intent started = shadowOf(map).getNextStartedActivity();
        registerTaskService();
        org.robolectric.android.controller.ActivityController<ManageLayersListFragmentActivity> mc =
                Robolectric.buildActivity(ManageLayersListFragmentActivity.class, started).setup().visible();
        ManageLayersListFragmentActivity mgr = mc.get();
        ManageLayersListFragment list = (ManageLayersListFragment) mgr.getSupportFragmentManager().findFragmentByTag("list");
        List<String> all = listLabels(list.getListView());
        // Unfiltered, the list holds "My tiles" and at least one other layer.
        assertTrue(all.contains("My tiles") && all.size() > 1);

        // Filter "user defined" (menu 3): only the user's layer stays; the filter is kept for the next visit.
        mgr.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(List.of("My tiles"), listLabels(list.getListView()));
        TextView type = list.getListView().getAdapter().getView(0, null, list.getListView()).findViewById(R.id.tv_type);
        assertEquals("Type: User defined", type.getText().toString());
        mc.pause().stop().destroy();
        ManageLayersListFragmentActivity again = Robolectric.buildActivity(ManageLayersListFragmentActivity.class, started)
                .setup().get();
        ManageLayersListFragment list2 = (ManageLayersListFragment) again.getSupportFragmentManager().findFragmentByTag("list");
        assertEquals(List.of("My tiles"), listLabels(list2.getListView()));
        assertTrue(list2.getFilterConfig().filterBuiltin);

        // A click opens the layer's details: its folder, tiles; hiding it takes it out of the chooser.
        list2.getListView().performItemClick(null, 0, id);
        Intent details = shadowOf(again).getNextStartedActivity();
        assertEquals(id, details.getLongExtra("layerId", -1));
        NSManageLayerDetailsFragmentActivity det = Robolectric.buildActivity(NSManageLayerDetailsFragmentActivity.class, details)
                .setup().visible().get();
        // The details load in the background, so the screen idles before its fields are read.
        idle(500);
        assertEquals("My tiles", ((TextView) det.findViewById(R.id.tv_layer_name)).getText().toString());
        // Its tiles are the user's own folder: the layer has no tile cache folder.
        assertEquals(app.getString(R.string.no_cache), ((TextView) det.findViewById(R.id.tv_path)).getText().toString());
        // The active box writes through at once: unchecking removes the layer from the chooser
        // query, and checking it again brings it back.
        CheckBox active = det.findViewById(R.id.cb_layer_active);
        assertTrue(active.isChecked());
        active.performClick();
        assertFalse(chooserUserLayers().contains("My tiles"));
        active.performClick();
        assertTrue(chooserUserLayers().contains("My tiles"));

        // Delete layer (menu 1), confirmed: gone from the chooser, the details close.
        det.onOptionsItemSelected(new RoboMenuItem(1));
        idle(100);
        LayerDetailFragment frag = (LayerDetailFragment) det.getSupportFragmentManager().findFragmentById(android.R.id.content);
        frag.onPositiveClick(1, null);
        idle(1000);
        // After the delete the row is gone, the screen finishes, and the user's own tile file is
        // left on disk.
        assertFalse(chooserUserLayers().contains("My tiles"));
        assertNull(LayerManager.getInstance(app).findLayerRow(id));
        assertTrue(det.isFinishing());
        assertTrue(new File(dir, "3/4/2.png").exists());
    }

    /** The test's own call: the store reports the pro item bought (the add-layer screens are pro). */
    private void buyPro() {
        // Same path as ImportBackupHelpTest.buyPro, but without its showNotImplemented call.
        // deviceId is set before the Purchase is built, so both carry "defaultId".
        InAppBillingManager billing = (InAppBillingManager) AppHelper.getMapApp(app).getTileSize(app);
        billing.dispatchResult(r -> { });
        billing.deviceId = "defaultId"; // as the purchase flow sets it
        billing.onPurchaseFinished(new ErrorInfo(0, "OK"),
                new Purchase("inapp", GooglePlayChecker.SKU_PRO, billing.deviceId, System.currentTimeMillis(), 0));
    }

    /**
     * ownedFlags is static, so it is zeroed after each test and the next one starts unpaid.
     */
    @org.junit.After
    public void forgetPurchase() {
        InAppBillingManager.ownedFlags = 0;
    }

    /** The main map that mainMapDraws started. */
    private SwedenMapsActivity map;

    /** Shows the main map on the given layer at Stockholm, zoom 5, and waits for tile 5/17/9 to draw. */
    private boolean mainMapDraws(long layerId, int color) throws Exception {
        // Layer id, centre in micro-degrees and zoom 5 are committed synchronously before the map
        // starts; the assert on getTileCache().id shows the map picked up the layer id.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layerId)
                .putInt("map.lat", com.miberen.mapapp.model.AGeoPoint.degreesToMicro(59.33))
                .putInt("map.lon", com.miberen.mapapp.model.AGeoPoint.degreesToMicro(18.06)).putInt("map.zoom", 5).commit();
        map = startMainMap();
        ScreenTileMapView view = map.mapView;
        // Waits up to 400 rounds of about 25 ms for the view to build its tile cache.
        for (int i = 0; i < 400 && view.getTileCache() == null; i++) {
            idle(25);
        }
        assertEquals(layerId, view.getTileCache().id);
        // At zoom 5, longitude 18.06 gives x = (18.06 + 180) / 360 * 32 ≈ 17.6, so tile x 17, and
        // latitude 59.33 gives Mercator y ≈ 9.4, so tile y 9. The centre pixel therefore comes
        // from tile 5/17/9.
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        return MapTestSupport.near(MapTestSupport.drawUntil(view, cx, cy, color).getPixel(cx, cy), color);
    }

    @Test
    public void onlineTileLayerIsTestedSavedAndDrawn() throws Exception {
        // Starts the local HTTP server and routes the OpenStreetMap tile host to a local handler,
        // so the screen's requests get local answers.
        com.miberen.stubs.StandInServer.start();
        com.miberen.stubs.TileServerStandIn.register("a.tile.openstreetmap.org");
        // Unpaid, the screen refuses and closes.
        NSAddTiledOnlineLayerFragmentActivity refused = Robolectric.buildActivity(NSAddTiledOnlineLayerFragmentActivity.class).setup().get();
        assertTrue(refused.isFinishing());

        buyPro();
        NSAddTiledOnlineLayerFragmentActivity act = Robolectric.buildActivity(NSAddTiledOnlineLayerFragmentActivity.class)
                .setup().visible().get();
        assertFalse(act.isFinishing());
        ((TextView) act.findViewById(R.id.et_layer_name)).setText("My OSM");
        ((android.widget.Spinner) act.findViewById(R.id.sp_img_ext)).setSelection(2);
        // The harmless mistake: a URL that gives no tiles is reported, nothing can be saved.
        ((TextView) act.findViewById(R.id.et_base_url)).setText("http://a.tile.openstreetmap.org/nothing");
        ((TextView) act.findViewById(R.id.et_url_suffix)).setText("/notiles");
        // The test tile request appends /0/0/0 and the suffix to the base URL. The local handler
        // answers it with 404, which surfaces as a "dialog" fragment whose message ends with that
        // URL.
        act.findViewById(R.id.bt_test).performClick();
        idle(1500);
        DialogFragment err = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(err);
        // The 404 reaches it as the connection's FileNotFoundException: the message ends with the URL.
        assertTrue(err.getArguments().getString("msg").endsWith("http://a.tile.openstreetmap.org/nothing/0/0/0/notiles"));
        err.dismiss();
        // While no test tile has loaded, the preview container stays GONE.
        assertEquals(android.view.View.GONE, act.findViewById(R.id.ll_mapview).getVisibility());

        // A real template (osm tiling z/x/y, .png): the test tile loads, the preview shows, Save saves.
        ((TextView) act.findViewById(R.id.et_base_url)).setText("http://a.tile.openstreetmap.org");
        ((TextView) act.findViewById(R.id.et_url_suffix)).setText(".png");
        // With a base URL and .png suffix the test tile loads and the preview becomes visible.
        // Menu item 1 then saves the layer and finishes the screen.
        act.findViewById(R.id.bt_test).performClick();
        idle(2000);
        assertEquals(android.view.View.VISIBLE, act.findViewById(R.id.ll_mapview).getVisibility());
        act.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(act.isFinishing());
        LayerManager.LayerRow row = null;
        for (LayerManager.LayerRow r : LayerManager.getInstance(app).queryLayers(null, null)) {
            if ("My OSM".equals(r.label)) row = r;
        }
        assertTrue(chooserUserLayers().contains("My OSM"));
        TileCacheInfo layer = LayerManager.getInstance(app).getInfo(app, row.rowId);
        // getTileUrl takes x, y and zoom, and builds base/zoom/x/y plus the suffix: (17, 9, 5)
        // gives .../5/17/9.png.
        assertEquals("http://a.tile.openstreetmap.org/5/17/9.png", layer.getTileUrl(17, 9, 5));
        assertTrue(mainMapDraws(row.rowId, com.miberen.stubs.TileServerStandIn.tileColor(5, 17, 9)));
    }

    @Test
    public void localTileFolderIsScannedPreviewedSavedAndDrawn() throws Exception {
        // A folder whose only content is a subfolder with no tiles.
        File empty = new File(app.getFilesDir(), "empty");
        new File(empty, "notes").mkdirs();
        File dir = new File(app.getFilesDir(), "Folder tiles");
        MapTestSupport.writeFolder(dir, 2, 3);
        // The one coloured tile is 5/17/9, the tile under the map centre that mainMapDraws uses.
        MapTestSupport.writeTile(new File(dir, "5/17/9.png"), 0xFF3366AA);

        NSAddLocalCacheLayerFragmentActivity act = Robolectric.buildActivity(NSAddLocalCacheLayerFragmentActivity.class)
                .setup().visible().get();
        // Browse starts FileBrowseActivity with the PICK_FOLDER action; the test answers it
        // directly with a folder URI.
        act.findViewById(R.id.bt_browse).performClick();
        Intent browse = shadowOf(act).getNextStartedActivity();
        assertEquals("de.miberen.tilemapview.util.PICK_FOLDER", browse.getAction());
        assertEquals(com.miberen.mapapp.util.FileBrowseActivity.class.getName(), browse.getComponent().getClassName());

        // The harmless mistake: a folder without tiles changes nothing, the preview stays off.
        shadowOf(act).receiveResult(browse, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(empty)));
        idle(500);
        // The empty folder leaves the Test button disabled.
        assertFalse(act.findViewById(R.id.bt_test).isEnabled());

        // The tile folder: zoom folders 2..5 and the .png tiles are found.
        shadowOf(act).receiveResult(browse, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(dir)));
        // Scanning the tile folder fills in zoom 2 to 5 and takes the layer name from the folder
        // name.
        idle(500);
        assertEquals("2", ((TextView) act.findViewById(R.id.et_min_zoom)).getText().toString());
        assertEquals("5", ((TextView) act.findViewById(R.id.et_max_zoom)).getText().toString());
        assertEquals("Folder tiles", ((TextView) act.findViewById(R.id.et_layer_name)).getText().toString());
        act.findViewById(R.id.bt_test).performClick();
        idle(300);
        assertEquals(android.view.View.VISIBLE, act.findViewById(R.id.ll_mapview).getVisibility());
        act.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(act.isFinishing());

        LayerManager.LayerRow row = null;
        for (LayerManager.LayerRow r : LayerManager.getInstance(app).queryLayers(null, null)) {
            if ("Folder tiles".equals(r.label)) row = r;
        }
        assertTrue(chooserUserLayers().contains("Folder tiles"));
        assertTrue(mainMapDraws(row.rowId, 0xFF3366AA));
        // The main map's cache item: a folder layer can't be cached.
        assertTrue(MapTestSupport.performMenuItem(map, 18));
        idle(100);
        assertEquals(app.getString(R.string.dlg_layer_not_cacheable), ((androidx.fragment.app.DialogFragment) map
                .getSupportFragmentManager().findFragmentByTag("dialog")).getArguments().getString("msg"));
    }

    @Test
    public void mapsforgeIndexFromTheHiddenServerFailsWithANotice() throws Exception {
        // The index's address is one of the code's hidden strings: the request can't be made, the
        // screen says so and opens no download page.
        BrowseMapsforgeMapsFagmentActivity act = Robolectric.buildActivity(BrowseMapsforgeMapsFagmentActivity.class)
                .setup().visible().get();
        // Waits up to 200 rounds for any toast. It must be the network-error text, no fragment may
        // have been added, and the mapsforge folder exists anyway.
        for (int i = 0; i < 200 && org.robolectric.shadows.ShadowToast.getLatestToast() == null; i++) {
            idle(25);
        }
        assertEquals("A network error occurred", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(act.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(BrowseMapsforgeMapsFagmentActivity.getMapsforgeDir(app).isDirectory());
    }

    /** The Add-WMS screen, bought as the user must, on page 1 after its Next loaded the stand-in's GetCapabilities. */
    private AddWMSLayerFragmentActivity wmsScreenOnPage1() throws Exception {
        // Registers the OGC handler on its host before the screen issues its GetCapabilities
        // request.
        com.miberen.stubs.StandInServer.start();
        com.miberen.stubs.StandInServer.register(com.miberen.stubs.OgcStandIn.HOST, new com.miberen.stubs.OgcStandIn());
        // The map the user has chosen (the page-2 map shows it), as the program's start stores it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id",
                LayerManager.getInstance(app).queryLayers(null, null).get(0).rowId).commit();
        // The screen asks for feature 8, which the one known shop item (pro, flags 257) doesn't hold.
        buyPro();
        assertTrue(Robolectric.buildActivity(AddWMSLayerFragmentActivity.class).setup().get().isFinishing());
        InAppBillingManager.ownedFlags |= 8; // the test's own call: an item holding feature 8 owned
        AddWMSLayerFragmentActivity act = Robolectric.buildActivity(AddWMSLayerFragmentActivity.class).setup().visible().get();
        assertFalse(act.isFinishing());
        android.widget.ViewFlipper pages = act.findViewById(R.id.viewflipper);
        // Page 0: the service URL; Next loads its GetCapabilities.
        ((TextView) act.findViewById(R.id.et_wms_url)).setText("http://geodata.example/wms");
        act.findViewById(R.id.bt_next).performClick();
        // Next loads the capabilities in the background; the loop waits up to 200 rounds for the
        // flipper to leave page 0.
        for (int i = 0; i < 200 && pages.getDisplayedChild() == 0; i++) idle(25);
        assertEquals(1, pages.getDisplayedChild());
        return act;
    }

    /** The saved layer's row, found by its label. */
    private LayerManager.LayerRow layerLabelled(String name) {
        // If several rows share the label, the last one wins; the assert fails when none matches.
        LayerManager.LayerRow row = null;
        for (LayerManager.LayerRow r : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (name.equals(r.label)) row = r;
        }
        assertNotNull(row);
        return row;
    }

    @Test
    public void wmsLayerFromCapabilitiesIsPickedSavedAndDrawn() throws Exception {
        AddWMSLayerFragmentActivity act = wmsScreenOnPage1();
        android.widget.ViewFlipper pages = act.findViewById(R.id.viewflipper);
        // The description and default format come from the capabilities answer.
        assertEquals("Maps of Sweden", ((TextView) act.findViewById(R.id.tv_wms_layer_desc)).getText().toString());
        android.widget.Spinner formats = act.findViewById(R.id.spinner_img_format);
        assertEquals("image/png", formats.getSelectedItem());
        // Page 1 -> 2: the layers; the first is picked.
        act.findViewById(R.id.bt_next).performClick();
        idle(500);
        assertEquals(2, pages.getDisplayedChild());
        ListView layers = act.findViewById(R.id.list_layers);
        assertTrue(layers.getAdapter().getCount() >= 3);
        // A finger takes the root layer off and picks "roads".
        tapRow(layers, 0);
        int roads = -1;
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (((CheckBox) layers.getChildAt(i).findViewById(R.id.checkbox)).getText().toString().startsWith("roads")) roads = i;
        }
        tapRow(layers, roads);
        // isItemChecked reads the ListView's choice state, so this checks what the taps changed,
        // not just the check boxes.
        assertTrue(layers.isItemChecked(roads) && !layers.isItemChecked(0));
        // Page 2 -> 3: name, cache, zooms; then Add saves the layer.
        act.findViewById(R.id.bt_next).performClick();
        idle(500);
        assertEquals(3, pages.getDisplayedChild());
        String name = ((TextView) act.findViewById(R.id.et_layer_name)).getText().toString();
        // On page 3, Next acts as Add: it saves the layer and finishes the screen.
        act.findViewById(R.id.bt_next).performClick();
        idle(200);
        assertTrue(act.isFinishing());
        LayerManager.LayerRow row = layerLabelled(name);
        // A WMS layer is an overlay (WmsTileSource): the chooser lists it among the tiled overlays.
        assertTrue(row.overlay && row.userDefined);
        assertEquals(1, LayerManager.getInstance(app).queryLayers(OverlayListAdapter.WHERE_CLAUSE + " AND label=?",
                new String[]{"1", "1", "1", name}).size());
        TileCacheInfo layer = LayerManager.getInstance(app).getInfo(app, row.rowId);
        // The tile URL is a GetMap request that names the layer by its Name, "roads".
        assertTrue(layer.getTileUrl(17, 9, 5).contains("REQUEST=GetMap"));
        assertTrue(name, name.startsWith("roads"));   // the layer tapped, not the root ("Sweden")
        // GetMap asks for the layer by its Name ("roads"), not its Title ("Road network").
        assertTrue(layer.getTileUrl(17, 9, 5), layer.getTileUrl(17, 9, 5).contains("LAYERS=roads"));
        // Rebuilt from its row, the saved layer draws the stand-in's GetMap tiles on the main map.
        assertTrue(mainMapDraws(row.rowId, com.miberen.stubs.WmsMapStandIn.colorAt(59.33, 18.06)));
    }

    @Test
    public void wmsLayerKeepsThePickedFormatAndSavesFromTheMenu() throws Exception {
        AddWMSLayerFragmentActivity act = wmsScreenOnPage1();
        android.widget.ViewFlipper pages = act.findViewById(R.id.viewflipper);
        // Page 1: the user picks JPEG instead of the default PNG; the pick is kept, not reset to the server default.
        android.widget.Spinner formats = act.findViewById(R.id.spinner_img_format);
        // Selection 1 is JPEG. The choice must survive pages 2 and 3 and end up in the saved URL
        // as FORMAT=image/jpeg.
        formats.setSelection(1);
        idle(100);
        assertEquals("image/jpeg", formats.getSelectedItem());
        act.findViewById(R.id.bt_next).performClick();
        idle(500);
        act.findViewById(R.id.bt_next).performClick();
        idle(500);
        assertEquals(3, pages.getDisplayedChild());
        // The last page's Save menu item saves the layer and closes the screen.
        String name = ((TextView) act.findViewById(R.id.et_layer_name)).getText().toString();
        // On the last page, menu item 1 is enabled and saves the layer directly.
        assertTrue(shadowOf(act).getOptionsMenu().findItem(1).isEnabled());
        shadowOf(act).clickMenuItem(1);
        idle(200);
        assertTrue(act.isFinishing());
        String url = LayerManager.getInstance(app).getInfo(app, layerLabelled(name).rowId).getTileUrl(17, 9, 5);
        assertTrue(url, url.contains("FORMAT=image/jpeg"));
    }

    @Test
    public void mbtilesFileIsReadPreviewedSavedAndDrawn() throws Exception {
        File mbtiles = new File(app.getFilesDir(), "stockholm.mbtiles");
        // An MBTiles file built by hand: both zoom bounds are 5 in the metadata, and four
        // identical green PNG tiles cover 5/17..18/9..10.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(mbtiles, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', '5'), ('maxzoom', '5')");
        android.graphics.Bitmap tile = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        tile.eraseColor(0xFF22AA44);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        tile.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Tiles 5/17..18/9..10 around Stockholm, in the file's TMS rows (31 - y).
        for (int x = 17; x <= 18; x++) {
            for (int y = 9; y <= 10; y++) {
                // TMS counts rows from the south, so at zoom 5 tile y 9 is stored as row 31 - 9 =
                // 22; the main map can only draw green if the reader flips rows back.
                db.execSQL("INSERT INTO tiles VALUES (5, ?, ?, ?)", new Object[]{x, 31 - y, png.toByteArray()});
            }
        }
        db.close();
        // The lc_tc_classes extra restricts the screen to this layer class.
        String[] classes = {MBTilesCacheInfo.class.getName()};

        // The harmless mistake: a file that the layer class doesn't read leaves Add disabled.
        File notes = new File(app.getFilesDir(), "notes.txt");
        notes.createNewFile();
        AddLocalRenderedMapActivity wrong = Robolectric.buildActivity(AddLocalRenderedMapActivity.class,
                new Intent().putExtra("fpath", notes.getAbsolutePath()).putExtra("lc_tc_classes", classes)).setup().visible().get();
        // With a file the class cannot read, the Menu.FIRST item (Add) stays disabled.
        assertFalse(shadowOf(wrong).getOptionsMenu().findItem(android.view.Menu.FIRST).isEnabled());

        // The MBTiles file: its zooms are read, the preview shows, Add saves the layer.
        AddLocalRenderedMapActivity act = Robolectric.buildActivity(AddLocalRenderedMapActivity.class,
                new Intent().putExtra("fpath", mbtiles.getAbsolutePath()).putExtra("lc_tc_classes", classes)).setup().visible().get();
        // The file is read in the background; the loop waits up to 200 rounds for the preview
        // group to show.
        for (int i = 0; i < 200 && act.findViewById(R.id.group_preview).getVisibility() != android.view.View.VISIBLE; i++) idle(25);
        assertEquals("Stockholm (MBTiles)", ((TextView) act.findViewById(R.id.et_label)).getText().toString());
        assertEquals("5", ((TextView) act.findViewById(R.id.et_min_zoom)).getText().toString());
        assertTrue(shadowOf(act).getOptionsMenu().findItem(android.view.Menu.FIRST).isEnabled());
        act.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        for (int i = 0; i < 200 && !act.isFinishing(); i++) idle(25);
        assertTrue(act.isFinishing());

        LayerManager.LayerRow row = null;
        for (LayerManager.LayerRow r : LayerManager.getInstance(app).queryLayers(null, null)) {
            if ("Stockholm (MBTiles)".equals(r.label)) row = r;
        }
        // The row keeps the path of the MBTiles file itself.
        assertEquals(mbtiles.getAbsolutePath(), row.vctrmapSrcFpath);
        assertTrue(chooserUserLayers().contains("Stockholm (MBTiles)"));
        // Green at the centre proves that tile 5/17/9 was read from the file and drawn.
        assertTrue(mainMapDraws(row.rowId, 0xFF22AA44));
    }
}
