/*
 * Offline city search over the bundled cities table. The constructor borrows the shared read-only
 * connection. search runs a case-insensitive prefix match on label and turns up to 25 rows into
 * results carrying label, latitude and longitude.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miberen.mapapp.search.BaseSearchProvider;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

class CitySearchProvider extends BaseSearchProvider {

    private static final String[] columns = new String[]{"label", "lat", "lon"};

    private SQLiteDatabase db;

    /**
     * Any failure while opening the shared database is logged and leaves db null, which search
     * then reports by returning null instead of an empty list.
     */
    CitySearchProvider(Context ctx) {
        try {
            db = CitiesDatabase.getInstance(ctx).getDatabase();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public ArrayList<SearchResult> search(Context ctx, String query) {
        if (db == null)
            return null;

        ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        StringBuilder where = new StringBuilder();
        where.append("lower(label) LIKE ? LIMIT 25");
        try {
            // Prefix match; LIKE itself ignores the case of ASCII letters, as lower() does, so the
            // query is bound as typed. Example: " Ber " binds "Ber%".
            Cursor c = db.query("cities", columns, where.toString(), new String[]{query.trim() + "%"}, null, null, null);
            if (c != null && c.moveToFirst()) {
                try {
                    do {
                        String name = c.getString(c.getColumnIndex("label"));
                        double lat = c.getDouble(c.getColumnIndex("lat"));
                        double lon = c.getDouble(c.getColumnIndex("lon"));
                        results.add(new SearchResult("Local DB", name, "", lat, lon));
                    } while (c.moveToNext());
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            // A failing query or row read is logged, the cursor is still closed by the finally
            // block, and the rows collected before the failure are returned.
            AppLog.logException(e);
        }
        return results;
    }

    @Override
    public boolean isOfflineCapable() {
        return true;
    }
}
