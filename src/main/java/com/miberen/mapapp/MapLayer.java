/*
 * Empty base type for map layers, handed to LayerEventHandler.onLayerAttached.
 */
package com.miberen.mapapp;

abstract class MapLayer {
}
