package com.miberen.mapapp.util;

import android.content.Context;

import java.text.DecimalFormat;

/**
 * Formats different kind of values, related to units
 */
public class UnitFormatter {

    /**
     * These formatters are shared by every static method. A DecimalFormat holds mutable state, so
     * calls are expected one at a time. Each formatter uses the default locale's decimal
     * separator, read when the class is loaded.
     */
    private static final DecimalFormat intFormat = new DecimalFormat("#0");
    /**
     * One fixed decimal with default HALF_EVEN rounding, e.g. 12.34 -> "12.3" and 0.05 -> "0.0".
     */
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");
    private static final DecimalFormat wholeFormat = new DecimalFormat("###");
    /**
     * Up to two decimals with trailing zeros dropped, e.g. 1.50 -> "1.5" and 2.0 -> "2".
     */
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("##0.##");
    /**
     * Always two decimals, e.g. 2 -> "2.00".
     */
    private static final DecimalFormat twoDecimalFixedFormat = new DecimalFormat("##0.00");
    private static final DecimalFormat oneDecimalFixedFormat = new DecimalFormat("##0.0");
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * This is the same instance as intFormat, not a copy.
     */
    private static final DecimalFormat hourFormat = intFormat;
    /**
     * Four to six decimals, e.g. 8.5 -> "8.5000" and 8.1234567 -> "8.123457".
     */
    private static final DecimalFormat coordFormat = new DecimalFormat("##0.0000##");

    // 1 = metric, 2 = imperial, 3 = nautical
    private static int unitSystem = 1;
    /**
     * Created on first use and then overwritten on every coordinate call.
     */
    private static Angle coordFormatter;
    /**
     * Shared holder that formatLongitude writes into. Its content changes on every
     * formatLatLonWithSeparator call.
     */
    private static final FormattedValue sharedValue = new FormattedValue();

    /**
     * Sector bounds sit 11.25° either side of each of the 16 points, 22.5° apart. Index i covers
     * the range (compassAngles[i], compassAngles[i + 1]]. The array has one more entry than
     * compassNames.
     */
    private static final float[] compassAngles = {
            0f, 11.25f, 33.75f, 56.25f, 78.75f, 101.25f, 123.75f, 146.25f, 168.75f, 191.25f,
            213.75f, 236.25f, 258.75f, 281.25f, 303.75f, 326.25f, 348.75f, 360f};
    /**
     * "N" appears at both ends so that (0, 11.25] and (348.75, 360] both map to north.
     */
    private static final String[] compassNames =
            {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};


    /**
     * Pass the speed in meters per second and return the speed in the given unit system.
     *
     * @param speedMpS the speed in meters per second.
     * @return the speed in the given unit system
     */
    public static double toSpeedUnit(double speedMpS) {
        double speed;
        // Factors per 1 m/s: 3.6 km/h, about 2.237 mph and about 1.944 kn. So 10 m/s gives 36
        // km/h, 22.37 mph or 19.44 kn.
        switch (unitSystem) {
            case 2:
                speed = (speedMpS * 2.236936292054402); // mph
                break;
            case 3:
                speed = (speedMpS * 1.9438444924406046); // knots
                break;
            case 1:
            default:
                speed = (speedMpS * 3.6f); // km/h
                break;
        }

        return speed;
    }

    /**
     * Get the actual unit-system being used.
     *
     * @return 1 (metric), 2 (imperial) or 3 (nautical)
     */
    public static int getUnitSystem() {
        return unitSystem;
    }

