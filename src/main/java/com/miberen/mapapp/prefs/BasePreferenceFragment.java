/*
 * Serves as a base preference fragment that keeps list preference summaries in step with their
 * values. initSummaries sets them all by walking the preference tree; it is never called in this
 * class, so a subclass calls it after loading its preferences. After that,
 * onSharedPreferenceChanged updates the one changed preference, but only while resumed, because
 * the listener is registered in onResume and removed in onPause.
 */
package com.miberen.mapapp.prefs;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

/**
 * A preference fragment that shows the chosen entry of its list preferences as summary and
 * listens to changes of its preferences while it is resumed.
 */
public class BasePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Sets the summary of every enabled list preference in the group (and its sub groups) to its
     * chosen entry.
     */
    protected void initSummaries(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Recursing into groups reaches list preferences at any depth of categories and nested
            // screens.
            if (p instanceof PreferenceGroup) {
                initSummaries((PreferenceGroup) p);
            } else if (p instanceof ListPreference && p.isEnabled()) {
                p.setSummary(((ListPreference) p).getEntry());
            }
        }
    }

    /**
     * The preferences this fragment shows (the default ones).
     */
    public SharedPreferences getSharedPreferences() {
        return getPreferenceManager().getSharedPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Applies the same rule as initSummaries to one key; a disabled list preference keeps
        // whatever summary it had.
        Preference p = findPreference(key);
        if (p instanceof ListPreference && p.isEnabled()) {
            p.setSummary(((ListPreference) p).getEntry());
        }
    }
}
