/*
 * Runs location tracking as a bound Android service that keeps working without an open activity.
 * Clients call the TrackingBinder to start or stop recording, go-to navigation, route following
 * and locate-me, and register TrackingCallback listeners that receive state and location
 * broadcasts. The bit set in stateFlags records which modes are on: each mode starts in a waiting
 * bit that is switched to its active bit when the first usable fix arrives. GPS fixes sent to the
 * service itself pass through a single-thread executor into processGpsLocation, which updates
 * speed, distance, bearing and route progress and stores track points; locate-me instead uses
 * separate GPS and network listeners feeding handleGpsLocation and handleNetworkLocation.
 * Notifications carry stop actions whose broadcasts come back through StopActionReceiver to the
 * binder, and the counters are saved to SharedPreferences in onDestroy and loaded again in
 * onCreate.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.widget.Toast;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.LocationUtil;
import com.miberen.mapapp.util.OrientationTracker;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.Strings;
import com.miberen.mapapp.util.UnitFormatter;
import com.miberen.notification.NotificationAction;
import com.miberen.notification.NotificationListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that handles the tracking in background without an open activity.
 */
public class TrackingService extends Service implements LocationListener, AudioManager.OnAudioFocusChangeListener, OrientationTracker.OrientationListener {

    /**
     * Fixed go-to destination. It keeps the id and name reported by getTargetId and getTargetName,
     * and a Location built from the coordinates so that distanceTo and bearingTo can be used
     * directly against incoming fixes.
     */
    private static class GotoTarget {

        final String name;
        final long id;
        final Location location;

        GotoTarget(double latitude, double longitude, String name, long id) {
            this.name = name;
            this.id = id;
            // The provider string is only a label. Only latitude and longitude are set, so this
            // location carries no time, accuracy or altitude.
            location = new Location(getClass().getName());
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
    }

    /**
     * Binder that is handed out to the clients of this service.
     */
    public class TrackingBinder extends ITrackingService.TrackingServiceStub {

        /**
         * Id of the last loaded route, reported by getRouteId; -1 until startRouting
         * succeeds.
         */
        private long routeId = -1;

        /**
         * Get the best location for the time being.
         */
        private Location getBestLocation() {
            // A fix of our own younger than five minutes (5 * 60 * 1000 = 300000 ms) wins
            // outright. Otherwise the system's last known location is used if it is newer than
            // that stale fix. When neither holds, the method falls through and returns the last
            // known location anyway. Example: a fix 360000 ms old fails the age test, so a newer
            // last known location replaces it.
            Location lastKnown;
            if (previousFixLocation != null) {
                long diff = (System.currentTimeMillis() - previousFixLocation.getTime());
                if (diff < 5L * 60L * 1000L) {
                    return previousFixLocation;
                }
                lastKnown = LocationUtil.getLastKnownLocation(TrackingService.this);
                if (lastKnown != null && lastKnown.getTime() > previousFixLocation.getTime()) {
                    return lastKnown;
                }
            }
            return LocationUtil.getLastKnownLocation(TrackingService.this);
        }

        /**
         * Resets the locate me states.
         *
         * @return true if any state was changed.
         */
        private boolean resetServices() {
            // Snapshot taken before clearing; comparing it with stateFlags at the end gives the
            // return value.
            int before = stateFlags;
            if (hasState(STATE_LOCATE_ME_NETWORK)) {
                clearState(STATE_LOCATE_ME_NETWORK);
            }
            if (hasState(STATE_LOCATE_ME_GPS)) {
                clearState(STATE_LOCATE_ME_GPS);
            }
            // Read before the GPS active bit is cleared. STATE_LOCATE_ME_NETWORK_ACTIVE itself is
            // left set here, so a network locate-me that already has a fix keeps both its listener
            // and its state bit.
            boolean networkFixActive = hasState(STATE_LOCATE_ME_NETWORK_ACTIVE);
            if (hasState(STATE_LOCATE_ME_GPS_ACTIVE)) {
                clearState(STATE_LOCATE_ME_GPS_ACTIVE);
            }
            // network updates are only kept while a network fix is active
            if (!networkFixActive) {
                stopNetworkUpdates();
            }
            // The GPS locate-me listener is always removed, unlike the network one. The service's
            // own GPS registration from startGpsUpdates is a separate subscription and is left as
            // it is.
            stopGpsListener();
            // Cancels the locate-me notification on the phone and on the wearable, even when
            // network updates continue.
            cancelNotification(NOTIFICATION_LOCATE_ME_ON);
            return before != stateFlags;
        }

        @Override
        public void startGoto(double latitude, double longitude, String name, long id) throws RemoteException {
            // Clears the locate-me waiting bits and the GPS active bit, so the new mode runs on
            // the service's own GPS registration rather than on the locate-me listeners.
            resetServices();
            showGotoNotification(getString(R.string.waiting_for_location));
            // Does nothing if updates are already registered, so a goto started during a recording
            // reuses the same subscription.
            startGpsUpdates();
            distanceTrack = 0;
            // The waiting bit STATE_GOTO becomes STATE_GOTO_ACTIVE on the next accepted fix in
            // processGpsLocation. Distance and bearing to this target are updated only from then
            // on.
            gotoTarget = new GotoTarget(latitude, longitude, name, id);
            setState(STATE_GOTO);
            // Listeners are told only about a real change, because broadcastStateChange compares
            // against lastNotifiedFlags.
            broadcastStateChange();
        }

        @Override
        public boolean startRouting(long id) throws RemoteException {
            // Locate-me is reset even when the route turns out to be empty and false is returned.
            resetServices();

            ArrayList<AGeoPoint> points = RouteStore.getInstance(TrackingService.this).getPoints(id);
            // A null or empty point list leaves routeId, route and the state untouched and returns
            // false.
            if (points != null && points.size() != 0) {
                routeId = id;
                showRoutingNotification(getString(R.string.waiting_for_gps_fix));
                distanceTrack = 0;
                // The tracker's current point becomes gotoPoint and gotoLocation.
                // updateSpeedAndDistance measures against that point and moves it forward when
                // route.onLocation reports progress.
                route = new RouteTracker(points);
                setGotoPoint(route.getCurrentPoint());
                startGpsUpdates();
                setState(STATE_ROUTING);
                broadcastStateChange();
                return true;
            }
            return false;
        }

        @Override
        public void registerListener(TrackingCallback listener) throws RemoteException {
            // Uses the callbacks monitor, the same lock the broadcast methods hold around
            // beginBroadcast and finishBroadcast, so registration does not interleave with a
            // broadcast. The register result is only logged.
            synchronized (callbacks) {
                boolean res = callbacks.register(listener);
                AppLog.logInfo("registerCallback: " + res);
            }
        }

        @Override
        public void unregisterListener(TrackingCallback listener) throws RemoteException {
            synchronized (callbacks) {
                boolean res = callbacks.unregister(listener);
                AppLog.logInfo("unregisterCallback: " + res);
            }
        }

        @Override
        public void startRecording() {
            // Locate-me is dropped because recording takes over the service's own GPS feed.
            resetServices();

            // Makes the service a foreground service under NOTIFICATION_GPS_ON. On the first fix,
            // processGpsLocation reposts the same id with the recording title.
            startForegroundNotification();

            // Zeroes the counters for this track. A segmentStartTime of 0 marks that no segment is
            // open, so the next fix opens one. A null lastRecordedLocation makes the next fix be
            // stored without a distance check. distanceBase and timeBase are kept, so the average
            // speed still covers earlier segments.
            peakSpeed = distanceTrack = segmentDistance = 0;
            segmentStartTime = 0;
            lastRecordedLocation = distanceRefLocation = null;

            startGpsUpdates();

            // If goto or routing already has a fix with accuracy under 200 m, recording goes
            // active at once. Otherwise STATE_TRACKING waits for processGpsLocation to promote it.
            // Example: lastLocation with accuracy 35 while STATE_GOTO_ACTIVE is set gives
            // STATE_TRACKING_ACTIVE with a start time of now.
            if (hasState(STATE_GOTO_ACTIVE | STATE_ROUTING_ACTIVE) && lastLocation != null && lastLocation.getAccuracy() < 200) {
                setState(STATE_TRACKING_ACTIVE);
                recordStartTime = System.currentTimeMillis();
            } else {
                setState(STATE_TRACKING);
            }
            broadcastStateChange();
        }

