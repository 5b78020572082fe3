/*
 * Callback receiving the ids of WAYPOINT, TRACK, ROUTE or BLK_DOWNLOAD items added or removed.
 */
package com.miberen.mapapp;

public interface ItemActionListener {

    enum ItemType {
        WAYPOINT, TRACK, ROUTE, BLK_DOWNLOAD
    }

	void onItemsAdded(ItemType itemType, long[] ids);

    void onItemsRemoved(ItemType itemType, long[] ids);

}
