/*
 * Geocodes a term through the OpenStreetMap Nominatim search service. Each element of the JSON
 * array reply becomes one result, labelled by its display name and described by its class and
 * type, both passed through LocalizedStrings. A network error or malformed reply is logged and
 * gives null for the whole search.
 */
package com.miberen.mapapp.search;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.LocalizedStrings;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search for locations and return results in various styles.
 * Supports nominatim.openstreetmap.org
 */
public class NominatimSearch extends BaseSearchProvider {

    /**
     * With a null class only the formatted type is returned; otherwise the result is "class,
     * type", each passed through translate.
     */
    private String formatPoiType(String cls, String type) {
        StringBuilder sb = new StringBuilder();
        // For class "amenity" and type "cafe" the text is translate("amenity") + ", " +
        // translate("cafe").
        if (cls != null) {
            sb.append(LocalizedStrings.translate(cls));
            sb.append(", ");
        }
        sb.append(LocalizedStrings.translate(type));
        return sb.toString();
    }

    @Override
    public ArrayList<SearchResult> search(Context ctx, String searchTerm) {

        try {
            String jsonTxt = fetchText("http://nominatim.openstreetmap.org/search?q=" + URLEncoder.encode(searchTerm) + "&format=json&email=info@search.example");
            JSONArray jsonRes = new JSONArray(jsonTxt);

            ArrayList<SearchResult> res = new ArrayList<SearchResult>();

            final int count = jsonRes.length();
            JSONObject curObj;
            String addr;
            double lat, lon;
            String poiClass, poiType;
            // One element lacking any of these fields throws and discards every result gathered so
            // far.
            for (int i = 0; i < count; i++) {
                curObj = jsonRes.getJSONObject(i);
                addr = curObj.getString("display_name");
                lat = curObj.getDouble("lat");
                lon = curObj.getDouble("lon");
                // getString throws on an absent key instead of returning null, so class is always
                // passed to formatPoiType.
                poiClass = curObj.getString("class");
                poiType = curObj.getString("type");
                res.add(new SearchResult("OSM Nominatim", addr, formatPoiType(poiClass, poiType), lat, lon));
            }
            return res;
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return null;
    }
}
