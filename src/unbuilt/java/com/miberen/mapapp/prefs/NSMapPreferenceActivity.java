package com.miberen.mapapp.prefs;

import android.os.Bundle;

import com.miberen.mapapp.AppResources;

/**
 * Shows the map preference screen; onCreate only delegates to the base.
 */
public class NSMapPreferenceActivity extends PrefsBaseActivity {

    public NSMapPreferenceActivity() {
        super(AppResources.Xml.preferences_map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
