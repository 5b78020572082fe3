/*
 * Shows the units and formats preferences and links the coordinate-format and datum entries
 * through a PreferenceChangeHandler. List changes the handler reports come back here and open its
 * conflict dialog. Each shared-preference change goes to the base class first, then to the
 * handler.
 */
package com.miberen.mapapp.prefs;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.miberen.mapapp.R;
import com.miberen.mapapp.PreferenceChangeHandler;

/**
 * Units and formats preferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UnitsPreferenceFragment extends BasePreferenceFragment implements
        PreferenceChangeHandler.PrefsProvider {

    /**
     * Created in onCreate; both callbacks dereference it, so they rely on onCreate having run.
     */
    private PreferenceChangeHandler unitsHelper;

    @Override
    public void setListPreferenceValue(ListPreference lp, String value, String prefsKey, String disabledValue) {
        // Rather than setting the value directly, this opens the handler's conflict dialog with
        // the requested and disabled values.
        unitsHelper.showConflictDialogFragment(this, lp, value, prefsKey, disabledValue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_units_and_formats);
        initSummaries(getPreferenceScreen());

        // setup logic for unit system preferences
        unitsHelper = new PreferenceChangeHandler(getActivity());
        Preference formatPref = findPreference("pref_def_coord_format");
        Preference datumPref = findPreference("pref_def_coord_ref");
        // Binding is skipped if either key is absent from the XML.
        if (null != formatPref && null != datumPref) {
            unitsHelper.bindPreferences(formatPref, datumPref, this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        unitsHelper.onUnitsPrefChanged(sharedPreferences, key);
    }
}
