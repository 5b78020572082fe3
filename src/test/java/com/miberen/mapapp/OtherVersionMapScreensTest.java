/*
 * Robolectric tests, run with native graphics so drawn pixels can be read back, that open the
 * location picker, compare-maps, cache-by-zoom and bulk-download progress screens and check what
 * they draw and what they store. solidLayer builds single-colour tile folders and registers them
 * with LayerManager, while the download tests look up the TopoWebb layer instead. savedMap writes
 * the preferences a screen falls back to when started without extras. The touch helpers build
 * MotionEvents by hand, and idleFor advances the paused main looper's clock. The download tests
 * must call downloadSetUp first: it starts StandInServer, sets the network and free space, and
 * binds LongRunningTaskService.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.lrt.LongRunningTaskService;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.view.InlineLabelAndValueView;
import com.miberen.mapapp.view.SegmentsSeekbar;
import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/** The other version's map screens on this version's engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionMapScreensTest {

    /**
     * Robolectric's application; its files and preferences are where each screen under test looks
     * for layers and saved map state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs StartTest's device set-up before every test, so each screen starts from the same
        // device state.
        StartTest.setUpDevice();
    }

    @After
    public void closeStores() {
        // BulkDownloadDatabase is reached through a static getInstance, so it is closed after each
        // test that may have opened it.
        BulkDownloadDatabase.close();
    }

    /** A user layer of one colour: tiles of zoom 0..4 in a folder. */
    private long solidLayer(String name, int color) throws Exception {
        // The folder is laid out as z/x/y.png; zoom z has 2^z by 2^z tiles, so levels 0..4 write
        // 1+4+16+64+256 = 341 tiles.
        File dir = new File(app.getFilesDir(), name);
        for (int z = 0; z <= 4; z++) {
            for (int x = 0; x < (1 << z); x++) {
                for (int y = 0; y < (1 << z); y++) {
                    MapTestSupport.writeTile(new File(dir, z + "/" + x + "/" + y + ".png"), color);
                }
            }
        }
        // Describes the folder to the engine: the ".png" suffix, zoom 0 to 4 and 256-pixel tiles,
        // matching what the loops above wrote.
        FileTileCacheInfo info = new FileTileCacheInfo();
        info.initialize(app, new TileCacheInfo.InitConfig(null, name, dir.getAbsolutePath(), ".png", 0, 4, 256,
                false, false), new MessageLog());
        // The returned row id is what the tests pass as a layer id in intents and preferences and
        // compare with getTileCache().id.
        return LayerManager.getInstance(app).insertTileCache(app, info, dir).rowId;
    }

    private long topoWebb() {
        // Both filters are null, so every layer row is scanned; the first row whose class is
        // TopoWebbTCInfo wins.
        for (LayerManager.LayerRow row : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (row.className.equals(TopoWebbTCInfo.class.getName())) {
                return row.rowId;
            }
        }
        // Fails the test at once when no such layer is registered, rather than returning an id no
        // screen could open.
        throw new AssertionError("no TopoWebb layer");
    }

    private void savedMap(long layerId, double lat, double lon, int zoom) {
        // Latitude and longitude are stored as integers by degreesToMicro. commit() writes
        // synchronously, so an activity built right afterwards already reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layerId)
                .putInt("map.lat", AGeoPoint.degreesToMicro(lat)).putInt("map.lon", AGeoPoint.degreesToMicro(lon))
                .putInt("map.zoom", zoom).commit();
    }

    /**
     * Down time and event time are both the current uptime, with no meta state; the event is
     * recycled once the view has handled it.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /**
     * The move to the midpoint gives the view an intermediate step, so it sees a real gesture and
     * not a jump from down straight to up.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Only the fake clock moves: tasks posted to the main looper with delays up to ms run, and no
     * real time passes.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Select a location: the given layer at the given centre; the button returns the centre the map was moved to. */
    @Test
    public void selectLocationReturnsTheMovedCentre() throws Exception {
        // A red layer, opened by id and centre; the centre must come back within 1e-6 degrees.
        long layer = solidLayer("red", Color.RED);
        Intent start = new Intent(app, SelectLocationFromMapActivity.class).putExtra("layerId", layer)
                .putExtra("init_center", new AGeoPoint(59.33, 18.06));
        SelectLocationFromMapActivity act = Robolectric.buildActivity(SelectLocationFromMapActivity.class, start)
                .setup().visible().get();
        TileMapView2 map = act.findViewById(R.id.mapview);
        // The map uses the layer named by the "layerId" extra and not the saved one.
        assertEquals(layer, map.getTileCache().id);
        assertEquals(59.33, map.getLatitude(), 1e-6);
        assertEquals(18.06, map.getLongitude(), 1e-6);

        // The finger moves 60 px left and 60 px down.
        drag(map, 100, 100, 40, 160); // the map follows the finger: the centre moves north-east
        act.findViewById(R.id.fab_select_location).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The result is read from the shadow, since finish() only records it; it must equal the
        // map's centre after the drag.
        AGeoPoint loc = shadowOf(act).getResultIntent().getParcelableExtra("location");
        assertEquals(map.getLatitude(), loc.getLatitude(), 1e-9);
        assertEquals(map.getLongitude(), loc.getLongitude(), 1e-9);
        assertTrue(loc.getLatitude() > 59.33);
        assertTrue(loc.getLongitude() > 18.06);

        // without extras: the saved layer and centre
        long other = solidLayer("blue", Color.BLUE);
        // The saved centre goes through degreesToMicro's integers, so the checks below allow 1e-5
        // degrees and not 1e-6.
        savedMap(other, 57.7, 11.97, 5);
        // No intent extras: the activity must fall back to map.layer.id and the saved centre.
        SelectLocationFromMapActivity act2 = Robolectric.buildActivity(SelectLocationFromMapActivity.class).setup().visible().get();
        TileMapView2 map2 = act2.findViewById(R.id.mapview);
        assertEquals(other, map2.getTileCache().id);
        assertEquals(57.7, map2.getLatitude(), 1e-5);
        assertEquals(11.97, map2.getLongitude(), 1e-5);
    }

    /** The layer list of the drawer's tab for map view id (0 base, 1 compare). */
    private GroupsTabFragment tab(CompareMapsActivity act, int mapViewId) throws InterruptedException {
        // The drawer hosts one GroupsTabFragment per map; each child of the tabs fragment is cast
        // to that type.
        CompareMapsSelectMapsTabsFragment tabs = (CompareMapsSelectMapsTabsFragment) act.getSupportFragmentManager()
                .findFragmentById(R.id.select_maps_fragment);
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            GroupsTabFragment g = (GroupsTabFragment) f;
            if (g.mapViewId == mapViewId) {
                // The tab's adapter is set after the tab appears, so the search waits for it
                // before returning the tab.
                MapCachingTest.waitFor(() -> g.adapter != null);
                return g;
            }
        }
        // Neither tab carries the requested mapViewId.
        throw new AssertionError("no tab " + mapViewId);
    }

    private static void choose(GroupsTabFragment tab, long layerId) {
        // findChildPosition gives the list position of the layer's row; the test requires it to be
        // above 0.
        int pos = tab.findChildPosition(layerId, new int[2]);
        assertTrue(pos > 0);
        // A null view is enough for the click listener, which is given the layer id as the row id.
        tab.listView.performItemClick(null, pos, layerId);
    }

    /** The user's slide of the opacity bar to the given percentage. */
    private static void slide(SeekBar bar, int percent) {
        // The touch point sits inside the bar's padding: with width 200 and 10 px padding on each
        // side, 30 percent gives 10 + 180 × 0.3 = 64.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    /**
     * Predicts the compare layer drawn over the base at the given opacity. The opacity is cut to
     * whole 1/255 steps before mixing: 30 percent gives 255 × 0.3 = 76.5, truncated to 76, so a =
     * 76/255. Red (200,0,0) under blue (0,0,200) then mixes to (140, 0, 60).
     */
    private static int blend(int base, int over, int percent) {
        float a = (int) (255f * .01f * percent) / 255f;
        return Color.rgb(Math.round(Color.red(base) * (1 - a) + Color.red(over) * a),
                Math.round(Color.green(base) * (1 - a) + Color.green(over) * a),
                Math.round(Color.blue(base) * (1 - a) + Color.blue(over) * a));
    }

    /** Compare maps: the layers chosen in the drawer's tabs show over one another as the slider sets. */
    @Test
    public void compareMapsShowsTheChosenLayersAsTheSliderSets() throws Exception {
        // Components of 200 rather than 255 leave room for the blend to land on colours the near()
        // check can tell apart.
        int red = Color.rgb(200, 0, 0);
        int blue = Color.rgb(0, 0, 200);
        long green = solidLayer("green", Color.rgb(0, 200, 0));
        long redLayer = solidLayer("red", red);
        long blueLayer = solidLayer("blue", blue);
        // Zoom 3 at 10,10 on the green layer; the first drawing must show green at the centre
        // before anything is chosen.
        savedMap(green, 10, 10, 3);
        CompareMapsActivity act = Robolectric.buildActivity(CompareMapsActivity.class).setup().visible().get();
        ScreenTileMapView map = act.mapView;
        int cx = map.getWidth() / 2;
        int cy = map.getHeight() / 2;
        // drawUntil redraws until the pixel shows the colour, since the tiles load asynchronously.
        Bitmap bmp = MapTestSupport.drawUntil(map, cx, cy, Color.rgb(0, 200, 0));
        assertTrue(MapTestSupport.near(bmp.getPixel(cx, cy), Color.rgb(0, 200, 0)));

        // the checked mistake: the slider moved before a compare map is chosen changes no label
        SeekBar bar = act.findViewById(R.id.sb_opacity);
        TextView baseLabel = act.findViewById(R.id.tv_layer_base);
        TextView compareLabel = act.findViewById(R.id.tv_layer_compare);
        slide(bar, 30);
        // The progress comes from the touch position, so it may differ from 30 by rounding; the
        // check allows 1.
        int first = bar.getProgress();
        assertEquals(30, first, 1);
        // No compare map is chosen yet, so the compare label keeps full opacity and its prompt
        // text.
        assertEquals(1f, compareLabel.getAlpha(), 0f);
        assertEquals(act.getString(R.string.select_compare_map), compareLabel.getText().toString());

        // base map: tab 0 of the drawer, opened from the base label
        baseLabel.performClick();
        choose(tab(act, 0), redLayer);
        assertEquals("red", baseLabel.getText().toString());
        // compare map: tab 1; it shows at the opacity the slider already set
        compareLabel.performClick();
        choose(tab(act, 1), blueLayer);
        assertEquals("blue", compareLabel.getText().toString());
        // The compare layer must appear at the progress already set, not at a default opacity.
        int mixed = blend(red, blue, first);
        bmp = MapTestSupport.drawUntil(map, cx, cy, mixed);
        assertTrue(MapTestSupport.near(bmp.getPixel(cx, cy), mixed));

        slide(bar, 80);
        int second = bar.getProgress();
        // After the second slide the labels fade against each other: the compare label at
        // progress/100 and the base label at 1 - progress/100.
        assertEquals(second / 100f, compareLabel.getAlpha(), 1e-6f);
        assertEquals(1 - second / 100f, baseLabel.getAlpha(), 1e-6f);
        mixed = blend(red, blue, second);
        bmp = MapTestSupport.drawUntil(map, cx, cy, mixed);
        assertTrue(MapTestSupport.near(bmp.getPixel(cx, cy), mixed));
    }

    private CacheMapSpecifyZoomActivity cacheScreen(long layer, BBox box, int zoom) {
        // The screen reads the layer id, start zoom, box (as its serial string) and a base scale
        // of 1 from these extras.
        Intent start = new Intent(app, CacheMapSpecifyZoomActivity.class).putExtra("tcId", layer)
                .putExtra("zoomStart", zoom).putExtra("bboxString", box.toSerialString()).putExtra("baseScale", 1f);
        return Robolectric.buildActivity(CacheMapSpecifyZoomActivity.class, start).setup().visible().get();
    }

    /** The animated map of the cache screen moves to the box's centre and zooms to the end level. */
    @Test
    public void animatedMapMovesToTheAreaAndZoom() throws Exception {
        long layer = solidLayer("red", Color.RED);
        // A box spanning latitude 40 to 50 and longitude 0 to 20.
        BBox box = new BBox(50.0, 20.0, 40.0, 0.0);
        CacheMapSpecifyZoomActivity act = cacheScreen(layer, box, 2);
        // The animated map lives in the fragment tagged "map_frag".
        AnimatedMapViewFragment frag = (AnimatedMapViewFragment) act.getSupportFragmentManager().findFragmentByTag("map_frag");
        ScreenTileMapView map = frag.mapView;
        // its start: the box's centre, zooming from level 1 to 3 over 1.5 s
        idleFor(1600);
        assertEquals(3, map.getZoomLevel());
        AGeoPoint centre = box.getCenter(null);
        // The centre must equal the box's computed centre exactly, within 1e-9.
        assertEquals(centre.getLatitude(), map.getLatitude(), 1e-9);
        assertEquals(centre.getLongitude(), map.getLongitude(), 1e-9);
        assertEquals(act.getString(R.string.zoom_levels),
                ((TextView) frag.getView().findViewById(R.id.tvLabel)).getText().toString());
        // the box is highlighted: the mask darkens the map outside it
        Bitmap bmp = MapTestSupport.drawUntil(map, 2, 2, Color.rgb(153, 0, 0));
        assertTrue(MapTestSupport.near(bmp.getPixel(2, 2), Color.rgb(153, 0, 0)));
    }

    /** The bulk download progress screen: its grid fills the view at any size, and its run ends with the view. */
    @Test
    public void bulkDownloadProgressFillsItsViewAndStopsWithIt() throws Exception {
        // a range given before the view has a size: the cells still fill it once sized
        BulkDownloadProgressView grid = new BulkDownloadProgressView(app, null);
        // The range is handed to the view while it still has no size; the test checks that the
        // cells are laid out later anyway.
        grid.onRangeComputed(1, 0, 0, 2, 2);
        grid.onTileExists(1, 1, 1);
        MapTestSupport.layout(grid, 100, 100);
        // At 100 by 100 the pixel (75,75) lies in the lower-right quarter, which must show the
        // green colour of an existing tile.
        assertTrue(MapTestSupport.near(app.getColor(R.color.jk_bg_green), MapTestSupport.draw(grid).getPixel(75, 75)));

        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        BulkDownloadProgressFragment frag = new BulkDownloadProgressFragment();
        // commitNow adds the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
        BulkDownloadProgressView view = frag.getView().findViewById(R.id.bulkdownloadprogressview);
        // The view is given a size by hand because the host activity was never made visible.
        MapTestSupport.layout(view, 100, 100);
        // the simulated run starts a second later and colours the cells
        idleFor(1000);
        // The colouring happens off the main thread, so the test polls in real time: up to 100
        // rounds of 20 ms.
        for (int i = 0; i < 100 && MapTestSupport.draw(view).getPixel(50, 50) == Color.WHITE; i++) {
            Thread.sleep(20);
        }
        assertNotEquals(Color.WHITE, MapTestSupport.draw(view).getPixel(50, 50));
        // the view is gone: its run stops, and the grid no longer changes
        host.getSupportFragmentManager().beginTransaction().remove(frag).commitNow();
        // Gives a step already under way time to finish before the reference bitmap is taken.
        Thread.sleep(50);
        Bitmap before = MapTestSupport.draw(view);
        Thread.sleep(200);
        // Two drawings 200 ms apart must match pixel for pixel once the fragment is removed.
        assertTrue(before.sameAs(MapTestSupport.draw(view)));
    }

    /**
     * A small box, 0.01 degrees of latitude by 0.02 of longitude, shared by both download tests.
     */
    private final BBox box = new BBox(59.335, 18.07, 59.325, 18.05);

    /** The stand-in tile server, the given network, free space and the task service; gives TopoWebb's id. */
    private long downloadSetUp(int networkType) throws Exception {
        // Tile requests of the TopoWebb layer go to the host registered here on the server started
        // by StandInServer.
        StandInServer.start();
        TileServerStandIn.register("maps8.example");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is connected and of the given type, so the screen sees Wi-Fi or
        // mobile as the test needs.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        // Reports free blocks for the cache root, so the screen's free-space check passes.
        ShadowStatFs.registerStats(AppHelper.getCacheRootDir(app), 1000000, 500000, 500000);
        LongRunningTaskService lrt = Robolectric.buildService(LongRunningTaskService.class).create().get();
        Intent bind = new Intent(app, LongRunningTaskService.class);
        // Maps the service intent to this service's binder, so the screen's bindService reaches
        // the created LongRunningTaskService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), lrt.onBind(bind));
        return topoWebb();
    }

    /**
     * Gives the x of a value's segment centre. Segments are square, as wide as the smaller of the
     * height and width/range, and centred as a row. Example: width 300, height 40, levels 12..17
     * give range 6 and segments of 40; the row starts at (300 - 240)/2 = 30, so level 14 sits at
     * 30 + 20 + 2 × 40 = 130.
     */
    private static float segmentX(SegmentsSeekbar bar, int value) {
        int range = bar.getMaxValue() - bar.getMinValue() + 1;
        float seg = Math.min(bar.getHeight(), bar.getWidth() / (float) range);
        return (bar.getWidth() - range * seg) / 2f + seg / 2f + (value - bar.getMinValue()) * seg;
    }

    private static String valueText(CacheMapSpecifyZoomActivity act, int id) {
        // The value part of an InlineLabelAndValueView, as text.
        return ((InlineLabelAndValueView) act.findViewById(id)).getValueText().toString();
    }

    /** Cache by zoom levels: the seekbar picks the end level, the tiles are counted and downloaded into the cache. */
    @Test
    public void cacheByZoomLevelsCountsAndDownloadsTheTiles() throws Exception {
        File root = AppHelper.getCacheRootDir(app);
        long layerId = downloadSetUp(ConnectivityManager.TYPE_WIFI);
        CacheMapSpecifyZoomActivity act = cacheScreen(layerId, box, 12);
        // The layer's info supplies the maximum zoom for the seekbar and the tile file names
        // checked at the end.
        TileCacheInfo layer = LayerManager.getInstance(app).getInfo(app, layerId);
        TileCoverageCalculator tcc = new TileCoverageCalculator();
        // The screen opened at level 12 first counts levels 12 and 13; "%,d" adds the same digit
        // grouping as the label.
        String upTo13 = String.format("%,d", tcc.countTiles(box, 12, 13, 256));
        // The count is computed asynchronously, so the test waits for the label to match.
        MapCachingTest.waitFor(() -> valueText(act, R.id.lav_tilecount).equals(upTo13));
        // Wi-Fi is connected, so the network row must not show the "not available" text.
        assertNotEquals(act.getString(R.string.network_not_available_long), valueText(act, R.id.lav_network));

        // the user touches level 14 on the segments seekbar
        SegmentsSeekbar bar = act.findViewById(R.id.seekbar);
        assertEquals(12, bar.getMinValue());
        assertEquals(layer.getMaxZoomLevel(), bar.getMaxValue());
        // A down and an up on the segment of level 14 set the high end.
        touch(bar, MotionEvent.ACTION_DOWN, segmentX(bar, 14), bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, segmentX(bar, 14), bar.getHeight() / 2f);
        assertEquals(14, bar.getValueHigh());
        long expected = tcc.countTiles(box, 12, 14, 256);
        MapCachingTest.waitFor(() -> valueText(act, R.id.lav_tilecount).equals(String.format("%,d", expected)));
        assertEquals("Cache the tiles of the box from zoom level 12 to 14.",
                ((TextView) act.findViewById(R.id.blk_desc)).getText().toString());
        assertTrue(act.findViewById(R.id.bt_action).isEnabled());

        // download: the caching task stores the stand-in server's tiles of levels 12..14
        act.findViewById(R.id.bt_action).performClick();
        // The action starts the download and closes the screen.
        assertTrue(act.isFinishing());
        BulkDownloadDatabase db = BulkDownloadDatabase.getInstance(app);
        // The download row is written asynchronously; the test waits until the query returns a
        // list.
        MapCachingTest.waitFor(() -> db.queryIds(null, null) != null);
        BulkDownloadDatabase.BulkDownloadInfo info = db.getById(db.queryIds(null, null).get(0));
        assertEquals(12, info.fromZoom);
        assertEquals(14, info.toZoom);
        long[] stored = new long[1];
        // Visits every tile of levels 12 to 14 in the box and counts those whose file in the cache
        // root is non-empty. File.length() gives 0 for a missing file, so missing tiles are not
        // counted.
        tcc.forEachTile(box, 12, 14, 256, new TileCoverageCalculator.TileCounter() {
            @Override
            public void onTile(long x, long y, int z) {
                if (new File(root, layer.getTileFileName((int) x, (int) y, z)).length() > 0) {
                    stored[0]++;
                }
            }
        });
        // Every tile counted for 12..14 must have been stored.
        assertEquals(expected, stored[0]);
    }

    /** Cache by zoom levels, the checked case: on a mobile network the download asks first; "continue" starts it. */
    @Test
    public void mobileNetworkAsksBeforeTheDownload() throws Exception {
        // Same screen as above, but the network is mobile.
        CacheMapSpecifyZoomActivity act = cacheScreen(downloadSetUp(ConnectivityManager.TYPE_MOBILE), box, 12);
        // Waits until the count has enabled the action button.
        MapCachingTest.waitFor(() -> act.findViewById(R.id.bt_action).isEnabled());
        act.findViewById(R.id.bt_action).performClick();
        // The dialog is shown through a fragment transaction, so the looper runs before the dialog
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen stays open while the question is on screen.
        assertFalse(act.isFinishing());
        AlertOptionsDialog dlg = (AlertOptionsDialog) act.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(act.getString(R.string.dlg_bulkdownload_no_wifi_msg), dlg.getArguments().getString("msg"));
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the download, and its handlers run on the next idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        BulkDownloadDatabase db = BulkDownloadDatabase.getInstance(app);
        MapCachingTest.waitFor(() -> db.queryIds(null, null) != null);
        // The seekbar was not touched, so the download ends at level 13, one above the start level
        // 12.
        assertEquals(13, db.getById(db.queryIds(null, null).get(0)).toZoom);
    }

    /** Compare maps keeps its maps when it is recreated (its saved map state and layer ids). */
    @Test
    public void compareMapsKeepsItsMapsWhenRecreated() throws Exception {
        // A red base layer and a blue compare layer.
        long redLayer = solidLayer("red", Color.RED);
        long blueLayer = solidLayer("blue", Color.BLUE);
        // The base layer and the centre 10, 20 come from the saved preferences.
        savedMap(redLayer, 10, 20, 3);
        org.robolectric.android.controller.ActivityController<CompareMapsActivity> ctl =
                Robolectric.buildActivity(CompareMapsActivity.class).setup().visible();
        ((TextView) ctl.get().findViewById(R.id.tv_layer_compare)).performClick();
        choose(tab(ctl.get(), 1), blueLayer);
        // recreate() runs the save-state and restore cycle; the new instance must bring back both
        // layers, the centre and the compare label.
        CompareMapsActivity act = ctl.recreate().get();
        assertEquals(redLayer, act.mapView.getTileCache().id);
        assertEquals(blueLayer, act.mapView.getTiledOverlayTileCache().id);
        assertEquals(10, act.mapView.getLatitude(), 1e-6);
        assertEquals(20, act.mapView.getLongitude(), 1e-6);
        assertEquals("blue", ((TextView) act.findViewById(R.id.tv_layer_compare)).getText().toString());
    }
}
