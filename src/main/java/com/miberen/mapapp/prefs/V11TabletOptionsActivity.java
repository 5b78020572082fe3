/*
 * Shows the tablet preference screen in a hosted fragment.
 */
package com.miberen.mapapp.prefs;

import com.miberen.mapapp.R;

public class V11TabletOptionsActivity extends PreferenceActivityBase {

    public V11TabletOptionsActivity() {
        super(R.xml.preferences_tablet);
    }
}
