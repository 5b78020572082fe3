/*
 * Draws a stroked, anti-aliased circle of fixed radius around gp's screen position on the map, and
 * draws nothing while gp is null.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.overlay.BaseOverlay;

public class TrackPointOverlay extends BaseOverlay {

	private final Paint paint = new Paint();
	private final float radius;
	/**
	 * Reused on every draw; geoPointToScreen overwrites it with gp's position.
	 */
	private PointF screenPoint = new PointF();
	private AGeoPoint gp;

	public TrackPointOverlay(Context ctx) {
		super();

		// Radius in pixels, read from a dimension resource and fixed at construction.
		radius = ctx.getResources().getDimension(R.dimen.dp8);

		paint.setColor(0xff3333cc);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);
	}

	@Override
	protected void drawContent(Canvas canvas, MapView mapView, Matrix mapMatrix) {
		if (gp != null) {
			mapView.geoPointToScreen(gp, screenPoint);
			canvas.drawCircle(screenPoint.x, screenPoint.y, radius, paint);
		}
	}
}
