/*
 * Drives the route list and search result screens through Robolectric, starting each with the
 * intent the map screen sends. Routes are written into the shared RouteStore first. The list test
 * polls the main looper because the loader fills the adapter off the main thread. The store is
 * closed after every test so that the next test does not reuse the open one.
 */
package com.miberen.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.search.SearchResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The route list screen, opened as the map screen opens it, lists the stored routes; the search result screen lists the results it is given. */
@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() {
        RouteStore.close();
    }

    /** Runs the main looper until the condition holds (the route loader queries on its own thread). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with a 20 ms sleep each, about 4 s in all. It idles the main
        // looper every round so that results posted from the loader thread are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and assert, so a condition still false after the final try fails the test
        // instead of passing silently.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads the varargs as latitude, longitude pairs: points(59.30, 18.00, 59.31, 18.02) gives two
     * points. An odd count throws on latLon[i + 1].
     */
    private static ArrayList<AGeoPoint> points(double... latLon) {
        ArrayList<AGeoPoint> result = new ArrayList<>();
        for (int i = 0; i < latLon.length; i += 2) {
            result.add(new AGeoPoint(latLon[i], latLon[i + 1]));
        }
        return result;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void routeListShowsTheStoredRoutesNewestFirst() throws Exception {
        // getInstance returns the shared store, so the points inserted here are the ones the
        // activity's loader later queries.
        RouteStore store = RouteStore.getInstance(app);
        store.insertPoints(new WayPoint("Lake walk"), points(59.30, 18.00, 59.31, 18.02));
        store.insertPoints(new WayPoint("Ridge tour"), points(61.00, 14.00, 61.01, 14.01, 61.02, 14.03));

        // As TileMapActivity.openRouteList starts it: a plain intent, no extras.
        NSP2PRouteListFragmentActivity activity = Robolectric.buildActivity(NSP2PRouteListFragmentActivity.class,
                new Intent(app, NSP2PRouteListFragmentActivity.class)).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter can be null until the loader finishes, so both the null check and the exact
        // count of two rows are needed.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        ListAdapter adapter = list.getAdapter();
        View first = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        // Ridge tour was inserted second yet is row 0, which is what newest first means here. The
        // point text counts the coordinate pairs that were passed in.
        assertEquals("Ridge tour", text(first, R.id.name));
        assertEquals("3 points", text(first, R.id.points));
        assertEquals("Lake walk", text(second, R.id.name));
        assertEquals("2 points", text(second, R.id.points));
    }

    @Test
    public void searchResultScreenListsTheResultsItIsGiven() {
        ArrayList<SearchResult> results = new ArrayList<>();
        results.add(new SearchResult("Nominatim", "Uppsala", 59.8586, 17.6389));
        // This result uses the constructor that also takes a description, which the row shows in
        // its fdesc view.
        results.add(new SearchResult("Nominatim", "Uppsala domkyrka", "Cathedral", 59.8580, 17.6330));

        // As TileMapActivity.showSearchResults starts it on a phone.
        Intent i = new Intent(app, NSSearchResultFragmentActivity.class);
        i.putExtra(SearchResultsFragment.KEY_TITLE, "Uppsala");
        i.putParcelableArrayListExtra(SearchResultsFragment.KEY_RESULTS, results);
        NSSearchResultFragmentActivity activity = Robolectric.buildActivity(NSSearchResultFragmentActivity.class, i)
                .setup().get();

        ListView list = activity.findViewById(android.R.id.list);
        // No await is needed here: the results travel in the intent, so the adapter is filled once
        // setup returns.
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Uppsala domkyrka", text(second, R.id.label));
        assertEquals("Cathedral", text(second, R.id.fdesc));
    }
}
