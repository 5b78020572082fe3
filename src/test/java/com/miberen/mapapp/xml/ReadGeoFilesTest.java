/*
 * Reads sample GPX, TCX, KML and KMZ files from the test resources through the format parsers into
 * a TrackBuilder, then checks the tracks, segments, points and waypoints collected. The KMZ case
 * zips the KML sample into a temporary archive, so both read paths must give the same result. One
 * test writes small documents to prove that a point never takes time, position or waypoint status
 * from the point before it. Another passes an AnalyzeDataCollector with an element listener to
 * check the feature counts and the order of reports. The last checks that an empty file fails with
 * a SAXException.
 */
package com.miberen.mapapp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.IsoDateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Geo files read through the parsers into TrackBuilder and AnalyzeDataCollector. */
@RunWith(RobolectricTestRunner.class)
public class ReadGeoFilesTest {

    /**
     * Robolectric's application context, which parseUri takes for opening the file URIs.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Resolves a name under the /geo/ classpath folder to a file URI. getResource returns null for
     * a missing name, so a misspelt name fails with a NullPointerException.
     */
    static Uri resource(String name) {
        return Uri.fromFile(new File(ReadGeoFilesTest.class.getResource("/geo/" + name).getFile()));
    }

    /**
     * Parses into a fresh builder with no element listener; the last argument is null.
     */
    private TrackBuilder read(XmlTrackParser parser, Uri uri) throws Exception {
        TrackBuilder builder = new TrackBuilder();
        parser.parseUri(ctx, builder, uri, null);
        return builder;
    }

