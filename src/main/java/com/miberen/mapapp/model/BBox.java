package com.miberen.mapapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.util.GeoMath;
import com.miberen.mapapp.util.GeoUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Bounding box.
 */
public class BBox implements Parcelable {
    /**
     * Borders in degrees. The Parcel order (north, south, west, east) differs from the serial
     * string order (north, east, south, west).
     */
    private double north, east, south, west;
    private GeoMath calculator;

    /**
     * Scratch corners reused by getMaxWidth and getMaxHeight to avoid allocating on each call.
     * Calls on one box from several threads share them.
     */
    private AGeoPoint cornerNW = new AGeoPoint();
    private AGeoPoint cornerNE = new AGeoPoint();
    private AGeoPoint cornerSW = new AGeoPoint();
    private AGeoPoint cornerSE = new AGeoPoint();
    private DecimalFormat displayFormat;

    public static final BBox WORLD = new BBox(85.0, 180.0, -85, -180.0);

    /**
     * Constructor for deserialization.
     *
     * @param in Parcel to read from
     */
    private BBox(Parcel in) {
        // Must follow the writeToParcel order: north, south, west, east. The calculator, corners
        // and display format are created again on demand.
        this.north = in.readDouble();
        this.south = in.readDouble();
        this.west = in.readDouble();
        this.east = in.readDouble();
    }

