package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.WayPoint;

import java.util.Date;

/**
 * Use this to receive data from an parser for XMl tracks such as GPX.
 * 
 *
 */
public interface GpxDataListener {

	/**
	 * add this to the current track store.
	 */
	void addTrackPoint(double lat, double lon, boolean hasEle, double ele, Date time, boolean hasSpeed,
			double speed, boolean hasAccuracy, double accuracy);

	/**
	 * Add a way point to the list.
	 */
	void addWaypoint(WayPoint wp);

	/**
	 * GpxParser calls this at each trkseg start. TrackBuilder gives the label to the previous
	 * segment.
	 */
	void startSegment(String label);
	
	/**
	 * The current track is finished.
	 */
	void finishTrack(String name, String description, boolean timeOk, boolean eleOk, boolean speedOk, boolean accuracyOk);

	/**
	 * @return the total point count.
	 */
	int getPointCount();
}
