/*
 * Renders a UTM grid through drawContent, which draws zone and band boundary lines each frame and
 * then, depending on zoom, zone-band labels or a dot grid for the cell under the map centre.
 * Screen spacing becomes a step in meters by projecting a rotated pixel segment around the view
 * centre to UTM and rounding the distance with niceStep. The divisibility of each coordinate by
 * powers of ten picks a dot's ring level. The dot pass caches the first visible point of each row
 * and column in pooled CachedGridPoint objects, and the label passes start from these. Converter,
 * buffers and caches are instance fields shared by every method, so each method overwrites state
 * the others read.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.GridCoord;
import com.miberen.mapapp.util.LabelRenderer;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Draws UTM zone and band lines, zone labels at zoom 4 and 5, and from zoom 6 a dot grid with
 * easting and northing labels.
 */
public class UtmGridOverlay extends GridRenderer {

	/**
	 * Remembers one drawn grid point in UTM, geographic and screen form, so the label passes can
	 * start from it after the dot loop has moved on.
	 */
	private static class CachedGridPoint {
		GridCoord utmPoint = new GridCoord();
		AGeoPoint geoPoint = new AGeoPoint();

		PointF screenPoint = new PointF();

		/**
		 * Fills this object's own instances rather than keeping references, because utmStart,
		 * coordBuffer and tempPointA are overwritten for the next grid point. Index 0 of
		 * latLonBuffer is the latitude, as in drawContent's use of coordBuffer.
		 */
		void update(final GridCoord utmGP, final double[] latLonBuffer, final PointF screenP) {
			utmPoint.copyFrom(utmGP);
			geoPoint.setLocation(latLonBuffer[0], latLonBuffer[1]);
			screenPoint.set(screenP);
		}
	}

	/**
	 * Prints label values as whole meters with no decimal part, e.g. 5300000.0 as 5300000.
	 */
	private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("0");

	private com.miberen.mapapp.util.MgrsConverter2 converter = new com.miberen.mapapp.util.MgrsConverter2();

	/**
	 * bandBounds writes a band's south latitude to index 0 and its north latitude to index 1.
	 * toLatLon writes latitude, then longitude.
	 */
	private double[] coordBuffer = new double[2];
	private int[] pixelBuffer = new int[2];

	private RectF labelBounds = new RectF();
	private Rect viewRect = new Rect();
	private RectF visibleRect = new RectF();
	private PointF labelPoint = new PointF();

	private AGeoPoint geoPoint = new AGeoPoint();

	/**
	 * Scratch state for the span helpers, which rotate a sample segment about the view centre by
	 * the map rotation.
	 */
	private Matrix rotationMatrix = new Matrix();
	private float[] rotatedStart = new float[2];
	private float[] rotatedEnd = new float[2];

	/**
	 * Latitudes where ordinary zone lines stop: the last and first entries of LATITUDE_LIMITS.
	 */
	private double northLimit = com.miberen.mapapp.util.MgrsConverter2.LATITUDE_LIMITS[com.miberen.mapapp.util.MgrsConverter2.LATITUDE_LIMITS.length - 1];
	private double southLimit = com.miberen.mapapp.util.MgrsConverter2.LATITUDE_LIMITS[0];

	/**
	 * utmStart is the general scratch coordinate. utmTmp keeps the map-centre coordinate from
	 * drawContent and seeds utmStart and utmEnd before each span conversion.
	 */
	private GridCoord utmStart = new GridCoord();
	private GridCoord utmEnd = new GridCoord();
	private GridCoord utmTmp = new GridCoord();

	/**
	 * Visible map bounds, the box converter.toBox returns for the centre, and their intersection,
	 * which limits the dot grid.
	 */
	private BBox viewBounds = new BBox();
	private BBox gridBounds = new BBox();
	private BBox paddedBounds = new BBox();

	private final com.miberen.mapapp.util.GeometryUtils zeroMarker = new com.miberen.mapapp.util.GeometryUtils();
	private final float edgePadding;
	private final float minX;
	private final float minY;

	/**
	 * Dot radii by ring level, largest first. drawDot indexes this array directly, so a level must
	 * be 0 to 3.
	 */
	private final float[] ringRadii;
	private final com.miberen.mapapp.util.TextLabel2 zoneLabel;
	private final com.miberen.mapapp.util.TextLabel2 bboxLabel;
	private final com.miberen.mapapp.util.TextLabel2 northingLabel;
	private final com.miberen.mapapp.util.TextLabel2 eastingLabel;
	private final com.miberen.mapapp.util.TextLabel titleLabel;
	private final Paint gridPaint;