    /**
     * c'tor.
     *
     * @param north North value of the bbox.
     * @param east  East value of the bbox.
     * @param south South value of the bbox.
     * @param west  West value of the bbox.
     */
    public BBox(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    /**
     * c'tor.
     *
     * @param nw North-West corner.
     * @param se South-East corner.
     */
    public BBox(AGeoPoint nw, AGeoPoint se) {
        // The argument order is north, east, south, west, so east comes from se and west from nw.
        this(nw.getLatitude(), se.getLongitude(), se.getLatitude(), nw.getLongitude());
    }

    public BBox() {
    }

    /**
     * Creates a new <code>BBox</code> instance from the serialized value.
     *
     * @param value Expects a value created by <code>BBox#toSerialString</code>.
     * @return The new instance.
     * @throws IllegalArgumentException If the bbox cannot be parsed from the serialized string.
     * @see #toSerialString()
     */
    public static BBox parse(String value) {
        if (value == null) throw new IllegalArgumentException();

        // Expects "north;east;south;west", e.g. "50.0;10.0;49.0;9.0" gives N 50, E 10, S 49, W 9.
        // Fields after the fourth are ignored. A non-numeric field throws NumberFormatException,
        // which is an IllegalArgumentException.
        String[] sa = value.split(";");
        if (sa == null || sa.length < 4) throw new IllegalArgumentException();

        return new BBox(Double.parseDouble(sa[0]),
                Double.parseDouble(sa[1]),
                Double.parseDouble(sa[2]),
                Double.parseDouble(sa[3]));
    }

    /**
     * Bounding box of a set of <code>GeoPoints</code>.
     * <b>Note</b>: Altitude is ignored.
     *
     * @param pointlist Point list
     * @return The bbox.
     */
    public static final BBox boundsOf(ArrayList<GeoPoint> pointlist) {
        // Seeded with the int extremes so the first point replaces them. An empty list returns
        // north and east -2147483648 and south and west 2147483647.
        double minLng = Integer.MAX_VALUE, minLat = Integer.MAX_VALUE;
        double maxLng = Integer.MIN_VALUE, maxLat = Integer.MIN_VALUE;

        double lat, lng;
        int N = pointlist.size();
        AGeoPoint pt;
        for (int i = 0; i < N; i++) {
            pt = pointlist.get(i).getGeoPoint();
            lat = pt.getLatitude();
            lng = pt.getLongitude();
            minLat = Math.min(minLat, lat);
            minLng = Math.min(minLng, lng);
            maxLat = Math.max(maxLat, lat);
            maxLng = Math.max(maxLng, lng);
        }

        return new BBox(maxLat, maxLng, minLat, minLng);
    }

    /**
     * Pulls each border of dest inward to the border of src wherever src is tighter. Called after
     * intersects(), this leaves dest as the overlap.
     */
    private void shrinkToOverlap(BBox dest, BBox src) {
        if (dest.west < src.west) dest.west = src.west;
        if (dest.north > src.north) dest.north = src.north;
        if (dest.east > src.east) dest.east = src.east;
        if (dest.south < src.south) dest.south = src.south;
    }

    /**
     * Bounding box of a set of <code>AGeoPoints</code>.
     *
     * @param fixlist LocationFix object list
     * @return The bbox.
     */
    public static final BBox boundsOfLocations(ArrayList<? extends LocationFix> fixlist) {
        double minLng = Integer.MAX_VALUE, minLat = Integer.MAX_VALUE;
        double maxLng = Integer.MIN_VALUE, maxLat = Integer.MIN_VALUE;
        // A null list gives the same seed box as an empty one.
        if (fixlist != null) {
            double lat, lng;
            int N = fixlist.size();
            LocationFix pt;
            for (int i = 0; i < N; i++) {
                pt = fixlist.get(i);
                lat = pt.getLatitude();
                lng = pt.getLongitude();
                minLat = Math.min(minLat, lat);
                minLng = Math.min(minLng, lng);
                maxLat = Math.max(maxLat, lat);
                maxLng = Math.max(maxLng, lng);
            }
        }
        return new BBox(maxLat, maxLng, minLat, minLng);
    }

    private GeoMath getCalculator() {
        if (calculator == null)
            calculator = new GeoMath();
        return calculator;
    }

    /**
     * A plain degree difference, with no wrapping across the antimeridian.
     */
    public final double getWidth() {
        return Math.abs(east - west);
    }

    public final double getHeight() {
        return Math.abs(north - south);
    }

    /**
     * Get the longer of the horizontal edges of this bounding box.
     *
     * @return The width of the bbox.
     */
    public final double getMaxWidth() {
        // Ground distance along the north and south edges via GeoMath. The two differ with
        // latitude, so the longer one is returned.
        AGeoPoint nw = getNorthWest(cornerNW);
        AGeoPoint ne = getNorthEast(cornerNE);
        AGeoPoint sw = getSouthWest(cornerSW);
        AGeoPoint se = getSouthEast(cornerSE);
        GeoMath gm = getCalculator();
        return Math.max(gm.distanceBetween(nw, ne), gm.distanceBetween(sw, se));
    }

    /**
     * Get the longer of the vertical edges of this bounding box.
     *
     * @return The height of the bbox.
     */
    public final double getMaxHeight() {
        AGeoPoint nw = getNorthWest(cornerNW);
        AGeoPoint ne = getNorthEast(cornerNE);
        AGeoPoint sw = getSouthWest(cornerSW);
        AGeoPoint se = getSouthEast(cornerSE);
        GeoMath gm = getCalculator();
        return Math.max(gm.distanceBetween(nw, sw), gm.distanceBetween(ne, se));
    }

    /**
     * Gets a point at the <code>xFraction</code> and <code>yFraction</code> location relative to the whole <code>BBox</code>.
     *
     * @param xFraction The relative x location inside the <code>BBox</code>.
     * @param yFraction The relative y location inside the <code>BBox</code>.
     * @param reuse     If not null, this object will be used and returned.
     * @return The <code>AGeoPoint</code> or <code>reuse</code> object.
     */
    public AGeoPoint pointAt(float xFraction, float yFraction, AGeoPoint reuse) {
        if (reuse == null)
            reuse = new AGeoPoint();

        // xFraction 0 is the west border and yFraction 0 is the north border. E.g. N 50, S 40, W
        // 0, E 20 at 0.5/0.5 gives lat 45, lng 10.
        double lat = north - (getHeight() * yFraction);
        double lng = west + (getWidth() * xFraction);

        if (lat > 90) lat = 90;
        if (lat < -90) lat = -90;
        while (lng > 180) lng -= 360;
        while (lng < -180) lng += 360;

        reuse.setLocation(lat, lng);

        return reuse;
    }

    /**
     * Get the N-W corner
     *
     * @param reuse The object to fill and return.
     * @return The N-W corner.
     */
    public final AGeoPoint getNorthWest(AGeoPoint reuse) {
        // Unlike pointAt, reuse must not be null here.
        reuse.setLocation(north, west);
        return reuse;
    }

    /**
     * Set the value for the west border and south border.
     * After setting west and south, the BBox object is in an inconsistent state
     * as the other values may not represent a valid box.
     *
     * @param west  The value for the west border.
     * @param south The value for the south border.
     */
    public void setWestSouth(double west, double south) {
        this.west = west;
        this.south = south;
    }

    /**
     * Set the border values. No validity checks.
     *
     * @param north The north value.
     * @param east  The east value.
     * @param south The south value.
     * @param west  The west value.
     */
    public void set(double north, double east, double south, double west) {
        this.north = north;
        this.south = south;
        this.west = west;
        this.east = east;
    }

    /**
     * Copy the values from the provided bbox. No validity checks.
     *
     * @param other The other bbox.
     */
    public void copyFrom(BBox other) {
        north = other.north;
        south = other.south;
        west = other.west;
        east = other.east;
    }

    /**
     * Get the N-E corner.
     *
     * @param reuse The object to fill and return.
     * @return The N-E corner.
     */
    public final AGeoPoint getNorthEast(AGeoPoint reuse) {
        reuse.setLocation(north, east);
        return reuse;
    }

    /**
     * Set the values for the east border and north border.
     * After setting east and north, the BBox object is in an inconsistent state
     * as the other values may not represent a valid box.
     *
     * @param east  The value for the east border.
     * @param north The value for the nort border.
     */
    public void setNorthEast(double east, double north) {
        this.east = east;
        this.north = north;
    }

    /**
     * Check if this bbox intersects with the given bbox.
     *
     * @param other The other bbox.
     * @return If this bbox intersects with the other bbox.
     */
    public boolean intersects(BBox other) {
        // The comparisons are strict, so boxes that only touch along an edge do not intersect.
        return west < other.east
                && other.west < east
                && north > other.south
                && other.north > south;
    }

    /**
     * If this bbox intersects with the given bbox, shrink it to the intersection.
     *
     * @param other The other bbox.
     * @return <code>true</code> if both boxes intersect.
     */
    public boolean intersectWith(BBox other) {
        // Mutates this box. It stays unchanged when the boxes are disjoint.
        boolean res;
        if (intersects(other)) {
            shrinkToOverlap(this, other);
            res = true;
        } else {
            res = false;
        }
        return res;
    }

    /**
     * Get the the north border.
     *
     * @return The the north border.
     */
    public final double getNorth() {
        return north;
    }

    /**
     * Get the S-W corner.
     *
     * @param reuse The object to fill and return.
     * @return The S-W corner.
     */
    public final AGeoPoint getSouthWest(AGeoPoint reuse) {
        reuse.setLocation(south, west);
        return reuse;
    }

    /**
     * Gets the south border.
     *
     * @return The south border.
     */
    public final double getSouth() {
        return south;
    }

    /**
     * Get the S-E corner.
     *
     * @param reuse The object to fill and return.
     * @return The S-E corner.
     */
    public final AGeoPoint getSouthEast(AGeoPoint reuse) {
        reuse.setLocation(south, east);
        return reuse;
    }

    /**
     * Get the east border.
     *
     * @return The east border.
     */
    public final double getEast() {
        return east;
    }

    /**
     * Get the center point of a bounding box.
     *
     * @param reuse If not null, this object will be used and returned.
     * @return The center <code>AGeoPoint</code>.
     */
    public AGeoPoint getCenter(AGeoPoint reuse) {
        return pointAt(0.5f, 0.5f, reuse);
    }

    /**
     * Get the west border.
     *
     * @return The west border.
     */
    public final double getWest() {
        return west;
    }

    /**
     * Grows this box in place and returns it. A null argument throws.
     */
    public BBox union(BBox other) {
        if (other == null) throw new IllegalArgumentException();

        south = Math.min(south, other.south);
        west = Math.min(west, other.west);
        north = Math.max(north, other.north);
        east = Math.max(east, other.east);
        return this;
    }

    /**
     * Is this point inside the bounding box?
     *
     * @param point The point to test.
     * @return <code>true</code> if the point is located inside the bounding box.
     */
    public final boolean containsPoint(AGeoPoint point) {
        return contains(point.getLatitude(), point.getLongitude());
    }

    /**
     * Is this location inside the bounding box?
     *
     * @param lat The latitude to test.
     * @param lng The longitude to test.
     * @return <code>true</code> if the location is located inside the bounding box.
     */
    public final boolean contains(double lat, double lng) {
        // North, west and east are inclusive but south is exclusive, so a point on the border
        // between two stacked boxes belongs only to the upper one.
        boolean res = lat <= north && lat > south && lng >= west && lng <= east;
        if (res) return true;

        // retry with normalized coordinates
        lat = GeoUtils.clampLatitude(lat);
        lng = GeoUtils.normalizeLongitude(lng);
        res = lat <= north && lat > south && lng >= west && lng <= east;
        if (res) return true;

        // the box reaches west of -180: compare with the box shifted by 360 degrees
        if (west < -180 && east < 0) {
            // E.g. west -190, east -170 is tested as 170..190, so lng 175 matches.
            res = lat <= north && lat > south && lng >= west + 360 && lng <= east + 360;
            if (res) return true;
        }

        return false;
    }

    /**
     * Does this bounding box fully contain the other one? Borders may coincide.
     */
    public final boolean contains(BBox other) {
        return other.north <= north && other.south >= south && other.west >= west && other.east <= east;
    }

    /**
     * @see #equalsBox(BBox)
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof BBox && equalsBox((BBox) o);
    }

    @Override
    public int hashCode() {
        int h = hashOf(north);
        h = 31 * h + hashOf(south);
        h = 31 * h + hashOf(east);
        h = 31 * h + hashOf(west);
        return h;
    }

    private static int hashOf(double d) {
        // Adding 0.0 maps -0.0 to 0.0, matching the == comparison in equalsBox.
        long bits = Double.doubleToLongBits(d + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * Does this boundingbox equal another?
     *
     * @param other The other boundingbox.
     * @return <code>true</code> if both boxes have the same values.
     */
    public boolean equalsBox(BBox other) {
        // Exact double comparison of all four borders.
        return other != null &&
                north == other.north && south == other.south && east == other.east && west == other.west;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serialization.
     *
     * @param dest  Parcel
     * @param flags Used in combination with PARCELABLE_WRITE_RETURN_VALUE
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must follow the order read by the Parcel constructor.
        dest.writeDouble(north);
        dest.writeDouble(south);
        dest.writeDouble(west);
        dest.writeDouble(east);
    }

    /**
     * Parcelable creator
     */
    public static final Creator<BBox> CREATOR = new Creator<BBox>() {
        public BBox createFromParcel(Parcel in) {
            return new BBox(in);
        }

        public BBox[] newArray(int size) {
            return new BBox[size];
        }
    };

    /**
     * Get a serialized string to be used in combination with <code>parse()</code>.
     *
     * @return String representing the border values of the BBox: North;East;South;West, and each
     * value is the result of <code>Double.toString()</code>.
     * @see BBox#parse(String)
     */
    public String toSerialString() {
        // Double.toString round-trips through Double.parseDouble, so parse() restores equal
        // borders.
        return
                Double.toString(north) + ';'
                        + Double.toString(east) + ';'
                        + Double.toString(south) + ';'
                        + Double.toString(west);
    }

    public String toString() {
        if (displayFormat == null)
            displayFormat = new DecimalFormat("###.###");

        return "N:" + displayFormat.format(north)
                + " - S:" + displayFormat.format(south)
                + "; W:" + displayFormat.format(west)
                + "- E:" + displayFormat.format(east);
    }
}
