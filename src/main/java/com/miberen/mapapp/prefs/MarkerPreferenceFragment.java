/*
 * Builds the marker preference screen from a fixed XML resource plus one extra XML resource for
 * each marker-overlay option the map context reports, then sets summaries across the combined
 * screen. A failure while gathering plugin options is logged, and the screen keeps whatever was
 * loaded before it.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.os.Bundle;

import com.miberen.mapapp.R;
import com.miberen.mapapp.MapAppBase;
import com.miberen.mapapp.provider.Option;
import com.miberen.mapapp.provider.ProviderPlugin;
import com.miberen.mapapp.util.AppLog;

import java.util.List;

/**
 * Marker preferences.
 */
public class MarkerPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_map_marker);

        // check if there are additional preferences for the plugin that provides the marker overlays
        try {
            Context ctx = getActivity();
            MapAppBase app = (MapAppBase) ctx.getApplicationContext();
            // Assumes the application object is a MapAppBase; a failed cast lands in the catch
            // below.
            List<Option> markerOptions = app.getMapContext(ctx).getOptions(ProviderPlugin.Category.Map_Marker);
            if (markerOptions != null && !markerOptions.isEmpty()) {
                for (Option markerOption : markerOptions) {
                    int prefsResId = markerOption.getPrefsResId();
                    // -1 marks an option that has no preferences of its own.
                    if (prefsResId != -1) {
                        addPreferencesFromResource(prefsResId);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Runs outside the try, so summaries are still set when plugin loading fails.
        initSummaries(getPreferenceScreen());
    }
}