    /**
     * Formats the given altitude to something readable.
     * <br />
     * Imperial units format to 'ft', all others to 'm'.
     *
     * @param m  value in meter
     * @param fv a {@link FormattedValue} instance to reuse.
     * @return formatted value
     */
    public static final FormattedValue formatAltitude(double m, FormattedValue fv) {
        if (fv == null) {
            fv = new FormattedValue();
        }

        switch (unitSystem) {
            case 2:
                // One foot is 0.3048 m, so 100 m gives "328" ft. Nautical altitudes stay in
                // meters.
                return fv.withValue(FormattedValue.Unit.FOOT, wholeFormat.format(m / 0.3048));

            case 3:
            case 1:
            default:
                return fv.withValue(FormattedValue.Unit.M, wholeFormat.format(m));
        }
    }

    /**
     * Formats the speed to the defined unit system.
     *
     * @param v          The speed in meters per second.
     * @param asWhole    if <code>true</code> return the value as whole number.
     * @param reuseValue A {@link FormattedValue} object to be reused. If <code>null</code>, a new one gets created.
     * @return the formated speed value
     */
    public static final FormattedValue formatSpeed(double v, boolean asWhole, FormattedValue reuseValue) {
        return formatSpeedWith(v, asWhole, false, reuseValue);
    }

    /**
     * Retrieves speed text with special rounding option.
     *
     * @param v          the speed value (in m/s)
     * @param asWhole    return the value as whole number
     * @param round0_1   rounds the converted value to one decimal place before formatting
     * @param reuseValue FormattedValue to reuse (if <code>null</code> a new instance gets created).
     * @return the {@link FormattedValue}
     */
    public static final FormattedValue formatSpeedWith(double v, boolean asWhole, boolean round0_1, FormattedValue reuseValue) {
        if (reuseValue == null) {
            reuseValue = new FormattedValue();
        }

        // The value is converted first, so the 0.1 rounding below applies to km/h, mph or knots,
        // not to m/s.
        v = toSpeedUnit(v);
        FormattedValue.Unit unit;
        switch (unitSystem) {
            case 2:
                unit = FormattedValue.Unit.MPH;
                break;
            case 3:
                unit = FormattedValue.Unit.KNOTS;
                break;
            case 1:
            default:
                unit = FormattedValue.Unit.KMH;
                break;
        }

        if (round0_1) {
            // convert it to 0.1 decimal place
            v = Math.round(v * 10) / 10f;
        }
        if (asWhole) {
            // HALF_EVEN applies here, so 2.5 gives "2" and 3.5 gives "4".
            return reuseValue.withValue(unit, intFormat.format(v));
        } else {
            return reuseValue.withValue(unit, oneDecimalFormat.format(v));
        }
    }

    /**
     * Formats a value into a ± string.
     *
     * @param v a value in meters
     * @return a string containing the ± sign and the value
     */
    public static final FormattedValue formatPlusMinus(float v, FormattedValue fv) {
        if (fv == null) {
            fv = new FormattedValue();
        }

        StringBuilder sb = new StringBuilder();

        switch (unitSystem) {
            case 2:
                sb.append('±');
                sb.append(wholeFormat.format(v / 0.3048));
                // Only this branch writes into fv. The metric branch below returns a new instance
                // and leaves fv unchanged.
                return fv.withValue(FormattedValue.Unit.FOOT, sb.toString());

            case 3:
            case 1:
            default:
                sb.append('±');
                sb.append(wholeFormat.format(v));
                return new FormattedValue(FormattedValue.Unit.M, sb.toString());
        }
    }

    /**
     * Formats the given lat/lon value in the given angle format.<br />
     * E.g.: <code>47° 29.99503' N</code>
     *
     * @param lat         the latitude in decimal degrees
     * @param lon         the longitude in decimal degrees
     * @param angleFormat the format to use
     * @param separator   the String placed between latitude and longitude
     * @return the formatted coordinate
     */
    private static String formatCoordinate(double lat, double lon, Angle.AngleFormat angleFormat, String separator) {
        StringBuilder sb = new StringBuilder();

        // The latitude string must be appended before setDecimalDegrees(lon) overwrites the shared
        // Angle.
        if (coordFormatter == null) {
            coordFormatter = new Angle(lat);
        } else {
            coordFormatter.setDecimalDegrees(lat);
        }
        sb.append(coordFormatter.formatLatitude(angleFormat));
        coordFormatter.setDecimalDegrees(lon);
        sb.append(separator);
        sb.append(coordFormatter.formatLongitude(angleFormat));
        return sb.toString();
    }

