/*
 * Hosts a LayerDetailFragment for the layer whose id arrives in the "layerId" intent extra (0 when
 * absent), passing it on as a fragment argument. The home button and finish both close the screen
 * with a slide-out animation.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows the details for one specific layer.
 */
public class NSManageLayerDetailsFragmentActivity extends AppCompatActivity {

    /**
     * Adds the pending transition.
     */
    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish so the push-right animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Home as "Up"
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("layerId", getIntent().getLongExtra("layerId", 0));

            LayerDetailFragment f = new LayerDetailFragment();
            f.setArguments(args);

            getSupportFragmentManager().beginTransaction().add(android.R.id.content,  f).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
