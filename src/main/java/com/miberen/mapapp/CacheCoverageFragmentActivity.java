/*
 * Hosts a CacheCoverageFragment under an overlaid action bar and forwards zoom changes from the
 * map preview to it. The fragment is created once with the intent's "_id" (default -1) and
 * optional "type". After recreation it is found again by its "frg" tag.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;

/**
 *  Activity to handle the {@link CacheCoverageFragment}.
 */
public class CacheCoverageFragmentActivity extends AppCompatActivity implements TileMapPreviewFragment.ZoomListener {

    private CacheCoverageFragment fragment;

    @Override
    public void onZoomChanged(int newZoomLevel) {
        if (this.fragment != null)
            this.fragment.onZoomChanged(newZoomLevel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView install
        // the window content.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cache_coverage_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        // Only a fresh start adds the fragment. After recreation the fragment manager has already
        // restored it, and looking it up by tag keeps onZoomChanged pointed at that live instance
        // instead of null.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();

            Intent intent = getIntent();
            args.putLong("_id", intent.getLongExtra("_id", -1));
            if (intent.hasExtra("type")) {
                args.putString("type", intent.getStringExtra("type"));
            }

            this.fragment = new CacheCoverageFragment();
            this.fragment.setArguments(args);
            fm.beginTransaction().add(R.id.fragment_container, this.fragment, "frg").commit();
        } else {
            this.fragment = (CacheCoverageFragment) fm.findFragmentByTag("frg");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this activity
                finish();
                break;

            default:
                consumed = false;
                break;
        }

        // Items other than home are passed to the superclass.
        return consumed ? consumed : super.onOptionsItemSelected(item);
    }
}
