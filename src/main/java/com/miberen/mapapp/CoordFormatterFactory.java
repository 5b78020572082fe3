/*
 * Builds a CoordFormatter from two preference values: a format type and a coordinate reference
 * code. UTM, MGRS and NZTM formats ignore the reference code. The decimal, degree-minute and
 * degree-minute-second formats are used only when ProjectionRegistry reports the code as long/lat;
 * every other case gets ProjectedCoordFormatter. Subclasses of BaseCoordFormatter first call
 * projectCoords, which writes easting and northing into instance fields, and then read those
 * fields to build the text. Results therefore pass through per-instance state between the two
 * steps.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.MgrsConverter;
import com.miberen.mapapp.util.MgrsConverter2;
import com.miberen.mapapp.util.UnitFormatter;

import java.text.DecimalFormat;

/**
 * Creates a formatter that takes the coordinate format and the coordinate reference system into account.
 */
public class CoordFormatterFactory {

	/**
	 * Create a formatter that is setup from the application's default settings.
	 */
	public static CoordFormatter createFormatter(final Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Missing preferences fall back to decimal lat/lon on epsg:4326.
		String coordFormatType = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon");
		String epsgCode = prefs.getString("pref_def_coord_ref", "epsg:4326");
		return createFormatterByType(ctx, coordFormatType, epsgCode);
	}

	/**
	 * Create a formatter but don't operate against the (default) preferences but against the passed preferences.
	 */
	public static CoordFormatter createFormatterFromPrefs(final Context ctx, final SharedPreferences prefsToUse) {
		String coordFormatType = prefsToUse.getString("pref_def_coord_format", "pref_def_coords_latlon");
		String epsgCode = prefsToUse.getString("pref_def_coord_ref", "epsg:4326");
		return createFormatterByType(ctx, coordFormatType, epsgCode);
	}

	/**
	 * Creates a formatter instance which handles a certain <i>type</i> of coordinate output but respects the projection defined for that type.
	 * 
	 * @param formatType The coordinate format preference value. Unknown types, and the degree formats on a projected
	 * reference system, get the projected formatter.
	 * @param epsgString Coordinates are formatted with the passed <i>epsg-code</i> reference system.
	 */
	static CoordFormatter createFormatterByType(final Context ctx, final String formatType, final String epsgString) {
		
		// These three formats are checked first and do not use epsgString.
		if ("pref_def_coords_utm".equals(formatType)) {
			return new UtmCoordFormatter();
		} else if ("pref_def_coords_mgrs".equals(formatType)) {
			return new MgrsCoordFormatter();
		} else if ("pref_def_coords_nztm".equals(formatType)) {
			return new NztmCoordFormatter(ctx);
		} else {
			int epsgCode = AppHelper.parseEpsgCode(epsgString);
			// For example, "pref_def_coords_latlon.dm" with a code that is not long/lat falls
			// through to the projected formatter and shows easting/northing.
			boolean isLongLat = ProjectionRegistry.getInstance().isLongLat(epsgCode);
			if (isLongLat) {
				if ("pref_def_coords_latlon".equals(formatType)) {
					return new LatLonCoordFormatter(ctx, epsgString);
				} else if ("pref_def_coords_latlon.dm".equals(formatType)) {
					return new DmCoordFormatter(ctx, epsgString);
				} else if ("pref_def_coords_latlon.dms".equals(formatType)) {
					return new DmsCoordFormatter(ctx, epsgString);
				}
			}
			return new ProjectedCoordFormatter(ctx, epsgString);
		}
	}

	/**
	 * Formatter for projected coordinates, also used as the fallback.
	 */
	static class ProjectedCoordFormatter extends BaseCoordFormatter {

		/**
		 * Prints at most two fraction digits and no grouping. For example, 1234.567 becomes
		 * 1234.57, with the decimal separator taken from the default locale.
		 */
		private DecimalFormat decimalFormat = new DecimalFormat("##0.##");

		ProjectedCoordFormatter(final Context ctx, final int epsgCode) {
			super(ctx, epsgCode);

			// crsProvider is only set for projected codes, so for -1 and 4326 the name built by
			// BaseCoordFormatter ("WGS84") is kept. Otherwise a non-null label from the registry
			// replaces the composed name.
			String epsgLabel = crsProvider != null ? crsProvider.epsgLabel(ctx, epsgCode) : null;
			if (epsgLabel != null) {
				displayName = epsgLabel;
			}
		}
		
