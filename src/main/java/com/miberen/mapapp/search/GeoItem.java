/*
 * Marker type for search items; it adds no members to LocationFix.
 */
package com.miberen.mapapp.search;

import com.miberen.mapapp.model.LocationFix;

public interface GeoItem extends LocationFix {

}
