package com.miberen.mapapp;

/**
 * Receives a status code for a TileRequest whose load or download has progressed.
 */
public interface IndexedItemListener {

	/**
	 * Called when the request's status has changed: 1 the tile was loaded, 2 loading it failed,
	 * 3 it was downloaded, 4 downloading it failed.
	 */
	void onItemChanged(int status, TileRequest tr);
}
