package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;

/**
 * Informational state values of the map view.
 */
public class MapViewState {

    /**
     * True when timestamp holds a valid time. The interpolators set it together with timestamp
     * and clear it when the interpolated segment lacks times.
     */
    public boolean hasTimestamp;
    /**
     * Direction of travel along the interpolated segment in degrees, taken in the lat/lon plane;
     * 0 when the position snapped to a track end.
     */
    public double heading;
    /**
     * True when a valid speed is available.
     */
    public boolean hasSpeed;
    /**
     * The speed interpolated from the points' speed values.
     */
    public double speed;
    /**
     * True when a valid altitude info is available.
     */
    public boolean hasAltitude;
    /**
     * The altitude.
     */
    public double altitude;
    /**
     * True when a valid accuracy is available.
     */
    public boolean hasAccuracy;
    /**
     * The accuracy interpolated from the points' accuracy values.
     */
    public float accuracy;
    /**
     * True when a valid elevation is available, false otherwise.
     */
    public boolean hasElevation;
    /**
     * The elevation.
     */
    public double elevation;
    /**
     * Time of the last update.
     */
    public long timestamp;
    /**
     * The current center of the map.
     */
    public AGeoPoint center = new AGeoPoint();

    void setCenterAndHeading(double lat, double lon, double heading) {
        // center is updated in place, so anyone holding the reference sees the new location.
        // timestamp and the has-flags are left unchanged.
        center.setLocation(lat, lon);
        this.heading = heading;
    }
}
