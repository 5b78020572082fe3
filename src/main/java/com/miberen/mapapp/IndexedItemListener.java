package com.miberen.mapapp;

/**
 * The index is the changed item's position, passed along with that item's TileRequest.
 */
public interface IndexedItemListener {

	/**
	 * Called if the item at the certain index has changed.
	 */
	void onItemChanged(int index, TileRequest tr);
}
