/*
 * Writes waypoints as KML to a doc.kml file in the destination's folder, then zips it into the
 * destination, which removes the doc.kml; one WayPointKmlWriter, built with the constructor's
 * Context, serves every export.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.WayPoint;

import java.io.File;

/**
 * Write waypoints to a KMZ file (KML within a ZIP).
 */
public class KmlWayPointExporter extends AbstractCallback<WayPoint> {

    private WayPointKmlWriter writer;

    public KmlWayPointExporter(Context ctx) {
        writer = new WayPointKmlWriter(ctx);
    }

    @Override
    public File export(Context ctx, File dst, WayPoint... wayPoints) {
        File docKml = new File(dst.getParentFile(), "doc.kml");

        writer.export(ctx, docKml, wayPoints);

        KmlUtils.zipFile(docKml, dst);

        return dst;
    }
}
