/*
 * Waypoint picker that hosts a WaypointListFragment and returns the chosen points to its caller as
 * a "wps_ids" key array with RESULT_OK. A null or empty selection leaves the activity open and
 * sets no result.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.model.WayPoint;

import java.util.ArrayList;

/**
 * Activity hosting a waypoint list fragment for selecting waypoints.
 *
 */
public class NSWaypointListFragmentActivity extends BaseFragmentActivity2 {

	@Override
	FolderItemListFragment2 createFragment() {
		return new WaypointListFragment();
	}

	/**
	 * A single pick goes through the same path as a multiple selection.
	 */
	void addPoint(WayPoint p) {
		if (p != null) {
			ArrayList<WayPoint> points = new ArrayList<WayPoint>();
			points.add(p);
			finishWithPoints(points);
		}
	}

    void finishWithPoints(ArrayList<WayPoint> points) {
		if (points != null && points.size() > 0) {
			// The launching intent is reused, so any extras the caller sent, such as "req_code",
			// come back together with "wps_ids".
			Intent intent = getIntent();
			intent.putExtra("wps_ids", Item.keysOf(points));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		enableTransitions();
		super.onCreate(savedInstanceState);
	}
}
