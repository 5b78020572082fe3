/*
 * Keeps the coordinate reference system and coordinate format preferences consistent, builds
 * preference summaries, and shows restart and conflict dialogs for a settings screen.
 * bindPreferences must run first: it stores the two coordinate preferences and the PrefsProvider
 * and registers this object as their change listener. The change handler and the conflict dialogs
 * then read values through that provider. A change to either coordinate preference is checked
 * against the other one's stored value, and a conflicting pair goes to
 * PrefsProvider.setListPreferenceValue and is refused. The summary, dialog and removal helpers are
 * called separately by the hosting activity or fragment with their own context and preferences.
 */
package com.miberen.mapapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.miberen.mapapp.dlg.ActionDialogFragment;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.UnitFormatter;

public class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {

    /**
     * Gives access to the hosting settings screen; setListPreferenceValue receives a refused value
     * together with the other preference's key and that preference's current value.
     */
    public interface PrefsProvider {
        SharedPreferences getSharedPreferences();

        Preference findPreference(CharSequence key);

        void setListPreferenceValue(ListPreference lp, String value, String prefsKey, String disabledValue);
    }

    private final Context appContext;
    private Preference coordFormatPref;
    private Preference coordRefPref;
    private PrefsProvider prefsProvider;

    public PreferenceChangeHandler(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    /**
     * Ends this app's own process, looked up by its process id.
     */
    public void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Shows an informational dialog with a single dismiss button that triggers no action.
     */
    private void showRestartDialog(Context ctx) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setMessage(R.string.dlg_restart_msg);
        b.setNegativeButton(android.R.string.ok, null);
        b.create().show();
    }

    @SuppressWarnings("deprecation")
    public void showConflictDialog(Context ctx, ListPreference me, String myKey, String otherKey, String otherValue) {

        // myKey is looked up as a value of this list, not as a preference key; findIndexOfValue
        // gives -1 when it is absent, and the bounds check below then suppresses the dialog.
        int myIndex = me.findIndexOfValue(myKey);
        CharSequence[] myEntries = me.getEntries();

        // Relies on prefsProvider being set by bindPreferences and on otherKey naming a
        // ListPreference, otherwise the cast fails.
        ListPreference other = (ListPreference) prefsProvider.findPreference(otherKey);
        CharSequence[] otherEntries = other.getEntries();
        int otherIndex = other.findIndexOfValue(otherValue);

        if (myEntries != null && myIndex >= 0 && myIndex < myEntries.length
                && otherEntries != null && otherIndex >= 0 && otherIndex < otherEntries.length) {

            // The message uses the display entries of both lists, not their stored values.
            String msg = StringFormatter.getFormattedString(ctx, R.string.O_can_not_be_used_with_1, new Object[]{myEntries[myIndex], otherEntries[otherIndex]});

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(msg);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }
    }

    /**
     * Only the custom-locale switch needs a restart notice; any other key is ignored.
     */
    public void onPrefChanged(Context ctx, String key) {
        if ("cb_custom_locale".equals(key)) {
            showRestartDialog(ctx);
        }
    }

