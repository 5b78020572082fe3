package com.miberen.mapapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that encodes data objects as json data.
 */
class JsonExporter implements ColumnTypes {

    /**
     * Base class for all JSON exporting implementations.
     */
    static abstract class JsonExportBase {

        /**
         * These are parallel lists: entry i of aliasedColumns is exported under jsonKeys entry i,
         * e.g. "parentId" becomes "parent_id". Not only time columns are listed.
         */
        private static final ArrayList<String> aliasedColumns = new ArrayList<>();
        private static final ArrayList<String> jsonKeys = new ArrayList<>();

        static {
            aliasedColumns.add("timestamp");
            jsonKeys.add("time");

            aliasedColumns.add("parentId");
            jsonKeys.add("parent_id");

            aliasedColumns.add("itemType");
            jsonKeys.add("item_type");
        }

        /**
         * Names that are not listed are returned unchanged.
         */
        private String columnAlias(String originalColumnName) {
            int idx = aliasedColumns.indexOf(originalColumnName);
            return idx != -1 ? jsonKeys.get(idx) : originalColumnName;
        }

        /**
         * The lookup uses the raw column name before aliasing, and tableName is not consulted. A
         * "timestamp" column is not listed, so it is written as a string under the key "time".
         */
        ColumnTypes.ValueType columnType(@SuppressWarnings("unused") String tableName, String columnName) {

            switch (columnName) {

                case "time":
                case "itemType":
                case "parentId":
                case "global_id":
                case "icon":
                    return ColumnTypes.ValueType.Long;

                case "alt":
                    return ColumnTypes.ValueType.Double;

                default:
                    return ColumnTypes.ValueType.String;
            }
        }


        /**
         * Retrieve the data from the given table in the given database and return it as a <code>JSONArray</code>.
         *
         * @param db            The database to query the data from.
         * @param tableAndView  The table or view to query data from.
         * @param columns       The columns to pick.
         * @param selection     Optional WHERE selection.
         * @param selectionArgs The values for the optional WHERE selection.
         * @return A JSONArray with the queried data if any, or null.
         */
        JSONArray queryToJsonArray(SQLiteDatabase db, String tableAndView, String columns[], String selection, String[] selectionArgs) {
            // Every value is read as a string and keyed by the requested column name, without
            // aliasing. An empty result or any exception, such as an unknown column, yields null,
            // never an empty array.
            Cursor c = null;
            try {
                c = db.query(tableAndView, columns, selection, selectionArgs, null, null, null);
                JSONArray array = new JSONArray();
                if (c != null && c.moveToFirst()) {
                    do {
                        JSONObject obj = new JSONObject();
                        for (String column : columns)
                            obj.put(column, c.getString(c.getColumnIndex(column)));
                        array.put(obj);
                    } while (c.moveToNext());
                } else
                    return null;

                return array;
            } catch (Exception e) {
                AppLog.logException(e);
            } finally {
                // The cursor is closed on every path, including the early null return.
                if (c != null) c.close();
            }
            return null;
        }

        abstract JSONObject toJson(Context ctx, SQLiteDatabase db, int dbVersion, long[] ids) throws JSONException;

        /**
         * Build the header section of the JSON for the export.
         *
         * @param ctx               The <code>Context</code> to use.
         * @param type              The type of the exported data
         * @param dbVersion         The version of the database from which the data is exported.
         * @param nativeInstanceTag The local id of the app installation from which the data is exported.
         * @return The section as a JSONObject.
         * @throws JSONException
         */
        JSONObject buildHeader(Context ctx, String type, int dbVersion, long nativeInstanceTag) throws JSONException {
            // Identifies the export type and the exporting app, app version, database version and
            // installation.
            JSONObject header = new JSONObject();
            header.put("type", type);
            header.put("app_pkg", ctx.getPackageName());
            header.put("version_code", AppHelper.getAppVersionCode(ctx));
            header.put("version_db", dbVersion);
            header.put("inst_local_id", nativeInstanceTag);
            return header;
        }

        /**
         * Turn the row with the given id into a <code>JSONObject</code> using all columns from the given source.
         *
         * @param db       The database to query the data from.
         * @param source   The source to query the data from.
         * @param columns  The columns to pick from the source. Can be null; then all columns will be returned.
         * @param rowId    The row id of the row to pick.
         * @return A <code>JSONObject</code> with the data of the row.
         * @throws JSONException
         */
        JSONObject rowToJson(SQLiteDatabase db, String source, String columns[], long rowId) throws JSONException {
            // Same as the five-argument form with nothing excluded.
            return rowToJson(db, source, columns, rowId, null);
        }

