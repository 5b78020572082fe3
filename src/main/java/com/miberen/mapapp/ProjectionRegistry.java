package com.miberen.mapapp;

import android.content.Context;

import java.util.HashMap;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import com.miberen.mapapp.util.AppLog;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Registry that is used for transforming coordinates.
 */
public class ProjectionRegistry {

	/**
	 * Created lazily by getInstance with no locking; every caller shares this one instance, its
	 * cache and its point fields.
	 */
	private static ProjectionRegistry instance = null;

	private static final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
	private static CRSFactory crsFactory = new CRSFactory();

	/**
	 * inPoint and outPoint are reused by every transform call, so calls must not overlap. Results
	 * are copied into the caller's array before returning.
	 */
	private ProjCoordinate inPoint = new ProjCoordinate();
	private ProjCoordinate outPoint = new ProjCoordinate();
	/**
	 * Keys are EPSG codes. A positive key holds the WGS84-to-code transform and the negated key
	 * the code-to-WGS84 one, e.g. 3006 and -3006.
	 */
	private final HashMap<Integer, CoordinateTransform> transformCache = new HashMap<>();

	/**
	 * Default constructor.
	 */
	protected ProjectionRegistry() {

	}

	/**
	 * Get the single instance.
	 *
	 * @return
	 */
	public static ProjectionRegistry getInstance() {
		if (instance == null) {
			instance = new ProjectionRegistry();
		}
		return instance;
	}

	/**
	 * helper method for extracting 'proj' parameter values like '+datum=' or '+units='
	 *
	 * @param pIn
	 * @param param
	 * @return
	 */
	private String extractParam(String pIn, String param) {
		if (pIn == null || param == null) {
			return null;
		}
		// Example: "+proj=merc +a=6378137" with "+proj=" gives "merc". A parameter at the end of
		// the string runs to its end. Null input or an absent parameter gives null.
		int idx = pIn.indexOf(param);
		if (idx == -1) {
			return null;
		}
		int pLen = param.length();
		int idxSpace = pIn.indexOf(' ', idx + pLen);
		return (idxSpace == -1) ? pIn.substring(idx + pLen, pIn.length()) : pIn.substring(idx + pLen, idxSpace);
	}

	/**
	 * create a transformation that is optionally put into the transform cache.
	 *
	 * @param pType      the cache key (the epsg code, negated for the inverse direction)
	 * @param pr
	 * @param putToCache
	 * @param toWgs84    if 'true' transform from 'pr' to WGS84, from WGS84 to 'pr' otherwise
	 * @return the transformation or null on failure
	 */
	private CoordinateTransform createTransform(int pType, String pr, boolean putToCache, boolean toWgs84

	) {
		try {
			CoordinateReferenceSystem wgs84crs = crsFactory.createFromParameters("WGS84",
					"+proj=longlat +ellps=WGS84 +datum=WGS84");
			CoordinateReferenceSystem thatCrs = parseCrs(pr);
			CoordinateTransform transform = null;
			if (toWgs84)
				transform = transformFactory.createTransform(thatCrs, wgs84crs);
			else
				transform = transformFactory.createTransform(wgs84crs, thatCrs);

			// The put follows the creation of both CRS objects and the transform, so a thrown
			// failure caches nothing and the next call tries again.
			if (putToCache)
				transformCache.put(pType, transform);

			return transform;
		} catch (Exception e) {
			// Any failure is logged and reported to the caller as null.
			AppLog.logException(e);
		}

		return null;
	}

	/**
	 * Get the (cached) transformation.
	 *
	 * @param pType      the epsg code
	 * @param toWgs84    if 'true' a transformation from given 'pType' to WGS84 is returned, from WGS84 to 'pType' otherwise
	 * @return
	 */
	private CoordinateTransform getTransform(int pType, boolean toWgs84) {

		// the inverse direction is cached under the negated code
		if (toWgs84)
			pType = -pType;

		if (transformCache.containsKey(Integer.valueOf(pType))) {
			return transformCache.get(Integer.valueOf(pType));
		}
		// pType was negated above when toWgs84 is set, so it is flipped back for the
		// lookup; the negated value stays the cache key.
		String pr = getProjString(toWgs84 ? -pType : pType);
		return createTransform(pType, pr, true, toWgs84);
	}