        @Override
        public int startLocateMe() throws RemoteException {
            // Returns 1 when any GPS-fed mode already has a fix; no locate-me listeners are
            // started because the service's fixes already reach the listeners.
            if (hasState(STATE_TRACKING_ACTIVE | STATE_GOTO_ACTIVE | STATE_ROUTING_ACTIVE)) {
                return 1;
            } else if (hasState(STATE_LOCATE_ME_GPS | STATE_LOCATE_ME_NETWORK | STATE_LOCATE_ME_NETWORK_ACTIVE | STATE_LOCATE_ME_GPS_ACTIVE)) {
                return 2;
            }
            distanceTrack = 0;

            // The last known location is looked up off the main thread. It is shown only if no
            // locate-me fix has arrived in the meantime, so a stale position never replaces a live
            // one.
            new AsyncTask<Void, Void, Location>() {

                @Override
                protected Location doInBackground(Void... unused) {
                    return getBestLocation();
                }

                @Override
                protected void onPostExecute(Location mostRecent) {
                    if (mostRecent != null && !hasState(STATE_LOCATE_ME_NETWORK_ACTIVE | STATE_LOCATE_ME_GPS_ACTIVE)) {
                        showLastKnownLocation(mostRecent, true);
                    }
                }
            }.execute((Void) null);
            // Passes on requestProviderUpdates' code: 0 when at least one provider reports
            // enabled, 3 when none does or registration threw, and 2 when a locate-me listener is
            // still registered.
            return requestProviderUpdates();
        }

        @Override
        public void stopRecording() {
            // The newest fix may have been skipped by the 4 m rule in processGpsLocation. It is
            // written here so the stored track ends at the last known position.
            if (previousFixLocation != null && !previousFixLocation.equals(lastRecordedLocation)) {
                trackDatabase.addTrackPoint(previousFixLocation, currentSpeed, bearing);
            }

            // Closes the open segment by adding its distance and duration to distanceBase and
            // timeBase, which getAverageSpeed falls back to once no mode is active. Example: 1200
            // m over 600000 ms adds 1200 to distanceBase and 600000 to timeBase.
            if (segmentStartTime != 0) {
                segmentEndTime = System.currentTimeMillis();

                distanceBase += segmentDistance;
                timeBase += segmentEndTime - segmentStartTime;

                segmentStartTime = 0;
                segmentDistance = 0;

                // Nulling both references makes the next recording start fresh, without a jump
                // from this track's end.
                lastRecordedLocation = distanceRefLocation = null;
            }
            // Both the waiting and the active bit are cleared, so recording stops whether or not a
            // fix was ever received.
            clearState(STATE_TRACKING);
            clearState(STATE_TRACKING_ACTIVE);

            // GPS is released only when no other mode still has a bit set.
            stopGpsIfIdle();
            broadcastStateChange();

            // stopForeground(true) also removes the recording notification.
            stopForegroundNotification();
        }

        @Override
        public void resumeTracking() {
        }

        @Override
        public synchronized void stopRouting() {
            // routeId is left as it was, so getRouteId still reports the last route after
            // stopping.
            route = null;

            clearState(STATE_ROUTING);
            clearState(STATE_ROUTING_ACTIVE);

            stopGpsIfIdle();
            broadcastStateChange();

            cancelRouteNotification();
        }

        @Override
        public int getGpsStatus() {
            // Last status value that onStatusChanged received from the service's GPS registration.
            return gpsStatus;
        }

        @Override
        public AGeoPoint getGotoPoint() {
            return gotoPoint;
        }

        @Override
        public int getSatelliteCount() {
            return satelliteCount;
        }

        @Override
        public long getPointTimestamp(int index) {
            return 0L;
        }

        @Override
        public float getRemainingRouteDistance() {
            // Route length left after the current point, plus the straight-line distance to that
            // point; 0 without a route. Example: remainingLength 2500 and distanceToGoto 300 give
            // 2800.
            return route == null ? 0 : (float) (route.remainingLength + distanceToGoto);
        }

        @Override
        public float getCoveredRouteDistance() {
            if (route == null) {
                return 0;
            }
            // Covered distance is the total minus the remaining distance, clamped to the range 0
            // to totalLength. A detour that pushes the remaining distance above the total
            // therefore yields 0, not a negative value. Example: total 5000 with 2800 remaining
            // gives 2200; 5300 remaining gives 0.
            float remaining = (float) (route.remainingLength + distanceToGoto);
            return (float) Math.max(0, Math.min(route.totalLength, (route.totalLength - remaining)));
        }

        @Override
        public long getRouteId() {
            return routeId;
        }

        @Override
        public void saveRecording(final String name) throws RemoteException {
            // Stopping first writes the final point and closes the segment before the recording is
            // saved.
            stopRecording();

            new AsyncTask<Void, Void, Long>() {

                private String trackName;

                @Override
                protected Long doInBackground(Void... unused) {
                    // This local instance shadows the service's trackDatabase field for the
                    // background save.
                    TrackDatabase trackDatabase = TrackDatabase
                            .getInstance(getApplicationContext());
                    // When Strings.isBlank reports the name blank, DateTimes.formatNow() supplies
                    // it instead. The notification's stop action calls this method with null.
                    this.trackName = Strings.isBlank(name) ? DateTimes
                            .formatNow() : name;

                    // The returned id is checked against -1 below; only other ids produce the
                    // saved-track notification.
                    return trackDatabase.saveRecording(new Poi(this.trackName, "", ""));
                }

                @Override
                protected void onPostExecute(Long id) {
                    super.onPostExecute(id);
                    if (id != -1) {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplication(), "tracking_channel");

                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
                        mBuilder.setSmallIcon(R.drawable.ic_stat_notif_track_record);
                        mBuilder.setContentTitle(getString(R.string.app_name));
                        mBuilder.setContentText(new StringBuilder(getString(R.string.track_saved)).append(" (").append(trackName).append(")").toString());

                        // Tapping the notification or its action opens the track details for the
                        // saved id.
                        Intent nextIntent = new Intent(TrackingService.this, NSTrackDetailsFragmentActivity.class);
                        nextIntent.putExtra("trackId", id);
                        PendingIntent pi = PendingIntent.getActivity(TrackingService.this, 0, nextIntent, 0);
                        mBuilder.setContentIntent(pi);

                        mBuilder.setAutoCancel(true);
                        mBuilder.addAction(new NotificationCompat.Action(R.drawable.jk_nav_tracks_vector, getString(R.string.show_details), pi));

                        NotificationManagerCompat notMgr = NotificationManagerCompat.from(getApplicationContext());
                        // Posted under its own id, so it does not replace the ongoing mode
                        // notifications. onDestroy cancels it along with the others.
                        notMgr.notify(NOTIFICATION_TRACK_SAVED, mBuilder.build());
                    }
                }
            }.execute();
        }

        @Override
        public String getHeadingSource() throws RemoteException {
            // Set by handleGpsLocation to say whether the heading it last broadcast came from the
            // compass or the GPS course. It starts as the literal "debug".
            return locationSource;
        }

        @Override
        public void stopAllButRecording() {
            // Nothing is stopped while a recording has a fix, so an active recording also keeps
            // every other mode running.
            if (!hasState(STATE_TRACKING_ACTIVE)) {
                if (hasState(STATE_ROUTING | STATE_ROUTING_ACTIVE)) {
                    stopRouting();
                }

                if (hasState(STATE_GOTO | STATE_GOTO_ACTIVE)) {
                    stopGoto();
                }

                if (hasState(STATE_LOCATE_ME_GPS | STATE_LOCATE_ME_NETWORK | STATE_LOCATE_ME_NETWORK_ACTIVE | STATE_LOCATE_ME_GPS_ACTIVE)) {
                    stopLocateMe();
                }
                // A recording that is still waiting for a fix loses its foreground notification
                // here. Its flag is wiped with the rest below.
                if (hasState(STATE_TRACKING)) {
                    stopForegroundNotification();
                }
                // Setting the flags directly sends no state broadcast. Only the stop calls above
                // announce their own changes, and lastNotifiedFlags keeps its old value until the
                // next broadcast.
                stateFlags = 0;
                stopGpsUpdates();
            }
        }

        @Override
        public void dismissWearableNotification() throws RemoteException {
            // Passes the current state flags, not a notification id, to the wearable notifier.
            if (wearableNotifier != null) {
                wearableNotifier.cancelNotification(getStateFlags());
            }
        }

