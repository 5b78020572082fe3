/*
 * Builds KML fragments as strings or writes them to a Writer: Style blocks for lines and icon hot
 * spots, gx:SimpleArrayField declarations, and ExtendedData blocks of name/value Data entries for
 * waypoints, activities and tracks. The ExtendedData writers go through writeData, which drops
 * blank values, and format units with one shared FormattedValue. The class also zips a finished
 * KML file into a target file, parses lon,lat[,value] coordinate text into a PendingPoint, and
 * supplies the KML namespace prefixes and URIs as two parallel arrays.
 */
package com.miberen.mapapp.xml;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

/**
 * Helper methods for KML-processing.
 */
class KmlUtils {

    static final String trackStyle() {
        return lineStyle("track", 0xccffaa55, 5, false);
    }

    static final String iconStyle(String id) {
        return hotSpotIconStyle(id, "http://maps.google.com/mapfiles/kml/paddle/grn-circle.png", 32, 1);
    }

    static final String lineStyle(String id, int color, float width, boolean withTrackMarkers) {
        // Locale.US fixes the decimal point whatever the device locale, and "##.#" keeps at most
        // one fraction digit: 5f prints as "5" and 2.5f as "2.5".
        DecimalFormat format = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));

        StringBuilder style = new StringBuilder();

        style.append(XmlUtils.openTagWithAttr("Style", "id", id));
        style.append(XmlUtils.openTag("LineStyle"));
        // Integer.toHexString drops leading zeros, so a color such as 0x00ff0000 would come out as
        // "ff0000"; a color whose top byte is nonzero, like the track color, gives eight digits.
        style.append(XmlUtils.textElement("color", Integer.toHexString(color)));
        style.append(XmlUtils.textElement("width", format.format(width)));
        style.append(XmlUtils.closeTagLine("LineStyle"));
        // With track markers the style also carries an IconStyle whose icon is a fixed directional
        // image.
        if (withTrackMarkers) {
            style.append(XmlUtils.openTag("IconStyle"));
            style.append(XmlUtils.floatElement("scale", 1.0f));
            style.append(XmlUtils.openTag("Icon"));
            style.append(XmlUtils.textElement("href", "http://earth.google.com/images/kml-icons/track-directional/track-0.png"));
            style.append(XmlUtils.closeTagLine("Icon"));
            style.append(XmlUtils.closeTagLine("IconStyle"));
        }

        style.append(XmlUtils.closeTagLine("Style"));

        return style.toString();
    }

    static final String redIconStyle(String id) {
        return hotSpotIconStyle(id, "http://maps.google.com/mapfiles/kml/paddle/red-circle.png", 32, 1);
    }

    /**
     * The hot spot coordinates are written in pixels; iconStyle and redIconStyle both use x 32, y
     * 1. Unlike lineStyle, the result ends with a newline.
     */
    static final String hotSpotIconStyle(String id, String link, int x, int y) {
        StringBuilder style = new StringBuilder();

        style.append(XmlUtils.openTagWithAttr("Style", "id", id));
        style.append(XmlUtils.openTag("IconStyle"));
        style.append(XmlUtils.floatElement("scale", 1.0f));
        style.append(XmlUtils.openTag("Icon"));
        style.append(XmlUtils.textElement("href", link));
        style.append(XmlUtils.closeTagLine("Icon"));
        style.append(XmlUtils.emptyTagWithAttributes("hotSpot",
                new String[]{"x", "y", "xunits", "yunits"},
                new String[]{Integer.toString(x), Integer.toString(y), "pixels", "pixels"}));
        style.append(XmlUtils.closeTagLine("IconStyle"));
        style.append(XmlUtils.closeTagLine("Style")).append("\n");

        return style.toString();
    }

    static final String simpleArrayField(String name, String type, String displayName) {
        StringBuilder field = new StringBuilder();

        field.append(XmlUtils.tagWithAttributes("gx:SimpleArrayField",
                new String[]{"name", "type"},
                new String[]{name, type}));
        field.append(XmlUtils.textElement("displayName", displayName));
        field.append(XmlUtils.closeTagLine("gx:SimpleArrayField"));

        return field.toString();
    }

    /**
     * Date, Time and Accuracy come from the point's Location and are left out when it has none;
     * Accuracy also needs hasAccuracy(). Altitude comes from the waypoint itself.
     */
    static void writeWayPointExtendedData(Context ctx, Writer writer, WayPoint wPoint) throws IOException {
        writer.write(XmlUtils.openTag("ExtendedData"));
        Location loc = wPoint.getLocation();
        if (loc != null) {
            long timestamp = loc.getTime();
            writeData(writer, "Date", DateTimes.formatDate(timestamp));
            writeData(writer, "Time", DateTimes.formatTime(timestamp));
            if (loc.hasAccuracy()) {
                writeData(writer, "Accuracy", UnitFormatter.formatPlusMinus(loc.getAccuracy(), units).toString());
            }
        }
        if (wPoint != null && wPoint.hasAltitude()) {
            FormattedValue fValue = UnitFormatter.formatAltitude(wPoint.getAltitude(), units);
            writeData(writer, "Altitude", fValue.toDisplayString(ctx));
        }
        writer.write(XmlUtils.closeTagLine("ExtendedData"));
    }

    /**
     * A null waypoint writes nothing, not even an empty ExtendedData; the activity is the title
     * and both date and time come from createdAt.
     */
    static void writeActivityExtendedData(Context ctx, Writer writer, WayPoint wp) throws IOException {
        if (wp != null) {
            writer.write(XmlUtils.openTag("ExtendedData"));
            writeData(writer, "Activity", wp.title);
            writeData(writer, "Date", DateTimes.formatDate(wp.createdAt));
            writeData(writer, "Time", DateTimes.formatTime(wp.createdAt));
            writer.write(XmlUtils.closeTagLine("ExtendedData"));
        }
    }

    /**
     * Fields map as category to Activity, timestamp to Date and Time, updatedAt to Duration and
     * radius to Distance; a null track writes nothing.
     */
    static void writeTrackExtendedData(Context ctx, Writer writer, Poi track) throws IOException {
        if (track != null) {
            writer.write(XmlUtils.openTag("ExtendedData"));
            writeData(writer, "Activity", track.category);
            writeData(writer, "Date", DateTimes.formatDate(track.timestamp));
            writeData(writer, "Time", DateTimes.formatTime(track.timestamp));
            writeData(writer, "Duration", UnitFormatter.formatDuration(track.updatedAt));
            FormattedValue fValue = UnitFormatter.formatDistanceDefault(track.radius, units);
            writeData(writer, "Distance", fValue.toDisplayString(ctx));
            writer.write(XmlUtils.closeTagLine("ExtendedData"));
        }
    }

    /**
     * The source file is deleted afterwards.
     */
    static final void zipFile(File file, File zipFile) {
        zipFile(file, zipFile, true);
    }

    @SneakyThrows
    static final void zipFile(File file, File zipFile, boolean deleteOnExport) {
        FileOutputStream fOut = null;
        ZipOutputStream zipOut = null;
        try {
            fOut = new FileOutputStream(zipFile);
            zipOut = new ZipOutputStream(fOut);

            FileUtils.addToZip(zipOut, file);
        } finally {
            if (zipOut != null)
                zipOut.close();

            if (deleteOnExport)
                file.delete();
        }
    }

    /**
     * Null or blank values write no Data element; others are trimmed, so "  12 m " is written as
     * "12 m".
     */
    static void writeData(Writer writer, String name, String value) throws IOException {
        if (value != null && value.trim().length() != 0) {
            writer.write(XmlUtils.openTagWithAttr("Data", "name", name));
            writer.write(XmlUtils.textElement("value", value.trim()));
            writer.write(XmlUtils.closeTagLine("Data"));
        }
    }

    static final void parseCommaCoordinates(String coord, PendingPoint point) {
        parseCoordinates(coord, point, ",");
    }

    static final void parseSpaceCoordinates(String coord, PendingPoint point) {
        parseCoordinates(coord, point, " ");
    }

    /**
     * Fields are read as longitude, latitude, then an optional value: "8.5,47.1,420" sets lon 8.5,
     * lat 47.1 and value 420. A single field leaves the point unchanged. A bad third field is
     * logged while lon and lat stay set; a bad first or second field is logged by the outer catch,
     * and lon may already be set when lat fails.
     */
    static final void parseCoordinates(String coord, PendingPoint point, String delim) {
        try {
            // split takes a regular expression; two spaces in a row give an empty token, whose
            // parse then fails.
            String[] sCoord = coord.split(delim);
            if (sCoord.length >= 2) {
                point.lon = Double.parseDouble(sCoord[0]);
                point.lat = Double.parseDouble(sCoord[1]);
            }
            if (sCoord.length >= 3) {
                try {
                    point.setValue(Double.parseDouble(sCoord[2]));
                } catch (NumberFormatException ex) {
                    AppLog.logException(ex);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * The point is returned even when parsing failed, holding whatever a new PendingPoint starts
     * with.
     */
    static final PendingPoint parseCommaCoordinatesToNew(String coord) {
        PendingPoint point = new PendingPoint();
        parseCommaCoordinates(coord, point);
        return point;
    }

    static final PendingPoint parseSpaceCoordinatesToNew(String coord) {
        PendingPoint point = new PendingPoint();
        parseSpaceCoordinates(coord, point);
        return point;
    }

    /**
     * Index i of this array pairs with index i of getKmlNamespaceUris, so both must keep the same
     * order.
     */
    static final String[] getKmlNamespaces() {
        ArrayList<String> namespaces = new ArrayList<String>();
        namespaces.add("xmlns");
        namespaces.add("xmlns:gx");
        return namespaces.toArray(new String[namespaces.size()]);
    }

    static final String[] getKmlNamespaceUris() {
        ArrayList<String> namespaces = new ArrayList<String>();
        namespaces.add("http://earth.google.com/kml/2.2");
        namespaces.add("http://www.google.com/kml/ext/2.2");
        return namespaces.toArray(new String[namespaces.size()]);
    }

    /**
     * One instance is passed to every UnitFormatter call in this class.
     */
    private static FormattedValue units = new FormattedValue();
}
