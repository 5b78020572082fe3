package com.miberen.mapapp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO Date utilities.
 *
 */
public class IsoDateUtil {

	private static SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * Matches a dot, one or more digits and the closing Z, e.g. ".456Z".
     */
    private static Pattern FRACTION_PATTERN = Pattern.compile("\\.[0-9]+[zZ]{1}");

    static {
        // Format and parse both use UTC, as the literal 'Z' in the pattern states.
        ISO_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
	
	public final static String format(long ts){
		return ISO_FORMAT.format(new Date(ts));
	}

    /**
     * Parse an iso formatted date string.
     *
     * Supports:
     *
     * yyyy-MM-dd'T'HH:mm:ss'Z'
     * and strings with fractions of a second.
     *
     * @param value the iso date string.
     * @return the date object.
     *
     * @throws java.text.ParseException
     * @throws java.lang.IllegalArgumentException if value passed is null.
     */
    public static Date parse(final String value) throws ParseException {
        if (value == null) {
            throw new IllegalArgumentException("date string must not be null!");
        }

        String valToparse = value;
        if (value.lastIndexOf('.') != -1) {
            Matcher m = FRACTION_PATTERN.matcher(value);
            if (m.find()) {
                // Cuts out the fraction but keeps the Z: "T10:20:30.456Z" becomes "T10:20:30Z",
                // which ISO_FORMAT can parse.
                valToparse = value.substring(0, m.start()) + value.substring(m.end()-1);
            }
        }
        return ISO_FORMAT.parse(valToparse);
    }
}
