/*
 * Keeps named parameters in separate HashMaps per type, so the same name can hold a boolean and a
 * double independently; a later put replaces the earlier value for that type.
 */
package com.miberen.mapapp.xml;

import com.miberen.mapapp.util.AppLog;

import java.util.HashMap;

public class ParamStore {

    private HashMap<String, Boolean> booleans = new HashMap<String, Boolean>();
    private HashMap<String, Integer> ints = new HashMap<String, Integer>();
    private HashMap<String, Double> doubles = new HashMap<String, Double>();
    private HashMap<String, String> strings = new HashMap<String, String>();

    public ParamStore() {
    }

    public void putDouble(String name, double d) {
        doubles.put(name, d);
    }

    /**
     * Unparseable text is logged and nothing is stored, so an earlier value under the name
     * remains.
     */
    public void putParsedDouble(String name, String value) {
        try {
            double d = Double.parseDouble(value);
            doubles.put(name, d);
        } catch (NumberFormatException e) {
            AppLog.logException(e);
        }
    }

    public void putBoolean(String name, boolean b) {
        booleans.put(name, b);
    }

    public boolean getBoolean(String name) {
        // An absent name gives null, and unboxing it throws NullPointerException.
        return booleans.get(name);
    }

    public boolean hasDouble(String name) {
        return doubles.containsKey(name);
    }

    public double getDouble(String name) {
        // Check hasDouble first, because an absent name fails on unboxing.
        return doubles.get(name);
    }
}
