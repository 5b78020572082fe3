/*
 * Finds Wikipedia articles near a point through the MediaWiki geosearch API. A request URL is
 * built from the coordinates and a fixed radius, the response is downloaded as UTF-8 JSON, and
 * each entry under query.geosearch becomes a SearchResult with its title and position. Plain text
 * search without coordinates returns null, and the query string is never used.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.search.BaseSearchProvider;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.HttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WikipediaSearchProvider extends BaseSearchProvider {

    /**
     * Radius in metres, sent as the gsradius parameter.
     */
    private int searchRadius = 10000;

    private String buildSearchUrl(double lat, double lon) {
        // In gscoord, latitude comes first and longitude second, separated by "|".
        return "https://en.wikipedia.org/w/api.php?action=query&list=geosearch&gsradius="
                + Integer.toString(searchRadius)
                + "&gscoord=" + GeoUtils.formatDegrees(lat) + "|" + GeoUtils.formatDegrees(lon)
                + "&format=json";
    }

    @Override
    public ArrayList<SearchResult> search(Context ctx, String query) {
        //INFO: not supported
        return null;
    }

    public ArrayList<SearchResult> search(Context ctx, String query, double lat, double lon) {
        return searchNear(ctx, query, lat, lon);
    }

    /**
     * Looks up Wikipedia articles around the given coordinates; the query is not used.
     *
     * @return Returns a list of search results, empty if there are none or the lookup failed.
     */
    @Override
    public ArrayList<SearchResult> searchNear(Context ctx, String query, double latitude, double longitude) {
        ArrayList<SearchResult> result = new ArrayList<SearchResult>();

        try {
            // Any failure, whether network, bad JSON or a missing key, is logged and whatever was
            // parsed up to that point is returned, so the list can be partial as well as empty.
            final String content = HttpUtils.downloadUtf8(buildSearchUrl(latitude, longitude));
            final JSONObject json = (new JSONObject(content)).getJSONObject("query");
            System.out.println(json);
            final JSONArray jsonResults = json.getJSONArray("geosearch");
            final int len = jsonResults.length();
            for (int i = 0; i < len; i++) {
                final JSONObject jResult = jsonResults.getJSONObject(i);
                final String title = jResult.getString("title");
                double lat = jResult.getDouble("lat");
                double lon = jResult.getDouble("lon");
                // Every result gets the same source label and a fixed description text.
                final SearchResult sr = new SearchResult("Wikipedia", title, "desc", lat, lon);
                result.add(sr);
            }


        } catch (Exception e) {
            AppLog.logException(e);
        }

        return result;
    }
}
