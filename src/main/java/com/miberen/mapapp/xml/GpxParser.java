/*
 * A SAX handler turns GPX into calls on a GpxDataListener: each trkpt and rtept end becomes
 * addTrackPoint, each trkseg start becomes startSegment, each trk or rte end becomes finishTrack,
 * and each wpt end becomes addWaypoint. startElement sets an in-flag and, for text elements, a
 * fresh buffer; characters appends only while one of those flags is set; endElement parses the
 * buffer into a field for the current point. Point values live in shared fields that the trkpt end
 * resets. The quality flags timeOk, eleOk and speedOk stay false for the rest of the parse once
 * any point lacks or fails that value.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.IsoDateUtil;

import java.text.ParseException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse GPX files into tracks, routes and waypoints.
 */
public class GpxParser extends XmlTrackParser {

	/**
	 * Passed to each handler; when false, time text is never parsed and points carry no time.
	 */
	private final boolean includeTime;

	/**
	 * Standard constructor will force not to parse for timestamps. Use `GpxParser(boolean)` to parse for
	 * timestamps.
	 */
	public GpxParser() {
		this(false);
	}

	/**
	 * @param includeTime true if timestamps should be parsed, false if not.
	 */
	public GpxParser(boolean includeTime) {
		super();
		this.includeTime = includeTime;
	}

	@Override
	DefaultHandler createHandler(GpxDataListener listener, ElementListener elemListener) {
		return new GpxHandler(listener, elemListener, includeTime);
	}

	private static class GpxHandler extends DefaultHandler {
		// ===========================================================
		// Fields
		// ===========================================================
		private boolean inName;
		private boolean inDesc;
		private boolean inEle;
		private boolean inTrk;
		private boolean inTrkseg;
		private boolean inTrkpt;
		private boolean inWpt;
		private boolean inRte;
		private boolean inRtept;
		private boolean inTime;
		private boolean inSpeed;

		private StringBuilder buffer;

		private String name;
		private String desc;
		private boolean hasEle;
		private float ele;
		private double lat;
		private double lon;
		private Date time;
		private boolean hasSpeed;
		private float speed;

		/**
		 * These start true and are only ever set to false, never back to true. They are reported
		 * with every track finish, so a bad point in an earlier track also marks later tracks.
		 */
		private boolean timeOk = true;
		private boolean eleOk = true;
		private boolean speedOk = true;

		private final GpxDataListener listener;
		private final ElementListener elementListener;
		private final boolean parseTime;

		/**
		 * Holds the lat/lon read at the trkpt or rtept start, so endElement can report them after
		 * the nested ele, time and speed children have been read.
		 */
		private PendingPoint currentPoint;

		private GpxHandler(GpxDataListener listener, ElementListener elemListener, boolean parseTime) {
			this.listener = listener;
			this.elementListener = elemListener;
			this.parseTime = parseTime;
		}

		private void notifyElement(ElementListener.ElementType type) {
			if (elementListener != null)
				elementListener.onElement(type);
		}

		/**
		 * Leaves lat and lon unchanged when either attribute is missing, so such a point takes the
		 * previous point's coordinates. A non-numeric value throws NumberFormatException out of
		 * the parse.
		 */
		private void readLatLon(Attributes atts) {
			String latS = atts.getValue("lat");
			String lonS = atts.getValue("lon");
			if (latS != null && lonS != null) {
				lat = Double.parseDouble(latS);
				lon = Double.parseDouble(lonS);
			}
		}

