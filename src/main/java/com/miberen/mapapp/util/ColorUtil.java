/*
 * Computes the complementary colour of an Android colour int. Its RGB channels are converted to
 * HSV, the hue is turned by 180 degrees, and the result is converted back to RGB and packed with a
 * caller-chosen alpha. rgbToHsv produces the scales hsvToRgb expects: hue in degrees, saturation
 * and value as whole percentages.
 */
package com.miberen.mapapp.util;

import android.graphics.Color;

/**
 * Class to implement some color algorithms.<br>
 *   - complementary colors (with alpha)
 */
public class ColorUtil {

    /**
     * Hue runs from 0 to below 360 degrees; saturation and value are 0-100 percentages, and
     * hsvToRgb rescales these fields in place.
     */
    private static class HsvColor {
        public float hue;
        public float saturation;
        public float value;
    }

    private static class RgbColor {
        public int red;
        public int green;
        public int blue;
    }

    /**
     * Adds value, then wraps the sum into [0, 360) in steps of 360, so any finite offset works;
     * 300 + 180 = 480 becomes 120.
     */
    private static float normalizeDegrees(float angdeg, float value) {
        /* Now add value. */
        angdeg += value;
        /* Bring result back to the range 0-360. */
        for ( ; angdeg >= 360; )
            angdeg -= 360;
        for ( ; angdeg < 0; )
            angdeg += 360;

        return angdeg;
    }

    /* Complementary color is a color with 180 deg. */
    public static int getComplementaryColor (int color) {
        return getComplementaryColorWithAlpha(color, 255);
    }

    /* Complementary color is a color with 180 deg. */
    public static int getComplementaryColorWithAlpha (int color, int alpha) {
        // Only the RGB channels of color are read, so the input's own alpha never reaches the
        // result.
        RgbColor rgb = getComplementaryRgb(Color.red(color), Color.green(color), Color.blue(color));
        return Color.argb(
                alpha, rgb.red, rgb.green, rgb.blue);
    }

    /* Convert RGB to HSV. */
    private static HsvColor rgbToHsv(int r, int g, int b) {
        final int max = Math.max(Math.max(r, g), b);
        final float delta = max - Math.min(Math.min(r, g), b);

        HsvColor hsv = new HsvColor();
        // Black (max 0) gets saturation 0, so no division by zero happens; greys also have delta 0
        // and take the hue-0 branch.
        hsv.saturation = (max == 0 ? 0 : delta*100/max);
        if (hsv.saturation == 0)
            hsv.hue = 0;
        else if (r == max)
            hsv.hue = 60 * (g - b) / delta;
        else if (g == max)
            hsv.hue = 60 * (b - r) / delta + 120;
        else if (b == max)
            hsv.hue = 60 * (r - g) / delta + 240;
        // The red branch goes negative when blue exceeds green; (255, 0, 128) gives about -30.1,
        // which is lifted to about 329.9.
        if (hsv.hue < 0)
            hsv.hue += 360;

        // Integer division truncates: max 255 gives 100, and max 128 gives 50.
        hsv.value = max * 100 / 255;
        hsv.hue = Math.round(hsv.hue);
        hsv.saturation = Math.round(hsv.saturation);

        return hsv;
    }

    /* Convert HSV back to RGB. */
    private static RgbColor hsvToRgb (HsvColor hsv) {
        RgbColor rgb = new RgbColor();

        /* Achromatic case, set levels of grey */
        if (hsv.saturation == 0) {
            // With no saturation, all three channels get the same grey, the value percentage
            // scaled back to 0-255.
            rgb.blue = rgb.green = rgb.red = (int) Math.round(hsv.value*2.55);
        } else {

            /* Convert from 0-100 to 0.0-1.0; value goes from 0-100 to 0-255 */
            hsv.hue /= 60;
            hsv.saturation /= 100;
            hsv.value = Math.round(hsv.value * 2.55);

            // i is the 60-degree sector (0 to 5) and f the fraction within it. Pure red rotated to
            // hue 180 gives i 3, f 0 and value 255, so p 0, q 255, and case 3 yields cyan (0, 255,
            // 255).
            int i = (int) Math.floor(hsv.hue);
            double f = hsv.hue - i;
            int p = (int) Math.round(hsv.value * (1 - hsv.saturation));
            int q = (int) Math.round(hsv.value * (1 - hsv.saturation * f));
            int t = (int) Math.round(hsv.value * (1 - hsv.saturation * (1 - f)));
            switch (i) {
                case 0: rgb.red = (int) hsv.value; rgb.green = t; rgb.blue = p; break;
                case 1: rgb.red = q; rgb.green = (int) hsv.value; rgb.blue = p; break;
                case 2: rgb.red = p; rgb.green = (int) hsv.value; rgb.blue = t; break;
                case 3: rgb.red = p; rgb.green = q; rgb.blue = (int) hsv.value; break;
                case 4: rgb.red = t; rgb.green = p; rgb.blue = (int) hsv.value; break;
                default: rgb.red = (int) hsv.value; rgb.green = p; rgb.blue = q; break;
            }

        }

        return rgb;
    }

    /* Calc complementary RGB. */
    private static RgbColor getComplementaryRgb (int r, int g, int b) {
        /* Let's do everything in HSV. */
        HsvColor hsv = rgbToHsv(r, g, b);

        /* Rotate the hue by 180 degrees. */
        hsv.hue = normalizeDegrees(hsv.hue, 180);

        return hsvToRgb(hsv);
    }
}
