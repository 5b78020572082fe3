package com.miberen.mapapp.util;

import android.location.Location;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MGRS converter.
 */
public class MgrsConverter extends AbstractLocationHandler {
    /**
     * Compiled once by getPattern and shared by all instances.
     */
    private static Pattern mgrsPattern;

    private double minNorthing;
    private double northingOffset;
    private double eastingOffset;
    /**
     * Changed only by setDatumIfValid and read by setZoneParameters to choose the offsets.
     * setSeparator does not touch it.
     */
    private String datum = "WE"; // set default to WGS84
    private long maxColumn;
    private long minColumn;

    private DecimalFormat digitFormat = new DecimalFormat("00000");

    private MgrsConverter2 coordConverter = new MgrsConverter2();

    private double[] eastNorthBuffer = new double[2];

    private MgrsFormatter outputBuilder = new MgrsFormatter();

    private static final double[][] BAND_TABLE = {
      // band index, min northing, max latitude, min latitude, northing offset
       {           2,  1100000.0,          -72.0,            -80.5,  0.0 }, // C
       {           3,  2000000.0,          -64.0,            -72.0,  2000000.0 }, // D
       {           4,  2800000.0,          -56.0,            -64.0,  2000000.0 }, // E
       {           5,  3700000.0,          -48.0,            -56.0,  2000000.0 }, // F
       {           6,  4600000.0,          -40.0,            -48.0,  4000000.0 }, // G
       {           7,  5500000.0,          -32.0,            -40.0,  4000000.0 }, // H
       {           9,  6400000.0,          -24.0,            -32.0,  6000000.0 }, // J
       {          10,  7300000.0,          -16.0,            -24.0,  6000000.0 }, // K
       {          11,  8200000.0,           -8.0,            -16.0,  8000000.0 }, // L
       {          12,  9100000.0,            0.0,             -8.0,  8000000.0 }, // M
       {          13,        0.0,            8.0,             0.0,  0.0 }, // N
       {          15,   800000.0,           16.0,             8.0,  0.0 }, // P
       {          16,  1700000.0,           24.0,            16.0,  0.0 }, // Q
       {          17,  2600000.0,           32.0,            24.0,  2000000.0 }, // R
       {          18,  3500000.0,           40.0,            32.0,  2000000.0 }, // S
       {          19,  4400000.0,           48.0,            40.0,  4000000.0 }, // T
       {          20,  5300000.0,           56.0,            48.0,  4000000.0 }, // U
       {          21,  6200000.0,           64.0,            56.0,  6000000.0 }, // V
       {          22,  7000000.0,           72.0,            64.0,  6000000.0 }, // W
       {          23,  7900000.0,           84.5,            72.0,  6000000.0 }  // X
    };

    /**
     * Construct an MGRS converter to use the WGS84 datum
     */
    public MgrsConverter() {
        // The WGS84 flattening is about 1/298.26, which is inside the accepted inverse range of
        // 250..350.
        setDatumIfValid(6378137.0, (6378137.0 - 6356752.3) / 6378137.0, datum); // set default to WGS84
    }

    /**
     * Set the datum code for this conversion if the ellipsoid parameters are valid.
     *
     * @param semiAxis  Datum Semi-axis in meters
     * @param flattening Datum flattening
     * @param code      "WE" for WGS Ellipsoid
     *
     * @return 0L for valid datum, 16L for a bad semi axis, 32L for a bad flattening
     */
    private long setDatumIfValid(double semiAxis, double flattening, String code) {
        long Error_Code = 0L;
        double eps;

        if (semiAxis <= 0.0) {
            Error_Code = 16L; /* bad earth ellipsoid/semi axis */
        } else {
            if (flattening != 0.0) {

                /* the inverse flattening has to be in the range 250..350 */
                eps = 1.0 / flattening;
                if ((eps < 250.0) || (eps > 350.0)) {
                    Error_Code = 32L; /* bad earth ellipsoid/flattening */
                } else {
                    // The datum changes only on success; any error code keeps the previous one.
                    this.datum = code;
                }
            } else {
                Error_Code = 32L; /* bad earth ellipsoid/flattening */
            }
        }

        return Error_Code;
    }

