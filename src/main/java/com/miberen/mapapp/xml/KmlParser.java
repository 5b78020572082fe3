/*
 * Turns a KML document into waypoints and tracks by feeding SAX events into a GpxDataListener
 * callback. startElement raises state flags and opens fresh buffers, characters appends text into
 * whichever buffer is open, and endElement turns the buffered text and point lists into callback
 * calls. A Placemark with one coordinate becomes a waypoint and one with several becomes a track
 * segment. Each gx:Track pairs its when, gx:coord and optional accuracy and speed values by
 * position. Coordinates outside placemarks go straight to the callback and are closed as one track
 * at the end of kml when no gx:Track was finished.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.IsoDateUtil;
import com.miberen.mapapp.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for KML XML files.
 *
 * Supports waypoints (placemarks with a single coordinate), line tracks and gx:Track multitracks.
 */
public class KmlParser extends XmlTrackParser {

    /**
     * {@inheritDoc}
     */
    @Override
    DefaultHandler createHandler(GpxDataListener gpxDataListener, ElementListener elementListener) {
        // Each call returns a new handler, so the parse state held in its fields starts empty.
        return new KmlContentHandler(gpxDataListener, elementListener);
    }

    /**
     * The KML content handler (SAX) to parse the XML.
     */
    static class KmlContentHandler extends DefaultHandler {

        /**
         * Receives every waypoint, track point, segment and finished track produced in endElement.
         */
        private final GpxDataListener callback;
        /**
         * May be null; it is notified only after waypoints and LineString segments, never for
         * gx:Track elements.
         */
        private final ElementListener listener;
        /**
         * Counts finished gx:Track elements and is read only when kml closes.
         */
        private int trackCount;
        /**
         * Set by every closing name element, including one outside a placemark, and cleared at
         * each Placemark start; it also names tracks and segments.
         */
        private String placemarkName;
        private String placemarkDescription;
        /**
         * Name found outside any placemark, preferred over placemarkName as the track name when
         * kml closes.
         */
        private String documentName;
        /**
         * Replaced by startElement whenever collectingText is set, and read in endElement for
         * name, description, when, simpledata and gx:value.
         */
        private StringBuilder textBuffer;
        /**
         * Reset at the end of every element, so text after a nested child closes is not gathered.
         */
        private boolean collectingText;

        // multitrack variables.
        private boolean inMultiTrack;
        private boolean inTrack;
        private boolean inGxCoord;
        /**
         * One entry per when element in document order; replaced at each gx:Track start, so
         * timestamps seen earlier are dropped.
         */
        private ArrayList<String> whenTexts = new ArrayList<>();
        /**
         * Shared by coordinates and gx:coord; each of those start elements replaces it.
         */
        private StringBuilder coordBuffer;
        /**
         * Points of the current gx:Track, matched by index with whenTexts, speedValues and
         * accuracyValues.
         */
        private ArrayList<PendingPoint> trackPoints;

        // Placemark data variables
        private boolean inPlacemark;
        private boolean inCoordinates;
        private boolean inMultiGeometry;
        private boolean inLineString;
        /**
         * Points of the most recent coordinates element; null after a Placemark start until a
         * coordinates element begins.
         */
        private ArrayList<PendingPoint> segmentPoints;

        // Extended data (metadata and accuracy and speed information)
        private HashMap<String, String> extendedData;
        /**
         * Taken from the name attribute of the open SimpleData; a null or blank value means the
         * entry is not stored.
         */
        private String simpleDataName;

        /**
         * Filled from gx:value elements while the matching array is open; kept at gx:Track end
         * only if its size equals the point count.
         */
        private ArrayList<Double> accuracyValues;
        private ArrayList<Double> speedValues;
        private boolean inAccuracyArray;
        private boolean inSpeedArray;

        /**
         * Placemark information extracted from the extended data.
         */
        private static class PlacemarkInfo {
            String name;
            String description;
        }