    public static String formatLatLonDegMin(double lat, double lon, String separator) {
        return formatCoordinate(lat, lon, Angle.AngleFormat.DEGMIN, separator);
    }

    public static final FormattedValue formatAcceleration(float v, FormattedValue fv) {
        if (fv == null) {
            fv = new FormattedValue();
        }
        return fv.withValue(FormattedValue.Unit.ACCELERATIONS, twoDecimalFixedFormat.format(v));
    }

    /**
     * Formats the value of the distance to one of the two most natural units.
     * <p>Metric: formats the distance as "x.xx km" or "xxx m".</p>
     * <p>Imperial and nautical values are formatted in miles or nautical miles.</p>
     *
     * @param dM         the value to be formatted.
     * @param asWhole    if <code>true</code> trailing zero decimals are omitted.
     * @param reuseValue if you want to reuse a value instance, to save memory, pass this here.
     * @return the formatted value
     */
    public static final FormattedValue formatDistanceRounded(double dM, boolean asWhole, FormattedValue reuseValue) {
        if (reuseValue == null) {
            reuseValue = new FormattedValue();
        }

        FormattedValue result = null;
        switch (unitSystem) {
            case 3:
                // One nautical mile is 1852 m, so 1852 m gives "1" with asWhole or "1.00" without.
                // Short distances stay in NM, e.g. 100 m gives "0.05".
                double nm = dM * 0.0005399568034557236;
                if (asWhole) {
                    result = reuseValue.withValue(FormattedValue.Unit.NAUTICAL_MILE, twoDecimalFormat.format(nm));
                } else {
                    result = reuseValue.withValue(FormattedValue.Unit.NAUTICAL_MILE, twoDecimalFixedFormat.format(nm));
                }
                break;

            case 2:
                // One mile is 1609.344 m. Unlike metric there is no switch to a smaller unit.
                double mi = (dM / 1609.344);
                if (asWhole) {
                    result = reuseValue.withValue(FormattedValue.Unit.MILE, twoDecimalFormat.format(mi));
                } else {
                    result = reuseValue.withValue(FormattedValue.Unit.MILE, twoDecimalFixedFormat.format(mi));
                }
                break;

            case 1:
            default:
                // Below 1000 m whole meters are shown, e.g. 999.4 -> "999" m. Anything else
                // becomes km, e.g. 1234 -> "1.23" km, or with asWhole 1500 -> "1.5" km.
                if (dM < 1000) {
                    result = reuseValue.withValue(FormattedValue.Unit.M, wholeFormat.format(dM));
                } else if (asWhole) {
                    result = reuseValue.withValue(FormattedValue.Unit.KM, twoDecimalFormat.format(dM / 1000f));
                } else {
                    result = reuseValue.withValue(FormattedValue.Unit.KM, twoDecimalFixedFormat.format(dM / 1000f));
                }
                break;
        }

        return result;
    }

    /**
     * Formats a LatLon string in degrees, minutes and seconds with steady length.
     *
     * @param lat       the latitude in decimal degrees.
     * @param lon       the longitude in decimal degrees.
     * @param seperator the String to add as a delimiter (use e.g. " " or '\n' etc.
     */
    public static String formatLatLonSteady(double lat, double lon, String seperator) {
        return formatCoordinate(lat, lon, Angle.AngleFormat.DEGMINSEC_STEADY_LENGTH, seperator);
    }

