package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Jobs 1-8 of issue 8 ("Main map screen"), each run as a user runs it on SwedenMapsActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMapJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private long topoWebbId = -1;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        TileServerStandIn.register("maps8.example");
        for (LayerManager.LayerRow row : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (row.className.equals(TopoWebbTCInfo.class.getName())) {
                topoWebbId = row.rowId;
            }
        }
        // Stockholm at zoom 10 on TopoWebb is the saved map position.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", topoWebbId)
                .putInt("map.lat", AGeoPoint.degreesToMicro(59.33)).putInt("map.lon", AGeoPoint.degreesToMicro(18.06))
                .putInt("map.zoom", 10).commit();
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
    }

    private SwedenMapsActivity startMap() throws InterruptedException {
        SwedenMapsActivity activity = Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible().get();
        for (int i = 0; i < 400 && activity.getMapView().getTileCache() == null; i++) {
            idle();
        }
        return activity;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    private static String nextStarted(ShadowActivity shadow) {
        Intent i = shadow.getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Job 1: the options menu and the drawer open what they name. */
    @Test
    public void drawerAndOptionsMenuOpenTheirScreens() throws Exception {
        SwedenMapsActivity activity = startMap();
        ShadowActivity shadow = shadowOf(activity);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView list = activity.findViewById(R.id.nav_list);
        String[][] entries = {
                {app.getString(R.string.tripmaster), TripMasterActivity.class.getName()},
                {app.getString(R.string.waypoints), NSWaypointListFragmentActivity.class.getName()},
                {app.getString(R.string.tracks), TrackListFragmentActivity.class.getName()},
                {app.getString(R.string.routes), NSP2PRouteListFragmentActivity.class.getName()},
                {app.getString(R.string.preferences), NSOptionsActivity.class.getName()},
                {app.getString(R.string.Help), NSHelpActivity.class.getName()},
        };
        for (String[] entry : entries) {
            drawer.openDrawer(Gravity.LEFT, false);
            int pos = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (list.getAdapter().isEnabled(i) && entry[0].equals(titleOf(item))) {
                    pos = i;
                }
            }
            assertTrue(entry[0], pos >= 0);
            list.performItemClick(null, pos, pos);
            drawer.closeDrawer(Gravity.LEFT, false);
            idle();
            assertEquals(entry[0], entry[1], nextStarted(shadow));
        }
        // "choose map" in the drawer opens the layer picker.
        drawer.openDrawer(Gravity.LEFT, false);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(R.string.choose_map).equals(titleOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        drawer.closeDrawer(Gravity.LEFT, false);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("layerToggle") instanceof LayerGroupsActivity);

        // The options menu: about (15), trip master (12), cache manager (19), settings (3), help (5).
        shadow.clickMenuItem(15);
        assertEquals(AboutActivity.class.getName(), nextStarted(shadow));
        shadow.clickMenuItem(12);
        assertEquals(TripMasterActivity.class.getName(), nextStarted(shadow));
        shadow.clickMenuItem(19);
        assertEquals(CachedMapsFragmentActivity.class.getName(), nextStarted(shadow));
        shadow.clickMenuItem(3);
        assertEquals(NSOptionsActivity.class.getName(), nextStarted(shadow));
        shadow.clickMenuItem(5);
        assertEquals(NSHelpActivity.class.getName(), nextStarted(shadow));
        // The legend item (33) opens the right drawer.
        shadow.clickMenuItem(33);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map_legend));
    }

    private static String titleOf(Object drawerItem) throws Exception {
        java.lang.reflect.Field f = drawerItem.getClass().getSuperclass() == Object.class
                ? drawerItem.getClass().getDeclaredField("title") : drawerItem.getClass().getSuperclass().getDeclaredField("title");
        f.setAccessible(true);
        return (String) f.get(drawerItem);
    }
}
