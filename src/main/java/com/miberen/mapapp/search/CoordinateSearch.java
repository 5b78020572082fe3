/*
 * Turns typed coordinates into one search result. A MarkerOverlayProvider parses the term into a
 * two-element position array, and its network needs decide whether the search works offline.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.provider.ui.MarkerOverlayProvider;

import java.util.ArrayList;

public class CoordinateSearch extends BaseSearchProvider {

    private final MarkerOverlayProvider parser;

    public CoordinateSearch(MarkerOverlayProvider parser) {
        this.parser = parser;
    }

    @Override
    public ArrayList<SearchResult> search(Context ctx, String term) {
        // Stays null when the term does not parse, so callers get null rather than an empty list.
        ArrayList<SearchResult> searchResults = null;
        double[] position = new double[2];
        if (parser.parseInput(term, position)) {
            searchResults = new ArrayList<>();
            // position[0] is passed as latitude and position[1] as longitude.
            searchResults.add(new SearchResult(parser.getDescription(ctx), term, position[0], position[1]));
        }
        return searchResults;
    }

    @Override
    public boolean isOfflineCapable() {
        return !parser.requiresNetwork();
    }
}
