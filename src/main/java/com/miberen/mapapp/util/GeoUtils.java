package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.LocationFix;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Helper methods for geo coordinates.
 */
public class GeoUtils {
	
	/**
	 * One shared instance serves every distance call in this class.
	 */
	private static final GeoMath distanceCalculator = new GeoMath();
	/**
	 * Locale.US symbols keep the decimal separator a dot on every device; up to nine fraction
	 * digits, no grouping.
	 */
	private final static DecimalFormat preciseFormat = new DecimalFormat("##.#########", new DecimalFormatSymbols(Locale.US));
	/**
	 * One fraction digit, e.g. 1234.56 formats as "1234.6".
	 */
	private static final DecimalFormat roundedFormat = new DecimalFormat("#####.#", new DecimalFormatSymbols(Locale.US));
	
	
	public static final double calcDistance(LocationFix begin, LocationFix end) {
		return GeoUtils.distanceCalculator.distanceBetween(begin, end);
	}
	
	public static final double distanceBetween(double latFrom, double lonFrom, double latTo, double lonTo) {
		return distanceCalculator.distanceMeters(latFrom, lonFrom, latTo, lonTo);
	}
	
	public static final double distanceBetweenPoints(LocationFix point1, LocationFix point2) {
		return GeoUtils.distanceBetween(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude());
	}
	
	/**
	 * Calculate the track length. Track is represented by an ArrayList of locations.
	 */
	public static final double trackLength(ArrayList<? extends LocationFix> points) {
		double retval = 0f;
		// Null or fewer than two points yields 0.
		if (null != points && points.size() >= 2) {
			LocationFix fix1 = points.get(0);
			
			int pntCount = points.size();
			for (int i = 1; i < pntCount; i++) {
				LocationFix fix2 = points.get(i);
				retval += GeoUtils.distanceBetween(fix1.getLatitude(), fix1.getLongitude(), fix2.getLatitude(), fix2.getLongitude());
				fix1 = fix2;
			}
		}
		
		return retval;
	}
	
	/**
	 * Calculate the remaining track length from a given point.
	 */
	public static final double remainingLength(ArrayList<AGeoPoint> points, int currentIdx) {
		// Returns 0 for null, fewer than two points, or currentIdx at or past the end; currentIdx
		// must not be negative.
		double retval = 0f;
		if (null != points && points.size() >= 2) {
			int len = points.size();
			if (currentIdx >= len) {
				return retval;
			}
			
			AGeoPoint last = points.get(currentIdx);
			for (int i = currentIdx+1; i < len; i++) {
				AGeoPoint next = points.get(i);
				retval += distanceCalculator.distanceBetween(last, next);
				last = next;
			}
		}
		return retval;
	}
	
	/**
	 * Normalize a bearing value into the range 0 .. 360.
	 */
	public static final float normalizeBearing(float value) {
		float corrected = value;
		// Exactly 360 is left as 360, so the result range is 0 .. 360 inclusive.
		if (corrected > 360f) {
			corrected = corrected % 360f;
		}
		else if (corrected < 0f) {
			// Adds whole turns until positive, e.g. -30 becomes 330 and -400 becomes 320.
			corrected += (float) (((int) -corrected / 360 + 1) * 360);
		}
		return corrected;
	}
	
	/**
	 * Calculate point at given fraction of line segment.
	 */
	public static final void projectPoint(double lat1, double lon1, double lat2, double lon2, double fraction, AGeoPoint result) {
		// Plain linear interpolation in degree space, not along a great circle: fraction 0 gives
		// the first point, 1 the second, 0.5 the midpoint.
		double dist = Math.sqrt(Math.pow(lat1 - lat2, 2) + Math.pow(lon1 - lon2, 2));
		double theta = Math.atan2(lon2 - lon1, lat2-lat1);
		double lat = lat1 + dist * fraction*Math.cos(theta);
		double lon = lon1 + dist * fraction*Math.sin(theta);
		result.setLocation(lat, lon);
	}
	
