/*
 * An empty interface that declares no methods, constants or supertypes.
 */
package com.miberen.mapapp;

public interface MapMarker {
}
