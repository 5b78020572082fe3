package com.miberen.mapapp;

/**
 * Base class for tile processors processing a tile.
 */
public abstract class TileProcessor extends CancelableRunnable {

    abstract void processTile(TileLoader loader, IndexedItemListener callback);
}
