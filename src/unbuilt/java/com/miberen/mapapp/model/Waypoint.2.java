package com.miberen.mapapp.model;

/**
 * A waypoint.
 */
public class Waypoint extends Item {

    public String title;
    public String notes;
    public int category;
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
     * A null name becomes an empty string in Item.
     */
    public Waypoint() {
        this(null);
    }

    public Waypoint(String name) {
        this(-1, name);
    }

    /**
     * New waypoints start unselected, and -1 is the key when none is given.
     */
    public Waypoint(long key, String name) {
        super(key, name, false);
    }

}
