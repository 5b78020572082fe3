/*
 * Shows the map preference screen by passing its XML resource to BasePreferenceActivity; onCreate
 * adds nothing.
 */
package com.miberen.mapapp.prefs;

import android.os.Bundle;

import com.miberen.mapapp.R;

public class NSMapPreferenceActivity extends BasePreferenceActivity {

    public NSMapPreferenceActivity() {
        super(R.xml.preferences_map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