	/**
	 * Parse a given CRS name or proj string.
	 *
	 * @param s
	 * @return
	 */
	private CoordinateReferenceSystem parseCrs(String s) {
		CoordinateReferenceSystem crs = null;
		// Text with neither '+' nor '=' goes to the one-argument overload as a CRS name. Anything
		// else is passed as a proj string named "Anon". s must not be null.
		if (s.indexOf("+") < 0 && s.indexOf("=") < 0) {
			crs = crsFactory.createFromName(s);
		} else {
			crs = crsFactory.createFromParameters("Anon", s);
		}

		return crs;
	}

	/**
	 * get the long name for the datum id
	 *
	 * @param pType the datum id taken from {@link #parseDatum(String)}
	 * @return
	 */
	private String datumName(int pType) {
		String out = null;
		// Only the ids 27, 83 and 84 that parseDatum produces have names; any other value yields
		// null.
		switch (pType) {
			case 27:
				out = "NAD27";
				break;
			case 83:
				out = "NAD83";
				break;
			case 84:
				out = "WGS84";
				break;
		}
		return out;
	}

	/**
	 * Helper method for quick check of the epsg codes that are transformed by the native proj call.
	 *
	 * @param pType
	 * @return
	 */
	private boolean isNationalGrid(int pType) {
		// These two codes never reach the cached transform path; transformPoint hands them to
		// callNativeProj.
		return pType == 27700 || pType == 4267;
	}

	/**
	 * Get the epsg code as string, or null if it is not supported.
	 *
	 * @param epsgCode
	 * @return
	 */
	String epsgCode(int epsgCode) {
		// Codes that have a proj string but no case here, such as 4647 and 100000, give null.
		String out = null;
		switch (epsgCode) {
			case 2193:
				out = "2193";
				break;
			case 2263:
				out = "2263";
				break;
			case 3006:
				out = "3006";
				break;
			case 3347:
				out = "3347";
				break;
			case 3348:
				out = "3348";
				break;
			case 3857:
				out = "3857";
				break;
			case 4326:
				out = "4326";
				break;
			case 4267:
				out = "4267";
				break;
			case 4269:
				out = "4269";
				break;
			case 27700:
				out = Integer.toString(27700);
				break;
			case 4283:
				out = Integer.toString(4283);
				break;
			case 32118:
				out = "32118";
				break;
		}
		return out;
	}

	/**
	 * Get the label for a given epsg code.
	 *
	 * @param ctx
	 * @param pType
	 * @return
	 */
	String epsgLabel(Context ctx, int pType) {

		String out = null;
		switch (pType) {
			case 100000:
				out = ctx.getString(TilemapViewResources.StringIds.pt_us_cconic);
				break;
			case 4326:
				out = ctx.getString(TilemapViewResources.StringIds.pt_epsg4326);
				break;
			case 4267:
				out = "EPSG:4267";
				break;
			case 3857:
				out = "3857";
				break;
			case 32118:
				out = ctx.getString(TilemapViewResources.StringIds.pt_epsg32118);
				break;
			case 27700:
				out = "OS National Grid Reference";
				break;
			case 2193:
				out = ctx.getString(TilemapViewResources.StringIds.pt_epsg2193);
				break;
			case 2263:
				out = ctx.getString(TilemapViewResources.StringIds.pt_epsg2263);
				break;
			case 3006:
				out = ctx.getString(TilemapViewResources.StringIds.pt_epsg3006);
				break;
			case 4283:
				out = "EPSG:4283";
				break;
			case 4269:
				out = "EPSG:4269";
				break;
			case 3347:
				out = ctx.getString(TilemapViewResources.StringIds.pt_epsg3347);
				break;
			case 3348:
				out = ctx.getString(TilemapViewResources.StringIds.pt_epsg3348);
				break;
			// Unlisted codes get the "unknown" resource string, so this method does not return
			// null.
			default:
				out = ctx.getString(TilemapViewResources.StringIds.unknown);
				break;
		}

		return out;
	}

	/**
	 * Get the value for the current 'proj=' parameter.
	 *
	 * @param pin
	 * @return
	 */
	String getProjName(String pin) {
		return extractParam(pin, "+proj=");
	}

	/**
	 * Convenience method to transform coordinates from WGS84 (epsg 4326) to the given epsg, using the cache.
	 *
	 * @param pType  target epsg
	 * @param lat    first input coordinate
	 * @param lon    second input coordinate
	 * @param result array receiving the two transformed coordinates
	 */
	public void transform(int pType, double lat, double lon, double[] result) {
		transformPoint(pType, lat, lon, result, false, true);
	}