    /**
     * Initialize the minimum northing and northing offset from a band index
     *
     * @param band Band letter index (2 to 23, without I and O)
     *
     * @return 0 for success, non-zero for failure
     */
    private long setBandLimits(int band) {
        long Error_Code = 0L;

        // Band is the alphabet index of the band letter, so 8 (I), 14 (O), values below 2 and
        // values above 23 return error 4.
        if ((band >= 2) && (band <= 7)) { // C..H

            this.minNorthing = BAND_TABLE[band - 2][1];
            this.northingOffset = BAND_TABLE[band - 2][4];
        } else if ((band >= 9) && (band <= 13)) { // J..N

            this.minNorthing = BAND_TABLE[band - 3][1];
            this.northingOffset = BAND_TABLE[band - 3][4];
        } else if ((band >= 15) && (band <= 23)) { // P..X

            // O has no row either, so P (15) maps to row 11.
            this.minNorthing = BAND_TABLE[band - 4][1];
            this.northingOffset = BAND_TABLE[band - 4][4];
        } else {
            Error_Code = 4L;
        }
        return Error_Code;
    }

    /**
     * Access the MGRS pattern or create it when its the first request.
     *
     * @return {@link Pattern}
     */
    private static Pattern getPattern() {
        if (mgrsPattern == null) {
            mgrsPattern = Pattern
              .compile("([0-9]{1,2}) *([A-X]{1}) *([A-Z]{1}) *([A-Z]{1}) *([0-9]{1,10})(?: *([0-9]{1,10}))?", Pattern.CASE_INSENSITIVE);
        }
        return mgrsPattern;
    }

    /**
     * Set the parameters for this particular zone
     *
     * @param zone Normalized UTM zone (1 to 60)
     */
    private void setZoneParameters(long zone) {
        long set_number; /* Set number (1-6) based on UTM zone number    */
        boolean useWGS = true;

        // Letter sets repeat every six zones. For example, zone 32 is set 2, and zone 30 maps to
        // set 6.
        set_number = zone % 6L;

        if (set_number == 0L) {
            set_number = 6L;
        }

        if ((datum.compareTo("CC") == 0) || (datum.compareTo("CD") == 0) || (datum.compareTo("BR") == 0) || (datum.compareTo("BN") == 0)) {
            useWGS = false;
        }

        // Column letters: sets 1/4 use A..H (0..7), sets 2/5 use J..R (9..17), sets 3/6 use S..Z
        // (18..25).
        if ((set_number == 1L) || (set_number == 4L)) {
            minColumn = 0L;
            maxColumn = 7L;
        } else if ((set_number == 2L) || (set_number == 5L)) {
            minColumn = 9L;
            maxColumn = 17L;
        } else if ((set_number == 3L) || (set_number == 6L)) {
            minColumn = 18L;
            maxColumn = 25L;
        }

        // Even sets shift the row letters by 500000 m. normalizeMgrs subtracts eastingOffset from
        // the row distance, not from the easting.
        if (useWGS) {
            if ((set_number % 2L) == 0L) {
                eastingOffset = 500000.0;
            } else {
                eastingOffset = 0.0;
            }
        } else {
            /* datums CC, CD, BR and BN */
            if ((set_number % 2L) == 0L) {
                // The CC, CD, BR and BN datums use shifts that are 1000000 m larger.
                eastingOffset = 1500000.0;
            } else {
                eastingOffset = 1000000.0;
            }
        }
    }

    /**
     * Parse the MGRS coordinate String.
     *
     * @param mgrs String
     * @param destEastNorth the buffer for the conversion result
     */
    private void parseMgrsInto(String mgrs, double[] destEastNorth) {
        if (mgrs == null) {
            throw new IllegalArgumentException("mgrs string may not be null!");
        }
        // normalize the string passed
        mgrs = mgrs.toUpperCase();

        Matcher m = getPattern().matcher(mgrs);
        boolean matched = m.matches();
        // groupCount is the pattern's group count, always 6, so this fails only on a non-match.
        if (!matched || m.groupCount() < 5) {
            throw new IllegalArgumentException("not a valid mgrs string: " + mgrs);

        }
        String zoneStr = m.group(1);
        String bandStr = m.group(2);
        String orig_col_id = m.group(3);
        String orig_row_id = m.group(4);
        String easting = m.group(5);
        String northing = null;
        // Always true. Group 6 is null when the digits came as a single run.
        if (m.groupCount() > 5) {
            northing = m.group(6);
        }
        if (northing != null && northing.length() != easting.length()) {
            throw new IllegalArgumentException("not a valid mgrs string: " + mgrs);
        }

        StringBuilder tempMgrs = new StringBuilder();
        tempMgrs.append(zoneStr).append(bandStr).append(orig_col_id).append(orig_row_id);
        // The digits go on unpadded, so parseMgrsReference scales them by their precision. For
        // example, "12 34" is read as 12 km and 34 km.
        tempMgrs.append(easting).append(northing != null ? northing : "");
        String utmStr = normalizeMgrs(tempMgrs.toString());

        // utmStr is null when the zone, letters, column set or band fail the checks in
        // normalizeMgrs.
        coordConverter.parseUtm(utmStr, destEastNorth);

    }