        @Override
        public void stopLocateMe() {
            // Clears all four locate-me bits, waiting and active alike.
            int before = stateFlags;
            if (hasState(STATE_LOCATE_ME_GPS)) {
                clearState(STATE_LOCATE_ME_GPS);
            }
            if (hasState(STATE_LOCATE_ME_NETWORK)) {
                clearState(STATE_LOCATE_ME_NETWORK);
            }
            if (hasState(STATE_LOCATE_ME_NETWORK_ACTIVE)) {
                clearState(STATE_LOCATE_ME_NETWORK_ACTIVE);
            }
            if (hasState(STATE_LOCATE_ME_GPS_ACTIVE)) {
                clearState(STATE_LOCATE_ME_GPS_ACTIVE);
            }
            // Only the locate-me listeners are removed. The service's own GPS registration used by
            // the other modes stays.
            if (networkListening || gpsListening) {
                stopAllUpdates();
            }
            broadcastStateChange();
            cancelNotification(NOTIFICATION_LOCATE_ME_ON);
        }

        @Override
        public synchronized void stopGoto() {
            // Clearing the target also turns off the arrival check in processGpsLocation and the
            // goto branch of updateSpeedAndDistance, which both test gotoTarget for null.
            gotoTarget = null;
            clearState(STATE_GOTO);
            clearState(STATE_GOTO_ACTIVE);
            stopGpsIfIdle();
            broadcastStateChange();
            cancelGotoNotification();
        }

        @Override
        public long getTargetId() throws RemoteException {
            // -1 when no goto target is set, which includes routing mode.
            return gotoTarget != null ? gotoTarget.id : -1l;
        }

        @Override
        public String getTargetName() throws RemoteException {
            // Routing sets no gotoTarget, so the name falls back to the label of the route's
            // current point. The result is null when neither goto nor routing has data.
            return gotoTarget != null ? gotoTarget.name : (route != null ? route.getCurrentLabel() : null);
        }

        @Override
        public synchronized void resetCounters(int clearFlags) throws RemoteException {
            // Each bit is tested on its own, so combined flags reset several groups in one call.
            // Example: clearFlags 5 (CLEAR_PATH | CLEAR_LAP) resets totalLength, the distance
            // reference and maxSpeed, but keeps the segment counters and the session top speed.
            if ((clearFlags & CLEAR_PATH) == CLEAR_PATH) {
                // Nulling the reference makes the next fix a new starting point, so no jump is
                // added across the reset.
                distanceRefLocation = null;
                totalLength = 0;
            }
            if ((clearFlags & CLEAR_SEGMENT) == CLEAR_SEGMENT) {
                distanceRefLocation = null;
                segmentDistance = distanceBase = 0;
                timeBase = 0;
                // timeBase was just zeroed, so this sets segmentStartTime to 0, which marks that
                // no segment is open. The next fix opens a new one.
                segmentStartTime = timeBase;
            }
            if ((clearFlags & CLEAR_LAP) == CLEAR_LAP) {
                maxSpeed = 0;
            }
            if ((clearFlags & CLEAR_HISTORY) == CLEAR_HISTORY) {
                topSpeedSession = 0;
            }
        }

        @Override
        public float getMaxSpeed() throws RemoteException {
            return maxSpeed;
        }

        @Override
        public float getSessionTopSpeed() throws RemoteException {
            return topSpeedSession;
        }

        @Override
        public float getDistance() throws RemoteException {
            // While any GPS-fed mode has a fix, the live distanceTrack is reported. Otherwise the
            // method returns distanceTrackBase, the value loaded from preferences in onCreate.
            return hasState(STATE_TRACKING_ACTIVE | STATE_GOTO_ACTIVE | STATE_ROUTING_ACTIVE | STATE_LOCATE_ME_GPS_ACTIVE) ? distanceTrack : distanceTrackBase;
        }

        @Override
        public float getTotalLength() throws RemoteException {
            return totalLength;
        }

        @Override
        public float getCurrentSpeed() throws RemoteException {
            return currentSpeed;
        }

        @Override
        public float getTotalAscent() throws RemoteException {
            return totalAscent;
        }

        @Override
        public float getRawSpeed() throws RemoteException {
            return currentSpeedRaw;
        }

        @Override
        public float getPeakSpeed() throws RemoteException {
            return peakSpeed;
        }

        @Override
        public float getAverageSpeed() throws RemoteException {
            // With a mode active and distance in the open segment, the speed is that distance
            // divided by the elapsed whole seconds. Otherwise the stored base totals are used.
            // Example: 900 m after 300 s gives 3 m/s; with no mode active, distanceBase 1200 and
            // timeBase 600000 ms give 1200 / 600 = 2 m/s.
            if (hasState(STATE_TRACKING_ACTIVE | STATE_GOTO_ACTIVE | STATE_ROUTING_ACTIVE | STATE_LOCATE_ME_GPS_ACTIVE) && segmentDistance > 0) {
                // Integer division truncates to whole seconds. A segment younger than one second
                // falls through to the base totals.
                long seconds = (System.currentTimeMillis() - segmentStartTime) / 1000;
                if (seconds > 0) {
                    return segmentDistance / seconds;
                }
            }
            return timeBase != 0 ? (distanceBase / (timeBase / 1000)) : 0;
        }

        @Override
        public float getAcceleration() throws RemoteException {
            return acceleration;
        }

        @Override
        public float getCompassHeading() throws RemoteException {
            return compassHeading;
        }

        @Override
        public float getHeading() throws RemoteException {
            // Reports the movement bearing while the filtered speed is above zero, and the compass
            // heading while standing.
            return moving ? bearing : compassHeading;
        }

        @Override
        public float getBearing() throws RemoteException {
            return bearing;
        }

        @Override
        public float getBearingToGoto() throws RemoteException {
            return bearingToGoto;
        }

        @Override
        public float getDistanceToGoto() throws RemoteException {
            return distanceToGoto;
        }

        @Override
        public long getRecordStartTime() throws RemoteException {
            return recordStartTime;
        }

        @Override
        public long getRecordingTime() throws RemoteException {
            // 0 unless recording has a fix. Measured from recordStartTime, which is set when
            // recording goes active.
            return hasState(STATE_TRACKING_ACTIVE) ? System.currentTimeMillis() - recordStartTime : 0;
        }

        @Override
        public void setBounds(double minLat, double minLon, double maxLat, double maxLon) throws RemoteException {
        }

        @Override
        public Location getLastLocation() throws RemoteException {
            return lastLocation;
        }

        @Override
        public Location getTargetLocation() throws RemoteException {
            // null when no goto target is set. The route's current point is not reported here.
            return gotoTarget != null ? gotoTarget.location : null;
        }

        @Override
        public int getStateFlags() throws RemoteException {
            return stateFlags;
        }
    }

