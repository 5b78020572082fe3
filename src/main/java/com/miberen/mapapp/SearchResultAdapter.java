package com.miberen.mapapp;

import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.Strings;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter that displays the search results.
 */
class SearchResultAdapter extends ArrayAdapter<SearchResult> implements View.OnClickListener {

    private static class ViewHolder {
        TextView labelView;
        TextView coordsView;
        TextView descView;
        TextView providerView;
        TextView distanceView;
        ImageButton favoriteButton;
    }

    /**
     * All the results that were selected.
     */
    ArrayList<SearchResult> selectedResults = new ArrayList<SearchResult>();

    /**
     * Mapping the search result to the waypoint id (used to delete the ones he selected).
     */
    HashMap<SearchResult, Long> waypointIds = new HashMap<SearchResult, Long>();

    /**
     * The layout inflater to use to create the result views.
     */
    private final LayoutInflater inflater;

    private final WayPointStore waypointDb;

    private final FragmentActivity activity;

    private CoordFormatter coordFormatter;

    private FormattedValue distanceFormatter = new FormattedValue();

    /**
     * Constructor
     *
     * @param activity  The activity this adapter is assigned to.
     * @param inflater  The inflater to use.
     * @param results   The current result list.
     * @param coordFormatter The formatter to use to convert the lat/lon values to text Strings.
     */
    SearchResultAdapter(FragmentActivity activity, LayoutInflater inflater, ArrayList<SearchResult> results, CoordFormatter coordFormatter) {
        // -1 is passed as the layout resource because getView always inflates its own layout.
        super(activity, -1, results);
        this.activity = activity;
        this.coordFormatter = coordFormatter;
        this.waypointDb = WayPointStore.getInstance(this.activity);
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        ViewHolder vh;
        if (convertView == null) {
            result = inflater.inflate(R.layout.listitem_searchresult, null);
            vh = new ViewHolder();
            vh.favoriteButton = (ImageButton) result.findViewById(R.id.bt_favorite);
            vh.labelView = (TextView) result.findViewById(R.id.label);
            vh.coordsView = (TextView) result.findViewById(R.id.coords);
            vh.descView = (TextView) result.findViewById(R.id.fdesc);
            vh.providerView = (TextView) result.findViewById(R.id.provider);
            vh.distanceView = (TextView) result.findViewById(R.id.distance);
            // The button is made non-focusable so the list row still receives item clicks.
            vh.favoriteButton.setFocusable(false);
            vh.favoriteButton.setOnClickListener(this);
            result.setTag(vh);
        } else {
            result = convertView;
            vh = (ViewHolder) convertView.getTag();
        }

        SearchResult sr = getItem(position);
        String label = sr.getAddress();
        vh.labelView.setText(label != null ? label : "");

        String coords = coordFormatter.formatCoords(getContext(), sr.getLatitude(), sr.getLongitude());
        vh.coordsView.setText(coords);

        String desc = sr.getDescription();
        boolean hasDesc = desc != null && desc.trim().length() > 0;
        vh.descView.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
        if (hasDesc) {
            vh.descView.setText(desc);
        }

        String provider = sr.getProvider();
        if (Strings.isBlank(provider)) {
            vh.providerView.setVisibility(View.GONE);
        } else {
            vh.providerView.setText(provider);
            vh.providerView.setVisibility(View.VISIBLE);
        }

        vh.favoriteButton.setTag(sr);
        // The favorite button is enabled only for results that are not stored waypoints (flag 0)
        // and that are not already selected.
        boolean enable = !(sr.getWayPointFlag() != 0 || selectedResults.contains(sr));
        vh.favoriteButton.setEnabled(enable);

        if (sr.hasDistance()) {
            StringBuilder sb = new StringBuilder(getContext().getString(R.string.distance));
            sb.append(": ");
            sb.append(UnitFormatter.formatDistanceDefault(sr.getDistance(), distanceFormatter).toDisplayString(getContext()));
            vh.distanceView.setText(sb.toString());
            vh.distanceView.setVisibility(View.VISIBLE);
        } else {
            vh.distanceView.setVisibility(View.GONE);
        }

        return result;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Generate the wpt from the selected search result.
     *
     * @param v The 'wpt' button view.
     */
    @Override
    public void onClick(final View v) {
        // The tag set in getView holds the result. A first click creates a waypoint and remembers
        // its id; a click on an already selected result deletes that waypoint again.
        final SearchResult sr = (SearchResult) v.getTag();

        if (!selectedResults.contains(sr)) {
            // Creation is allowed when isProFeatureUnlocked returns true or fewer than 3 waypoints
            // exist; otherwise the limit dialog is shown.
            if (AppHelper.isProFeatureUnlocked(getContext()) || waypointDb.count() < 3L) {
                selectedResults.add(sr);
                long id = waypointDb.insert(AppHelper.searchResultToWayPoint(getContext(), sr), true);
                waypointIds.put(sr, id);
                String msg = StringFormatter.getFormattedString(getContext(), R.string.waypoint_0_created, sr.getAddress());
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                v.setEnabled(false);
            } else {
                AppHelper.showWayPointLimitDialog(activity);
            }
        } else {
            selectedResults.remove(sr);
            // Unboxing needs an id to be present. Both collections are filled together above, so
            // every selected result has one.
            long id = waypointIds.get(sr);
            waypointDb.deleteById(id);
            String msg = StringFormatter.getFormattedString(getContext(), R.string.waypoint_0_removed, v.getTag());
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            v.setEnabled(true);
        }
    }
}
