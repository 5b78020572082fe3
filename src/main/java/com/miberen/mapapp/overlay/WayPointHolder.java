package com.miberen.mapapp.overlay;

import com.miberen.mapapp.model.WayPoint;

import java.util.ArrayList;

/**
 * An interface to provide waypoints for processing.
 *
 *
 */
public interface WayPointHolder {

	/**
	 * Get the number of waypoints.
	 *
	 * @return Number of waypoints.
	 */
	int getCount();

	/**
	 * Add one waypoint.
	 *
	 * @param wp The waypoint to add.
	 */
	void addWayPoint(WayPoint wp);

	/**
	 * Set a list of waypoints.
	 *
	 * @param waypoints The waypoints.
	 */
	void setWayPoints(ArrayList<WayPoint> waypoints);
}
