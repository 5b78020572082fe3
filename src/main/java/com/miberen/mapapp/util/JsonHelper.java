package com.miberen.mapapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper
 *
 */
public class JsonHelper {

    /**
     * Get one optional int value
     * If none of the keys are found, an exception is thrown.
     *
     * @param json the json object to check.
     * @param keys a list of keys.
     * @return the int value.
     * @throws JSONException
     * @throws java.lang.IllegalArgumentException if no keys are given
     */
    public static int getOptInt(final JSONObject json, String... keys) throws JSONException {
        // Keys are tried in order and the first present one wins, e.g. ("w", "width") prefers "w".
        if (keys == null || keys.length == 0) {
            throw new IllegalArgumentException("At least one key must be given!");
        }

        for (String key : keys) {
            if (json.has(key)) {
                // A present value that is not numeric throws here; later keys are not tried then.
                return json.getInt(key);
            }
        }

        // The message lists every key that was tried.
        throw new JSONException("No value for " + Strings.join(keys));
    }

    /**
     * Get a optional string from the json object.
     *
     * @param json the json object to check.
     * @param key the key
     * @return either the string or <code>null</code>
     * @throws JSONException
     */
    public static String getOptString(final JSONObject json, final String key) throws JSONException {
        // A missing key yields null instead of an exception.
        return json.has(key) ? json.getString(key) : null;
    }

    /**
     * Get a optional string from the json object.
     *
     * @param json the json object to check.
     * @param key the key
     * @param defValue the default value
     * @return either the string or the default value
     * @throws JSONException
     */
    public static String getOptString(final JSONObject json, final String key, final String defValue) throws JSONException {
        return json.has(key) ? json.getString(key) : defValue;
    }

    public static boolean getOptBoolean(JSONObject json, String key, boolean defValue) throws JSONException {
        // A present value that is not a boolean throws instead of falling back to defValue.
        return json.has(key) ? json.getBoolean(key) : defValue;
    }
}
