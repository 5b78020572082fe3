/*
 * Draws a crosshair in the middle of the map view: four arms set apart from the centre by a gap,
 * plus a centre dot, each stroked twice with an outer and an inner paint. When coordinates are
 * enabled, the map centre's latitude and longitude are drawn at a fixed y, optionally on a filled
 * background. The view size and centre are captured on the first draw and kept after that.
 * getCenter reports that captured centre.
 */
package com.miberen.mapapp.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.miberen.mapapp.CoordFormatter;
import com.miberen.mapapp.MapView;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * An overlay showing a crosshair in the center of the screen.
 * 
 */
public class CrosshairOverlay extends BaseOverlay {

	private final Paint innerPaint = new Paint(), outerPaint = new Paint();
	private int height;
	private int centerX;
	private int centerY;
	private int lineColor = 0xc8454545;
	private final int innerRadius;
	private final int maxLength;
	private CoordFormatter coordFormatter;
	private Paint textPaint;
	private Paint textBgPaint;
	private Rect textBounds;
	private final int textY;
	private final boolean drawTextBackground;
	private int width = 0;
	private boolean initialized;
	private int centerScreenX;
	private int centerScreenY;
	private final boolean showCoords;
	private final int gap;

	/**
	 * Constructor (without coordformatter for coord display)
	 */
	public CrosshairOverlay(Context ctx, float innerStrokeWidth,
			int innerColor, float outerStrokeWidth, int outerColor) {
		// Passes zero text position and size, no alignment and no background; the overload it
		// calls then sets showCoords false, so no text is drawn.
		this(ctx, innerStrokeWidth, innerColor, outerStrokeWidth, outerColor,
				0, 0f, null, false);
	}

	/**
	 * Constructor (without coordformatter for coord display)
	 */
	public CrosshairOverlay(Context ctx, float innerStrokeWidth,
			int innerColor, float outerStrokeWidth, int outerColor, int textY,
			float textSize, Align textAlign, boolean drawTextBackground) {
		// Passes no formatter and sets showCoords false, so the text arguments are only stored.
		this(ctx, null, innerStrokeWidth, innerColor, outerStrokeWidth,
				outerColor, false, textY, textSize, textAlign,
				drawTextBackground);
	}

	/**
	 * Constructor
	 */
	public CrosshairOverlay(Context ctx, CoordFormatter coordFormatter,
			float innerStrokeWidth, int innerColor, float outerStrokeWidth,
			int outerColor, boolean showCoords, int textY, float textSize,
			Align textAlign, boolean drawTextBackground) {
		super();

		this.coordFormatter = coordFormatter;
		this.showCoords = showCoords;
		this.textY = textY;
		this.drawTextBackground = drawTextBackground;

		innerPaint.setStrokeWidth(innerStrokeWidth);
		innerPaint.setColor(innerColor);
		outerPaint.setStrokeWidth(outerStrokeWidth);
		outerPaint.setColor(outerColor);
		outerPaint.setAntiAlias(true);
		outerPaint.setStrokeCap(Cap.ROUND);
		Resources r = ctx.getResources();
		// Pixel sizes are read once from resources; together with the view size they bound the arm
		// length in drawContent.
		innerRadius = r
				.getDimensionPixelSize(TilemapViewResources.DimenIds.dp42);
		gap = r.getDimensionPixelSize(TilemapViewResources.DimenIds.dp16);
		maxLength = r
				.getDimensionPixelSize(TilemapViewResources.DimenIds.dp240);

		// The text paints exist only when coordinates are shown, and drawContent touches them only
		// under the same flag. textBounds is created only for the background variant, the only
		// branch that uses it.
		if (showCoords) {
			textPaint = new Paint();
			textPaint.setTypeface(Typeface.MONOSPACE);
			textPaint.setColor(0xfffcfcfc);
			textPaint.setTextAlign(textAlign);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(textSize);

			if (drawTextBackground) {
				textBounds = new Rect();
			}

			textBgPaint = new Paint();
			textBgPaint.setColor(lineColor);
			textBgPaint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Helper function to draw a crosshair line with an outer seamless outer
	 * line but smaller inner line with a different color.
	 */
	private void drawDoubleLine(Canvas c, float x1, float y1, float x2,
			float y2) {
		// The outer paint goes first and the inner on top, so a wider outer stroke shows as a rim
		// around the inner colour.
		c.drawLine(x1, y1, x2, y2, outerPaint);
		c.drawLine(x1, y1, x2, y2, innerPaint);
	}

	/**
	 * Get a point object with the current center based on the most recent call
	 * to draw().
	 * 
	 * @param reuse
	 *            an optional point to reuse
	 * @return a point with the coordinates of the center
	 */
	public Point getCenter(Point reuse) {
		if (reuse == null) {
			reuse = new Point();
		}
		// Gives zero coordinates until the first draw has captured the view size.
		reuse.set(centerX, centerY);
		return reuse;
	}

	@Override
	protected void drawContent(Canvas c, MapView mapView, Matrix osm) {
		// width doubles as the first-draw flag. Once set it is not read again from the view, so a
		// later size change keeps the first centre.
		if (width == 0) {
			width = mapView.getWidth();
			height = mapView.getHeight();
			centerX = centerScreenX = width >> 1;
			centerY = centerScreenY = height >> 1;
			initialized = true;
		}

		// Coordinates appear only at or above the unique tile zoom level.
		if (showCoords && mapView.getZoomLevel() >= mapView.getUniqueTileZoomLevel()) {
			final String coords = coordFormatter.formatLatLon(
					mapView.getLatitude(), mapView.getLongitude());
			if (!drawTextBackground) {
				c.drawText(coords, centerScreenX, textY, textPaint);
			} else {
				// The background box runs from x 3 to the text width + 12, and from one text
				// height above textY to one below, each grown by 3 px. The text starts at x 6,
				// with its baseline half a text height below textY.
				textPaint.getTextBounds(coords, 0, coords.length(), textBounds);
				final int textHeightHalfY = textBounds.height() >> 1;

				c.drawRect(3f, textY - textBounds.height() - 3,
						textBounds.width() + 12, textY + textBounds.height() + 3,
						textBgPaint);
				c.drawText(coords, 6f, textY + textHeightHalfY, textPaint);
			}
		}

		// Arms fit inside half the smaller view side after the gap and innerRadius, capped at
		// maxLength. Example: 1080×1920 with gap 48 and innerRadius 126 gives 540 - 48 - 126 =
		// 366, below a maxLength of 720, so each arm is 366 px.
		final int armSpace = (Math.min(width, height) >> 1) - gap - innerRadius;
		final int len = Math.min(maxLength, armSpace);
		// links
		drawDoubleLine(c, centerScreenX - gap, centerScreenY, centerScreenX - gap - len, centerScreenY);
		// rechts
		drawDoubleLine(c, centerScreenX + gap, centerScreenY, centerScreenX + gap + len, centerScreenY);
		// oben
		drawDoubleLine(c, centerScreenX, centerScreenY - gap, centerScreenX, centerScreenY - gap - len);
		// unten
		drawDoubleLine(c, centerScreenX, centerScreenY + gap, centerScreenX, centerScreenY + gap + len);
		// center
		c.drawPoint(centerScreenX, centerScreenY, outerPaint);
		// The centre dot uses the same outer-then-inner order as the arms.
		c.drawPoint(centerScreenX, centerScreenY, innerPaint);
	}

	/**
	 * True once the first draw has captured the view size.
	 */
	public boolean isInitialized() {
		return initialized;
	}
}
