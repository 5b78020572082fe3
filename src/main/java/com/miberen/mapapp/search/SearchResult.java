package com.miberen.mapapp.search;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for the Search results.
 */
public class SearchResult implements Parcelable, GeoItem {

    /**
     * Immutable identity and position; bearing, index and timestamp may be set after construction.
     */
    private final String provider, address, description;
    private final double latitude, longitude;
    private boolean bearingSet;
    private float bearing;
    /**
     * Stays 0 and -1 until setIndexAndTime is called.
     */
    private int index = 0;
    private long timestamp = -1;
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
        // Bearing flag travels as an int, 1 for set and 0 for not set.
        bearingSet = p.readInt() > 0;
        bearing = p.readFloat();
        index = p.readInt();
        timestamp = p.readLong();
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
     * Set the index and the timestamp for this point.
     *
     * @param index     The index.
     * @param timestamp The timestamp.
     */
    public void setIndexAndTime(int index, long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
    }

    /**
     * @return The longitude.
     */
    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * Set the bearing.
     *
     * @param bearing The bearing.
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
        bearingSet = true;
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
     * @return The index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return The timestamp.
     */
    public long getTimestamp() {
        return timestamp;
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
     * @return whether this point has a bearing that is set.
     */
    public boolean hasBearing() {
        return bearingSet;
    }

    /**
     * @return The bearing.
     */
    public float getBearing() {
        return bearing;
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
        p.writeInt(bearingSet ? 1 : 0);
        p.writeFloat(bearing);
        p.writeInt(index);
        p.writeLong(timestamp);
    }
}
