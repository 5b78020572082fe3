package com.miberen.mapapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Route between multiple points.
 */
public class Route {

    /**
     * Route turn/step instruction.
     */
    public static class RouteInstruction implements Parcelable {

        /**
         * The human readable textual instruction.
         */
        public String text;
        public int[] pointIndices;
        public long timestamp;
        public double distance;
        public long duration;
        public int turnType;
        int exitNumber;
        double bearing;
        int[] geometryIndices;

        public RouteInstruction() {
        }

        /**
         * Negative values turn left and positive values turn right. Values outside -3..6 return an
         * empty string.
         */
        public String getTurnDescription() {
            String ret = "";
            switch (turnType) {
                case -3:
                    ret = "Sharp left";
                    break;
                case -2:
                    ret = "Left";
                    break;
                case -1:
                    ret = "Slight left";
                    break;
                case 0:
                    ret = "Continue";
                    break;
                case 1:
                    ret = "Slight right";
                    break;
                case 2:
                    ret = "right";
                    break;
                case 3:
                    ret = "Sharp right";
                    break;
                case 4:
                    ret = "Finish!";
                    break;
                case 5:
                    ret = "Via finished";
                    break;
                case 6:
                    ret = "Use roundabout";
                    break;
            }
            return ret;
        }

        /**
         * Must follow the writeToParcel order exactly. Null int arrays written by writeIntArray
         * come back as null.
         */
        protected RouteInstruction(Parcel in) {
            timestamp = in.readLong();
            text = in.readString();
            distance = in.readDouble();
            duration = in.readLong();
            pointIndices = in.createIntArray();
            turnType = in.readInt();
            exitNumber = in.readInt();
            bearing = in.readDouble();
            geometryIndices = in.createIntArray();
        }

        public static final Creator<RouteInstruction> CREATOR = new Creator<RouteInstruction>() {
            @Override
            public RouteInstruction createFromParcel(Parcel in) {
                return new RouteInstruction(in);
            }

            @Override
            public RouteInstruction[] newArray(int size) {
                return new RouteInstruction[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(timestamp);
            dest.writeString(text);
            dest.writeDouble(distance);
            dest.writeLong(duration);
            dest.writeIntArray(pointIndices);
            dest.writeInt(turnType);
            dest.writeInt(exitNumber);
            dest.writeDouble(bearing);
            dest.writeIntArray(geometryIndices);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The name of the route, if any.
     */
    public final String name;

    public final WayPoint provider;

    /**
     * All points of the route.
     */
    public final ArrayList<AGeoPoint> points;

    /**
     * Waypoints of the route.
     */
    public final ArrayList<AGeoPoint> waypoints;

    /**
     * May be null; hasInstructions treats null and empty alike.
     */
    public final ArrayList<RouteInstruction> instructions;

    /**
     * length of the route.
     */
    public final double distance;

    /**
     * estimated duration of the route.
     */
    public final double duration;

    /**
     * bounding box of this route.
     */
    final BBox bounds;

    /**
     * Computed once in the constructor from bounds. It stays at 0,0 when bounds is null and does
     * not follow later changes to bounds.
     */
    public final AGeoPoint center;

    /**
     * c'tor.
     *
     * @param provider The route provider.
     * @param points   The route-points.
     * @param wpList   The route waypoints.
     */
    public Route(WayPoint provider, ArrayList<AGeoPoint> points, ArrayList<AGeoPoint> wpList) {
        // No name, instructions or bounds; distance and duration are 0 and the center is 0,0.
        this(provider, null, points, wpList, null, null, 0, 0);
    }

    /**
     * c'tor.
     *
     * @param provider     The route provider.
     * @param name         The route name, or <code>null</code> if none is available.
     * @param points       The route points.
     * @param wpList       The rout waypoints
     * @param instructions The route instructions.
     * @param bounds       Bounding box of the complete route
     * @param length       The total length of the route
     * @param elapsedMS    The overall duration of the route
     */
    public Route(WayPoint provider, String name, ArrayList<AGeoPoint> points, ArrayList<AGeoPoint> wpList, ArrayList<RouteInstruction> instructions, BBox bounds, double length, double elapsedMS) {
        this.name = name;
        this.provider = provider;
        // The lists are stored by reference, so later changes by the caller show up in the route.
        this.points = points;
        this.waypoints = wpList;
        this.instructions = instructions;
        this.bounds = bounds;
        this.distance = length;
        this.duration = elapsedMS;

        center = new AGeoPoint();
        if (bounds != null)
            bounds.getCenter(center);
    }

    /**
     * Does this route hava route points?
     *
     * @return <code>true</code> if this route contains points.
     */
    public boolean hasPoints() {
        // A null list and an empty list both count as no points.
        return points != null && !points.isEmpty();
    }

    /**
     * Does this route have waypoints?
     *
     * @return <code>true</code> if this route has waypoints.
     */
    public boolean hasWaypoints() {
        return waypoints != null && !waypoints.isEmpty();
    }

    /**
     * Does this route have turn-by-turn instructions?
     *
     * @return <code>true</code> if the route contains instructions.
     */
    public boolean hasInstructions() {
        return instructions != null && !instructions.isEmpty();
    }
}