	/**
	 * Target screen spacing of dots and of labels, turned into meters each frame by the span
	 * helpers.
	 */
	private final float cellSize;
	private final float labelSpacing;

	/**
	 * Tried in this order by niceStep; the first candidate above the target wins, so the order
	 * matters.
	 */
	private final double[] niceSteps = new double[]{1.0, 2.0, 5.0};

	/**
	 * drawContent resets this pool at the start of each dot pass, together with clearing the maps
	 * that hold the points obtained from it.
	 */
	private com.miberen.mapapp.util.ObjectPool<CachedGridPoint> pointPool = new com.miberen.mapapp.util.ObjectPool<>(new com.miberen.mapapp.util.ObjectPool.ObjectPoolFactory() {
		public CachedGridPoint createPoint() {
			return new CachedGridPoint();
		}

		@Override
		public Object create() {
			return createPoint();
		}
	});

	/**
	 * columnPoints maps a northing to the first drawn point of that row, the lowest easting
	 * because the inner loop ascends. rowPoints maps an easting to the first drawn point of that
	 * column, the lowest northing. zoneIndexCache memoizes scaledStepIndex per easting, since the
	 * value is the same for every row.
	 */
	private HashMap<Double, CachedGridPoint> columnPoints = new HashMap<>();
	private HashMap<Double, CachedGridPoint> rowPoints = new HashMap<>();
	private HashMap<Double, Integer> zoneIndexCache = new HashMap<>();

	/**
	 * Resolves all pixel sizes from dimension resources once. The base text size and label colours
	 * come from inherited fields.
	 */
	public UtmGridOverlay(Context ctx) {
		super(ctx);

		Resources res = ctx.getResources();

		this.edgePadding = res.getDimension(R.dimen.dip64);
		this.minX = res.getDimension(R.dimen.dip8);
		this.minY = res.getDimension(R.dimen.dip72);
		// minorStep is inherited and is used again in drawContent as the base offset of column
		// labels.
		this.minorStep = res.getDimension(R.dimen.dip6);
		this.ringRadii = new float[]{
				res.getDimension(R.dimen.dp4),
				res.getDimension(R.dimen.dip3),
				res.getDimension(R.dimen.dip2),
				res.getDimension(R.dimen.dip1)
		};

		this.zoneLabel = new com.miberen.mapapp.util.TextLabel2(ctx, this.textSize, this.eastingLabelFg, this.eastingLabelBg);
		this.bboxLabel = new com.miberen.mapapp.util.TextLabel2(ctx, res.getDimension(R.dimen.sp18), Color.WHITE, 0xcc33cc33, LabelRenderer.HorizontalAlign.LEFT, LabelRenderer.VerticalAlign.TOP);
		this.northingLabel = new com.miberen.mapapp.util.TextLabel2(ctx, this.textSize, eastingLabelFg, eastingLabelBg, LabelRenderer.HorizontalAlign.CENTER, LabelRenderer.VerticalAlign.BOTTOM);
		this.eastingLabel = new com.miberen.mapapp.util.TextLabel2(ctx, this.textSize, northingLabelFg, northingLabelBg, LabelRenderer.HorizontalAlign.LEFT, LabelRenderer.VerticalAlign.CENTER);

		final float lcPadding = res.getDimension(R.dimen.dp8);
		this.titleLabel = new com.miberen.mapapp.util.TextLabel(ctx, null, lcPadding, Color.BLACK, 0x33ffffff, Layout.Alignment.ALIGN_CENTER, LabelRenderer.HorizontalAlign.CENTER, LabelRenderer.VerticalAlign.TOP, res.getDimension(R.dimen.dp1));
		this.titleLabel.setAnchorOffset(res.getDimension(R.dimen.dip6));

		this.gridPaint = new Paint();
		this.gridPaint.setAntiAlias(true);
		this.gridPaint.setStyle(Paint.Style.FILL);
		this.gridPaint.setColor(0xcc000000);

		this.cellSize = res.getDimension(R.dimen.dip24);
		// Example: a cell size of 24 px and a padding of 8 px give max(24, 56) = 56 px between
		// labels.
		this.labelSpacing = Math.max(cellSize, lcPadding * 7f);
	}

