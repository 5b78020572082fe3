package com.miberen.mapapp;

/**
 * The hosting activity implements this; LayerToggleDialog casts its activity to this type.
 */
public interface ItemEventListener {

    void onItemAdded(int mapViewId);

    void onItemRemoved(int mapViewId);

    boolean onChildSelected(int child, LayerManager.LayerRow row);

    boolean onChildDeselected(int child, LayerManager.LayerRow row);

    MapView getItem(int which);

    long getItemStart(int which);

    long getItemEnd(int which);

}
