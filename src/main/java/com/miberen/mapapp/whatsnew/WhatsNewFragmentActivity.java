/*
 * Hosts the message list fragment and receives its selection callback. The layout decides the
 * mode: if it contains item_detail_container, the activity runs two-pane and each selection
 * replaces the detail fragment beside the list. Otherwise it starts
 * ViewFullMessageFragmentActivity with the message as an intent extra under the same
 * "message_parc" key. twoPane is set in onCreate, which runs before any selection can arrive.
 */
package com.miberen.mapapp.whatsnew;

import com.miberen.mapapp.R;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;


public class WhatsNewFragmentActivity extends AppCompatActivity implements WhatsNewListFragment.MessageSelectListener {

    @Override
    public void onMessageSelected(Message m) {
        if (twoPane) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("message_parc", m);
            MessageDetailFragment fragment = new MessageDetailFragment();
            fragment.setArguments(arguments);
            // replace rather than add, so the container holds only the most recently selected
            // message.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commit();
        } else {
            Intent detailIntent = new Intent(this, ViewFullMessageFragmentActivity.class);
            detailIntent.putExtra("message_parc", m);
            startActivity(detailIntent);
            // Left-push entry, matched by the right-push exit in
            // ViewFullMessageFragmentActivity.finish.
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    private boolean twoPane;
    private WhatsNewListFragment listFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whats_news_list_activity);

        // get the whatsnew fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The list fragment is declared in the inflated layout, so it is looked up by id rather
        // than created here.
        listFragment = (WhatsNewListFragment) fragmentManager.findFragmentById(R.id.item_list);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // If the detail container view is present, the activity is in two-pane mode.
        if (findViewById(R.id.item_detail_container) != null) {
            // Only the layout variant that includes the detail container enables two-pane mode.
            twoPane = true;
        }

        Intent intent = getIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up simply closes the activity rather than navigating to a parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
