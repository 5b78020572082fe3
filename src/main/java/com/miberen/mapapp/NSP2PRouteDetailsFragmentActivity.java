package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows the details of a p2p route
 */
public class NSP2PRouteDetailsFragmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The activity theme must provide an action bar, since the result is used without a null
        // check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// if no existing instance of our fragment is set do:
		if (savedInstanceState == null) {

			// create our fragment as in the regular way, but before we attach
			// the arguments.
			Bundle args = new Bundle();

			Intent intent = getIntent();
			if (intent != null) {
				// read parameters from intent and attach to fragment if any
				// exists
				if (intent.hasExtra("routeIds")) {
					// only a single route is passed on
					long routeIds[] = intent.getLongArrayExtra("routeIds");
					// An array with zero or several ids is not forwarded, yet the fragment is
					// still added, with empty arguments. No fragment is added when the extra is
					// missing.
					if (routeIds != null && routeIds.length == 1)
						args.putLongArray("routeIds", routeIds);
					RouteDetailsFragment fragment = new RouteDetailsFragment();
					fragment.setArguments(args);
					// Guarded by the savedInstanceState check, so a recreated activity reuses the
					// restored fragment instead of adding a second one.
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
				}
			}
		}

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
