/*
 * Searches the way point table for names that start with the typed query and turns each matching
 * row into a SearchResult labelled as a way point. It gets the shared database from WayPointStore,
 * runs one filtered query capped at 25 rows, and reads id, name, description and coordinates from
 * each row.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miberen.mapapp.search.BaseSearchProvider;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

class WayPointSearchProvider extends BaseSearchProvider {

    private static final String[] COLUMS = new String[]{"_id", "name", "desc", "lat", "lon"};

    @Override
    public ArrayList<SearchResult> search(Context ctx, String query) {
        WayPointStore wpStore = WayPointStore.getInstance(ctx);
        SQLiteDatabase db = wpStore.getDatabase();
        // A missing database yields null, while a query that matches nothing yields an empty list;
        // callers must handle both.
        if (db == null) {
            return null;
        }

        ArrayList<SearchResult> list = new ArrayList<>();

        StringBuilder sb = new StringBuilder();
        sb.append("lower(name) LIKE ? ");
        // The LIMIT is appended to the selection text, so the WHERE clause that query builds ends
        // with it and caps the result at 25 rows.
        sb.append("LIMIT 25");
        // Prefix match; LIKE itself ignores the case of ASCII letters, as lower() does, so the
        // query is bound as typed: " Ca " becomes "Ca%". A % or _ in the query acts as a LIKE
        // wildcard.
        String[] args = new String[]{query.trim() + "%"};

        try {
            Cursor c = db.query("waypoints", COLUMS, sb.toString(), args, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            long id = c.getLong(c.getColumnIndex("_id"));
                            String title = c.getString(c.getColumnIndex("name"));
                            String desc = c.getString(c.getColumnIndex("desc"));
                            double lat = c.getDouble(c.getColumnIndex("lat"));
                            double lon = c.getDouble(c.getColumnIndex("lon"));

                            SearchResult sr = new SearchResult(ctx.getString(R.string.waypoint), title, desc, lat, lon);
                            sr.setWayPointFlagAndId(1, id);
                            list.add(sr);
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return list;
    }
}
