/*
 * Hosts a MarkerPreferenceFragment instead of inflating a resource id.
 */
package com.miberen.mapapp.prefs;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class V11MapMarkerPreferenceActivity extends PreferenceActivityBase {

    public V11MapMarkerPreferenceActivity() {
        super(new MarkerPreferenceFragment());
    }
}
