/*
 * Writes routes to a GPX 1.1 file: a header named after the file, then one rte per route with the
 * provider name and one rtept per point, then the closing gpx tag. Each route uses its waypoints
 * list when that is non-null, and otherwise its full point list. The writer is flushed and closed
 * in finally even when a write throws; @SneakyThrows lets IOException escape without a throws
 * clause.
 */
package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.util.GeoUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Build a GPX file out of routes.
 * 
 *
 */
public class GpxRouteWriter extends AbstractCallback<Route> {

	private final String[] attrNames = new String[]{"lat", "lon"};
	
	private final GpxHeaderBuilder header;
	
	public GpxRouteWriter(String creatorName) {
		header = new GpxHeaderBuilder(creatorName);
	}
	
	@Override
	@SneakyThrows
	public File writeFile(Context ctx, File toFile, Route... routes) {
		FileWriter writer = null;
		// Only a null array is rejected; an empty array yields a file with a header and no routes.
		if (routes == null) {
			throw new IllegalArgumentException("Route must not be null!");
		}

		try {
			writer = new FileWriter(toFile);
			
			writer.write(header.buildGpx11(toFile.getName()));

			for (Route route : routes) {
				writer.write(XmlUtils.openTagLine("rte"));
				writer.write(XmlUtils.textElement("name", XmlUtils.escapeXml(route.provider.name)));
				// When waypoints is non-null, points is never consulted, even if waypoints is
				// empty.
				ArrayList<AGeoPoint> points = null;
				if(route.waypoints != null) {
					points = route.waypoints;
				} else {
					points = route.points;
				}
				final int sz = points.size();
				for (int i = 0; i < sz; i++) {
					LocationFix gp = points.get(i);
					String[] attrVals = new String[]{
						GeoUtils.formatDegrees(gp.getLatitude()), 
						GeoUtils.formatDegrees(gp.getLongitude()),
					};
					writer.write(XmlUtils.tagWithAttributes("rtept", attrNames, attrVals));
					writer.write(XmlUtils.closeTagLine("rtept"));
				}
	
				writer.write(XmlUtils.closeTagLine("rte"));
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
