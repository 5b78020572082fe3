/*
 * Lists search results passed in as arguments, lets the user check several and show them as
 * waypoints, and can show a location line labelled by a reverse lookup request. onCreate reads the
 * title, location and results from the arguments and builds the coordinate formatter. onCreateView
 * keeps the inflater and the location views. onActivityCreated then builds the adapter and starts
 * the lookup, so it relies on both earlier steps. In the action mode, the show-on-map item
 * converts the checked results to waypoints and either gives them to a listening host or opens the
 * main activity. onDestroy stops the request queue.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.search.NominatimUtils;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show a list of search results.
 */
public class SearchResultsFragment extends AbstractListFragment {
    /**
     * Argument keys read in onCreate: a title string, a Location parcelable and a SearchResult
     * list.
     */
    static String KEY_TITLE = "title", KEY_LOCATION = "loc.prc", KEY_RESULTS = "results";

    protected String title;
    private Location location;
    private ArrayList<SearchResult> results;

    private TextView titleView, locationText, locationLabel;
    private View locationContainer;

    /**
     * Kept from onCreateView because the adapter is only built later, in onActivityCreated.
     */
    private LayoutInflater inflater;
    private CoordFormatter coordFormatter;

    public SearchResultsFragment() {
        super(R.layout.list_items, R.string.no_results);
    }

    private class ActionModeCallback extends ListActionModeCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item id 1 is the value that onActionItemClicked matches.
            MenuItem showOnMapItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.show_on_map);
            MenuItemCompat.setShowAsAction(showOnMapItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Stays false when nothing is checked or the item id is not 1, which reports the click
            // as unhandled.
            boolean handled = false;
            ArrayList<SearchResult> selected = getSelectedResults();
            if (selected != null && selected.size() != 0) {
                switch (item.getItemId()) {
                    case 1:
                        openResults(selected);
                        handled = true;
                }
            }
            return handled;
        }
    }

    private RequestQueue requestQueue;

    /**
     * Build a list of the selected results.
     */
    private ArrayList<SearchResult> getSelectedResults() {
        ArrayList<SearchResult> out = new ArrayList<SearchResult>();
        // Each checked id is cast to int and used directly as an adapter position; for example, id
        // 2 yields getItem(2).
        long[] ids = getCheckedItemIds();
        for (long checkedId : ids) {
            SearchResult sr = (SearchResult) listView.getAdapter().getItem((int) checkedId);
            out.add(sr);
        }
        return out;
    }

    @Override
    ActionMode.Callback createActionModeCallback() {
        return new ActionModeCallback();
    }

    /**
     * Forward the waypoints to the host activity if the flag is set and the host is implementing
     * {@link WaypointListFragment.WaypointSelectionListener}.
     * Otherwise dispatch the waypoints to the map view.
     */
    private void openResults(ArrayList<SearchResult> results) {
        // With a null or empty list, nothing is converted and nothing is opened.
        if (results == null || results.size() == 0) {
            return;
        }

        ArrayList<WayPoint> wpList = new ArrayList<WayPoint>();
        for (SearchResult sr : results) {
            wpList.add(AppHelper.searchResultToWayPoint(getContext(), sr));
        }

        FragmentActivity host = getActivity();
        // The finishOnDestroy flag chooses the path. When it is set and the host implements the
        // listener, the waypoints go straight to the host. Otherwise a VIEW intent starts the
        // app's main activity class with the list under the "wps" extra.
        if (finishOnDestroy && host instanceof WaypointListFragment.WaypointSelectionListener) {
            ((WaypointListFragment.WaypointSelectionListener) host).onWaypointsSelected(wpList);
        } else {
            Intent intent = new Intent(host, AppHelper.getMapApp(host).getMainActivityClass());
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints");
            intent.putParcelableArrayListExtra("wps", wpList);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without results in the arguments, no adapter is set and neither the title nor the
        // location is filled in.
        if (results != null) {
            SearchResultAdapter adapter = new SearchResultAdapter(getActivity(), inflater, results, coordFormatter);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            if (title != null && titleView != null) {
                titleView.setText(title);
            }
            if (location != null) {
                // The accuracy label is set only when the location reports an accuracy. The value
                // is formatted with the altitude formatter, inserted into the last-known-location
                // string, and followed by a colon.
                if (location.hasAccuracy()) {
                    String accStr = UnitFormatter.formatAltitude(location.getAccuracy(), null).toDisplayString(getActivity());
                    final String s = StringFormatter.getFormattedString(getActivity().getApplicationContext(), R.string.last_known_location_0, new Object[]{accStr});
                    locationLabel.setText(s + ":");
                }

                final NominatimUtils nomUtils = new NominatimUtils();
                String url = nomUtils.getReverseUrl(location.getLatitude(), location.getLongitude());
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                String label = null;
                                // If "display_name" is missing, the JSONException is logged and
                                // the label stays null, which selects the coordinate fallback
                                // below.
                                try {
                                    label = jsonObject.getString("display_name");
                                } catch (JSONException e) {
                                    AppLog.logException(e);
                                }

                                if (label == null) {
                                    label = coordFormatter.formatCoords(getActivity(), location.getLatitude(), location.getLongitude());
                                }

                                locationText.setText(label);
                                // The location row becomes visible only once a response arrives.
                                locationContainer.setVisibility(View.VISIBLE);
                            }
                        }, null);
                // A new queue is created for this request and kept in a field so onDestroy can
                // stop it.
                requestQueue = Volley.newRequestQueue(getActivity());
                requestQueue.add(req);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(KEY_TITLE);
            location = args.getParcelable(KEY_LOCATION);
            results = args.getParcelableArrayList(KEY_RESULTS);
        }

        // Built here so it is ready both for the adapter and for the coordinate fallback label.
        coordFormatter = CoordFormatterFactory.createFormatter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the list layout, and the location views are then looked up
        // inside it.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;

        locationContainer = v.findViewById(R.id.location);
        locationLabel = (TextView) v.findViewById(R.id.label_location);
        locationText = (TextView) v.findViewById(R.id.tv_location);

        return v;
    }

    @Override
    public void onDestroy() {
        // Stopping the queue halts its dispatchers, so queued requests are not processed after the
        // fragment is destroyed.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }
}
