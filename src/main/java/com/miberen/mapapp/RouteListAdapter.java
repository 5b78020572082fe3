/*
 * Binds WayPoint items to route list rows, showing folders and routes with different sets of
 * fields. setItems replaces the adapter's contents, and setLocation stores the current position
 * and empties the distance cache. getView builds a row or reuses one through its ViewHolder tag,
 * then fills it from the item. Formatted times are cached by creation timestamp and distance text
 * by item key, so scrolling back to a row avoids formatting again.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import androidx.collection.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;

class RouteListAdapter extends ModelListAdapter<WayPoint> {
    /**
     * Holds a row's child views and is stored as the row's tag, so a reused row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        ImageView icon;

        TextView name;

        TextView desc;

        TextView length;

        TextView time;

        TextView points;

        TextView distance;

        TextView routeSource;

        ImageView iconCloudSync;
    }

    /**
     * When null, getView leaves the distance field of route rows untouched.
     */
    private Location location;

    /**
     * Keyed by the createdAt value, so items with the same timestamp share one formatted string;
     * setLocation does not clear it.
     */
    private LongSparseArray<String> timeCache = new LongSparseArray<String>();
    /**
     * Keyed by item key and emptied by setLocation, so distance text is built again after the
     * location changes.
     */
    private LongSparseArray<String> distanceCache = new LongSparseArray<String>();

    /**
     * Passed to every formatDistanceDefault call in getView.
     */
    private FormattedValue units = new FormattedValue();

    RouteListAdapter(Context ctx, LayoutInflater inflater) {
        super(ctx, inflater);
    }

    void setLocation(Location loc) {
        location = loc;
        distanceCache.clear();
    }

    /**
     * Clears the contents before adding, so a null list leaves the adapter empty. addAll is used
     * from API 11; older versions add items one at a time.
     */
    synchronized void setItems(ArrayList<WayPoint> items) {
        clear();

        if (items != null) {
            if (Build.VERSION.SDK_INT >= 11)
                addAll(items);
            else {
                for (WayPoint item : items) {
                    add(item);
                }
            }
        }
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        ViewHolder vh;
        if (v == null) {
            // Passing false inflates the row with the parent's layout params without attaching it,
            // since the list adds the returned view itself.
            v = inflater.inflate(R.layout.ns_listitem_route, parent, false);

            vh = new ViewHolder();
            vh.icon = (ImageView) v.findViewById(R.id.icon);
            vh.name = (TextView) v.findViewById(R.id.name);
            vh.desc = (TextView) v.findViewById(R.id.desc);
            vh.routeSource = (TextView) v.findViewById(R.id.route_source);
            vh.length = (TextView) v.findViewById(R.id.length);
            vh.time = (TextView) v.findViewById(R.id.time);
            vh.points = (TextView) v.findViewById(R.id.points);
            vh.distance = (TextView) v.findViewById(R.id.distance);
            vh.iconCloudSync = (ImageView) v.findViewById(R.id.icon_cloud_sync);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
            if (vh == null) {
                vh = new ViewHolder();
                v.setTag(vh);
            }
        }

        final WayPoint item = getItem(pos);

        vh.name.setText(item.name);

        // Folders show the icon, and the length, time, point count and distance are hidden.
        if (item.isFolder) {
            vh.icon.setVisibility(View.VISIBLE);
            vh.length.setVisibility(View.GONE);
            vh.time.setVisibility(View.GONE);
            vh.points.setVisibility(View.GONE);
            vh.desc.setText(R.string.folder);
            vh.desc.setVisibility(View.VISIBLE);
            vh.distance.setVisibility(View.GONE);
            // Tapping a folder's icon passes that folder item to listener.onResult; no click
            // handler is set when there is no listener.
            if (listener != null) {
                vh.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onResult(item);
                    }
                });
            }
        } else {
            vh.icon.setVisibility(View.GONE);
            // Notes that are null or empty hide the description line.
            if (item.notes != null && item.notes.length() > 0) {
                vh.desc.setText(item.notes);
                vh.desc.setVisibility(View.VISIBLE);
            } else {
                vh.desc.setVisibility(View.GONE);
            }

            // The length field shows item.rating formatted as a distance.
            vh.length.setText(UnitFormatter.formatDistanceDefault(item.rating, units).toDisplayString(getContext()));
            vh.length.setVisibility(View.VISIBLE);

            // Formats the timestamp only on a cache miss, and stores the result for later rows
            // with the same createdAt.
            String timeStr = timeCache.get(item.createdAt);
            if (timeStr == null) {
                timeStr = DateTimes.formatDateTime(item.createdAt);
                timeCache.put(item.createdAt, timeStr);
            }
            vh.time.setText(timeStr);
            vh.time.setVisibility(View.VISIBLE);

            // iconIndex picks the plural form and also fills the count, so a value of 3 gives the
            // resource's plural text with 3 in it.
            vh.points.setText(getContext().getResources().getQuantityString(R.plurals.points, item.iconIndex, item.iconIndex));
            vh.points.setVisibility(View.VISIBLE);

            vh.routeSource.setText(item.visitCount == 1 ? "GH" : "");
            vh.routeSource.setText("instr.: " + item.hidden);
            vh.points.setVisibility(View.VISIBLE);

            if (location != null) {
                String distanceStr = distanceCache.get(item.key);
                if (distanceStr == null) {
                    // The distance comes from the item's length attribute, read as a Float; text
                    // is built and cached only when that attribute is present.
                    if (item.getAttribute("length") != null) {
                        float waypointDistanceMeters = (Float) item.getAttribute("length");
                        distanceStr = new StringBuilder(getContext().getString(R.string.distance))
                                .append(": ")
                                .append(UnitFormatter.formatDistanceDefault(waypointDistanceMeters, units).toDisplayString(getContext()))
                                .toString();
                        distanceCache.put(item.key, distanceStr);
                    }
                }
                vh.distance.setText(distanceStr);
                vh.distance.setVisibility(View.VISIBLE);
            }
        }

        // A globalId of -1 hides the cloud sync icon; any other value shows it.
        vh.iconCloudSync.setVisibility(item.globalId != -1 ? View.VISIBLE : View.GONE);

        return v;
    }
}
