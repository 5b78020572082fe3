package com.miberen.mapapp.util;

/**
 * Implementations turn a latitude and longitude pair into display text.
 */
public interface CoordinateFormatter {
	
	/**
	 * Represent given geo-coordinates as formatted string.
	 */
	String formatCoordinates(double lat, double lon);
}
