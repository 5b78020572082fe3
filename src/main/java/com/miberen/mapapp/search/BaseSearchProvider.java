/*
 * Gives search providers shared defaults: a nearby search ignores the position, and offline search
 * is reported as unavailable. It also offers helpers to download text and to wrap a single result
 * in a list.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.util.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseSearchProvider implements SearchProvider {

    protected final String fetchText(String urlStr) throws IOException {
        return HttpUtils.downloadUtf8(urlStr);
    }

    @Override
    public ArrayList<SearchResult> searchNear(Context ctx, String term, double lat, double lng) {
        return search(ctx, term);
    }

    ArrayList<SearchResult> wrapResult(SearchResult result) {
        ArrayList<SearchResult> results = new ArrayList<>();
        results.add(result);
        return results;
    }

    @Override
    public boolean isOfflineCapable() {
        return false;
    }
}
