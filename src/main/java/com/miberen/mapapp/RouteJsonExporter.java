/*
 * Exports one route as JSON: a header, the routes table row as info, and a data object. The data
 * object holds the route's points and may also hold its contour and its instruction rows.
 * columnType tells the base class which columns hold doubles or longs and leaves all others to the
 * base.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miberen.mapapp.model.WayPoint;

import org.json.JSONException;
import org.json.JSONObject;

class RouteJsonExporter extends JsonExporter.JsonExportBase {

    private final RouteStore store;

    RouteJsonExporter(RouteStore store) {
        this.store = store;
    }

    @Override
    ColumnTypes.ValueType columnType(String table, String columnName) {
        ColumnTypes.ValueType valueType;

        switch (columnName) {
            case "distance":
            case "turn_angle":
            case "lat":
            case "lon":
                valueType = ColumnTypes.ValueType.Double;
                break;
            case "route_id":
            case "points":
            case "icon":
            case "imported":
            case "time":
            case "rtime":
            case "elev":
            case "src":
            case "sign":
            case "exit_no":
                valueType = ColumnTypes.ValueType.Long;
                break;
            default:
                // Any column not listed above, in any table, gets the base class's type.
                valueType = super.columnType(table, columnName);

        }

        return valueType;
    }

    @Override
    JSONObject toJson(Context ctx, SQLiteDatabase db, int appVersion, long[] ids) throws JSONException {
        // Only the first id is exported; any further ids are ignored.
        long rId = ids[0];
        JSONObject out = buildHeader(ctx, "route", appVersion, rId);
        final JSONObject routeInfo = rowToJson(db, "routes", RouteStore.routeColumns, rId);
        out.put("info", routeInfo);
        JSONObject data = new JSONObject();
        out.put("data", data);
        // The stored route, not routeInfo, decides which optional parts follow.
        final WayPoint waypoint = store.getRoute(rId);
        data.put("geopoints", trackToJson(store.getPoints(rId), false, false));
        // The contour is added only when the route has favorite set, and instructions only when it
        // has hidden set.
        if (waypoint.favorite) {
            JSONObject routeContour = new JSONObject();
            data.put("routecontour", routeContour);
            routeContour.put("geopoints", trackToJson(store.getContour(rId), false, true));
        }
        if (waypoint.hidden) {
            data.put("instructions", queryToJsonArray(store.getDatabase(), "instructions",
                    RouteStore.instructionColumns, "route_id=?", new String[]{Long.toString(rId)}));
        }

        return out;
    }
}
