/*
 * Writes any number of Route2 tracks into one KML document, each as a Placemark whose
 * gx:MultiTrack holds one gx:Track. Inside the track all when elements come first, then all
 * gx:coord elements, then accuracy and speed arrays in ExtendedData tied to a Schema declared once
 * in the header. These lists are matched by position, so every loop walks the same flattened list
 * in the same order; KmlParser keeps an optional list only when its size equals the coordinate
 * count. The writer is flushed and closed in finally even if a write fails.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.IsoDateUtil;
import com.miberen.mapapp.util.TrackUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Writes track data as KML MultiTrack file.
 */
public class TrackKmlWriter extends AbstractCallback<Route2> {

    /**
     * Locale.US forces a dot as decimal separator whatever the device locale; "#.#" keeps at most
     * one decimal and drops a trailing zero, so 4.26 becomes "4.3" and 5.0 becomes "5".
     */
    private static final DecimalFormat accuracyFormat =
            new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
    /**
     * At most two decimals, so 1.234 is written as "1.23".
     */
    private static final DecimalFormat speedFormat =
            new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

    /**
     * Export the tracks to KML.
     *
     * @param targetFile The target file.
     * @param tracks     The tracks.
     * @return The destination file.
     */
    @Override
    @SneakyThrows
    public File export(Context ctx, File targetFile, Route2... tracks) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(targetFile));

            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            bw.write("\n");

            bw.write(XmlUtils.tagWithAttributes("kml", KmlUtils.getKmlNamespaces(), KmlUtils.getKmlNamespaceUris()));
            bw.write(XmlUtils.openTagLine("Document"));

            bw.write(XmlUtils.textElement("open", "1"));
            bw.write(XmlUtils.textElement("visibility", "1"));

            bw.write(KmlUtils.trackStyle());
            bw.write(KmlUtils.trackStyle());
            bw.write(KmlUtils.iconStyle("sh_grn-circle"));
            bw.write(KmlUtils.redIconStyle("sh_red-circle"));

            // The custom data for accuracy and speed information.
            bw.write(XmlUtils.openTagWithAttr("Schema", "id", "schema"));
            bw.write(KmlUtils.simpleArrayField("accuracy", "float", "Accuracy"));
            bw.write(KmlUtils.simpleArrayField("speed", "float", "Speed"));
            bw.write(XmlUtils.closeTagLine("Schema"));

            for (Route2 track : tracks) {

                // poi.name and poi.address are read without a check, so every track passed in must
                // have a Poi.
                Poi poi = track.getPoi();

                ArrayList<GeoPoint> flatList = TrackUtils.flattenPoints(track);
                bw.write(XmlUtils.openTagLine("Placemark"));
                // Name and description are written only when not blank; the Poi address serves as
                // the description.
                if (!XmlUtils.isBlank(poi.name)) {
                    bw.write(XmlUtils.textElement("name", XmlUtils.escapeXml(poi.name)));
                }
                if (!XmlUtils.isBlank(poi.address)) {
                    bw.write(XmlUtils.textElement("description", XmlUtils.escapeXml(poi.address)));
                }
                KmlUtils.writeTrackExtendedData(ctx, bw, poi);

                bw.write(XmlUtils.textElement("styleUrl", "#track"));

                // Track start
                bw.write(XmlUtils.openTag("gx:MultiTrack"));
                bw.write(XmlUtils.textElement("altitudeMode", "clampToGround"));
                bw.write(XmlUtils.textElement("gx:interpolate", "1"));

                bw.write(XmlUtils.openTag("gx:Track"));
                bw.write(XmlUtils.textElement("altitudeMode", "clampToGround"));

                // Write out the 'when' set.
                for (GeoPoint pt : flatList) {
                    // All when elements precede any gx:coord; the nth when belongs to the nth
                    // gx:coord.
                    bw.write(XmlUtils.textElement("when", IsoDateUtil.format(pt.time)));
                }

                // Write out the gx:Coord set.
                for (GeoPoint pt : flatList) {
                    bw.write(XmlUtils.textElement("gx:coord",
                            new StringBuilder(GeoUtils.formatDegrees(pt.getLongitude())).append(" ")
                                    .append(GeoUtils.formatDegrees(pt.getLatitude())).append(" ")
                                    .append(GeoUtils.formatMeters(pt.altitude)).toString()));
                }

                bw.write(XmlUtils.openTag("ExtendedData"));
                // "#schema" refers to the Schema id written in the document header.
                bw.write(XmlUtils.openTagWithAttr("SchemaData", "schemaUrl", "#schema"));

                // First the accuracy information.
                bw.write(XmlUtils.openTagWithAttr("gx:SimpleArrayData", "name", "accuracy"));
                for (GeoPoint pt : flatList) {
                    // One accuracy value per point in coordinate order, so the array length equals
                    // the point count.
                    bw.write(XmlUtils.textElement("gx:value", accuracyFormat.format(pt.accuracy)));
                }
                bw.write(XmlUtils.closeTagLine("gx:SimpleArrayData"));

                // Now the speed information.
                bw.write(XmlUtils.openTagWithAttr("gx:SimpleArrayData", "name", "speed"));
                for (GeoPoint pt : flatList) {
                    bw.write(XmlUtils.textElement("gx:value", speedFormat.format(pt.speed)));
                }
                bw.write(XmlUtils.closeTagLine("gx:SimpleArrayData"));

                bw.write(XmlUtils.closeTagLine("SchemaData"));
                bw.write(XmlUtils.closeTagLine("ExtendedData"));


                // Track end
                bw.write(XmlUtils.closeTagLine("gx:Track"));
                bw.write(XmlUtils.closeTagLine("gx:MultiTrack"));

                bw.write(XmlUtils.closeTagLine("Placemark"));
            }
            bw.write(XmlUtils.closeTagLine("Document"));
            bw.write(XmlUtils.closeTagLine("kml"));
        } finally {
            if (bw != null) {
                bw.flush();
                bw.close();
            }
        }
        return targetFile;
    }
}
