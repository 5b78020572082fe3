/*
 * Writes routes to one KML file: a Document with shared styles, then one Placemark per route
 * holding a LineString of its fixes as longitude,latitude,altitude tuples. The writer is flushed
 * and closed in the finally block even when a write throws, and @SneakyThrows lets I/O exceptions
 * leave export without a throws clause.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.util.GeoUtils;

import java.io.File;
import java.io.FileWriter;

import lombok.SneakyThrows;

/**
 * Write a route as KML file.
 */
public class RouteKmlWriter extends AbstractCallback<Route> {

    @Override
    @SneakyThrows
    public File export(Context ctx, File targetFile, Route... routes) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(targetFile);
            fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            fw.write("\n");
            fw.write(XmlUtils.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"));
            fw.write(XmlUtils.openTagLine("Document"));
            // The document is named after the target file, escaped because the name is placed in
            // element text.
            fw.write(XmlUtils.textElement("name", XmlUtils.escapeXml(targetFile.getName())));

            fw.write(KmlUtils.trackStyle());
            fw.write(KmlUtils.iconStyle("sh_grn-circle"));
            fw.write(KmlUtils.redIconStyle("sh_red-circle"));
            for (Route route : routes) {
                fw.write(XmlUtils.openTagLine("Placemark"));
                fw.write(XmlUtils.textElement("name", XmlUtils.escapeXml(route.provider.name)));

                // Written inside the route's Placemark, between its name and its styleUrl.
                KmlUtils.writeActivityExtendedData(ctx, fw, route.provider);

                fw.write(XmlUtils.textElement("styleUrl", "#track"));

                fw.write(XmlUtils.openTagLine("MultiGeometry"));
                fw.write(XmlUtils.openTagLine("LineString"));
                fw.write(XmlUtils.openTag("coordinates"));
                // waypoints is used whenever it is non-null, even if empty, in which case the
                // coordinates element stays empty rather than falling back to points.
                for (LocationFix lf : route.waypoints != null ? route.waypoints : route.points) {
                    // KML tuples are longitude first; the trailing space separates one tuple from
                    // the next.
                    fw.write(GeoUtils.formatDegrees(lf.getLongitude()));
                    fw.write(",");
                    fw.write(GeoUtils.formatDegrees(lf.getLatitude()));
                    fw.write(",");
                    fw.write(GeoUtils.formatMeters(lf.getAltitude()));
                    fw.write(" ");
                }
                fw.write(XmlUtils.closeTagLine("coordinates"));
                fw.write(XmlUtils.closeTagLine("LineString"));
                fw.write(XmlUtils.closeTagLine("MultiGeometry"));

                fw.write(XmlUtils.closeTagLine("Placemark"));
            }
            fw.write(XmlUtils.closeTagLine("Document"));
            fw.write(XmlUtils.closeTagLine("kml"));
        } finally {
            if (fw != null) {
                fw.flush();
                fw.close();
            }
        }
        return targetFile;
    }
}
