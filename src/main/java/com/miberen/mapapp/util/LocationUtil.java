/*
 * Asks the LocationManager for its enabled providers and returns the most recent last-known fix
 * among them, or null when none has one.
 */
package com.miberen.mapapp.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * Location Utilities.
 *
 */
public class LocationUtil {

    public static Location getLastKnownLocation(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);

        long minAge = Long.MAX_VALUE;
        long currTime = System.currentTimeMillis();

        Location currentLoc = null;

        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }

            // Age is measured from each fix's timestamp; a GPS fix 120 s old loses to a network
            // fix 10 s old.
            long age = currTime - l.getTime();
            if (age < minAge) {
                minAge = age;
                currentLoc = l;
            }
        }

        return currentLoc;
    }
}