	/**
	 * Calculate point at a given distance alongside a track. Track is a list of locations, with 
	 * total track length given. Distance to travel along the track is given.
	 * 
	 * @param points The points that are describing the partial line segments of the track.
	 * @param overallLength The overall track length.
	 * @param trackDistance The distance to travel alongside the track.
	 */
	public static void pointAlongTrack(ArrayList<? extends LocationFix> points, double overallLength, double trackDistance, AGeoPoint result) {
		if (null == points || points.size() == 0) {
			throw new IllegalArgumentException();
		}
		// Distance 0 returns the first point.
		if (trackDistance == 0) {
			if (points.size()>0) {
				LocationFix f1 = points.get(0);
				result.copyFrom(f1);
			}
			return;
		}
		// overallLength is not recomputed; any distance at or beyond it returns the last point.
		if (trackDistance >= overallLength) {
			LocationFix last = points.get(points.size()-1);
			result.copyFrom(last);
			return;
		}
		final int count = points.size();
		double dist = 0d;
		double length = 0d;
		int i;
		// After the loop, i is the end index of the segment where the accumulated length first
		// reaches trackDistance.
		for (i = 1; i < count; i++) {
			LocationFix f1 = points.get(i-1);
			LocationFix f2 = points.get(i);
			
			dist = distanceBetweenPoints(f1, f2);
			length += dist;
			if (length >= trackDistance) {
				break;
			}
		}
		// If the loop ran out without reaching trackDistance, the last segment is used.
		int idx = (i > count-1) ? count -1 : i;
		double prevSegmentsLength = length - dist;
		
		double remaining = trackDistance - prevSegmentsLength;
		// Position inside the segment, e.g. segments 100 and 200 with trackDistance 250 give
		// remaining 150 and fraction 0.75.
		double fraction = remaining / dist;
		
		LocationFix f1 = points.get(idx-1);
		LocationFix f2 = points.get(idx);
		projectPoint(f1.getLatitude(), f1.getLongitude(), f2.getLatitude(), f2.getLongitude(), fraction, result);
	}
	
	/**
	 * Test if the given line segments do cross. When segments do cross the given <code>result</code> point
	 * is filled with the intersection lon/lat values. 
	 */
	public static boolean segmentIntersection(LocationFix p1, LocationFix p2, LocationFix p3, LocationFix p4, boolean allowExtended, AGeoPoint result) {
		// Cross product of the two direction vectors; zero means parallel, collinear or
		// zero-length segments, which all return false.
		double det = (p4.getLatitude() - p3.getLatitude()) * (p2.getLongitude() - p1.getLongitude()) - (p4.getLongitude() - p3.getLongitude()) * (p2.getLatitude() - p1.getLatitude());
		if( det==0 ) {
			return false;
		}
		else {
			// a is the parameter along p1-p2 and b along p3-p4; both within 0 .. 1 means the
			// crossing lies on both segments.
			double a = ((p4.getLongitude() - p3.getLongitude()) * (p1.getLatitude() - p3.getLatitude()) - (p4.getLatitude() - p3.getLatitude()) * (p1.getLongitude() - p3.getLongitude())) / det;
			double b = ((p2.getLongitude() - p1.getLongitude()) * (p1.getLatitude() - p3.getLatitude()) - (p2.getLatitude() - p1.getLatitude()) * (p1.getLongitude() - p3.getLongitude())) / det;

			// allowExtended accepts the crossing of the infinite lines through the segments.
			if (allowExtended || (a >= 0 && a <= 1 && b >= 0 && b <= 1)) {
				// intersection found

				double lon = p1.getLongitude() + a * (p2.getLongitude() - p1.getLongitude());
				double lat = p1.getLatitude() + a * (p2.getLatitude() - p1.getLatitude());

				result.setLocation(lat, lon);

				return true;
			}
		}
		return false;
	}
	
