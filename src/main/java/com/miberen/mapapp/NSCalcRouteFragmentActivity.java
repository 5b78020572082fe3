/*
 * Sets up the action bar with title and up navigation, passes the intent extras to the route
 * fragment's restoreState, and forwards Save to saveCalculatedRoute.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;

public class NSCalcRouteFragmentActivity extends BaseSaveActivity {

    private NSCalcRouteFragment routeFragment;

    @Override
    protected void save() {
        if (routeFragment != null) {
            routeFragment.saveCalculatedRoute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ns_calc_route_activity);
        ActionBar ab = getSupportActionBar();
        // A mask with only DISPLAY_USE_LOGO and a value of 0 clears that one flag and leaves the
        // other display options as they are.
        ab.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO);
        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        routeFragment = (NSCalcRouteFragment) getSupportFragmentManager().findFragmentById(R.id.calc_route);
        Bundle b = getIntent().getExtras();
        // Without extras the fragment keeps its own start point, taken from the current location.
        if (b != null) {
            routeFragment.restoreState(b);
        }
    }
}
