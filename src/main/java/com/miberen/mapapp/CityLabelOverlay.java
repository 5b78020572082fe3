/*
 * Draws city names from the "cities" table of the cities database on top of the map. Each draw
 * pass first checks whether the zoom changed or the latitude moved far enough; if so, it reads the
 * view bounds and starts a thread that queries at most 50 cities inside them. The thread publishes
 * its result by replacing the list reference. The draw pass reads that reference once, writes the
 * city count in a corner and draws each label centered at its screen position.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

public class CityLabelOverlay extends BaseOverlay {
	private final Paint labelPaint = new Paint();

	private PointF tmpPointF = new PointF();

	/**
	 * Volatile so the draw thread sees the list the loader thread assigns; a list is replaced
	 * whole and is not modified after it is published.
	 */
	private volatile ArrayList<CityItem> cities = new ArrayList<CityItem>();
	/**
	 * Starts at -1 so the first draw loads cities whenever the map reports any other zoom.
	 */
	private int lastZoom = -1;
	private double lastLat;

	private double lastLon;

	private BBox bbox = new BBox();
	private Thread loaderThread;
	private final SQLiteDatabase database;

	/**
	 * Constructor.
	 */
	public CityLabelOverlay(final Context appContext) {
		super();

		labelPaint.setTextAlign(Paint.Align.CENTER);

		database = CitiesDatabase.getInstance(appContext.getApplicationContext()).getDatabase();
	}

	/**
	 * Reloads the cities if the zoom level changed or the latitude moved by more than 0.2 degrees.
	 */
	private void updateCities(final MapView mapView) {
		final double lat = mapView.getLatitude();
		final double lon = mapView.getLongitude();
		final int zoom = mapView.getZoomLevel();

		// Only latitude is compared; lastLon is stored but not checked. For example, moving from
		// 47.0 to 47.3 reloads, while moving to 47.15 does not.
		if (lastZoom != zoom || Math.abs(lat - lastLat) > 0.2) {
			mapView.getViewBounds(bbox);
			loadCities(bbox);
			lastLat = lat;
			lastLon = lon;
			lastZoom = zoom;
		}
	}

	private void loadCities(final BBox bbox) {
		// join blocks the calling draw pass until the previous loader ends, so at most one loader
		// runs and an older result cannot overwrite a newer one.
		if (loaderThread != null && loaderThread.isAlive()) {
			loaderThread.interrupt();
			try {
				loaderThread.join();
			} catch (InterruptedException e) {
				AppLog.logException(e);
			}
		}

		loaderThread = new Thread(new Runnable() {
			public void run() {
				ArrayList<CityItem> cityList = new ArrayList<CityItem>();
				String table = "cities";
				String[] columns = { "label", "lat", "lon" };
				StringBuilder sb = new StringBuilder();
				sb.append("lat<=?"); // north
				sb.append(" AND ");
				sb.append("lat>=?"); // south
				sb.append(" AND ");
				sb.append("lon>=?"); // west
				sb.append(" AND ");
				sb.append("lon<=?"); // east

				String selection = sb.toString();

				AGeoPoint northWest = new AGeoPoint();
				bbox.getNorthWest(northWest);

				AGeoPoint southEast = new AGeoPoint();
				bbox.getSouthEast(southEast);

				// Values follow the placeholders in order: north latitude, south latitude, west
				// longitude, east longitude.
				String selectionArgs[] = { Double.toString(northWest.getLatitude()), Double.toString(southEast.getLatitude()),
						Double.toString(northWest.getLongitude()), Double.toString(southEast.getLongitude()) };

				Cursor c = database.query(table, columns, selection, selectionArgs, null, null, null);
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							// The do-while adds the first row unconditionally and continues only
							// while fewer than 50 rows have been taken and more remain.
							int max = 50;
							int cnt = 0;
							do {
								String label = c.getString(c.getColumnIndex("label"));
								double lat = c.getDouble(c.getColumnIndex("lat"));
								double lon = c.getDouble(c.getColumnIndex("lon"));

								cityList.add(new CityItem(label, lat, lon));

								cnt++;
							} while (cnt < max && c.moveToNext());
						}
					} finally {
						c.close();
					}
				}

				synchronized (cities) {
					// Readers that already hold the old list keep drawing it unchanged; only later
					// reads see the new one.
					cities = cityList;
				}
			}
		});

		loaderThread.start();
	}

	@Override
	protected void drawContent(Canvas c, MapView mapView, Matrix canvasMatrix) {
		updateCities(mapView);

		// A local copy keeps the same list for the whole loop even if the loader swaps the field
		// meanwhile.
		final ArrayList<CityItem> cities = this.cities;
		if (cities == null) {
			return;
		}

		int size = cities.size();
		if (size == 0) {
			return;
		}

		c.drawText("#" + size, 10, 10, labelPaint);

		CityItem item;
		for (int x = 0; x < size; x++) {
			item = cities.get(x);
			mapView.geoToScreen(item.lat, item.lon, tmpPointF, true);
			c.drawText(item.label, tmpPointF.x, tmpPointF.y, labelPaint);
		}
	}

	private static class CityItem {
		String label;
		double lat;
		double lon;

		CityItem(final String label, final double lat, final double lon) {
			super();
			this.label = label;
			this.lat = lat;
			this.lon = lon;
		}
	}
}
