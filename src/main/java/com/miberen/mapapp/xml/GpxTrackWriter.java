/*
 * Writes tracks as GPX 1.0: a header whose name comes from the only track's Poi or from the track
 * count, then one trk per track with a single trkseg holding its points. Each trkpt gets lat/lon
 * attributes and ele, time and speed children; textElement drops any child whose formatted text is
 * blank. Tracks with no points are skipped entirely, and the writer is flushed and closed in
 * finally.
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
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Build a GPX file out of tracks.
 * 
 * 
 */
public class GpxTrackWriter extends AbstractCallback<Route2> {

	private final GpxHeaderBuilder header;
	private final boolean optionFlag;
	private final int optionCount;
	
	public GpxTrackWriter() {
		this(null);
	}
	
	public GpxTrackWriter(String creatorName) {
		this(creatorName, false, 0);
	}
	
	public GpxTrackWriter(String creatorName, boolean optionFlag, int optionCount) {
		this.header = new GpxHeaderBuilder(creatorName);
		this.optionFlag = optionFlag;
		this.optionCount = optionCount;
	}

	@Override
	@SneakyThrows
	public File writeFile(Context ctx, File toFile, Route2... tracks) {
		BufferedWriter writer = null;
		// Unlike the route and waypoint writers, this writer also rejects an empty array.
		if (tracks == null || tracks.length < 1) {
			throw new IllegalArgumentException("Track must not be null!");
		}

		final int trkCnt = tracks.length;
		String name = null;
		if (trkCnt == 1) {
			Route2 t = tracks[0];
			// A single track without a Poi is named "Track".
			name = t.getPoi() != null ? t.getPoi().name : "Track";
		} else {
			// For example, three tracks give the header name "3 Tracks".
			name = new StringBuilder(Integer.toString(trkCnt)).append(" Tracks").toString();
		}

		try {
			writer = new BufferedWriter(new FileWriter(toFile));

			writer.write(header.buildGpx10(name));
			
			for (int i = 0; i < trkCnt; i++) {
				Route2 track = tracks[i];
				// Whatever segments the track has, one trkseg is written around every point
				// returned here.
				ArrayList<GeoPoint> points = TrackUtils.flattenPoints(track);
				if (points == null || points.size() < 1) {
					continue;
				}

				writer.write(XmlUtils.openTagLine("trk"));

				Poi tPOI = track.getPoi();
				if (tPOI != null) {
					if(tPOI.name != null)
						writer.write(XmlUtils.textElement("name", XmlUtils.escapeXml(tPOI.name.trim())));
					if(tPOI.address != null)
						writer.write(XmlUtils.textElement("desc", XmlUtils.escapeXml(tPOI.address.trim())));
				}
				writer.write(XmlUtils.openTagLine("trkseg"));

				String[] attrNames = new String[] { "lat", "lon" };
				for (GeoPoint p : points) {
					String[] attrVals = new String[2];
					attrVals[0] = GeoUtils.formatDegrees(p.latitude);
					attrVals[1] = GeoUtils.formatDegrees(p.longitude);

					writer.write(XmlUtils.tagWithAttributes("trkpt", attrNames, attrVals));

					// ele and speed are written for every point with whatever value it holds,
					// unlike time.
					writer.write(XmlUtils.textElement("ele", GeoUtils.formatMeters(p.altitude)));
					
					long time = p.time;
					// A time of 0 or less is treated as unset, and the time element is omitted.
					if(time > 0)
						writer.write(XmlUtils.textElement("time", IsoDateUtil.format(time)));
					writer.write(XmlUtils.textElement("speed", GeoUtils.formatRounded(p.speed)));

					writer.write(XmlUtils.closeTagLine("trkpt"));
				}

				writer.write(XmlUtils.closeTagLine("trkseg"));

				writer.write(XmlUtils.closeTagLine("trk"));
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