		/**
		 * SAX may split one text node over several calls, so text is appended rather than
		 * assigned. Text outside name, desc, ele, time or speed is dropped.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			if (inName || inDesc || inEle || inTime || inSpeed) {
				buffer.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);

			// Branches match on localName, which is filled because the factory is namespace aware;
			// only trkseg is matched ignoring case.
			if (localName.equals("name")) {
				name = buffer.toString().trim();
				inName = false;
			} else if (localName.equals("desc")) {
				desc = buffer.toString().trim();
				inDesc = false;
			} else if (localName.equals("ele")) {
				try {
					// For example, " 412.5 " trims to "412.5" and gives 412.5f. A bad number is
					// logged and clears eleOk, but leaves hasEle as it was.
					ele = Float.parseFloat(buffer.toString().trim());
					hasEle = true;
				} catch (NumberFormatException e) {
					AppLog.logException(e);
					eleOk = false;
				}
				inEle = false;
			} else if ("time".equals(localName) && parseTime) {
				try {
					time = IsoDateUtil.parse(buffer.toString());
				} catch (ParseException e) {
					AppLog.logException(e);
					timeOk = false;
				}
				inTime = false;
			} else if ("speed".equals(localName)) {
				try {
					speed = Float.parseFloat(buffer.toString().trim());
					hasSpeed = true;
				} catch (NumberFormatException e) {
					AppLog.logException(e);
					speedOk = false;
				}

				inSpeed = false;
			} else if (localName.equals("trk")) {
				// Track ends report the accumulated flags; accuracy is always passed as false.
				listener.finishTrack(name, desc, timeOk, eleOk, speedOk, false);
				notifyElement(ElementListener.ElementType.Track);
				inTrk = false;

			} else if (localName.equalsIgnoreCase("trkseg")) {
				notifyElement(ElementListener.ElementType.Tracksegment);
				inTrkseg = false;

			} else if ("trkpt".equals(localName)) {
				// A point with no ele or speed child is still added, with its has-flags false.
				// Afterwards the flags and time are cleared so the next point starts empty.
				listener.addTrackPoint(currentPoint.lat, currentPoint.lon, hasEle, ele, time, hasSpeed, speed,
						false, 0);

				// A missing time only counts against timeOk when times are being parsed.
				if (parseTime && time == null)
					timeOk = false;
				time = null;
				if (!hasEle)
					eleOk = false;
				if (!hasSpeed)
					speedOk = false;
				hasEle = false;
				hasSpeed = false;

				inTrkpt = false;

			} else if ("rte".equals(localName)) {
				// Routes report all quality flags as false, whatever their points hold.
				listener.finishTrack(name, desc, false, false, false, false);
				notifyElement(ElementListener.ElementType.Route);
				inRte = false;

			} else if ("rtept".equals(localName)) {
				// Route points pass elevation, but never time or speed.
				listener.addTrackPoint(currentPoint.lat, currentPoint.lon, hasEle, ele, null, false, 0, false, 0);
				inRtept = false;
			} else if ("wpt".equals(localName)) {
				// A waypoint with no time passes -1 as its time.
				WayPoint wp = new WayPoint(name, lat, lon, time != null ? time.getTime() : -1);
				if(desc != null)
					wp.setDescription(desc);
				if(hasEle){
					wp.setAltitude(ele);
				}
				listener.addWaypoint(wp);
				time = null;
				notifyElement(ElementListener.ElementType.Waypoint);
				inWpt = false;
			}

		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			super.startElement(uri, localName, qName, atts);

			if (localName.equals("name")) {
				buffer = new StringBuilder();
				inName = true;
			} else if (localName.equals("desc")) {
				buffer = new StringBuilder();
				inDesc = true;

			} else if ("ele".equals(localName)) {
				buffer = new StringBuilder();
				inEle = true;

			} else if ("time".equals(localName)) {
				buffer = new StringBuilder();
				inTime = true;

			} else if ("speed".equals(localName)) {
				buffer = new StringBuilder();
				inSpeed = true;

			} else if (localName.equals("trk")) {
				inTrk = true;

			} else if (localName.equals("trkseg")) {
				// Every trkseg opens a new segment in the listener with an empty label.
				listener.startSegment("");
				inTrkseg = true;

			} else if (localName.equals("trkpt")) {
				readLatLon(atts);

				currentPoint = new PendingPoint(lat, lon);
				inTrkpt = true;

			} else if (localName.equals("rte")) {
				inRte = true;

			} else if (localName.equals("rtept")) {
				readLatLon(atts);
				currentPoint = new PendingPoint(lat, lon);
				inRtept = true;

			} else if (localName.equals("wpt")) {
				// Waypoints read the shared lat and lon fields at their end instead of a
				// PendingPoint. hasEle is cleared below because the wpt end branch does not clear
				// it.
				readLatLon(atts);
				inWpt = true;
				// reset speed and ele.
				hasSpeed = false;
				hasEle = false;
			}
		}
	}
}
