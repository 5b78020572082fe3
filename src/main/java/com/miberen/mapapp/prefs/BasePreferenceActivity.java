/*
 * Serves as a base preference activity; the subclass passes the XML resource to inflate through
 * the constructor. It listens to the default shared preferences only between onResume and onPause.
 * While listening, a changed list preference on this screen that is enabled gets its chosen
 * entry's label as summary.
 */
package com.miberen.mapapp.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * A preference screen built from one XML resource, listening to changes of the default
 * preferences while it is shown.
 */
public class BasePreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One resource per screen, inflated once in onCreate.
     */
    private final int prefsResId;

    protected BasePreferenceActivity(int prefsResId) {
        this.prefsResId = prefsResId;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(prefsResId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a paused screen gets no callbacks and the
        // listener isn't left on the preferences.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * A changed list preference shows its chosen entry as summary.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A key that isn't on this screen gives null, which fails the instanceof check, so nothing
        // happens.
        Preference p = findPreference(key);
        if (p instanceof ListPreference && p.isEnabled()) {
            p.setSummary(((ListPreference) p).getEntry());
        }
    }
}
