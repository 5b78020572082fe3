package com.miberen.mapapp.whatsnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.miberen.mapapp.AppResources;

public class WhatsNewFragmentActivity extends AppCompatActivity implements WhatsNewListFragment.MessageSelectListener {

    @Override
    public void onMessageSelected(Message m) {
        if (twoPane) {
            Bundle arguments = new Bundle();
            // Uses the same key that MessageDetailFragment reads its message from.
            arguments.putParcelable("message_parc", m);
            MessageDetailFragment fragment = new MessageDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(AppResources.Id.item_detail_container, fragment)
                    .commit();
        } else {
            Intent detailIntent = new Intent(this, ViewFullMessageFragmentActivity.class);
            detailIntent.putExtra("message_parc", m);
            startActivity(detailIntent);
            overridePendingTransition(AppResources.AppAnims.push_left_in, AppResources.AppAnims.push_left_out);
        }
    }

    /**
     * Set once in onCreate from the inflated layout. Only layouts that contain
     * item_detail_container give two panes.
     */
    private boolean twoPane;
    private WhatsNewListFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout2.whats_news_list_activity);

        // get the whatsnew fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        listFragment = (WhatsNewListFragment) fragmentManager.findFragmentById(AppResources.Id.item_list);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // If the detail container view is present, the activity is in two-pane mode.
        if (findViewById(AppResources.Id.item_detail_container) != null) {
            twoPane = true;
        }

        Intent intent = getIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
