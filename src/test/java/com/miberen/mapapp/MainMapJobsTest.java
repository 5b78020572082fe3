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
 * The main map screen's menus and drawer, layer picker, grids, my location, long-press marker,
 * adding waypoints, measuring and legend, each run as a user runs it on SwedenMapsActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMapJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private long topoWebbId = -1;

    /** The controller of the map that startMap started, for the steps that leave the screen. */
    private org.robolectric.android.controller.ActivityController<SwedenMapsActivity> controller;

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

    @org.junit.After
    public void releaseSharedState() throws Exception {
        MapTestSupport.clearFileProviderRoots();
        // the stores are opened again in the next test's app (the free limit counts its waypoints only)
        TrackDatabase.close();
        WayPointStore.close();
    }

    private SwedenMapsActivity startMap() throws InterruptedException {
        controller = Robolectric.buildActivity(SwedenMapsActivity.class).setup().visible();
        SwedenMapsActivity activity = controller.get();
        for (int i = 0; i < 400 && activity.getMapView().getTileCache() == null; i++) {
            idle();
        }
        return activity;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    /** The view drawn again until two drawings agree (its tiles are in). */
    private static android.graphics.Bitmap steady(android.view.View v) throws InterruptedException {
        android.graphics.Bitmap last = MapTestSupport.draw(v);
        for (int i = 0; i < 200; i++) {
            idle();
            android.graphics.Bitmap next = MapTestSupport.draw(v);
            if (next.sameAs(last)) {
                return next;
            }
            last = next;
        }
        return last;
    }

    private static String nextStarted(ShadowActivity shadow) {
        Intent i = shadow.getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * The tutorial comes 1.5 s after the first start; the map recreated under it (its process
     * ended) starts again without it.
     */
    @Test
    public void tutorialAtFirstStartEndsWhenTheMapIsRecreated() throws Exception {
        SwedenMapsActivity activity = startMap();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("frg_tut") instanceof TutorialFragment);
        controller.recreate();
        idle();
        assertEquals(null, controller.get().getSupportFragmentManager().findFragmentByTag("frg_tut"));
    }

    /** The options menu and the drawer open what they name. */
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

        // The options menu: the cache manager (19, in the cache submenu). Its handlers of 3, 5, 12
        // and 15 are reached through no item: the drawer opens those screens, About none.
        MapTestSupport.performMenuItem(activity, 19);
        assertEquals(CachedMapsFragmentActivity.class.getName(), nextStarted(shadow));
        // The legend item (33) opens the right drawer.
        MapTestSupport.performMenuItem(activity, 33);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map_legend));
    }

    private static <T> T tab(androidx.fragment.app.Fragment dialog, Class<T> type) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            for (androidx.fragment.app.Fragment f : dialog.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && ((LayerListFragment) f).adapter != null) {
                    return type.cast(f);
                }
            }
            idle();
        }
        return null;
    }

    /** Clicks the row of the given layer class in a layer list tab. */
    private static boolean clickLayer(LayerListFragment tab, String className) {
        android.widget.ExpandableListAdapter adapter = tab.adapter;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((LayerManager.LayerRow) adapter.getChild(g, c)).className.equals(className)) {
                    return tab.onChildClick(tab.listView, null, g, c, c);
                }
            }
        }
        throw new AssertionError(className);
    }

    private static android.app.AlertDialog boundsDialog(androidx.fragment.app.FragmentManager fm) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            if (f instanceof MapBoundsDialog) {
                return (android.app.AlertDialog) ((MapBoundsDialog) f).getDialog();
            }
        }
        return null;
    }

    private static TileCacheInfo awaitLayer(SwedenMapsActivity activity, Class<?> type) throws InterruptedException {
        for (int i = 0; i < 400 && !type.isInstance(activity.getMapView().getTileCache()); i++) {
            idle();
        }
        return activity.getMapView().getTileCache();
    }

    /**
     * The layer picker marks the current map and switches the base map; its tabs turn its
     * pages, the overlays tab showing "clear map"; a tiled overlay toggles, whose state panel
     * shows; TopoWebb chosen outside Sweden offers MapBoundsDialog, whose cancel restores the
     * previous layer and whose "set map to bounds" moves the map into Sweden.
     */
    @Test
    public void layerPickerSwitchesMapsTogglesOverlaysAndOffersBounds() throws Exception {
        SwedenMapsActivity activity = startMap();
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        MapTestSupport.performMenuItem(activity, 1);
        idle();
        LayerGroupsActivity dialog = (LayerGroupsActivity) fm.findFragmentByTag("layerToggle");
        // The current map's row shows its radio checked.
        LayerListFragment current = tab(dialog, LayerGroupsActivity.TopoLayerGroupsFragment.class);
        idle();
        String topoWebb = LayerManager.getInstance(app).queryLayers(null, null).stream()
                .filter(r -> r.rowId == topoWebbId).findFirst().get().label;
        android.widget.CheckedTextView radio = null;
        for (int i = 0; i < current.listView.getChildCount(); i++) {
            android.widget.TextView text = current.listView.getChildAt(i).findViewById(android.R.id.text1);
            if (text instanceof android.widget.CheckedTextView && topoWebb.equals(text.getText().toString())) {
                radio = (android.widget.CheckedTextView) text;
            }
        }
        assertTrue(java.util.Arrays.stream(radio.getCheckMarkDrawable().getState()).anyMatch(st -> st == android.R.attr.state_checked));

        // Overlays tab, reached by its tab: "clear map" shows; a tiled overlay goes on the map with
        // its state panel, a second tap takes it off.
        com.google.android.material.tabs.TabLayout tabs = dialog.getView().findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        tabs.getTabAt(1).view.performClick();
        idle();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) dialog.getView().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(R.id.bt_clear_map, ((android.widget.ViewSwitcher) dialog.getView().findViewById(R.id.viewswitcher)).getCurrentView().getId());
        UserOverlaysFragment overlays = tab(dialog, UserOverlaysFragment.class);
        assertEquals(app.getString(R.string.tiled_overlays), overlays.adapter.getGroup(0).toString());
        assertTrue(overlays.onChildClick(overlays.listView, null, 0, 0, 0));
        idle();
        assertNotNull(activity.getMapView().getTiledOverlayTileCache());
        TileOverlayStateFragment state = (TileOverlayStateFragment) fm.findFragmentByTag("frg_toverlay_state");
        assertEquals(activity.getMapView().getTiledOverlayTileCache().getTitle(activity),
                ((android.widget.TextView) state.getView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals(activity.getMapView().getTiledOverlayTileCache().id, activity.getTiledOverlayLayerId(0));
        assertTrue(overlays.onChildClick(overlays.listView, null, 0, 0, 0));
        idle();
        assertEquals(null, activity.getMapView().getTiledOverlayTileCache());
        assertEquals(null, fm.findFragmentByTag("frg_toverlay_state"));

        // Maps tab, in Berlin: OpenTopoMap, then TopoWebb, which is out of its bounds there.
        activity.getMapView().setMapCenter(new AGeoPoint(52.52, 13.40));
        LayerGroupsActivity.TopoLayerGroupsFragment maps = tab(dialog, LayerGroupsActivity.TopoLayerGroupsFragment.class);
        clickLayer(maps, AtlTileCacheInfo.OpenTopoMapsTileCacheInfo.class.getName());
        TileCacheInfo osm = awaitLayer(activity, AtlTileCacheInfo.OpenTopoMapsTileCacheInfo.class);
        assertTrue(osm instanceof AtlTileCacheInfo.OpenTopoMapsTileCacheInfo);
        MapTestSupport.performMenuItem(activity, 1);
        idle();
        maps = tab((LayerGroupsActivity) fm.findFragmentByTag("layerToggle"), LayerGroupsActivity.TopoLayerGroupsFragment.class);
        clickLayer(maps, TopoWebbTCInfo.class.getName());
        awaitLayer(activity, TopoWebbTCInfo.class);
        idle();
        android.app.AlertDialog bounds = boundsDialog(fm);
        assertTrue(bounds.isShowing());
        bounds.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(osm.id, activity.getMapView().getTileCache().id);

        MapTestSupport.performMenuItem(activity, 1);
        idle();
        maps = tab((LayerGroupsActivity) fm.findFragmentByTag("layerToggle"), LayerGroupsActivity.TopoLayerGroupsFragment.class);
        clickLayer(maps, TopoWebbTCInfo.class.getName());
        OobTileCache topo = (OobTileCache) awaitLayer(activity, TopoWebbTCInfo.class);
        idle();
        bounds = boundsDialog(fm);
        bounds.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(topo.isLatLonInBounds(activity.getMapView().getLatitude(), activity.getMapView().getLongitude(),
                activity.getMapView().getZoomLevel()));
    }

    /**
     * The grid enabled in the settings shows at the start (UTM as chosen), follows a change
     * of its type, draws MGRS too; the scale bar is on; the crosshair of the add-waypoint mode
     * shows the centre's coordinates in the chosen format (MGRS).
     */
    @Test
    public void gridsScaleBarAndCrosshairCoordinates() throws Exception {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("cb_gridoverlay_enabled", true).putString("list_gridoverlay_type", "utm")
                .putString("pref_def_coord_format", "pref_def_coords_mgrs").commit();
        SwedenMapsActivity activity = startMap();
        ScreenTileMapView map = activity.mapView;
        GridOverlay grid = (GridOverlay) activity.getLayers().getOverlay(12);
        assertTrue(grid.isVisible());
        assertTrue(map.getMapOverlays().contains(grid));
        assertEquals(app.getString(R.string.overlay_grid_utm), grid.getTitle(app));
        MapTestSupport.draw(map);
        prefs.edit().putString("list_gridoverlay_type", "latlon").commit();
        assertEquals(app.getString(R.string.overlay_grid_latlon), grid.getTitle(app));
        // The lat/lon grid draws its lines: the map looks otherwise without it (compared once the
        // map drawn with it again looks the same, its tiles all in).
        android.graphics.Bitmap with, without;
        for (int i = 0; ; i++) {
            with = steady(map);
            prefs.edit().putBoolean("cb_gridoverlay_enabled", false).commit();
            without = MapTestSupport.draw(map);
            prefs.edit().putBoolean("cb_gridoverlay_enabled", true).commit();
            if (with.sameAs(MapTestSupport.draw(map)) || i == 20) {
                break;
            }
        }
        assertTrue(!with.sameAs(without));
        grid.setGridType(GridOverlay.GridType.MGRS);
        assertEquals(app.getString(R.string.overlay_grid_mgrs), grid.getTitle(app));
        MapTestSupport.draw(map);
        prefs.edit().putBoolean("cb_gridoverlay_enabled", false).commit();
        assertTrue(!map.getMapOverlays().contains(grid));

        assertTrue(activity.getLayers().isOverlayActive(11));

        MapTestSupport.performMenuItem(activity, 35);
        idle();
        androidx.appcompat.view.ActionMode mode = field(activity, TileMapActivity.class, "addWaypointMode");
        android.widget.TextView coords = mode.getCustomView().findViewById(R.id.tv_coords);
        AGeoPoint centre = map.screenToGeo(map.getWidth() / 2f, map.getHeight() / 2f, new AGeoPoint());
        assertEquals(new CoordFormatterFactory.MgrsCoordFormatter().formatLatLon(centre.getLatitude(), centre.getLongitude()),
                coords.getText().toString());
    }

    private void feedFix(double lat, double lon) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static boolean centredAt(MapView map, double lat, double lon) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (Math.abs(map.getLatitude() - lat) < 1e-4 && Math.abs(map.getLongitude() - lon) < 1e-4) {
                return true;
            }
            idle();
        }
        return false;
    }

    /**
     * "My location" starts the tracking service's locating; a fix from the location
     * manager centres the map, the next one too while it follows; a touch stops following, the
     * sync button resumes it; north-up turns a rotated map back to north.
     */
    @Test
    public void myLocationCentresFollowsAndNorthUpResets() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        SwedenMapsActivity activity = startMap();
        ScreenTileMapView map = activity.mapView;
        assertTrue(MapTestSupport.performMenuItem(activity, 2));
        idle();
        feedFix(57.70, 11.97);
        assertTrue(centredAt(map, 57.70, 11.97));
        assertTrue(map.getZoomLevel() >= 12);
        feedFix(57.71, 11.98);
        assertTrue(centredAt(map, 57.71, 11.98));

        // A touch on the map stops following: the next fix leaves the map where it is.
        MapTestSupport.tap(map, 10, 10);
        feedFix(57.72, 11.99);
        idle();
        assertTrue(Math.abs(map.getLatitude() - 57.71) < 1e-4);
        activity.findViewById(R.id.btn_location_sync).performClick();
        assertTrue(centredAt(map, 57.72, 11.99));

        map.rotateTo(40f, false);
        assertTrue(map.getRotation() != 0f);
        activity.onHeadingChanged(40f);
        idle();
        activity.findViewById(R.id.northup).performClick();
        for (int i = 0; i < 100 && map.getRotation() != 0f; i++) {
            idle();
        }
        assertEquals(0f, map.getRotation(), 0.01f);
    }

    /**
     * With "marker on long click" set, a long press sets the marker with the point's
     * coordinates, the distance and bearing from the last fix and the name of the nearest place
     * (Nominatim stand-in: the central station); a tap on its callout opens its popup menu, whose
     * items save it (WayPointEditDialog), share it as GPX and go to it.
     */
    @Test
    public void longPressMarkerAndItsPopupMenu() throws Exception {
        StandInServer.register(com.miberen.stubs.NominatimStandIn.HOST, new com.miberen.stubs.NominatimStandIn());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.fetch_loc", true)
                .putBoolean("mrkr_bear", true).putBoolean("mrkr.lng_clck", true).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        feedFix(59.00, 18.06);
        SwedenMapsActivity activity = startMap();
        ScreenTileMapView map = activity.mapView;
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        AGeoPoint at = map.screenToGeo(cx, cy, new AGeoPoint());
        MapTestSupport.longPress(map, cx, cy);
        idle();
        MapTestSupport.draw(map);
        android.graphics.Rect callout = activity.getLayers().markerOverlay.getCalloutBounds();
        MapTestSupport.tap(map, callout.exactCenterX(), callout.exactCenterY());
        idle();
        com.miberen.mapapp.model.WayPoint marker = field(activity.getLayers().markerOverlay,
                com.miberen.mapapp.overlay.WayPointOverlay.class, "point");
        assertNotNull(marker);
        assertEquals(at.getLatitude(), marker.getPoint().getLatitude(), 1e-6);
        for (int i = 0; i < 200 && !"Centralplan".equals(marker.getName()); i++) {
            idle();
        }
        assertEquals("Centralplan", marker.getName());
        assertEquals("Norrmalm, Stockholms län", marker.getDescription());
        android.location.Location fix = new android.location.Location("");
        fix.setLatitude(59.00);
        fix.setLongitude(18.06);
        android.location.Location here = new android.location.Location("");
        here.setLatitude(marker.getPoint().getLatitude());
        here.setLongitude(marker.getPoint().getLongitude());
        assertEquals(fix.distanceTo(here), (Double) marker.getAttribute("dk_d"), 1.0);
        assertEquals(fix.bearingTo(here), (Double) marker.getAttribute("dk_b"), 0.5);

        // The popup: save, share, goto, close.
        android.widget.ListView popup = popupList(activity);
        assertEquals(app.getString(R.string.save_as_waypoint), ((android.view.MenuItem) popup.getAdapter().getItem(0)).getTitle().toString());
        assertEquals(4, popup.getAdapter().getCount());
        popup.performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof WayPointEditDialog);

        // Share, as GPX (the format dialog's first choice): the chooser gets the written file.
        MapTestSupport.tap(map, callout.exactCenterX(), callout.exactCenterY());
        popupList(activity).performItemClick(null, 1, 1);
        idle();
        android.app.AlertDialog formats = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        formats.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 200 && shadow.peekNextStartedActivity() == null; i++) {
            idle();
        }
        Intent chooser = shadow.getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".gpx"));

        MapTestSupport.tap(map, callout.exactCenterX(), callout.exactCenterY());
        long before = WayPointStore.getInstance(activity).count();
        popupList(activity).performItemClick(null, 2, 2);
        idle();
        assertEquals(before + 1, WayPointStore.getInstance(activity).count());
    }

    /** The list of the popup menu shown over the activity. */
    private static android.widget.ListView popupList(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (android.view.View root : ((org.robolectric.shadows.ShadowWindowManagerImpl)
                    org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager())).getViews()) {
                android.widget.ListView list = listIn(root);
                if (list != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) instanceof android.view.MenuItem) {
                    return list;
                }
            }
            idle();
        }
        throw new AssertionError("no popup menu");
    }

    private static android.widget.ListView listIn(android.view.View v) {
        if (v instanceof android.widget.ListView && ((android.widget.ListView) v).getAdapter() != null) {
            return (android.widget.ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView found = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The add-waypoint mode saves the point under the crosshair through WayPointEditDialog
     * into WayPointStore; the free edition's fourth waypoint gets the limit dialog instead.
     */
    @Test
    public void addWaypointAtCrosshairUpToTheFreeLimit() throws Exception {
        SwedenMapsActivity activity = startMap();
        ScreenTileMapView map = activity.mapView;
        WayPointStore store = WayPointStore.getInstance(activity);
        long before = store.count();
        // the mode's "Units and formats" opens the units screen that its string names
        assertTrue(shadowOf(activity).clickMenuItem(35));
        idle();
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        androidx.appcompat.view.ActionMode mode = field(activity, TileMapActivity.class, "addWaypointMode");
        assertTrue(mode.getMenu().performIdentifierAction(103, 0));
        assertEquals(com.miberen.mapapp.prefs.NSUnitsAndFormatsActivity.class.getName(), nextStarted(shadowOf(activity)));
        mode.finish();
        idle();
        for (int n = 1; n <= 4; n++) {
            assertTrue(MapTestSupport.performMenuItem(activity, 35));
            idle();
            android.view.ViewGroup main = activity.getMainLayout();
            android.view.View fab = null;
            for (int i = 0; i < main.getChildCount(); i++) {
                if (main.getChildAt(i) instanceof com.google.android.material.floatingactionbutton.FloatingActionButton) {
                    fab = main.getChildAt(i);
                }
            }
            AGeoPoint centre = map.screenToGeo(map.getWidth() / 2f, map.getHeight() / 2f, new AGeoPoint());
            fab.performClick();
            idle();
            androidx.fragment.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (before + n > 3) {
                assertTrue(dialog instanceof ProFeatureDialog);
                assertEquals(before + n - 1, store.count());
                break;
            }
            android.app.AlertDialog alert = (android.app.AlertDialog) ((WayPointEditDialog) dialog).getDialog();
            ((android.widget.EditText) alert.findViewById(R.id.wp_name)).setText("Point " + n);
            alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(before + n, store.count());
            com.miberen.mapapp.model.WayPoint saved = store.queryPoints("name=?", new String[]{"Point " + n}, null, null).get(0);
            assertEquals(centre.getLatitude(), saved.getPoint().getLatitude(), 1e-5);
            assertEquals(centre.getLongitude(), saved.getPoint().getLongitude(), 1e-5);
            map.panTo(40, 30);
        }
        assertEquals(3, store.count());
    }

    /**
     * Adding a waypoint on Wi-Fi: the new waypoint's place name is looked up (Nominatim stand-in) under the
     * progress overlay; the user leaves the map before the answer, whose arrival then takes the
     * overlay off without an IllegalStateException (state already saved).
     */
    @Test
    public void addWaypointLookupAnsweredAfterLeavingTheMap() throws Exception {
        StandInServer.register(com.miberen.stubs.NominatimStandIn.HOST, new com.miberen.stubs.NominatimStandIn());
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        SwedenMapsActivity activity = startMap();
        assertTrue(MapTestSupport.performMenuItem(activity, 35));
        idle();
        androidx.appcompat.view.ActionMode mode = field(activity, TileMapActivity.class, "addWaypointMode");
        assertTrue(mode.getMenu().performIdentifierAction(101, 0));
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
        assertNotNull(fm.findFragmentByTag("frg_pgr"));
        MapTestSupport.await(() -> fm.findFragmentByTag("frg_pgr") == null);
    }

    /**
     * The track list's "show on map" of a track recorded with a single fix (no line to draw), then
     * the track deleted as the track list deletes it while the map runs: the empty tracks overlay
     * hides nothing and throws no NullPointerException.
     */
    @Test
    public void shownTrackWithoutLineDeletedWhileTheMapRuns() throws Exception {
        TrackDatabase db = TrackDatabase.getInstance(app);
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(59.33);
        fix.setLongitude(18.06);
        fix.setTime(System.currentTimeMillis());
        db.addTrackPoint(fix, 0f, 0f);
        long id = db.saveRecording(new com.miberen.mapapp.model.Poi("Short walk", "Walking", ""));
        SwedenMapsActivity activity = startMap();
        TrackDatabase.showTracksOnMap(activity, new long[]{id}, true);
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        idle();
        MapTestSupport.await(() -> activity.getLayers().isOverlayActive(3)
                && activity.getSupportFragmentManager().findFragmentByTag("frg_pgr") == null);
        assertTrue(db.deleteTracks(new long[]{id}));
        assertEquals(0, ((com.miberen.mapapp.overlay.RouteOverlay) activity.getLayers().getOverlay(3)).getRouteCount());
    }

    private String distanceText(java.util.List<AGeoPoint> points) {
        return com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(
                com.miberen.mapapp.util.GeoUtils.trackLength(new java.util.ArrayList<>(points)),
                new com.miberen.mapapp.util.FormattedValue()).toDisplayString(app);
    }

    /**
     * "Measure" in the menu starts the measuring mode; long presses and taps on the map add
     * points, the distance text is the length through them; a long press on a point picks it up
     * and the drag moves it; undo and redo take the last change off and put it back.
     */
    @Test
    public void measureDistanceWithUndoAndRedo() throws Exception {
        SwedenMapsActivity activity = startMap();
        ScreenTileMapView map = activity.mapView;
        assertTrue(MapTestSupport.performMenuItem(activity, 37));
        idle();
        assertTrue(activity.isMeasuring());
        MeasureController measure = field(activity, TileMapActivity.class, "measureController");
        androidx.appcompat.view.ActionMode mode = field(measure, MeasureController.class, "actionMode");
        android.widget.TextView distance = mode.getCustomView().findViewById(R.id.tv_route_dist);
        java.util.List<AGeoPoint> points = new java.util.ArrayList<>();
        float[][] at = {{100, 100}, {220, 140}, {180, 360}};
        for (int i = 0; i < at.length; i++) {
            points.add(map.screenToGeo(at[i][0], at[i][1], new AGeoPoint()));
            if (i < 2) {
                MapTestSupport.longPress(map, at[i][0], at[i][1]);
            } else {
                MapTestSupport.tap(map, at[i][0], at[i][1]);
            }
            idle();
            assertEquals(distanceText(points), distance.getText().toString());
        }
        // A long press on the second point picks it up; the finger drags it 40 px right.
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 220, 140, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        for (int x = 230; x <= 260; x += 10) {
            map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, 140, 0));
        }
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 260, 140, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        java.util.List<AGeoPoint> moved = new java.util.ArrayList<>(points);
        moved.set(1, map.screenToGeo(260, 140, new AGeoPoint()));
        assertEquals(distanceText(moved), distance.getText().toString());
        mode.getMenu().performIdentifierAction(android.view.Menu.FIRST, 0);
        assertEquals(distanceText(points), distance.getText().toString());
        mode.getMenu().performIdentifierAction(android.view.Menu.FIRST + 1, 0);
        assertEquals(distanceText(moved), distance.getText().toString());
        mode.finish();
        idle();
        assertTrue(!activity.isMeasuring());
    }

    /**
     * The legend drawer lists the base map's sources and the shown waypoints and routes; a
     * route's panel opens RouteEditDialog, whose new name goes into RouteStore and the legend.
     */
    @Test
    public void mapLegendListsLayersAndItemsAndEditsARoute() throws Exception {
        RouteStore routes = RouteStore.getInstance(app);
        java.util.ArrayList<AGeoPoint> pts = new java.util.ArrayList<>();
        pts.add(new AGeoPoint(59.30, 18.00));
        pts.add(new AGeoPoint(59.31, 18.02));
        long routeId = routes.insertPoints(new com.miberen.mapapp.model.WayPoint("Lake walk"), pts);
        SwedenMapsActivity activity = startMap();
        com.miberen.mapapp.model.WayPoint wp = new com.miberen.mapapp.model.WayPoint("Cabin", 59.33, 18.06, 0L, 10);
        ((com.miberen.mapapp.overlay.WayPointHolder) activity.getLayers().getOverlay(2)).addWayPoint(wp);
        activity.loadRoutes(new long[]{routeId});
        for (int i = 0; i < 400 && ((RouteOverlay2) activity.getLayers().getOverlay(10)).getRouteCount() == 0; i++) {
            idle();
        }
        idle();
        assertTrue(activity.getLayers().isOverlayActive(10));

        assertTrue(MapTestSupport.performMenuItem(activity, 33));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.RIGHT, false);
        MapLegendFragment legend = (MapLegendFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_legend);
        android.widget.ExpandableListView list = legend.getView().findViewById(R.id.expandable_listview);
        for (int i = 0; i < 400 && (list.getExpandableListAdapter() == null || list.getExpandableListAdapter().getGroupCount() < 3); i++) {
            idle();
        }
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        java.util.List<String> groups = new java.util.ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.add(field(adapter.getGroup(g), adapter.getGroup(g).getClass(), "title"));
        }
        assertEquals(java.util.List.of(activity.getMapView().getTileCache().getTitle(activity),
                app.getString(R.string.waypoints), app.getString(R.string.route)), groups);
        assertTrue(adapter.getChildrenCount(0) > 0);
        Object cabin = adapter.getChild(1, 0);
        assertEquals("Cabin", field(cabin, cabin.getClass(), "text"));

        int last = adapter.getGroupCount() - 1;
        assertTrue(legend.onChildClick(list, null, last, 0, 0));
        idle();
        legend.getView().findViewById(R.id.configpanel_root).findViewById(R.id.bt_edit).performClick();
        idle();
        RouteEditDialog edit = (RouteEditDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        android.app.AlertDialog alert = (android.app.AlertDialog) edit.getDialog();
        ((android.widget.EditText) alert.findViewById(R.id.et_name)).setText("Lake loop");
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Lake loop", routes.getRoute(routeId).name);
        assertEquals("Lake loop", ((android.widget.TextView) legend.getView().findViewById(R.id.configpanel_root).findViewById(R.id.tv_name)).getText().toString());
        // the edit dialog's "Open settings" opens the colours and styles screen that its string names
        legend.getView().findViewById(R.id.configpanel_root).findViewById(R.id.bt_edit).performClick();
        idle();
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        edit = (RouteEditDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((android.app.AlertDialog) edit.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(com.miberen.mapapp.prefs.NSColorsAndStylesOptionsActivity.class.getName(), nextStarted(shadowOf(activity)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static String titleOf(Object drawerItem) throws Exception {
        java.lang.reflect.Field f = drawerItem.getClass().getSuperclass() == Object.class
                ? drawerItem.getClass().getDeclaredField("title") : drawerItem.getClass().getSuperclass().getDeclaredField("title");
        f.setAccessible(true);
        return (String) f.get(drawerItem);
    }
}
