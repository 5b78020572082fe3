/*
 * Draws the device location on the map: a ring of markerRadius, an accuracy circle or a ± label,
 * and either a dot or a heading arrow. buildArrow builds the arrow path, and setScale rebuilds it.
 * When hasCourse is set, drawContent rotates the arrow by the course relative to the map heading.
 * saveState and restoreState carry the location and course through a Bundle under prefixed keys.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.util.ColorUtil;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.GeometryUtils;
import com.miberen.mapapp.util.LabelRenderer;
import com.miberen.mapapp.util.TextLabel2;
import com.miberen.mapapp.util.UnitFormatter;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Draws the location marker.
 * 
 * 
 */
public class LocationMarkerOverlay extends BaseOverlay {
	private final Paint arrowFill = new Paint();
	private final Paint arrowStroke = new Paint();
	private final Paint dotPaint = new Paint();
	private final Paint accuracyPaint;
	private Path arrowPath;
	/**
	 * Stroke colour for the ring and the arrow outline; setArrowColor replaces it with the
	 * complement of the fill colour.
	 */
	private int arrowColor = 0xCC33EE33;
	private int markerRadius;
	private float headingOffset = 0; // course of the location
	private float dotRadius;
	private float radius;
	private int centerX;
	private int centerY;
	private MapView mapView;
	private final PointF screenPos = new PointF();
	private Location location;
	private GeometryUtils projection = new GeometryUtils();
	private FormattedValue formatBuffer = new FormattedValue();
	private Context appContext;
	private final TextLabel2 accuracyLabel;
	private int courseAccuracy;
	private int maxAccuracyRadius;
	private boolean hasCourse;

	/**
	 * Constructor
	 */
	public LocationMarkerOverlay(Context ctx) {
		super();

		// Must be set before buildArrow, which reads resources through appContext.
		appContext = ctx.getApplicationContext();
		buildArrow(1f);
		Resources r = ctx.getResources();
		float paintWidth = r.getDimension(TilemapViewResources.DimenIds.dp1);
		arrowFill.setAntiAlias(true);
		arrowFill.setStrokeWidth(paintWidth);
		arrowFill.setColor(0xDDEE5555);

		arrowStroke.setAntiAlias(true);
		arrowStroke.setStrokeWidth(paintWidth);
		arrowStroke.setStyle(Paint.Style.STROKE);

		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(0xCCF75B03);

		accuracyPaint = new Paint();
		accuracyPaint.setAntiAlias(true);
		accuracyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		accuracyPaint.setStrokeWidth(paintWidth);
		accuracyPaint.setColor(0x333333DD);

		maxAccuracyRadius = r.getDimensionPixelSize(TilemapViewResources.DimenIds.dp240);

		accuracyLabel = new TextLabel2("", r.getDimension(TilemapViewResources.DimenIds.overlay_text_size), Color.WHITE, 0x99CC3333, LabelRenderer.HorizontalAlign.CENTER, LabelRenderer.VerticalAlign.TOP, r.getDimension(TilemapViewResources.DimenIds.dp3));
	}

	/**
	 * Build the arrow using the scale given.
	 * 
	 * The arrow is built up as a regular triangle with a little indent on the
	 * bottom side which increases the pointiness of the arrow.
	 */
	private void buildArrow(float scale) {
		// Example: scale 1 gives markerRadius 16 and an arrow radius of 15.
		this.markerRadius = (int) (15f * scale + 1f);

		float r = markerRadius - 1f;

		PointF p = new PointF();
		arrowPath = new Path();
		// start top
		projection.fromPolar(0, r, p);
		arrowPath.moveTo(p.x, p.y);
		// south west
		projection.fromPolar(-135f, r, p);
		arrowPath.lineTo(p.x, p.y);
		// south
		projection.fromPolar(180f, r / 3.5f, p);
		arrowPath.lineTo(p.x, p.y);
		// south east
		projection.fromPolar(135f, r, p);
		arrowPath.lineTo(p.x, p.y);

		arrowPath.close();

		// The dot radius is 5 dp unless that exceeds half the marker radius.
		dotRadius = Math.min(appContext.getResources().getDimension(TilemapViewResources.DimenIds.dp5), markerRadius / 2f);
		this.radius = dotRadius;
	}

	/**
	 * Set the scale to use for the marker size.
	 */
	public synchronized void setScale(float scale) {
		// Rebuilds the path and recomputes markerRadius and dotRadius.
		buildArrow(scale);
	}

	/**
	 * Set the course of the location and its accuracy.
	 */
	public void setHeading(final float offset, final int acc) {
		// Only stored here; drawContent uses it only while hasCourse is true, which setHasCourse
		// controls.
		headingOffset = offset;
		this.courseAccuracy = acc;
	}

	/**
	 * Set the color of the arrow.
	 */
	public void setArrowColor(final int color) {
		arrowFill.setColor(color);
		dotPaint.setColor(color);
		arrowColor = ColorUtil.getComplementaryColor(color);
	}

