/*
 * Drives track recording end to end under Robolectric: a TrackingService instance is created
 * directly and registered as the bind target for its component, so TripMasterActivity and a
 * TrackingServiceConnection reach the same binder. Tests then click menu items and check the
 * service's state flags, its notification and the TrackDatabase. Location fixes are injected
 * through the shadow location manager, and the main looper is idled after each step so posted work
 * runs. TrackDatabase.close runs before and after every test.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.miberen.mapapp.model.Poi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Recording a track through the trip computer, the tracking service and the save dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** Runs the main looper until the condition holds (the service handles fixes on its own thread). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with a 20 ms sleep, about four seconds in all, idling the main
        // looper each round so results posted from the service thread are delivered; the final
        // idle and assert make the test fail instead of hang when the condition never holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Builds a GPS fix at the given position and time with 5 m accuracy and 1.5 m/s speed, pushes
     * it to registered listeners through the shadow location manager, and idles the main looper so
     * main-thread listeners run before returning.
     */
    private void feedFix(double lat, double lon, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5f);
        fix.setSpeed(1.5f);
        fix.setTime(time);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the title of the notification with id 1, or null when there is none or its channel
     * is missing; the tests read null as no notification.
     */
    private String notificationTitle() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        // Android 8 drops (or, for the foreground one, fails on) a notification whose channel doesn't exist.
        return n == null || nm.getNotificationChannel(n.getChannelId()) == null ? null
                : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * With both annotations, the same close call surrounds every test.
     */
    @Before
    @After
    public void closeTrackStore() {
        TrackDatabase.close();
    }

    /** The running service, bound as TrackingServiceConnection binds it, and the trip computer bound to it. */
    private ITrackingService bound;
    private TrackingServiceConnection connection;

    private TripMasterActivity startTripMaster() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackingService trackingService = Robolectric.buildService(TrackingService.class).create().get();
        // Registers the service's own binder for its component name, so every bindService call for
        // TrackingService, from the activity or the connection below, receives that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                trackingService.onBind(new Intent(app, TrackingService.class)));
        // The callback stores the delivered interface in bound; the idle below lets it arrive
        // before assertNotNull checks it.
        connection = new TrackingServiceConnection(app, service -> bound = service);
        TripMasterActivity tripMaster = Robolectric.buildActivity(TripMasterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bound);
        return tripMaster;
    }

    @Test
    public void recordsFixesAndSavesTheTrackUnderItsName() throws Exception {
        TripMasterActivity tripMaster = startTripMaster();
        // A freshly created service reports no state flags.
        assertEquals(0, bound.getStateFlags());

        // The record item asks the service to record: it waits for a fix, in the foreground.
        assertTrue(shadowOf(tripMaster).clickMenuItem(402));
        shadowOf(Looper.getMainLooper()).idle();
        // Only bit 2 is checked, so other flags set while waiting for a fix don't affect the
        // assertion.
        assertEquals(2, bound.getStateFlags() & 2);
        assertEquals(app.getString(R.string.waiting_for_gps_fix), notificationTitle());

        // Fixes from the location manager reach the service: recording becomes active and stores them.
        long t = System.currentTimeMillis();
        feedFix(59.3300, 18.0600, t);
        // The first fix is awaited on its own, so the later fixes arrive only after it has been
        // stored.
        await(() -> TrackDatabase.getInstance(app).hasTrackPoints());
        // Each following fix lies 0.001 degree further north, roughly 111 m, and ten seconds after
        // the previous one.
        feedFix(59.3310, 18.0600, t + 10_000);
        feedFix(59.3320, 18.0600, t + 20_000);
        await(() -> TrackDatabase.getInstance(app).getTrackPoints(64558L).size() == 3);
        assertEquals(64, bound.getStateFlags() & 64);
        assertEquals(app.getString(R.string.recording_track), notificationTitle());

        // Record again: the save dialog; its name goes with the track into the track store.
        assertTrue(shadowOf(tripMaster).clickMenuItem(402));
        shadowOf(Looper.getMainLooper()).idle();
        SaveTrackDialogFragment dialog = (SaveTrackDialogFragment) tripMaster.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.et_name)).setText("Morning walk");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The track is awaited because the save may finish off the main thread.
        await(() -> !TrackDatabase.getInstance(app).queryTracks("name=?", new String[]{"Morning walk"}, null).isEmpty());

        ArrayList<Poi> saved = TrackDatabase.getInstance(app).queryTracks("name=?", new String[]{"Morning walk"}, null);
        // The saved track keeps all three points under its own key, while the recording store is
        // left empty.
        assertEquals(3, TrackDatabase.getInstance(app).getTrackPoints(saved.get(0).key).size());
        assertFalse(TrackDatabase.getInstance(app).hasTrackPoints());
        // Saving clears both bit 2 and bit 64 and removes the notification.
        assertEquals(0, bound.getStateFlags() & (2 | 64));
        assertEquals(null, notificationTitle());
        // Unbinds the test's own connection so it doesn't outlive the test.
        connection.unbind();
    }

    @Test
    public void theFreeVersionRecordsNoFourthTrack() throws Exception {
        TrackDatabase tracks = TrackDatabase.getInstance(app);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Three saved tracks, each built from one empty fix, are stored before the activity
        // starts.
        for (int i = 0; i < 3; i++) {
            tracks.addTrackPoint(fix, 0f, 0f);
            tracks.saveRecording(new Poi("Track " + i, "", ""));
        }
        TripMasterActivity tripMaster = startTripMaster();

        assertTrue(shadowOf(tripMaster).clickMenuItem(402));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tripMaster.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ProFeatureDialog);
        // With three tracks saved, the record click shows the pro-feature dialog and leaves the
        // service without flags or a notification.
        assertEquals(0, bound.getStateFlags());
        assertEquals(null, notificationTitle());
    }

    @Test
    public void theCheckedGotoItemStopsTheGoto() throws Exception {
        TripMasterActivity tripMaster = startTripMaster();
        bound.startGoto(59.33, 18.06, "Target", 7L);
        // Starting a goto sets bit 16, which the menu click below is expected to clear.
        assertEquals(16, bound.getStateFlags() & 16);

        // 301 is the navigation submenu's checked "Goto" item (TileMapActivity.buildNavMenu).
        assertTrue(shadowOf(tripMaster).clickMenuItem(301));
        // The click must clear both bit 16 and bit 128.
        assertEquals(0, bound.getStateFlags() & (16 | 128));
    }
}
