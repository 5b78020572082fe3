/*
 * Geocodes a free-text term through the Google geocoding JSON web service. It downloads the reply,
 * checks its status, and turns each result's formatted address and location into a search result.
 * Any failure, including malformed JSON or a missing field, is logged and gives null.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use Google for searching.
 */
public class GoogleSearch extends BaseSearchProvider {

    @Override
    public ArrayList<SearchResult> search(Context ctx, String searchTerm) {
        try {
            String jsonTxt = fetchText("http://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(searchTerm) + "&ka&sensor=false");
            JSONObject json = new JSONObject(jsonTxt);
            String status = json.getString("status");
            // Any status other than "OK" skips the parsing and falls through to return null rather
            // than an empty list.
            if (status != null && "OK".equals(status)) {
                JSONArray results = json.getJSONArray("results");
                ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>();
                final int resultCount = results.length();
                for (int i = 0; i < resultCount; i++) {
                    JSONObject result = (JSONObject) results.get(i);
                    String address = result.getString("formatted_address");
                    JSONObject geom = result.getJSONObject("geometry");
                    if (null != geom) {
                        JSONObject location = geom.getJSONObject("location");
                        double lat = location.getDouble("lat");
                        double lng = location.getDouble("lng");
                        // Passes an empty description, whereas the four-argument constructor would
                        // leave it null.
                        searchResults.add(new SearchResult("Google", address, "", lat, lng));
                    }
                }
                return searchResults;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return null;
    }
}
