package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

/**
 * Shows the data-fields preference screen through BasePreferenceActivity.
 */
public class NSDatafieldsPreferenceActivity extends BasePreferenceActivity {
    public NSDatafieldsPreferenceActivity() {
        super(R.xml.preferences_data_fields);
    }
}