    /**
     * Listener to handle intent events triggered from the notifications (basically 'cancel' actions) and delegates them to the binder implementation.
     */
    private class StopActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Each stop button of a notification maps to the matching binder call. Stopping the
            // recording saves the track with a null name, so a formatted timestamp becomes the
            // name.
            if (binder != null) {
                try {
                    // The actions are the four constants in onCreate's IntentFilter. Any other
                    // action matches no case and is ignored.
                    switch (intent.getAction()) {
                        case ACTION_STOP_LOCATE_ME:
                            binder.stopLocateMe();
                            break;
                        case ACTION_STOP_GOTO:
                            binder.stopGoto();
                            break;
                        case ACTION_STOP_ROUTING:
                            binder.stopRouting();
                            break;
                        case ACTION_STOP_TRACK_RECORDING:
                            binder.saveRecording(null);
                            break;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Minimum movement in meters, as measured by Location.distanceTo. Distance is added only for
     * steps of more than 4 m, while a track point is stored at 4 m or more. Example: a fix 3.5 m
     * from the reference changes neither.
     */
    private static final int LOCATION_UPDATE_MIN_DIST_DIFF = 4;

    /*
     * State flags. The "waiting" states are replaced by their active counterparts once a fix arrives.
     */
    final static int STATE_TRACKING = 1 << 1;

    /**
     * Each mode has a waiting bit here and an active bit from 1 << 6 up. hasState tests with a
     * mask, so ORing several bits asks whether any of them is set.
     */
    final static int STATE_LOCATE_ME_GPS = 1 << 2;

    final static int STATE_LOCATE_ME_NETWORK = 1 << 3;

    final static int STATE_GOTO = 1 << 4;

    final static int STATE_ROUTING = 1 << 5;

    /**
     * Active counterparts, set by the first accepted fix in processGpsLocation, handleGpsLocation
     * or handleNetworkLocation.
     */
    final static int STATE_TRACKING_ACTIVE = 1 << 6;

    final static int STATE_GOTO_ACTIVE = 1 << 7;

    final static int STATE_ROUTING_ACTIVE = 1 << 8;

    final static int STATE_LOCATE_ME_NETWORK_ACTIVE = 1 << 9;

    final static int STATE_LOCATE_ME_GPS_ACTIVE = 1 << 10;

    /**
     * NOTIFICATION_GPS_ON serves both as the foreground recording notification and as the id that
     * falls into showNotification's default case, which attaches the recording stop action.
     */
    private final static int NOTIFICATION_GPS_ON = 1;

    private final static int NOTIFICATION_ROUTING_ON = 2;

    private final static int NOTIFICATION_GOTO_ON = 3;

    private final static int NOTIFICATION_LOCATE_ME_ON = 4;

    private final static int NOTIFICATION_TRACK_SAVED = 5;

    /**
     * Broadcast actions behind the notifications' stop buttons. They reach StopActionReceiver
     * through the receiver registered in onCreate.
     */
    private static final String ACTION_STOP_LOCATE_ME = "com.miberen.mapapp.ts_stop_locate_me";

    private static final String ACTION_STOP_GOTO = "com.miberen.mapapp.ts_stop_goto";

    private static final String ACTION_STOP_ROUTING = "com.miberen.mapapp.ts_stop_routing";

    private static final String ACTION_STOP_TRACK_RECORDING = "com.miberen.mapapp.ts_stop_trackrecord";

    /**
     * These are bits for resetCounters and can be combined: 3 clears path and segment, 15 clears all
     * four.
     */
    static final int CLEAR_LAP = 4;

    static final int CLEAR_HISTORY = 8;

    static final int CLEAR_SEGMENT = 2;

    static final int CLEAR_PATH = 1;

    /**
     * Created together with the service and returned to every binding client by onBind.
     * StopActionReceiver calls this same instance.
     */
    private final ITrackingService.TrackingServiceStub binder = new TrackingBinder();

    /**
     * Receives the stop actions of the notifications.
     */
    private BroadcastReceiver stopActionReceiver;

    private SharedPreferences prefs;

    private LocationManager locationManager;

    /**
     * True while networkListener is registered for locate-me. requestProviderUpdates refuses to
     * register again while this or gpsListening is set.
     */
    private boolean networkListening;

    private boolean gpsListening;

    private SoundPool soundPool;

    private int routePointSoundId;

    private int gpsFixSoundId;

    private AudioManager audioManager;

    private boolean beepEnabled;

    /**
     * Time of the last beep, used to allow at most one beep every two seconds.
     */
    private long lastBeepTime;

    /**
     * The most recent location.
     */
    private Location lastLocation;

    /**
     * A reference location to compute the traveled distance.
     */
    private Location distanceRefLocation;

    /**
     * Latest fix from any source. Acceleration, the movement bearing in updateBearing,
     * isMovingFast and getBestLocation read it, and stopRecording writes it as the final track
     * point.
     */
    private Location previousFixLocation;

    /**
     * The last location that was stored in the track database.
     */
    private Location lastRecordedLocation;

    private long recordStartTime;

    /**
     * A segmentStartTime of 0 means no segment is open.
     */
    private long segmentStartTime, segmentEndTime;

    private float segmentDistance;

    /**
     * Milliseconds of closed segments, paired with distanceBase for the average speed and
     * persisted across restarts.
     */
    private long timeBase;

    protected float currentSpeed;

    private float bearing;

    private float currentSpeedRaw;

    private float acceleration;

    /**
     * Largest filtered speed since the last CLEAR_LAP reset, persisted as speed_max.
     */
    private float maxSpeed;

    /**
     * Same as 'maxSpeed' but this one is *not* reset by resetCounters!
     */
    private float peakSpeed;

    /**
     * totalLength is cleared only by CLEAR_PATH and persisted. distanceTrack is reset when a
     * recording, goto, routing or locate-me starts.
     */
    private float totalLength, distanceTrack;

    private float distanceTrackBase;

    /**
     * Distance of closed segments, the partner of timeBase.
     */
    private float distanceBase;

    /**
     * Current state flags.
     */
    private int stateFlags = 0;

    /**
     * The last state flags that were notified.
     */
    private int lastNotifiedFlags = 0;

    /**
     * Current route point. Goto mode uses gotoTarget instead.
     */
    private AGeoPoint gotoPoint;

    private Location gotoLocation;

    private float bearingToGoto;

    private float distanceToGoto;

    private int gpsStatus;

    private TrackDatabase trackDatabase;

    /**
     * True while the service itself is registered with the GPS provider. It keeps startGpsUpdates
     * from registering twice and is checked by stopGpsIfIdle.
     */
    private boolean locationUpdatesActive;

    private RouteTracker route;

    /**
     * Client callbacks. RemoteCallbackList drops an entry when its process dies.
     */
    private final RemoteCallbackList<TrackingCallback> callbacks = new RemoteCallbackList<>();

    /**
     * Arrival radius in meters for goto, read from pref_goto_stop_dist. The value -1 turns
     * automatic arrival off.
     */
    private int stopDistance = -1;

    private boolean moving;

    private GotoTarget gotoTarget;

    private float totalAscent;

    private float topSpeedSession;

    private OrientationTracker orientationSensor;

    /*
     * Compass related variables.
     */
    private int compassMode = 2;

    private int compassAccuracy = 0;

    private float compassHeading;

    /**
     * Fix from which the movement bearing is measured. It moves forward only when the bearing is
     * recomputed.
     */
    private Location bearingRefLocation;

    /**
     * Limits compass-driven rebroadcasts to one per second.
     */
    private long lastBroadcastTime;

    private int satelliteCount;

    /**
     * A single worker, so fixes are processed one at a time, in arrival order, off the main
     * thread.
     */
    private ExecutorService executor;

    /**
     * Created in onStartCommand. Toasts are skipped while it is null.
     */
    private Handler handler;

    private String locationSource = "debug";

    private NotificationListener wearableNotifier;

    private FormattedValue unitFormat = new FormattedValue();

    /**
     * Handles location updates of 'network location' provider.
     */
    private LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // After onDestroy has shut the executor down, late fixes are dropped here instead of
            // being submitted.
            if (!executor.isShutdown() && !executor.isTerminated()) {
                executor.submit(new Runnable() {

                    @Override
                    public void run() {
                        handleNetworkLocation(location);
                    }
                });
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Handles updates of the GPS provider.
     */
    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Same hand-off as the network listener, but to handleGpsLocation, which serves
            // locate-me.
            if (!executor.isShutdown() && !executor.isTerminated()) {
                executor.submit(new Runnable() {

                    @Override
                    public void run() {
                        handleGpsLocation(location);
                    }
                });
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Beeps only when enabled in preferences (the sound pool exists only then), at most once every
     * 2000 ms, and only if transient ducking focus is granted. Example: a beep at 10000 ms blocks
     * others until 12000 ms. A refused focus request leaves lastBeepTime unchanged, so the next
     * attempt can still sound.
     */
    private void playBeep(int soundId) {
        if (beepEnabled) {
            long now = System.currentTimeMillis();
            if ((now - lastBeepTime) >= 2000) {
                if (audioManager.requestAudioFocus(this, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
                    audioManager.abandonAudioFocus(this);
                    lastBeepTime = now;
                }
            }
        }
    }

    private void showNotificationRes(int notificationID, int messageResId) {
        showNotification(notificationID, getString(messageResId));
    }

    /**
     * Shows the ongoing notification for the given id together with a stop action.
     *
     * @param notificationID
     */
    private void showNotification(int notificationID, String title) {

        // Each mode id selects the small icon and a one-shot broadcast PendingIntent carrying that
        // mode's stop action. Every other id, NOTIFICATION_GPS_ON included, gets the recording
        // stop action. The same action string goes into wearNotAction for the wearable notifier.
        try {
            NotificationCompat.Action stopAction;
            MapAppBase mapApp = AppHelper.getMapApp(this);
            NotificationAction wearNotAction = new NotificationAction();
            wearNotAction.title = getString(R.string.stop);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "tracking_channel");
            Intent intent;
            int iconRes;
            switch (notificationID) {
                case NOTIFICATION_ROUTING_ON:
                    iconRes = R.drawable.ic_stat_notif_routing;

                    mBuilder.setSmallIcon(iconRes);

                    intent = new Intent();
                    wearNotAction.action = ACTION_STOP_ROUTING;
                    // The intent carries only an action. The receiver registered in onCreate
                    // matches it by that action string.
                    PendingIntent routingStopIntent = PendingIntent.getBroadcast(getApplicationContext(), -1, intent.setAction(ACTION_STOP_ROUTING), PendingIntent.FLAG_ONE_SHOT);
                    stopAction = new NotificationCompat.Action(R.drawable.jk_tb_stop, getString(R.string.stop), routingStopIntent);
                    break;

                case NOTIFICATION_GOTO_ON:
                    iconRes = R.drawable.ic_stat_notif_goto;

                    mBuilder.setSmallIcon(iconRes);

                    intent = new Intent();
                    wearNotAction.action = ACTION_STOP_GOTO;
                    PendingIntent gotoStopIntent = PendingIntent.getBroadcast(getApplicationContext(), -1, intent.setAction(ACTION_STOP_GOTO), PendingIntent.FLAG_ONE_SHOT);
                    stopAction = new NotificationCompat.Action(R.drawable.jk_tb_stop, getString(R.string.stop), gotoStopIntent);
                    break;

                case NOTIFICATION_LOCATE_ME_ON:
                    iconRes = R.drawable.ic_stat_notif_locate_me;

                    mBuilder.setSmallIcon(iconRes);

                    intent = new Intent();
                    wearNotAction.action = ACTION_STOP_LOCATE_ME;
                    PendingIntent locateMeStopIntent = PendingIntent.getBroadcast(getApplicationContext(), -1, intent.setAction(ACTION_STOP_LOCATE_ME), PendingIntent.FLAG_ONE_SHOT);
                    stopAction = new NotificationCompat.Action(R.drawable.jk_tb_stop, getString(R.string.stop), locateMeStopIntent);
                    break;

                default:
                    iconRes = R.drawable.ic_stat_notif_track_record;

                    mBuilder.setSmallIcon(iconRes);

                    intent = new Intent();
                    wearNotAction.action = ACTION_STOP_TRACK_RECORDING;
                    PendingIntent recordingStopIntent = PendingIntent.getBroadcast(getApplicationContext(), -1, intent.setAction(ACTION_STOP_TRACK_RECORDING), PendingIntent.FLAG_ONE_SHOT);
                    stopAction = new NotificationCompat.Action(R.drawable.jk_tb_stop, getString(R.string.stop), recordingStopIntent);
                    break;
            }

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();

            final int largeIconRes = R.mipmap.icon;
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconRes));

            // Ongoing, so the user cannot swipe it away. It goes away through cancelNotification
            // or onDestroy.
            mBuilder.setOngoing(true);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(mapApp.getAppName());
            Class<?> mainClazz = mapApp.getMainActivityClass();
            mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, mainClazz), 0));

            mBuilder.setVibrate(new long[]{0, 100, 50, 100});

            if (stopAction != null) {
                mBuilder.addAction(stopAction);
            }
            mBuilder.extend(wearableExtender);
            NotificationManagerCompat notMgr = NotificationManagerCompat.from(this);
            notMgr.notify(notificationID, mBuilder.build());

            /*
             * Also notify the wearable(if there is one).
             */
            updateWearableNotification(notificationID, title, mapApp.getAppName(), largeIconRes, iconRes, wearNotAction);
        } catch (Exception e) {
            // Any failure while building is logged, and neither the phone nor the wearable
            // notification is posted.
            AppLog.logException(e);
        }
    }

