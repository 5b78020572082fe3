package com.miberen.mapapp.util;

/**
 * Some String helpers.
 *
 */
public class Strings {

    /**
     * Returns the part after the last occurrence of the separator, or the whole string if there is none.
     */
    public static String substringAfterLast(String theString, char separator) {
        if (!isBlank(theString)) {
            int idx = theString.lastIndexOf(separator);
            if (idx != -1) {
                theString = theString.substring(idx + 1);
            }
        }
        return theString;
    }


    /**
     * Joins the strings using ", " as delimiter.
     */
    public static String join(String[] strings) {
        return joinWith(strings, ", ");
    }

    /**
     * Joins the strings using the given delimiter.
     */
    public static String joinWith(String[] strings, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int length = strings.length;
        for (int i = 0; i < length; i++) {
            builder.append(strings[i]);
            if (i < (length - 1)) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    public static boolean isNotBlank(String txt){
        // trim drops leading and trailing characters up to and including the space character, so
        // whitespace-only text counts as blank.
        return txt != null && txt.trim().length() > 0;
    }

    public static boolean isBlank(String txt) {
        return !isNotBlank(txt);
    }
}
