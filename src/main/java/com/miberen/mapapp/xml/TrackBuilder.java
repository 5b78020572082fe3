/*
 * Collects GpxDataListener calls into Route2 tracks and a waypoint list. Points go into
 * currentSegment of currentTrack, and a segment is created when points arrive before any
 * startSegment. finishTrack attaches a Poi, stores the track and starts a fresh one, so points
 * after the last finishTrack never reach tracks. getTracks removes degenerate segments once and
 * returns the same list afterwards. With computeSpeed, a speed is derived from consecutive timed
 * points unless the source supplies one.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.GeoMath;
import com.miberen.mapapp.util.TrackUtils;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Create a List of {@link Route2} out of the data stream from an XMLTrackParser.
 * 
 *
 */
public class TrackBuilder implements GpxDataListener {

	private ArrayList<Route2> tracks = new ArrayList<Route2>();
	private Route2 currentTrack = new Route2();
	private Route2.RouteSegment currentSegment;
	
	private int pointCount = 0;
	private int segmentCount = 0;
	private final boolean computeSpeed;
	/**
	 * Public and filled by addWaypoint, which also sets zoom level 12 on each waypoint.
	 */
	public ArrayList<WayPoint> waypoints = new ArrayList<WayPoint>();
	private GeoMath distanceCalc;
	private GeoPoint lastPoint;
	private FormattedValue speedFormat = new FormattedValue();
	private boolean finished;

	public TrackBuilder() {
		this(false);
	}
	
	public TrackBuilder(boolean computeSpeed){
		this.computeSpeed = computeSpeed;
		if(computeSpeed){
			distanceCalc = new GeoMath();
		}
	}
	
	/**
	 * A single stored track counts as 0 when it has no segments; a list of two or more tracks is
	 * counted by its size, whatever their segments.
	 */
	public int trackCount(){
		if(tracks != null && !tracks.isEmpty()){
			if(tracks.size() == 1){
				Route2 firstTrack = tracks.get(0);
				if(firstTrack.hasSegments()){
					return tracks.size();
				} else {
					return 0;
				}
			}
			return tracks.size();
		}
		return 0;
	}

	@Override
	public void addTrackPoint(double lat, double lon, boolean hasEle, double ele, Date time, boolean hasSpeed,
			double speed, boolean hasAccuracy, double accuracy) {
		GeoPoint gp = new GeoPoint(lat, lon);
		if (hasEle)
			gp.setAltitude((float) ele);
		if (currentSegment == null) {
			currentTrack.addSegment(currentSegment = new Route2.RouteSegment());
			segmentCount++;
		}
		if (time != null) {
			gp.setTime(time.getTime());
			if (computeSpeed) {
				// Only a point with a strictly later time than the previous timed point gets a
				// speed, so passed is never zero or negative. For example, 50 m between points 10
				// s apart gives 5.0 m/s.
				if (lastPoint != null && lastPoint.hasTime() && time.getTime() > lastPoint.getTime()) {
					double passed = (time.getTime() - lastPoint.getTime()) / 1000d;
					double speedInMPS = distanceCalc.distanceBetween(lastPoint, gp) / passed;
					AppLog.logInfo("Speed: " + UnitFormatter.formatSpeed(speedInMPS, speedFormat).toString());
					gp.speed = (float) speedInMPS;
				}
				lastPoint = gp;
			}
		}

		// A speed from the source overrides the computed one.
		if (hasSpeed)
			gp.speed = (float) speed;

		if (hasAccuracy)
			gp.accuracy = (float) accuracy;

		currentSegment.addPoint(gp);
		pointCount++;
	}

	@Override
	public void addWaypoint(WayPoint waypoint) {
		waypoint.setZoomLevel(12);
		waypoints.add(waypoint);
	}

	@Override
	public void startSegment(String label) {
		// The label goes on the segment being left, not on the new one.
		if (currentSegment != null && label != null) {
			currentSegment.setName(label);
		}
		currentTrack.addSegment(currentSegment = new Route2.RouteSegment());
		segmentCount++;
	}

	@Override
	public void finishTrack(String name, String description, boolean timeOk, boolean eleOk, boolean speedOk,
			boolean accuracyOk) {
		// The flags are stored on Poi fields as they stand: timeOk on editable, eleOk on deleted,
		// speedOk on dirty and accuracyOk on starred. shared is set only when speed is computed
		// and timeOk is true.
		Poi tPOI = new Poi(name, null, description);
		tPOI.editable = timeOk;
		tPOI.deleted = eleOk;
		tPOI.dirty = speedOk;
		tPOI.starred = accuracyOk;
		tPOI.shared = computeSpeed && timeOk;

		// A duration is set only for a track with exactly one segment of at least two points whose
		// first and last points both have times.
		if(timeOk){
			if (currentTrack != null) {
				if( currentTrack.getSegmentCount() == 1){
					Route2.RouteSegment routeSegment = currentTrack.getSegments().get(0);
					final ArrayList<GeoPoint> points = routeSegment.getPoints();
					int pSize = points.size();
					if(pSize > 1){
						GeoPoint f = points.get(0);
						GeoPoint l = points.get(pSize - 1);
						if(l.hasTime() && f.hasTime()){
							tPOI.updatedAt = TrackUtils.durationMillis(points);
						}
					}
				}
			}
		}
		
		currentTrack.setPoi(tPOI);
		tracks.add(currentTrack);
		// Clearing currentSegment makes the next addTrackPoint create a segment in the new track
		// if no startSegment comes first.
		currentTrack = new Route2();
		currentSegment = null;
	}

	/**
	 * 
	 * @return the stored {@link Route2}s.
	 */
	public synchronized ArrayList<Route2> getTracks() {
		// Being synchronized, together with the finished flag, makes the cleanup run at most once
		// per builder, even when several threads call it.
		if(tracks != null && !tracks.isEmpty() && !finished){
			for(Route2 t: tracks){
				t.removeDegenerateSegments();
			}
			finished = true;
		}
		return tracks;
	}

	@Override
	public int getPointCount() {
		return this.pointCount;
	}

}
