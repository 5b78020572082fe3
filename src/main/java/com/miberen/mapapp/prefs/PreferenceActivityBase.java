/*
 * AppCompat activity that hosts one framework PreferenceFragment in the content area. The fragment
 * is either one given to the constructor or a ResourcePreferenceFragment that inflates the XML
 * resource id passed in its arguments under "prefs_res_id". The home button finishes the activity.
 */
package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

@SuppressLint("NewApi")
public class PreferenceActivityBase extends AppCompatActivity {

    private final PreferenceFragment fragment;

    protected PreferenceActivityBase(PreferenceFragment frag) {
        this.fragment = frag;
    }

    protected PreferenceActivityBase(int prefResId) {
        fragment = new ResourcePreferenceFragment();
        Bundle b = new Bundle();
        b.putInt("prefs_res_id", prefResId);
        fragment.setArguments(b);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment tagged "pref_frag". It is added
        // only on a fresh start, so the restored one is not replaced by this new instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "pref_frag").commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    public static class ResourcePreferenceFragment extends BasePreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle params = getArguments();
            // Without that argument the fragment shows an empty screen.
            if (params != null && params.containsKey("prefs_res_id")) {
                addPreferencesFromResource(params.getInt("prefs_res_id"));

                initSummaries(getPreferenceScreen());
            }
        }
    }
}
