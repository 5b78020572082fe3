/*
 * Converts between WGS84 latitude/longitude and UTM grid coordinates using proj4j, and also builds
 * grid strings and zone-band boxes. Forward calls go through checkRange, zoneFor and bandLetter to
 * pick the zone and band, then through projForLatitude and transformToUtm to project into that
 * zone and hemisphere. Reverse calls (toLatLon, parseUtm) take the hemisphere from the band letter
 * and go through transformFromUtm. Each direction keeps its last transform and proj string and
 * reuses them while the string stays the same. All calls write into the same scratch fields, so
 * each call overwrites the results of the one before.
 */
package com.miberen.mapapp.util;

import android.location.Location;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.LocationFix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Converts WGS84 coordinates to UTM grid coordinates and back.
 */
public class MgrsConverter2 extends AbstractLocationHandler<GridCoord> {

    /**
     * The latitude limits per zone band.
     */
    public static final double[] LATITUDE_LIMITS = new double[]{
            -80, -72, -64, -56, -48, -40,
            -32, -24, -16, -8, 0, 8, 16, 24,
            32, 40, 48, 56, 64, 72, 84
    };

    /**
     * The zone letters.
     */
    public static String[] BAND_LETTERS = new String[]{
            "C", "D", "E", "F", "G", "H",
            "J", "K", "L", "M", "N", "P",
            "Q", "R", "S", "T", "U", "V",
            "W", "X"
    };

    /**
     * Scratch objects shared by calls: formatCoordinates fills tmpCoord, and tmpLatLon receives
     * projected values or band limits, so read the results before the next call.
     */
    private final GridCoord tmpCoord = new GridCoord();
    private double[] tmpLatLon = new double[2];
    private BBox tmpBox = new BBox();

    private final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
    private CRSFactory crsFactory = new CRSFactory();
    /**
     * The geographic system used as the source for forward transforms and the target for reverse
     * ones; it is created once and paired with each UTM system.
     */
    private CoordinateReferenceSystem wgs84Crs = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees");
    /**
     * These systems and transforms are rebuilt only when the proj string differs from
     * lastToUtmProj or lastFromUtmProj.
     */
    private CoordinateReferenceSystem toUtmCrs;
    private CoordinateReferenceSystem fromUtmCrs;
    private CoordinateTransform toUtmTransform;
    private CoordinateTransform fromUtmTransform;

    private String lastToUtmProj;

    private String lastFromUtmProj;

    /**
     * Input and output points shared by both directions; each transform method writes srcPoint and
     * reads dstPoint before it returns.
     */
    private ProjCoordinate srcPoint = new ProjCoordinate();
    private ProjCoordinate dstPoint = new ProjCoordinate();

    /**
     * Returns the latitude band letter for the given latitude.
     *
     * @return The band letter.
     */
    String bandLetter(double latitude) {
        // Tests 8-degree bands from the south. Anything below -72 gives C and anything from 72 up
        // gives X, so X spans the 12 degrees up to 84. Example: 50.2 fails every test until
        // latitude < 56, giving U; exactly 0 gives N.
        return (latitude < -72) ? "C" :
                (latitude < -64) ? "D" :
                        (latitude < -56) ? "E" :
                                (latitude < -48) ? "F" :
                                        (latitude < -40) ? "G" :
                                                (latitude < -32) ? "H" :
                                                        (latitude < -24) ? "J" :
                                                                (latitude < -16) ? "K" :
                                                                        (latitude < -8) ? "L" :
                                                                                (latitude < 0) ? "M" :
                                                                                        (latitude < 8) ? "N" :
                                                                                                (latitude < 16) ? "P" :
                                                                                                        (latitude < 24) ? "Q" :
                                                                                                                (latitude < 32) ? "R" :
                                                                                                                        (latitude < 40) ? "S" :
                                                                                                                                (latitude < 48) ? "T" :
                                                                                                                                        (latitude < 56) ? "U" :
                                                                                                                                                (latitude < 64) ? "V" :
                                                                                                                                                        (latitude < 72) ? "W" :
                                                                                                                                                                "X";
    }

