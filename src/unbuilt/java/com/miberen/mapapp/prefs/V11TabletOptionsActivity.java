package com.miberen.mapapp.prefs;

import com.miberen.mapapp.AppResources;

/**
 * Hosts the tablet preference XML in PreferenceActivityBase.
 */
public class V11TabletOptionsActivity extends PreferenceActivityBase {

    public V11TabletOptionsActivity() {
        super(AppResources.Xml.preferences_tablet);
    }
}