	/**
	 * Cohen-Sutherland outcode: 8 north, 4 south, 2 east, 1 west, 0 inside; a point on an edge
	 * counts as inside.
	 */
	public static final int computeOutCode(double lon, double lat, BBox box)
	{
		int outcode = 0;
		if(lat > box.getNorth()) {
			outcode |= 8;//top; 
		}
		else if(lat < box.getSouth()){
			outcode |= 4; //bottom;
		}
		
		if(lon > box.getEast()) {
			outcode|= 2; //right
		}
		else if(lon < box.getWest()){
			outcode |= 1; //left;
		}
		return outcode;
	}
	
	public static final int outCodeOf(AGeoPoint point, BBox box) {
		return computeOutCode(point.getLongitude(), point.getLatitude(), box);
	}
	
	/**
	 * Does clip a segment with a location area.
	 * 
	 * return: true if the line segment is at all visible in the clip-retangle, false if no part of it would be visible.
	 */
	public boolean clipSegment(AGeoPoint p1, AGeoPoint p2, BBox box){

		int outcode1 = computeOutCode(p1.getLongitude(), p1.getLatitude(),box);
		int outcode2 = computeOutCode(p2.getLongitude(), p2.getLatitude(),box);
		
		boolean accept = false;
		int count = 0;
		final double top = box.getNorth();
		final double bottom = box.getSouth();
		final double right = box.getEast();
		final double left = box.getWest();
		
		while (true) {
			if( (outcode1 | outcode2) == 0 ) { // Bitwise OR is 0. Trivially accept and get out of loop
				accept = true;
				break;
			} else if( (outcode1 & outcode2) != 0 ) { // Bitwise AND is not 0. Trivially reject and get out of loop
				break;
			} else {
				// Picks an endpoint lying outside the box.
				int outcodeOut = (outcode1 > 0) ? outcode1 : outcode2;
				
				double lon1 = p1.getLongitude();
				double lon2 = p2.getLongitude();
				double lat1 = p1.getLatitude();
				double lat2 = p2.getLatitude();
				
				// x is longitude and y latitude, matching the argument order of computeOutCode.
				double x, y;
				
				if( (outcodeOut & 8) > 0) {// point is above the clip rectangle
					x = lon1 + (lon2 - lon1) * (top - lat1) / (lat2 - lat1);
					y = top;
				}
				else if( (outcodeOut & 4) > 0) {// point is below the clip rectangle
					x = lon1 + (lon2 - lon1) * (bottom - lat1) / (lat2 - lat1);
					y = bottom;				
				}
				else if((outcodeOut & 2)  > 0) {// point is to the right of the clip rectangle
					y = lat1 + (lat2 - lat1) * (right - lon1) / (lon2 - lon1);
					x = right;
				}
				else {// point is to the left of the clip rectangle
				    y = lat1 + (lat2 - lat1) * (left - lon1) / (lon2 - lon1);
				    x = left;
				}
				
				// The clipped end gets the outcode of the boundary crossing point; later steps
				// still interpolate along the unchanged original endpoints.
				if(outcodeOut == outcode1) { // first point was clipped
					outcode1 = computeOutCode(x, y, box);
				}
				else { // second point was clipped
					outcode2 = computeOutCode(x, y, box);
				}
				
				count++;
				// Capped at three clipping steps; a segment still undecided by then counts as
				// visible.
				if (count >= 3) {
					accept = true;
					break;
				}
			}
		}
		return accept;
	}

	/**
	 * Return the meters per pixel at the given location and zoom level.
	 *
	 * @param latitude The geo latitude.
	 */
	public static double groundResolution(double latitude, int zoomLevel, float mapTileSize, long mapTileZoomLevel0AxisTiles) {
		// Cosine of latitude times equator circumference in meters, over the world width in
		// pixels; e.g. one tile of 256 px at zoom 0 on the equator gives about 156543 m per pixel,
		// halving with each zoom level.
		return Math.cos(GeoMath.DEG2RAD * latitude) * 40075016.686 / ((mapTileZoomLevel0AxisTiles << zoomLevel) * mapTileSize);
	}

