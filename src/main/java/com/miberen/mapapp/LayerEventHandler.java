/*
 * Callback contract for a MapLayer being attached and for a layer change.
 */
package com.miberen.mapapp;

abstract class LayerEventHandler {

    abstract void onLayerAttached(MapLayer mapLayer);

    abstract void onLayerChanged();
}