	@Override
	public void restoreState(Context ctx, Bundle state, String prefix) {
		final String locKey = buildKey(prefix, "loc");

		// A missing key or a null location leaves the state unchanged. The course is read only
		// when the saved hasCourse flag is true.
		if (state.containsKey(locKey)) {
			final Location loc = state.getParcelable(locKey);
			if (loc != null) {
				setLocation(loc);
				hasCourse = state.getBoolean(buildKey(prefix, "hasCourse"));
				if (hasCourse){
					float bearing = state.getFloat(buildKey(prefix, "course"));
					int acc = state.getInt(buildKey(prefix, "courseAcc"));
					setHeading(bearing, acc);
				}
			}
		}
	}

	@Override
	public void drawBackground(Canvas c) {
		float cx = c.getWidth() / 2f;
		float cy = c.getHeight() / 2f;

		// Draws the arrow centred on the canvas and turned 180°. The save and restore keep the
		// translation and rotation from affecting later drawing.
		c.save(Canvas.MATRIX_SAVE_FLAG);

		c.translate(cx, cy);

		c.rotate(180f);

		arrowStroke.setColor(arrowColor);
		c.drawCircle(0f, 0f, markerRadius, arrowStroke);
		c.drawPath(arrowPath, arrowFill);
		c.drawPath(arrowPath, arrowStroke);

		c.restore();
	}

	@Override
	protected void drawContent(Canvas c, MapView mapView, Matrix osm) {
		if (location == null) {
			return;
		}

		// Half the view size, captured on the first draw that has a location; it caps the accuracy
		// circle radius.
		if (centerX == 0){
			centerX = mapView.getWidth() >> 1;
			centerY =  mapView.getHeight() >> 1;
		}

		this.mapView = mapView;

		// The canvas origin moves to the location, so every circle and the arrow below is drawn at
		// (0, 0).
		mapView.geoToScreen(location.getLatitude(), location.getLongitude(), screenPos, true);

		c.save(Canvas.MATRIX_SAVE_FLAG);

		c.translate(screenPos.x, screenPos.y);
		// Reset on each draw because the wide-accuracy branch recolours arrowStroke.
		arrowStroke.setColor(arrowColor);
		c.drawCircle(0f, 0f, markerRadius, arrowStroke);

		if (location.hasAccuracy()) {
			final float accuracy = location.getAccuracy();
			// Accuracy of 4 m or better draws no circle. The radius is in pixels, e.g. 50 m at
			// 2 m/px gives 25 px.
			if (accuracy > 4f) {
				float accuracyRadiusPx = (float) (accuracy / mapView.getMetersPerPixel());
				// A radius within 2 px of the marker ring draws nothing.
				if (accuracyRadiusPx > markerRadius + 2) {
					// draw up to 240dp or up to edge of the screen if accuracy > 240dp
					if (accuracyRadiusPx < Math.min(maxAccuracyRadius, Math.min(centerX, centerY))) {
						// A radius below both maxAccuracyRadius and the smaller of centerX and
						// centerY draws a full outlined, translucent circle. Larger ones go to the
						// else branch: it fills only the marker circle, recolours the ring and
						// shows the accuracy as a ± label 1.5 marker radii below the centre.
						c.drawCircle(0f, 0f, accuracyRadiusPx, arrowStroke);
						c.drawCircle(0f, 0f, accuracyRadiusPx, accuracyPaint);
					} else {
						c.drawCircle(0f, 0f, markerRadius, accuracyPaint);
						// This colour also outlines the arrow drawn later in the same pass.
						arrowStroke.setColor(0xAA0184FE);
						c.drawCircle(0f, 0f, markerRadius, arrowStroke);
						accuracyLabel.setText(UnitFormatter.formatPlusMinus(accuracy, formatBuffer).toDisplayString(appContext));
						accuracyLabel.draw(c, 0f, markerRadius * 1.5f);
					}
				}
			}
		}

		if (!hasCourse){
			c.drawCircle(0f, 0f, dotRadius, dotPaint);
		} else {
			float mapHeading = mapView.getHeading();
			// Subtracting the map heading keeps the arrow's course true on a rotated map, and the
			// 180° term matches the fixed rotation drawBackground uses for the same path. Example:
			// course 90 and map heading 30 rotate the canvas by 240°.
			c.rotate(headingOffset + 180f - mapHeading);
			c.drawPath(arrowPath, arrowFill);
			c.drawPath(arrowPath, arrowStroke);
		}

		c.restore();
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public void saveState(Bundle outState, String prefix) {
		// Nothing is saved without a location, so restoreState then finds no location key.
		if (location != null) {
			outState.putParcelable(buildKey(prefix, "loc"), location);
			outState.putFloat(buildKey(prefix, "course"), headingOffset);
			outState.putInt(buildKey(prefix, "courseAcc"), courseAccuracy);
			outState.putBoolean(buildKey(prefix, "hasCourse"), hasCourse);
		}
	}

	public void setHasCourse(boolean hasCourse) {
		// This flag chooses between drawing the dot and the arrow.
		if (this.hasCourse != hasCourse){
			this.hasCourse = hasCourse;
		}
	}
}
