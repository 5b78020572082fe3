/*
 * Exercises the app's SQLite-backed stores through their singletons: WayPointStore, TrackDatabase,
 * RouteStore, LayerManager with BulkDownloadDatabase, and SearchManager's offline lookup in the
 * cities asset. Each test inserts through the store's API, reads back, exports JSON where the
 * store offers it and deletes, checking the row counts at each step. Singletons outlive a test, so
 * closeStores closes each one after every test. It also clears LayerManager's private static
 * "instance" by reflection, so the next test reopens its database in a fresh Robolectric
 * application.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.search.SearchResult;

import de.miberen.tilemapview.tcs.CustomTileCacheInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** The stores create their databases and do what their callers ask; JSON export; the cities asset. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeStores() throws Exception {
        WayPointStore.close();
        TrackDatabase.close();
        RouteStore.close();
        BulkDownloadDatabase.close();
        SearchManager.clearCache();
        // LayerManager has no close(): drop the singleton so the next test opens its own database.
        Field f = LayerManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The field is static, so the target object passed is null.
        f.set(null, null);
    }

    @Test
    public void waypointsFoldersAndJson() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        // The folder is a row in the same store, and insert returns its id for use as a parent.
        long folderId = store.insert(WayPointStore.createFolder(app, "Trips"));
        // The constructor's last argument is what getZoomLevel returns, as the check on the pier
        // (12) shows.
        WayPoint kiosk = new WayPoint("Kiosk", 59.3293, 18.0686, 1000L, 14);
        kiosk.parentId = folderId;
        store.insert(kiosk);
        WayPoint pier = new WayPoint("Pier", 57.7089, 11.9746, 2000L, 12);
        store.insert(pier);
        // Three rows: the folder and the two points.
        assertEquals(3, store.count());
        assertEquals(Arrays.asList("Kiosk"), names(store.getByParentId(folderId)));

        pier.setName("Old pier");
        // updatePoint finds the row by the id that insert gave pier.
        store.updatePoint(pier);
        WayPoint back = store.getById(pier.getId());
        assertEquals("Old pier", back.getName());
        assertEquals(12, back.getZoomLevel());

        // toJson nests the name under "info" and parent_id under "data".
        JSONObject json = store.toJson(kiosk.getId());
        assertEquals("Kiosk", json.getJSONObject("info").getString("name"));
        assertEquals(folderId, json.getJSONObject("data").getLong("parent_id"));

        // deleting the folder takes its point along
        store.deleteByIds(new long[]{folderId});
        assertEquals(1, store.count());
    }

    @Test
    public void recordedTrackSavedLoadedExported() throws Exception {
        TrackDatabase db = TrackDatabase.getInstance(app);
        // Three fixes 0.001 degrees apart in latitude, with times 0, 1000 and 2000 ms.
        for (int i = 0; i < 3; i++) {
            Location loc = new Location("gps");
            loc.setLatitude(59.33 + i * 0.001);
            loc.setLongitude(18.07);
            loc.setTime(1000L * i);
            db.addTrackPoint(loc, 1.5f, 0f);
        }
        // saveRecording turns the points added so far into one track carrying this Poi's name and
        // category, and returns its id.
        long id = db.saveRecording(new Poi("Morning walk", "hiking", "around the lake"));
        Poi track = db.getTrack(id);
        assertEquals("Morning walk", track.name);
        assertEquals("hiking", track.category);
        assertEquals(3, db.loadTrack(id).getPointCount());

        long folder = db.createFolder(app, "2026");
        track.parentId = folder;
        db.updateParentIds(new ArrayList<>(Arrays.asList(track)));
        assertEquals(folder, db.getTrack(id).parentId);
        // The count is 2 because the folder is counted along with the track.
        assertEquals(2, db.countTracks());

        JSONObject json = db.exportTrackJson(id);
        assertEquals("Morning walk", json.getJSONObject("info").getString("name"));
        // latlons has one entry per recorded point: 3.
        assertEquals(3, json.getJSONObject("data").getJSONObject("geopoints").getJSONArray("latlons").length());

        db.deleteTrack(id);
        assertNull(db.getTrack(id));
        // After the delete, only the folder is left.
        assertEquals(1, db.countTracks());
    }

    @Test
    public void routesWithInstructionsFoldersCopiesAndLoader() throws Exception {
        RouteStore store = RouteStore.getInstance(app);
        ArrayList<AGeoPoint> points = new ArrayList<>(Arrays.asList(new AGeoPoint(59.33, 18.07), new AGeoPoint(59.86, 17.64)));
        // A drawn route is stored from its points alone, with no instructions.
        long drawn = store.insertPoints(new WayPoint("Uppsala tour"), points);

        Route.RouteInstruction turn = new Route.RouteInstruction();
        turn.text = "Turn left";
        turn.turnType = -2;
        turn.duration = 60000;
        turn.distance = 500;
        turn.pointIndices = new int[]{0, 1};
        Route routed = new Route(null, "car", points, points, new ArrayList<>(Arrays.asList(turn)), null, 10, 20);
        long calculated = store.insertRouteWithDetails(new WayPoint("Routed"), routed);
        // The instruction's point indices, turn type and duration are read back unchanged.
        Route.RouteInstruction back = store.getInstructions(calculated).get(0);
        assertArrayEquals(new int[]{0, 1}, back.pointIndices);
        assertEquals(-2, back.turnType);
        assertEquals(60000, back.duration);
        WayPoint info = store.getRoute(calculated);
        // favorite and hidden are read back from the store; the test never sets them.
        assertTrue(info.favorite && info.hidden); // has a contour and instructions

        store.addFolder(app, "Trips");
        // itemType "1" picks folder rows, and get(0) relies on "Trips" being the only one.
        WayPoint folder = store.queryRoutes("itemType=?", new String[]{"1"}, null, null).get(0);
        WayPoint tour = store.getRoute(drawn);
        tour.parentId = folder.key;
        store.updateParentIds(new ArrayList<>(Arrays.asList(tour)));
        assertEquals(folder.key, store.getRoute(drawn).parentId);

        // With true, the copy gets the "(Reversed)" suffix and its first point is the original's
        // last point, latitude 59.86.
        long copy = store.copyRoute(drawn, true);
        assertEquals("Uppsala tour (Reversed)", store.getRoute(copy).name);
        assertEquals(59.86, store.getPoints(copy).get(0).getLatitude(), 1e-9);
        // Four rows: the drawn route, the calculated route, the folder and the copy.
        assertEquals(4, store.countRoutes());

        Bundle args = new Bundle();
        args.putString("wc", "itemType=?");
        args.putStringArray("wa", new String[]{"0"});
        // The "wc" and "wa" arguments hand RouteLoader itemType "0", which matches the three
        // routes but not the folder.
        assertEquals(3, ((ArrayList<?>) new RouteLoader(app, args).loadInBackground()).size());

        JSONObject json = store.toJson(calculated);
        assertEquals("Routed", json.getJSONObject("info").getString("name"));
        assertEquals("Turn left", json.getJSONObject("data").getJSONArray("instructions").getJSONObject(0).getString("txt"));

        // Deleting the drawn route and its copy leaves the calculated route and the folder.
        store.deleteRoutes(new long[]{drawn, copy});
        assertEquals(2, store.countRoutes());
    }

    @Test
    public void tileServerLayerAndBulkDownloads() throws Exception {
        LayerManager layers = LayerManager.getInstance(app);
        CustomTileCacheInfo server = new CustomTileCacheInfo();
        server.initialize(app, new CustomTileCacheInfo.CacheInfoParams("osm", "http://a.tile.openstreetmap.org/", ".png",
                "My OSM", "my_osm", ".png", null, 0, 18, 256, true, false), new MessageLog());
        LayerManager.LayerRow row = layers.insertTileserverLayer(app, server, true, new BBox(70, 25, 55, 10), false);
        TileCacheInfo info = layers.getInfo(app, row.rowId);
        assertEquals("My OSM", info.getTitle(app));
        // The tile URL is the base address plus zoom/x/y and the extension. getTileUrl(17, 9, 5)
        // gives zoom 5, x 17, y 9, so ".../5/17/9.png".
        assertEquals("http://a.tile.openstreetmap.org/5/17/9.png", info.getTileUrl(17, 9, 5));

        BulkDownloadDatabase downloads = BulkDownloadDatabase.getInstance(app);
        long sweden = downloads.insertBboxDownload(app, "Sweden", null, info, new BBox(70, 25, 55, 10), 5, 8, 1f, 100, 90, 10, 0, 4096);
        long track = downloads.insertDownload(app, "Walk", info, new BBox(60, 19, 59, 17), "track_min", 4L, 5, 10, 1f, 50, 20, 0, 1, 2048);
        // the Sweden download covers the walk's box in the same cache, not the other way round
        assertArrayEquals(new long[]{sweden}, downloads.findSimilarIds(track));
        // When nothing matches, findSimilarIds returns null rather than an empty array.
        assertNull(downloads.findSimilarIds(sweden));
        // The download's cache resolves back to the layer row inserted above.
        assertEquals(row.rowId, downloads.getCacheInfo(app, downloads.getById(track)).id);

        downloads.delete(sweden);
        assertNull(downloads.getById(sweden));
        layers.deleteLayer(row.rowId);
        // After deleteLayer, findLayerRow returns null for the old row id.
        assertNull(layers.findLayerRow(row.rowId));
    }

    @Test
    public void offlineSearchFindsTownsOfTheCitiesAsset() {
        // Setting no active network makes the device look offline to this test.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ArrayList<SearchResult> found = new SearchManager(app, true).search(app, "upp", null);
        // The prefix "upp" matches exactly one town in the asset.
        assertEquals(1, found.size());
        assertEquals("Uppsala", found.get(0).getAddress());
        // The latitude is compared within 1e-4 degrees.
        assertEquals(59.8586, found.get(0).getLocation().getLatitude(), 1e-4);
    }

    /**
     * Returns the waypoints' names in list order.
     */
    private static ArrayList<String> names(ArrayList<WayPoint> points) {
        ArrayList<String> names = new ArrayList<>();
        for (WayPoint wp : points) {
            names.add(wp.getName());
        }
        return names;
    }
}
