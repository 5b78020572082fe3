/*
 * Routes every formatting entry point to formatLatLonWithSeparator, so a subclass only decides how
 * one latitude/longitude pair is rendered.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.LocationFix;

/**
 * Base of the coordinate formatters: every form of output goes through
 * formatLatLonWithSeparator, with two spaces between the values as UnitFormatter.formatLatLon has.
 */
abstract class AbstractCoordinateFormatter implements CoordFormatter {

	@Override
	public String formatLatLon(double lat, double lon) {
		return formatLatLonWithSeparator(lat, lon, "  ");
	}

	@Override
	public String formatCoords(final Context ctx, double lat, double lon) {
		return formatLatLon(lat, lon);
	}

	@Override
	public String formatGeoPosition(LocationFix geoPos) {
		// Reads only latitude and longitude from the fix, so no other field of the LocationFix
		// changes the text.
		return formatLatLon(geoPos.getLatitude(), geoPos.getLongitude());
	}
}
