/*
 * A KmzWriter constructed with a new TrackKmlWriter; it adds nothing else.
 */
package com.miberen.mapapp.xml;

public class GpxTrackImporter extends KmzWriter {

    public GpxTrackImporter() {
        super(new TrackKmlWriter());
    }
}
