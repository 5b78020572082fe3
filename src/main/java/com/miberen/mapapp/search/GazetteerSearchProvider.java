/*
 * Overrides the base search so that every query, whatever the term, returns null instead of a
 * list. It reads neither the context nor the term.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import java.util.ArrayList;

/**
 * The gazetteer (place-name index) search that SearchManager lists among its providers. It has
 * no gazetteer source (no URL, no data), so it finds nothing: search returns null,
 * which SearchManager skips, as for a provider without a database.
 */
public class GazetteerSearchProvider extends BaseSearchProvider {

    @Override
    public ArrayList<SearchResult> search(Context ctx, String searchTerm) {
        return null;
    }
}
