/*
 * Wraps the platform LocationManager for one named source. The Factory builds a source only when
 * the system service exists, and isSupported reports whether a GPS or network provider is present.
 * requestLocationUpdates picks the provider for each request from the fine location permission and
 * registers one platform listener. That listener forwards each fix to the caller's listener. The
 * config decides between continuous updates and a single fix. The registered listener is the only
 * state, and every request removes the previous one first, so at most one registration is live
 * until removeLocationUpdates is called.
 */
package com.miberen.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.List;

/**
 * A source of location fixes read from the platform's LocationManager: GPS with the fine
 * location permission, the network provider with the coarse one only.
 */
public class LocationSource {

    public interface LocationListener {
        void onLocationChanged(Location lastLocation, List<Location> additionalLocations);
    }

    public enum FollowMode {
        FollowPosition
    }

    /**
     * Following asks for continuous updates; otherwise one fix is requested.
     */
    public static class TrackingConfig {
        boolean follow;

        public void setFollow(boolean follow) {
            this.follow = follow;
        }
    }

    public static class Factory {
        /**
         * @return the source, or null when the device has no location service.
         */
        public LocationSource createLocationSource(Context ctx, String name) {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            return lm != null ? new LocationSource(lm, name) : null;
        }
    }

    private final LocationManager locationManager;
    private final String name;
    private android.location.LocationListener platformListener;

    LocationSource(LocationManager locationManager, String name) {
        this.locationManager = locationManager;
        this.name = name;
    }

    public String sourceName() {
        return name;
    }

    /**
     * Checks only which providers the device lists. The context and the follow mode do not change
     * the result, and neither does any granted permission.
     */
    public boolean isSupported(Context ctx, FollowMode followMode) {
        return locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                || locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(Context ctx, final LocationListener listener, FollowMode followMode, TrackingConfig config) {
        // Drops any earlier registration first, so the old platform listener does not keep
        // delivering fixes alongside the new one.
        removeLocationUpdates();
        String provider = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        platformListener = location -> listener.onLocationChanged(location, Collections.<Location>emptyList());
        if (config.follow) {
            // Asks for updates at a minimum interval of 1000 ms with no minimum distance,
            // delivered on the main thread's looper.
            locationManager.requestLocationUpdates(provider, 1000, 0, platformListener, Looper.getMainLooper());
        } else {
            locationManager.requestSingleUpdate(provider, platformListener, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates() {
        if (platformListener != null) {
            locationManager.removeUpdates(platformListener);
            platformListener = null;
        }
    }
}
