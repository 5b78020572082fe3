/*
 * Decodes encoded polyline strings into AGeoPoint lists with PolylineCodec.decodePoints. Its
 * boolean argument says whether each point carries a third value, the altitude. Coordinates are
 * compared to 1e-9 degrees through assertPoint.
 */
package com.miberen.mapapp.util;

import static org.junit.Assert.assertEquals;

import com.miberen.mapapp.model.AGeoPoint;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolylineCodecTest {

    /**
     * Checks latitude and longitude only; altitude is asserted on its own where the points have
     * it.
     */
    private static void assertPoint(double lat, double lon, AGeoPoint p) {
        assertEquals(lat, p.getLatitude(), 1e-9);
        assertEquals(lon, p.getLongitude(), 1e-9);
    }

    @Test
    public void decodesDocumentedExample() {
        // With false, every point takes two values, which gives three points here.
        ArrayList<AGeoPoint> pts = new PolylineCodec().decodePoints("_p~iF~ps|U_ulLnnqC_mqNvxq`@", false);
        assertEquals(3, pts.size());
        assertPoint(38.5, -120.2, pts.get(0));
        assertPoint(40.7, -120.95, pts.get(1));
        assertPoint(43.252, -126.453, pts.get(2));
    }

    /** Routing answers carry a third value per point, the altitude in centimetres. */
    @Test
    public void decodesWithAltitude() {
        // With true, every point takes three values. Altitudes in centimetres come out in metres,
        // so 1250 cm reads as 12.5, and negative heights such as -3 m are kept.
        ArrayList<AGeoPoint> pts = new PolylineCodec().decodePoints("cwbiJw_hmBcmA_DgOmo@nFzEhpC", true);
        assertEquals(3, pts.size());
        assertPoint(59.3301, 18.0712, pts.get(1));
        assertEquals(12.5f, pts.get(0).getAltitude(), 1e-4);
        assertEquals(20.25f, pts.get(1).getAltitude(), 1e-4);
        assertPoint(59.3289, 18.0701, pts.get(2));
        assertEquals(-3f, pts.get(2).getAltitude(), 1e-4);
    }
}
