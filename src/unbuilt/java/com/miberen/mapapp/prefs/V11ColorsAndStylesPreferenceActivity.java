package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

/**
 * Hosts the colors-and-styles preference XML in PreferenceActivityBase.
 */
public class V11ColorsAndStylesPreferenceActivity extends PreferenceActivityBase {

    public V11ColorsAndStylesPreferenceActivity() {
        super(AppResources.Xml.preferences_colors_and_styles);
    }
}
