/*
 * Routes through GraphHopperRouter against RoutingStandIn, reached as the JVM HTTP proxy, and
 * checks the route's name, endpoints, altitudes, instructions, turn points and the distance and
 * time stored in its provider; a second test checks the errors for too few points and for a
 * refused request.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Route;
import com.miberen.stubs.RoutingStandIn;
import com.miberen.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** Routing through GraphHopperRouter: request, polyline decoding, instructions. */
@RunWith(RobolectricTestRunner.class)
public class GraphHopperRouterTest {

    @Before
    public void standIn() throws Exception {
        StandInServer.start();
        // The routing URL is one of the code's hidden strings, so its host is not written in
        // stubs/hosts: the test reaches the stand-in as the JVM's HTTP proxy.
        StandInServer.register(new URL(JsonRequestHelper.getRoutingUrl()).getHost(), new RoutingStandIn());
        // Java's HTTP client reads these properties for new connections; noProxy clears them so
        // later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "80");
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void routeWithInstructions() {
        // Start, one via point and end; vehicleAt(1) gives a route named bike.
        GraphHopperRouter.RouteResult result = new GraphHopperRouter().route(GraphHopperRouter.vehicleAt(1),
                new AGeoPoint(66.0, 16.0), new AGeoPoint(66.0, 18.0), new AGeoPoint(68.0, 18.0));
        assertTrue(result.error, result.success);
        Route route = result.route;
        assertEquals("bike", route.name);
        AGeoPoint first = route.waypoints.get(0), last = route.waypoints.get(route.waypoints.size() - 1);
        assertEquals(16.0, first.getLongitude(), 1e-5);
        assertEquals(68.0, last.getLatitude(), 1e-5);
        // heights of stubs/data/terrain.txt at the grid nodes
        assertEquals(800f, first.getAltitude(), 0.01f);
        assertEquals(700f, last.getAltitude(), 0.01f);
        assertEquals(3, route.instructions.size());
        assertEquals("Continue to via point 1", route.instructions.get(0).text);
        assertEquals(4, route.instructions.get(2).turnType);
        // The last instruction points at the last waypoint.
        assertEquals(route.waypoints.size() - 1, route.instructions.get(2).pointIndices[0]);
        // the turn points: the start of every instruction after the first
        assertEquals(2, route.points.size());
        // The first turn point is the via point at 18 E.
        assertEquals(18.0, route.points.get(0).getLongitude(), 1e-5);
        // distance and time go into the route's provider; 15 km/h by bike
        assertEquals(15 / 3.6, route.provider.rating / (route.provider.createdAt / 1000.0), 0.01);
        // The provider's distance equals the first two instructions' distances within 1 m.
        assertEquals(route.instructions.get(0).distance + route.instructions.get(1).distance, route.provider.rating, 1);
    }

    @Test
    public void errorsAreReported() {
        GraphHopperRouter router = new GraphHopperRouter();
        // No points at all.
        GraphHopperRouter.RouteResult none = router.route("foot");
        assertFalse(none.success);
        assertEquals("At least 2 points must be given!", none.error);
        // The server refuses this car request with HTTP 400, which must show in the error text.
        GraphHopperRouter.RouteResult refused = router.route("car", new AGeoPoint(66.0, 16.0), new AGeoPoint(66.0, 18.0));
        assertFalse(refused.success);
        assertTrue(refused.error, refused.error.contains("400"));
    }
}