	/**
	 * Return the horizontal screen distance for the specified pixel as UTM meters (horizontal),
	 * rounded to a nice step.
	 */
	private double horizontalSpanMeters(MapView mapView, float pixel) {
		// The sample segment is centred on visibleRect, so drawContent must set visibleRect and
		// utmTmp before calling.
		float offset = pixel / 2f;
		float cx = visibleRect.centerX();
		float cy = visibleRect.centerY();

		rotationMatrix.reset();
		// Turns the sample by the map rotation, so it measures along the rotated map axis rather
		// than the screen axis.
		rotationMatrix.postRotate(mapView.getRotation(), cx, cy);

		rotatedStart[0] = cx - offset;
		rotatedStart[1] = cy;
		rotationMatrix.mapPoints(rotatedStart);

		mapView.screenToGeo(rotatedStart[0], rotatedStart[1], geoPoint);
		// Both ends start from the centre coordinate in utmTmp before convertModel, so they are
		// converted from the same reference. The call overwrites utmStart, utmEnd and geoPoint, so
		// callers must not rely on those afterwards.
		utmStart.copyFrom(utmTmp);
		converter.convertModel(geoPoint, utmStart, true);

		rotatedEnd[0] = cx + offset;
		rotatedEnd[1] = cy;
		rotationMatrix.mapPoints(rotatedEnd);

		mapView.screenToGeo(rotatedEnd[0], rotatedEnd[1], geoPoint);
		utmEnd.copyFrom(utmTmp);
		converter.convertModel(geoPoint, utmEnd, true);

		// Example: ends 180 m apart in easting give niceStep(180) = 200.
		return niceStep(Math.abs(utmStart.easting - utmEnd.easting));
	}

	/**
	 * Return the vertical screen distance for the specified pixel as UTM meters (vertical),
	 * rounded to a nice step.
	 */
	private double verticalSpanMeters(MapView mapView, float pixel) {
		// Mirrors horizontalSpanMeters along the vertical axis and compares northings instead of
		// eastings.
		float offset = pixel / 2f;
		float cx = visibleRect.centerX();
		float cy = visibleRect.centerY();

		rotationMatrix.reset();
		rotationMatrix.postRotate(mapView.getRotation(), cx, cy);

		rotatedStart[0] = cx;
		rotatedStart[1] = cy - offset;
		rotationMatrix.mapPoints(rotatedStart);

		mapView.screenToGeo(rotatedStart[0], rotatedStart[1], geoPoint);
		utmStart.copyFrom(utmTmp);
		converter.convertModel(geoPoint, utmStart, true);

		rotatedEnd[0] = cx;
		rotatedEnd[1] = cy + offset;
		rotationMatrix.mapPoints(rotatedEnd);

		mapView.screenToGeo(rotatedEnd[0], rotatedEnd[1], geoPoint);
		utmEnd.copyFrom(utmTmp);
		converter.convertModel(geoPoint, utmEnd, true);

		return niceStep(Math.abs(utmStart.northing - utmEnd.northing));
	}

	/**
	 * Round to a nice round number
	 */
	private double niceStep(double target) {
		// exponent is the decade of target, floored at 0. A leading digit of 5 or more moves up
		// one decade, so that 1 × 10^exponent already exceeds target.
		int exponent = Math.max(0, com.miberen.mapapp.util.MathUtil.floorLog10(target));
		if (exponent == 0 && target >= 5.0 || target / Math.pow(10.0, exponent) >= 5.0)
			exponent++;

		// Returns the first of 1, 2 and 5 × 10^exponent strictly above target. 180 has decade 2
		// and gives 200. 730 has 7.3 ≥ 5, so it moves to decade 3 and gives 1000. 100 gives 200
		// because equality does not pass. Anything below 1 gives 1.
		for (double factor : niceSteps) {
			double candidate = factor * Math.pow(10.0, exponent);
			if (target / candidate < 1.0) {
				return candidate;
			}
		}

		assert false;
		return 1.0;
	}

	/**
	 * Counts three step tests (10, 5, 2) per decade between min and target, matching the counter
	 * in stepIndex. For example, target 5,432,100 and min 200 give 18 − 6 = 12.
	 */
	private int bandDelta(double target, double min) {
		return com.miberen.mapapp.util.MathUtil.floorLog10(target) * 3 - com.miberen.mapapp.util.MathUtil.floorLog10(min) * 3;
	}

	/**
	 * Exact remainder test, so only values that are exact multiples of 100,000 in double
	 * arithmetic qualify.
	 */
	private boolean isOnHundredKm(double value) {
		return (value % 100000) == 0;
	}