	/**
	 * Transform coordinates between WGS84 (epsg 4326) and the given epsg.
	 *
	 * @param pType  epsg code
	 * @param lat    first input coordinate
	 * @param lon    second input coordinate
	 * @param result array receiving the two transformed coordinates
	 * @param transformIn if <code>true</code> transform from 'pType' to WGS84, from WGS84 to 'pType' otherwise.
	 * @param useCache if <code>true</code> the transformation is taken from (and put into) the cache.
	 */
	public void transformPoint(int pType, double lat, double lon, double[] result,
							   boolean transformIn, boolean useCache) {
		// For these codes useCache is ignored.
		if (isNationalGrid(pType)) {
			String pin = transformIn ? getProjString(pType) : getProjString(4326);
			String pout = transformIn ? getProjString(4326) : getProjString(pType);
			callNativeProj(pin, pout, lat, lon, result);
			return;
		}

		CoordinateTransform transform = null;
		if (useCache)
			transform = getTransform(pType, transformIn);
		else
			transform = createTransform(pType, getProjString(pType), false, transformIn);

		// lat goes in first and lon second; result keeps the same order.
		inPoint.x = lat;
		inPoint.y = lon;
		transform.transform(inPoint, outPoint);

		result[0] = outPoint.x;
		result[1] = outPoint.y;
	}

	/**
	 * Transform coordinates between WGS84 and the given CRS.
	 *
	 * @param pr     CRS name or proj string
	 * @param lat    first input coordinate
	 * @param lon    second input coordinate
	 * @param result array receiving the two transformed coordinates
	 * @param toWgs84 if <code>true</code> transform from 'pr' to WGS84, from WGS84 to 'pr' otherwise
	 */
	public void transformDatum(String pr, double lat, double lon,
							   double[] result, boolean toWgs84) {
		// A new transform is built on every call; transformCache is neither read nor filled here.
		CoordinateReferenceSystem wgs84crs = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84");
		CoordinateReferenceSystem thatCrs = parseCrs(pr);

		CoordinateTransform transform = null;
		if (toWgs84)
			transform = transformFactory.createTransform(thatCrs, wgs84crs);
		else
			transform = transformFactory.createTransform(wgs84crs, thatCrs);

		inPoint.x = lat;
		inPoint.y = lon;
		transform.transform(inPoint, outPoint);

		result[0] = outPoint.x;
		result[1] = outPoint.y;
	}

	/**
	 * Transformation for the national grids, built on each call from the two proj strings.
	 *
	 * @param pin
	 * @param pout
	 * @param lat
	 * @param lon
	 * @param result
	 */
	protected void callNativeProj(String pin, String pout, double lat, double lon, double[] result) {
		CoordinateTransform transform = transformFactory.createTransform(parseCrs(pin), parseCrs(pout));
		inPoint.x = lat;
		inPoint.y = lon;
		transform.transform(inPoint, outPoint);
		result[0] = outPoint.x;
		result[1] = outPoint.y;
	}


	/**
	 * get the default unit value for given epsg code
	 *
	 * @param epsgCode
	 * @return the '+units=' value or null
	 */
	String getUnits(int epsgCode) {
		return parseUnits(getProjString(epsgCode));
	}

	/**
	 * parse the default unit value from given proj string
	 *
	 * @param pIn
	 * @return the '+units=' value or null
	 */
	String parseUnits(String pIn) {
		return extractParam(pIn, "+units=");
	}

	/**
	 * get the datum id from given proj string
	 *
	 * @param pIn
	 * @return <code>0</code> if not found, one of (27, 83 or 84) otherwise
	 */
	int parseDatum(String pIn) {
		String DATUM = "+datum=";
		int datumId = 0;
		// pIn must not be null; getDatumId checks that before calling. Example: "+proj=longlat
		// +datum=NAD27 +no_defs" yields "NAD27" and so 27; "+datum=OSGB36" yields 0.
		int idx = pIn.indexOf(DATUM);
		if (idx != -1) {
			String datum = null;
			int idxSpace = pIn.indexOf(' ', idx + 1);
			if (idxSpace == -1) {
				datum = pIn.substring(idx + DATUM.length(), pIn.length());
			} else {
				datum = pIn.substring(idx + DATUM.length(), idxSpace);
			}
			if (datum != null) {
				datum = datum.trim();
				if ("wgs84".equalsIgnoreCase(datum)) {
					datumId = 84;
				} else if ("nad27".equalsIgnoreCase(datum)) {
					datumId = 27;
				} else if ("nad83".equalsIgnoreCase(datum)) {
					datumId = 83;
				}
			}
		}

		return datumId;
	}

