package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

/**
 * Hosts the grid-overlays preference XML in PreferenceActivityBase.
 */
public class V11GridOverlaysPreferenceActivity extends PreferenceActivityBase {
    public V11GridOverlaysPreferenceActivity() {
        super(AppResources.Xml.preferences_map_gridoverlays);
    }
}
