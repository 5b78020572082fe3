/*
 * Fetches an elevation by building a request URL, downloading the response and parsing it as JSON.
 * A "result" array must hold at least one object, whose "height" is returned. An "errorMessage" or
 * parse failure is stored in url, and Float.MIN_VALUE is returned.
 */
package com.miberen.mapapp.util;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for elevation providers that parse JSON strings.
 *
 */
public class JsonElevationProvider extends ElevationProvider {

    @Override
    public float elevationAt(double lat, double lon) throws IOException {
        String urlStr = buildRequestUrl(lat, lon);
        AppLog.logInfo(urlStr);
        String rawStr = fetchContent(urlStr);
        AppLog.logInfo(rawStr);

        try {
            // After each call url is null on success, or holds the last error message or JSON
            // exception text.
            url = null;
            JSONObject json = new JSONObject(rawStr);
            // A missing "result" key or an empty array raises JSONException and lands in the catch
            // below.
            JSONObject firstResult = (JSONObject) ((JSONArray) json.get("result")).get(0);
            if (firstResult != null) {
                if (firstResult.has("height")) {
                    return (float) ( firstResult.getDouble("height"));
                } else if (firstResult.has("errorMessage")) {
                    url = firstResult.getString("errorMessage");
                }
            }
        } catch (JSONException je) {
            url = je.getLocalizedMessage();
            AppLog.logException(je);
        }

        // Reached on every failure path, including a first result with neither key.
        return Float.MIN_VALUE;
    }

    /**
     * Build the request URL that gets send to the server.
     */
    public String buildRequestUrl(double latitude, double longitude) {
        return null;
    }
}