    /**
     * Retrieve compass point from the given bearing in degrees.
     *
     * @param bearing the bearing in degrees
     * @return the String representation of the point (e.g. "N");
     */
    public static final String compassPoint(float bearing) {
        // Only one full turn is added, so values at or below -360 stay negative and reach the
        // final "N".
        if (bearing < 0) {
            bearing += 360;
        }

        // A bearing of exactly 0 matches no range, because of the strict ">". It falls through to
        // "N", as do values above 360.
        for (int i = 0; i < compassAngles.length - 1; i++) {
            if (bearing > compassAngles[i] && (bearing <= compassAngles[i + 1])) {
                return compassNames[i];
            }
        }
        return "N";
    }

    /**
     * Format the given azimuth.
     *
     * @param azimuth the azimuth in degrees between 0 and 360.
     * @return the formatted value.
     */
    public static FormattedValue formatDegrees(float azimuth) {
        if (azimuth < 0) {
            azimuth += 360;
        }
        return new FormattedValue(FormattedValue.Unit.DEGREES, oneDecimalFixedFormat.format(azimuth));
    }

    /**
     * Renders the time duration to a readable string usable in the side panel of the map views.
     *
     * @param millis the time duration in milliseconds
     * @return the readable string like 'xh ym zs'
     */
    public static final String formatDuration(long millis) {
        // Milliseconds are truncated. Example: 3725000 -> "1h 2m 5s", 3605000 -> "1h 5s" and 0 ->
        // "0s". Seconds are always shown.
        long seconds = millis / 1000;

        int hours = (int) (seconds / 3600);
        seconds -= hours * 3600;
        int minutes = (int) (seconds / 60);
        seconds -= minutes * 60;

        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (minutes > 0) {
            sb.append(minutes).append("m ");
        }
        sb.append(seconds).append("s");

        return sb.toString();
    }

    /**
     * Convenience method to format lat/lon in decimal degrees.
     *
     * @param ctx the context.
     * @param lat the latitude in decimal degrees.
     * @param lon the longitude in decimal degrees.
     */
    public static String formatLatLon(Context ctx, double lat, double lon) {
        return formatLatLonWithSeparator(ctx, lat, lon, "  ");
    }

    /**
     * Convenience method to format lat/lon in decimal degrees.
     *
     * @param ctx       the context.
     * @param lat       the latitude in decimal degrees.
     * @param lon       the longitude in decimal degrees.
     * @param separator the separator to be used between lat and lon strings
     */
    public static String formatLatLonWithSeparator(Context ctx, double lat, double lon, String separator) {
        // Example: 47.5, 8.25 -> "47.5000 ° N  8.2500 ° E". Latitude goes into a new instance.
        // Longitude goes into sharedValue.
        return formatLatitude(lat, sharedValue).toDisplayString(ctx) + separator + formatLongitude(lon, sharedValue).toDisplayString(ctx);
    }

    /**
     * Set the default unit-system.
     *
     * @param newUnitSystem 1 (metric), 2 (imperial) or 3 (nautical).
     */
    public static void setUnitSystem(int newUnitSystem) {
        // Only 1, 2 and 3 are accepted. The setting is static and changes the output of every
        // later format call in the process.
        switch (newUnitSystem) {
            case 1:
            case 2:
            case 3:
                unitSystem = newUnitSystem;
                break;

            default:
                throw new IllegalArgumentException("Given type is not supported!");
        }
    }

    /**
     * Formats the given value with the speed formatting of the current unit system
     * (see {@link #formatSpeedWith(double, boolean, boolean, FormattedValue)}).
     *
     * @param v          the speed value (in m/s) to be formatted.
     * @param reuseValue if you want to reuse a value instance, to save memory, pass this here.
     * @return the formatted value
     */
    public static final FormattedValue formatSpeed(double v, FormattedValue reuseValue) {
        return formatSpeedWith(v, false, false, reuseValue);
    }