    /**
     * Parse the {@link MgrsReference}.
     *
     * @param mgrs MGRS string
     *
     * @return {@link MgrsReference} or null if the string is invalid
     */
    private MgrsReference parseMgrsReference(String mgrs) {
        int znum = 0; // zone number
        // Error bits are collected while scanning; any set bit makes the method return null at the
        // end.
        long errorBits = 0L; // no error
        int precision = 0;
        int[] squareIDs = new int[3]; // band, column and row letter indices
        long easting = 0L;
        long northing = 0L;
        // first loop: skip spaces
        int c = 0;
        while (c < mgrs.length()) {
            if (mgrs.charAt(c) != ' ') break;
            c += 1;
        }

        // second loop: get the digits of the zone number
        int baseZoneNum = c;
        while (c < mgrs.length()) {
            if (!Character.isDigit(mgrs.charAt(c))) break;
            c += 1;
        }

        // get the zone number
        int nrZoneDigits = c - baseZoneNum;

        if (nrZoneDigits > 2) {
            // more than 2 digits: no error is flagged and the zone number stays 0
        } else if (nrZoneDigits > 0) {
            // if there are any digits for a zone number, extract them
            znum = Integer.parseInt(mgrs.substring(baseZoneNum, c));
            if ((znum < 1) || (znum > 60)) {
                errorBits |= 4L;
            }
        } else {
            // otherwise set error
            errorBits |= 4L;
        }

        // third loop: get letters for the square ids
        int baseSquareID = c;
        while (c < mgrs.length()) {
            if (!Character.isLetter(mgrs.charAt(c))) break;
            c += 1;
        }

        // check that there are three letters
        if ((c - baseSquareID) != 3) {
            errorBits |= 4L;
        } else {
            // Letters map to 0..25 by alphabet position after upper-casing. I (8) and O (14) are
            // never accepted.
            squareIDs[0] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(mgrs.charAt(baseSquareID)));

            if ((squareIDs[0] == 8) || (squareIDs[0] == 14)) {
                errorBits |= (4L);
            }
            squareIDs[1] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(mgrs.charAt(baseSquareID + 1)));

            if ((squareIDs[1] == 8) || (squareIDs[1] == 14)) {
                errorBits |= (4L);
            }
            baseSquareID = baseSquareID + 2;
            squareIDs[2] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(Character.toUpperCase(mgrs.charAt(baseSquareID)));

