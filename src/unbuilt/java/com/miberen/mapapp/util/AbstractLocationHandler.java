package com.miberen.mapapp.util;

import android.location.Location;

import com.miberen.mapapp.model.LocationFix;

abstract class AbstractLocationHandler<T extends GridCoord> extends InputValidator<String> implements CoordinateFormatter {

    public String getNameForLocation(Location loc) {
        // The name is the formatted latitude/longitude pair.
        return formatCoordinates(loc.getLatitude(), loc.getLongitude());
    }

    public void handleLocation(Location loc, T planarXY) {
        // Every entry point ends in handleCoordinate, with latitude passed first.
        handleCoordinate(loc.getLatitude(), loc.getLongitude(), planarXY);
    }

    public void handlePoint(LocationFix pt, T planarXY) {
        handleCoordinate(pt.getLatitude(), pt.getLongitude(), planarXY);
    }

    /**
     * Handles the given coordinate.
     *
     * @param lat      latitude
     * @param lon      longitude
     * @param planarXY coordinate values
     */
    public abstract void handleCoordinate(double lat, double lon, T planarXY);
}
