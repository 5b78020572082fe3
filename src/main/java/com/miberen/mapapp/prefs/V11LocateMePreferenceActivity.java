/*
 * Shows the locate-me preference screen through a ResourcePreferenceFragment.
 */
package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;

import com.miberen.mapapp.R;

@SuppressLint("NewApi")
public class V11LocateMePreferenceActivity extends PreferenceActivityBase {

    public V11LocateMePreferenceActivity() {
        super(R.xml.preferences_locate_me);
    }
}
