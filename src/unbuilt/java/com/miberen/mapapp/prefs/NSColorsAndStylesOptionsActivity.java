package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

/**
 * Shows the colors-and-styles preference screen through PrefsBaseActivity.
 */
public class NSColorsAndStylesOptionsActivity extends PrefsBaseActivity {

    public NSColorsAndStylesOptionsActivity() {
        super(AppResources.Xml.preferences_colors_and_styles);
    }
}
