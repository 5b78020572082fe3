/*
 * Launches NSMapAppStartActivity with StandInServer running and TileServerStandIn registered for
 * "maps8.example", then walks the start screen, the terms dialog, the main map and the map picker,
 * saving a PNG at each one. save lays a view out at its own size, or at a fixed pixel size when it
 * has none, draws it repeatedly while idling the looper, and writes the bitmap. awaitNextActivity
 * polls the start activity's queue of started activities. The order matters: the servers and
 * device setup come before the start activity is built, and the TrackingService binder must be
 * registered before SwedenMapsActivity runs setup().
 */
package com.miberen.mapapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.miberen.stubs.StandInServer;
import com.miberen.stubs.TileServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: runs the program from its launcher under Robolectric with the stand-in
 * server up, accepts the terms and saves a PNG of each screen it reaches under target/screens/.
 * Run with: mvn -B test -Dtest=StartTour
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class StartTour {

    /**
     * The path is relative, so it resolves against the working directory of the test run.
     */
    private final File screens = new File("target/screens");

    private void save(View root, String name) throws Exception {
        // mkdirs does nothing when the directory already exists, and its result is ignored.
        screens.mkdirs();
        // A view that has not been laid out reports width and height 0. In that case the fallback
        // is 822 by 1462 px, which is the configured 411dp by 731dp at xhdpi's density of 2. Both
        // specs are EXACTLY, so the view takes exactly that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 1462, View.MeasureSpec.EXACTLY));
        // layout sets getWidth and getHeight to the measured size that createBitmap uses next. A
        // zero size there would make createBitmap throw IllegalArgumentException.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Tiles are asked for while drawing and come in from the background: draw until they are in.
        for (int i = 0; i < 40; i++) {
            root.draw(new Canvas(bmp));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last draw after the final idle, so the bitmap shows whatever the last round
        // delivered.
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            // For PNG, which is lossless, the quality argument 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(screens, name + ".png").getAbsolutePath());
    }

    /**
     * Returns the first activity started from `from`, or null after 500 rounds of 20 ms, about 10
     * seconds. This is the same polling StartTest uses after accepting the terms.
     */
    private static Intent awaitNextActivity(Activity from) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) Thread.sleep(20);
        }
        return next;
    }

    @Test
    public void tour() throws Exception {
        // Both servers are set up before any activity that fetches is created.
        StandInServer.start();
        TileServerStandIn.register("maps8.example");
        // Reuses StartTest's device setup so that the billing bind intent resolves and StatFs
        // reports free space.
        StartTest.setUpDevice();
        Application app = RuntimeEnvironment.getApplication();

        NSMapAppStartActivity start = Robolectric.buildActivity(NSMapAppStartActivity.class).setup().get();
        // Idling lets the terms dialog fragment be added before the first screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        save(start.getWindow().getDecorView(), "1-start");
        // The cast assumes the fragment tagged "dialog" is a DialogFragment. A missing tag throws
        // NullPointerException.
        Dialog terms = ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        save(terms.getWindow().getDecorView(), "2-terms");
        ((android.app.AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = awaitNextActivity(start);
        // On timeout, the start screen is saved as it stands so the stopped state can be seen, and
        // then the test fails.
        if (next == null) {
            save(start.getWindow().getDecorView(), "3-start-stopped");
            throw new AssertionError("the start did not reach the main activity");
        }
        System.out.println("started: " + next.getComponent().getClassName());

        // The main map binds the tracking service, which the start has started.
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // With this mapping, the shadow application hands the service's own onBind binder to any
        // bindService call for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                service.onBind(new Intent(app, TrackingService.class)));
        // Building from next passes on the start's extras, such as "frst.strt". visible() attaches
        // the window so the decor view gets a real size for save.
        SwedenMapsActivity main = Robolectric.buildActivity(SwedenMapsActivity.class, next).setup().visible().get();
        ScreenTileMapView map = main.mapView;
        // This is a fixed wait of 200 times 25 ms, 5 seconds, for the first tiles. It has no
        // completion condition.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        save(main.getWindow().getDecorView(), "3-main-map");
        System.out.println("layer: " + map.getTileCache().getTitle(main) + ", zoom " + map.getZoomLevel());

        // The first layer's address is hidden: choose TopoWebb in the map picker (menu item 1), as a user would.
        shadowOf(main).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is found by the "layerToggle" tag in the main map's fragment manager. It is
        // used as a dialog fragment below, through getDialog.
        LayerGroupsActivity picker = (LayerGroupsActivity) main.getSupportFragmentManager().findFragmentByTag("layerToggle");
        // tab stays null if no child fragment is a TopoLayerGroupsFragment, and the loop below
        // then throws NullPointerException on tab.adapter.
        LayerGroupsActivity.TopoLayerGroupsFragment tab = null;
        // If there were several matches, the last one would win.
        for (Fragment f : picker.getChildFragmentManager().getFragments()) {
            if (f instanceof LayerGroupsActivity.TopoLayerGroupsFragment) tab = (LayerGroupsActivity.TopoLayerGroupsFragment) f;
        }
        // Waits up to 400 times 25 ms, 10 seconds, for the tab's adapter to be set.
        for (int i = 0; i < 400 && tab.adapter == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        save(picker.getDialog().getWindow().getDecorView(), "4-map-picker");
        // The arguments follow ExpandableListView's child-click listener: parent list, child view
        // (null here), group 0, child 1, id 1.
        tab.onChildClick(tab.listView, null, 0, 1, 1);
        // Another fixed 5-second wait, so the newly chosen layer's tiles can come in before the
        // screenshot.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        save(main.getWindow().getDecorView(), "5-main-map-topowebb");
        System.out.println("layer: " + map.getTileCache().getTitle(main) + ", zoom " + map.getZoomLevel());
    }
}
