/*
 * Point of interest built on Item that is never a folder, with trimmed category and address and
 * fixed radius, type and icon ids. StoredPoi adds start and end times and receives its key after
 * construction.
 */
package com.miberen.mapapp.model;

public class Poi extends Item {

    public static class StoredPoi extends Poi {

        public long startTime;
        public long endTime;

        public StoredPoi(long id, String name, long startTime) {
            // The short constructor sets key -1 and an empty category and address, so the id is
            // assigned right after.
            super(name, null, null);
            this.key = id;
            this.startTime = startTime;
        }
    }

    public long timestamp;
    public String category;
    public String address;
    public final double radius;
    public long updatedAt;
    public final int typeId;
    public final int iconId;
    public boolean dirty;
    public boolean deleted;
    public boolean editable;
    public boolean visible;
    public boolean shared;
    public boolean starred;

    public Poi(String name, String category, String address) {
        // Uses -1 for key, radius, update time, type id and icon id, and 0 for the timestamp.
        this(-1, name, category, address, -1, -1, -1, -1, 0);
    }

    public Poi(long key, String name, String category, String address, double radius, int updatedAt, int typeId, int iconId, long timestamp) {
        super(key, name, false);
        this.category = category != null ? category.trim() : "";
        this.address = address != null ? address.trim() : "";
        this.radius = radius;
        this.updatedAt = updatedAt;
        this.typeId = typeId;
        this.iconId = iconId;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
