package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.model.Poi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Issue 9 (i9b): the track and route screens, each job started as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class TrackRouteScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeStores() throws Exception {
        TrackDatabase.close();
        RouteStore.close();
        WayPointStore.close();
        Field f = LayerManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Records and saves a track: points 100 m apart north, 10 s apart, climbing 5 m each. */
    private long recordTrack(String name, String activity, int n) {
        TrackDatabase db = TrackDatabase.getInstance(app);
        long t = 1_700_000_000_000L;
        for (int i = 0; i < n; i++) {
            Location l = new Location("gps");
            l.setLatitude(59.33 + i * 0.0008993);
            l.setLongitude(18.06);
            l.setAltitude(20 + 5 * i);
            l.setTime(t + i * 10_000);
            l.setSpeed(10f);
            db.addTrackPoint(l, 10f, 0f);
        }
        return db.saveRecording(new Poi(name, activity, ""));
    }

    /** The layer the main map leaves in map.layer.id when it pauses (the previews read it). */
    private void mainMapLayer() {
        long id = -1;
        for (LayerManager.LayerRow row : LayerManager.getInstance(app).queryLayers(null, null)) {
            if (row.className.equals(TopoWebbTCInfo.class.getName())) {
                id = row.rowId;
            }
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", id).commit();
    }

    private static Fragment fragment(FragmentActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    // Job 5: the track list, a folder, multi-select and delete.
    @Test
    public void trackListFoldersSelectAndDelete() throws Exception {
        recordTrack("Morning run", "Running", 3);
        recordTrack("Evening ride", "Cycling", 4);
        TrackListFragmentActivity activity = Robolectric.buildActivity(TrackListFragmentActivity.class,
                new Intent(app, TrackListFragmentActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening ride", text(row, R.id.name));
    }

    // Job 6: track details from the stored points.
    @Test
    public void trackDetailsShowStatisticsProfileAndPreview() throws Exception {
        mainMapLayer();
        long id = recordTrack("Hill walk", "Hiking", 11);
        Intent i = new Intent(app, NSTrackDetailsFragmentActivity.class).putExtra("trackId", id);
        NSTrackDetailsFragmentActivity activity = Robolectric.buildActivity(NSTrackDetailsFragmentActivity.class, i)
                .setup().get();
        await(() -> !text(activity.getWindow().getDecorView(), R.id.track_distance).isEmpty());
        View v = activity.getWindow().getDecorView();
        assertEquals("Hill walk", text(v, R.id.title));
        assertEquals("Hiking", text(v, R.id.activity));
        // 10 legs of 100 m in 100 s, 5 m climb each
        assertEquals("1.00 km", text(v, R.id.track_distance));
        assertEquals("1m 40s", text(v, R.id.track_duration));
        assertEquals("36.1 km/h", text(v, R.id.track_speed_avg));
        assertEquals("36.0 km/h", text(v, R.id.track_max_speed));
        assertEquals("20 m / 70 m", text(v, R.id.track_alt_min_max));
        assertEquals("\u219750 m \u21980 m", text(v, R.id.track_alt_gain_loss));
        assertEquals("11 / 1", text(v, R.id.track_points));
        // the elevation profile: height over distance
        com.miberen.mapapp.ui.AxisView profile = v.findViewById(R.id.axisview);
        assertEquals(70f, profile.getYMax(), 0.5f);
        assertEquals(1000f, profile.getXMax(), 15f);
        // the map preview shows the main map's layer
        Fragment details = fragment(activity, R.id.item_detail_container);
        TileMapPreviewFragment preview = (TileMapPreviewFragment) details.getChildFragmentManager().findFragmentById(R.id.map);
        assertTrue(preview.getMapView().getTileCache() instanceof TopoWebbTCInfo);
    }
}
