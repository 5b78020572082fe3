/*
 * Shows the search results inside an embedded layout with its own toolbar, and routes toolbar menu
 * clicks into the inherited options handling. Setting finishOnDestroy in the constructor makes
 * selected results go to a host that implements the waypoint selection listener. While the
 * fragment is resumed it hides the host's data fields and restores them on pause, and both steps
 * cast the host to TileMapActivity.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Show the search results in a list then select one or more and display it on the map.
 */
public class ToolbarSearchResultsFragment extends SearchResultsFragment implements Toolbar.OnMenuItemClickListener {

    public ToolbarSearchResultsFragment() {
        finishOnDestroy = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentDialogs.EmbeddedListLayout layout = FragmentDialogs.createEmbeddedListDefault(this, inflater, title);
        // The superclass builds the list and location views, which are appended inside the
        // embedded layout; that outer layout is what gets returned.
        View content = super.onCreateView(inflater, container, savedInstanceState);
        layout.layout.addView(content);

        // trigger the menu creation
        super.onCreateOptionsMenu(layout.toolbar.getMenu(), null);
        layout.toolbar.setOnMenuItemClickListener(this);
        return layout.layout;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Toolbar clicks reuse the superclass options handling, so the menu created above and its
        // click handling stay in one place.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        final TileMapActivity activity = (TileMapActivity) getActivity();
        activity.restoreDataFields();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host fields are hidden only between onResume and onPause, and a host that is not a
        // TileMapActivity fails on this cast.
        final TileMapActivity activity = (TileMapActivity) getActivity();
        activity.hideDataFieldsTemporarily();
    }

}