	/**
	 * For each decade from 10^exponent downward, tries divisors 10, 5 and 2 × 10^(decade−1) and
	 * counts the failures before one divides value evenly. With exponent 6, 5,300,000 fails
	 * 1,000,000, 500,000 and 200,000, then divides 100,000, giving 3. Returns -1 when no test
	 * passes, including when exponent is 0 or less.
	 */
	private int stepIndex(double value, int exponent) {
		double[] interval = {10d, 5d, 2d};
		int counter = 0;

		for (; exponent > 0; exponent--) {
			for (double i : interval) {
				if ((value % (i * Math.pow(10d, exponent - 1))) == 0d) {
					return counter;
				}
				counter++;
			}
		}
		return -1;
	}

	/**
	 * Scales the index by its share of delta to roughly 0 to 3, which drawDot uses as a ring
	 * level. Index 3 with delta 12 gives round(0.75) = 1, and index -1 gives round(-0.25) = 0.
	 */
	private int scaledStepIndex(double value, int exponent, int delta) {
		int index = stepIndex(value, exponent);
		return Math.round((float) index / delta * 3f);
	}

	/**
	 * Draws a background circle, then a foreground circle at two thirds of its radius, leaving a
	 * ring. Level 0 uses the largest radius with cat0 colours; other levels use ringRadii[level]
	 * with cat1 colours. Leaves gridPaint set to the foreground colour.
	 */
	private void drawDot(Canvas c, PointF pt, int level) {
		float r;
		int fg;
		int bg;
		switch (level) {
			case 0:
				r = this.ringRadii[0];
				fg = this.cat0Fg;
				bg = this.cat0Bg;
				break;
			default:
				r = this.ringRadii[level];
				fg = this.cat1Fg;
				bg = this.cat1Bg;
				break;
		}

		gridPaint.setColor(bg);
		c.drawCircle(pt.x, pt.y, r, gridPaint);
		gridPaint.setColor(fg);
		c.drawCircle(pt.x, pt.y, r * .66f, gridPaint);
	}

	/**
	 * Limits are the view bounds in degrees, and a line is drawn only when its coordinate lies
	 * strictly inside them. tempPointA and tempPointB receive the screen end points from
	 * intersectsScreen before drawGridLine uses them.
	 */
	private void drawGridLines(Canvas canvas, MapView mapView, double limitN, double limitS, double limitW, double limitE) {

		for (int zone = 1; zone <= 60; zone++) {
			// Zone west edges are 6° apart: zone 1 at -180°, zone 31 at 0°, zone 32 at 6°.
			double zoneX = zoneLongitude(zone);

			if (zoneX <= limitW || zoneX >= limitE)
				continue;

			// Lines of zones 1, 30 and 60 span ±85° instead of the LATITUDE_LIMITS range.
			if (zone == 30 || zone == 1 || zone == 60) {
				/*
				 * ZONES 1, 30 AND 60
				 */
				mapView.intersectsScreen(85d, zoneX, -85d, zoneX, tempPointA, tempPointB, true);
				drawGridLine(canvas, tempPointA, tempPointB, 0);
			} else if (zone < 32 || zone > 37) {
				/*
				 * ZONES OUTSIDE 32...37
				 */
				mapView.intersectsScreen(northLimit, zoneX, southLimit, zoneX, tempPointA, tempPointB, true);
				drawGridLine(canvas, tempPointA, tempPointB, 0);
			} else {
				/*
				 * ZONES 32...37
				 */
				converter.bandBounds("X", coordBuffer);
				double urLat = coordBuffer[1];
				double llLat = coordBuffer[0];
				if (zone == 32) {
					/*
					 * NORWAY EXCEPTION (BAND V)
					 */
					converter.bandBounds("V", coordBuffer);
					double urLat2 = coordBuffer[1];
					double llLat2 = coordBuffer[0];
					// south of band X -> north of band V
					mapView.intersectsScreen(llLat, zoneX, urLat2, zoneX, tempPointA, tempPointB, false);
					drawGridLine(canvas, tempPointA, tempPointB, 0);
					// south of band V -> southern limit
					mapView.intersectsScreen(llLat2, zoneX, southLimit, zoneX, tempPointA, tempPointB, false);
					drawGridLine(canvas, tempPointA, tempPointB, 0);
					// band V, 3 degrees west
					mapView.intersectsScreen(urLat2, zoneX - 3, llLat2, zoneX - 3, tempPointA, tempPointB, false);
					drawGridLine(canvas, tempPointA, tempPointB, 0);
					// band X, 3 degrees east
					mapView.intersectsScreen(urLat, zoneX + 3, llLat, zoneX + 3, tempPointA, tempPointB, false);
					drawGridLine(canvas, tempPointA, tempPointB, 0);
				} else {
					// Zones 33 to 37 end their own line at the south edge of band X; only zones 34
					// and 36 add the shifted line across band X.
					mapView.intersectsScreen(llLat, zoneX, southLimit, zoneX, tempPointA, tempPointB, false);
					drawGridLine(canvas, tempPointA, tempPointB, 0);

					if (zone == 34 || zone == 36) {
						mapView.intersectsScreen(urLat, zoneX + 3, llLat, zoneX + 3, tempPointA, tempPointB, false);
						drawGridLine(canvas, tempPointA, tempPointB, 0);
					}
				}
			}
		}

		// draw horizontal lines
		for (String bl : com.miberen.mapapp.util.MgrsConverter2.BAND_LETTERS) {
			// Each band's south edge becomes a full-width line from -180° to 180°.
			converter.bandBounds(bl, coordBuffer);
			double southY = coordBuffer[0];

			if (southY <= limitS || southY >= limitN)
				continue;

			// draw line
			mapView.intersectsScreen(southY, -180d, southY, 180d, tempPointA, tempPointB, true);
			drawGridLine(canvas, tempPointA, tempPointB, 0);
		}

		// The north edge of the last band letter is no band's south edge, so it is drawn
		// separately.
		converter.bandBounds(com.miberen.mapapp.util.MgrsConverter2.BAND_LETTERS[com.miberen.mapapp.util.MgrsConverter2.BAND_LETTERS.length - 1], coordBuffer);
		double northY = coordBuffer[1];
		if (northY <= limitS || northY >= limitN)
			return;

		// draw line
		mapView.intersectsScreen(northY, -180d, northY, 180d, tempPointA, tempPointB, true);
		drawGridLine(canvas, tempPointA, tempPointB, 0);
	}

