/*
 * Checks UnitFormatter's distance and speed text in unit systems 1, 2 and 3, where the units show
 * that 1 is metric, 2 is miles and mph, and 3 is nautical miles and knots. The unit system is
 * static state shared between tests, so each test sets it first and the @After method puts back
 * system 1.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void metric() {
        UnitFormatter.setUnitSystem(1);
    }

    @Test
    public void distanceInEachUnitSystem() {
        UnitFormatter.setUnitSystem(1);
        // 999.4 m shows as a whole "999 m", while 1234 m switches to kilometres with two decimals,
        // "1.23 km".
        assertEquals("999 m", UnitFormatter.formatDistanceDefault(999.4, null).toDisplayString(ctx));
        assertEquals("1.23 km", UnitFormatter.formatDistanceDefault(1234, null).toDisplayString(ctx));
        // formatDistanceRounded with true gives "1.5 km" where the default style shows two
        // decimals.
        assertEquals("1.5 km", UnitFormatter.formatDistanceRounded(1500, true, null).toDisplayString(ctx));
        UnitFormatter.setUnitSystem(2);
        // 1609.344 m is one mile and 1852 m one nautical mile, so both show as "1.00".
        assertEquals("1.00 mi", UnitFormatter.formatDistanceDefault(1609.344, null).toDisplayString(ctx));
        UnitFormatter.setUnitSystem(3);
        assertEquals("1.00 NM", UnitFormatter.formatDistanceDefault(1852, null).toDisplayString(ctx));
    }

    /** formatSpeed: m/s in, the unit system's speed out. */
    @Test
    public void speedInEachUnitSystem() {
        UnitFormatter.setUnitSystem(1);
        // 10 m/s × 3.6 = 36.0 km/h, and the extra true drops the decimal.
        assertEquals("36.0 km/h", UnitFormatter.formatSpeed(10, null).toDisplayString(ctx));
        assertEquals("36 km/h", UnitFormatter.formatSpeed(10, true, null).toDisplayString(ctx));
        UnitFormatter.setUnitSystem(2);
        // 10 / 0.44704 = 22.37, shown as 22.4 mph; 10 / 0.514444 = 19.44, shown as 19.4 kn.
        assertEquals("22.4 mph", UnitFormatter.formatSpeed(10, null).toDisplayString(ctx));
        UnitFormatter.setUnitSystem(3);
        assertEquals("19.4 kn", UnitFormatter.formatSpeed(10, null).toDisplayString(ctx));
        try {
            // System 4 is refused with IllegalArgumentException, and the previous system, 3, stays
            // in force.
            UnitFormatter.setUnitSystem(4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(3, UnitFormatter.getUnitSystem());
    }
}
