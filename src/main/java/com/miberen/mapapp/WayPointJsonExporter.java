/*
 * Builds the JSON form of one way point: a header from buildHeader, an "info" object with the
 * row's id, name and description, and a "data" object with the row's COLUMNS.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

class WayPointJsonExporter extends JsonExporter.JsonExportBase {

    @Override
    JSONObject toJson(Context ctx, SQLiteDatabase db, int dataTypeId, long[] ids) throws JSONException {
        // An empty ids array fails here with ArrayIndexOutOfBoundsException before anything is
        // built.
        final long id = ids[0]; // only the first way point is exported
        JSONObject root = buildHeader(ctx, "waypoint", dataTypeId, id);

        String[] infoCols = new String[]{"_id", "name", "desc"};
        String[] plainCols = new String[]{"_id"};
        final JSONObject info = rowToJson(db, "waypoints", infoCols, id, plainCols);
        final JSONObject data = rowToJson(db, "waypoints", WayPointStore.COLUMNS, id, infoCols);

        root.put("info", info);
        root.put("data", data);

        return root;
    }
}