        /**
         * Extract placemark information such as name and description from the extended data
         *
         * @param extendedData The extended data, ie. unknown name-description combinations.
         * @return The name and description of the last matching keys; without a name key but with
         * more than one description key the last description becomes the name and the first one the description.
         */
        private PlacemarkInfo extractPlacemarkInfo(HashMap<String, String> extendedData) {
            // Keys match case-insensitively by substring, so "Description" counts as desc and
            // "username" as name; when several keys match, the one visited last in HashMap
            // iteration order wins, not the last in the document.
            PlacemarkInfo ret = new PlacemarkInfo();

            if (extendedData != null && extendedData.size() > 0) {
                Set<String> keySet = extendedData.keySet();
                int descCount = 0;
                for (String key : keySet) {
                    if (key.toLowerCase().contains("name")) {
                        ret.name = extendedData.get(key);
                    }
                    if (key.toLowerCase().contains("desc")) {
                        ret.description = extendedData.get(key);
                        descCount++;
                    }
                }

                // If we could not extract any name but there are more than one description keys, flip description for name.
                if (ret.name == null && descCount > 1) {
                    // Example: keys desc1 = "A" and desc2 = "B" visited in that order leave
                    // description "B"; this loop stops at desc1, making the name "B" and the
                    // description "A".
                    for (String key : keySet) {
                        if (key.toLowerCase().contains("desc")) {
                            String desc = extendedData.get(key);
                            if (ret.description != null) {
                                ret.name = ret.description;
                                ret.description = desc;
                            }
                            break;
                        }
                    }
                }

            }

            // Both fields stay null when extendedData is null, empty or has no matching key.
            return ret;
        }

        /**
         * Creates the handler.
         *
         * @param callback The callback.
         * @param listener The listener (optional)
         */
        KmlContentHandler(GpxDataListener callback, ElementListener listener) {
            super();
            this.callback = callback;
            this.listener = listener;
        }

