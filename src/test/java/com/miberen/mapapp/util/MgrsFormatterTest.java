/*
 * Converts three known places to UTM with MgrsConverter2, then turns them into MGRS text with
 * MgrsFormatter, covering an even zone, an odd zone and the southern hemisphere. One GridCoord is
 * reused: each convert overwrites it and copyFrom reads it straight after, so convert has to come
 * before each format.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MgrsFormatterTest {

    /** UTM values worked out with the Krueger series on WGS84; letters by the MGRS (AA) scheme. */
    @Test
    public void utmAndMgrsOfKnownPlaces() {
        MgrsConverter2 utm = new MgrsConverter2();
        // MgrsConverter2 is also a CoordinateFormatter, and its UTM text is the form UtmSearch
        // parses in PlaceSearchTest.
        CoordinateFormatter formatter = utm;
        assertEquals("34V 333230 6580391", formatter.formatCoordinates(59.3293, 18.0686));

        GridCoord grid = new GridCoord();
        MgrsFormatter mgrs = new MgrsFormatter();
        // Stockholm: even zone, column set 1 (A-H), rows offset by five.
        utm.convert(59.3293, 18.0686, grid);
        // The string is zone 34V, square letters CL, then easting 33230 and northing 80391. Those
        // are the UTM values without their leading 100 km digits: 333230 becomes 33230 and 6580391
        // becomes 80391.
        assertEquals("34VCL3323080391", mgrs.copyFrom(grid).toString());
        // Berlin: odd zone, column set 3 (S-Z).
        utm.convert(52.5163, 13.3777, grid);
        assertEquals("33UUU8991819702", mgrs.copyFrom(grid).toString());
        // Sydney: southern hemisphere, column set 2 (J-R).
        utm.convert(-33.8568, 151.2153, grid);
        assertEquals("56HLH3490152289", mgrs.copyFrom(grid).toString());
    }
}
