package com.miberen.mapapp.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.miberen.mapapp.util.GeoUtils;

import java.util.HashMap;

/**
 * A named waypoint with a location.
 */
public class WayPoint extends Item implements Parcelable, LocationFix {
    private String description;
    public int category;
    public String title;
    public String notes;
    public int priority;
    public double rating;
    public boolean hidden;
    public boolean favorite;
    public boolean visited;
    public long createdAt;
    public int visitCount = 0;
    public boolean synced;
    public int iconIndex;
    /**
     * May be null only through the Location constructor. The getters then fall back to 0, -1 or
     * false.
     */
    private Location location;
    /**
     * The map zoom level the waypoint is shown at; stored in the "zoom" column.
     */
    private int zoomLevel;
    /**
     * Built on the first getPoint call and never refreshed, so later setLocation, setAltitude or
     * setName calls do not show in it.
     */
    private AGeoPoint cachedPoint;

    /**
     * A null name becomes an empty string in Item.
     */
    public WayPoint() {
        this((String) null);
    }

    public WayPoint(String name) {
        this(-1, name);
    }

    /**
     * New waypoints are not folders, and -1 is the key when none is given.
     */
    public WayPoint(long key, String name) {
        super(key, name, false);
    }

    /**
     * Constructor.
     *
     * @param id      The unique id.
     * @param name    The name.
     * @param lat     The latitude value.
     * @param lng     The longitude value.
     * @param alt     The altitude value.
     * @param time    Time of the waypoint creations.
     * @param zoomLevel The map zoom level to show the waypoint at.
     */
    public WayPoint(long id, String name, double lat, double lng, double alt, long time, int zoomLevel) {
        this(id, name, lat, lng, alt, true, time, zoomLevel);
    }

    /**
     * Constructor.
     *
     * @param id        The unique id.
     * @param name      The name.
     * @param lat       The latitude value.
     * @param lng       The longitude value.
     * @param hasAltVal Set to <code>true</code> is dhere is a valid altitude, else <code>false</code>.
     * @param alt       The altitude value.
     * @param time      Time of the waypoint creations.
     * @param zoomLevel The map zoom level to show the waypoint at.
     */
    public WayPoint(long id, String name, double lat, double lng, double alt, boolean hasAltVal, long time, int zoomLevel) {
        super(id, name, false);
        this.location = new Location("Geofix");
        // Latitude is clamped and longitude normalized before storing, so the getters can return
        // values other than the ones passed in.
        this.location.setLatitude(GeoUtils.clampLatitude(lat));
        this.location.setLongitude(GeoUtils.normalizeLongitude(lng));
        // Without hasAltVal the Location has no altitude, so hasAltitude is false.
        if (hasAltVal)
            this.location.setAltitude(alt);
        this.location.setTime(time);
        this.zoomLevel = zoomLevel;
    }

    /**
     * Constructor.
     *
     * @param id      The unique id.
     * @param name    The name.
     * @param lat     The latitude value.
     * @param lng     The longitude value.
     * @param time    Time of the waypoint creations.
     * @param zoomLevel The map zoom level to show the waypoint at.
     */
    public WayPoint(long id, String name, double lat, double lng, long time, int zoomLevel) {
        this(id, name, lat, lng, 0, false, time, zoomLevel);
    }

    /**
     * C'tor.
     *
     * @param id      The record id.
     * @param name    The name.
     * @param loc     The location.
     * @param zoomLevel The map zoom level to show the waypoint at.
     */
    public WayPoint(long id, String name, Location loc, int zoomLevel) {
        super(id, name, false);
        // Stored as given, without clamping or normalizing, and shared with the caller.
        this.location = loc;
        this.zoomLevel = zoomLevel;
    }

    /**
     * Constructor.
     *
     * @param name    The name.
     * @param lat     The latitude value.
     * @param lng     The longitude value.
     * @param alt     The altitude.
     * @param time    Time of the waypoint creations.
     */
    public WayPoint(String name, double lat, double lng, double alt, long time) {
        // An id of -1 means no id yet; setId accepts a new id only while the key is -1.
        this(-1, name, lat, lng, alt, time, -1);
    }

    /**
     * Constructor.
     *
     * @param name The name.
     * @param lat  The latitude value.
     * @param lng  The longitude value.
     * @param time Time of the waypoint creations.
     */
    public WayPoint(String name, double lat, double lng, long time) {
        this(-1, name, lat, lng, 0, false, time, -1);
    }

    /**
     * Constructor.
     *
     * @param name    The name.
     * @param lat     The latitude value.
     * @param lng     The longitude value.
     * @param time    Time of the waypoint creations.
     * @param zoomLevel The map zoom level to show the waypoint at.
     */
    public WayPoint(String name, double lat, double lng, long time, int zoomLevel) {
        this(-1, name, lat, lng, 0, false, time, zoomLevel);
    }

    /**
     * Private constructor used by PARCELABLE CREATOR.
     *
     * @param in The parcel.
     */
    private WayPoint(Parcel in) {
        // Must follow the writeToParcel order: key, name, folder flag, description, category,
        // location, zoom level, then the attributes flag and map.
        super(in.readLong(), in.readString(), in.readInt() > 0);

        description = in.readString();
        category = in.readInt();
        // This class's loader is used to unparcel the Location and the attribute values.
        ClassLoader cldr = getClass().getClassLoader();
        this.location = (Location) in.readParcelable(cldr);
        this.zoomLevel = in.readInt();

        // Attributes are read only when the flag is 1; otherwise the field is left as the
        // superclass set it.
        if (in.readInt() > 0) {
            attributes = new HashMap<>();
            in.readMap(attributes, cldr);
        }
    }

