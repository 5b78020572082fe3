/*
 * Checks how Angle parses decimal, degree-minute and degree-minute-second text, how UnitFormatter
 * formats the same styles, and that blank or malformed input is rejected. Parsing and formatting
 * are separate static entry points, and mostly the same Stockholm values, 59.3293 and 18.0686,
 * pass through both.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AngleTest {

    @Test
    public void parsesDecimalDmAndDms() {
        // fromDecimalString accepts a comma as the decimal separator, so "52,32924" reads as
        // 52.32924.
        assertEquals(52.32924, Angle.fromDecimalString("52,32924").getDecimalDegrees(), 1e-9);
        // Minutes add n/60 and seconds n/3600 of a degree: 52 + 0.316667 + 0.011944 = 52.328611.
        assertEquals(52 + 19 / 60d + 43 / 3600d, Angle.parseAngle("52°19´43´´ N").getDecimalDegrees(), 1e-9);
        // The hemisphere letter may come first, and a comma-decimal minute value is accepted: 52 +
        // 19.5/60 = 52.325.
        assertEquals(52.325, Angle.parseAngle("N52 19,5").getDecimalDegrees(), 1e-9);
        // A trailing W makes the parsed angle negative.
        assertEquals(-(14 + 16 / 60d + 28.5 / 3600d), Angle.parseAngle("14 16 28.5 W").getDecimalDegrees(), 1e-9);
    }

    @Test
    public void formatsDecimalDmAndDms() {
        // The sign becomes the hemisphere letter and the number is shown without it, so -18.0686
        // prints as "18.0686 ° W".
        assertEquals("59.3293 ° N 18.0686 ° W",
                UnitFormatter.formatLatLonWithSeparator(RuntimeEnvironment.getApplication(), 59.3293, -18.0686, " "));
        // 0.3293° = 19.758' = 19'45.48"; 0.0686° = 4.116' = 4'06.96"
        assertEquals("59°19.758'N 18°4.116'E", UnitFormatter.formatLatLonDegMin(59.3293, 18.0686, " "));
        // formatLatLonSteady pads minutes to two digits ("04"), while formatLatLonDegMin does not
        // ("4.116").
        assertEquals("59°19'45.48\"N 18°04'06.96\"E", UnitFormatter.formatLatLonSteady(59.3293, 18.0686, " "));
        // 0.8568° = 51.408', and 0.408' = 24.48", which shows as 24.5". It reads S because the
        // value is negative.
        assertEquals("33°51'24.5\"S", new Angle(-33.8568).formatLatitude(Angle.AngleFormat.DEGMINSEC));
    }

    @Test
    public void emptyOrMalformedCoordinateIsRejected() {
        Angle angle = new Angle(0.0);
        // Input of only spaces fails validate, after which getErrorMessage gives the prompt to
        // enter a value.
        assertFalse(angle.validate("  "));
        assertEquals("Please enter a value.", angle.getErrorMessage(RuntimeEnvironment.getApplication()));
        // Both parsers throw NumberFormatException on a second decimal point instead of returning
        // a partial value.
        try {
            Angle.fromDecimalString("52.5.3");
            fail();
        } catch (NumberFormatException expected) {
        }
        try {
            Angle.parseAngle("52.5.3");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
