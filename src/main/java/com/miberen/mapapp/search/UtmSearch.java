/*
 * Converts a typed UTM reference into one search result through MgrsConverter2, so no network is
 * needed. The typed term itself becomes the address label, and a parse failure is logged and gives
 * null.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.MgrsConverter2;

import java.util.ArrayList;

/**
 * Convert UTM entry to Lat/Long.
 */
public class UtmSearch extends BaseSearchProvider {

    @Override
    public ArrayList<SearchResult> search(Context ctx, String term) {
        MgrsConverter2 converter = new MgrsConverter2();
        ArrayList<SearchResult> searchResults = null;
        try {
            double[] position = new double[2];
            // The return value isn't checked; invalid input is detected only through an exception.
            converter.parseUtm(term, position);
            // position[0] is passed as latitude and position[1] as longitude.
            SearchResult result = new SearchResult("UTM", term, position[0], position[1]);
            searchResults = wrapResult(result);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return searchResults;
    }

    @Override
    public boolean isOfflineCapable() {
        return true;
    }
}
