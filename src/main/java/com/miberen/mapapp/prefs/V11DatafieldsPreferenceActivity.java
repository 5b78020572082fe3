/*
 * Shows the data-fields preference screen through a ResourcePreferenceFragment.
 */
package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;

import com.miberen.mapapp.R;

@SuppressLint("NewApi")
public class V11DatafieldsPreferenceActivity extends PreferenceActivityBase {

    public V11DatafieldsPreferenceActivity() {
        super(R.xml.preferences_data_fields);
    }
}
