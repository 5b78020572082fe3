package com.miberen.mapapp;

/**
 * Holder of the provider enum.
 */
interface MapProviders {

	/**
	 * provider IDs
	 */
	enum TileProvider {
		/**
		 * Reordering these constants changes their ordinal() values.
		 */
		GOOGLE, AMAZON;
	}
}
