/*
 * Streams an XML document of Activity, Lap and Trackpoint elements into a GpxDataListener, using
 * the SAX handler that createHandler supplies. The handler keeps one set of flags and values for
 * the element being read. A text buffer is reset when a text-bearing element opens, filled by
 * characters(), and read when that element closes. Each Trackpoint with a Position becomes an
 * addTrackPoint call, each Lap end calls startSegment, and each Activity end calls finishTrack
 * with the last Id, Sport and the running validity flags. Lap and Activity ends also notify the
 * optional ElementListener.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.IsoDateUtil;

import java.text.ParseException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxTrackParser extends XmlTrackParser {
    /**
     * When false, Time text is not parsed, every point gets a null time, and missing times never
     * clear timesValid.
     */
    private final boolean withTime;
    private final boolean strict;

    public GpxTrackParser(){
        this(false, false);
    }

    public GpxTrackParser(boolean withTime, boolean failOnEmptyTimeTag) {
        super();

        this.withTime = withTime;
        this.strict = failOnEmptyTimeTag;
    }

    @Override
    DefaultHandler createHandler(GpxDataListener callback, ElementListener elementListener) {
        return new GpxTrackHandler(callback, elementListener, withTime, strict);
    }

    private static class GpxTrackHandler extends DefaultHandler {
        private final GpxDataListener callback;
        private final ElementListener listener;
        /**
         * Each flag is set when the element of that name opens and cleared when it closes; only
         * inTime, inLatitude, inLongitude, inAltitude, inName and inId decide whether characters()
         * keeps text.
         */
        private boolean inActivities, inActivity, inId, inLap, inTrack,
                inTrackpoint, inTime, inPosition, inLatitude, inLongitude, inAltitude, inName;
        private String sport, activityId;
        /**
         * Values of the Trackpoint being read. They are not cleared between points, so hasPosition
         * and hasAltitude, which are cleared at each Trackpoint end, decide whether they are used.
         */
        private double latitude, longitude, altitude;
        private Date pointTime;
        private boolean hasAltitude, hasPosition;
        private StringBuilder textBuffer;
        /**
         * Both start true and are only ever set to false, so one point with a missing or
         * unparsable altitude (or time, when times are on) marks that finishTrack call and every
         * later one in the same document.
         */
        private boolean timesValid = true;
        private boolean altitudesValid = true;
        private boolean withTime;
        private boolean strict;

        GpxTrackHandler(GpxDataListener callback, ElementListener listener, boolean withTime, boolean strict) {
            this.callback = callback;
            this.listener = listener;
            this.withTime = withTime;
            this.strict = strict;
        }

        /**
         * A fresh buffer per text element keeps the previous element's text out and lets
         * characters() join text that SAX delivers in several chunks.
         */
        private void resetTextBuffer() {
            textBuffer = new StringBuilder();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if ((inTime || inLatitude || inLongitude || inAltitude || inName || inId))
                textBuffer.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);

            // Cases match on localName, so a namespace-prefixed element is handled by its local
            // part.
            switch (localName) {
                case "Activities":
                    inActivities = false;
                    break;
                case "Activity":
                    // Uses the Id and Sport last seen, so a later Activity without its own Id or
                    // Sport attribute reports the earlier one's values.
                    callback.finishTrack(activityId, sport, timesValid, altitudesValid, false, false);
                    if (listener != null)
                        listener.onElement(ElementListener.ElementType.Track);
                    inActivity = false;
                    break;
                case "Id":
                    activityId = textBuffer.toString();
                    inId = false;
                    break;
                case "Lap":
                    // startSegment runs when a Lap closes, after that lap's points were added, and
                    // passes no name.
                    callback.startSegment(null);
                    if (listener != null)
                        listener.onElement(ElementListener.ElementType.Tracksegment);
                    inLap = false;
                    break;
                case "Track":
                    inTrack = false;
                    break;
                case "Trackpoint":
                    // A Trackpoint without a Position is not added as a point. Time, altitude and
                    // position are cleared below, so they never carry over.
                    if (hasPosition)
                        callback.addTrackPoint(latitude, longitude, hasAltitude, altitude, pointTime, false, 0, false, 0);
                    hasPosition = false;
                    // With times on, a point that ends without a parsed time clears timesValid; a
                    // Time whose parse failed leaves pointTime null, so it lands here as well.
                    if (withTime && pointTime == null)
                        timesValid = false;
                    pointTime = null;
                    // Any Trackpoint lacking a valid altitude clears altitudesValid, including one
                    // skipped above for having no Position.
                    if (!hasAltitude)
                        altitudesValid = false;
                    hasAltitude = false;
                    inTrackpoint = false;
                    break;
                case "Time":
                    if (withTime) {
                        try {
                            pointTime = IsoDateUtil.parse(textBuffer.toString());
                        } catch (ParseException e) {
                            AppLog.logException(e);
                            timesValid = false;
                        }
                    }
                    inTime = false;
                    break;
                case "Position":
                    hasPosition = true;
                    inPosition = false;
                    break;
                case "LatitudeDegrees":
                    // A non-numeric value is not caught here, so the NumberFormatException leaves
                    // endElement; the AltitudeMeters case below catches it instead.
                    latitude = Double.parseDouble(textBuffer.toString());
                    inLatitude = false;
                    break;
                case "LongitudeDegrees":
                    longitude = Double.parseDouble(textBuffer.toString());
                    inLongitude = false;
                    break;
                case "AltitudeMeters":
                    try {
                        // hasAltitude is set only after a successful parse, so a bad value leaves
                        // the point without altitude.
                        altitude = Double.parseDouble(textBuffer.toString());
                        hasAltitude = true;
                    } catch (NumberFormatException ex) {
                        AppLog.logException(ex);
                        altitudesValid = false;
                    }
                    inAltitude = false;
                    break;
                case "Name":
                    inName = false;
                    break;
            }
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);

            switch (localName) {
                case "Track":
                    inTrack = true;
                    break;
                case "Activities":
                    inActivities = true;
                    break;
                case "Activity":
                    // A missing Sport attribute keeps the previous sport, which starts as null.
                    String s = attributes.getValue("Sport");
                    if (s != null)
                        sport = s;
                    inActivity = true;
                    break;
                case "Id":
                    resetTextBuffer();
                    inId = true;
                    break;
                case "Lap":
                    inLap = true;
                    break;
                case "Name":
                    resetTextBuffer();
                    inName = true;
                    break;
                case "Position":
                    inPosition = true;
                    break;
                case "Trackpoint":
                    inTrackpoint = true;
                    break;
                case "Time":
                    // The buffer is reset only when times are parsed, so with times off the Time
                    // text is never read.
                    if (withTime)
                        resetTextBuffer();
                    inTime = true;
                    break;
                case "LatitudeDegrees":
                    resetTextBuffer();
                    inLatitude = true;
                    break;
                case "LongitudeDegrees":
                    resetTextBuffer();
                    inLongitude = true;
                    break;
                case "AltitudeMeters":
                    resetTextBuffer();
                    inAltitude = true;
                    break;
            }
        }
    }
}
