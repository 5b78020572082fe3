/*
 * Checks coordinate conversion: each listed code must round-trip a sample point from
 * longitude/latitude to grid and back, some codes must hit known grid values, and the UTM and MGRS
 * converters must format, parse and box one point consistently.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.MgrsConverter;
import com.miberen.mapapp.util.MgrsConverter2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EPSG codes of ProjectionRegistry, UTM and MGRS text both ways, zone boxes. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateSystemsTest {

    @Test
    public void everyListedCodeTransformsBothWays() {
        ProjectionRegistry registry = ProjectionRegistry.getInstance();
        // code, longitude, latitude of a point inside its area
        double[][] samples = {{4326, 18.07, 59.33}, {3857, 18.07, 59.33}, {3348, -75.7, 45.42}, {27700, -0.1275, 51.5072},
                {2193, 174.78, -41.29}, {2263, -73.97, 40.78}, {3006, 18.0686, 59.3293}, {4283, 151.21, -33.87},
                {4647, 9.99, 53.55}, {3347, -79.38, 43.65}, {4269, -77.04, 38.9}, {4267, -77.04, 38.9},
                {32118, -73.97, 40.78}, {100000, -96.0, 40.0}};
        double[] grid = new double[2], back = new double[2];
        for (double[] s : samples) {
            int code = (int) s[0];
            // The first flag chooses direction: false maps longitude/latitude into grid, true maps
            // grid back into back.
            registry.transformPoint(code, s[1], s[2], grid, false, true);
            registry.transformPoint(code, grid[0], grid[1], back, true, true);
            // 1e-6 degrees is about 0.11 m of latitude.
            assertEquals("lon " + code, s[1], back[0], 1e-6);
            assertEquals("lat " + code, s[2], back[1], 1e-6);
        }
        // SWEREF 99 TM, values from the Krüger series on GRS80 (central meridian 15, k 0.9996)
        registry.transform(3006, 18.0686, 59.3293, grid);
        assertEquals(674571.866, grid[0], 0.01);
        assertEquals(6580743.008, grid[1], 0.01);
        registry.transformPoint(3006, 15.0, 62.0, grid, false, false);
        // On the central meridian the easting equals the 500000 m false easting.
        assertEquals(500000.0, grid[0], 0.01);
        assertEquals(6874180.148, grid[1], 0.01);
        registry.transformPoint(3857, 18.0, 0.0, grid, false, true);
        // Web Mercator x is the sphere radius times the longitude in radians: 6378137 × 0.3141593
        // ≈ 2003750.8 m.
        assertEquals(6378137.0 * Math.toRadians(18.0), grid[0], 0.01);
        registry.transformPoint(27700, -0.1275, 51.5072, grid, false, true);
        assertEquals(530050, grid[0], 50);
        assertEquals(180358, grid[1], 50);
        assertEquals("SWEREF 99 TM (EPSG:3006)", registry.epsgLabel(RuntimeEnvironment.getApplication(), 3006));
    }

    @Test
    public void utmAndMgrsText() {
        MgrsConverter2 utm = new MgrsConverter2();
        // 18.0686 E lies in zone 34 (18 to 24 E) and 59.3293 N in band V (56 to 64 N).
        assertEquals("34V 333230 6580391", utm.formatCoordinates(59.3293, 18.0686));
        double[] latLon = new double[2];
        utm.parseUtm("34V 333230 6580391", latLon);
        assertEquals(59.3293, latLon[0], 1e-5);
        assertEquals(18.0686, latLon[1], 1e-5);

        BBox box = new BBox();
        utm.toBox(18.0686, 59.3293, box);
        // The box of that zone and band: north 64, east 24, south 56, west 18.
        assertEquals(new BBox(64, 24, 56, 18).toString(), box.toString());
        utm.toBox(5.32, 60.39, box); // Bergen: zone 32 is widened in band V
        // Zone 32V runs 3 to 12 E instead of the regular 6 to 12.
        assertEquals(new BBox(64, 12, 56, 3).toString(), box.toString());

        MgrsConverter mgrs = new MgrsConverter();
        mgrs.setSeparator(" ");
        // MGRS keeps the last five digits of the UTM easting and northing: 333230 gives 33230 and
        // 6580391 gives 80391, behind the square letters CL.
        assertEquals("34V CL 33230 80391", mgrs.formatCoordinates(59.3293, 18.0686));
        // The parser also accepts the form with no separators.
        mgrs.mgrsToLatLon("34VCL3323080391", latLon);
        assertEquals(59.3293, latLon[0], 1e-5);
        assertEquals(18.0686, latLon[1], 1e-5);
        double[] coarse = new double[2];
        // One digit per axis is 10 km precision, so "3 8" must equal 30000 and 80000.
        mgrs.mgrsToLatLon("34V CL 3 8", coarse);
        mgrs.mgrsToLatLon("34V CL 30000 80000", latLon);
        assertEquals(latLon[0], coarse[0], 1e-9);
        assertEquals(latLon[1], coarse[1], 1e-9);
    }
}
