/*
 * Shows the map centre's latitude and longitude as overlay text, reformatting it on every draw so
 * the text follows panning.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.util.UnitFormatter;

public class CenteredOverlay extends TextOverlay {

	public CenteredOverlay(Context ctx) {
		super(ctx);
	}
	
	@Override
	protected void drawContent(Canvas c, MapView mapView, Matrix osm) {
		final double lat = mapView.getLatitude();
		final double lon = mapView.getLongitude();
		// The text is set before delegating, so the superclass draws the current coordinates.
		setText(UnitFormatter.formatLatLon(context, lat, lon));
		super.drawContent(c, mapView, osm);
	}
}
