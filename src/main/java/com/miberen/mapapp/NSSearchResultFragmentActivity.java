/*
 * Shows SearchResultsFragment as the whole screen content and passes the launching intent's extras
 * to it as arguments; the action bar's home button closes the activity.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Activity for the search result list.
 */
public class NSSearchResultFragmentActivity 
extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager restores the existing fragment, so adding it
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			SearchResultsFragment f = new SearchResultsFragment();
			f.setArguments(getIntent().getExtras());

		    androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    ft.add(android.R.id.content, f);
		    ft.commit();
		}
		ActionBar ac = getSupportActionBar();
		ac.setDisplayShowTitleEnabled(true);
		ac.setHomeButtonEnabled(true);
		ac.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home: 
				finish();
				break;
			// Returning false lets other handlers process items this activity does not handle.
			default: ret = false;
		}
		return ret;
	}
}