    /**
     * Latitude and longitude must each match to within 1e-6 degrees.
     */
    private static void assertPoint(double lat, double lon, GeoPoint p) {
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lon, p.longitude, 1e-6);
    }

    @Test
    public void gpx11And10() throws Exception {
        TrackBuilder b = read(new GpxParser(true), resource("walk11.gpx"));
        ArrayList<Route2> tracks = b.getTracks();
        // The route and the track both come back as Route2 entries, the route first, so the track
        // count is 2.
        assertEquals(2, b.trackCount());
        Route2 route = tracks.get(0), walk = tracks.get(1);
        assertEquals("Ferry", route.getPoi().name);
        assertPoint(59.315, 18.1, route.getSegments().get(0).getPoints().get(1));
        assertEquals("Morning & walk", walk.getPoi().name);
        // The two trkseg elements stay two segments. The checked point is the second point of the
        // second segment.
        assertEquals(2, walk.getSegmentCount());
        GeoPoint last = walk.getSegments().get(1).getPoints().get(1);
        assertPoint(59.333, 18.066, last);
        assertEquals(27f, last.altitude, 0f);
        assertEquals(IsoDateUtil.parse("2024-05-01T08:06:30Z").getTime(), last.time);
        // An imported track comes out editable and not dirty, so reading a file does not count as
        // a change.
        assertTrue(walk.getPoi().editable);
        assertFalse(walk.getPoi().dirty);

        // Waypoints are collected apart from the tracks, in document order.
        assertEquals(2, b.waypoints.size());
        WayPoint start = b.waypoints.get(0);
        assertEquals("Start", start.getName());
        assertEquals("Town hall", start.getDescription());
        assertEquals(28f, start.getAltitude(), 0f);
        assertEquals(IsoDateUtil.parse("2024-05-01T07:55:00Z").getTime(), start.getTime());
        assertEquals(59.3251, b.waypoints.get(1).getLatitude(), 1e-6);

        // GPX 1.0 allows a speed per track point, and the parser maps it to GeoPoint.speed.
        Route2 ride = read(new GpxParser(true), resource("ride10.gpx")).getTracks().get(0);
        ArrayList<GeoPoint> points = ride.getSegments().get(0).getPoints();
        assertEquals(4.5f, points.get(0).speed, 0f);
        assertEquals(0f, points.get(1).speed, 0f);
        assertFalse(ride.getPoi().dirty);
    }

    @Test
    public void tcxLapsBecomeSegments() throws Exception {
        // GpxTrackParser reads TCX. Each Lap becomes one segment of a single track.
        TrackBuilder b = read(new GpxTrackParser(true, true), resource("run.tcx"));
        Route2 run = b.getTracks().get(0);
        assertEquals(1, b.trackCount());
        // The name is checked against a timestamp string and the address against the activity's
        // sport name. The inline TCX in a later test has the same form.
        assertEquals("2024-05-02T06:00:00Z", run.getPoi().name);
        assertEquals("Running", run.getPoi().address);
        assertEquals(2, run.getSegmentCount());
        GeoPoint p = run.getSegments().get(1).getPoints().get(0);
        assertPoint(55.609, 13.012, p);
        assertEquals(11f, p.altitude, 0f);
        assertEquals(IsoDateUtil.parse("2024-05-02T06:05:00Z").getTime(), p.time);
    }

    @Test
    public void kmlAndKmz() throws Exception {
        // A KMZ is a zip archive. Writing the sample KML as the doc.kml entry gives an archive
        // with the same content as the plain file.
        File kmz = File.createTempFile("hike", ".kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(Files.readAllBytes(new File(resource("hike.kml").getPath()).toPath()));
        }
        // Both readers get the same content, so every assertion in the loop must hold for each.
        for (TrackBuilder b : new TrackBuilder[]{read(new KmlParser(), resource("hike.kml")), read(new KmzTrackImporter(), Uri.fromFile(kmz))}) {
            WayPoint abisko = b.waypoints.get(0);
            assertEquals("Abisko", abisko.getName());
            assertEquals("Start of the trail", abisko.getDescription());
            assertEquals(68.358, abisko.getLatitude(), 1e-6);
            assertEquals(385f, abisko.getAltitude(), 0f);
            Route2 track = b.getTracks().get(0);
            assertEquals("Kungsleden", track.getPoi().name);
            ArrayList<GeoPoint> points = track.getSegments().get(0).getPoints();
            assertEquals(3, points.size());
            // KML coordinate tuples put longitude first, and assertPoint takes latitude first, so
            // this also checks that the axes are not swapped.
            assertPoint(68.3, 18.7, points.get(2));
        }
    }

    @Test
    public void pointsDoNotTakeOverTheDataOfTheOnesBefore() throws Exception {
        // One temporary file is rewritten for each format, and each read sees only the latest
        // content.
        File file = File.createTempFile("points", ".xml");
        // GPX: a waypoint without a time gets no time, not the time of the waypoint before
        Files.write(file.toPath(), ("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"59.3293\" lon=\"18.0686\"><time>2024-05-01T07:55:00Z</time><name>Start</name></wpt>"
                + "<wpt lat=\"59.3251\" lon=\"18.0711\"><name>Old town</name></wpt></gpx>").getBytes("UTF-8"));
        TrackBuilder gpx = read(new GpxParser(true), Uri.fromFile(file));
        // A waypoint without a time element must report -1.
        assertEquals(-1L, gpx.waypoints.get(1).getTime());

        // KML: a placemark with only a gx:Track does not repeat the point of the placemark before as a waypoint
        Files.write(file.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
                + "<Placemark><name>Abisko</name><Point><coordinates>18.7836,68.3580,385</coordinates></Point></Placemark>"
                + "<Placemark><name>Hike</name><gx:Track><gx:coord>18.78 68.35 390</gx:coord><gx:coord>18.75 68.33 420</gx:coord></gx:Track></Placemark>"
                + "</Document></kml>").getBytes("UTF-8"));
        TrackBuilder kml = read(new KmlParser(), Uri.fromFile(file));
        // Only the Point placemark becomes a waypoint. The gx:Track placemark becomes a track with
        // its two coords.
        assertEquals(1, kml.waypoints.size());
        assertEquals("Abisko", kml.waypoints.get(0).getName());
        assertEquals(2, kml.getTracks().get(0).getSegments().get(0).getPoints().size());

        // TCX: a Trackpoint without a Position is skipped, not added at the point before
        Files.write(file.toPath(), ("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">"
                + "<Activities><Activity Sport=\"Running\"><Id>2024-05-02T06:00:00Z</Id><Lap StartTime=\"2024-05-02T06:00:00Z\"><Track>"
                + "<Trackpoint><Time>2024-05-02T06:00:00Z</Time><Position><LatitudeDegrees>55.6050</LatitudeDegrees><LongitudeDegrees>13.0038</LongitudeDegrees></Position></Trackpoint>"
                + "<Trackpoint><Time>2024-05-02T06:01:00Z</Time></Trackpoint>"
                + "<Trackpoint><Time>2024-05-02T06:02:00Z</Time><Position><LatitudeDegrees>55.6070</LatitudeDegrees><LongitudeDegrees>13.0080</LongitudeDegrees></Position></Trackpoint>"
                + "</Track></Lap></Activity></Activities></TrainingCenterDatabase>").getBytes("UTF-8"));
        ArrayList<GeoPoint> run = read(new GpxTrackParser(true, true), Uri.fromFile(file)).getTracks().get(0).getSegments().get(0).getPoints();
        // Three Trackpoints, one without a Position, give two points. The second point is the
        // third Trackpoint's position.
        assertEquals(2, run.size());
        assertPoint(55.607, 13.008, run.get(1));
    }

    @Test
    public void analysisCountsTheFeatures() throws Exception {
        AnalyzeDataCollector dc = new AnalyzeDataCollector();
        ArrayList<ElementListener.ElementType> seen = new ArrayList<>();
        // seen::add records each ElementType as the parser reports it. The expected list puts
        // waypoints first and each track after its segments.
        new GpxParser().parseUri(ctx, dc, resource("walk11.gpx"), seen::add);
        assertEquals("[Waypoint, Waypoint, Route, Tracksegment, Tracksegment, Track]", seen.toString());
        assertEquals(2, dc.getTrackCount());
        // The counts describe walk11.gpx: the route counts toward the 2 tracks as in the
        // TrackBuilder test, with 6 points and 2 waypoints. Altitude is present and speed is not.
        assertEquals(2, dc.getMaxCount());
        assertEquals(6, dc.getPointCount());
        assertEquals(2, dc.getWaypointCount());
        assertEquals(3, dc.getStatusCode());
        assertTrue(dc.hasAltitudes);
        assertFalse(dc.hasSpeeds);
        // The expected source name is the same text the TrackBuilder test reads as the walk
        // track's name.
        assertEquals("Morning & walk", dc.getSourceName());
    }

    @Test
    public void unreadableFileIsReported() throws Exception {
        // A zero-length file has no root element, so parsing must fail. The test passes only if a
        // SAXException reaches the caller.
        File empty = File.createTempFile("empty", ".gpx");
        try {
            new GpxParser(true).parseUri(ctx, new TrackBuilder(), Uri.fromFile(empty), null);
            fail("an empty file must not parse");
        } catch (SAXException expected) {
            // reported to the caller
        }
    }
}
