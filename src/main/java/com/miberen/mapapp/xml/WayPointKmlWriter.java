/*
 * Writes waypoints to a KML file as one Point placemark each, with name, description, extended
 * data, a timestamp and a single longitude,latitude,altitude tuple. export opens the document,
 * calls writePlacemark for each waypoint and closes it, flushing and closing the writer in
 * finally.
 */
package com.miberen.mapapp.xml;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.IsoDateUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Creates KML-xml files from waypoints.
 */
public class WayPointKmlWriter extends AbstractCallback<WayPoint> {

    /**
     * writePlacemark passes this Context to KmlUtils, not the one given to export, whose parameter
     * shadows this field there.
     */
    private final Context ctx;

    public WayPointKmlWriter(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    @SneakyThrows
    public File export(Context ctx, File targetFile, WayPoint... wayPoints) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(targetFile));
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.write(XmlUtils.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"));
            bw.write(XmlUtils.openTagLine("Document"));

            for (WayPoint wayPoint : wayPoints) {
                writePlacemark(bw, wayPoint);
            }

            bw.append(XmlUtils.closeTagLine("Document"));
            bw.append(XmlUtils.closeTagLine("kml"));
        } finally {
            if (bw != null) {
                bw.flush();
                bw.close();
            }
        }
        return targetFile;
    }

    private final void writePlacemark(BufferedWriter bw, WayPoint wayPoint) throws IOException {
        Location loc = wayPoint.getLocation();

        bw.write(XmlUtils.openTagLine("Placemark"));
        // Name and description are always written, even when empty, unlike the blank checks in
        // TrackKmlWriter.
        bw.write(XmlUtils.textElement("name", XmlUtils.escapeXml(wayPoint.getName())));
        bw.write(XmlUtils.textElement("description", XmlUtils.escapeXml(wayPoint.getDescription())));

        KmlUtils.writeWayPointExtendedData(ctx, bw, wayPoint);

        bw.write(XmlUtils.openTagLine("TimeStamp"));
        // The timestamp is the Location's time, so each waypoint must have a non-null Location.
        bw.write(XmlUtils.textElement("when", IsoDateUtil.format(wayPoint.getLocation().getTime())));
        bw.write(XmlUtils.closeTagLine("TimeStamp"));

        bw.write(XmlUtils.openTagLine("Point"));
        // A single tuple, longitude first as KML requires.
        bw.write(XmlUtils.textElement("coordinates",
                GeoUtils.formatDegrees(loc.getLongitude()) + "," +
                        GeoUtils.formatDegrees(loc.getLatitude()) + "," +
                        GeoUtils.formatMeters(loc.getAltitude())));
        bw.write(XmlUtils.closeTagLine("Point"));
        bw.write(XmlUtils.closeTagLine("Placemark"));
    }
}
