package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.miberen.mapapp.dlg.ListSelectDialog;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.WayPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The main map's tools (print and share, view intents, search, data fields, goto, routes, recording, leaving). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TrackingService service;

    private SwedenMapsActivity startMap(Intent intent) throws InterruptedException {
        if (service == null) {
            service = Robolectric.buildService(TrackingService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                    service.onBind(new Intent(app, TrackingService.class)));
        }
        SwedenMapsActivity activity = Robolectric.buildActivity(SwedenMapsActivity.class, intent).setup().visible().get();
        for (int i = 0; i < 400 && activity.mapView.getTileCache() == null; i++) {
            idle();
        }
        idle();
        return activity;
    }

    @org.junit.After
    public void closeStores() throws Exception {
        InAppBillingManager.ownedFlags = 0;
        WayPointStore.close();
        TrackDatabase.close();
        RouteStore.close();
        SearchManager.clearCache();
        java.lang.reflect.Field f = LayerManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    /** Runs the main looper until the condition holds (background tasks hand back to it). */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    /**
     * Robolectric's print manager has no print service: this one keeps the job's adapter, which a
     * print service draws from after print() has returned.
     */
    @org.robolectric.annotation.Implements(android.print.PrintManager.class)
    public static class PrintServiceStandIn {
        static android.print.PrintDocumentAdapter job;

        @org.robolectric.annotation.Implementation
        protected android.print.PrintJob print(String name, android.print.PrintDocumentAdapter adapter, android.print.PrintAttributes attributes) {
            job = adapter;
            return null;
        }
    }

    /** "Save as image" renders the map into print.png; share sends it with ACTION_SEND; "Print" hands it to the print manager. */
    @Test
    @org.robolectric.annotation.Config(shadows = PrintServiceStandIn.class)
    public void printAndShareTheMapImage() throws Exception {
        SwedenMapsActivity activity = startMap(new Intent(app, SwedenMapsActivity.class));
        File png = FileShareHelper.getSharedFile(activity, "print.png");
        png.delete();
        assertTrue(MapTestSupport.performMenuItem(activity, 323));
        idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ListSelectDialog));
        assertTrue(png.length() > 0);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ListSelectDialog));

        activity.onItemSelected(323, 1, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Print renders the map and hands it to PrintHelper: the task ends, its progress dialog
        // closed, and the print job still has the map's bitmap to draw.
        assertEquals("Print", activity.toolbar.getMenu().findItem(321).getTitle().toString());
        assertTrue(MapTestSupport.performMenuItem(activity, 321));
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        idleUntil(() -> !progress.isShowing());
        assertTrue(!progress.isShowing());
        for (java.lang.reflect.Field f : PrintServiceStandIn.job.getClass().getDeclaredFields()) {
            if (f.getType() == android.graphics.Bitmap.class) {
                f.setAccessible(true);
                android.graphics.Bitmap printed = (android.graphics.Bitmap) f.get(PrintServiceStandIn.job);
                assertTrue(!printed.isRecycled());
                assertEquals(activity.mapView.getWidth(), printed.getWidth());
            }
        }

        // saved as image again after printing: the map is drawn into the new image, not the printed one
        // the image is written when the share choice shows again
        java.util.Set<androidx.fragment.app.Fragment> shown = new java.util.HashSet<>(activity.getSupportFragmentManager().getFragments());
        png.delete();
        assertTrue(MapTestSupport.performMenuItem(activity, 323));
        idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ListSelectDialog && !shown.contains(f)));
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(png.getPath());
        assertEquals(255, android.graphics.Color.alpha(image.getPixel(image.getWidth() / 2, image.getHeight() / 2)));
    }

    /** A geo: link from another app and a bbox sent by intent are shown on the map. */
    @Test
    public void dataSentByIntentIsShown() throws Exception {
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:63.5,15.25?q=Mitt"));
        java.util.List<android.content.pm.ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(geo, 0);
        assertEquals(1, handlers.size());
        geo.setClassName(handlers.get(0).activityInfo.packageName, handlers.get(0).activityInfo.name);
        SwedenMapsActivity activity = startMap(geo);
        // the point is shown once the map is ready
        idleUntil(() -> Math.abs(activity.mapView.getLatitude() - 63.5) < 0.01);
        assertEquals(63.5, activity.mapView.getLatitude(), 0.01);
        assertEquals(15.25, activity.mapView.getLongitude(), 0.01);

        Intent bbox = new Intent(Intent.ACTION_VIEW);
        bbox.putExtra("com.miberen.view.what", "com.miberen.view.bbox");
        bbox.putExtra("bbox", new BBox(56.0, 13.0, 55.0, 12.0));
        activity.onNewIntent(bbox);
        idle();
        assertEquals(55.5, activity.mapView.getLatitude(), 0.1);
        assertEquals(12.5, activity.mapView.getLongitude(), 0.1);
    }

    private static void search(SwedenMapsActivity activity, String query) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(300));
        java.lang.reflect.Field f = TileMapActivity.class.getDeclaredField("searchActionMode");
        f.setAccessible(true);
        androidx.appcompat.widget.SearchView sv = (androidx.appcompat.widget.SearchView)
                ((androidx.appcompat.view.ActionMode) f.get(activity)).getCustomView();
        sv.setQuery(query, true);
    }

    /**
     * A search with one result (a UTM coordinate) centres the map on it; several results
     * (waypoints by name) open the results list, whose "show on map" goes back to the map; an
     * empty query is not sent, one without results says nothing was found.
     */
    @Test
    public void searchFromTheMap() throws Exception {
        WayPointStore.getInstance(app).insert(new WayPoint("Tarn north", 67.9, 18.6, 0L));
        WayPointStore.getInstance(app).insert(new WayPoint("Tarn south", 67.8, 18.5, 0L));
        SwedenMapsActivity activity = startMap(new Intent(app, SwedenMapsActivity.class));

        search(activity, "34V 333230 6580391");
        idleUntil(() -> Math.abs(activity.mapView.getLatitude() - 59.3293) < 0.01);
        assertEquals(59.3293, activity.mapView.getLatitude(), 0.01);
        assertEquals(18.0686, activity.mapView.getLongitude(), 0.01);

        search(activity, "tarn");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(NSSearchResultFragmentActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getParcelableArrayListExtra(SearchResultsFragment.KEY_RESULTS).size());

        // An empty query is not submitted; a query without results says so.
        search(activity, "");
        idle();
        assertEquals(59.3293, activity.mapView.getLatitude(), 0.01);
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        search(activity, "Atlantis");
        idleUntil(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertEquals("Nothing found for Atlantis", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private void feedFix(double lat, double lon, double alt, long time) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(alt);
        fix.setAccuracy(5f);
        fix.setSpeed(1.5f);
        fix.setTime(time);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TrackingService startTracking() {
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
        return service;
    }

    /** The value shown by the data field with this label, or null when no field has it. */
    private static String fieldValue(android.view.View v, String label) {
        if (v instanceof com.miberen.mapapp.views.LabeledValueView) {
            com.miberen.mapapp.views.LabeledValueView<?> f = (com.miberen.mapapp.views.LabeledValueView<?>) v;
            if (f.getLabelView() != null && label.contentEquals(f.getLabelView().getText()) && f.getValueView() instanceof android.widget.TextView) {
                return ((android.widget.TextView) f.getValueView()).getText().toString();
            }
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String s = fieldValue(((android.view.ViewGroup) v).getChildAt(i), label);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * The trip computer's fields show the speed and altitude of the fed fixes
     * while recording; a field replaced through the field chooser stays replaced after a restart.
     */
    @Test
    public void tripComputerFieldsFollowTheFixesAndKeepTheirChoice() throws Exception {
        startTracking();
        org.robolectric.android.controller.ActivityController<TripMasterActivity> c = Robolectric.buildActivity(TripMasterActivity.class).setup();
        TripMasterActivity tm = c.get();
        idle();
        assertTrue(shadowOf(tm).clickMenuItem(402));
        long t = System.currentTimeMillis();
        feedFix(59.3300, 18.0600, 12, t);
        idleUntil(() -> TrackDatabase.getInstance(app).hasTrackPoints());
        feedFix(59.3310, 18.0600, 14, t + 10_000);
        feedFix(59.3320, 18.0600, 17, t + 20_000);
        android.view.View root = tm.getWindow().getDecorView();
        String speed = TrackDataFieldsManager.getLabel(tm, 1);
        idleUntil(() -> TrackDatabase.getInstance(app).getTrackPoints(64558L).size() == 3);
        // The fields refresh as the service reports a fix: one more fix in place shows the last values.
        feedFix(59.3320, 18.0600, 17, t + 30_000);
        String alt = TrackDataFieldsManager.getLabel(tm, 8);
        idleUntil(() -> "5.4".equals(fieldValue(root, speed)));
        assertTrue(java.util.Arrays.asList("12", "14", "17").contains(fieldValue(root, alt)));
        assertEquals("5.4", fieldValue(root, speed));

        // The chooser hands back the new field (aerial distance, 14) for the used one (speed, 1).
        String aerialDistance = TrackDataFieldsManager.getLabel(tm, 14);
        assertEquals(null, fieldValue(root, aerialDistance));
        tm.onItemSelected(2, 14, new Intent().putExtra("used_field", 1));
        assertNotNull(fieldValue(root, aerialDistance));
        assertEquals(null, fieldValue(root, speed));
        c.pause().stop().destroy();
        TripMasterActivity again = Robolectric.buildActivity(TripMasterActivity.class).setup().get();
        idle();
        assertNotNull(fieldValue(again.getWindow().getDecorView(), aerialDistance));
        assertEquals(null, fieldValue(again.getWindow().getDecorView(), speed));
    }

    private static android.widget.ListView listIn(android.view.View v) {
        if (v instanceof android.widget.ListView) {
            return (android.widget.ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView lv = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (lv != null) {
                    return lv;
                }
            }
        }
        return null;
    }

    /** Picks the first row of the list dialog that the menu item opened. */
    private static void pickFirst(SwedenMapsActivity activity, int menuItem) throws InterruptedException {
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        idle();
        androidx.fragment.app.DialogFragment d = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        android.widget.ListView lv = listIn(d.getDialog().getWindow().getDecorView());
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        idle();
    }

    /**
     * Goto a waypoint picked from the navigation menu: the service heads for it and the
     * on-map fields show the distance to it; a route chosen the same way advances its next point
     * as the fixes pass its points, and ends at the last.
     */
    @Test
    public void gotoAWaypointAndFollowARoute() throws Exception {
        WayPointStore.getInstance(app).insert(new WayPoint("Cabin", 59.34, 18.06, 0L));
        java.util.ArrayList<com.miberen.mapapp.model.AGeoPoint> pts = new java.util.ArrayList<>();
        for (double lat : new double[]{59.30, 59.31, 59.32}) {
            pts.add(new com.miberen.mapapp.model.AGeoPoint(lat, 18.0));
        }
        RouteStore.getInstance(app).insertPoints(new WayPoint("Shore path"), pts);
        startTracking();
        SwedenMapsActivity activity = startMap(new Intent(app, SwedenMapsActivity.class));

        pickFirst(activity, 302);
        ITrackingService s = activity.service;
        assertEquals(16, s.getStateFlags() & 16);
        assertEquals("Cabin", s.getTargetName());
        long t = System.currentTimeMillis();
        feedFix(59.33, 18.06, 10, t);
        String distance = TrackDataFieldsManager.getLabel(activity, 14);
        idleUntil(() -> "1.11".equals(fieldValue(activity.getWindow().getDecorView(), distance)));
        assertEquals("1.11", fieldValue(activity.getWindow().getDecorView(), distance));

        // The checked goto item (301) stops the goto; then a route.
        assertTrue(shadowOf(activity).clickMenuItem(301));
        assertEquals(0, s.getStateFlags() & 16);
        pickFirst(activity, 304);
        assertEquals("1", s.getTargetName());
        feedFix(59.30, 18.0, 10, t + 10_000);
        feedFix(59.3001, 18.0, 10, t + 20_000);
        idleUntil(() -> "2".equals(trackName(s)));
        assertEquals("2", s.getTargetName());
        feedFix(59.31, 18.0, 10, t + 30_000);
        idleUntil(() -> "3".equals(trackName(s)));
        assertEquals("3", s.getTargetName());

        // "Quit" in the drawer while the route is followed: the exit dialog's "Stop and quit" ends
        // every operation of the service and closes the map.
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        android.widget.ListView nav = activity.findViewById(R.id.nav_list);
        drawer.openDrawer(android.view.Gravity.LEFT, false);
        int quit = nav.getAdapter().getCount() - 1;
        assertEquals(app.getString(R.string.quit), ((android.widget.TextView) nav.getAdapter().getView(quit, null, nav)
                .findViewById(android.R.id.text1)).getText().toString());
        nav.performItemClick(null, quit, quit);
        drawer.closeDrawer(android.view.Gravity.LEFT, false);
        idle();
        ExitNotIdleDialog exit = (ExitNotIdleDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((androidx.appcompat.app.AlertDialog) exit.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, s.getStateFlags());
        assertTrue(activity.isFinishing());
    }

    private static String trackName(ITrackingService s) {
        try {
            return s.getTargetName();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The launcher shortcut starts recording through the tracking service and closes; the
     * map's record item then offers to save the recorded fixes.
     */
    @Test
    public void recordATrackFromTheShortcutAndTheMap() throws Exception {
        startTracking();
        ITrackingService s = ITrackingService.TrackingServiceStub.asInterface(service.onBind(new Intent(app, TrackingService.class)));
        ShortCutActionDelegateActivity shortcut = Robolectric.buildActivity(ShortCutActionDelegateActivity.class,
                new Intent("com.miberen.mapapp.ts_start_trackrecord")).setup().get();
        idle();
        assertTrue(shortcut.isFinishing());
        assertEquals(2, s.getStateFlags() & 2);

        SwedenMapsActivity activity = startMap(new Intent(app, SwedenMapsActivity.class));
        long t = System.currentTimeMillis();
        feedFix(59.3300, 18.0600, 10, t);
        idleUntil(() -> TrackDatabase.getInstance(app).hasTrackPoints());
        feedFix(59.3310, 18.0600, 10, t + 10_000);
        idleUntil(() -> TrackDatabase.getInstance(app).getTrackPoints(64558L).size() == 2);
        assertEquals(64, s.getStateFlags() & 64);

        // Leaving while recording lists what runs instead of quitting.
        activity.confirmAndQuit();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ExitNotIdleDialog);
        FragmentDialogs.removeFragment((ExitNotIdleDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        idle();

        assertTrue(shadowOf(activity).clickMenuItem(7));
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SaveTrackDialogFragment);
    }

    /** A layer's notes show when the layer opens, until "do not show again" is ticked. */
    @Test
    public void layerNotesShowUntilOptedOut() throws Exception {
        long topoWebbId = -1;
        for (LayerManager.LayerRow row : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (row.className.equals(TopoWebbTCInfo.class.getName())) {
                topoWebbId = row.rowId;
            }
        }
        SwedenMapsActivity activity = startMap(new Intent(app, SwedenMapsActivity.class));
        // The map is switched to TopoWebb, as the layer picker does.
        activity.setTileCache(LayerManager.getInstance(app).getInfo(activity, topoWebbId));
        idle();
        AnnotationDialogs.AnnotationDialogFragment notes = (AnnotationDialogs.AnnotationDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("frag.anno");
        assertNotNull(notes);
        android.app.Dialog d = notes.getDialog();
        assertEquals(activity.getString(R.string.anno_topowebb), ((android.widget.TextView) d.findViewById(R.id.tv_anno)).getText().toString());
        ((android.widget.CheckBox) d.findViewById(R.id.checkbox)).performClick();
        assertTrue(!AnnotationDialogs.isAnnotationShown(activity, Long.toString(topoWebbId)));
    }

    /**
     * Route editing is a pro feature (the free edition gets the pro dialog); with the pro
     * item bought, the editor appends waypoints, undoes and redoes, and saves the route by name.
     */
    @Test
    public void createAndEditARouteOnTheMap() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        long a = store.insert(new WayPoint("Bridge", 59.30, 18.00, 0L));
        long b = store.insert(new WayPoint("Hill", 59.32, 18.02, 0L));
        SwedenMapsActivity activity = startMap(new Intent(app, SwedenMapsActivity.class));
        assertTrue(MapTestSupport.performMenuItem(activity, 11));
        idle();
        ProFeatureDialog pro = (ProFeatureDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        InAppBillingManager billing = (InAppBillingManager) AppHelper.getMapApp(activity).getTileSize(activity);
        billing.dispatchResult(r -> { });
        // "Go pro" runs the purchase flow; the test's own call: the store reports the pro item bought.
        ((android.app.AlertDialog) pro.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        billing.onPurchaseFinished(new ErrorInfo(0, "OK"),
                new Purchase("inapp", GooglePlayChecker.SKU_PRO, billing.deviceId, System.currentTimeMillis(), 0));
        assertTrue(shadowOf(activity).clickMenuItem(11));
        idle();
        assertTrue(activity.routeEditor.isActive());

        // "Append waypoint" hands back the picked waypoint's id; the route goes back to its start.
        for (long id : new long[]{a, b, a}) {
            activity.onActivityResult(24, android.app.Activity.RESULT_OK, new Intent().putExtra("wps_ids", new long[]{id}));
        }
        java.lang.reflect.Field overlay = RouteEditController.class.getDeclaredField("routeEditor");
        overlay.setAccessible(true);
        java.util.List<com.miberen.mapapp.model.AGeoPoint> points = ((RouteOverlay) overlay.get(activity.routeEditor)).getRoute();
        // undo takes the last point off, not the equal start
        activity.routeEditor.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(6));
        assertEquals(2, points.size());
        assertEquals(59.30, points.get(0).getLatitude(), 1e-9);
        assertEquals(59.32, points.get(1).getLatitude(), 1e-9);
        activity.routeEditor.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(7));
        activity.routeEditor.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(1));
        idle();
        androidx.fragment.app.DialogFragment d = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        android.app.AlertDialog dlg = (android.app.AlertDialog) d.getDialog();
        ((android.widget.EditText) dlg.findViewById(R.id.et_name)).setText("Bridge to hill");
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !RouteStore.getInstance(app).queryRoutes("name=?", new String[]{"Bridge to hill"}, null, null).isEmpty());
        WayPoint saved = RouteStore.getInstance(app).queryRoutes("name=?", new String[]{"Bridge to hill"}, null, null).get(0);
        assertEquals(3, RouteStore.getInstance(app).getPoints(saved.key).size());
    }

    /**
     * Route editing with routing: once the connectivity check answers, the editor shows its "calculate route"
     * box; with it checked, taps at two places give a segment computed by GraphHopperRouter against
     * the routing stand-in (reached as the JVM's HTTP proxy, as in GraphHopperRouterTest). An
     * appended waypoint is routed to as well, and a stored route edited so is saved.
     */
    @Test
    public void routeEditorRoutesTheSegmentWhenRoutingIsOn() throws Exception {
        com.miberen.stubs.StandInServer.start();
        com.miberen.stubs.StandInServer.register(new java.net.URL(JsonRequestHelper.getRoutingUrl()).getHost(),
                new com.miberen.stubs.RoutingStandIn());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "80");
        try {
            InAppBillingManager.ownedFlags |= 257; // the test's own call: the pro item owned
            SwedenMapsActivity activity = startMap(new Intent(app, SwedenMapsActivity.class));
            assertTrue(MapTestSupport.performMenuItem(activity, 11));
            idleUntil(() -> activity.findViewById(R.id.cb_calc_route) != null);
            ((android.widget.CheckBox) activity.findViewById(R.id.cb_calc_route)).setChecked(true);
            ScreenTileMapView map = activity.mapView;
            MapTestSupport.draw(map); // as on screen: the editor's overlay keeps the map view it is drawn in
            // taps on the map: each adds one point, and the editor routes once there are two
            RouteEditController editor = activity.routeEditor;
            java.lang.reflect.Field overlay = RouteEditController.class.getDeclaredField("routeEditor");
            overlay.setAccessible(true);
            float[][] at = {{100, 100}, {220, 340}};
            for (int i = 0; i < at.length; i++) {
                MapTestSupport.tap(map, at[i][0], at[i][1]);
                idle();
                assertEquals(i + 1, ((RouteOverlay) overlay.get(editor)).getRouteSize());
            }
            com.miberen.mapapp.model.AGeoPoint start = map.screenToGeo(100, 100, new com.miberen.mapapp.model.AGeoPoint());
            com.miberen.mapapp.model.AGeoPoint end = map.screenToGeo(220, 340, new com.miberen.mapapp.model.AGeoPoint());
            idleUntil(() -> editor.routeResult != null && Math.abs(end.getLatitude()
                    - editor.routeResult.route.waypoints.get(editor.routeResult.route.waypoints.size() - 1).getLatitude()) < 1e-4);
            assertTrue(editor.routeResult.error, editor.routeResult.success);
            // the stand-in names the route after the vehicle and runs it from the first point to the last
            assertEquals(GraphHopperRouter.vehicleAt(0), editor.routeResult.route.name);
            java.util.List<com.miberen.mapapp.model.AGeoPoint> line = editor.routeResult.route.waypoints;
            assertEquals(start.getLongitude(), line.get(0).getLongitude(), 1e-4);
            assertEquals(end.getLatitude(), line.get(line.size() - 1).getLatitude(), 1e-4);
            // the editor shows the routed length, the router's distance
            String length = ((android.widget.TextView) activity.findViewById(R.id.tv_route_dist)).getText().toString();
            String routed = com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(editor.routeResult.route.provider.rating, null).toDisplayString(activity);
            assertTrue(length + " / " + routed, length.contains(routed));

            // an appended waypoint is routed to as well
            com.miberen.mapapp.model.AGeoPoint hill = map.screenToGeo(300, 200, new com.miberen.mapapp.model.AGeoPoint());
            long id = WayPointStore.getInstance(app).insert(new WayPoint("Hill", hill.getLatitude(), hill.getLongitude(), 0L));
            activity.onActivityResult(24, android.app.Activity.RESULT_OK, new Intent().putExtra("wps_ids", new long[]{id}));
            idleUntil(() -> Math.abs(hill.getLatitude() - editor.routeResult.route.waypoints.get(editor.routeResult.route.waypoints.size() - 1).getLatitude()) < 1e-4);
            assertEquals(hill.getLatitude(), editor.routeResult.route.waypoints.get(editor.routeResult.route.waypoints.size() - 1).getLatitude(), 1e-4);

            // a stored route opened in the editor from the route list (its "edit" action): a tapped
            // point is routed to, and saving keeps the edited points in the stored route
            RouteStore routes = RouteStore.getInstance(app);
            long routeId = routes.insertPoints(new WayPoint(-1L, "Harbour"), new java.util.ArrayList<>(java.util.Arrays.asList(
                    new com.miberen.mapapp.model.AGeoPoint(59.33, 18.06), new com.miberen.mapapp.model.AGeoPoint(59.34, 18.08))));
            SwedenMapsActivity editing = startMap(new Intent(app, SwedenMapsActivity.class).setAction(Intent.ACTION_VIEW)
                    .putExtra("com.miberen.view.what", "com.miberen.edit.route").putExtra("routeIds", new long[]{routeId}));
            idleUntil(() -> editing.findViewById(R.id.cb_calc_route) != null);
            ((android.widget.CheckBox) editing.findViewById(R.id.cb_calc_route)).setChecked(true);
            ScreenTileMapView routeMap = editing.mapView;
            MapTestSupport.draw(routeMap);
            RouteEditController storedEditor = editing.routeEditor;
            MapTestSupport.tap(routeMap, 220, 340);
            com.miberen.mapapp.model.AGeoPoint added = routeMap.screenToGeo(220, 340, new com.miberen.mapapp.model.AGeoPoint());
            idleUntil(() -> storedEditor.routeResult != null && Math.abs(added.getLatitude()
                    - storedEditor.routeResult.route.waypoints.get(storedEditor.routeResult.route.waypoints.size() - 1).getLatitude()) < 1e-4);
            assertTrue(storedEditor.routeResult.success);

            storedEditor.onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(1));
            idle();
            androidx.fragment.app.DialogFragment d = (androidx.fragment.app.DialogFragment) editing.getSupportFragmentManager().findFragmentByTag("dialog");
            ((android.app.AlertDialog) d.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(() -> routes.getPoints(routeId).size() == 3);
            assertEquals(3, routes.getPoints(routeId).size());
            assertEquals(added.getLatitude(), routes.getPoints(routeId).get(2).getLatitude(), 1e-6);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * The trip computer in its fragment form: the full-screen trip computer fills its grid with the 15 fields
     * of its layout and shows the fed speed.
     */
    @Test
    public void fullscreenTripComputerFragmentShowsItsFields() throws Exception {
        startTracking();
        androidx.appcompat.app.AppCompatActivity host = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NSTripMasterFragmentFullscreen()).commitNow();
        idle();
        ITrackingService s = ITrackingService.TrackingServiceStub.asInterface(service.onBind(new Intent(app, TrackingService.class)));
        s.startRecording();
        feedFix(59.33, 18.06, 12, System.currentTimeMillis());
        android.view.View root = host.getWindow().getDecorView();
        String speed = TrackDataFieldsManager.getLabel(host, 1);
        idleUntil(() -> "5.4".equals(fieldValue(root, speed)));
        assertEquals("5.4", fieldValue(root, speed));
        assertEquals(15, ((android.view.ViewGroup) root.findViewById(R.id.agridlayout)).getChildCount());
    }
}
