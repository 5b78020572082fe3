package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;

/**
 * A view setting has a list of views, a list of IDs and a key that depends on the orientation.
 *
 */
class ViewSetting {

    /**
     * The views.
     */
    final ArrayList<View> views;
    /**
     * The IDs.
     */
    protected final ArrayList<Integer> ids;
    /**
     * The key used to identify this setting.
     */
    private final String keyPrefix;

    /**
     * All three arguments must be non-null or IllegalArgumentException is thrown. The lists are
     * stored as passed, not copied.
     */
    ViewSetting(Context ctx, ArrayList<View> views, ArrayList<Integer> viewIds, String keyPrefix) {
        if (views == null || viewIds == null) {
            throw new IllegalArgumentException();
        }
        if (keyPrefix == null) {
            throw new IllegalArgumentException();
        }
        this.views = views;
        this.ids = viewIds;

        // Landscape and portrait get separate keys, e.g. "info" becomes "info_land" or
        // "info_port". The suffix is fixed when the object is constructed.
        boolean isLand = ctx.getResources().getBoolean(R.bool.landscape);
        this.keyPrefix = new StringBuilder(keyPrefix).append(isLand ? "_land" : "_port").toString();
    }

    /**
     * Add an item if capacity is not reached yet.
     *
     * @param list     The list.
     * @param capacity The max capacity.
     * @param toAdd    The item to add.
     * @return Success indicator.
     */
    protected static boolean addIfCapacity(ArrayList<Integer> list, int capacity, int toAdd) {
        // Adds only while the list is below capacity, so its size never exceeds capacity. Returns
        // false once the list is full.
        boolean ok = list.size() < capacity;
        if (ok) {
            list.add(toAdd);
        }
        return ok;
    }

    /**
     * Maps the coordinate format preference to a field ID: mgrs gives 41, utm gives 40, and any
     * other or missing value gives 23.
     */
    protected static int getCoordFormat(Context ctx) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(ctx);
        String coordsPref = pm.getString("pref_def_coord_format",
                "pref_def_coords_latlon");
        int format;
        if ("pref_def_coords_mgrs".equals(coordsPref)) {
            format = 41;
        } else if ("pref_def_coords_utm".equals(coordsPref)) {
            format = 40;
        } else {
            format = 23;
        }
        return format;
    }

    /**
     * The context is unused; the key was fixed in the constructor.
     */
    String getKey(Context ctx) {
        return keyPrefix;
    }

    static class DefaultViewSetting extends ViewSetting {

        DefaultViewSetting(Context ctx, ArrayList<View> views, String keyPrefix) {
            super(ctx, views, buildIds(ctx, views.size()), keyPrefix);
        }

        /**
         * The IDs are listed in priority order and truncated to n. For example, n = 3 gives [1, 2,
         * 3], while n of 17 or more yields all 17 IDs.
         */
        private static ArrayList<Integer> buildIds(Context ctx, int n) {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            addIfCapacity(ids, n, 1);
            addIfCapacity(ids, n, 2);
            addIfCapacity(ids, n, 3);
            addIfCapacity(ids, n, 4);
            addIfCapacity(ids, n, getCoordFormat(ctx));
            addIfCapacity(ids, n, 19);

            addIfCapacity(ids, n, 7);
            addIfCapacity(ids, n, 8);

            addIfCapacity(ids, n, 10);
            addIfCapacity(ids, n, 52);
            addIfCapacity(ids, n, 14);
            addIfCapacity(ids, n, 15);
            addIfCapacity(ids, n, 16);
            addIfCapacity(ids, n, 18);
            addIfCapacity(ids, n, 9);
            addIfCapacity(ids, n, 28);
            addIfCapacity(ids, n, 12);
            return ids;
        }
    }
}
