/*
 * Drives the Swedish edition's map screen under Robolectric to check its layer picker and one
 * online layer, then prepares three layers directly to check how each reports a tile-server list
 * it cannot get. Layer preparation and tile lookups finish off the test thread and post back to
 * the main looper, so both tests poll by idling the looper and sleeping in short steps. The first
 * test starts StandInServer and registers the TopoWebb host before the activity exists, and binds
 * TrackingService before the activity is built. Every prepare() callback is appended to one
 * thread-safe list, which the second test compares as a whole.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;

import androidx.fragment.app.Fragment;

import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Swedish layers and the Bing and Google layers are in the map's layer
 * list, and TopoWebb's tiles come from the stand-in tile server. The app's own tile-server list
 * has a hidden address, so the layers take their built-in fallbacks, where they have one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwedishLayersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One entry per prepare() callback, in arrival order: null for success, the status for an
     * error. It is copy-on-write because callbacks may add entries from another thread while the
     * test thread reads its size.
     */
    private final List<TileCacheInfo.Listener.Status> states = new CopyOnWriteArrayList<>();

    /**
     * One listener serves every layer in the second test, so the order of entries follows the
     * order in which the layers finish, not the order in which they were prepared.
     */
    private final TileCacheInfo.Listener listener = new TileCacheInfo.Listener() {
        @Override
        public void onPrepared(TileCacheInfo source, String msg) {
            // Recording success as null lets a whole run be compared with a single equals on a
            // list of statuses.
            states.add(null);
        }

        @Override
        public void onPrepareError(TileCacheInfo source, TileCacheInfo.Listener.Status status, String msg) {
            states.add(status);
        }
    };

    /**
     * Polls up to 400 rounds of 25 ms, about 10 s, idling the main looper each round so posted
     * callbacks run. It returns quietly on timeout and leaves the failure to the assertion that
     * follows.
     */
    private void awaitStates(int count) throws InterruptedException {
        for (int i = 0; i < 400 && states.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Collects the class name of every child in one group of the picker's adapter. Each child is
     * cast to LayerManager.LayerRow, so the cast throws if the group holds anything else.
     */
    private static List<String> classNames(ExpandableListAdapter adapter, int group) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            names.add(((LayerManager.LayerRow) adapter.getChild(group, i)).className);
        }
        return names;
    }

    @Test
    public void swedishLayersAreListedAndTopoWebbTakesItsTilesFromTheStandIn() throws Exception {
        StandInServer.start();
        // maps8.example is the host the TopoWebb layer falls back to; registering it lets
        // StandInServer answer that layer's tile requests.
        TileServerStandIn.register("maps8.example");
        // The service is created directly and its binder handed to the shadow application, so the
        // activity's bindService for TrackingService connects to this instance.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
        // setup() runs create, start and resume; visible() attaches the window so the menu and the
        // picker dialog can be shown.
        SwedenMapsActivity activity = Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible().get();

        // Menu item 1, "choose map": the Swedish edition's picker puts the Swedish layers in a group of their own.
        shadowOf(activity).clickMenuItem(1);
        // Idling commits the fragment transaction that shows the picker, so the lookup by the tag
        // layerToggle finds it.
        shadowOf(Looper.getMainLooper()).idle();
        LayerGroupsActivity dialog = (LayerGroupsActivity) activity.getSupportFragmentManager().findFragmentByTag("layerToggle");
        // Of the dialog's child fragments the last TopoLayerGroupsFragment found is kept; if there
        // is none, tab stays null and the loop below throws.
        LayerGroupsActivity.TopoLayerGroupsFragment tab = null;
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (f instanceof LayerGroupsActivity.TopoLayerGroupsFragment) {
                tab = (LayerGroupsActivity.TopoLayerGroupsFragment) f;
            }
        }
        // The tab fills its adapter after it is shown; waits up to about 10 s for it.
        for (int i = 0; i < 400 && tab.adapter == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        ExpandableListAdapter adapter = tab.adapter;
        // Group 0 is the Swedish group and must hold exactly these two layers in this order; group
        // 1 only has to contain the five Bing and Google layers, other layers may sit beside them.
        assertEquals(app.getString(R.string.layergroup_sweden), adapter.getGroup(0));
        assertEquals(List.of(ScandinaviaTopoTCInfo.class.getName(), TopoWebbTCInfo.class.getName()), classNames(adapter, 0));
        assertTrue(classNames(adapter, 1).containsAll(List.of(
                AtlBingTileCacheInfo.BRoadTC.class.getName(), AtlBingTileCacheInfo.BAerialTC.class.getName(),
                AtlGoogleTileCacheInfo.GRoadTC.class.getName(), AtlGoogleTileCacheInfo.GTerrTC.class.getName(),
                AtlGoogleTileCacheInfo.GSatTC.class.getName())));

        // Tapping TopoWebb makes it the map. Its tile-server list can't be had, so it takes its
        // fallback server, here the stand-in.
        assertTrue(tab.onChildClick(tab.listView, null, 0, 1, 1));
        TileCacheInfo layer = null;
        // Waits until the map's layer is a TopoWebbTCInfo that gives a URL for x 17, y 9 at zoom
        // 5, a tile inside the layer's area; a null URL means the layer has not finished
        // preparing.
        for (int i = 0; i < 400 && (layer == null || layer.getTileUrl(17, 9, 5) == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            layer = activity.getMapView().getTileCache();
            // Any other layer still on the map counts as not ready, so the loop keeps waiting
            // until the switch to TopoWebb lands.
            layer = layer instanceof TopoWebbTCInfo ? layer : null;
        }
        // Arguments are x, y, zoom and the path is zoom/x/y: getRemoteUrl(17, 9, 5) ends in
        // topowebb/5/17/9 on the fallback host.
        assertEquals("http://maps8.example/cgi-bin/tapp/tilecache.py/1.0.0/topowebb/5/17/9", layer.getRemoteUrl(17, 9, 5));
        // Outside Sweden the layer gives no URL (the placeholder tile is drawn there).
        assertNull(layer.getTileUrl(0, 0, 5));
    }

    @Test
    public void layersWithoutAReachableOrVisibleUrlGiveNoTiles() throws Exception {
        // Scandinavia Topo's fallback URL is a hidden literal that is not decoded: no fallback.
        ScandinaviaTopoTCInfo scandinavia = new ScandinaviaTopoTCInfo();
        // Bing's and Google's tile servers come only from the app's tile-server list.
        AtlBingTileCacheInfo bing = new AtlBingTileCacheInfo.BAerialTC();
        AtlGoogleTileCacheInfo google = new AtlGoogleTileCacheInfo.GSatTC();
        // The return value is asserted true; the outcome arrives later through the listener.
        assertTrue(scandinavia.prepare(app, listener));
        // Waiting for the first callback before preparing the other two makes Scandinavia Topo's
        // status the first entry, whatever order the rest finish in.
        awaitStates(1);
        assertTrue(bing.prepare(app, listener));
        assertTrue(google.prepare(app, listener));
        // Expected: ERR_NO_NETWORK_RETRY from Scandinavia Topo, then ERR_UNKNOWN from each of Bing
        // and Google; the last two are the same status, so their order does not matter.
        awaitStates(3);
        assertEquals(List.of(TileCacheInfo.Listener.Status.ERR_NO_NETWORK_RETRY,
                TileCacheInfo.Listener.Status.ERR_UNKNOWN, TileCacheInfo.Listener.Status.ERR_UNKNOWN), states);
        // A layer whose preparation failed gives no tile URL, even for a tile inside its area.
        assertNull(scandinavia.getTileUrl(17, 9, 5));
        assertNull(bing.getTileUrl(17, 9, 5));
    }
}
