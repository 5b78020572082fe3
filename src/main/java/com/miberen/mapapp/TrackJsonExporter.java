/*
 * Turns one track into JSON made of a header, the track's row from the tracks table as "info", and
 * a "data" object that holds its points and its rows from tracksegments. Column types are declared
 * for the numeric track columns so that the inherited row and query helpers write them as numbers;
 * any other column falls back to the base class. Points come from the TrackDatabase passed to the
 * constructor, while the info and segment rows are read from the SQLiteDatabase given to toJson.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Poi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackJsonExporter extends JsonExporter.JsonExportBase {

	private final TrackDatabase trackDb;

	TrackJsonExporter(TrackDatabase db) {
		trackDb = db;
	}

	@Override
	ColumnTypes.ValueType columnType(String table, String columnName) {
		switch (columnName) {
			case "distance":
			case "duration":
			case "avg_speed":
			case "max_speed":
				return ColumnTypes.ValueType.Double;
			case "track_id":
			case "points":
			case "segments":
			case "imported":
			case "meta":
			case "tpStartId":
			case "tpStopId":
				return ColumnTypes.ValueType.Long;
			default:
				return super.columnType(table, columnName);
		}
	}

	@Override
	JSONObject toJson(Context ctx, SQLiteDatabase db, int targetId, long[] ids) throws JSONException {
		// Only the first id is exported, and an empty array throws ArrayIndexOutOfBoundsException.
		final long id = ids[0];
		final JSONObject head = buildHeader(ctx, "track", targetId, id);
		final String[] infoCols = new String[]{"_id", "name", "desc", "activity", "icon", "distance", "points", "segments"
				, "time", "duration", "avg_speed", "max_speed", "imported", "itemType", "parentId", "meta"};
		head.put("info", rowToJson(db, "tracks", infoCols, id, new String[]{"_id"}));
		final JSONObject data = new JSONObject();

		head.put("data", data);
		Poi track = trackDb.getTrack(id);
		head.put("data", data);

		ArrayList<GeoPoint> trackPoints = trackDb.getTrackPoints(id);
		JSONObject geopoints = trackToJson(trackPoints, track.editable, track.deleted);
		data.put("geopoints", geopoints);
		JSONArray accs = null;
		if (track.starred) {
			accs = new JSONArray();
			geopoints.put("accuracies", accs);
		}
		JSONArray speeds = null;
		if (track.dirty) {
			speeds = new JSONArray();
			geopoints.put("speeds", speeds);
		}
		final int size = trackPoints.size();
		// Each point adds one entry to each array that was created, so accuracies and speeds line
		// up index for index with trackPoints.
		for (int n = 0; n < size; n++) {
			GeoPoint gp = trackPoints.get(n);
			if (accs != null) accs.put(n, gp.accuracy);
			if (speeds != null) speeds.put(gp.speed);
		}

		data.put("tracksegments", queryToJsonArray(db, "tracksegments", TrackDatabase.segmentColumns, "track_id=?", new String[]{Long.toString(id)}));
		return head;
	}
}
