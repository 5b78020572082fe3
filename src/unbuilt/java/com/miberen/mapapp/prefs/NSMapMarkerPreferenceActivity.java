package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

/**
 * Shows the map-marker preference screen through PrefsBaseActivity.
 */
public class NSMapMarkerPreferenceActivity extends PrefsBaseActivity {

    public NSMapMarkerPreferenceActivity() {
        super(AppResources.Xml.preferences_map_marker);
    }
}
