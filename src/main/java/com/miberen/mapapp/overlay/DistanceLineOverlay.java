/*
 * Draws a dashed line between a start and an end location, an icon at the end and, when enabled, a
 * distance label placed a fixed distance along the line from the start. The distance text and its
 * inflated bounds are computed in setStart, and only when an end already exists. So setEnd has to
 * be called before setStart for the label to appear. Nothing is drawn unless both locations are
 * set and the segment crosses the screen.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.WaypointIconFactory;
import com.miberen.mapapp.model.Vector2;
import com.miberen.mapapp.util.ColorUtil;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;
import com.miberen.mapapp.views.ShapePaths;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Drawing a line between two points.
 * 
 * 
 */
public class DistanceLineOverlay extends BaseOverlay {

	private final Paint linePaint = new Paint();
	private final Paint textPaint = new Paint();
	private final Paint bgPaint = new Paint();
	private final WaypointIconFactory labelRenderer;
	private final boolean showLabel;
	private final int labelSize;
	private final int padding;
	private final int minLabelLength;

	private PointF startPoint = new PointF();
	private PointF endPoint = new PointF();
	private PointF startScreen = new PointF();
	private PointF endScreen = new PointF();

	private Location start;
	private Location end;
	private Rect textBounds = new Rect();
	private RectF bgRect = new RectF();
	private String distanceText;
	private FormattedValue formatBuffer = new FormattedValue();
	
	private Vector2 startOffset = new Vector2();
	private Vector2 labelOffset = new Vector2();
	private Path linePath = new Path();
	private final Context appContext;

	/**
	 * Constructor
	 */
	public DistanceLineOverlay(Context ctx, int labelSize, int lineColor, float textSize, boolean showLabel) {
		super();

		this.appContext = ctx.getApplicationContext();
		Resources r = ctx.getResources();

		this.labelRenderer = new WaypointIconFactory(ctx);
		this.labelSize = labelSize;
		this.showLabel = showLabel;
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The label background uses the complement of the line colour at partial opacity, so it
		// stands out against the line.
		bgPaint.setColor(ColorUtil.getComplementaryColor(lineColor));
		bgPaint.setAntiAlias(true);
		bgPaint.setAlpha(0x99);

		padding = r.getDimensionPixelSize(TilemapViewResources.DimenIds.dp4);
		minLabelLength = r.getDimensionPixelSize(TilemapViewResources.DimenIds.dp64);

		linePaint.setStrokeWidth(r.getDimension(TilemapViewResources.DimenIds.dp2));
		linePaint.setColor(lineColor);
		linePaint.setAntiAlias(true);
		linePaint.setPathEffect(ShapePaths.createDashEffect(r.getDimension(TilemapViewResources.DimenIds.dp1)));
	}

	@Override
	protected void drawContent(Canvas c, MapView mapView, Matrix matrix) {
		if (start != null && end != null) {
			// if the two points don't intersect with the viewport no drawing
			// happens
			if (mapView.intersectsScreen(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(),
					startScreen, endScreen, true)) {

				// The path runs between startScreen and endScreen as intersectsScreen filled them
				// in. The icon and label below use the full projections from locationToScreen
				// instead.
				linePath.reset();
				linePath.moveTo(startScreen.x, startScreen.y);
				linePath.lineTo(endScreen.x, endScreen.y);
				c.drawPath(linePath, linePaint);

				mapView.locationToScreen(start, startPoint);
				mapView.locationToScreen(end, endPoint);

				// The icon marks the end point.
				labelRenderer.drawIcon(c, labelSize, endPoint.x, endPoint.y);

				// draw label for distance on the line at a fixed offset from
				// the start point
				if (showLabel && distanceText != null) {
					startOffset.set(startPoint.x, startPoint.y);
					labelOffset.set(endPoint.x, endPoint.y);
					labelOffset.subtract(startOffset);

					// A label needs a line longer than twice minLabelLength; the offset is then
					// shortened to exactly minLabelLength along the line. Example: with
					// minLabelLength 192 px, a 500 px line puts the label centre 192 px from the
					// start toward the end, and a 300 px line gets no label.
					if (labelOffset.length() > minLabelLength * 2){
						labelOffset.normalize().scale(minLabelLength);

						int centerX = (int)(startPoint.x + labelOffset.dx);
						int centerY = (int)(startPoint.y + labelOffset.dy);

						// setStart has already grown textBounds by the padding on all sides, so
						// the rounded background is the text size plus padding.
						final int halfWidth = textBounds.width() / 2;
						final int halfHeight = textBounds.height() / 2;
						bgRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth,
								centerY + halfHeight);
						c.drawRoundRect(bgRect, padding, padding, bgPaint);

						// Lowers the baseline by about half the text size, so the text sits
						// roughly centred on centerY.
						c.drawText(distanceText, centerX, centerY - padding / 2f + textPaint.getTextSize() / 2, textPaint);
					}
				}
			}
		}
	}

	public void setStart(Location start) {
		this.start = start;
		// Without an end there is nothing to measure, and without showLabel the text is never
		// drawn.
		if (showLabel && end != null) {
			distanceText = UnitFormatter.formatDistanceDefault(start.distanceTo(end), formatBuffer).toString();
			textPaint.getTextBounds(distanceText, 0, distanceText.length(), textBounds);
			// A negative inset grows the bounds by the padding on each side.
			textBounds.inset(-padding, -padding);
		}
	}

	public void setEnd(Location end, String address) {
		// Stores only the location; the address is not used, and the distance text is not
		// recomputed here.
		this.end = end;
	}
}
