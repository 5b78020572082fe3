/*
 * Drives the screen for a recorded but unsaved track from start to finish under Robolectric. A
 * real TrackingService is bound, and TripMasterActivity's menu item 402 starts recording. Three
 * simulated GPS fixes are then fed in, one at a time, until each shows up under track key 64558.
 * The screen is opened with a map layer chosen in preferences and checked for its date, duration,
 * distance and preview. Its continue, save and discard buttons are then pressed, and the track
 * database is inspected after each.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static com.miberen.mapapp.MapTestSupport.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.overlay.RouteOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The data of a recorded track that is not saved yet, and its save, continue and discard. */
@RunWith(RobolectricTestRunner.class)
public class UnsavedTrackDataTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ITrackingService bound;
    private long start;

    /**
     * Runs both before and after every test, so each test works with a TrackDatabase that has just
     * been closed and no points from one test reach the next.
     */
    @Before
    @After
    public void closeTrackStore() {
        TrackDatabase.close();
    }

    /**
     * The 5 m accuracy goes with each fix. Idling the main looper after the simulated fix lets
     * listeners on the main thread receive it before this method returns.
     */
    private void feedFix(double lat, double lon, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setTime(time);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records three fixes 10 s and 111 m apart through the trip computer, as TrackingTest does. */
    private void recordThreeFixes() throws Exception {
        // The permission and the enabled GPS provider are set before the service and the activity
        // are built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackingService trackingService = Robolectric.buildService(TrackingService.class).create().get();
        // Makes any bindService call for TrackingService receive this service's own binder. The
        // connection built next gets it and stores it in bound, which the continue step reads.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                trackingService.onBind(new Intent(app, TrackingService.class)));
        new TrackingServiceConnection(app, service -> bound = service);
        TripMasterActivity tripMaster = Robolectric.buildActivity(TripMasterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // clickMenuItem returns false if item 402 is not handled, which fails the test here. The
        // idle lets the click's effect settle before any fix arrives.
        assertTrue(shadowOf(tripMaster).clickMenuItem(402));
        shadowOf(Looper.getMainLooper()).idle();
        // The fixes are stamped start, start + 10 000 and start + 20 000 ms, at latitudes 59.330,
        // 59.331 and 59.332 with the same longitude.
        start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            feedFix(59.3300 + i * 0.001, 18.0600, start + i * 10_000);
            final int n = i + 1;
            // n is a final copy of i + 1 for the lambda. Waiting for exactly n points under key
            // 64558 keeps feeding and storing in step, one point per fix.
            await(() -> TrackDatabase.getInstance(app).hasTrackPoints() && TrackDatabase.getInstance(app).getTrackPoints(64558L).size() == n);
        }
    }

    /**
     * Stores the first layer's row id under map.layer.id before the screen is built. It then waits
     * until the distance text is filled, which the test takes as the sign that the unsaved track
     * has been read and shown.
     */
    private UnsavedTrackDataActivity openScreen() throws Exception {
        // the map the user has chosen, as the program's start stores it: the preview shows it
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id",
                LayerManager.getInstance(app).queryLayers(null, null).get(0).rowId).commit();
        UnsavedTrackDataActivity act = Robolectric.buildActivity(UnsavedTrackDataActivity.class).setup().get();
        TextView dist = act.findViewById(R.id.tv_dist);
        await(() -> dist.getText().length() > 0);
        return act;
    }

    @Test
    public void showsTheUnsavedTrackThenContinuesAndSaves() throws Exception {
        recordThreeFixes();
        UnsavedTrackDataActivity act = openScreen();
        // The expected date comes from the first stored point's own time, formatted by DateTimes,
        // so it matches whatever time the service recorded.
        long first = TrackDatabase.getInstance(app).getTrackPoints(64558L).get(0).time;
        assertEquals(com.miberen.mapapp.util.DateTimes.formatDateTime(first), ((TextView) act.findViewById(R.id.tv_date)).getText().toString());
        // Worked trace: fixes at 0, 10 and 20 s give 20 s from first to last. Two latitude steps
        // of 0.001°, about 111 m each, add up to the 223 m shown.
        assertEquals("20s", ((TextView) act.findViewById(R.id.tv_duration)).getText().toString());
        assertEquals("223 m", ((TextView) act.findViewById(R.id.tv_dist)).getText().toString());
        // the preview draws the points, centred on them
        TileMapPreviewFragment preview = (TileMapPreviewFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragMapPreview);
        TileMapView2 map = preview.getView().findViewById(R.id.mapview);
        await(() -> map.getMapOverlays().stream().anyMatch(o -> o instanceof RouteOverlay));
        // The middle of 59.330 to 59.332 is 59.331, which the map centre must match within 0.001.
        assertEquals(59.331, map.getLatitude(), 0.001);

        // continue: the screen closes, the recording goes on with its points
        act.findViewById(R.id.buttonContinue).performClick();
        assertTrue(act.isFinishing());
        // After continue, bit 64 of the bound service's state flags must be set, and all three
        // points must still wait under key 64558.
        assertEquals(64, bound.getStateFlags() & 64);
        assertEquals(3, TrackDatabase.getInstance(app).getTrackPoints(64558L).size());

        // save: the points become a stored track
        UnsavedTrackDataActivity again = openScreen();
        // The reopened screen gets its own service reference, so save is pressed only once that
        // field is set.
        await(() -> again.service != null);
        again.findViewById(R.id.buttonSave).performClick();
        assertTrue(again.isFinishing());
        // Saving empties the unsaved points. The first stored track must then hold all three, read
        // back under its own key.
        await(() -> !TrackDatabase.getInstance(app).hasTrackPoints());
        Poi saved = TrackDatabase.getInstance(app).queryTracks(null, null, null).get(0);
        assertEquals(3, TrackDatabase.getInstance(app).getTrackPoints(saved.key).size());
    }

    @Test
    public void discardDeletesTheUnsavedTrack() throws Exception {
        recordThreeFixes();
        UnsavedTrackDataActivity act = openScreen();
        act.findViewById(R.id.buttonDiscard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The discard button shows a confirmation as a dialog fragment tagged "dialog". Its
        // positive button confirms.
        AlertDialog ask = (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !TrackDatabase.getInstance(app).hasTrackPoints());
        // A confirmed discard must leave neither unsaved points nor a stored track.
        assertTrue(TrackDatabase.getInstance(app).queryTracks(null, null, null).isEmpty());
    }
}
