/*
 * Shows the grid-overlays screen in a hosted preference fragment.
 */
package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

public class V11GridOverlaysPreferenceActivity extends PreferenceActivityBase {
    public V11GridOverlaysPreferenceActivity() {
        super(R.xml.preferences_map_gridoverlays);
    }
}
