/*
 * Shows the bulk download list layout with a titled action bar. Its up button closes the activity,
 * and other menu items go to the superclass.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

public class CachedMapsFragmentActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.bulkdownload_list_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        // Only the home item is handled here; it closes this activity to return to the previous
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this activity
                finish();
                break;

            default:
                consumed = false;
                break;
        }

        return  consumed ? consumed : super.onOptionsItemSelected(item);
    }
}
