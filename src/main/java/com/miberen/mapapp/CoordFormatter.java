package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.model.LocationFix;

/**
 * Basic Interface for all classes that format coordinates for display.
 */
public interface CoordFormatter {

	/**
	 * Format the given coordinate.
	 */
	String formatLatLon(double lat, double lon);

	/**
	 * Format the given coordinate, placing the given separator between the two values where the format has two values.
	 */
	String formatLatLonWithSeparator(double lat, double lon, String separator);

	/**
	 * @return A name to display in the UI so the user know in what format the coordinates will be shown.
	 */
	String getDisplayName(Context ctx);

	/**
	 * Format the given coordinate with the help of the given context.
	 */
	String formatCoords(final Context ctx, double lat, double lon);

	/**
	 * Format the given position fix.
	 */
	String formatGeoPosition(LocationFix geoPos);

}
