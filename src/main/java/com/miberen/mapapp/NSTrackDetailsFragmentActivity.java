package com.miberen.mapapp;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Activity hosting a TrackDetails fragment.
 *
 */
public class NSTrackDetailsFragmentActivity 
	extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ns_track_details_activity);
	    // Show the Up button in the action bar.
		ActionBar ab = getSupportActionBar();
	    ab.setDisplayHomeAsUpEnabled(true);
		
		// Only on first creation; after recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
		    // Create the detail fragment and add it to the activity
		    // using a fragment transaction.
		    Bundle arguments = new Bundle();
		    // Without a "trackId" extra the fragment receives 0.
		    arguments.putLong("trackId", getIntent().getLongExtra("trackId", 0));
		    TrackDetailsFragment fragment = new TrackDetailsFragment();
		    fragment.setArguments(arguments);
		    androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    ft.add(R.id.item_detail_container, fragment);
		    ft.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

}
