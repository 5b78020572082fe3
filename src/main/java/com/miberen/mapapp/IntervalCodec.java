/*
 * Joins an int array with commas and splits such text back into an int array. null stands for no
 * interval in both directions.
 */
package com.miberen.mapapp;

/**
 * Turns a route instruction's point interval (its point indices) into the text stored in the
 * instructions table's interval column and back, e.g. {12, 30} and "12,30".
 */
final class IntervalCodec {

    private IntervalCodec() {
    }

    static String encode(int[] interval) {
        if (interval == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < interval.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(interval[i]);
        }
        return sb.toString();
    }

    static int[] decode(String s) {
        // An empty array encodes to an empty string, which decodes back to null rather than to an
        // empty array.
        if (s == null || s.length() == 0) {
            return null;
        }
        String[] parts = s.split(",");
        int[] interval = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Spaces around each number are trimmed, and a non-numeric part throws
            // NumberFormatException.
            interval[i] = Integer.parseInt(parts[i].trim());
        }
        return interval;
    }
}
