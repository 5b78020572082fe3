package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

/**
 * Shows the locate-me preference screen through PrefsBaseActivity.
 */
public class NSLocateMePreferenceActivity extends PrefsBaseActivity {

    public NSLocateMePreferenceActivity() {
        super(AppResources.Xml.preferences_locate_me);
    }
}
