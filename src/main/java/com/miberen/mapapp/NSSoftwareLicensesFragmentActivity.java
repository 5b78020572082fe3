/*
 * Shows the bundled "software_licenses.html" asset, styled with "nqdoc.css", in an
 * AssetWebFragment placed in R.id.root; the action bar's Up button finishes the activity.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * This activity takes care of the display of the list of used 3rd party software.
 *
 */
public class NSSoftwareLicensesFragmentActivity 
	extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.ns_software_licenses);
		
		AssetWebFragment webFrag = new AssetWebFragment();
		Bundle args = new Bundle();
		args.putString("asset.html", "software_licenses.html");
		args.putString("asset.css", "nqdoc.css");
		webFrag.setArguments(args);
		// The fragment object is built every time, but it is added only on first creation, because
		// a restored activity already holds the one the fragment manager restores.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.root, webFrag);
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home: finish(); break;
			default: ret = false;
		}
		return ret;
	}

}
