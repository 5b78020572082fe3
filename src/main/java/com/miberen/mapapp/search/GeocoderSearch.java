/*
 * Looks up a place name with Android's platform Geocoder. It turns up to five matching addresses
 * into results with a fixed provider label, using each address's first line as the text.
 */
package com.miberen.mapapp.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.miberen.mapapp.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Use Android's internal Geocoder.
 */
public class GeocoderSearch extends BaseSearchProvider {

    private final Context appContext;

    public GeocoderSearch(Context appCtx) {
        appContext = appCtx;
    }

    @Override
    public ArrayList<SearchResult> search(Context ctx, String searchFor) {
        try {
            Geocoder geocoder = new Geocoder(ctx);
            ArrayList<SearchResult> searchResults = new ArrayList<>();
            // Asks for at most 5 matches; a null list counts as no matches and yields an empty
            // list.
            List<Address> foundAddresses = geocoder.getFromLocationName(searchFor, 5);
            final int count = foundAddresses != null ? foundAddresses.size() : 0;
            for (int i = 0; i < count; i++) {
                Address addr = foundAddresses.get(i);
                searchResults.add(new SearchResult("Google Geocoder", addr.getAddressLine(0),addr.getLatitude(),addr.getLongitude()));
            }
            return searchResults;
        } catch (IOException e) {
            AppLog.logException(e);
        }
        return null;
    }
}