	/**
	 * Check if the epsg code is a longlat/latlon type.
	 *
	 * @param pType
	 * @return
	 */
	boolean isLongLat(int pType) {
		String proj = getProjString(pType);
		// Codes without a proj string throw instead of returning false. Codes 4326, 4283, 4269 and
		// 4267 give true.
		if (proj == null) {
			throw new IllegalArgumentException("illegal pType!");
		}
		proj = getProjName(proj.trim());
		return ("longlat".equalsIgnoreCase(proj)
				|| "latlon".equalsIgnoreCase(proj));
	}

	/**
	 * get the datum id, if set for given epsg code.
	 *
	 * @param epsgCode
	 * @return
	 */
	int getDatumId(int epsgCode) {
		String proj = getProjString(epsgCode);
		if (proj == null)
			return 0;

		return parseDatum(proj);
	}

	/**
	 * get the datum title, if set for given epsg code.
	 *
	 * @param epsgCode
	 * @return
	 */
	String getDatumName(int epsgCode) {
		// The code itself is tried as a datum id first, so 84 gives "WGS84" directly. 4267 misses
		// there and resolves through its "+datum=NAD27" to "NAD27".
		String name = datumName(epsgCode);
		if (name == null)
			name = datumName(getDatumId(epsgCode));

		return name;
	}

	/**
	 * Get the Proj.4 string for given EPSG code.
	 *
	 * @param epsgCode
	 * @return
	 */
	public String getProjString(int epsgCode) {
		String proj = null;
		// Unlisted codes give null; isLongLat turns that into an exception, getDatumId into 0.
		switch (epsgCode) {
			case 4326:
				proj = "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs";
				break;
			case 3857:
				proj = "+proj=merc +a=6378137 +b=6378137 +lat_ts=0.0 +lon_0=0.0 +x_0=0.0 +y_0=0 +k=1.0 +units=m +nadgrids=@null +wktext  +no_defs";
				break;
			case 3348:
				proj = "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +units=m +no_defs";
				break;
			case 27700:
				proj = "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717 +x_0=400000 +y_0=-100000 +datum=OSGB36 +units=m +no_defs";
				break;
			case 2193:
				proj = "+proj=tmerc +lat_0=0 +lon_0=173 +k=0.9996 +x_0=1600000 +y_0=10000000 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";
				break;
			case 2263:
				proj = "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000.0000000001 +y_0=0 +ellps=GRS80 +datum=NAD83 +to_meter=0.3048006096012192 +no_defs";
				break;
			case 3006:
				proj = "+proj=utm +zone=33 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";
				break;
			case 4283:
				proj = "+proj=longlat +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +no_defs";
				break;
			case 4647:
				proj = "+proj=tmerc +lat_0=0 +lon_0=9 +k=0.9996 +x_0=32500000 +y_0=0 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs";
				break;
			case 3347:
				proj = "+proj=lcc +lat_1=49 +lat_2=77 +lat_0=63.390675 +lon_0=-91.86666666666666 +x_0=6200000 +y_0=3000000 +ellps=GRS80 +datum=NAD83 +units=m +no_defs";
				break;
			case 4269:
				proj = "+proj=longlat +datum=NAD83 +no_defs";
				break;
			case 4267:
				proj = "+proj=longlat +datum=NAD27 +no_defs";
				break;
			case 32118:
				proj = "+proj=lcc +lat_1=41.03333333333333 +lat_2=40.66666666666666 +lat_0=40.16666666666666 +lon_0=-74 +x_0=300000 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs";
				break;
			case 100000:
				proj = "+proj=lcc +lat_1=20 +lat_2=60 +lat_0=40 +lon_0=-96 +x_0=0 +y_0=0 +ellps=GRS80 +datum=NAD83 +units=m +no_defs";
				break;
		}

		return proj;
	}

	/**
	 * prepare 4326 to 'epsgCode' transform
	 *
	 * @param epsgCode
	 */
	public void prepareTransform(int epsgCode) {
		// Fills the positive-key entry, the same one transform() and transformPoint(..., false,
		// true) read.
		getTransform(epsgCode, false);
	}


}
