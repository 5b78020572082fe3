/*
 * Hosts a RouteInstructionsFragment as the whole content view, hands it the route_id extra from
 * the launching intent, and closes on up navigation.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

public class RouteInstructionsListFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it together with its arguments.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();

            RouteInstructionsFragment frag = new RouteInstructionsFragment();
            // A missing extra becomes -1, which is passed on to the fragment unchanged.
            long routeId = getIntent().getLongExtra("route_id", -1);

            Bundle args = new Bundle();
            args.putLong("route_id", routeId);
            frag.setArguments(args);

            fm.beginTransaction().replace(android.R.id.content, frag).commit();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
