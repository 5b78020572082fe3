package com.miberen.mapapp.util;

import android.location.Location;

import com.miberen.mapapp.model.LocationFix;

abstract class AbstractLocationHandler<T extends GridCoord> extends InputValidator<String> implements CoordinateFormatter {

    public String getNameForLocation(Location loc) {
        // The name is the formatted latitude/longitude pair.
        return formatCoordinates(loc.getLatitude(), loc.getLongitude());
    }

    public void convert(Location loc, T planarXY) {
        // Every entry point ends in convert, with latitude passed first.
        convert(loc.getLatitude(), loc.getLongitude(), planarXY);
    }

    public void convert(LocationFix pt, T planarXY) {
        convert(pt.getLatitude(), pt.getLongitude(), planarXY);
    }

    /**
     * Handles the given coordinate.
     *
     * @param lat      latitude
     * @param lon      longitude
     * @param planarXY coordinate values
     */
    public abstract void convert(double lat, double lon, T planarXY);
}
