/*
 * Static numeric helpers for base-2 logarithms, snapping a value down or up to a multiple of a
 * step, rounding to decimal places, a non-negative modulo, a long maximum and the decimal exponent
 * of a value.
 */
package com.miberen.mapapp.util;

public class MathUtil {

    public static final double log2(double d) {
        return Math.log(d) / Math.log(2.0);
    }

    public static double floorToStep(final double v, final double step) {
        if (v % step != 0) {
            // The quotient is floored before multiplying back, so v=7.5 with step=2 gives
            // floor(3.75)=3 and then 6.
            return ((int) Math.floor(v / step)) * step;
        }
        return v;
    }

    public static double roundToDecimals(double d, int decimals) {
        double pow = Math.pow(10, decimals);
        return Math.round(d * pow) / pow;
    }

    /**
     * Always return a positive result.
     */
    public static final int mod(final long n, final int base) {
        // Zero and negative values take the loop below, which adds base until the value is no
        // longer negative, so n=-7 with base 5 goes to -2 and then 3.
        if (n > 0)
            return (int) (n % base);

        long neg = n;
        while (neg < 0)
            neg += base;
        return (int) neg;
    }

    public static long maxLong(final long v1, final long v2) {
        if (v1 <= v2)
            return v2;
        return v1;
    }

    public static double ceilToStep(final double v, final double step) {
        if (v % step != 0) {
            return ((int) Math.ceil(v / step)) * step;
        }
        return v;
    }

    /**
     * Returns the exponent of the largest power of 10 not above the absolute value, 0 for 0.
     */
    public static int floorLog10(double v) {
        if (v == 0)
            return 0;
        return (int) Math.floor(Math.log10(Math.abs(v)));
    }
}