    @Override
    public String formatCoordinates(double latitude, double longitude){
        // toString pads the zone to two digits and rounds easting and northing to whole metres.
        convert(latitude, longitude, tmpCoord);
        return tmpCoord.toString();
    }

    private double zoneLongitude(int zone, String bandLetter) {
        // Gives the western edge of a zone: zone 1 starts at -180 and zone 32 at 6. Band V moves
        // zone 32 to 3 and band X moves it to 9; band X also moves zones 34 and 36 east by 3 and
        // zones 33, 35 and 37 west by 3.
        double longitude = (zone - 1) * 6 - 180;
        // Example: zone 32 starts at (31 * 6) - 180 = 6, so band V gives 3; in band X, zone 33
        // starts at 12 - 3 = 9.
        if ("V".equals(bandLetter)) {
            if (zone == 32) {
                longitude -= 3;
            }
        } else if ("X".equals(bandLetter)) {
            if (zone == 32 || zone == 34 || zone == 36) {
                longitude += 3;
            } else if (zone == 33 || zone == 35 || zone == 37) {
                longitude -= 3;
            }
        }
        return longitude;
    }

    /**
     * @param zoneNum   The zone number part of the grid coordinates.
     * @param latitude  The latitude value in decimal degrees; negative values select the southern hemisphere.
     * @return The proj4 string to use for transformations.
     */
    private String projForLatitude(int zoneNum, double latitude) {
        // Only the sign of the latitude picks the hemisphere, so the equator itself (0) projects
        // as north.
        return buildProjString(zoneNum, latitude < 0);
    }

    String buildProjString(int zoneNum, boolean south) {
        // Example: zone 32 south gives "+proj=utm +zone=32 +south +ellps=WGS84 +datum=WGS84
        // +units=m +no_defs"; the +south flag keeps northings positive below the equator.
        StringBuilder psb = new StringBuilder("+proj=utm");
        psb.append(" +zone=").append(Integer.toString(zoneNum)).append(" ");
        if (south) {
            psb.append("+south ");
        }
        psb.append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs");
        return psb.toString();
    }

    private static Pattern pattern;

