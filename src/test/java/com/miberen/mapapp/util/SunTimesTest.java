/*
 * Compares SunTimes' sunrise and sunset for today with times the test computes itself, using
 * fractional-year series for the equation of time and the solar declination, in two default time
 * zones. The default zone is switched for each place and restored after each test, because the
 * expected times and minuteOfDay both read it.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class SunTimesTest {

    /**
     * Captured when the test instance is created, before any test changes the default zone.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Minutes after local midnight in the default zone; for example 06:30 gives 390.
     */
    private static int minuteOfDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Today's sunrise and sunset in Stockholm and in Mumbai (a zone half an hour off the full
     * hour) against NOAA's general solar position formulas.
     */
    @Test
    public void riseAndSetForToday() {
        assertRiseAndSet(59.3293, 18.0686, "Europe/Stockholm");
        assertRiseAndSet(19.076, 72.8777, "Asia/Kolkata");
    }

    private static void assertRiseAndSet(double lat, double lon, String zone) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        SunTimes sun = new SunTimes(lat, lon);

        Calendar now = Calendar.getInstance();
        // g is the fractional year in radians, taken at the middle of the day, so day 1 gives
        // 2π/365 × 0.5.
        double g = 2 * Math.PI / 365 * (now.get(Calendar.DAY_OF_YEAR) - 0.5);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double latR = Math.toRadians(lat);
        // ha is the hour angle in degrees at which the sun's centre is 0.833° below the horizon,
        // that is, at a zenith of 90.833°.
        double ha = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(90.833)) / (Math.cos(latR) * Math.cos(decl))
                - Math.tan(latR) * Math.tan(decl)));
        // The zone offset in minutes for the current instant, daylight saving included;
        // Asia/Kolkata gives 330.
        double offset = TimeZone.getDefault().getOffset(now.getTimeInMillis()) / 60000d;

        // 720 minutes is noon at longitude 0, and each degree of longitude or hour angle is 4
        // minutes. In Stockholm the longitude term alone moves sunrise 72 minutes earlier. Both
        // results must be within 8 minutes.
        assertEquals(zone, 720 - 4 * (lon + ha) - eqTime + offset, minuteOfDay(sun.getSunrise()), 8);
        assertEquals(zone, 720 - 4 * (lon - ha) - eqTime + offset, minuteOfDay(sun.getSunset()), 8);
    }
}
