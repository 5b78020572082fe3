/*
 * Holds a latitude and longitude pair with an optional altitude and an optional map of string
 * extras, and moves them through Android parcels. writeToParcel and the parcel constructor must
 * write and read the same fields in the same order. The extras map stays null until putExtra, a
 * copy or a parcel with a bundle creates it. equals and hashCode look only at latitude and
 * longitude, while dot, minus and times treat the point as a plain two-part vector.
 */
package com.miberen.mapapp.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * android geopoint
 */
public class AGeoPoint implements Parcelable, LocationFix {
    private double latitude, longitude;
    private float altitude;
    /**
     * Tells "no altitude" apart from an altitude of 0; only the three-argument constructor and
     * setAltitude set it.
     */
    private boolean altitudeSet = false;
    private HashMap<String, String> extras;

    public AGeoPoint() {
        this(0.0d, 0.0d);
    }

    public static final double microToDegrees(int micro) {
        // Converts micro-degrees back to degrees, e.g. 12345678 gives 12.345678.
        return micro / 1E6;
    }

    public static final int degreesToMicro(double deg) {
        // The int cast truncates toward zero, so 12.3456789 becomes 12345678 and -0.0000009
        // becomes 0.
        return (int) (1E6 * deg);
    }

    public AGeoPoint(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }

    public AGeoPoint(double lat, double lng, float alt) {
        this.latitude = lat;
        this.longitude = lng;
        this.altitude = alt;
        this.altitudeSet = true;
    }

    private AGeoPoint(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readFloat();
        // Altitude is read even when the flag is 0, because writeToParcel always writes it.
        altitudeSet = in.readInt() > 0;

        // A null bundle leaves extras null, matching the null that writeToParcel writes when there
        // are no extras.
        Bundle b = in.readBundle();
        if (b != null) {
            extras = new HashMap<String, String>();
            for (String key : b.keySet()) extras.put(key, b.getString(key));
        }
    }

    public AGeoPoint(AGeoPoint other) {
        this(other.latitude, other.longitude);
        // Altitude is copied only when it is set, so otherwise hasAltitude stays false on the
        // copy.
        if (other.altitudeSet)
            setAltitude(other.altitude);
        // Extras are copied into a new map, so a later putExtra on one point does not change the
        // other.
        if (other.extras != null) {
            extras = new HashMap<String, String>();
            for (Map.Entry<String, String> me : other.extras.entrySet())
                extras.put(me.getKey(), me.getValue());
        }
    }

    public static final Creator<AGeoPoint> CREATOR = new Creator<AGeoPoint>() {
        public AGeoPoint createFromParcel(Parcel in) {
            return new AGeoPoint(in);
        }

        public AGeoPoint[] newArray(int size) {
            return new AGeoPoint[size];
        }
    };

    @Override
    public final double getLatitude() {
        return latitude;
    }

    @Override
    public final double getLongitude() {
        return longitude;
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
        // No timestamp is kept, so getTime returns 0.
        return false;
    }

    @Override
    public long getTime() {
        return 0;
    }

    public String getExtra(String key) {
        return extras == null ? null : extras.get(key);
    }

    public void setLocation(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
    }

    @Override
    public void setAltitude(float altitude) {
        this.altitude = altitude;
        this.altitudeSet = true;
    }

    public void copyFrom(AGeoPoint other) {
        // Only the position is copied; altitude, its flag and extras keep their current values.
        this.latitude = other.latitude;
        this.longitude = other.longitude;
    }

    public void copyFrom(LocationFix other) {
        this.latitude = other.getLatitude();
        this.longitude = other.getLongitude();
    }

    public void copyExtrasFrom(AGeoPoint other) {
        if (other != null && other.extras != null) {
            // clone makes a shallow copy of the map; a null source or a source without extras
            // leaves this point's extras unchanged.
            extras = (HashMap<String, String>) other.extras.clone();
        }
    }

    public void putExtra(String key, String value) {
        if (extras == null)
            extras = new HashMap<String, String>();
        extras.put(key, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(altitude);
        dest.writeInt(altitudeSet ? 1 : 0);
        if (extras != null) {
            Bundle b = new Bundle();
            for (Map.Entry<String, String> me : extras.entrySet()) {
                b.putString(me.getKey(), me.getValue());
            }
            dest.writeBundle(b);
        } else {
            dest.writeBundle(null);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AGeoPoint) {
            AGeoPoint that = (AGeoPoint) o;
            // Altitude and extras are not compared, so points at the same position with different
            // altitudes are equal.
            return this.latitude == that.latitude && this.longitude == that.longitude;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same position.
        long lat = Double.doubleToLongBits(latitude + 0.0d);
        long lng = Double.doubleToLongBits(longitude + 0.0d);
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lng ^ (lng >>> 32));
    }

    public final double dot(AGeoPoint o) {
        // Uses degrees as plain vector components with no spherical correction, e.g. (1,2)·(3,4) =
        // 11.
        return latitude * o.latitude + longitude * o.longitude;
    }

    public final AGeoPoint minus(AGeoPoint o) {
        return new AGeoPoint(latitude - o.latitude, longitude - o.longitude);
    }

    public final AGeoPoint times(double d) {
        return new AGeoPoint(latitude * d, longitude * d);
    }

    public String toString() {
        return "lat: " + latitude + ", lon: " + longitude;
    }
}
