package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

/**
 * Shows the data-fields preference screen through PrefsBaseActivity.
 */
public class NSDatafieldsPreferenceActivity extends PrefsBaseActivity {
    public NSDatafieldsPreferenceActivity() {
        super(AppResources.Xml.preferences_data_fields);
    }
}