		ProjectedCoordFormatter(final Context ctx, final String epsgCode) {
			this(ctx, AppHelper.parseEpsgCode(epsgCode));
		}

		@Override
		public String formatLatLonWithSeparator(final double lat, final double lon, final String separator) {
			String res;
			try {
				projectCoords(lat, lon);
				res = new StringBuilder(decimalFormat.format(easting)).append(separator).append(decimalFormat.format(northing)).toString();
			} catch (Exception e) {
				// On any failure, the exception's message is shown in place of the coordinates.
				res = e.getLocalizedMessage();
			}
			return res;
		}

		public String getDisplayName(final Context ctx) {
			return displayName;
		}
	}

	/**
	 * For NZTM - must NOT be used from outside this package!
	 */
	private static class NztmCoordFormatter extends AbstractCoordinateFormatter {

		/**
		 * Two boxes whose longitude edges meet at 180 and -180, so a point is accepted on either
		 * side of that meridian.
		 */
		private final static BBox nztmBounds = new BBox(-8, 180, -53, 165);
		private final static BBox nztmBoundsWest = new BBox(-8, -156, -53, -180);

		private final ProjectionRegistry projector;
		private DecimalFormat decimalFormat = new DecimalFormat("##0.##");
		/**
		 * Reused on every call to receive the projected pair, with x in index 0 and y in index 1.
		 */
		private double[] nztmResult = new double[2];

		private NztmCoordFormatter(final Context ctx) {
			projector = AppHelper.getMapApp(ctx).getProviderRegistry(ctx);
		}

		private boolean inNztmBounds(final double lat, final double lon) {
			boolean inNZTM = nztmBounds.contains(lat, lon);
			if (!inNZTM) {
				inNZTM = nztmBoundsWest.contains(lat, lon);
			}
			return inNZTM;
		}

		@Override
		public String formatLatLonWithSeparator(final double lat, final double lon, final String separator) {
			String res;
			if (inNztmBounds(lat, lon)) {
				// Longitude is passed before latitude. The result is written into nztmResult, and
				// the easting-like first value is printed before the second.
				projector.transformPoint(2193, lon, lat, nztmResult, false, true);
				res = new StringBuilder(decimalFormat.format(nztmResult[0])).append(separator).append(decimalFormat.format(nztmResult[1])).toString();
			} else {
				res = "NZTM: Out of bounds";
			}
			return res;
		}

		public String getDisplayName(final Context ctx) {
			return "NZTM2000";
		}
	}

	/**
	 * For MGRS.
	 */
	static class MgrsCoordFormatter extends AbstractCoordinateFormatter {

		private MgrsConverter mgrsCvt = new MgrsConverter();

		@Override
		public String formatLatLon(double lat, double lon) {
			// This text stays when the converter throws IllegalArgumentException; any other
			// exception returns its message instead.
			String s = "MGRS: Out of range";

			try {
				s = mgrsCvt.formatCoordinates(lat, lon);
			} catch (IllegalArgumentException e) {
			} catch (Exception e) {
				s = e.getLocalizedMessage();
			}
			return s;
		}

		@Override
		public String formatLatLonWithSeparator(double lat, double lon, final String separator) {
			// The separator is ignored and the converter's own single string is returned.
			return formatLatLon(lat, lon);
		}

		public String getDisplayName(final Context ctx) {
			return "MGRS";
		}
	}

	/**
	 * For UTM - must NOT be used from outside this package!
	 */
	static class UtmCoordFormatter extends AbstractCoordinateFormatter {

		private final MgrsConverter2 mgrsCvt = new MgrsConverter2();

		@Override
		public String formatLatLon(double lat, double lon) {
			String s = "UTM: Out of bounds";

			try {
				s = mgrsCvt.formatCoordinates(lat, lon);
			} catch (IllegalArgumentException e) {
			} catch (Exception e) {
				s = e.getLocalizedMessage();
			}
			return s;
		}

		@Override
		public String formatLatLonWithSeparator(double lat, double lon, final String separator) {
			return formatLatLon(lat, lon);
		}