    public void onUnitsPrefChanged(SharedPreferences sharedPref, String key) {
        if ("cb_units_list".equals(key)) {
            final String value = sharedPref.getString("cb_units_list", null);
            if (value != null) {
                // A missing value is skipped, and a non-numeric value is logged and leaves the
                // current unit system unchanged.
                try {
                    UnitFormatter.setUnitSystem(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    public void bindPreferences(Preference coordFormatPref, Preference coordRefPref, PrefsProvider prefsProvider) {
        this.coordFormatPref = coordFormatPref;
        this.coordRefPref = coordRefPref;

        // Both fields are assigned even when null, but if either is missing no listener is
        // registered and prefsProvider is not stored.
        if (coordFormatPref == null || coordRefPref == null) {
            return;
        }

        coordFormatPref.setOnPreferenceChangeListener(this);
        coordRefPref.setOnPreferenceChangeListener(this);

        this.prefsProvider = prefsProvider;

        SharedPreferences sp = this.prefsProvider.getSharedPreferences();
        String coordRef = sp.getString(coordRefPref.getKey(), null);
        int epsgCode = AppHelper.parseEpsgCode(coordRef);
        ProjectionRegistry pr = ProjectionRegistry.getInstance();

        // Disables the format preference when the stored reference system is not long/lat,
        // matching what handleCoordPrefChange does on later changes.
        if (!pr.isLongLat(epsgCode)) {
            coordFormatPref.setEnabled(false);
            coordFormatPref.setSummary(appContext.getString(R.string.coord_format_specified_by_ref_system));
        }
    }

    @SuppressWarnings("deprecation")
    public void updateMarkerSummary(PreferenceActivity prefAct, SharedPreferences sharedPref) {
        Preference prefMarker = prefAct.findPreference("ps_marker");
        if (prefMarker != null) {
            // The flag defaults to true, so a never-stored value shows the long-click summary.
            prefMarker.setSummary(sharedPref.getBoolean("mrkr.lng_clck", true) ? R.string.on_long_click : R.string.disabled);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showConflictDialogFragment(PreferenceFragment prefFrag, ListPreference me, String myKey, String otherKey, String otherValue) {
        // Uses the same lookups and bounds checks as showConflictDialog, but shows the message
        // through an ActionDialogFragment with its positive button hidden.
        int myIndex = me.findIndexOfValue(myKey);
        CharSequence[] myEntries = me.getEntries();

        ListPreference other = (ListPreference) prefsProvider.findPreference(otherKey);
        CharSequence[] otherEntries = other.getEntries();
        int otherIndex = other.findIndexOfValue(otherValue);

        if (myEntries != null && myIndex >= 0 && myIndex < myEntries.length
                && otherEntries != null && otherIndex >= 0 && otherIndex < otherEntries.length) {

            String msg = StringFormatter.getFormattedString(prefFrag.getActivity(), R.string.O_can_not_be_used_with_1, new Object[]{myEntries[myIndex], otherEntries[otherIndex]});

            ActionDialogFragment fragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            args.putString("msg", msg);
            args.putBoolean("bt.pos.visible", false);
            fragment.setArguments(args);
            fragment.show(prefFrag.getFragmentManager(), "dlg");
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void removePreference(PreferenceFragment prefFrag, String parentGroup, String childPref) {
        // Removes the child only when both it and the parent are found; parentGroup must name a
        // PreferenceGroup, otherwise the cast fails.
        Preference childPreference = prefFrag.findPreference(childPref);
        if (childPreference != null) {
            PreferenceGroup groupPreference = (PreferenceGroup) prefFrag.findPreference(parentGroup);
            if (groupPreference != null) {
                groupPreference.removePreference(childPreference);
            }
        }
    }

    public void updateDisplayFieldsSummary(PreferenceActivity prefAct, SharedPreferences sharedPref) {
        Preference pref = prefAct.findPreference("ps_onmap_dfields");
        if (pref != null) {
            // With the defaults, goto, route and record are shown and follow-position is not, so
            // unset preferences list three labels.
            boolean dfGOTO = sharedPref.getBoolean("cb.df.goto", true);
            boolean dfROUTE = sharedPref.getBoolean("cb.df.route", true);
            boolean dfRECORD = sharedPref.getBoolean("cb.df.record", true);
            boolean dfLOC_ME = sharedPref.getBoolean("cb.df.locate_me", false);

            if (!dfGOTO && !dfROUTE && !dfRECORD && !dfLOC_ME) {
                pref.setSummary(R.string.never);
            } else {
                // Enabled labels are joined in fixed order, with " | " added only once text
                // exists; for example, goto off with route and record on gives the route label, "
                // | ", then the record label.
                StringBuilder sb = new StringBuilder();
                if (dfGOTO) {
                    sb.append(appContext.getString(R.string.Goto));
                }
                if (dfROUTE) {
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    sb.append(appContext.getString(R.string.route));
                }
                if (dfRECORD) {
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    sb.append(appContext.getString(R.string.track_record));
                }
                if (dfLOC_ME) {
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    sb.append(appContext.getString(R.string.follow_position));
                }
                pref.setSummary(sb.toString());
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Inverted result: a handled conflict returns false, so the new value is not saved, and
        // every other change returns true and is saved.
        return !handleCoordPrefChange(preference, newValue);
    }

    private boolean handleCoordPrefChange(Preference preference, Object newValue) {
        SharedPreferences sp = this.prefsProvider.getSharedPreferences();
        String key = preference.getKey();
        ProjectionRegistry pr = ProjectionRegistry.getInstance();

        if ("pref_def_coord_ref".equals(key)) {

            // The conflict test covers any long/lat system except epsg:4326, plus epsg:27700; for
            // example, epsg:4326 with UTM is accepted, while epsg:27700 with UTM is refused.
            int epsgCode = AppHelper.parseEpsgCode((String) newValue);

            // the current coordinate format may conflict with the new reference system (the same
            // systems as in the format branch below: other long/lat datums and epsg:27700)
            if ((epsgCode != 4326
                    && pr.isLongLat(epsgCode))
                    || epsgCode == 27700) {

                // A missing format defaults to plain lat/lon, which never conflicts.
                String coordFormatVal = sp.getString("pref_def_coord_format", "pref_def_coords_latlon");
                if ("pref_def_coords_mgrs".equals(coordFormatVal)
                        || "pref_def_coords_nztm".equals(coordFormatVal)
                        || "pref_def_coords_utm".equals(coordFormatVal)) {
                    ListPreference lp = (ListPreference) preference;
                    // Hands over the attempted reference value, the format key and the format's
                    // current value, then reports the conflict so the change is refused.
                    this.prefsProvider.setListPreferenceValue(lp, (String) newValue, "pref_def_coord_format", coordFormatVal);
                    return true;
                }
            }

            // Reached only without a conflict: the format preference is enabled and shows its
            // entry for long/lat systems, and is otherwise disabled with a fixed explanation.
            if (coordFormatPref != null) {
                int newEpsgCode = AppHelper.parseEpsgCode((String) newValue);
                if (!pr.isLongLat(newEpsgCode)) {
                    coordFormatPref.setEnabled(false);
                    coordFormatPref.setSummary(appContext.getString(R.string.coord_format_specified_by_ref_system));
                } else {
                    coordFormatPref.setEnabled(true);
                    coordFormatPref.setSummary(((ListPreference) coordFormatPref).getEntry());
                }
            }
        } else if ("pref_def_coord_format".equals(key)) {
            // the MGRS, NZTM and UTM formats may conflict with the current reference system
            if ("pref_def_coords_mgrs".equals(newValue)
                    || "pref_def_coords_nztm".equals(newValue)
                    || "pref_def_coords_utm".equals(newValue)) {

                // A missing reference system defaults to epsg:4326, which accepts every format.
                String projIdStr = sp.getString("pref_def_coord_ref", "epsg:4326");

                int epsgCode = AppHelper.parseEpsgCode(projIdStr);

                if ((epsgCode != 4326 && pr.isLongLat(epsgCode))
                        || epsgCode == 27700) {
                    // Mirrors the reference branch: the refused format value, the reference key
                    // and the reference's current value go to the provider.
                    this.prefsProvider.setListPreferenceValue((ListPreference) preference, (String) newValue, "pref_def_coord_ref", projIdStr);
                    return true;
                }
            }
        }

        // Other keys and non-conflicting values end here and are accepted.
        return false;
    }
}