        @Override
        public void characters(char ch[], int start, int length) {

            // SAX may deliver one element's text in several chunks, so both buffers append rather
            // than assign.
            if (inCoordinates || inGxCoord) coordBuffer.append(ch, start, length);
            if (collectingText) {
                textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {

            // Matching uses the lowercased qualified name, so the gx elements are recognised only
            // when written with the gx prefix; localName is not consulted.
            switch (name.toLowerCase()) {

                case "placemark":
                    inPlacemark = false;
                    // Only the points of the last coordinates element in the placemark reach here,
                    // because each coordinates start replaces segmentPoints.
                    if (segmentPoints != null) {
                        // One point is taken as a waypoint and two or more as a line segment; an
                        // empty list produces nothing.
                        if (segmentPoints.size() == 1) {
                            // Waypoint format assumed
                            PlacemarkInfo info = extractPlacemarkInfo(extendedData);
                            PendingPoint pt = segmentPoints.get(0);
                            WayPoint wp = new WayPoint(placemarkName != null ? placemarkName : "", pt.lat, pt.lon, -1L);
                            if (placemarkName == null && info.name != null) {
                                wp.setName(info.name);
                            }
                            if (placemarkDescription != null) {
                                wp.setDescription(placemarkDescription);
                            } else if (info.description != null) {
                                wp.setDescription(info.description);
                            }
                            if (pt.valueSet) {
                                wp.setAltitude((float) pt.value);
                            }
                            callback.addWaypoint(wp);
                            if (listener != null) listener.onElement(ElementListener.ElementType.Waypoint);
                        } else if (segmentPoints.size() > 1) {
                            // Track format assumed

                            // replay the points to the listener to form a track segment.
                            for (PendingPoint pt : segmentPoints) {
                                // As in the gx:Track call below, the flag before each value marks
                                // it as present; here the value flag is always true and there is
                                // no time, speed or accuracy.
                                callback.addTrackPoint(pt.lat, pt.lon, true, pt.value, null, false, 0d, false, 0d);
                            }
                            // startSegment is called only after all of the segment's points have
                            // been added, and gets the placemark name, which may be null.
                            callback.startSegment(placemarkName);

                            if (listener != null) {
                                listener.onElement(ElementListener.ElementType.Tracksegment);
                            }
                        }

                    }
                    break;

                case "multigeometry":
                    inMultiGeometry = false;
                    break;

                case "linestring":
                    inLineString = false;
                    break;

                case "coordinates":
                    inCoordinates = false;
                    // Inside a placemark the points are held until it closes, so their count can
                    // decide between waypoint and segment.
                    if (inPlacemark) {

                        // Tuples are split on any whitespace: "1,2,3 4,5,6" gives two strings,
                        // each parsed as comma-separated fields.
                        String[] coords = coordBuffer.toString().trim().split("\\s+");
                        for (String sCoord : coords) {
                            PendingPoint pt = KmlUtils.parseCommaCoordinatesToNew(sCoord);
                            segmentPoints.add(pt);
                        }
                    } else {
                        // Outside placemarks each point goes straight to the callback; a parse
                        // failure is logged and ends this element's remaining points.
                        try {
                            String[] coords = coordBuffer.toString().trim().split("\\s+");
                            for (String coord : coords) {
                                PendingPoint pt = KmlUtils.parseCommaCoordinatesToNew(coord);
                                callback.addTrackPoint(pt.lat, pt.lon, true, pt.value, null, false, 0d, false, 0d);
                            }
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                    }

                    break;

                case "name":
                    if (!inPlacemark) {
                        documentName = textBuffer.toString();
                    }
                    placemarkName = textBuffer.toString();
                    break;

                case "description":
                    String s = textBuffer.toString();
                    // Text that starts with "<" or ends with ">" is dropped: "<b>x" and "x>" are
                    // both skipped, leaving the description as it was.
                    if (!s.startsWith("<") && !s.endsWith(">")) {
                        placemarkDescription = s;
                    }
                    break;

                case "when":
                    // Every when is collected, including ones in TimeStamp elements outside
                    // tracks; those are discarded at the next gx:Track start.
                    whenTexts.add(textBuffer.toString());
                    break;

                case "gx:multitrack":
                    inMultiTrack = false;
                    break;

                case "gx:track":

                    boolean timesValid = false;
                    boolean speedValid = false;
                    boolean accuracyValid = false;
                    // A list is used only with exactly one entry per point: 3 coords and 2 when
                    // elements make timesValid false, so every point gets a null date.
                    if (trackPoints != null) {
                        int numPoints = trackPoints.size();
                        timesValid = whenTexts != null && whenTexts.size() == numPoints;
                        speedValid = speedValues != null && speedValues.size() == numPoints;
                        accuracyValid = accuracyValues != null && accuracyValues.size() == numPoints;

                        for (int i = 0; i < numPoints; i++) {
                            PendingPoint pt = trackPoints.get(i);
                            Date date = null;
                            if (timesValid) {
                                try {
                                    // A timestamp that fails to parse is logged and leaves only
                                    // that point's date null.
                                    date = IsoDateUtil.parse(whenTexts.get(i));

                                } catch (ParseException e) {
                                    AppLog.logException(e);
                                }
                            }
                            callback.addTrackPoint(pt.lat, pt.lon, true, pt.value, date, speedValid, (speedValid ? speedValues.get(i) : 0d), accuracyValid, (accuracyValid ? accuracyValues.get(i) : 0d));
                        }
                    }

                    // Called even when no points were collected, with the fallbacks "Unnamed" and
                    // an empty description.
                    callback.finishTrack(
                            placemarkName != null ? placemarkName : "Unnamed",
                            placemarkDescription != null ? placemarkDescription : "",
                            timesValid,
                            true,
                            speedValid,
                            accuracyValid);
                    trackCount++;
                    inTrack = false;
                    break;

                case "gx:coord":
                    if (inTrack) {
                        // gx:coord values are space-separated rather than comma-separated; a
                        // gx:coord outside a gx:Track is ignored.
                        PendingPoint pending = KmlUtils.parseSpaceCoordinatesToNew(coordBuffer.toString());
                        trackPoints.add(pending);
                    }
                    inGxCoord = false;
                    break;

                case "simpledata":
                    // Kept only inside an ExtendedData element and with a non-blank name
                    // attribute; a later key with the same name overwrites the earlier value.
                    if (extendedData != null && Strings.isNotBlank(simpleDataName)) {
                        String value = textBuffer.toString();
                        if (value != null) {
                            extendedData.put(simpleDataName, value);
                        }
                    }
                    break;

                case "gx:simplearraydata":
                    if (inAccuracyArray) {
                        inAccuracyArray = false;
                    }
                    if (inSpeedArray) {
                        inSpeedArray = false;
                    }
                    break;

                case "gx:value":
                    // A value that does not parse is logged and skipped, which shortens the list
                    // so the size check at gx:Track end then discards that whole array.
                    if (inAccuracyArray || inSpeedArray) {
                        try {
                            double value = Double.parseDouble(textBuffer.toString());
                            if (inAccuracyArray) {
                                accuracyValues.add(value);
                            } else {
                                speedValues.add(value);
                            }
                        } catch (NumberFormatException e) {
                            AppLog.logException(e);
                        }
                    }
                    break;

                case "kml":
                    // If no gx:Track was finished but the callback reports points, they are closed
                    // as one track named after the document, or else the last placemark name.
                    if (trackCount == 0 && callback.getPointCount() > 0) {
                        callback.finishTrack(documentName != null ? documentName : placemarkName, "", false, true, false, false);
                    }
                    break;

                case "extendeddata":
                    break;

                default:
                    break;
            }
            collectingText = false;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes atts) {

            switch (name.toLowerCase()) {


                case "placemark":
                    // Clears the name, description and points left by the previous placemark or
                    // the document, so they do not carry into this placemark.
                    placemarkName = placemarkDescription = null;
                    segmentPoints = null;
                    inPlacemark = true;
                    break;

                case "multigeometry":
                    inMultiGeometry = true;
                    break;

                case "linestring":
                    inLineString = true;
                    break;

                case "coordinates":
                    coordBuffer = new StringBuilder();
                    // Each coordinates element starts a new point list, also outside placemarks,
                    // where the list stays unused.
                    segmentPoints = new ArrayList<>();
                    inCoordinates = true;
                    break;

                case "name":
                    collectingText = true;
                    break;

                case "description":
                    collectingText = true;
                    break;

                // Inside <TimeStamp> is a <when> element
                case "when":
                    collectingText = true;
                    break;

                case "gx:multitrack":
                    inMultiTrack = true;
                    break;

                case "gx:track":
                    // These lists are replaced per track, while speedValues and accuracyValues are
                    // replaced only when their gx:SimpleArrayData starts.
                    whenTexts = new ArrayList<>();
                    trackPoints = new ArrayList<>();
                    inTrack = true;
                    break;

                case "gx:coord":
                    coordBuffer = new StringBuilder();
                    inGxCoord = true;
                    break;

                case "extendeddata":
                    extendedData = new HashMap<>();
                    break;

                case "simpledata":
                    simpleDataName = atts.getValue("name");
                    collectingText = true;
                    break;

                case "gx:simplearraydata":
                    if (atts != null) {
                        String nameAttr = atts.getValue("name");
                        // Names are compared exactly and case-sensitively; arrays with any other
                        // name are neither opened nor collected.
                        if ("accuracy".equals(nameAttr)) {
                            accuracyValues = new ArrayList<>();
                            inAccuracyArray = true;
                        } else if ("speed".equals(nameAttr)) {
                            speedValues = new ArrayList<>();
                            inSpeedArray = true;
                        }
                    }
                    break;

                case "gx:value":
                    collectingText = true;
                    break;

                default:
                    break;
            }
            // Runs after the switch, so any start element while collectingText is still set, such
            // as a child of name or description, also replaces the buffer.
            if (collectingText)
                textBuffer = new StringBuilder();
        }
    }
}
