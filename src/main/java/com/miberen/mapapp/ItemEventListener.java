package com.miberen.mapapp;

/**
 * The hosting activity implements this; LayerToggleDialog casts its activity to this type.
 * <p/>
 * mapViewId is the index of the map view a layer list is for: the layer list fragments pass their
 * "mapview_id" argument, the layer toggle dialog's buttons pass -1.
 */
public interface ItemEventListener {

    /** The "clear map" button: remove the overlays and the tiled overlay layer from the map. */
    void onClearMapRequested(int mapViewId);

    /** The "manage" button: open the layer manager. */
    void onManageLayersRequested(int mapViewId);

    /** A map (base) layer row was tapped: show that layer. Returns whether the tap was handled. */
    boolean onMapLayerSelected(int mapViewId, LayerManager.LayerRow row);

    /**
     * A tiled overlay row was tapped: show that overlay layer, or hide it if it is the current one.
     * Returns whether the tap was handled.
     */
    boolean onTiledOverlayToggled(int mapViewId, LayerManager.LayerRow row);

    MapView getMapViewFor(int mapViewId);

    /** The id of the map (base) layer shown in the map view. */
    long getMapLayerId(int mapViewId);

    /** The id of the tiled overlay layer shown in the map view, or -1 if there is none. */
    long getTiledOverlayLayerId(int mapViewId);

}