    private void updateWearableNotification(int id, String title, String text, int largeIconResId, int smallIconResId, NotificationAction... actions) {
        if (wearableNotifier != null) {
            AppLog.logInfo("updateWearableNotification");
            wearableNotifier.addNotification(id, title, text, largeIconResId, smallIconResId, actions);
        }
    }

    private void showGotoNotification(String title) {
        showNotification(NOTIFICATION_GOTO_ON, title);
    }

    private void showRoutingNotification(String title) {
        showNotification(NOTIFICATION_ROUTING_ON, title);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The handler is
     * created here, so toasts appear only after the service has been started, not when it is
     * merely bound.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        handler = new Handler();
        return Service.START_STICKY;
    }

    /**
     * Restores the counters that saveTrackState writes in onDestroy. Missing keys default to 0, as
     * on a first run.
     */
    private void loadTrackState() {
        SharedPreferences prefs = getPrefs();
        totalLength = prefs.getFloat("length", 0F);
        distanceTrackBase = prefs.getFloat("dist_track", 0F);

        maxSpeed = prefs.getFloat("speed_max", 0F);
        distanceBase = prefs.getFloat("speed_avg_dist_old", 0F);
        timeBase = prefs.getLong("speed_avg_time_old", 0L);
    }

    private void saveTrackState() {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putFloat("length", totalLength);
        // distanceTrack is saved under "dist_track" but read back into distanceTrackBase, which
        // getDistance reports while no mode has a fix.
        e.putFloat("dist_track", distanceTrack);

        e.putFloat("speed_max", maxSpeed);
        e.putFloat("speed_avg_dist_old", distanceBase);
        e.putLong("speed_avg_time_old", timeBase);

        PrefsHelper.applyEditor(e);
    }

