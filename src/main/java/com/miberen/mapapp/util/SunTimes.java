/*
 * Estimates today's sunrise and sunset for a latitude and longitude from approximate formulas for
 * solar declination and the equation of time. computeTimes runs once in the constructor and fixes
 * the hours for the current date and default time zone; getSunrise and getSunset turn those hours
 * into Dates on their first call and cache them.
 */
package com.miberen.mapapp.util;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
public class SunTimes {

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    private final double latitude;
    private final double longitude;

    private double latRadians;
    private double sunriseHour;
    private double sunsetHour;

    private Date sunrise;
    private Date sunset;


    public SunTimes(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        computeTimes();
    }

    public SunTimes(Location location){
        this(location.getLatitude(), location.getLongitude());
    }

    private double sunriseOffset(double dayOfYear) {
        return 12 - hourAngle(declination(dayOfYear)) - equationOfTime(dayOfYear);
    }

    private double sunsetOffset(double dayOfYear) {
        return hourAngle(declination(dayOfYear)) + 12 - equationOfTime(dayOfYear);
    }

    private double hourAngle(double declination) {
        // solar altitude at rise and set in radians
        double alpha = -0.01454441043328608;
        // k is the cosine of the hour angle at which the sun reaches alpha; acos gives half the
        // daylight span in radians, and 12/π converts it to hours. When the absolute value of k
        // exceeds 1, as in polar day or night, acos returns NaN.
        double k = (Math.sin(alpha) - Math.sin(latRadians) * Math.sin(declination))
                / (Math.cos(latRadians) * Math.cos(declination));
        return 12 * Math.acos(k) / Math.PI;
    }

    /* Difference between UTC time and sun time in hours. */
    private double equationOfTime(double dayOfYear) {
        return -0.170869921174742 * Math.sin(0.0336997028793971 * dayOfYear + 0.465419984181394)
                - 0.129890681040717 * Math.sin(0.0178674832556871 * dayOfYear - 0.167936777524864);
    }

    /* Declination angle of sun in radians at a given day of the year */
    private double declination(double dayOfYear) {
        return .409526325277017 * Math.sin(.0169060504029192 * (dayOfYear - 80.0856919827619));
    }


    private void computeTimes() {
        Calendar gcal = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getDefault();
        double utcOffset = timeZone.getOffset(gcal.getTime().getTime())/(3600*1000d);
        int dayOfYear = gcal.get(Calendar.DAY_OF_YEAR);

        latRadians = latitude * (Math.PI / 180);

        // The offsets are local solar time with noon at 12; subtracting longitude/15 moves them to
        // UTC at 15 degrees per hour, and adding utcOffset moves them to clock time. Example:
        // longitude 15 and offset +2 shift both hours by +1.
        sunriseHour = sunriseOffset(dayOfYear);
        sunsetHour = sunsetOffset(dayOfYear);

        sunriseHour = sunriseHour - longitude / 15 + utcOffset;
        sunsetHour = sunsetHour - longitude / 15 + utcOffset;
    }

    public Date getSunrise() {
        if(sunrise == null){
            // Only hour and minute are set, so the date, seconds and milliseconds come from the
            // moment of the first call.
            Calendar gcal = Calendar.getInstance();
            int hour = (int)Math.floor(sunriseHour);
            gcal.set(Calendar.HOUR_OF_DAY, hour);
            gcal.set(Calendar.MINUTE, (int)((sunriseHour % hour) * 60));
            sunrise = gcal.getTime();
        }
        return sunrise;
    }

    public String formatSunrise() {
        return timeFormat.format(getSunrise());
    }

    public Date getSunset() {
        if(sunset == null){
            Calendar gcal = Calendar.getInstance();
            int hour = (int)Math.floor(sunsetHour);
            gcal.set(Calendar.HOUR_OF_DAY, hour);
            gcal.set(Calendar.MINUTE, (int)((sunsetHour % hour) * 60));
            sunset = gcal.getTime();
        }
        return sunset;
    }

    public String formatSunset() {
        return timeFormat.format(getSunset());
    }
}
