package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.Route;

import java.io.File;

/**
 * Export a Route to a KMZ file (KML within a ZIP).
 */
public class KmlRouteExporter extends AbstractCallback<Route> {

    private final RouteKmlWriter writer = new RouteKmlWriter();

    @Override
    public File export(Context ctx, File dst, Route... routes) {
        // doc.kml is written beside dst, then zipped into dst and deleted by zipFile.
        File docKml = new File(dst.getParentFile(), "doc.kml");

        writer.export(ctx, docKml, routes);

        KmlUtils.zipFile(docKml, dst);

        return dst;
    }
}
