/*
 * Robolectric tests that fill the waypoint and track stores, open each list screen with a plain
 * intent, and check the rows its adapter builds. Both stores are singletons keyed to the
 * application. They are closed after every test, so the next test opens them again on its own
 * application. The list screens query off the main thread, so await keeps idling the main looper
 * until the adapter holds the expected number of rows.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.WayPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The waypoint and track lists, opened as the map screen's drawer opens them, list the stored items. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Application of the current Robolectric run; both stores are obtained through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so handles opened on this run's application are never reused by the
     * next test's application.
     */
    @After
    public void closeStores() {
        WayPointStore.close();
        TrackDatabase.close();
    }

    /** Runs the main looper until the condition holds (the lists query on AsyncTask threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of idle plus a 20 ms sleep, about 4 s. The sleep gives the query
        // threads time to post their results, and idle then delivers them.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and a hard assert, so a timeout fails the test instead of returning
        // quietly.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the exact count. If more rows than expected arrive, the wait runs out and the
     * assert inside await fails.
     */
    private static ListView listOf(android.app.Activity activity, int count) throws InterruptedException {
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    @Test
    public void waypointListShowsTheStoredWaypoints() throws Exception {
        WayPointStore store = WayPointStore.getInstance(app);
        // The two timestamps are 100 000 ms apart; the later-inserted waypoint is expected first.
        store.insert(new WayPoint("Harbour", 59.3293, 18.0686, 1_700_000_000_000L));
        store.insert(new WayPoint("Summit", 63.4305, 10.3951, 1_700_000_100_000L));

        // As TileMapActivity.showWaypoints starts it: a plain intent, no extras.
        NSWaypointListFragmentActivity activity = Robolectric.buildActivity(NSWaypointListFragmentActivity.class,
                new Intent(app, NSWaypointListFragmentActivity.class)).setup().get();
        ListView list = listOf(activity, 2);

        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter inflate a fresh row for each call.
        View first = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        assertEquals("Summit", text(first, R.id.name));     // newest first (sort by id)
        assertEquals("Harbour", text(second, R.id.name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_coord).getVisibility());
    }

    @Test
    public void trackListShowsTheStoredTracks() throws Exception {
        TrackDatabase db = TrackDatabase.getInstance(app);
        long t = 1_700_000_000_000L;
        // Three fixes 10 000 ms apart, each 0.001 degrees further north; the "3 points" asserted
        // below counts exactly these.
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            l.setLatitude(59.33 + i * 0.001);
            l.setLongitude(18.06);
            l.setTime(t + i * 10_000);
            db.addTrackPoint(l, 1.5f, 1.5f);
        }
        // Collects the points added above into one track, labelled with this name and activity.
        db.saveRecording(new Poi("Evening ride", "Cycling", ""));

        // As TileMapActivity.showTracks starts it: a plain intent, no extras.
        TrackListFragmentActivity activity = Robolectric.buildActivity(TrackListFragmentActivity.class,
                new Intent(app, TrackListFragmentActivity.class)).setup().get();
        ListView list = listOf(activity, 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening ride", text(row, R.id.name));
        assertEquals("Cycling", text(row, R.id.activity));
        assertEquals("3 points", text(row, R.id.points));
    }
}