    /**
     * @param lat the latitude in decimal degrees
     * @param fv  not used, a new instance is returned
     * @return the formatted latitude
     */
    private static FormattedValue formatLatitude(double lat, FormattedValue fv) {
        StringBuilder sb = new StringBuilder();
        sb.append('°');
        sb.append(" ");
        // Zero latitude gets 'N'.
        sb.append(lat >= 0 ? 'N' : 'S');
        // A new instance is returned; fv is ignored.
        return new FormattedValue(FormattedValue.Unit.CUSTOM, sb.toString(), coordFormat.format(Math.abs(lat)));
    }

    private static FormattedValue formatLongitude(double lon, FormattedValue fv) {
        StringBuilder sb = new StringBuilder();
        sb.append('°');
        sb.append(" ");
        // Zero longitude gets 'W', because the test is strictly greater than zero.
        sb.append(lon > 0 ? 'E' : 'W');
        return fv.withCustomValue(FormattedValue.Unit.CUSTOM, sb.toString(), coordFormat.format(Math.abs(lon)));
    }

    /**
     * Pretty print a formatted bearing value.
     *
     * @param bearing the bearing in degrees
     * @return the formatted value
     */
    public static final String formatBearing(float bearing) {
        if (bearing < 0) {
            bearing += 360;
        }
        return oneDecimalFixedFormat.format(GeoUtils.normalizeBearing(bearing));
    }

    /**
     * Formats the value of the distance in default units.
     *
     * @param len_m      the value to be formatted.
     * @param reuseValue if you want to reuse a value instance, to save memory, pass this here.
     * @return the formatted value
     */
    public static final FormattedValue formatDistanceDefault(double len_m, FormattedValue reuseValue) {
        return formatDistanceRounded(len_m, false, reuseValue);
    }

    /**
     * Format the given duration to hours, min, secs.
     *
     * @param secs the duration in seconds
     * @return the formated time string
     */
    public static final String formatHms(double secs) {
        // Fractions are truncated. Example: 3725.9 -> "01:02:05". Hours are not capped, so 360000
        // s -> "100:00:00".
        int sec = (int) secs % 60;
        return String.format("%02d:%02d:%02d",
                (int) (secs / 3600),
                (int) (secs / 60 % 60),
                sec);
    }

    /**
     * Formats the given time delta as 'mm:ss', or 'h:mm:ss' if there are hours.
     *
     * @param deltaMillis the value to be formatted.
     */
    public static final String formatTimeDelta(long deltaMillis) {
        // This logs on every call.
        AppLog.logInfo("timedelta: " + deltaMillis);
        long delta = deltaMillis / 1000; // seconds
        int hours = (int) (delta / 3600);
        delta -= (hours * 3600);

        int minutes = (int) (delta / 60);
        delta -= (minutes * 60);

        StringBuilder sb = new StringBuilder();
        // Hours are unpadded and only shown when non-zero. Example: 65000 -> "01:05" and 3725000
        // -> "1:02:05".
        if (hours > 0) {
            sb.append(hourFormat.format(hours));
            sb.append(":");
        }
        sb.append(twoDigitFormat.format(minutes));
        sb.append(":");
        sb.append(twoDigitFormat.format(delta));

        return sb.toString();
    }

    /**
     * Format the area value given in square meter, as m² or km².
     *
     * @param area_sq_m the area in square meter.
     * @return the formatted area
     */
    public static final String formatArea(double area_sq_m) {
        // Every unit system yields metric areas.
        switch (unitSystem) {
            case 1:
            case 3:
            case 2:
            default:
                StringBuilder sb = new StringBuilder();
                // The threshold is 10000 m², e.g. 9999 -> "9999m²" and 1500000 -> "1.50km²". There
                // is no space before the unit.
                if (area_sq_m < 10000) {
                    sb.append(wholeFormat.format(area_sq_m)).append("m\u00b2");
                } else {
                    sb.append(twoDecimalFixedFormat.format(area_sq_m / 1000000.0)).append("km\u00b2");
                }
                return sb.toString();
        }
    }
}
