/*
 * Runs PolylineSimplifier with GeoPointMetric over five points along the equator at tolerances of
 * 15 and 30 m, then again with one extra point near the middle, and checks which points survive.
 * The result holds the original point objects in their first order, so the lists compare equal to
 * the a to e references.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;

import com.miberen.mapapp.model.AGeoPoint;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolylineSimplifierTest {

    /**
     * Points 1.1 km apart on the equator; the middle one is 0.0002° (22 m) off the line, its
     * neighbours about 11 m off the line through it.
     */
    @Test
    public void dropsPointsWithinEpsilon() {
        AGeoPoint a = new AGeoPoint(0, 0), b = new AGeoPoint(0, 0.01), c = new AGeoPoint(0.0002, 0.02),
                d = new AGeoPoint(0, 0.03), e = new AGeoPoint(0, 0.04);
        ArrayList<AGeoPoint> line = new ArrayList<>(Arrays.asList(a, b, c, d, e));
        PolylineSimplifier<AGeoPoint> simplifier =
                new PolylineSimplifier<>(new PolylineSimplifier.GeoPointMetric(), new AGeoPoint(0, 0));

        // At 15 m the middle point c, 22 m off, is kept, while b and d, about 11 m off the a-c and
        // c-e lines, are dropped. At 30 m even c is within tolerance, leaving only the two ends.
        assertEquals(Arrays.asList(a, c, e), simplifier.simplify(15, line));
        assertEquals(Arrays.asList(a, e), simplifier.simplify(30, line));
        // The radial pass first drops a point 5 m from the last kept one, though it lies 27 m
        // off the line.
        line.add(3, new AGeoPoint(0.00024, 0.02002));
        // Once the radial pass has dropped the new point, the line pass gets the same points as
        // before, so the result matches the first case.
        assertEquals(Arrays.asList(a, c, e), simplifier.simplify(15, line));
    }
}
