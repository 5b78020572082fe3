/*
 * Subclass of TrackDataFieldsManager that passes null for all three superclass constructor
 * arguments.
 */
package com.miberen.mapapp;

class DefaultTrackLoader extends TrackDataFieldsManager {
	protected DefaultTrackLoader() {
		super(null, null, null);
	}
}
