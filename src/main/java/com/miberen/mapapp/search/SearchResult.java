package com.miberen.mapapp.search;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for the Search results.
 */
public class SearchResult implements Parcelable, GeoItem {

    /**
     * Immutable identity and position; the distance and the waypoint flag and id may be set after
     * construction.
     */
    private final String provider, address, description;
    private final double latitude, longitude;
    private boolean distanceSet;
    /**
     * Distance in metres to the user's location, set when the results are sorted by distance.
     */
    private float distance;
    /**
     * Stay 0 and -1 until setWayPointFlagAndId is called; a flag of 1 marks a result that is a
     * stored waypoint, whose database id is wayPointId.
     */
    private int wayPointFlag = 0;
    private long wayPointId = -1;
    /**
     * Lazily built cache; it is not parcelled and is rebuilt after unparcelling.
     */
    private Location location;

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel parcel) {
            return new SearchResult(parcel);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }

    };

    /**
     * Read order must match writeToParcel exactly, field by field.
     */
    private SearchResult(Parcel p) {
        provider = p.readString();
        address = p.readString();
        latitude = p.readDouble();
        longitude = p.readDouble();
        description = p.readString();
        // Distance flag travels as an int, 1 for set and 0 for not set.
        distanceSet = p.readInt() > 0;
        distance = p.readFloat();
        wayPointFlag = p.readInt();
        wayPointId = p.readLong();
    }

    /**
     * Constructor for objects without an own description.
     *
     * @param provider  The provider of the result.
     * @param address   The address label.
     * @param latitude  The latitude.
     * @param longitude The longitude.
     */
    public SearchResult(String provider, String address, double latitude, double longitude) {
        this(provider, address, null, latitude, longitude);
    }

    /**
     * Constructor.
     *
     * @param provider    The search provider.
     * @param address     The address label.
     * @param description The description.
     * @param latitude    The latitude.
     * @param longitude   The longitude.
     */
    public SearchResult(String provider, String address, String description, double latitude, double longitude) {
        this.provider = provider;
        this.address = address;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @return The latitude.
     */
    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * Altitude is not supported, so incoming values are discarded.
     */
    @Override
    public void setAltitude(float altitude) {
        // do nothing
    }

    /**
     * Mark this result as a stored waypoint.
     *
     * @param wayPointFlag 1 for a stored waypoint.
     * @param wayPointId   The waypoint's database id.
     */
    public void setWayPointFlagAndId(int wayPointFlag, long wayPointId) {
        this.wayPointFlag = wayPointFlag;
        this.wayPointId = wayPointId;
    }

    /**
     * @return The longitude.
     */
    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * Set the distance to the user's location.
     *
     * @param distance The distance in metres.
     */
    public void setDistance(float distance) {
        this.distance = distance;
        distanceSet = true;
    }

    /**
     * @return Always 0.
     */
    @Override
    public float getAltitude() {
        return 0f;
    }

    /**
     * This GeoItem does not support altitude.
     *
     * @return false.
     */
    @Override
    public boolean hasAltitude() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This does not support timestamp.
     *
     * @return false.
     */
    @Override
    public boolean hasTime() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SearchResult) {
            SearchResult other = (SearchResult) obj;
            return (latitude == other.latitude && longitude == other.longitude);
        }
        return false;
    }

    /**
     * @return Always 0.
     */
    @Override
    public long getTime() {
        return 0;
    }

    /**
     * @return The address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * @return 1 if this result is a stored waypoint, else 0.
     */
    public int getWayPointFlag() {
        return wayPointFlag;
    }

    /**
     * @return The stored waypoint's database id, or -1.
     */
    public long getWayPointId() {
        return wayPointId;
    }

    /**
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Create and return as a 'Location' object.
     *
     * @return The 'Location' instance.
     */
    public Location getLocation() {
        if (null == location) {
            location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }

    /**
     * @return The provider id.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * @return whether this point has a distance that is set.
     */
    public boolean hasDistance() {
        return distanceSet;
    }

    /**
     * @return The distance in metres to the user's location.
     */
    public float getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return address + ", " + provider;
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        p.writeString(provider);
        p.writeString(address);
        p.writeDouble(latitude);
        p.writeDouble(longitude);
        p.writeString(description);
        p.writeInt(distanceSet ? 1 : 0);
        p.writeFloat(distance);
        p.writeInt(wayPointFlag);
        p.writeLong(wayPointId);
    }
}
