package com.miberen.mapapp;

import static com.miberen.mapapp.MapTestSupport.drawUntil;
import static com.miberen.mapapp.MapTestSupport.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewStub;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main map screen opens with its toolbar, drawers, zoom controls, scale
 * bar and data fields, shows the saved layer's tiles (TopoWebb, from the stand-in tile server) at
 * the saved centre and zoom, its zoom controls change the tiles, and leaving it saves the zoom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainMapShowsTheSavedLayerAndZoomsWithItsControls() throws Exception {
        StandInServer.start();
        TileServerStandIn.register("maps8.example");
        // Stays -1 if no layer row has the TopoWebb class; if several rows match, the loop keeps
        // the last one.
        long topoWebbId = -1;
        for (LayerManager.LayerRow row : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (row.className.equals(TopoWebbTCInfo.class.getName())) {
                topoWebbId = row.rowId;
            }
        }
        // Stockholm at zoom 5 (tile 5/17/9) is the saved map position.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", topoWebbId)
                .putInt("map.lat", AGeoPoint.degreesToMicro(59.33)).putInt("map.lon", AGeoPoint.degreesToMicro(18.06))
                .putInt("map.zoom", 5).commit();

        // The screen binds the tracking service, as on a device.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // Maps the service component to this service's binder, so the activity's bindService call
        // connects to the instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));

        ActivityController<SwedenMapsActivity> controller = Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible();
        SwedenMapsActivity activity = controller.get();
        ScreenTileMapView map = activity.mapView;
        // The tile cache attaches asynchronously, so this polls up to 400 times with 25 ms real
        // sleeps, about 10 s, draining the main looper each round; the assertions below fail if
        // the cache never arrives.
        for (int i = 0; i < 400 && map.getTileCache() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Showing the map reads the service's state; it starts no location mode of its own.
        assertEquals(0, activity.service.getStateFlags());
        assertSame(activity.toolbar, activity.findViewById(R.id.toolbar));
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_drawer) instanceof NavigationDrawerFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map_legend) instanceof MapLegendFragment);
        assertTrue(activity.findViewById(R.id.datafields) instanceof ViewStub);
        assertTrue(map.getTileCache() instanceof TopoWebbTCInfo);
        assertEquals(5, map.getZoomLevel());

        // The centre pixel lies under the saved centre. Longitude 18.06 is (18.06 + 180) / 360 ≈
        // 0.55 of the way across, which matches column 17 of 32 at zoom 5, 35 of 64 at zoom 6 and
        // 8 of 16 at zoom 4.
        int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
        Bitmap bmp = drawUntil(map, cx, cy, TileServerStandIn.tileColor(5, 17, 9));
        assertTrue(near(bmp.getPixel(cx, cy), TileServerStandIn.tileColor(5, 17, 9)));
        // The map is ready: the scale bar (overlay 11) is on.
        assertTrue(activity.getLayers().isOverlayActive(11));

        // A single zoom-in click moves from 5 to 6 and also updates the zoom label's text.
        activity.findViewById(R.id.zoomIn).performClick();
        bmp = drawUntil(map, cx, cy, TileServerStandIn.tileColor(6, 35, 18));
        assertEquals(6, map.getZoomLevel());
        assertEquals("6", ((TextView) activity.findViewById(R.id.zoomLevel)).getText().toString());
        assertTrue(near(bmp.getPixel(cx, cy), TileServerStandIn.tileColor(6, 35, 18)));

        // Two zoom-out clicks go from 6 to 4, which shows that each click changes the zoom by
        // exactly one level.
        activity.findViewById(R.id.zoomOut).performClick();
        activity.findViewById(R.id.zoomOut).performClick();
        bmp = drawUntil(map, cx, cy, TileServerStandIn.tileColor(4, 8, 4));
        assertEquals(4, map.getZoomLevel());
        assertTrue(near(bmp.getPixel(cx, cy), TileServerStandIn.tileColor(4, 8, 4)));

        // Leaving the screen saves the map position for the next start.
        controller.pause();
        // The default of -1 makes a missing key fail the check instead of passing.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("map.zoom", -1));
    }
}