    /**
     * Compiled on first use and kept in the static field. The zone is one or two digits and the
     * band one letter A to X. Easting and northing are each up to 16 digits, dots or commas.
     * Spaces between the parts are optional.
     */
    static Pattern getPattern() {
        if (pattern == null)
            pattern = Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})");

        return pattern;
    }

    @Override
    public String getNameForLocation(Location loc) {
        return formatCoordinates(loc.getLatitude(), loc.getLongitude());
    }

    private void fillBox(int zoneNum, String bandLetter, BBox bbox) {
        if (bbox == null)
            bbox = new BBox();

        // tmpLatLon receives the band's southern limit at [0] and its northern limit at [1].
        bandBounds(bandLetter, tmpLatLon);
        // The box runs from this zone's western edge to the next zone's western edge. Example:
        // zone 32 band U gives 6 to 12 and latitudes 48 to 56; zone 32 band V gives 3 to 12.
        double lon1 = zoneLongitude(zoneNum, bandLetter);
        double lon2 = zoneLongitude(zoneNum + 1, bandLetter);

        // Arguments in order: northern limit, eastern edge, southern limit, western edge.
        bbox.set(tmpLatLon[1], lon2, tmpLatLon[0], lon1);
    }

    public void toBox(double longitude, double latitude, BBox bbox) {
        // Unlike convert, this takes longitude first; zone and band follow the same rules, so the
        // box is the cell convert would report for the point.
        int zone = zoneFor(longitude, latitude);
        String band = bandLetter(latitude);
        fillBox(zone, band, bbox);
    }

    @Override
    public void convert(double latitude, double longitude, GridCoord out) {
        convertCoord(latitude, longitude, out, false);
    }

    /**
     * With keepGiven, the zone and band already in out are kept, and the point is projected into
     * that zone even when it lies outside it; otherwise both are computed from the position.
     */
    public void convertCoord(double latitude, double longitude, GridCoord out, boolean keepGiven) {
        if (out == null)
            out = new GridCoord();

        // Throws IllegalArgumentException before any projection if the latitude is outside -80..84
        // or the longitude outside -180..180.
        checkRange(latitude, longitude);

        int zoneNum = (keepGiven) ? out.zone : zoneFor(longitude, latitude);
        String bLetter = (keepGiven) ? out.band : bandLetter(latitude);

        // The hemisphere comes from the latitude sign, not from bLetter, even when keepGiven
        // supplies the band.
        String projZone = projForLatitude(zoneNum, latitude);
        // tmpLatLon receives easting at [0] and northing at [1].
        transformToUtm(projZone, longitude, latitude, tmpLatLon);

        out.set(zoneNum, bLetter, tmpLatLon[0], tmpLatLon[1]);
    }

    @Override
    public void convert(Location loc, GridCoord out) {
        convert(loc.getLatitude(), loc.getLongitude(), out);
    }

    @Override
    public void convert(LocationFix loc, GridCoord out) {
        convert(loc.getLatitude(), loc.getLongitude(), out);
    }

    public void convertModel(LocationFix loc, GridCoord out, boolean keepGiven) {
        convertCoord(loc.getLatitude(), loc.getLongitude(), out, keepGiven);
    }

    public void toLatLon(GridCoord utm, double[] out) {
        if (out == null)
            out = new double[2];

        // Bands A and C to M select the southern projection; every other letter is treated as
        // north.
        boolean south = hemisphere(utm.band).equals("S");
        String utmProjStr = buildProjString(utm.zone, south);

        // Writes latitude into out[0] and longitude into out[1].
        transformFromUtm(utmProjStr, utm.easting, utm.northing, out);
    }

    private CoordinateReferenceSystem crsFor(String projString) {
        // Strings containing '+' or '=' are parsed as proj4 parameters; anything else is looked up
        // by name through the factory.
        if (projString.indexOf("+") > -1 || projString.indexOf("=") > -1)
            return crsFactory.createFromParameters("Anon", projString);

        return crsFactory.createFromName(projString);
    }

    /**
     * Projects WGS84 coordinates (x first, then y) into the projection described by the given proj4 string.
     */
    void transformToUtm(String projString, double longitude, double latitude, double[] out) {
        // Building the system and transform is the costly step, so it runs only when the zone or
        // hemisphere string changes; alternating between two zones rebuilds it on every call.
        if (lastToUtmProj == null || (!lastToUtmProj.equals(projString))) {
            toUtmCrs = crsFor(projString);
            toUtmTransform = transformFactory.createTransform(wgs84Crs, toUtmCrs);
            lastToUtmProj = projString;
        }

        // proj4j takes x as longitude and y as latitude, the reverse of the latitude-first order
        // this class's callers use.
        srcPoint.x = longitude;
        srcPoint.y = latitude;
        toUtmTransform.transform(srcPoint, dstPoint);
        out[0] = dstPoint.x;
        out[1] = dstPoint.y;
    }

    /**
     * Parses a UTM string and writes the WGS84 coordinates into the given array.
     *
     * @param utmString
     * @param out
     */
    public void parseUtm(String utmString, double[] out) {
        if (out == null)
            out = new double[2];

        Matcher m = getPattern().matcher(utmString);

        // matches() requires the whole string to fit the pattern; otherwise the exception message
        // names the input.
        if (m.matches() && m.groupCount() >= 4) {
            int zone = Integer.parseInt(m.group(1));
            String band = m.group(2);
            double easting = Double.parseDouble(m.group(3));
            double northing = Double.parseDouble(m.group(4));

            // Example: "32U 500000 5400000" gives zone 32, band U and the northern projection; out
            // receives latitude, then longitude.
            String utmProjStr = buildProjString(zone, hemisphere(band).equals("S"));
            transformFromUtm(utmProjStr, easting, northing, out);
        } else {
            throw new IllegalArgumentException("Wrong format: " + utmString);
        }
    }

    private String hemisphere(String bandLetter) {
        // Letters found in the southern list map to S and all others to N; N is the first band at
        // or above latitude 0.
        return "ACDEFGHJKLM".indexOf(bandLetter) > -1 ? "S" : "N";
    }

    @Override
    public boolean validate(String utmString) {
        // The inherited check runs first, and the pattern is tried only if it passes; a mismatch
        // sets errorCode to 2.
        if (super.validate(utmString)) {
            Matcher m = getPattern().matcher(utmString);
            if (!(m.matches() && m.groupCount() >= 4)) {
                // pattern did not match
                errorCode = 2;
                return false;
            }
            return true;
        }
        return false;
    }

    int zoneFor(double longitude, double latitude) {
        String bLetter = bandLetter(latitude);
        int zoneNum;
        // Bands V and X use widened zones: in V, longitudes above 3 up to 12 go to zone 32; in X,
        // the range from 0 to 42 is split among zones 31, 33, 35 and 37.
        if ("V".equals(bLetter)) {
            if (longitude > 3 && longitude <= 12) {
                return 32;
            }
        } else if ("X".equals(bLetter)) {
            if (longitude > 0 && longitude <= 9) {
                return 31;
            } else if (longitude > 9 && longitude <= 21) {
                return 33;
            } else if (longitude > 21 && longitude <= 33) {
                return 35;
            } else if (longitude > 31 && longitude <= 42) {
                return 37;
            }
        }

        double zn;
        // Example: longitude -75 gives (180 - 75) / 6 + 1 = 18.5, so zone 18; longitude 10 gives
        // 10 / 6 + 31 = 32.67, so zone 32. The cast truncates these positive values down.
        if (longitude < 0) {
            zn = (180D + longitude) / 6D + 1;
        } else {
            zn = longitude / 6D + 31;
        }
        zoneNum = (int) zn;
        // Only longitude 180 reaches 61 (180 / 6 + 31), which wraps to zone 1.
        if (zoneNum > 60) {
            zoneNum -= 60;
        }
        return zoneNum;
    }


    /**
     * WGS84 coordinates for the given UTM/MGRS
     *
     * @param projString proj4 string describing the UTM projection - zone and hemisphere.
     */
    void transformFromUtm(String projString, double easting, double northing, double[] out) {
        // Same caching as transformToUtm, except that the string is always parsed as parameters.
        if (lastFromUtmProj == null || (!lastFromUtmProj.equals(projString))) {

            fromUtmCrs = crsFactory.createFromParameters("utm2latlon", projString);
            fromUtmTransform = transformFactory.createTransform(fromUtmCrs, wgs84Crs);
            lastFromUtmProj = projString;
        }
        srcPoint.x = easting;
        srcPoint.y = northing;

        fromUtmTransform.transform(srcPoint, dstPoint);

        // Output is latitude at [0] and longitude at [1], the reverse of the order transformToUtm
        // writes.
        out[1] = dstPoint.x;
        out[0] = dstPoint.y;
    }

    /**
     * Get the WGS84 coords for the N-S limits of the zone band.
     *
     * @param bandLetter
     * @param out        a 2 elements array.
     */
    public void bandBounds(String bandLetter, double[] out) {
        if (out == null || out.length != 2)
            out = new double[2];

        // The letter is upper-cased before the linear search, so lowercase input is accepted; an
        // unknown letter throws.
        String bl = bandLetter.toUpperCase();
        int idx = -1;
        for (int i = 0, cnt_i = BAND_LETTERS.length; i < cnt_i; i++) {
            if (BAND_LETTERS[i].equals(bl)) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            throw new IllegalArgumentException("Illegal utmZone " + bl);
        }

        // LATITUDE_LIMITS has one more entry than BAND_LETTERS, so idx + 1 stays in range.
        // Example: M is index 9, giving -8 and 0; X is index 19, giving 72 and 84.
        out[0] = LATITUDE_LIMITS[idx];
        out[1] = LATITUDE_LIMITS[idx + 1];
    }

    void checkRange(double latitude, double longitude) {
        // Both ranges are inclusive, so 84, -180 and 180 pass; latitude 84 falls in band X.
        if ((latitude < -80 || latitude > 84) || (longitude < -180 || longitude > 180))
            throw new IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].");
    }
}
