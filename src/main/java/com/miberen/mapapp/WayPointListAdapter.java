/*
 * Renders WayPoint list rows, reusing row views through a ViewHolder kept in each view's tag and
 * filling every field from the waypoint at that position. Folder rows show their name and
 * description plus a folder icon that, when a listener is set, reports the folder on click. Other
 * waypoints also show time, coordinates, elevation and, when a reference location is set, a
 * distance. Formatted time, distance and coordinate strings are stored in three LongSparseArray
 * caches, so scrolling back to a row reuses them instead of formatting again.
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

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;

/**
 * An adapter specialized in rendering WayPoint items.
 *
 */
class WayPointListAdapter extends ModelListAdapter<WayPoint> {

    /**
     * Layout inflated for each new row; the shorter constructor passes ns_listitem_waypoint.
     */
    private final int itemLayoutRes;

    /**
     * Keyed by the location timestamp in milliseconds, so waypoints with the same time share one
     * formatted string.
     */
    private LongSparseArray<String> timeCache = new LongSparseArray<String>();

    /**
     * Keyed by waypoint id; nothing in this class removes entries, so a string formatted once is
     * reused for that id for the adapter's lifetime.
     */
    private LongSparseArray<String> lengthCache = new LongSparseArray<String>();

    /**
     * Keyed by waypoint id; each value is the formatted lat/lon followed by the formatter's
     * display name.
     */
    private LongSparseArray<String> coordCache = new LongSparseArray<String>();

    /**
     * Reused holder that UnitFormatter fills when formatting distances and altitudes.
     */
    private FormattedValue unitFormatter = new FormattedValue();

    /**
     * Created once in the constructor, so every row and every cached coordinate string uses the
     * format chosen at that time.
     */
    private CoordFormatter coordFormatter;

    private final WaypointIconFactory iconMapper;

    /**
     * Only its presence is checked: a null value hides the distance column, and the shown distance
     * comes from the waypoint's "length" attribute, not from this location.
     */
    private Location location;

    /**
     * Set a location; the "distance" column is only shown when one is set.
     */
    void setLocation(Location l) {
        location = l;
    }

    /**
     * Constructor with given item-layout.
     */
    WayPointListAdapter(Context context, LayoutInflater layoutInflater, int itemLayoutRes,
                        ArrayList<WayPoint> items) {
        super(context, layoutInflater, items);
        this.itemLayoutRes = itemLayoutRes;

        iconMapper = new WaypointIconFactory(context);
        coordFormatter = CoordFormatterFactory.createFormatter(context);
    }

