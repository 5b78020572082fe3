/*
 * Builds a PathInterpolator over three points on meridian 0 with altitudes 100, 200 and 400 m. It
 * checks the path length and the position and altitude written into a MapViewState at given
 * distances along it. An AltitudeInterpolator is set before interpolating, and with it the state's
 * hasElevation and elevation are filled in.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miberen.mapapp.model.AGeoPoint;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathInterpolatorTest {

    /** Two equal segments along the meridian 0; 0.02° of WGS84 meridian there is 2211.5 m. */
    @Test
    public void interpolatesPositionAndAltitudeAlongThePath() {
        PathInterpolator path = new PathInterpolator(new ArrayList<>(Arrays.asList(
                new AGeoPoint(0, 0, 100), new AGeoPoint(0.01, 0, 200), new AGeoPoint(0.02, 0, 400))));
        path.setInterpolator(new PathInterpolator.AltitudeInterpolator());
        assertEquals(2211.5, path.getLength(), 1);

        MapViewState state = new MapViewState();
        // Three quarters of the length is halfway along the second segment, so the latitude is
        // 0.015 and the altitude lies midway between 200 and 400, which is 300.
        path.interpolateAt(0.75 * path.getLength(), state);
        assertEquals(0.015, state.center.getLatitude(), 1e-7);
        assertEquals(0, state.center.getLongitude(), 1e-9);
        assertTrue(state.hasElevation);
        assertEquals(300, state.elevation, 0.01);

        // A distance past the end gives the last point (0.02, 400 m), and a distance of zero gives
        // the first point.
        path.interpolateAt(path.getLength() + 10, state);
        assertEquals(0.02, state.center.getLatitude(), 1e-9);
        assertEquals(400, state.elevation, 0.01);
        path.interpolateAt(0, state);
        assertEquals(0, state.center.getLatitude(), 1e-9);
    }
}
