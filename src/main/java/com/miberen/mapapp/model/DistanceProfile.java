/*
 * Turns an ordered list of location fixes into an elevation profile. Each fix is paired with its
 * cumulative distance from the first fix, and one pass gathers totals for distance, ascent,
 * descent and the altitude range. withPoints computes on the calling thread. calculateAsync runs
 * the same pass on a background AsyncTask in a separate instance and copies the results back.
 * valueAt then reads the altitude at any distance by linear interpolation between neighbouring
 * points.
 */
package com.miberen.mapapp.model;

import android.os.AsyncTask;

import com.miberen.mapapp.util.GeoMath;

import java.util.ArrayList;

public class DistanceProfile {
	
	public static class ProfilePoint {
		public final double distance;
		public final LocationFix item;

		private ProfilePoint(LocationFix item, double distance) {
			this.item = item;
			this.distance = distance;
		}
	}
	
	public static interface ProfileListener {
		void onProfileReady(DistanceProfile result);
	}
	
	/**
	 * Works on its own DistanceProfile so the background pass never writes this instance's fields;
	 * only onPostExecute, on the main thread, copies them over before the listener fires.
	 */
	private class ProfileTask extends AsyncTask<Void, Void, ArrayList<ProfilePoint>> {
		
		private final ArrayList<? extends LocationFix> points;
		private final ProfileListener listener;
		private final DistanceProfile calc = new DistanceProfile();

		private ProfileTask(ArrayList<? extends LocationFix> points, ProfileListener listener) {
			this.points = points;
			this.listener = listener;
		}

		@Override
		protected ArrayList<ProfilePoint> doInBackground(Void... params) {
			return calc.withPoints(points).getPoints();
		}
		
		@Override
		protected void onPostExecute(ArrayList<ProfilePoint> result) {
			// All summary fields are copied together with the point list, so the getters and
			// valueAt see one consistent result.
			DistanceProfile.this.totalDistance = calc.totalDistance;
			DistanceProfile.this.minValue = calc.minValue;
			DistanceProfile.this.maxValue = calc.maxValue;
			DistanceProfile.this.ascent = calc.ascent;
			DistanceProfile.this.descent = calc.descent;
			DistanceProfile.this.rangeValid = calc.rangeValid;
			DistanceProfile.this.points = result;
			if (listener != null)
				listener.onProfileReady(DistanceProfile.this);
		}		
	}

	private final GeoMath distanceCalc = new GeoMath();

	private ArrayList<ProfilePoint> points;
	private double totalDistance, minValue, maxValue, ascent, descent;
	private boolean rangeValid;
	
	/**
	 * Resets every running total first, so a second call does not add to the previous figures.
	 * Example: altitudes 100, 120, 110 give ascent 20, descent 10, min 100 and max 120.
	 */
	private ArrayList<ProfilePoint> buildPoints(ArrayList<? extends LocationFix> points) {
		ArrayList<ProfilePoint> result = new ArrayList<ProfilePoint>();
		
		LocationFix prev = null;
		descent = ascent = totalDistance = 0;
		maxValue = -Double.MAX_VALUE;
		minValue = Double.MAX_VALUE;

		for (LocationFix tp : points) {
			double height = tp.getAltitude();
			if (prev != null) {				
				totalDistance += distanceCalc.distanceBetween(prev, tp);
				double dh = height - prev.getAltitude();
				if (dh > 0) {
					ascent += dh;
				} else if (dh < 0) {
					descent += -dh;
				}
			}
			maxValue = Math.max(maxValue, height);
			minValue = Math.min(minValue, height);
			result.add(new ProfilePoint(tp, totalDistance));
			prev = tp;
		}
		// False for an empty list or when every altitude is equal, since the range would then be
		// zero.
		rangeValid = !result.isEmpty() && maxValue != minValue && maxValue != -Double.MAX_VALUE && minValue != Double.MAX_VALUE;
		
		return result;
	}

	/**
	 * Get the value at position.
	 */
	public double valueAt(double distance) {
		// Stays 0 when there are no points.
		double ret = 0;		
		if (points != null && points.size() != 0) {
			if (distance == 0 && points.size() > 0)
				return points.get(0).item.getAltitude();
			
			int size = points.size();
			if (distance >= totalDistance) {
				ret = points.get(size - 1).item.getAltitude();
			} else {
				ProfilePoint p1 = null, p2 = null;
				int i;
				// Finds the first point at or past the requested distance. Example: distances 0,
				// 100, 200 with altitudes 10, 20, 40 and a distance of 150 stop at index 2, so dd
				// = 50 / 100 = 0.5 and the result is 20 + 20 * 0.5 = 30.
				for (i = 1; i < size; i++) {
					p2 = points.get(i); 
					if (p2.distance >= distance) {
						break;
					}
				}			
				p1 = points.get(i - 1);
				double dd = (distance - p1.distance) / (p2.distance - p1.distance);
				assert(dd >= 0);
				assert(dd <= 1.0d);
				float y1 = p1.item.getAltitude();
				float y2 = p2.item.getAltitude();
				ret = y1 + (y2 - y1) * dd;				
			}				
		}
		return ret;
	}
	
	public DistanceProfile withPoints(ArrayList<? extends LocationFix> points) {
		this.points = buildPoints(points);
		return this;
	}
	
	/**
	 * Returns at once; results land on this instance only when the task finishes, so the getters
	 * read the old values until the listener is called.
	 */
	public DistanceProfile calculateAsync(ArrayList<? extends LocationFix> points, ProfileListener listener) {
		ProfileTask task = new ProfileTask(points, listener);
		task.execute();
		return this;
	}

	public boolean isValid() {
		return rangeValid;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}
	
	public double getAscent() {
		return ascent;
	}
	
	public double getDescent() {
		return descent;
	}

	public ArrayList<ProfilePoint> getPoints() {
		return points;
	}
}