    /**
     * Constructor using the default item-layout.
     */
    WayPointListAdapter(Context context, LayoutInflater layoutInflater, ArrayList<WayPoint> items) {
        this(context, layoutInflater, R.layout.ns_listitem_waypoint, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;

        // New row: inflate without attaching (false), since the list attaches it, and look up each
        // child view once for the holder.
        if (v == null) {
            v = inflater.inflate(itemLayoutRes, parent, false);

            vh = new ViewHolder();
            vh.icon = (ImageView) v.findViewById(R.id.icon);
            vh.name = (TextView) v.findViewById(R.id.name);
            vh.desc = (TextView) v.findViewById(R.id.desc);
            vh.time = (TextView) v.findViewById(R.id.time);
            vh.dist = (TextView) v.findViewById(R.id.dist);
            vh.coord = (TextView) v.findViewById(R.id.tv_coord);
            vh.elevation = (TextView) v.findViewById(R.id.tv_elev);
            vh.cloudSyncIcon = (ImageView) v.findViewById(R.id.icon_cloud_sync);
            v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
            if (vh == null) {
                vh = new ViewHolder();
                v.setTag(vh);
            }
        }

        // For folders the location is fetched but not read, because every field that uses it is
        // guarded by !isFolder.
        final WayPoint p = getItem(position);
        Location wpLoc = p.getLocation();

        vh.name.setText(p.getName());

        boolean isFolder = p.isFolder;

        // Click handling is set on every bind because recycled rows can come from another item;
        // the non-folder branch clears the listener and clickability so a former folder row stops
        // reporting its old folder.
        if (isFolder) {
            vh.icon.setImageResource(R.drawable.jk_bt_folder_closed);
            if (listener != null) {
                vh.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onResult(p);
                    }
                });
            }
        } else {
            WaypointIconFactory.Icon wpIcon = iconMapper.getIcon(p.getCategory());
            vh.icon.setImageResource(wpIcon.getDrawableId());
            vh.icon.setOnClickListener(null);
            vh.icon.setClickable(false);
        }

        // Example: the first waypoint with timestamp T formats it and stores it under T; any later
        // row with the same T reads the cached string.
        if (!isFolder) {
            long l = wpLoc.getTime();
            String s = timeCache.get(l, null);
            if (s == null) {
                s = DateTimes.formatDateTime(l);
                timeCache.put(l, s);
            }
            vh.time.setText(s);
            vh.time.setVisibility(View.VISIBLE);
        } else {
            vh.time.setVisibility(View.GONE);
        }

        String desc = p.getDescription();
        // Null, empty and whitespace-only descriptions such as "   " all hide the description
        // line.
        if (desc == null || desc.trim().length() == 0) {
            vh.desc.setVisibility(View.GONE);
        } else {
            vh.desc.setVisibility(View.VISIBLE);
            vh.desc.setText(desc);
        }

        Context appCtx = getContext().getApplicationContext();

        // If the waypoint has no "length" attribute, nothing is cached and the column is shown
        // with an empty text.
        if (!isFolder && location != null) {
            String distS = lengthCache.get(p.getId(), null);
            if (distS == null) {
                if (p.getAttribute("length") != null) {
                    // The attribute is cast to Float and unboxed, so a value of any other type
                    // fails here.
                    float distF = (Float) p.getAttribute("length");
                    distS = UnitFormatter.formatDistanceDefault(distF, unitFormatter).toDisplayString(appCtx);
                    lengthCache.put(p.getId(), distS);
                }
            }
            vh.dist.setText(distS);
            vh.dist.setVisibility(View.VISIBLE);
        } else {
            vh.dist.setVisibility(View.GONE);
        }

        if (!isFolder) {
            String coord = coordCache.get(p.getId(), null);
            if (coord == null) {
                // Example: with a formatter whose display name is N, the row shows "<lat/lon> N",
                // and the string is stored under the waypoint id.
                StringBuilder sb = new StringBuilder(coordFormatter.formatLatLon(wpLoc.getLatitude(), wpLoc.getLongitude()));
                sb.append(" ").append(coordFormatter.getDisplayName(getContext()));
                coord = sb.toString();
                coordCache.put(p.getId(), coord);
            }
            vh.coord.setText(coord);
            vh.coord.setVisibility(View.VISIBLE);
        } else {
            vh.coord.setVisibility(View.GONE);
        }

        if (!isFolder && p.hasAltitude()) {
            // Altitude is not cached and is formatted again on every bind.
            vh.elevation.setText(getContext().getString(R.string.altitude) + ": " + UnitFormatter.formatAltitude(p.getAltitude(), unitFormatter).toDisplayString(appCtx));
            vh.elevation.setVisibility(View.VISIBLE);
        } else {
            vh.elevation.setVisibility(View.GONE);
        }

        // the cloud-sync icon is only shown for waypoints with a cloud id
        vh.cloudSyncIcon.setVisibility(p.globalId != -1 ? View.VISIBLE : View.GONE);

        return v;
    }

    /**
     * Holds the child views of one inflated row, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView name;
        TextView desc;
        TextView time;
        TextView dist;
        TextView coord;
        TextView elevation;
        ImageView cloudSyncIcon;
    }
}
