/*
 * Hosts a UnitsPreferenceFragment for units and formats.
 */
package com.miberen.mapapp.prefs;

public class V11UnitsAndFormatsPreferenceActivity extends PreferenceActivityBase {

    public V11UnitsAndFormatsPreferenceActivity() {
        super(new UnitsPreferenceFragment());
    }
}