	private double zoneLongitude(int zone) {
		// Example: zone 31 gives 30 × 6 − 180 = 0°.
		return ((zone - 1) * 6) - 180;
	}


	/**
	 * Labels each zone-band cell overlapping the view with text such as 33X, placed at the centre
	 * of the screen rectangle between the cell's north-west and south-east corners.
	 */
	private void drawZoneLabels(Canvas canvas, MapView mapView, double limitN, double limitS, double limitW, double limitE) {
		for (int zoneX = 1; zoneX <= 60; zoneX++) {
			double startLon = zoneLongitude(zoneX);
			double endLon = zoneLongitude(zoneX + 1);

			// Zone labels
			if (endLon <= limitW || startLon >= limitE) {
				continue;
			}
			for (String bl : com.miberen.mapapp.util.MgrsConverter2.BAND_LETTERS) {
				converter.bandBounds(bl, coordBuffer);
				double bandY = coordBuffer[1];
				double nextBandY = coordBuffer[0];
				// A band overlaps the view when its south edge is below limitN and its north edge
				// is above limitS.
				if (nextBandY < limitN && bandY > limitS) {
					double lon1;
					double lon2;
					// lon1 is the cell's east edge and lon2 its west edge. V and X edges follow
					// the same exceptions as drawGridLines: 31V spans 0° to 3°, 32V 3° to 12°, 33X
					// 9° to 21°.
					if ("V".equals(bl)) {
						// default
						lon1 = endLon;
						lon2 = startLon;

						if (zoneX == 31) {
							// zone 31 ends 3 degrees further west
							lon1 = endLon - 3;
						} else if (zoneX == 32) {
							// zone 32 starts 3 degrees further west
							lon2 = startLon - 3;
						}
					} else if ("X".equals(bl)) {
						// band X exceptions for zones 31...37
						if (zoneX == 31 || zoneX == 33 || zoneX == 35) // reach 3 degrees further east
						{
							lon1 = endLon + 3;
						} else if (zoneX == 32 || zoneX == 34 || zoneX == 36) {
							// Zones 32, 34 and 36 have no band X cell. break ends the band loop
							// for this zone, so any band after X in BAND_LETTERS also gets no
							// label.
							break;
						} else {
							lon1 = endLon; // default for normal zones
						}

						if (zoneX == 33 || zoneX == 35 || zoneX == 37) // start 3 degrees further west
						{
							lon2 = startLon - 3;
						} else {
							lon2 = startLon; // default for normal zones
						}
					} else {
						lon1 = endLon;
						lon2 = startLon;
					}

					mapView.geoToScreen(bandY, lon2, tempPointA, true);
					mapView.geoToScreen(nextBandY, lon1, labelPoint, true);

					// RectF.set does not sort its edges, but centerX and centerY average them, so
					// the centre is right whichever corner is left or top.
					labelBounds.set(tempPointA.x, tempPointA.y, labelPoint.x, labelPoint.y);

					zoneLabel.setText(new StringBuilder(Integer.toString(zoneX)).append(bl).toString());
					zoneLabel.draw(canvas, labelBounds.centerX(), labelBounds.centerY());

				}
			}
		}
	}

