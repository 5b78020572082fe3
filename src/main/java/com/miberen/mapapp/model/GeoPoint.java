/*
 * Holds one position with latitude, longitude and optional altitude, speed, bearing, accuracy and
 * time. Altitude, accuracy and time each have a flag telling whether the value was really given.
 * The shorter constructors chain to the full one and then clear the flags for values they did not
 * supply, while the Android Location constructor takes the altitude and accuracy flags from the
 * fix. scale, subtract and dot treat latitude and longitude as plain 2D components and return bare
 * points with no altitude, accuracy or time flags.
 */
package com.miberen.mapapp.model;

import android.location.Location;

/**
 * A WGS84 coordinate point.
 *
 */
public class GeoPoint implements LocationFix {

    public double latitude;

    public double longitude;

    public float altitude;

    public float speed;

    public float bearing;

    public float accuracy;

    private boolean accuracySet;

    private boolean altitudeSet;

    private boolean timeSet;

    public long time;

    private AGeoPoint geoPoint;

    public long serial;

    public GeoPoint(double latitude, double longitude, float altitude, float speed, float bearing, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.altitudeSet = true;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.accuracySet = true;
        this.time = time;
        // A time of zero or less counts as no time.
        this.timeSet = time > 0;
    }

    public GeoPoint(double latitude, double longitude, float bearing, long time) {
        // Altitude 0 and accuracy -1 are placeholders, so their flags are cleared right after.
        this(latitude, longitude, 0, 0, bearing, -1, time);
        this.altitudeSet = false;
        this.accuracySet = false;
    }

    public GeoPoint(double latitude, double longitude) {
        // Delegates with bearing 0 and time 0, which already leaves timeSet false.
        this(latitude, longitude, 0, 0);
        this.timeSet = false;
        this.altitudeSet = false;
        this.accuracySet = false;
    }

    public GeoPoint(Location location, float bearing) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitudeSet = location.hasAltitude();
        // Copied even when the fix has no altitude; hasAltitude tells whether the value is real.
        this.altitude = (float) location.getAltitude();
        this.speed = location.getSpeed();
        this.bearing = bearing;
        this.accuracySet = location.hasAccuracy();
        this.accuracy = location.getAccuracy();
        // Marked as set whatever time value the fix carries.
        this.timeSet = true;
        this.time = location.getTime();
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public GeoPoint scale(double s) {
        return new GeoPoint(latitude * s, longitude * s);
    }

    public GeoPoint subtract(GeoPoint q) {
        return new GeoPoint(this.latitude - q.latitude, this.longitude - q.longitude);
    }

    @Override
    public void setAltitude(float altitude) {
        this.altitude = altitude;
        this.altitudeSet = true;
    }

    public void setTime(long time) {
        this.time = time;
        this.timeSet = true;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public double dot(GeoPoint q) {
        return this.latitude * q.latitude + this.longitude * q.longitude;
    }

    @Override
    public float getAltitude() {
        return altitude;
    }

    @Override
    public boolean hasAltitude() {
        return altitudeSet;
    }

    @Override
    public boolean hasTime() {
        return timeSet;
    }

    @Override
    public long getTime() {
        return time;
    }

    /**
     * Built once from the coordinates at the first call and then reused; later changes to latitude
     * or longitude are not reflected in it.
     */
    public AGeoPoint getGeoPoint() {
        if (geoPoint == null) {
            geoPoint = new AGeoPoint(latitude, longitude);
        }
        return geoPoint;
    }

    public boolean hasAccuracy() {
        return accuracySet;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("lat: ").append(Double.toString(latitude)).append(", lon: ").append(Double.toString(longitude));
        // The time is printed only when it is flagged as set.
        if (timeSet) {
            sb.append(", time: ").append(time);
        }
        return sb.toString();
    }
}
