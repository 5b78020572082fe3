/*
 * Holds the default line widths, colors and one flag for map overlays, and can write them into
 * shared preferences. A single lazily created instance loads the defaults from resources.
 * getIntPref and getFloatPref read stored values and fall back to those defaults. setDefaultValues
 * copies the defaults into the given preferences and records that it has done so in a separate
 * private preferences file.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PrefsHelper;

import java.util.HashMap;

public class StyleDefaults {


    /**
     * Each key is a preference base plus a suffix, e.g. "pref_track_style" + "_width" gives
     * "pref_track_style_width". The same strings key both the defaults map and the preferences.
     */
    public static final String locOverlayWidthKey = styleKey("pref_loc_overlay_style", "_width");

    public static final String locOverlayColorKey = styleKey("pref_loc_overlay_style", "_color");

    public static final String liveTrackWidthKey = styleKey("pref_live_track_style", "_width");

    public static final String liveTrackColorKey = styleKey("pref_live_track_style", "_color");

    public static final String liveTrackTypeBcKey = styleKey("pref_live_track_style", "_type_bc");

    public static final String trackWidthKey = styleKey("pref_track_style", "_width");

    public static final String trackColorKey = styleKey("pref_track_style", "_color");

    public static final String routeWidthKey = styleKey("pref_route_style", "_width");

    public static final String routeColorKey = styleKey("pref_route_style", "_color");

    public static final String routeEditWidthKey = styleKey("pref_route_edit_style", "_width");

    public static final String routeEditColorKey = styleKey("pref_route_edit_style", "_color");

    /**
     * Created by the first getInstance call using that call's context. Later contexts are ignored,
     * so resources are read only once.
     */
    private static StyleDefaults instance = null;
    /**
     * Widths are stored as Float pixel values from getDimension, colors as Integer and the
     * _type_bc flag as Boolean. putValue and the typed getters depend on these runtime types.
     */
    private final HashMap<String, Object> values;

    private StyleDefaults(Context ctx) {
        Resources res = ctx.getResources();
        float dip1 = res.getDimension(R.dimen.dip1);

        values = new HashMap<String, Object>();
        // One dip1 in pixels, passed through roundToScale with the argument 4.
        values.put(locOverlayWidthKey, AppHelper.roundToScale(1.0f * dip1, 4));
        values.put(locOverlayColorKey, res.getColor(R.color.mc_red1));
        values.put(liveTrackWidthKey, res.getDimension(R.dimen.dip3));
        values.put(liveTrackColorKey, res.getColor(R.color.mc_blue1));
        values.put(liveTrackTypeBcKey, false);
        values.put(trackWidthKey, res.getDimension(R.dimen.dip3));
        values.put(trackColorKey, res.getColor(R.color.mc_blue2));
        values.put(routeWidthKey, res.getDimension(R.dimen.dip3));
        values.put(routeColorKey, res.getColor(R.color.route_green));
        values.put(routeEditWidthKey, res.getDimension(R.dimen.dip3));
        values.put(routeEditColorKey, res.getColor(R.color.mc_green1));
    }

    public static StyleDefaults getInstance(Context ctx) {
        if (instance == null) {
            instance = new StyleDefaults(ctx);
        }
        return instance;
    }

    public static String styleKey(String prefKey, String suffix) {
        return new StringBuilder(prefKey).append(suffix).toString();
    }

    /**
     * The editor method is chosen from the runtime type of the stored default. A missing key or an
     * unsupported type is logged rather than thrown, so the other keys in the batch are still
     * written.
     */
    private void putValue(SharedPreferences.Editor edit, String key) {
        Object val = values.get(key);
        if (val == null) {
            AppLog.logException(new IllegalArgumentException("val(" + key + ") must not be null!"));
        } else {

            if (val instanceof Float) {
                edit.putFloat(key, (Float) val);
            } else if (val instanceof Integer) {
                edit.putInt(key, (Integer) val);
            } else if (val instanceof Boolean) {
                edit.putBoolean(key, (Boolean) val);
            } else {
                AppLog.logException(new IllegalArgumentException("unsupported type val(" + key + ")!"));
            }
        }
    }

    /**
     * Throws IllegalStateException when the key has no default, or when the default or stored
     * value is not an int. For example, trackWidthKey holds a Float and fails here; getFloatPref
     * reads it.
     */
    public int getIntPref(SharedPreferences prefs, String key) {
        Object defObj = getDefault(key);
        if (defObj == null) {
            throw new IllegalStateException("No default value for " + key);
        }

        try {
            return prefs.getInt(key, (Integer) defObj);
        } catch (ClassCastException e) {
            throw new IllegalStateException("Default_GPS value type not fitting for key " + key);
        }
    }

    public Object getDefault(String key) {
        return values.get(key);
    }

    /**
     * Writes defaults when forceInit is set or when the "_has_set_default_values" marker is
     * missing from the "_colors_and_style" file. The marker is applied after the values, so later
     * calls do nothing unless forced. Only the keys listed below are written.
     */
    public void setDefaultValues(Activity act, SharedPreferences prefs, boolean forceInit) {
        SharedPreferences localPrefs = act.getApplicationContext().getSharedPreferences("_colors_and_style", Context.MODE_PRIVATE);
        boolean needToInit = forceInit || !localPrefs.getBoolean("_has_set_default_values", false);
        if (needToInit) {
            SharedPreferences.Editor edit = prefs.edit();
            putValue(edit, locOverlayWidthKey);
            putValue(edit, locOverlayColorKey);
            putValue(edit, liveTrackWidthKey);
            putValue(edit, liveTrackColorKey);
            putValue(edit, liveTrackTypeBcKey);
            putValue(edit, trackWidthKey);
            putValue(edit, trackColorKey);
            putValue(edit, routeWidthKey);
            putValue(edit, routeColorKey);

            PrefsHelper.applyEditor(edit);
            PrefsHelper.applyEditor(localPrefs.edit().putBoolean("_has_set_default_values", true));
        }
    }

    /**
     * Float counterpart of getIntPref, with the same exceptions for a missing default or a
     * non-float value.
     */
    public float getFloatPref(SharedPreferences prefs, String key) {
        Object defObj = getDefault(key);
        if (defObj == null) {
            throw new IllegalStateException("No default value for " + key);
        }

        try {
            return prefs.getFloat(key, (Float) defObj);
        } catch (ClassCastException e) {
            throw new IllegalStateException("Default_GPS value type not fitting for key " + key);
        }
    }
}