	@Override
	public String getTitle(Context ctx) {
		return ctx.getString(R.string.overlay_grid_utm);
	}

	/**
	 * Passes the size on to the zone and grid value labels; bboxLabel and titleLabel keep their
	 * own sizes.
	 */
	@Override
	public void setTextSize(float textSize) {
		super.setTextSize(textSize);
		this.zoneLabel.setTextSize(textSize);
		this.northingLabel.setTextSize(textSize);
		this.eastingLabel.setTextSize(textSize);
	}

	@Override
	public void drawContent(Canvas canvas, MapView mapView, Matrix currentMatrix) {
		// Latitude and longitude are read out at once, because geoPoint is later passed to the
		// corner getters and overwritten by the span helpers.
		mapView.getCenter(geoPoint);

		double lon = geoPoint.getLongitude();
		double lat = geoPoint.getLatitude();

		mapView.getViewBounds(viewBounds);
		double limitN = viewBounds.getNorth();
		double limitS = viewBounds.getSouth();
		double limitW = viewBounds.getWest();
		double limitE = viewBounds.getEast();
		final int zoomLevel = mapView.getZoomLevel();

		// Draw the grid lines
		drawGridLines(canvas, mapView, limitN, limitS, limitW, limitE);

		// Draw zone labels for zoom levels 4 and 5
		if (zoomLevel >= 4 && zoomLevel < 6) {
			drawZoneLabels(canvas, mapView, limitN, limitS, limitW, limitE);
		}

		// Grid bounds for the current point
		converter.toBox(lon, lat, gridBounds);

		// From zoom 6, the dot grid covers only the part of the view inside gridBounds.
		if (zoomLevel >= 6) {
			// Caches are cleared and the pool is reset before refilling, so the label passes never
			// look up points from the previous frame.
			columnPoints.clear();
			rowPoints.clear();
			pointPool.reset();
			zoneIndexCache.clear();

			float rotation = mapView.getRotation();

			mapView.getViewRect(viewRect);

			visibleRect.set(viewRect);

			try {
				// utmTmp keeps the centre coordinate. The span helpers copy it into utmStart and
				// utmEnd, so it must be set before they are called.
				converter.convert(geoPoint, utmStart);
				utmTmp.copyFrom(utmStart);

				paddedBounds.copyFrom(viewBounds);
				paddedBounds.intersectWith(gridBounds);

				// Compute UTM extremes by transforming each corner to UTM.
				converter.convertModel(paddedBounds.getNorthWest(geoPoint), utmStart, true);
				// Min and max are taken over all four corners because UTM grid lines are not
				// aligned with meridians and parallels, so any corner can hold an extreme.
				double minNorthing = utmStart.northing;
				double maxNorthing = utmStart.northing;
				double minEasting = utmStart.easting;
				double maxEasting = utmStart.easting;

				converter.convertModel(paddedBounds.getNorthEast(geoPoint), utmStart, true);
				minNorthing = Math.min(minNorthing, utmStart.northing);
				maxNorthing = Math.max(maxNorthing, utmStart.northing);
				minEasting = Math.min(minEasting, utmStart.easting);
				maxEasting = Math.max(maxEasting, utmStart.easting);

				converter.convertModel(paddedBounds.getSouthEast(geoPoint), utmStart, true);
				minNorthing = Math.min(minNorthing, utmStart.northing);
				maxNorthing = Math.max(maxNorthing, utmStart.northing);
				minEasting = Math.min(minEasting, utmStart.easting);
				maxEasting = Math.max(maxEasting, utmStart.easting);


				converter.convertModel(paddedBounds.getSouthWest(geoPoint), utmStart, true);
				minNorthing = Math.min(minNorthing, utmStart.northing);
				maxNorthing = Math.max(maxNorthing, utmStart.northing);
				minEasting = Math.min(minEasting, utmStart.easting);
				maxEasting = Math.max(maxEasting, utmStart.easting);

				// Grid steps in UTM meters

				double stepN = horizontalSpanMeters(mapView, cellSize);
				// stepN, from the horizontal span, is the easting spacing of the inner loop, and
				// stepE is the northing spacing. Both helpers overwrite utmStart and geoPoint,
				// which is why the extremes were copied to locals first.
				double stepE = verticalSpanMeters(mapView, cellSize);

				double northingStart = com.miberen.mapapp.util.MathUtil.floorToStep(minNorthing, stepE);
				double northingEnd = com.miberen.mapapp.util.MathUtil.ceilToStep(maxNorthing, stepE);

				double eastingStart = com.miberen.mapapp.util.MathUtil.floorToStep(minEasting, stepN);
				double eastingEnd = com.miberen.mapapp.util.MathUtil.ceilToStep(maxEasting, stepN);

				// These feed scaledStepIndex. For example, maxNorthing 5,432,100 gives exponent 6,
				// and with stepE 200, nSteps is 12.
				int nExp10 = com.miberen.mapapp.util.MathUtil.floorLog10(maxNorthing);
				int nSteps = bandDelta(maxNorthing, stepE);
				int eExp10 = com.miberen.mapapp.util.MathUtil.floorLog10(maxEasting);
				int eSteps = bandDelta(Math.max(eastingStart, eastingEnd), stepN);

				// Draw the grid dots and remember the first point of each row and column
				for (double northing = northingStart; northing < northingEnd; northing += stepE) {
					// The row level is computed once per northing; the column level is memoized
					// per easting in zoneIndexCache.
					int northingIndex = scaledStepIndex(northing, nExp10, nSteps);
					boolean northingHundred = isOnHundredKm(northing);

					for (double easting = eastingStart; easting < eastingEnd; easting += stepN) {

						// utmStart is overwritten for every grid point; its earlier contents are
						// not needed here.
						utmStart.northing = northing;
						utmStart.easting = easting;

						converter.toLatLon(utmStart, coordBuffer);

						// Points outside the grid box are skipped first, then points whose
						// projection falls outside the view rectangle.
						if (!paddedBounds.contains(coordBuffer[0], coordBuffer[1])) {
							continue;
						}

						mapView.geoToScreen(coordBuffer[0], coordBuffer[1], tempPointA, true);

						if (!visibleRect.contains(tempPointA.x, tempPointA.y)) {
							continue;
						}

						int vIndex;
						if (zoneIndexCache.containsKey(easting)) {
							vIndex = zoneIndexCache.get(easting);
						} else {
							vIndex = scaledStepIndex(easting, eExp10, eSteps);
							zoneIndexCache.put(easting, vIndex);
						}

						// Higher indices mean finer divisors, so the finer of row and column
						// decides the dot. For example, row level 0 and column level 2 give a
						// level-2 dot.
						int drawLevel = Math.max(northingIndex, vIndex);
						boolean eastingHundred = isOnHundredKm(easting);

						// A cross marks points where both coordinates are exact multiples of 100
						// km and the level is 0.
						if (northingHundred && eastingHundred && drawLevel == 0) {
							zeroMarker.drawCross(canvas, tempPointA, ringRadii[0], rotation, getPaint(0));
						} else {
							drawDot(canvas, tempPointA, drawLevel);
						}

						// Only the first drawn point of each row and column is cached, and only
						// cached points can carry labels.
						if (!columnPoints.containsKey(northing)) {
							CachedGridPoint cgp = pointPool.obtain();
							cgp.update(utmStart, coordBuffer, tempPointA);
							columnPoints.put(northing, cgp);
						}

						if (!rowPoints.containsKey(easting)) {
							CachedGridPoint cgp = pointPool.obtain();
							cgp.update(utmStart, coordBuffer, tempPointA);
							rowPoints.put(easting, cgp);
						}
					}
				}

				// Draw the row labels
				float minLabelY = Float.MAX_VALUE;
				// ralpha is |sin(2·rotation)|: 0 at 0°, 90° and 180°, and 1 at 45°. At 45° with
				// textSize 30, it adds 90 px to the label offset.
				final float ralpha = (float) Math.abs(Math.sin((Math.PI / 180) * (rotation * 2)));
				final float rxoffset = margin + textSize * 3 * ralpha;

				// Labels use the coarser labelSpacing step. A value is labelled only when it
				// equals, as a double, an easting key stored by the dot loop.
				double lStepE = horizontalSpanMeters(mapView, labelSpacing);
				double eS = com.miberen.mapapp.util.MathUtil.ceilToStep(minEasting, lStepE);
				double eE = com.miberen.mapapp.util.MathUtil.floorToStep(maxEasting, lStepE);
				for (double easting = eS; easting <= eE; easting += lStepE) {
					CachedGridPoint cgp = rowPoints.get(easting);
					if (cgp == null) {
						continue;
					}
					// Moves the cached point one northing step south. The label goes at the second
					// point that intersectsScreen returns for the segment from the cached point to
					// that southern point.
					cgp.utmPoint.northing -= Math.abs(stepE);

					// Convert the modified coordinates to a lat/lon and screen point
					converter.toLatLon(cgp.utmPoint, coordBuffer);
					mapView.intersectsScreen(cgp.geoPoint.getLatitude(), cgp.geoPoint.getLongitude(), coordBuffer[0], coordBuffer[1], tempPointA, tempPointB, true);

					northingLabel.setAnchorOffset(rxoffset);
					northingLabel.setText(INTEGER_FORMAT.format(easting));
					northingLabel.drawText(canvas, tempPointB.x, tempPointB.y, mapView.getRotation());

					minLabelY = Math.min(minLabelY, tempPointB.y);
				}

				// Draw the column labels
				final float coffset = minorStep + 3 * textSize * ralpha;

				// Column labels mirror the row labels: they show northing values, use a point
				// shifted one easting step west, and are offset by minorStep plus the rotation
				// term.
				double lStepN = verticalSpanMeters(mapView, labelSpacing);
				double nS = com.miberen.mapapp.util.MathUtil.ceilToStep(minNorthing, lStepN);
				double nE = com.miberen.mapapp.util.MathUtil.floorToStep(maxNorthing, lStepN);
				for (double northing = nS; northing <= nE; northing += lStepN) {
					CachedGridPoint cgp = columnPoints.get(northing);
					if (cgp == null) {
						continue;
					}

					cgp.utmPoint.easting -= Math.abs(stepN);

					converter.toLatLon(cgp.utmPoint, coordBuffer);
					mapView.intersectsScreen(cgp.geoPoint.getLatitude(), cgp.geoPoint.getLongitude(), coordBuffer[0], coordBuffer[1], tempPointA, tempPointB, true);

					eastingLabel.setAnchorOffset(coffset);
					eastingLabel.setText(INTEGER_FORMAT.format(northing));
					eastingLabel.drawText(canvas, tempPointB.x, tempPointB.y, mapView.getRotation());
				}

				// Zone label at the upper left corner of the bounds
				bboxLabel.setText(utmStart.getZoneBand());
				// The zone-band text comes from utmStart as the last span helper left it. The
				// label sits at the grid box's north-west corner, clamped into the view: x between
				// minX and width − edgePadding, y between minY and height − edgePadding (at most
				// 1016 for width 1080 and padding 64).
				mapView.geoToScreen(paddedBounds.getNorth(), paddedBounds.getWest(), tempPointA, true);
				tempPointA.x = Math.min(mapView.getWidth() - edgePadding, Math.max(minX, tempPointA.x));
				tempPointA.y = Math.min(mapView.getHeight() - edgePadding, Math.max(minY, tempPointA.y));
				bboxLabel.drawAtPoint(canvas, tempPointA);

				// Info labels on the right side
				final DecimalFormat fmt = new DecimalFormat("###.##");
				// Diagnostic lines are stacked down the right side, each 1.5 text heights below
				// the previous one.
				final float ix = mapView.getWidth() - 16;
				float iy = labelPaint.getTextSize() + edgePadding;
				canvas.drawText("minNorthing: " + fmt.format(minNorthing), ix, iy, labelPaint);
				iy += labelPaint.getTextSize() * 1.5;
				canvas.drawText("maxNorthing: " + fmt.format(maxNorthing), ix, iy, labelPaint);
				iy += labelPaint.getTextSize() * 1.5;
				canvas.drawText("minEasting: " + fmt.format(minEasting), ix, iy, labelPaint);
				iy += labelPaint.getTextSize() * 1.5;
				canvas.drawText("maxEasting: " + fmt.format(maxEasting), ix, iy, labelPaint);
				iy += labelPaint.getTextSize() * 1.5;
				canvas.drawText("map bbox: " + viewBounds.toString(), ix, iy, labelPaint);
			} catch (IllegalArgumentException ex) {
				// An IllegalArgumentException raised in the block ends the dot and label pass.
				// Whatever was already drawn stays, and "Out of range" is added at the view
				// centre.
				canvas.drawText("Out of range", mapView.getWidth() / 2f, mapView.getHeight() / 2f, labelPaint);
			}
		}
	}

}
