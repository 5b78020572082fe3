/*
 * Writes waypoints as GPX 1.1: a header named after the file, then one wpt per waypoint with
 * lat/lon from its Location and name, desc, time and ele children, then the closing gpx tag.
 * Optional children are skipped when desc is null, time is -1, or the waypoint has no altitude; -1
 * is also the time GpxParser gives a waypoint without one. Flushing and closing happen in finally.
 */
package com.miberen.mapapp.xml;

import android.content.Context;
import android.location.Location;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.IsoDateUtil;

import java.io.File;
import java.io.FileWriter;

import lombok.SneakyThrows;

/**
 * A gpx writer builder for waypoints.
 * 
 *
 */
public class GpxWaypointWriter extends AbstractCallback<WayPoint> {

	private final GpxHeaderBuilder header;
	
	public GpxWaypointWriter(String creatorName) {
		header = new GpxHeaderBuilder(creatorName);
	}

	@Override
	@SneakyThrows
	public File writeFile(Context ctx, File toFile, WayPoint... data) {
		FileWriter writer = null;
		// An empty array is accepted and writes a file with no waypoints.
		if (data == null) {
			throw new IllegalArgumentException("Waypoints list must not be null!");
		}

		try {
			writer = new FileWriter(toFile);

			String name = toFile.getName();
			writer.write(header.buildGpx11(name));

			String[] attrNames = new String[] { "lat", "lon"};
			for (WayPoint wp : data) {
				Location location = wp.getLocation();
				
				String[] attrVals = new String[] { GeoUtils.formatDegrees(location.getLatitude()), 
						GeoUtils.formatDegrees(location.getLongitude()) };

				writer.write(XmlUtils.tagWithAttributes("wpt", attrNames, attrVals));

				writer.write(XmlUtils.textElement("name", XmlUtils.escapeXml(wp.getName())));

				String desc = wp.getDescription();
				if(desc != null)
					writer.write(XmlUtils.textElement("desc", XmlUtils.escapeXml(desc)));
				
				long time = wp.getTime();
				// Only -1 marks a missing time; 0 and other negative values are still written.
				if(time != -1l)
					writer.write(XmlUtils.textElement("time", XmlUtils.escapeXml(IsoDateUtil.format(time))));
				
				if(wp.hasAltitude()){
					writer.write(XmlUtils.textElement("ele", GeoUtils.formatMeters(wp.getAltitude())));
				}

				writer.write(XmlUtils.closeTagLine("wpt"));

				writer.write("\n");

			}
			writer.write(XmlUtils.closeTagLine("gpx"));
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}

		return toFile;
	}

}
