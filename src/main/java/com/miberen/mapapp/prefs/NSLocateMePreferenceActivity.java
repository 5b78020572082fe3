package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

/**
 * Shows the locate-me preference screen through BasePreferenceActivity.
 */
public class NSLocateMePreferenceActivity extends BasePreferenceActivity {

    public NSLocateMePreferenceActivity() {
        super(R.xml.preferences_locate_me);
    }
}
