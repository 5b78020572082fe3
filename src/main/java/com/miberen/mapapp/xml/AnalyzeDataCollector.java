package com.miberen.mapapp.xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.model.WayPoint;

import java.util.Date;

/**
 * Counts the features in the data file.
 */
public class AnalyzeDataCollector implements GpxDataListener, Parcelable {

    /**
     * Required by the Parcelable contract; rebuilds the collector through the Parcel constructor.
     */
    public static final Creator<AnalyzeDataCollector> CREATOR = new Creator<AnalyzeDataCollector>() {

        @Override
        public AnalyzeDataCollector createFromParcel(Parcel source) {
            return new AnalyzeDataCollector(source);
        }

        @Override
        public AnalyzeDataCollector[] newArray(int size) {
            return null;
        }
    };

    /**
     * Whether the last waypoint read has an altitude (addWaypoint sets it from each waypoint in turn).
     */
    public boolean lastWaypointHasAltitude = false;
    protected int waypointCount = 0;
    protected int trackCount = 0;
    protected int trackPointCount = 0;
    protected int segmentCount = 0;

    public boolean hasTimes = false;
    public boolean hasAltitudes = false;
    public boolean hasSpeeds = false;
    public boolean hasAccuracies = false;

    private String lastPointName;
    private String sourceName;

    public AnalyzeDataCollector() {
    }

    /**
     * The read order must match writeToParcel field for field, or values land in the wrong fields.
     */
    AnalyzeDataCollector(Parcel source) {
        lastPointName = source.readString();
        sourceName = source.readString();
        waypointCount = source.readInt();
        // Booleans travel as ints, 1 for true and 0 for false.
        lastWaypointHasAltitude = source.readInt() > 0;
        trackCount = source.readInt();
        trackPointCount = source.readInt();
        segmentCount = source.readInt();
        hasTimes = source.readInt() > 0;
        hasAltitudes = source.readInt() > 0;
        hasSpeeds = source.readInt() > 0;
        hasAccuracies = source.readInt() > 0;
    }

    /**
     * Get the number of waypoints.
     */
    public int getWaypointCount() {
        // Counts addWaypoint calls, unlike getPointCount, which counts track points.
        return waypointCount;
    }

    @Override
    public void addTrackPoint(double latitude, double longitude, boolean hasElevation, double elevation, Date time,
                              boolean hasSpeed, double speed, boolean hasAccuracy, double accuracy) {
        // Each track point only increments the counter; its coordinates are not kept.
        trackPointCount++;
    }

    @Override
    public void addWaypoint(final WayPoint wp) {
        waypointCount++;
        lastPointName = wp.name;
        if (lastWaypointHasAltitude == false) {
            if (wp.hasAltitude()) {
                lastWaypointHasAltitude = true;
            }
        }

        if (!wp.hasAltitude()) {
            lastWaypointHasAltitude = false;
        }
    }

    @Override
    public void startSegment(String sourceLabel) {
        segmentCount++;
    }

    @Override
    public void finishTrack(String name, String description, boolean timeOk, boolean eleOk, boolean speedOk,
                            boolean accuracyOk) {
        trackCount++;
        sourceName = name;
        hasTimes = timeOk;
        hasAltitudes = eleOk;
        hasSpeeds = speedOk;
        hasAccuracies = accuracyOk;
    }

    /**
     * Get the number of tracks (finishTrack calls; a GPX route counts as a track).
     */
    public int getTrackCount() {
        return trackCount;
    }

    /**
     * Get the larger of the segment count and the track count.
     */
    public int getMaxCount() {
        // Returns whichever counter is larger; with 2 and 5 the result is 5.
        return segmentCount > trackCount ? segmentCount : trackCount;
    }

    /**
     * Get the number of track points.
     */
    @Override
    public int getPointCount() {
        return trackPointCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getLastPointName() {
        return lastPointName;
    }

    /**
     * Is any information storred.
     */
    public boolean hasData() {
        // segmentCount is not considered here.
        return trackCount > 0 || trackPointCount > 0 || waypointCount > 0;
    }

    /**
     * Get a status code. 0 for no data, 1 for track data only, 2 for waypoint data only, 3 for track data and
     * waypoints.
     */
    public int getStatusCode() {
        final boolean hasPoints = waypointCount > 0;
        // Unlike hasData, segmentCount counts here. A collector that only saw startSegment calls
        // reports 1 while hasData returns false.
        final boolean hasComplexData = trackCount > 0 || trackPointCount > 0 || segmentCount > 0;

        if (hasPoints && hasComplexData) {
            return 3;
        }

        if (!hasComplexData) {
            // Waypoints without any track data give 2; for example, three waypoints and nothing
            // else.
            return hasPoints ? 2 : 0;
        }

        return 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract read back by the Parcel constructor; keep both in step.
        dest.writeString(lastPointName);
        dest.writeString(sourceName);
        dest.writeInt(waypointCount);
        dest.writeInt(lastWaypointHasAltitude ? 1 : 0);
        dest.writeInt(trackCount);
        dest.writeInt(trackPointCount);
        dest.writeInt(segmentCount);

        dest.writeInt(hasTimes ? 1 : 0);
        dest.writeInt(hasAltitudes ? 1 : 0);
        dest.writeInt(hasSpeeds ? 1 : 0);
        dest.writeInt(hasAccuracies ? 1 : 0);
    }
}
