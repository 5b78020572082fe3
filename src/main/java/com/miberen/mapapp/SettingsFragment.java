/*
 * Builds the settings screen from the preferences XML resource, then removes or wires individual
 * entries by key. The map-scale entry is dropped below Honeycomb, and the restore entry is dropped
 * unless a pro feature is unlocked. The tile-cache root entry shows the current cache directory
 * and forwards clicks to the host activity's folder picker. The coordinate format and reference
 * entries are linked through a PreferenceChangeHandler, which reports list conflicts back through
 * setListPreferenceValue. onSharedPreferenceChanged lets the base class handle each change first,
 * then reacts to unit and locale keys.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.miberen.mapapp.prefs.BasePreferenceFragment;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.UnitFormatter;

import java.io.File;

/**
 * A fragment wrapping the settings-screen.
 */
@SuppressLint("NewApi")
public class SettingsFragment extends BasePreferenceFragment implements PreferenceChangeHandler.PrefsProvider {

    /**
     * Assigned in onCreate before any binding, so the callbacks from bound preferences always find
     * it set.
     */
    private PreferenceChangeHandler prefsHelper;

    /* (non-Javadoc)
     * @see com.miberen.mapapp.PreferenceChangeHandler.PrefsProvider#setListPreferenceValue(android.preference.ListPreference, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void setListPreferenceValue(ListPreference pref, String newV, String oldV, String prefsKey) {
        // Instead of writing the list value here, the handler is asked to show a conflict dialog
        // carrying both the new and the old value for the key.
        prefsHelper.showConflictDialogFragment(this, pref, newV, oldV, prefsKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call below; without it every lookup returns null and
        // each pruning step is skipped.
        addPreferencesFromResource(R.xml.preferences);

        // Summaries are filled over the complete screen, before any entries are removed.
        initSummaries(getPreferenceScreen());

        // Must exist before the removePreference and bindPreferences calls further down.
        prefsHelper = new PreferenceChangeHandler(getActivity());

        final int sdkVersion = Build.VERSION.SDK_INT;
        // Below API 11 the "map.scale" entry is removed from its "pref_cat_map" category; each
        // lookup is null-checked, so a missing key leaves the screen unchanged.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            Preference scalePref = findPreference("map.scale");
            if (scalePref != null) {
                PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_map");
                if (cat != null) {
                    cat.removePreference(scalePref);
                }
            }
        }

        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            boolean sw600dp = getResources().getBoolean(R.bool.is_sw600dp_device);
            if (sw600dp) {
                // nothing to adjust for large tablets here
            }
        }

        // the tablet preferences are always removed
        prefsHelper.removePreference(this, "pref_screen_root", "prefs_tablet");

        // The restore entry is removed from its direct parent, "pref_cat_app" inside the root
        // screen, because removePreference only acts on a preference's own group.
        if (!AppHelper.isProFeatureUnlocked(getActivity())) {
            Preference prefsRestore = findPreference("prefs_restore");
            if (prefsRestore != null) {
                PreferenceScreen rootScreen = (PreferenceScreen) findPreference("pref_screen_root");
                if (rootScreen != null) {
                    PreferenceCategory prefCatApp = (PreferenceCategory) rootScreen.findPreference("pref_cat_app");
                    if (prefCatApp != null) {
                        prefCatApp.removePreference(prefsRestore);
                    }
                }
            }

        }

        // tilecache root dir settings as well
        Preference tileCacheRootPref = findPreference("tileCacheRoot");
        // The absolute path is captured once here, so the picker always opens at the directory
        // that was shown when the screen was created.
        if (tileCacheRootPref != null) {
            File cacheRoot = AppHelper.getCacheRootDir(getActivity());
            final String absolutePath = cacheRoot.getAbsolutePath();
            tileCacheRootPref.setSummary(absolutePath);

            // The host must be an NSOptionsActivity, or the cast in the click handler throws.
            tileCacheRootPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // before KitKat a file browser is used, otherwise the directory picker
                    if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                        ((NSOptionsActivity) getActivity()).openFolderPicker(absolutePath);
                    } else {
                        ((NSOptionsActivity) getActivity()).openFolderPicker(absolutePath);
                    }
                    // Returning true marks the click as handled, so no default handling follows.
                    return true;
                }
            });
        }

        // bind the preferences for default coordinates-format and -reference
        Preference formatPref = findPreference("pref_def_coord_format");
        Preference refPref = findPreference("pref_def_coord_ref");
        // The handler links the two entries as a pair, so nothing is bound unless both exist.
        if (formatPref != null && refPref != null) {
            prefsHelper.bindPreferences(formatPref, refPref, this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The base class processes the change before the unit and locale reactions below.
        super.onSharedPreferenceChanged(prefs, key);

        if ("cb_units_list".equals(key)) {
            // The unit system is stored as a string holding an integer code; a missing entry skips
            // the update, and a non-numeric value is logged and leaves the current unit system
            // unchanged.
            String unitString = prefs.getString("cb_units_list", null);
            if (unitString != null) {
                try {
                    int unitCode = Integer.parseInt(unitString);
                    UnitFormatter.setUnitSystem(unitCode);
                } catch (NumberFormatException e) {
                    AppLog.logException(e);
                }
            }
        }

        if ("cb_custom_locale".equals(key)) {
            // A locale change is handed to the host activity by showing its managed dialog 124.
            getActivity().showDialog(124);
        }

    }
}
