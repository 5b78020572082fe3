package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

/**
 * Shows the grid-overlays preference screen through BasePreferenceActivity.
 */
public class NSGridOVerlaysPreferenceActivity extends BasePreferenceActivity {
    public NSGridOVerlaysPreferenceActivity() {
        super(R.xml.preferences_map_gridoverlays);
    }
}
