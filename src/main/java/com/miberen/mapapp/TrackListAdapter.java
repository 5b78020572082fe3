/*
 * Binds Poi items to list rows and draws folders and tracks differently from one layout. Formatted
 * times are cached per timestamp and distance strings per item key. setLocation replaces the
 * location and empties the distance cache, so rows bound afterwards rebuild their distance text.
 * Whether a location is set decides if a track row shows its distance line and, for items with
 * iconId below 2, whether it hides its points count. Recycled rows keep their child views in a
 * ViewHolder tag.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;
import androidx.collection.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;

class TrackListAdapter extends ModelListAdapter<Poi> {

	/**
	 * Keyed by timestamp and never cleared, so each distinct timestamp is formatted only once for
	 * the adapter's lifetime.
	 */
	private LongSparseArray<String> timeCache = new LongSparseArray<>();
	private LongSparseArray<String> distanceCache = new LongSparseArray<>();
	private Location location;
	/**
	 * One formatter shared by every distance formatting call in getView.
	 */
	private FormattedValue distanceFormatter = new FormattedValue();

	TrackListAdapter(Context ctx, LayoutInflater inflater, ArrayList<Poi> tracks) {
		super(ctx, inflater, tracks);
	}

	void setLocation(Location location) {
		this.location = location;
		distanceCache.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		if (convertView == null) {
			v = inflater.inflate(R.layout.ns_listitem_track, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.activity = (TextView) v.findViewById(R.id.activity);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.desc = (TextView) v.findViewById(R.id.desc);
			holder.duration = (TextView) v.findViewById(R.id.duration);
			holder.length = (TextView) v.findViewById(R.id.length);
			holder.points = (TextView) v.findViewById(R.id.points);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			holder.iconCloudSync = (ImageView) v.findViewById(R.id.icon_cloud_sync);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				v.setTag(holder);
			}
		}

		final Poi item = getItem(position);

		holder.name.setText(item.name);

		if (item.isFolder) {
			holder.icon.setVisibility(View.VISIBLE);
			holder.desc.setText(R.string.folder);
			holder.desc.setVisibility(View.VISIBLE);
			holder.distance.setVisibility(View.GONE);

			// The click listener is attached only to folder rows and only when a listener is set;
			// a click passes the folder item back.
			if (listener != null) {
				holder.icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onResult(item);
					}
				});
			}
		} else {
			holder.icon.setVisibility(View.GONE);
			String timeStringFromCache = timeCache.get(item.timestamp, null);
			if (timeStringFromCache == null) {
				timeStringFromCache = DateTimes.formatDateTime(item.timestamp);
				timeCache.put(item.timestamp, timeStringFromCache);
			}
			holder.time.setText(timeStringFromCache);
			holder.activity.setText(item.category);

			// A null, empty or whitespace-only address hides the description line.
			if (item.address == null || item.address.trim().length() <= 0) {
				holder.desc.setVisibility(View.GONE);
			} else {
				holder.desc.setText(item.address);
				holder.desc.setVisibility(View.VISIBLE);
			}

			// Items not marked visible show updatedAt formatted as a duration; visible ones show
			// the imported label instead.
			if (!item.visible) {
				holder.duration.setText(UnitFormatter.formatDuration(item.updatedAt).toString());
			} else {
				holder.duration.setText(R.string.imported);
			}

			final Context applicationContext = getContext().getApplicationContext();
			holder.length.setText(StringFormatter.getFormattedString(applicationContext, R.string.length_0, new Object[]{UnitFormatter.formatDistanceDefault(item.radius, distanceFormatter).toDisplayString(applicationContext)}));

			// An iconId of 2 or more is shown as a segment count, so 3 gives the segments plural
			// for 3. Below 2, the typeId points count appears only while no location is set.
			if (item.iconId < 2) {
				if (location == null) {
					holder.points.setText(getContext().getResources().getQuantityString(R.plurals.points, item.typeId, item.typeId));
					holder.points.setVisibility(View.VISIBLE);
				} else {
					holder.points.setVisibility(View.GONE);
				}
			} else {
				holder.points.setText(getContext().getResources().getQuantityString(R.plurals.segments, item.iconId, item.iconId));
				holder.points.setVisibility(View.VISIBLE);
			}

			if (location != null) {
				// The string is built once per item key from the "length" attribute, which must be
				// a Float. When that attribute is missing nothing is cached and the text is set to
				// null.
				String strDist = distanceCache.get(item.key);
				if (strDist == null && item.getAttribute("length") != null) {
					float dist = (Float) item.getAttribute("length");
					StringBuilder sb = new StringBuilder(getContext().getString(R.string.distance));
					sb.append(": ");
					sb.append(UnitFormatter.formatDistanceDefault(dist, distanceFormatter).toDisplayString(applicationContext));
					strDist = sb.toString();
					distanceCache.put(item.key, strDist);
				}
				holder.distance.setText(strDist);
				holder.distance.setVisibility(View.VISIBLE);
			} else {
				holder.distance.setVisibility(View.GONE);
			}

			// A global id of -1 hides the cloud sync icon.
			holder.iconCloudSync.setVisibility(item.globalId != -1 ? View.VISIBLE : View.GONE);
		}

		// Applied after the branches above; points are only hidden here for folders.
		final int vis = item.isFolder ? View.GONE : View.VISIBLE;
		holder.time.setVisibility(vis);
		holder.activity.setVisibility(vis);
		holder.duration.setVisibility(vis);
		holder.length.setVisibility(vis);
		if (item.isFolder) {
			holder.points.setVisibility(View.GONE);
		}


		return v;
	}

	/**
	 * Holds the row's child views so that rebinding skips findViewById.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView time, activity, name, desc, duration, length, points, distance;
		ImageView iconCloudSync;
	}
}
