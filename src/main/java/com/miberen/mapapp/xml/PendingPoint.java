package com.miberen.mapapp.xml;

/**
 * Helper class for storing the lat/lon pair and optional some other value in a first step.
 *
 */
class PendingPoint {

	double lat;
	double lon;
	double value;
	/**
	 * valueSet separates an assigned value from the default 0.
	 */
	boolean valueSet = false;

	PendingPoint() {
	}

	PendingPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	void setValue(double value) {
		this.value = value;
		this.valueSet = true;
	}
}
