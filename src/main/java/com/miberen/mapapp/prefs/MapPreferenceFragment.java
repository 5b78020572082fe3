/*
 * Shows the general map preference screen by loading its XML into the fragment and then filling in
 * summaries for the loaded entries.
 */
package com.miberen.mapapp.prefs;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.miberen.mapapp.R;

/**
 * General map preferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MapPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_map);
        // Summaries are set only after the XML is added, so the entries exist.
        initSummaries(getPreferenceScreen());
    }
}
