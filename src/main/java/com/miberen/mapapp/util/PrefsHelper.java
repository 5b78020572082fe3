/*
 * Static helpers around SharedPreferences: saving edits, storing small integer sets as a single
 * int bitmask, and loading XML preference defaults once per resource.
 */
package com.miberen.mapapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Helper class for handling Preferences
 *
 */
public class PrefsHelper {

    /**
     * Resolved once when the class loads; null when Editor has no apply method, in which case
     * applyEditor always commits.
     */
    private static final Method applyMethod = findApplyMethod();

    private static final Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }
        return null;
    }

    /**
     * apply is tried through reflection; if the invocation fails, the edit is written with the
     * synchronous commit instead.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
                // fall through
            } catch (IllegalAccessException unused) {
                // fall through
            }
        }
        editor.commit();
    }

    /**
     * Converts a set of bit positions to a bitmask.
     */
    private static final int toBitmask(HashSet<Integer> bits){
        // Example: positions {0, 3} give 1 | 8 = 9. bitmaskToSet only reads positions 0 to 15, so
        // higher positions are not restored on load.
        int result = 0;
        for(Integer bit : bits){
            result |= (1 << bit);
        }
        return result;
    }

    /**
     * Put a int set to the preferences, stored as bitmask.
     */
    public static void putIntSet(SharedPreferences.Editor e, String key, HashSet<Integer> bits){
        e.putInt(key, toBitmask(bits));
    }

    private static final HashSet<Integer> bitmaskToSet(int bitmask){
        HashSet<Integer> result = new HashSet<Integer>();
        for(int i = 0; i < 16; i++){
            int b = 1 << i;
            if((b & bitmask) > 0){
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Load an integer set stored as bitmask.
     */
    public static HashSet<Integer> loadIntSet(SharedPreferences pref, String key){
        return bitmaskToSet(pref.getInt(key, 0));
    }

    public static void initDefaultValues(Context appCtx, int prefsResId, boolean force) {
        // A separate preferences file named after the resource id holds the marker flag, so each
        // resource's defaults are tracked on their own; force re-reads the defaults even when the
        // marker is set.
        SharedPreferences sharedPref = appCtx.getSharedPreferences(Integer.toString(prefsResId), Context.MODE_PRIVATE);

        boolean setDefaultToo = force || !(sharedPref.getBoolean("_has_set_default_values", false));
        PreferenceManager.setDefaultValues(appCtx, prefsResId, setDefaultToo);

        if (setDefaultToo) {
            applyEditor(sharedPref.edit().putBoolean("_has_set_default_values", true));
        }
    }
}
