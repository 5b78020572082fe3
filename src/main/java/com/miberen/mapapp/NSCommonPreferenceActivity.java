/*
 * Shows the common preferences from R.xml.preferences_common. Every activity result is passed on
 * to the tile size handler after the base class has seen it, and every changed preference key is
 * passed to a PreferenceChangeHandler after the base class has handled the change.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.miberen.mapapp.prefs.BasePreferenceActivity;

/**
 * The common preferences.
 */
public class NSCommonPreferenceActivity extends BasePreferenceActivity {

    private PreferenceChangeHandler preferenceListener;

    /**
     * Uses the common preferences XML resource.
     */
    public NSCommonPreferenceActivity() {
        super(R.xml.preferences_common);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on, whatever its request code or result code.
        AppHelper.getMapApp(this).getTileSize(this).handleResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, so any preference change handled before onCreate has no listener to reach.
        preferenceListener = new PreferenceChangeHandler(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        preferenceListener.onPrefChanged(this, key);
    }
}