		public String getDisplayName(final Context ctx) {
			return "UTM";
		}
	}

	/**
	 * Use this formatter if degrees/minutes/seconds are wanted to display.
	 */
	static class DmsCoordFormatter extends BaseCoordFormatter {
		DmsCoordFormatter(final Context ctx, final String epsgCode) {
			super(ctx, epsgCode);
		}

		@Override
		public String formatLatLonWithSeparator(final double lat, final double lon, final String separator) {
			projectCoords(lat, lon);
			// northing carries the latitude and easting the longitude, so the latitude value is
			// passed first.
			return UnitFormatter.formatLatLonSteady(northing, easting, separator);
		}
	}

	/**
	 * Use this formatter if degrees/minutes are wanted to display.
	 */
	static class DmCoordFormatter extends BaseCoordFormatter {
		DmCoordFormatter(final Context ctx, final String epsgCode) {
			super(ctx, epsgCode);
		}

		@Override
		public String formatLatLonWithSeparator(double lat, double lon, final String separator) {
			projectCoords(lat, lon);
			return UnitFormatter.formatLatLonDegMin(northing, easting, separator);
		}
	}

	/**
	 * Use this formatter if decimal degrees are wanted.
	 */
	static class LatLonCoordFormatter extends BaseCoordFormatter {
		LatLonCoordFormatter(final Context ctx, final String epsgCode) {
			super(ctx, epsgCode);
		}

		@Override
		public String formatLatLonWithSeparator(final double lat, final double lon, final String separator) {
			projectCoords(lat, lon);
			return UnitFormatter.formatLatLonWithSeparator(appContext, northing, easting, separator);
		}
	}

	/**
	 * For making things simpler. This class is NOT supposed to be used for anything but this package!
	 */
	private abstract static class BaseCoordFormatter extends AbstractCoordinateFormatter {
		protected double northing;
		protected double easting;
		/**
		 * Reused by projectCoords on every call; the result is copied out into easting and
		 * northing right after the transform.
		 */
		double[] projectionBuffer = new double[2];
		final Context appContext;
		ProjectionRegistry crsProvider;
		String displayName;
		final int epsgCode;
		private final boolean isProjected;

		protected BaseCoordFormatter(final Context ctx, final String epsgCode) {
			this(ctx, AppHelper.parseEpsgCode(epsgCode));
		}

		BaseCoordFormatter(final Context ctx, final int epsg) {
			this.appContext = ctx.getApplicationContext();
			this.epsgCode = epsg;
			// Codes -1 and 4326 skip projection: projectCoords copies lon and lat through
			// unchanged, and the display name is "WGS84".
			this.isProjected = epsgCode != -1 && epsgCode != 4326;
			if (isProjected) {
				crsProvider = AppHelper.getMapApp(ctx).getProviderRegistry(ctx);
				projectionBuffer = new double[2];

				// Joins the parts the registry provides. Units U, datum D and code C give "U/D
				// (C)"; only C gives "C"; no parts give an empty name.
				StringBuilder sb = new StringBuilder();
				String part = crsProvider.getUnits(epsgCode);
				if (part != null) {
					sb.append(part);
				}
				part = crsProvider.getDatumName(epsgCode);
				if (part != null) {
					if (sb.length() > 0) {
						sb.append("/");
					}
					sb.append(part);
				}
				part = crsProvider.epsgCode(epsgCode);
				if (part != null) {
					boolean added = false;
					if (sb.length() > 0) {
						sb.append(" (");
						added = true;
					}
					sb.append(part);
					if (added) {
						sb.append(")");
					}
				}
				this.displayName = sb.toString();
			} else {
				this.displayName = "WGS84";
			}
		}

		public String getDisplayName(final Context ctx) {
			return displayName;
		}

		protected void projectCoords(final double lat, final double lon) {
			// transform takes longitude before latitude and fills the buffer with easting in index
			// 0 and northing in index 1. In the unprojected case, easting is the longitude and
			// northing the latitude.
			if (isProjected) {
				crsProvider.transform(epsgCode, lon, lat, projectionBuffer);
				easting = projectionBuffer[0];
				northing = projectionBuffer[1];
			} else {
				easting = lon;
				northing = lat;
			}
		}

	}

}