            if ((squareIDs[2] == 8) || (squareIDs[2] == 14)) {
                errorBits |= (4L);
            }
        }

        // loop four: get actual values
        int baseMN = c;
        while (c < mgrs.length()) {
            if (!Character.isDigit(mgrs.charAt(c))) break;
            c += 1;
        }

        // For example, "01234567" has 8 digits and gives precision 4.
        int mn = c - baseMN; //total mn digits
        // The digits come in two halves of equal length (0 to 5 digits each),
        // depending on the level of accuracy that is being specified.
        if (mn > 10) {
            errorBits |= 4L;
        } else if ((mn % 2) != 0) {
            errorBits |= 4L;
        } else {
            precision = mn / 2;
            if (precision > 0) {
                long e = Integer.parseInt(mgrs.substring(baseMN, baseMN + precision));
                long n = Integer.parseInt(mgrs.substring(baseMN + precision, baseMN + precision + precision));
                // Scales to metres. With precision 2, "12" means 12 * 10^3 = 12000 m; precision 5
                // is already in metres.
                double multiplier = Math.pow(10.0, 5 - precision);
                easting = (long) (e * multiplier);
                northing = (long) (n * multiplier);
            } else {
                // No digits means the south-west corner of the 100 km square.
                easting = 0;
                northing = 0;
            }
        }

        if (errorBits != 0) {
            return null;
        }

        return new MgrsReference(znum, squareIDs[0], squareIDs[1], squareIDs[2], easting, northing, precision);
    }

    @Override
    public String formatCoordinates(double latitude, double longitude) {
        coordConverter.checkRange(latitude, longitude);
        int zone = coordConverter.zoneFor(longitude, latitude);
        String band = coordConverter.bandLetter(latitude);
        // True only for southern latitudes, so latitude 0 counts as north.
        String projString = coordConverter.buildProjString(zone, latitude < 0.0);
        // The buffer receives easting at index 0 and northing at index 1. The
        // buffer and outputBuilder belong to the instance, so each call overwrites the last
        // result.
        coordConverter.transformToUtm(projString, longitude, latitude, eastNorthBuffer);
        double utmNorthing = eastNorthBuffer[1];
        double utmEasting = eastNorthBuffer[0];
        outputBuilder.set(zone, band, utmEasting, utmNorthing);
        return outputBuilder.toString();
    }

    @Override
    public String getNameForLocation(Location loc) {
        return super.getNameForLocation(loc);
    }

    /**
     * Compute the MGRS reference of a lat/lon pair and write it to {@code dest}.
     *
     * @param latitude  Latitude
     * @param longitude Longitude
     * @param dest {@link MgrsFormatter}
     */
    public void formatInto(double latitude, double longitude, MgrsFormatter dest) {
        coordConverter.checkRange(latitude, longitude);
        int zone = coordConverter.zoneFor(longitude, latitude);
        String band = coordConverter.bandLetter(latitude);
        String projString = coordConverter.buildProjString(zone, latitude < 0.0);
        coordConverter.transformToUtm(projString, longitude, latitude, eastNorthBuffer);
        double utmNorthing = eastNorthBuffer[1];
        double utmEasting = eastNorthBuffer[0];
        dest.set(zone, band, utmEasting, utmNorthing);
    }

    @Override
    public void convert(double latitude, double longitude, GridCoord dest) {
        // dest must be an MgrsFormatter; any other GridCoord type throws ClassCastException.
        formatInto(latitude, longitude, (MgrsFormatter) dest);
    }

    public void setSeparator(String separator) {
        // Only the formatter's separator changes; the field that chooses the parsing offsets stays
        // as it was.
        outputBuilder.separator = separator;
    }

    /**
     * Convert an MGRS coordinate String to a decimal degree tuple.
     *
     * @param mgrsStr The Military Grid Reference System String
     * @param resultLatLon the buffer for the conversion result (latitude, longitude)
     *
     * @throws IllegalArgumentException if the MGRS String is null or malformed
     */
    public void mgrsToLatLon(String mgrsStr, double[] resultLatLon) {
        parseMgrsInto(mgrsStr, resultLatLon);
    }

    @Override
    public boolean validate(Object obj) {
        // Non-String objects throw ClassCastException.
        return isValidMgrs((String) obj);
    }

    double[] splitEastingNorthing(String easting, String northing) {
        double[] retVal = null;

        if (northing == null) {
            String eastNorthStr = easting.trim();
            int en_length = eastNorthStr.length();

            // A single run must have an even, non-zero length. For example, "12345678" splits into
            // 1234 and 5678.
            if (en_length == 0 || (en_length % 2) != 0) {
                return retVal;
            }

            int d_length = en_length >> 1;
            // Substrings of the untrimmed string are fine here, because pattern groups hold digits
            // only.
            String eStr = easting.substring(0, d_length);
            String nStr = easting.substring(d_length, en_length);

            try {
                retVal = new double[]{Double.parseDouble(eStr), Double.parseDouble(nStr)};
            } catch (NumberFormatException e) {
                // A parse failure is logged and null is returned.
                AppLog.logException(e);
            }
        } else {
            String eStr = easting.trim();
            String nStr = northing.trim();

            int eLength = eStr.length();
            int nLength = nStr.length();

            // Two runs must be the same non-zero length, so "123 45" is rejected.
            if (eLength != 0 && nLength != 0 && (eLength + nLength) % 2 == 0 && eLength == nLength) {
                retVal = new double[]{Double.parseDouble(eStr), Double.parseDouble(nStr)};
            }
        }


        return retVal;
    }

    /**
     * Converts an MGRS coordinate String into a UTM String of the form
     * "zone band easting northing".
     *
     * @param mgrsStr MGRS coordinate String
     *
     * @return the UTM String or null if the MGRS String is invalid
     */
    String normalizeMgrs(String mgrsStr) {
        MgrsReference mgrsRef = parseMgrsReference(mgrsStr);
        long Error_Code = 0L;
        if (mgrsRef == null) {
            Error_Code |= (4L);
        }

        if (Error_Code == 0L) {
            // Sets minColumn, maxColumn and eastingOffset in the instance fields for this zone.
            setZoneParameters(mgrsRef.zone);

            // Row letters run A..V (0..21), and the column letter must belong to this zone's set.
            if ((mgrsRef.column < this.minColumn) || (mgrsRef.column > this.maxColumn) || (mgrsRef.row > 21)) {
                Error_Code |= (4L);
            } else {
                double r = 100000.0 * mgrsRef.row;
                // For example, set 2 with column K (10) gives 100000 * 2 = 200000 m.
                double c = 100000.0 * (mgrsRef.column - this.minColumn + 1);

                // Only the J..R set contains O, so from P on there is one 100 km step less.
                if ((this.minColumn == 9) && (mgrsRef.column > 14)) {
                    c -= 100000.0; // the letter O is not used
                }
                // For example, row P (15) drops both skipped letters, so 1500000 becomes 1300000.
                if (mgrsRef.row > 14) {
                    r = r - 100000.0; // the letter O is not used
                }
                if (mgrsRef.row > 8) {
                    r = r - 100000.0; // the letter I is not used
                }
                // Row letters cycle every 2000000 m (20 letters).
                if (r >= 2000000.0) {
                    r = r - 2000000.0;
                }
                // The band letter is checked only here; an unsupported band leads to a null
                // result.
                Error_Code = setBandLimits(mgrsRef.band);

                if (Error_Code == 0L) {
                    // Undoes the even-set shift, wrapping back into one 2000000 m cycle.
                    r = r - this.eastingOffset;

                    if (r < 0.0) {
                        r = r + 2000000.0;
                    }
                    // The band offset and the minimum-northing test together pick the cycle that
                    // lies inside the band. For example, band U needs at least 5300000.
                    r = r + this.northingOffset;

                    if (r < this.minNorthing) {
                        r = r + 2000000.0;
                    }
                    c = c + mgrsRef.easting;
                    r = r + mgrsRef.northing;
                    try {
                        StringBuilder buffer = new StringBuilder();

                        buffer.append(Integer.toString(mgrsRef.zone));

                        buffer.append(" ");

                        buffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(mgrsRef.band));
                        buffer.append(" ");

                        // c and r are appended as doubles, for example "32 U 512345.0 5412345.0".
                        buffer.append(c);
                        buffer.append(" ");

                        buffer.append(r);

                        return buffer.toString();
                    } catch (Exception e) {
                        // fall through and return null
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks whether the given {@link String} is a valid MGRS String or not.
     * <br><br>
     * If the base validation passes, the error code is set to 0 for a valid MGRS String
     * and to 2 for an invalid one.
     *
     * @param mgrs the MGRS string
     *
     * @return true if it is valid, false otherwise.
     */
    public boolean isValidMgrs(String mgrs) {
        if (!super.validate(mgrs)) {
            return false;
        }

        // Only the shape and the digit split are checked here. Zone range, I/O letters, column
        // sets and bands are checked only during conversion, so a passing string can still fail to
        // convert.
        Matcher m = getPattern().matcher(mgrs);
        if (m.matches() && m.groupCount() >= 5) {
            String easting = m.group(5);
            String northing = null;
            if (m.groupCount() > 5) {
                northing = m.group(6);
            }
            double[] eAndN = splitEastingNorthing(easting, northing);
            if (eAndN == null) {
                // 2 marks a string that passed the base check but is not usable MGRS.
                errorCode = 2;
                return false;
            } else {
                errorCode = 0;
                return true;
            }
        } else {
            errorCode = 2;
            return false;
        }
    }

    /**
     * Band, column and row are alphabet indices. Easting and northing are metres inside the 100 km
     * square, and digits is the precision of each half.
     */
    private class MgrsReference {
        private final int zone;
        private final int band;
        private final int column;
        private final int row;
        private final double easting;
        private final double northing;
        private final int digits;

        public MgrsReference(int zone, int band, int column, int row, double easting, double northing, int digits) {
            this.zone = zone;
            this.band = band;
            this.column = column;
            this.row = row;
            this.easting = easting;
            this.northing = northing;
            this.digits = digits;
        }

        @Override
        public String toString() {
            return "MGRS: " + zone + " " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(band) + " " + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              .charAt(column) + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(row) + " " + easting + " " + northing + " (" + digits + ")";
        }
    }
}
