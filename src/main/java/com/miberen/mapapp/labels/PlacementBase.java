package com.miberen.mapapp.labels;

/**
 * Base class for label placement.
 */
public abstract class PlacementBase {

}
