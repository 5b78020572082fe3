/*
 * Fragment that inflates the common preferences screen and sets up its summaries. Each
 * shared-preference change is passed to a PreferenceChangeHandler after the base class has handled
 * it.
 */
package com.miberen.mapapp.prefs;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.miberen.mapapp.R;
import com.miberen.mapapp.PreferenceChangeHandler;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CommonPreferencesFragment extends BasePreferenceFragment {

    private PreferenceChangeHandler unitsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_common);

        initSummaries(getPreferenceScreen());

        unitsHelper = new PreferenceChangeHandler(getActivity());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Relies on onCreate having created unitsHelper; the activity is passed along with the
        // changed key.
        unitsHelper.onPrefChanged(getActivity(), key);
    }
}
