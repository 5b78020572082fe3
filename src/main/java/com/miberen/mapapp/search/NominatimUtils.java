package com.miberen.mapapp.search;

import com.miberen.mapapp.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions for Nominatim related parsing.
 */
public class NominatimUtils {

    /**
     * Keeps the text before the first comma, e.g. "Main St, Springfield" gives "Main St". Null
     * stays null, and text without a comma is returned unchanged.
     */
    public static final String truncateAtComma(String src) {
        String res = src;
        if (src != null) {
            int commaPos = src.indexOf(',');
            if (commaPos != -1) {
                res = src.substring(0, commaPos);
            }
        }
        return res;
    }

    /**
     * Join a number of address parts up until maxLen
     *
     * @param s      The incoming string.
     * @param maxLen Maximum length of the output value.
     * @return The string joined up to the max length of characters.
     */
    public static final String joinAddressParts(String s, int maxLen) {
        String res = null;
        if (s != null) {
            int commaPos1 = s.indexOf(',');
            if (commaPos1 != -1) {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                // At most four inner sections are taken; after the fourth, the rest of the string
                // is dropped.
                while (count < 4) {
                    int commaPos2 = s.indexOf(',', commaPos1 + 1);
                    if (commaPos2 != -1) {
                        String sec = s.substring(commaPos1 + 1, commaPos2).trim();
                        final int sbLen = sb.length();
                        // The check counts the section and the text built so far, not the ", "
                        // separator.
                        if (sec.length() + sbLen > maxLen) {
                            return sb.toString();
                        }
                        if (sbLen > 0) {
                            sb.append(", ");
                        }
                        sb.append(sec);
                        count++;
                        commaPos1 = commaPos2;
                    } else {
                        // No more commas, so the trailing part is appended without a length check.
                        if (s.length() > commaPos1 + 1) {
                            sb.append(s.substring(commaPos1 + 1).trim());
                        }
                        break;
                    }
                }
                return sb.toString();
            }
        }
        return res;
    }

    /**
     * Join distinct values from the attributes of a JSONObject, e.g.:
     * "value1, value2"
     *
     * @param json The JSONObject instance.
     * @param keys The keys to extract the values from.
     * @return The joined value.
     */
    public static final String joinDistinctValues(JSONObject json, String... keys) {
        StringBuilder sb = new StringBuilder();
        String preVal = null;
        for (String key : keys) {
            try {
                if (json.has(key)) {
                    String curVal = json.getString(key);
                    if (curVal != null && (preVal == null || !preVal.equals(curVal))) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(curVal);
                        preVal = curVal;
                    }
                }
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        return sb.toString();
    }

    /**
     * The reverse url to get a human readable address.
     *
     * @param latitude         The latitude.
     * @param longitude        The longitude.
     * @return The complete URL.
     */
    public String getReverseUrl(double latitude, double longitude) {
        return buildReverseUrl(latitude, longitude, true);
    }

    /**
     * The reverse url to get a human readable address.
     *
     * @param latitude         The latitude.
     * @param longitude        The longitude.
     * @param includeAddrParts Whether to include the address parts or not.
     * @return The complete URL.
     */
    public String buildReverseUrl(double latitude, double longitude, boolean includeAddrParts) {
        StringBuilder sb = new StringBuilder("http://nominatim.openstreetmap.org/reverse?format=json&");
        sb.append("lat=");
        sb.append(Double.toString(latitude));
        sb.append("&lon=");
        sb.append(Double.toString(longitude));

        // Zoom 18 is sent only together with address details.
        if (includeAddrParts)
            sb.append("&zoom=18&addressdetails=1");
        else
            sb.append("&addressdetails=0");
        return sb.toString();
    }

    /**
     * Extract 'road' from the 'address' part of the JSON returned
     * by the Nominatim Reverse search.
     *
     * @param json The JSONObject to extract the value from.
     * @return The road part of the address or null if not available.
     * @throws JSONException
     */
    public final String getRoad(JSONObject json) throws JSONException {
        // Throws JSONException if the result has no "address" object.
        JSONObject address = json.getJSONObject("address");
        return address != null && address.has("road") ? address.getString("road") : null;
    }


    /**
     * Get the suburb part of a JSON result returned from nominatim.
     *
     * @param json The JSONObject instance to read the values from.
     * @return The joined string.
     * @throws JSONException
     */
    public final String getSuburb(JSONObject json) throws JSONException {
        JSONObject address = json.getJSONObject("address");
        return address != null ? joinDistinctValues(address, "suburb", "city_district", "county") : null;
    }
}