    /**
     * Uses a private preference file named after the class, separate from the default preferences
     * read in onCreate and requestProviderUpdates.
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Counters are restored before any listener can deliver fixes.
        loadTrackState();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        trackDatabase = TrackDatabase.getInstance(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Sounds are loaded only when beeps are enabled. Otherwise soundPool stays null, and
        // playBeep checks the same flag before using it.
        beepEnabled = prefs.getBoolean("cb_beep_on_fix", true);

        if (beepEnabled) {
            soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
            routePointSoundId = soundPool.load(getApplicationContext(), R.raw.beep_routepoint_reached, 1);
            gpsFixSoundId = soundPool.load(getApplicationContext(), R.raw.beep_gps_fix, 1);
        }

        try {
            // Stored as a string. Parsing it as a float and truncating turns 25.5 into 25.
            // Unparsable text falls back to -1, which turns automatic goto arrival off.
            stopDistance = (int) Float.parseFloat(prefs.getString("pref_goto_stop_dist", "-1"));
        } catch (NumberFormatException e) {
            AppLog.logException(e);
            stopDistance = -1;
        }

        // Compass updates start at creation and run for the service's whole life, arriving in
        // onOrientationChanged.
        initOrientationSensor();

        executor = Executors.newSingleThreadExecutor();

        wearableNotifier = AppHelper.getMapApp(this).getWearableNotifier(this);

        if (wearableNotifier != null) {
            // Clears any notifications left on the wearable from an earlier run.
            wearableNotifier.dismissAll();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP_LOCATE_ME);
        filter.addAction(ACTION_STOP_GOTO);
        filter.addAction(ACTION_STOP_ROUTING);
        filter.addAction(ACTION_STOP_TRACK_RECORDING);
        // Registered at runtime so the notification stop actions reach this instance. It is
        // unregistered in onDestroy.
        registerReceiver(stopActionReceiver = new StopActionReceiver(), filter);
    }

    @Override
    public void onDestroy() {

        // Teardown mirrors onCreate: the receiver, the saved counters, all three location
        // registrations, the compass, the callbacks, the sounds, the five notification ids, the
        // executor and the wearable notifier.
        if (stopActionReceiver != null) {
            unregisterReceiver(stopActionReceiver);
        }

        // The counters are persisted only here, so a process killed without onDestroy loses
        // changes made since onCreate.
        saveTrackState();

        stopGpsUpdates();
        if (locationManager != null) {
            if (networkListener != null) {
                locationManager.removeUpdates(networkListener);
            }
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
            }
        }
        releaseOrientationSensor();
        // kill unregisters every callback, and later register calls fail.
        callbacks.kill();

        if (soundPool != null) {
            soundPool.release();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_GPS_ON);
            notificationManager.cancel(NOTIFICATION_ROUTING_ON);
            notificationManager.cancel(NOTIFICATION_GOTO_ON);
            notificationManager.cancel(NOTIFICATION_LOCATE_ME_ON);
            notificationManager.cancel(NOTIFICATION_TRACK_SAVED);
        }

        // shutdown lets queued fixes finish, while the listeners' checks drop any new ones.
        executor.shutdown();
        if (wearableNotifier != null) {
            wearableNotifier.clearAll();
            wearableNotifier = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Fixes from the service's own GPS registration in startGpsUpdates are processed on the
        // executor thread by processGpsLocation.
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    processGpsLocation(location);
                }
            });
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Keeps the provider status for getGpsStatus and, when the extras carry a satellites
        // count, that count for getSatelliteCount. No callback is notified.
        boolean changed = false;
        if (gpsStatus != status) {
            gpsStatus = status;
            changed = true;
        }
        if (extras != null && extras.containsKey("satellites")) {
            int newCount = extras.getInt("satellites");
            if (newCount != satelliteCount) {
                satelliteCount = newCount;
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Sends onStateChanged(new, previous) only when the flags differ from the last value sent,
     * then records them. The return value tells callers a change went out. Example:
     * lastNotifiedFlags 0x10 (STATE_GOTO) and stateFlags 0x80 (STATE_GOTO_ACTIVE) send (0x80,
     * 0x10).
     */
    private boolean broadcastStateChange() {
        boolean changed = false;

        if (stateFlags != lastNotifiedFlags) {
            synchronized (callbacks) {
                try {
                    // Every beginBroadcast must be matched by finishBroadcast, hence the finally
                    // block; otherwise the next beginBroadcast would throw.
                    int N = callbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            // A failing client is logged and skipped, so the others still receive
                            // the change.
                            callbacks.getBroadcastItem(i).onStateChanged(stateFlags, lastNotifiedFlags);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                } finally {
                    callbacks.finishBroadcast();
                }
                lastNotifiedFlags = stateFlags;
            }
            if (wearableNotifier != null) {
                try {
                    wearableNotifier.setIconRes(stateFlags);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
            changed = true;
        }

        return changed;
    }

    /**
     * Process location updates during location gathering, recording, navigation (GOTO).
     *
     * @param location
     */
    private void processGpsLocation(Location location) {
        // Tells the listeners whether this fix was written to the track database.
        boolean pointStored = false;
        try {
            /*
             * Ignore location fixes that are flagged inaccurate.
             */
            if (location.getAccuracy() > 200) {
                // Such fixes return before anything changes, so they neither promote waiting modes
                // nor add distance.
                return;
            }

            // A usable GPS fix makes the network locate-me unnecessary, so its active bit and
            // listener are dropped.
            if (hasState(STATE_LOCATE_ME_NETWORK_ACTIVE)) {
                clearState(STATE_LOCATE_ME_NETWORK_ACTIVE);
                stopNetworkUpdates();
            }

            // The waiting bits are read once and each is promoted on the first accepted fix.
            // locateMeGps only lets the block run; that bit is promoted in handleGpsLocation.
            boolean locateMeGps = hasState(STATE_LOCATE_ME_GPS);
            boolean notifyTrackRecordActive = hasState(STATE_TRACKING);
            boolean notifyGotoEnabled = hasState(STATE_GOTO);
            boolean notifyRoutingEnabled = hasState(STATE_ROUTING);

            if (locateMeGps || notifyTrackRecordActive || notifyGotoEnabled || notifyRoutingEnabled) {
                if (notifyTrackRecordActive) {
                    clearState(STATE_TRACKING);
                    setState(STATE_TRACKING_ACTIVE);
                    // Recording time counts from the first usable fix, not from the start request.
                    recordStartTime = System.currentTimeMillis();
                    // Replaces the waiting title of the foreground notification, which uses the
                    // same id.
                    showNotificationRes(NOTIFICATION_GPS_ON, R.string.recording_track);
                }
                if (notifyGotoEnabled) {
                    clearState(STATE_GOTO);
                    setState(STATE_GOTO_ACTIVE);
                    showGotoNotification(getString(R.string.goto_active));
                }
                if (notifyRoutingEnabled) {
                    clearState(STATE_ROUTING);
                    setState(STATE_ROUTING_ACTIVE);
                    showRoutingNotification(getString(R.string.routing_active));
                }

                // The active-mode test reads lastNotifiedFlags, which broadcastStateChange has
                // just set to the current flags. So the beep sounds only when a change was sent
                // and none of the tracking, goto or routing active bits is set afterwards.
                if (broadcastStateChange() && beepEnabled && !hasAnyFlag(lastNotifiedFlags, STATE_TRACKING_ACTIVE | STATE_GOTO_ACTIVE | STATE_ROUTING_ACTIVE)) {
                    playGpsFixSound();
                }
            }
            lastLocation = location;

            // The unfiltered speed feeds getRawSpeed and the stored track points.
            // updateSpeedAndDistance derives the filtered currentSpeed.
            currentSpeedRaw = location.getSpeed();
            updateSpeedAndDistance(location);

            if (hasState(STATE_TRACKING_ACTIVE)) {
                // The first fix of a recording is always stored; later ones only at 4 m or more
                // from the last stored point. Example: a fix 3 m away is skipped, while one 6 m
                // away is stored and becomes the new reference.
                if ((lastRecordedLocation == null || (lastRecordedLocation.distanceTo(location) >= LOCATION_UPDATE_MIN_DIST_DIFF))) {
                    trackDatabase.addTrackPoint(location, currentSpeedRaw, bearing);
                    lastRecordedLocation = location;
                    pointStored = true;
                }
            }

            // Service fixes are broadcast as certain, with the movement bearing and compassMode,
            // and flagged as not coming from the compass.
            broadcastLocationFull(location, true, bearing, compassMode, false, pointStored);

            // The arrival check needs a configured stop distance and an active goto. Example: with
            // stopDistance 20, a fix 15 m from the target ends goto mode, beeps, cancels its
            // notification and shows a toast. gotoTarget itself stays set.
            if (stopDistance != -1 && gotoTarget != null && hasState(STATE_GOTO_ACTIVE)) {
                if (location.distanceTo(gotoTarget.location) < stopDistance) {
                    clearState(STATE_GOTO_ACTIVE);
                    broadcastStateChange();
                    playRoutePointSound();
                    cancelGotoNotification();
                    showToastRes(R.string.toast_goto_target_reached);
                    stopGpsIfIdle();
                }
            }

            // Set last, so acceleration and bearing above compare against the previous fix, not
            // this one.
            previousFixLocation = location;
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    /**
     * The GPS locate-me listener's first fix promotes its waiting bit. The beep and notification
     * come only if the network listener has not already produced them.
     */
    private void handleGpsLocation(Location location) {
        if (hasState(STATE_LOCATE_ME_GPS)) {
            clearState(STATE_LOCATE_ME_GPS);
            setState(STATE_LOCATE_ME_GPS_ACTIVE);

            if (!hasState(STATE_LOCATE_ME_NETWORK_ACTIVE)) {
                playGpsFixSound();
                showNotification(NOTIFICATION_LOCATE_ME_ON, getString(R.string.follow_position));
            }

            // GPS takes over: network updates stop and both network bits are cleared.
            if (networkListening) {
                stopNetworkUpdates();
                clearState(STATE_LOCATE_ME_NETWORK);
                clearState(STATE_LOCATE_ME_NETWORK_ACTIVE);
            }

            broadcastStateChange();
        }

        // Sets currentSpeed, moving and the bearing from the previous fix before the heading is
        // chosen below.
        updateBearing(location);

        lastLocation = location;

        // use the compass while it is accurate and the device moves slowly, the GPS course otherwise
        float direction = compassHeading;
        boolean isPrecise = compassAccuracy == 3;
        int headingSource;
        // The compass wins only at accuracy level 3 while isMovingFast is false. Otherwise the GPS
        // bearing is sent and marked precise. Example: level 3 at 1 m/s sends the compass heading;
        // 4 m/s with 3 m accuracy sends the bearing.
        if (isPrecise && !isMovingFast()) {
            headingSource = 0;
        } else {
            direction = bearing;
            isPrecise = true;
            headingSource = 1;
        }
        // The accuracy argument is compassMode for the GPS course and the compass level otherwise.
        // fromCompass is true only on the compass path.
        broadcastLocationFull(location, isPrecise, direction, (headingSource != 0) ? compassMode : compassAccuracy, (headingSource == 0), false);

        locationSource = (headingSource != 0) ? "Course GPS" : "Compass";

        previousFixLocation = location;
    }

    /**
     * Mirrors the GPS case: the first network fix promotes the waiting bit and beeps and notifies
     * unless GPS locate-me is already active.
     */
    private void handleNetworkLocation(Location location) {
        if (hasState(STATE_LOCATE_ME_NETWORK)) {
            clearState(STATE_LOCATE_ME_NETWORK);
            setState(STATE_LOCATE_ME_NETWORK_ACTIVE);

            if (!hasState(STATE_LOCATE_ME_GPS_ACTIVE)) {
                playGpsFixSound();
                showNotification(NOTIFICATION_LOCATE_ME_ON, getString(R.string.follow_position));
            }
            broadcastStateChange();
        }

        lastLocation = location;
        // Network fixes always carry the compass heading, marked certain only at compass accuracy
        // level 3.
        broadcastLocationFull(location, compassAccuracy == 3, compassHeading, compassAccuracy, true, false);

        // Runs after the broadcast, so the new bearing takes effect with later fixes.
        updateBearing(location);

        previousFixLocation = location;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    private void playGpsFixSound() {
        playBeep(gpsFixSoundId);
    }

    private void playRoutePointSound() {
        playBeep(routePointSoundId);
    }

    /**
     * Registers the service for every GPS fix (0 ms, 0 m). A failure, such as a missing
     * permission, is logged and the flag stays false, so a later call tries again.
     */
    @SuppressLint("NewApi")
    private synchronized void startGpsUpdates() {
        if (!locationUpdatesActive) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                locationUpdatesActive = true;
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * The flag is cleared in finally, so even if removal throws, the next startGpsUpdates
     * registers afresh.
     */
    private synchronized void stopGpsUpdates() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } finally {
            locationUpdatesActive = false;
        }
    }

    /**
     * Registration for locate-me. Returns 2 while either listener is still registered. Otherwise
     * it reads the optional minimum time and distance preferences and registers the network and/or
     * GPS listener, setting their waiting bits.
     */
    private synchronized int requestProviderUpdates() {
        int ret;

        if (!networkListening && !gpsListening) {
            try {
                SharedPreferences prefs = getDefaultPrefs();
                String minTimePref = prefs.getString("cb_locate_me_size_min_time_list", null);
                String minDistPref = prefs.getString("cb_locate_me_size_min_dist_list", null);
                /*
                 * If it is possible to get a location faster then the specified values,
                 * the app will receive faster updates but nevertheless updates will not occure
                 * faster than the values determined by these parameters
                 */
                int minTime = 0;
                float minDistance = 0;
                try {
                    // The time preference is in seconds. Example: "5" gives minTime 5000 ms. An
                    // unparsable value is logged; a distance failure keeps a time already parsed,
                    // and the defaults stay 0.
                    minTime = minTimePref != null ? Integer.parseInt(minTimePref) * 1000 : 0;
                    minDistance = minDistPref != null ? Float.parseFloat(minDistPref) : 0;
                } catch (NumberFormatException nfe) {
                    AppLog.logException(nfe);
                }

                // The network provider is used only if it is enabled and a connection is currently
                // available.
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (networkEnabled) {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    if (activeNetwork != null && activeNetwork.isAvailable()) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, networkListener);
                        networkListening = true;

                        setState(STATE_LOCATE_ME_NETWORK);
                    }
                }
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // cb_always_use_network skips GPS for locate-me.
                if (gpsEnabled && !prefs.getBoolean("cb_always_use_network", false)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, gpsListener);
                    gpsListening = true;
                    setState(STATE_LOCATE_ME_GPS);
                }

                // Returns 3 only when both providers are disabled. Otherwise it broadcasts any new
                // waiting bits and returns 0.
                boolean noProviderEnabled = !networkEnabled && !gpsEnabled;
                if (noProviderEnabled) {
                    ret = 3;
                } else {
                    broadcastStateChange();
                    ret = 0;
                }
            } catch (Exception e) {
                AppLog.logException(e);
                ret = 3;
            }
        } else {
            ret = 2;
        }
        return ret;
    }

    /**
     * Clears networkListening so requestProviderUpdates may register again. State bits are not
     * touched.
     */
    private void stopNetworkUpdates() {
        if (locationManager != null && networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListening = false;
        }
    }

    private void stopGpsListener() {
        if (locationManager != null && gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListening = false;
        }
    }

    private synchronized void stopAllUpdates() {
        stopNetworkUpdates();
        stopGpsListener();
    }

    private SharedPreferences getDefaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Releases the service's GPS registration only when no mode bit is left. Any remaining bit,
     * even a locate-me one, keeps it.
     */
    private void stopGpsIfIdle() {
        if (stateFlags == 0 && locationUpdatesActive) {
            stopGpsUpdates();
        }
    }

    private void initOrientationSensor() {
        orientationSensor = new OrientationTracker(getApplicationContext());
        orientationSensor.start(this);
    }

    private void releaseOrientationSensor() {
        if (orientationSensor != null) {
            orientationSensor.stop(this);
        }
    }

    /**
     * True for a previous fix faster than 2.7 m/s with accuracy under 5 m, which makes
     * handleGpsLocation prefer the GPS course. Example: 3 m/s at 4 m accuracy counts as fast; 3
     * m/s at 8 m does not.
     */
    private boolean isMovingFast() {
        return previousFixLocation != null && previousFixLocation.getSpeed() > 2.7 && previousFixLocation.getAccuracy() < 5;
    }

    /**
     * Always keeps the new heading and level. During locate-me, with a known location and level 3,
     * it rebroadcasts the last location with the new heading at most once per 1000 ms.
     */
    @Override
    public void onOrientationChanged(float newHeading, int newAccuracy) {
        compassHeading = newHeading;
        compassAccuracy = newAccuracy;

        if (hasState(STATE_LOCATE_ME_NETWORK_ACTIVE | STATE_LOCATE_ME_GPS_ACTIVE) && (3 == compassAccuracy) && lastLocation != null) {
            long now = System.currentTimeMillis();
            if (now - lastBroadcastTime >= 1000) {
                broadcastLocationFull(lastLocation, true, compassHeading, newAccuracy, true, false);
                lastBroadcastTime = now;
            }
        }
    }

    @Override
    public void onAccuracyLevelChanged(int newAccuracy) {
        compassAccuracy = newAccuracy;
    }

    private void cancelGotoNotification() {
        cancelNotification(NOTIFICATION_GOTO_ON);
    }

    /**
     * Cancels the notification on the phone and forwards the id to the wearable notifier.
     */
    private void cancelNotification(int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(id);
        cancelWearableNotification(id);
    }

    private void cancelRouteNotification() {
        cancelNotification(NOTIFICATION_ROUTING_ON);
    }

    /**
     * Live-fix variant of the location callback, with the same begin and finish pairing as
     * broadcastStateChange.
     */
    private void broadcastLocationFull(Location location, boolean certain, float heading, int accLevel, boolean fromCompass, boolean locationSaved) {
        synchronized (callbacks) {
            try {
                int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onLocationChanged(location, certain, heading, accLevel, fromCompass, locationSaved);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Broadcasts the locations to the listeners.
     *
     * @param location        The location.
     * @param certain         Whether the heading is certain.
     * @param heading         The current compass heading.
     * @param currentAccLevel The current accuracy level.
     */
    private void broadcastLocation(Location location, boolean certain, float heading, int currentAccLevel) {
        // Four-argument callback, used here only by showLastKnownLocation.
        synchronized (callbacks) {
            try {
                int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onLocationChanged(location, certain, heading, currentAccLevel);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Tells listeners that the route has moved on to a new current point.
     */
    private void broadcastGotoPoint(AGeoPoint gotoPoint) {
        synchronized (callbacks) {
            try {
                int N = callbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onPositionChanged(gotoPoint);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }

    private void showToastRes(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    /**
     * Posted through the handler created in onStartCommand, because callers such as
     * processGpsLocation run on the executor thread.
     */
    private void showToast(int msgRes, int duration) {
        try {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), msgRes, duration).show();
                    }
                });
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Sets lastLocation and broadcasts it. With notify set, a toast naming the provider, the time
     * and, if present, the accuracy is built in the background.
     */
    private void showLastKnownLocation(final Location location, boolean notify) {
        if (location != null) {
            lastLocation = location;
            broadcastLocation(location, compassAccuracy == 3, compassHeading, compassAccuracy);

            if (notify) {
                new AsyncTask<Void, Void, String>() {

                    private String buildMessage(Void... unused) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(StringFormatter.getFormattedString(TrackingService.this, R.string.last_known_location_0, new Object[]{location.getProvider()}));
                        sb.append("\n");
                        sb.append(DateTimes.formatDateTime(location.getTime()));
                        if (location.hasAccuracy()) {
                            sb.append("\n");
                            sb.append(StringFormatter.concatResource(TrackingService.this, R.string.label_acc, new String[]{": ", UnitFormatter.formatPlusMinus(location.getAccuracy(), unitFormat).toDisplayString(getApplicationContext())}));
                        }
                        return sb.toString();
                    }

                    @Override
                    protected void onPostExecute(String msg) {
                        if (msg != null) {
                            Toast.makeText(TrackingService.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        return buildMessage(params);
                    }
                }.execute((Void) null);
            }
        }
    }

    /**
     * Set the goto point and its according location.
     *
     * @param gotoPoint
     */
    private void setGotoPoint(AGeoPoint gotoPoint) {
        // Only the coordinates are copied. The provider string is just a label.
        this.gotoPoint = gotoPoint;
        gotoLocation = new Location("trackingservice");
        gotoLocation.setLatitude(gotoPoint.getLatitude());
        gotoLocation.setLongitude(gotoPoint.getLongitude());
    }

    /**
     * Set the flag.
     *
     * @param flag
     */
    private final synchronized void setState(int flag) {
        // Synchronized on the service, the same monitor as clearState, so concurrent set and clear
        // calls do not overwrite each other's bits.
        stateFlags |= flag;
    }

    /**
     * Checks whether any of the given flags is set.
     *
     * @param flag
     */
    private final boolean hasState(int flag) {
        // True when any of the masked bits is set. Example: flags 0x40 tested with
        // STATE_TRACKING_ACTIVE | STATE_GOTO_ACTIVE (0xC0) gives true. The bits stop at 1 << 10,
        // so the sign bit is never involved.
        return (stateFlags & flag) > 0;
    }

    /**
     * Clears the given flags.
     */
    private final synchronized void clearState(int flag) {
        stateFlags &= ~flag;
    }

    /**
     * Checks whether any of the given flags is set in the given state.
     */
    private final boolean hasAnyFlag(int state, int flags) {
        return (state & flags) > 0;
    }

    /**
     * Starts the permanent notification.
     */
    private void startForegroundNotification() {
        // Creates the low-importance tracking_channel that the notifications here post to, then
        // makes the service a foreground service under NOTIFICATION_GPS_ON.
        try {
            MapAppBase mapApp = AppHelper.getMapApp(getApplicationContext());
            NotificationManagerCompat.from(this).createNotificationChannel(new androidx.core.app.NotificationChannelCompat.Builder(
                    "tracking_channel", NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.recording_track)).build());
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "tracking_channel");
            mBuilder.setSmallIcon(R.mipmap.icon);
            mBuilder.setOngoing(true);
            mBuilder.setContentTitle(getString(R.string.waiting_for_gps_fix));
            mBuilder.setContentText(mapApp.getAppName());
            Class<?> mainClazz = mapApp.getMainActivityClass();
            mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, mainClazz), 0));
            mBuilder.extend(new NotificationCompat.WearableExtender());
            startForeground(NOTIFICATION_GPS_ON, mBuilder.build());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    private void cancelWearableNotification(int notificationId) {
        if (wearableNotifier != null) {
            AppLog.logInfo("cancelWearableNotification");
            wearableNotifier.showNotification(notificationId);
        }
    }

    /**
     * Per-fix bookkeeping for processGpsLocation: acceleration, filtered speed, distance counters,
     * segment start, speed maxima, movement bearing, and goto or route progress.
     */
    private void updateSpeedAndDistance(Location location) {
        float zeroSpeedThresh = (float) 0.6;
        float ceilSpeed = 300;

        float speed = location.getSpeed();
        if (previousFixLocation != null) {
            // Whole seconds between this fix and the previous one. Acceleration is the change from
            // currentSpeed per second. Example: from 2 m/s to 5 m/s over 3000 ms gives 1 m/s².
            long dt = (location.getTime() - previousFixLocation.getTime()) / 1000;
            acceleration = (speed - currentSpeed) / dt;
        }
        // Speeds under 0.6 m/s count as standing (0). Speeds of 300 or more are ignored and the
        // previous value kept. Example: 0.4 gives 0, 12 gives 12, 350 keeps the old speed.
        currentSpeed = speed < zeroSpeedThresh ? 0 : speed < ceilSpeed ? speed : currentSpeed;
        moving = currentSpeed > 0;

        // Distance grows only while moving, and only in steps of more than 4 m from the reference,
        // which then moves to this fix. The first fix just sets the reference. Example: 3 m from
        // the reference adds nothing; 10 m adds 10 to distanceTrack, totalLength and
        // segmentDistance.
        if (distanceRefLocation != null) {
            if (moving) {
                float delta = location.distanceTo(distanceRefLocation);
                if (delta > LOCATION_UPDATE_MIN_DIST_DIFF) {
                    distanceTrack += delta;
                    totalLength += delta;
                    segmentDistance += delta;

                    distanceRefLocation = location;
                }
            }
        } else {
            distanceRefLocation = location;
        }

        // A segmentStartTime of 0 marks that no segment is open. The first processed fix opens
        // one, and stopRecording closes it by folding it into distanceBase and timeBase.
        if (segmentStartTime == 0) {
            segmentStartTime = System.currentTimeMillis();
        }

        maxSpeed = Math.max(currentSpeed, maxSpeed);
        peakSpeed = Math.max(currentSpeed, peakSpeed);

        /*
         * Set a location as direction reference to calculate the correct bearing between two points.
         */
        if (bearingRefLocation != null) {
            // At 6 m/s or more, the bearing follows every fix. Slower fixes update it only after
            // moving at least twice the accuracy radius (5 m without accuracy), so jitter while
            // standing does not spin it. Example: 8 m accuracy needs 16 m from the reference.
            if (location.hasSpeed() && location.getSpeed() >= 6) {
                bearing = bearingRefLocation.bearingTo(location);
                /*
                 * Reset the reference for the bearing. Helps to fix the orientation when standing.
                 */
                bearingRefLocation = location;
            } else {
                float radius = location.hasAccuracy() ? location.getAccuracy() * 2 : 5;
                /*
                 * Calculate the bearing when a decent distance(accuracy radius * 2).
                 */
                if (location.distanceTo(bearingRefLocation) >= radius) {
                    bearing = bearingRefLocation.bearingTo(location);
                    /*
                    * Reset the reference for the bearing. Helps to fix the orientation when standing.
                    */
                    bearingRefLocation = location;
                }
            }
        } else {
            bearingRefLocation = location;
        }

        // Goto measures straight to its target. Routing advances the tracker and measures to the
        // current route point.
        if (hasState(STATE_GOTO_ACTIVE) && gotoTarget != null) {
            bearingToGoto = location.bearingTo(gotoTarget.location);
            distanceToGoto = location.distanceTo(gotoTarget.location);
        } else if (hasState(STATE_ROUTING_ACTIVE) && gotoLocation != null) {
            try {
                // true from onLocation means the tracker advanced. A finished route ends routing
                // mode; otherwise the next point becomes the target and is broadcast.
                if (route.onLocation(location)) {
                    if (!route.isFinished()) {
                        setGotoPoint(route.getCurrentPoint());

                        playGpsFixSound();
                        broadcastGotoPoint(gotoPoint);
                    } else {
                        clearState(STATE_ROUTING_ACTIVE);
                        stopGpsIfIdle();
                        broadcastStateChange();

                        playRoutePointSound();
                        cancelRouteNotification();

                        showToast(R.string.toast_end_of_route_reached, Toast.LENGTH_LONG);
                    }
                }
                bearingToGoto = location.bearingTo(gotoLocation);
                distanceToGoto = location.distanceTo(gotoLocation);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Used for locate-me fixes. It applies the same 0.6 and 300 speed filter and takes the bearing
     * straight from the previous fix, without the distance threshold used in
     * updateSpeedAndDistance.
     */
    private void updateBearing(Location location) {
        float speed = location.getSpeed();
        float noise = (float) 0.6;
        float clipFix = 300;
        currentSpeed = speed < noise ? 0 : speed < clipFix ? speed : currentSpeed;
        moving = currentSpeed > 0;

        if (previousFixLocation != null) {
            bearing = previousFixLocation.bearingTo(location);
        }
    }

}
