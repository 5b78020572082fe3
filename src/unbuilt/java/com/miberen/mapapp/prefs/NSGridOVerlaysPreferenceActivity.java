package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

/**
 * Shows the grid-overlays preference screen through PrefsBaseActivity.
 */
public class NSGridOVerlaysPreferenceActivity extends PrefsBaseActivity {
    public NSGridOVerlaysPreferenceActivity() {
        super(AppResources.Xml.preferences_map_gridoverlays);
    }
}
