/*
 * Gets heights from GoogleElevationProvider, once from a Location and then from latitude and
 * longitude pairs, with answers from the handler registered with StandInServer. The registration
 * has to come before the first query. It also checks that JsonElevationProvider, built with no
 * request URL, reports the failure as an IOException.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.location.Location;

import com.miberen.stubs.GoogleMapsStandIn;
import com.miberen.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Elevation at a point from the Google elevation service and the JSON provider. */
@RunWith(RobolectricTestRunner.class)
public class ElevationProviderTest {

    @Test
    public void elevationAtAPoint() throws Exception {
        StandInServer.start();
        StandInServer.register(GoogleMapsStandIn.HOST, new GoogleMapsStandIn());
        ElevationProvider google = new GoogleElevationProvider();
        Location l = new Location("test");
        l.setLatitude(68);
        l.setLongitude(18);
        // stubs/data/terrain.txt: 700 m at 68N 18E, 450 m at 66N 18E
        assertEquals(700f, google.elevationAt(l), 0.01f);
        // 575 = (700 + 450) / 2, the value midway between the two listed points at 67N.
        assertEquals(575f, google.elevationAt(67, 18), 0.01f);
        // the service refuses a latitude beyond the pole; the provider answers its sentinel
        assertEquals(-2.1474836E09F, google.elevationAt(95, 18), 0f);

        // the JSON provider as WaypointListFragment creates it has no request URL
        try {
            new JsonElevationProvider().elevationAt(68, 18);
            fail("no request URL");
        } catch (IOException expected) {
            // reported to the caller
        }
    }
}
