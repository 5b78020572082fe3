/*
 * Exports exactly one Route2 as KML in one of two layouts chosen by mode. export checks the
 * arguments, flattens the track's points with TrackUtils, then writes either a plain LineString
 * placemark without times or a timed gx:Track inside gx:MultiTrack. Each of the two writers opens
 * the file itself and flushes and closes it in a finally block.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.IsoDateUtil;
import com.miberen.mapapp.util.TrackUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Write the given track as KML file.
 */
public class SingleTrackKmlWriter extends AbstractCallback<Route2> {

    /**
     * Modes 2 and 4 select the timed gx:Track layout, with 4 also passing the tour flag; every
     * other value, including the default 1, writes the plain line.
     */
    private final int mode;

    public SingleTrackKmlWriter() {
        // Defaults to mode 1, the plain LineString layout.
        this(1);
    }

    public SingleTrackKmlWriter(int mode) {
        this.mode = mode;
    }

    /**
     * Writes positions only, so point times are dropped; the document and the placemark are both
     * named after the target file.
     */
    @SneakyThrows
    private void writeLinePlacemark(ArrayList<GeoPoint> flatList, File targetFile) {

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(targetFile));
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.write("\n");
            bw.write(XmlUtils.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"));
            bw.write(XmlUtils.openTagLine("Document"));
            bw.write(XmlUtils.textElement("name", XmlUtils.escapeXml(targetFile.getName())));

            bw.write(KmlUtils.trackStyle());
            bw.write(KmlUtils.iconStyle("sh_grn-circle"));
            bw.write(KmlUtils.redIconStyle("sh_red-circle"));

            bw.write(XmlUtils.openTagLine("Placemark"));
            bw.write(XmlUtils.textElement("name", XmlUtils.escapeXml(targetFile.getName())));
            bw.write(XmlUtils.textElement("styleUrl", "#track"));

            bw.write(XmlUtils.openTagLine("MultiGeometry"));
            bw.write(XmlUtils.openTagLine("LineString"));
            // Tuples are longitude,latitude,altitude followed by a space, the order KML
            // coordinates use.
            bw.write(XmlUtils.openTag("coordinates"));
            for (LocationFix lf : flatList) {
                bw.write(GeoUtils.formatDegrees(lf.getLongitude()));
                bw.write(",");
                bw.write(GeoUtils.formatDegrees(lf.getLatitude()));
                bw.write(",");
                bw.write(GeoUtils.formatMeters(lf.getAltitude()));
                bw.write(" ");
            }
            bw.write(XmlUtils.closeTagLine("coordinates"));
            bw.write(XmlUtils.closeTagLine("LineString"));
            bw.write(XmlUtils.closeTagLine("MultiGeometry"));
            bw.write(XmlUtils.closeTagLine("Placemark"));
            bw.write(XmlUtils.closeTagLine("Document"));
            bw.write(XmlUtils.closeTagLine("kml"));
        } finally {
            if (bw != null) {
                bw.flush();
                bw.close();
            }
        }
    }

    /**
     * Writes each point as a when element directly followed by its gx:coord, so time and position
     * stay paired by order within the single gx:Track.
     */
    @SneakyThrows
    private final void writeNamedTrack(String trackName, ArrayList<GeoPoint> flatList, File targetFile) {
        // Mode 4 writes the track as a tour.
        boolean isTour = mode == 4;

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(targetFile));

            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.write("\n");
            // Unlike the line layout, the root tag takes its attributes from KmlUtils' namespace
            // lists instead of a single xmlns.
            bw.write(XmlUtils.tagWithAttributes("kml", KmlUtils.getKmlNamespaces(), KmlUtils.getKmlNamespaceUris()));
            bw.write(XmlUtils.openTagLine("Document"));

            bw.write(XmlUtils.textElement("open", "1"));
            bw.write(XmlUtils.textElement("visibility", "1"));

            // Write tracks style
            bw.write(KmlUtils.lineStyle("track", 0xcc0000ff, 5f, isTour));


            // In tour mode the placemark gets the id "tour".
            if (isTour) {
                bw.write(XmlUtils.openTagWithAttr("Placemark", "id", "tour"));
            } else {
                bw.write(XmlUtils.openTagLine("Placemark"));
            }
            bw.write(XmlUtils.textElement("name", XmlUtils.escapeXml(trackName)));
            bw.write(XmlUtils.textElement("styleUrl", "#track"));

            // Track start
            bw.write(XmlUtils.openTag("gx:MultiTrack"));
            // Positions are clamped to the ground and gx:interpolate is switched on, whatever
            // altitudes the points carry.
            bw.write(XmlUtils.textElement("altitudeMode", "clampToGround"));
            bw.write(XmlUtils.textElement("gx:interpolate", "1"));

            bw.write(XmlUtils.openTag("gx:Track"));

            for (GeoPoint pt : flatList) {
                bw.write(XmlUtils.textElement("when", IsoDateUtil.format(pt.time)));
                // gx:coord takes space-separated longitude, latitude and altitude, unlike the
                // comma form in coordinates.
                bw.write(XmlUtils.textElement("gx:coord",
                        new StringBuilder(GeoUtils.formatDegrees(pt.getLongitude())).append(" ")
                                .append(GeoUtils.formatDegrees(pt.getLatitude())).append(" ")
                                .append(GeoUtils.formatMeters(pt.altitude)).toString()));
            }

            bw.write(XmlUtils.closeTagLine("gx:Track"));
            bw.write(XmlUtils.closeTagLine("gx:MultiTrack"));

            bw.write(XmlUtils.closeTagLine("Placemark"));
            bw.write(XmlUtils.closeTagLine("Document"));
            bw.write(XmlUtils.closeTagLine("kml"));
        } finally {
            if (bw != null) {
                bw.flush();
                bw.close();
            }
        }
    }

    @Override
    public File export(Context ctx, File targetFile, Route2... tracks) {

        // A null array, zero tracks or more than one track are rejected before any file is opened.
        if (tracks == null || tracks.length == 0) throw new IllegalArgumentException("Track must not be null!");
        if (tracks.length > 1) throw new IllegalArgumentException("Only one track is supported!");

        Route2 track = tracks[0];

        // The name comes from the track's Poi when it has one, otherwise "Track"; only the timed
        // layout uses it.
        String trackName = track.getPoi() != null ? track.getPoi().name : "Track";

        ArrayList<GeoPoint> flatList = TrackUtils.flattenPoints(track);
        // A single point is enough; a null or empty flattened list throws instead of writing an
        // empty file.
        if (flatList != null && flatList.size() >= 1) {

            switch (mode) {
                case 2:
                case 4:
                    writeNamedTrack(trackName, flatList, targetFile);
                    break;
                default:
                    writeLinePlacemark(flatList, targetFile);
                    break;
            }
        } else {
            throw new IllegalArgumentException("Track contains less than 1 trackpoint");
        }
        return targetFile;
    }
}
