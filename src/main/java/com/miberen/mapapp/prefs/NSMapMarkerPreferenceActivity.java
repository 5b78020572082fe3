package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

/**
 * Shows the map-marker preference screen through BasePreferenceActivity.
 */
public class NSMapMarkerPreferenceActivity extends BasePreferenceActivity {

    public NSMapMarkerPreferenceActivity() {
        super(R.xml.preferences_map_marker);
    }
}
