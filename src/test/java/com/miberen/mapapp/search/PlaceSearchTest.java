/*
 * Runs the place search providers and checks what they return. The online ones are
 * NominatimSearch, GoogleSearch, the NominatimUtils reverse lookup and WikipediaSearchProvider,
 * and they get their answers from the handlers registered in the setup. The offline ones read the
 * query text themselves: CoordinateSearch with a plug-in, and UtmSearch. Each test builds fresh
 * providers, so the only shared state is the setup's registration, which has to be in place before
 * any online search runs.
 */
package com.miberen.mapapp.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miberen.mapapp.WikipediaSearchProvider;
import com.miberen.mapapp.provider.ui.MarkerOverlayProvider;
import com.miberen.mapapp.util.HttpUtils;
import com.miberen.stubs.GoogleMapsStandIn;
import com.miberen.stubs.NominatimStandIn;
import com.miberen.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

/** The place search providers and the Nominatim reverse lookup. */
@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

    /**
     * Robolectric application context, passed as the first argument of every search call.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Before each test this starts StandInServer and registers a handler under each HOST, so the
     * Nominatim and Google requests in onlineProviders are answered by those handlers.
     */
    @Before
    public void standIns() throws Exception {
        StandInServer.start();
        StandInServer.register(NominatimStandIn.HOST, new NominatimStandIn());
        StandInServer.register(GoogleMapsStandIn.HOST, new GoogleMapsStandIn());
    }

    @Test
    public void onlineProviders() throws Exception {
        ArrayList<SearchResult> osm = new NominatimSearch().search(ctx, "Stockholm");
        assertEquals(3, osm.size());
        assertEquals("place, city", osm.get(0).getDescription());
        assertEquals(59.3293, osm.get(0).getLatitude(), 1e-6);
        assertTrue(osm.get(2).getAddress().startsWith("Stockholms centralstation, Centralplan"));

        ArrayList<SearchResult> google = new GoogleSearch().search(ctx, "teborg");
        assertEquals(1, google.size());
        assertEquals("Google", google.get(0).getProvider());
        assertEquals(11.9746, google.get(0).getLongitude(), 1e-6);
        // A query with no match gives null, not an empty list, so callers must test for null
        // before reading results.
        assertNull(new GoogleSearch().search(ctx, "Atlantis"));

        NominatimUtils nominatim = new NominatimUtils();
        // The reverse lookup has two steps: getReverseUrl builds the request for a latitude and
        // longitude, and HttpUtils.downloadUtf8 fetches it. The text is then parsed into a
        // JSONObject that getRoad and getSuburb both read.
        JSONObject reverse = new JSONObject(HttpUtils.downloadUtf8(nominatim.getReverseUrl(59.3255, 18.0705)));
        assertEquals("Västerlånggatan", nominatim.getRoad(reverse));
        // getSuburb gives two parts joined by ", ".
        assertEquals("Gamla stan, Stockholms län", nominatim.getSuburb(reverse));

        // https: the stand-in (plain http) can't answer it, so the lookup ends empty
        assertTrue(new WikipediaSearchProvider().search(ctx, "", 59.33, 18.07).isEmpty());
    }

    @Test
    public void offlineProviders() {
        // a coordinate plug-in as the app's plug-in manager hands it in: "lat lon" in decimal degrees
        MarkerOverlayProvider plugin = (MarkerOverlayProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MarkerOverlayProvider.class}, (proxy, method, args) -> {
                    // The proxy answers getDescription with the label that CoordinateSearch
                    // reports as the result's provider. Every other call is treated as the parse
                    // method, with the query text in args[0] and a double array to fill in
                    // args[1].
                    if (method.getName().equals("getDescription")) {
                        return "Decimal degrees";
                    }
                    // The text is split on single spaces, so "67.85 20.22" gives two parts written
                    // to index 0 and 1. Any other number of parts returns false and leaves the
                    // array alone, which is how "Kiruna" ends in null below.
                    String[] parts = ((String) args[0]).split(" ");
                    boolean ok = parts.length == 2;
                    for (int i = 0; ok && i < 2; i++) {
                        ((double[]) args[1])[i] = Double.parseDouble(parts[i]);
                    }
                    return ok;
                });
        // The plug-in fills 67.85 and 20.22, and the result's longitude is the second value,
        // matched exactly with delta 0.
        SearchResult r = new CoordinateSearch(plugin).search(ctx, "67.85 20.22").get(0);
        assertEquals("Decimal degrees", r.getProvider());
        assertEquals(20.22, r.getLongitude(), 0);
        assertNull(new CoordinateSearch(plugin).search(ctx, "Kiruna"));

        // Zone 34V, easting 333230 and northing 6580391 convert back to about 59.3293 N, 18.0686
        // E, the same place MgrsFormatterTest formats into this text.
        r = new UtmSearch().search(ctx, "34V 333230 6580391").get(0);
        assertEquals(59.3293, r.getLatitude(), 1e-5);
        assertEquals(18.0686, r.getLongitude(), 1e-5);
        // A letter inside the easting, or a comma decimal in it, makes UtmSearch return null.
        assertNull(new UtmSearch().search(ctx, "34V 3332x0 6580391"));
        assertNull(new UtmSearch().search(ctx, "34V 333230,5 6580391"));
    }
}