    @Override
    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public final void setLocation(double lat, double lng) {
        // Unlike the constructor, this does not clamp or normalize the coordinates.
        if (location == null)
            location = new Location("Geofix");
        location.setLatitude(lat);
        location.setLongitude(lng);
    }

    @Override
    public void setAltitude(float altitude) {
        if (location != null)
            location.setAltitude(altitude);
    }

    public final void setCategory(int category) {
        this.category = category;
    }

    public final void setId(long id) {
        // An id can be assigned once. Setting the same id again is allowed; a different one
        // throws.
        if (key != -1 && key != id)
            throw new IllegalStateException("The waypoint already has an id!");
        this.key = id;
    }

    /**
     * Compares to <code>Location</code> objects if <code>lat, lng</code>
     * and optionally <code>time</code> are equal.
     *
     * @param other      The location to compare.
     * @param ignoreTime <code>true</code>, if only latitude and longitude
     *                   should be compared.
     * @return <code>true</code> if the latitude and longitude are equal, and
     * the time if <code>ignoreTime</code> is set to <code>false</code>.
     */
    public boolean matchesLocation(Location other, boolean ignoreTime) {
        // Exact double comparison. A null other returns false, and the time is checked only when
        // ignoreTime is false.
        boolean res = false;
        if (other != null) {
            res = location.getLatitude() == other.getLatitude()
                    && location.getLongitude() == other.getLongitude();
            if (res) {
                if (!ignoreTime) {
                    res = res && location.getTime() == other.getTime();
                }
            }
        }
        return res;
    }

    /**
     * Compare another point to this one. The two points <b>should</b> match by comparing the
     * location.
     * *Hint*:
     * Does <b>not</b> compare <b>id, name</b> or <b>description</b>.
     *
     * @param other Point to compare.
     * @return <code>true</code> if both locations have the same latitude, longitude and time.
     */
    public boolean matchesPoint(WayPoint other) {
        return other != null && matchesLocation(other.getLocation(), false);
    }

    @Override
    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    public final void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    public float getAltitude() {
        return location != null ? (float) location.getAltitude() : 0;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setDescription(String desc) {
        this.description = desc;
    }

    @Override
    public boolean hasAltitude() {
        return location != null ? location.hasAltitude() : false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasTime() {
        // True whenever a location exists, even when its time is 0.
        return location != null;
    }

    @Override
    public boolean equals(Object o) {
        boolean res = false;
        if (o != null && o instanceof WayPoint) {
            WayPoint wpt = (WayPoint) o;
            // Requires an equal Location and then equal key, name, folder flag, description and
            // category. The zoom level and attributes are ignored. hashCode uses the same fields.
            if (location == null ? wpt.location == null : location.equals(wpt.location)) {
                org.apache.commons.lang3.builder.EqualsBuilder eqb = new org.apache.commons.lang3.builder.EqualsBuilder();
                eqb.append(key, wpt.key);
                eqb.append(name, wpt.name);
                eqb.append(isFolder, wpt.isFolder);
                eqb.append(description, wpt.description);
                eqb.append(category, wpt.category);

                res = eqb.isEquals();
            }
        }
        return res;
    }

    @Override
    public long getTime() {
        return location != null ? location.getTime() : -1;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        org.apache.commons.lang3.builder.HashCodeBuilder hcb = new org.apache.commons.lang3.builder.HashCodeBuilder();
        hcb.append(key);
        hcb.append(location);
        hcb.append(name);
        hcb.append(isFolder);
        hcb.append(description);
        hcb.append(category);
        return hcb.toHashCode();
    }

    public final int getCategory() {
        return category;
    }

    public final int getZoomLevel() {
        return zoomLevel;
    }

    public final long getId() {
        return key;
    }

    public final AGeoPoint getPoint() {
        if (cachedPoint == null) {
            cachedPoint = new AGeoPoint(location.getLatitude(), location.getLongitude());
            if (location.hasAltitude())
                cachedPoint.setAltitude((float) location.getAltitude());
            // The name is copied as the "name" extra only when it is not blank.
            if (name != null && name.trim().length() > 0)
                cachedPoint.putExtra("name", name);
        }
        return cachedPoint;
    }

    /**
     * Get the location of the resource if available.
     *
     * @return The <code>Location</code> object of the resource.
     */
    public final Location getLocation() {
        return location;
    }

    public String toString() {
        return name;
    }

    public static final Creator<WayPoint> CREATOR = new Creator<WayPoint>() {
        public WayPoint createFromParcel(Parcel in) {
            return new WayPoint(in);
        }

        public WayPoint[] newArray(int size) {
            return new WayPoint[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(key);
        dest.writeString(name);
        dest.writeInt(isFolder ? 1 : 0);
        dest.writeString(description);
        dest.writeInt(category);
        dest.writeParcelable(this.location, 0);
        dest.writeInt(zoomLevel);
        // The flag comes before the map so the reader knows whether a map follows.
        dest.writeInt(attributes == null ? 0 : 1);
        if (attributes != null)
            dest.writeMap(attributes);
    }
}
