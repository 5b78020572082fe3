package com.miberen.mapapp.search;

import android.content.Context;

import java.util.ArrayList;

/**
 * (Local) search interface.
 */
public interface SearchProvider {

    /**
     * Start the search process.
     *
     * @param ctx        The context to get resources, etc. from.
     * @param searchTerm The term to be searched for.
     * @return List of 'SearchResult'
     */
    ArrayList<SearchResult> search(Context ctx, String searchTerm);

    /**
     * Search near a certain location.
     *
     * @param ctx        The context to get resources, etc. from.
     * @param searchTerm The term searched for.
     * @param lat        The latitude.
     * @param lng        The longitude
     * @return The list of 'SearchResult'
     */
    ArrayList<SearchResult> searchNear(Context ctx, String searchTerm, double lat, double lng);

    /**
     * @return Flag, if search is possible off-line (without network connection).
     */
    boolean isOfflineCapable();
}
