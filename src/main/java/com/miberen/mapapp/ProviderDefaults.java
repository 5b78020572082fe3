/*
 * Supplies GOOGLE as the default tile provider to implementing types.
 */
package com.miberen.mapapp;

/**
 * Provider defaults
 */
interface ProviderDefaults extends MapProviders {

    TileProvider defaultProvider = TileProvider.GOOGLE;

}