        /**
         * Turn the row with the given id into a <code>JSONObject</code> using all columns from the given source.
         *
         * @param db              The database to query the data from.
         * @param source          The source to query the data from.
         * @param columns         The columns to pick from the source. Can be null; then all columns will be returned.
         * @param rowId           The row id of the row to pick.
         * @param excludedColumns A list of column names that shall NOT get exported.
         * @return A <code>JSONObject</code> with the data of the row.
         * @throws JSONException
         */
        JSONObject rowToJson(SQLiteDatabase db, String source, String columns[], long rowId, String excludedColumns[]) throws JSONException {

            // Null exclusions become an empty list, so contains() can be called unconditionally.
            List<String> excluded = (excludedColumns != null) ? Arrays.asList(excludedColumns) : new ArrayList<String>();

            // The row id is bound as a string argument. If several rows match, later rows
            // overwrite the same keys.
            Cursor c = db.query(source, columns, "_id=?", new String[]{Long.toString(rowId)},
                    null, null, null, null);
            try {
            // Stays null when no row has this id.
            JSONObject json = null;
            if (c != null && c.moveToFirst()) {
                json = new JSONObject();
                do {
                    int colCount = c.getColumnCount();
                    for (int i = 0; i < colCount; i++) {
                        String colName = c.getColumnName(i);
                        ColumnTypes.ValueType colType = columnType(source, colName);
                        if (colName == null || excluded.contains(colName)) continue;
                        String jsonKey = columnAlias(colName);
                        switch (colType) {
                            case String:
                                String str = c.getString(i);
                                // NULL strings are exported as "", so the key is always present.
                                json.put(jsonKey, str != null ? str : "");
                                break;

                            case Long:
                                json.put(jsonKey, c.getLong(i));
                                break;

                            case Double:
                                json.put(jsonKey, c.getDouble(i));
                                break;
                        }
                    }
                } while (c.moveToNext());
            }
            return json;
            } finally {
                if (c != null) c.close();
            }
        }

        /**
         * Turn the list of points into a <code>JSONObject</code>.
         *
         * @param pointList       The list of points that make up the track's segment.
         * @param withTimes       If set to true, the timestamp of the locations will be included of null.
         * @param withAltitudes   If set to true, the altitude of the locations will be included or null.
         * @return A <code>JSONObject</code> with the encoded points.
         * @throws JSONException
         */
        JSONObject trackToJson(ArrayList<? extends LocationFix> pointList, boolean withTimes, boolean withAltitudes) throws JSONException {
            // The arrays are attached before they are filled. JSONObject keeps the array
            // reference, so later puts show up in the result.
            JSONObject json = new JSONObject();

            JSONArray points = new JSONArray();
            json.put("latlons", points);

            JSONArray timesArray = null;
            if (withTimes) {
                timesArray = new JSONArray();
                // The "times" and "altitudes" keys exist only when requested.
                json.put("times", timesArray);
            }

            JSONArray altsArray = null;
            if (withAltitudes) {
                altsArray = new JSONArray();
                json.put("altitudes", altsArray);
            }

            int size = pointList.size();
            // Index i lines up across arrays: times[i] and altitudes[i] belong to latlons[i]. Two
            // points give latlons [[lat,lon],[lat,lon]].
            for (int i = 0; i < size; i++) {
                LocationFix p = pointList.get(i);
                JSONArray latlon = new JSONArray();
                latlon.put(0, p.getLatitude());
                latlon.put(1, p.getLongitude());
                points.put(latlon);

                if (withTimes) timesArray.put(i, p.getTime());
                if (withAltitudes) altsArray.put(i, p.getAltitude());
            }
            return json;
        }
    }

    /**
     * Each call builds a fresh exporter for its item type.
     */
    JSONObject toJson(Context ctx, SQLiteDatabase db, int dbVersion, long[] ids) throws JSONException {
        return new WayPointJsonExporter().toJson(ctx, db, dbVersion, ids);
    }

    JSONObject toJson(Context ctx, RouteStore rs, SQLiteDatabase db, int dbVersion, long[] ids) throws JSONException {
        return new RouteJsonExporter(rs).toJson(ctx, db, dbVersion, ids);
    }

    JSONObject toJson(Context ctx, TrackDatabase trackDB, SQLiteDatabase db, int dbVersion, long[] ids) throws JSONException {
        return new TrackJsonExporter(trackDB).toJson(ctx, db, dbVersion, ids);
    }


}
