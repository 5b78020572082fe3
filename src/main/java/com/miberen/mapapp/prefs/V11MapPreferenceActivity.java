/*
 * Hosts a MapPreferenceFragment instead of inflating a resource id.
 */
package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class V11MapPreferenceActivity extends PreferenceActivityBase {

    public V11MapPreferenceActivity() {
        super(new MapPreferenceFragment());
    }

}
