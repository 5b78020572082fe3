/*
 * Writes waypoints, a two-segment track and a route with each export writer, reads every file back
 * with the matching parser, and checks that names, descriptions and coordinates survive. Writers
 * and parsers are paired by array index, so both arrays must keep the same order. Names and
 * descriptions contain ampersands and angle brackets, which round-trip only when the writers
 * escape them. The checks after each loop cover data only some formats are tested for: GPX
 * waypoint time and altitude, KML speed, and the GPX route name.
 */
package com.miberen.mapapp.xml;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.model.WayPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** Waypoints, tracks and routes written to GPX, KML and KMZ and read back. */
@RunWith(RobolectricTestRunner.class)
public class WriteGeoFilesTest {

    /**
     * Each test writes into its own temporary folder, removed after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Reads a written file into a fresh TrackBuilder with no element listener.
     */
    private TrackBuilder readBack(XmlTrackParser parser, File file) throws Exception {
        TrackBuilder builder = new TrackBuilder();
        parser.parseUri(ctx, builder, Uri.fromFile(file), null);
        return builder;
    }

    @Test
    public void waypoints() throws Exception {
        // Times are epoch milliseconds. The second waypoint is 3600000 ms, one hour, later and is
        // built without an altitude.
        WayPoint hut = new WayPoint("Hut <Tarfala>", 67.9122, 18.6106, 1130, 1714550400000L);
        hut.setDescription("Glacier & research");
        WayPoint[] points = {hut, new WayPoint("Peak", 67.9, 18.5167, 1714554000000L)};
        // the writers as WayPointStore picks them for GPX, KML and KMZ
        AbstractCallback<?>[] writers = {new GpxWaypointWriter("test"), new WayPointKmlWriter(ctx), new KmlWayPointExporter(ctx)};
        XmlTrackParser[] parsers = {new GpxParser(true), new KmlParser(), new KmzTrackImporter()};
        // Index i pairs writers[i] with parsers[i], and the files are named points0 to points2 by
        // that index.
        for (int i = 0; i < writers.length; i++) {
            File file = new File(dir.getRoot(), "points" + i);
            @SuppressWarnings("unchecked")
            AbstractCallback<WayPoint> writer = (AbstractCallback<WayPoint>) writers[i];
            writer.writeFile(ctx, file, points);
            ArrayList<WayPoint> back = readBack(parsers[i], file).waypoints;
            assertEquals(2, back.size());
            assertEquals("Hut <Tarfala>", back.get(0).getName());
            assertEquals("Glacier & research", back.get(0).getDescription());
            assertEquals(67.9122, back.get(0).getLatitude(), 1e-6);
            assertEquals(18.5167, back.get(1).getLongitude(), 1e-6);
        }
        // Time and altitude are checked only on the GPX file, points0.
        WayPoint gpxHut = readBack(new GpxParser(true), new File(dir.getRoot(), "points0")).waypoints.get(0);
        assertEquals(1714550400000L, gpxHut.getTime());
        assertEquals(1130f, gpxHut.getAltitude(), 0f);
    }

    @Test
    public void tracks() throws Exception {
        Route2 track = new Route2(new Poi("Lap & back", null, "Evening"));
        for (int s = 0; s < 2; s++) {
            Route2.RouteSegment segment = new Route2.RouteSegment();
            for (int i = 0; i < 3; i++) {
                // The point number k = 3s + i runs from 0 to 5. Latitude rises 0.001 per point
                // from 59.33, altitude is 20 + i, speed is 1.5, and times are 60000 ms apart. So
                // point 4 has latitude 59.334 and time base + 240000.
                segment.addPoint(new GeoPoint(59.33 + 0.001 * (3 * s + i), 18.06, 20 + i, 1.5f, 0, 4, 1714550400000L + 60000L * (3 * s + i)));
            }
            track.addSegment(segment);
        }
        // as TrackDatabase writes GPX, KML (multitrack and tour) and KMZ
        File gpx = new GpxTrackWriter("test").writeFile(ctx, new File(dir.getRoot(), "t.gpx"), track);
        File kml = new TrackKmlWriter().export(ctx, new File(dir.getRoot(), "t.kml"), track);
        File kmz = new GpxTrackImporter().export(ctx, new File(dir.getRoot(), "t.kmz"), track);
        File tour = new SingleTrackKmlWriter(4).export(ctx, new File(dir.getRoot(), "tour.kml"), track);
        // Each writer returns the File it wrote, and that file is what is read back.
        File[] files = {gpx, kml, kmz, tour};
        XmlTrackParser[] parsers = {new GpxParser(true), new KmlParser(), new KmzTrackImporter(), new KmlParser()};
        for (int i = 0; i < files.length; i++) {
            // The test expects all six points in the first segment, so every format must read the
            // two written segments back as one.
            Route2 back = readBack(parsers[i], files[i]).getTracks().get(0);
            assertEquals("Lap & back", back.getPoi().name);
            ArrayList<GeoPoint> points = back.getSegments().get(0).getPoints();
            assertEquals(6, points.size());
            GeoPoint p = points.get(4);
            assertEquals(59.334, p.latitude, 1e-6);
            assertEquals(18.06, p.longitude, 1e-6);
            assertEquals(1714550400000L + 240000L, p.time);
        }
        // Speed is checked only for the KML file: the last point must keep its 1.5.
        assertEquals(1.5f, readBack(new KmlParser(), kml).getTracks().get(0).getSegments().get(0).getPoints().get(5).speed, 0f);
    }

    @Test
    public void routes() throws Exception {
        WayPoint info = new WayPoint("Ferry <route>");
        info.title = "boat";
        ArrayList<AGeoPoint> shape = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Point i has latitude 59.32 - 0.005i and longitude 18.08 + 0.01i, so point 3 is
            // (59.305, 18.11).
            shape.add(new AGeoPoint(59.32 - 0.005 * i, 18.08 + 0.01 * i, 2));
        }
        // Only the third list carries points, and the checks below show that they become the
        // points of the exported route.
        Route route = new Route(info, new ArrayList<AGeoPoint>(), shape);
        // as RouteStore writes GPX, KML and KMZ
        File gpx = new GpxRouteWriter("test").writeFile(ctx, new File(dir.getRoot(), "r.gpx"), route);
        File kml = new RouteKmlWriter().export(ctx, new File(dir.getRoot(), "r.kml"), route);
        File kmz = new KmlRouteExporter().export(ctx, new File(dir.getRoot(), "r.kmz"), route);
        File[] files = {gpx, kml, kmz};
        // GpxParser is built with no argument here, unlike the true flag used for waypoints and
        // tracks.
        XmlTrackParser[] parsers = {new GpxParser(), new KmlParser(), new KmzTrackImporter()};
        for (int i = 0; i < files.length; i++) {
            Route2 back = readBack(parsers[i], files[i]).getTracks().get(0);
            ArrayList<GeoPoint> points = back.getSegments().get(0).getPoints();
            assertEquals(4, points.size());
            assertEquals(59.305, points.get(3).latitude, 1e-6);
            assertEquals(18.11, points.get(3).longitude, 1e-6);
        }
        // The route name is checked for GPX only.
        assertEquals("Ferry <route>", readBack(new GpxParser(), gpx).getTracks().get(0).getPoi().name);
    }
}
