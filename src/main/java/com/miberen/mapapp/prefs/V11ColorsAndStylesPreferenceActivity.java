/*
 * Shows the colors-and-styles screen in a hosted preference fragment.
 */
package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

public class V11ColorsAndStylesPreferenceActivity extends PreferenceActivityBase {

    public V11ColorsAndStylesPreferenceActivity() {
        super(R.xml.preferences_colors_and_styles);
    }
}
