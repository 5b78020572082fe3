/*
 * Hosts the layer list fragment under the tag "list" and builds an options menu of three checkable
 * filters from the fragment's current FilterConfig. Toggling a filter copies the current config
 * into a fresh one, flips one flag and hands the copy to applyFilter, so the other two flags keep
 * their state. Selecting a layer starts the details activity with the layer id as a long extra.
 * Coming back from that activity refreshes the list.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The layer manager (TileMapActivity.openLayerManager): hosts ManageLayersListFragment, opens a
 * clicked layer in NSManageLayerDetailsFragmentActivity and sets the list's three filters from
 * its menu.
 */
public class ManageLayersListFragmentActivity extends AppCompatActivity
        implements ManageLayersListFragment.LayerSelectionListener {

    private ManageLayersListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a first start adds the fragment. After a recreation the fragment manager restores
        // it, so it is looked up by tag instead of being added a second time.
        if (savedInstanceState == null) {
            listFragment = new ManageLayersListFragment();
            // commitNow attaches the fragment at once, so listFragment is ready when the options
            // menu is built.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, listFragment, "list").commitNow();
        } else {
            listFragment = (ManageLayersListFragment) getSupportFragmentManager().findFragmentByTag("list");
        }
    }

    /**
     * Back from a layer's details: its visibility or the layer itself may have changed.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshList();
    }

    @Override
    public void onLayerSelected(int id) {
        Intent i = new Intent(this, NSManageLayerDetailsFragmentActivity.class);
        // The id is widened to a long, so the receiver has to read it with getLongExtra.
        i.putExtra("layerId", (long) id);
        startActivity(i);
    }

    /**
     * Refreshes the list (a layer was hidden, shown or deleted).
     */
    void refreshList() {
        listFragment.refresh();
    }

    /**
     * Closes a layer's details shown in this activity (after its layer was deleted).
     */
    void closeLayerDetails() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ManageLayersListFragment.FilterConfig fc = listFragment.getFilterConfig();
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.no_overlays).setCheckable(true).setChecked(fc != null && fc.filterOverlays);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.no_disabled_layers).setCheckable(true).setChecked(fc != null && fc.filterHidden);
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.user_defined).setCheckable(true).setChecked(fc != null && fc.filterBuiltin);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Item ids 1 to 3 are the filters added in onCreateOptionsMenu, and any other item goes to
        // the default handling.
        if (id < 1 || id > 3) {
            return super.onOptionsItemSelected(item);
        }
        ManageLayersListFragment.FilterConfig old = listFragment.getFilterConfig();
        // A new config is built instead of changing the old one in place. When there is no old
        // config, all three flags start from FilterConfig's own defaults.
        ManageLayersListFragment.FilterConfig fc = new ManageLayersListFragment.FilterConfig();
        if (old != null) {
            fc.filterOverlays = old.filterOverlays;
            fc.filterHidden = old.filterHidden;
            fc.filterBuiltin = old.filterBuiltin;
        }
        // The new state is the inverse of the checkbox. For example, clicking an unchecked item
        // with id 1 sets filterOverlays to true.
        boolean on = !item.isChecked();
        item.setChecked(on);
        if (id == 1) fc.filterOverlays = on;
        if (id == 2) fc.filterHidden = on;
        if (id == 3) fc.filterBuiltin = on;
        listFragment.applyFilter(fc);
        return true;
    }
}