	/**
	 * Find a best fitting zoom level.
	 *
	 * @param mapViewPx_width Width of the map view in pixels.
	 * @param mapViewPx_height Height of the map view in pixels.
	 */
	public static int findZoomLevel(BBox b, int mapViewPx_width, int mapViewPx_height,
									float mapTileSize, int maxZoomLevel, int mapZoomLevel0AxisTiles) {
		double wb = b.getMaxWidth();
		double hb = b.getMaxHeight();
		AGeoPoint center = new AGeoPoint();
		b.getCenter(center);
		double lat = center.getLatitude();

		// Tries from maxZoomLevel downward; the first level whose view covers the box in both
		// dimensions wins. Zoom 0 is never tried, so -1 means nothing fit.
		for (int zoomLevel = maxZoomLevel; zoomLevel > 0; zoomLevel--) {
			double metersPerPixel = groundResolution(lat, zoomLevel, mapTileSize, mapZoomLevel0AxisTiles);
			// wb and hb are compared with meters per pixel times pixels, so they must be in
			// meters.
			if (metersPerPixel * mapViewPx_width > wb && metersPerPixel * mapViewPx_height > hb) {
				return zoomLevel;
			}
		}
		return -1;
	}

	/**
	 * Normalize any longitude value into a legal range (-180 .. 180).
	 * See also {@link #clampLatitude(double)}.
	 */
	public static final double normalizeLongitude(double value) {
		return wrapToRange(value, -180f, 180f);
	}

	/**
	 * Return a latitude value that is wrapped into a legal range (-90 .. 90).
	 * See also {@link #normalizeLongitude(double)}.
	 */
	public static final double clampLatitude(double value) {
	    return wrapToRange(value, -90, 90);
	}

	/**
	 * Wraps rather than clamps: longitude 190 gives -170 and 540 gives -180; latitude 100 gives
	 * -80, not 90.
	 */
	public static final double wrapToRange(double value, double min, double max) {
		double newValue = value;
		double range = max - min;
		if (value < min) {
			int n = (int) ((Math.round(Math.abs(value)) + max) / range);
			newValue += range * n;
		} else if (value > max) {
			int n = (int) ((Math.round(Math.abs(value)) + max) / range);
			newValue -= range * n;
		}
		return newValue;
	}

	/**
	 * Calculating the elevation gain and loss.
	 * 
	 * @return A float-array with on index 0 the gain, on index 1 the loss (loss is positive).
	 */
	public static final float[] elevationGainLoss(ArrayList<? extends LocationFix> points) {
		float[] retval = null;
		// Null or fewer than two points returns null, not zeros.
		if (null != points && points.size() >= 2) {
			retval = new float[2]; // idx 0 for gain, idx 1 for loss

			// first point:
			float lastVal = points.get(0).getAltitude();
			
			// calculate
			int pntCount = points.size();
			for (int i = 1; i < pntCount; i++) {
				float curVal = points.get(i).getAltitude();
				float curDiff = curVal - lastVal;
				// Altitudes 100, 120, 110, 130 give gain 40 and loss 10.
				if (curDiff > 0) {
					// gain
					retval[0] = retval[0] + curDiff;
				}
				else if (curDiff < 0) {
					// loss
					retval[1] = retval[1] - curDiff;
				}
				lastVal = curVal;
			}
		}
		
		return retval;
	}

	/**
	 * Return a given degree value as float string withour further formatting.
	 */
	public static final String formatDegrees(double coord) {
		return preciseFormat.format(coord);
	}

	public static final String formatRounded(double coord) {
		return roundedFormat.format(coord);
	}

	public static final int normalizeDegrees(int value) {
		int corrected = value;
		if (corrected > 360) {
			corrected = corrected % 360;
		}
		else if (corrected < 0) {
			// Adds whole turns, e.g. -30 becomes 330; results stay within 0 .. 360 inclusive.
			corrected = (-corrected/360 + 1) * 360 + corrected;
		}
		return corrected;
	}

    public static final String formatMeters(double value) {
        return roundedFormat.format(value);
    }
}
