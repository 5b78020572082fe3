/*
 * Single-pane host for one message: it reads the Message from the "message_parc" intent extra,
 * puts its title in the action bar and adds a MessageDetailFragment with the same message as its
 * argument to the content view. Leaving through Up or back plays the right-push animation that
 * mirrors the list screen's entry animation.
 */
package com.miberen.mapapp.whatsnew;

import com.miberen.mapapp.R;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;


/**
 * Activity to show a message with all details (text and markup), to be started from another activity.
 */
public class ViewFullMessageFragmentActivity extends AppCompatActivity {

    @Override
    public void finish() {
        super.finish();
        // Applied after every finish, whether it comes from Up or from the back key.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        Message m = intent.getParcelableExtra("message_parc");
        // The intent must carry the extra; without it m is null and this line throws.
        setTitle("Message: " + m.getTitle());

        // After recreation the fragment manager restores the existing fragment, so it is added
        // only on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putParcelable("message_parc", m);
            MessageDetailFragment fragment = new MessageDetailFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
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
