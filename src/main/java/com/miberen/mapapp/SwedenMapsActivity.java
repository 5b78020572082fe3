/*
 * Adapts the main map activity: the tile cache menu entry reflects the current cache's flags at
 * the current zoom level, and the layer toggle opens LayerGroupsActivity as a dialog.
 */
package com.miberen.mapapp;

import android.view.Menu;
import android.view.MenuItem;

public class SwedenMapsActivity extends MainMapActivity implements TileCacheInfo.Listener {

    @Override
    MenuItem findMenuItem(Menu menu) {
        return super.findMenuItem(menu);
    }

    @Override
    void updateTileCacheMenu() {
        TileCacheInfo tci = mapView.getTileCache();
        // Menu item 9 is updated from the flags the current cache reports for the zoom level shown
        // now.
        updateMenuItem(menu, 9, tci.getFlags(mapView.getZoomLevel()));
    }

    @Override
    void showLayerToggle() {
        FragmentDialogs.showDialog(this, new LayerGroupsActivity(), "layerToggle");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
