package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

/**
 * Shows the colors-and-styles preference screen through BasePreferenceActivity.
 */
public class NSColorsAndStylesOptionsActivity extends BasePreferenceActivity {

    public NSColorsAndStylesOptionsActivity() {
        super(R.xml.preferences_colors_and_styles);
    }
}
