/*
 * Units-and-formats preference activity that links the coordinate format and datum preferences
 * through a PreferenceChangeHandler. As that handler's PrefsProvider, it supplies the default
 * shared preferences and routes list-value changes to the handler's conflict dialog. The handler
 * is created in onCreate before binding, and each preference change reaches it after the base
 * class.
 */
package com.miberen.mapapp.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.miberen.mapapp.R;
import com.miberen.mapapp.PreferenceChangeHandler;

public class NSUnitsAndFormatsActivity extends BasePreferenceActivity implements PreferenceChangeHandler.PrefsProvider {

    /**
     * Helper for format preference
     */
    private PreferenceChangeHandler formatHelper;

    public NSUnitsAndFormatsActivity() {
        super(R.xml.preferences_units_and_formats);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void setListPreferenceValue(ListPreference lp, String value, String prefsKey, String disabledValue) {
        // Value changes go through the handler's conflict dialog instead of being set directly.
        formatHelper.showConflictDialog(this, lp, value, prefsKey, disabledValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        formatHelper = new PreferenceChangeHandler(this);

        // configure the format change observation
        Preference lpFormat = findPreference("pref_def_coord_format");
        Preference lpDatum = findPreference("pref_def_coord_ref");
        // Binding is skipped when either preference is absent from the inflated screen.
        if (lpFormat != null && lpDatum != null) {
            formatHelper.bindPreferences(lpFormat, lpDatum, this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        formatHelper.onUnitsPrefChanged(sharedPreferences, key);
    }
}
