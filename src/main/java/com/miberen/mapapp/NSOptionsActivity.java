/*
 * Preference screen built from R.xml.preferences; it also lets the user move the tile cache root.
 * Tapping the cache-root preference opens a folder picker (request 123). onActivityResult turns
 * the returned Uri into a File and shows an SD-card warning if the folder is not writable.
 * Otherwise it appends a subfolder and shows dialog 123 to confirm. Confirming stores the path
 * under "sdcard.cache.root" and then shows restart dialog 124. The legacy
 * showDialog/onCreateDialog/onPrepareDialog calls share state through sdCacheRoot and
 * pendingMessage. Preference changes update the unit system and summaries, and a locale change
 * also prompts for a restart.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import androidx.core.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.CacheRootDialogFragment;
import com.miberen.mapapp.dlg.SdCardWarningDialog;
import com.miberen.mapapp.prefs.BasePreferenceActivity;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.UnitFormatter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * The options/preferences activity
 */
public class NSOptionsActivity extends BasePreferenceActivity implements CacheRootDialogFragment.OnRootSelectedListener, AlertOptionsDialog.OnAlertResultListener, PreferenceChangeHandler.PrefsProvider {

    /**
     * Set by onRootSelected or the picker result, and read by dialog 123; that dialog's Set button
     * assumes it is non-null.
     */
    private File sdCacheRoot;
    private PreferenceChangeHandler prefChangeHandler;

    /**
     * Set by setListPreferenceValue and applied in onPrepareDialog, because onCreateDialog builds
     * dialog 125 only once.
     */
    private String pendingMessage;

    public NSOptionsActivity() {
        super(R.xml.preferences);
    }

    /**
     * Request code 123 ties the picker result to the matching case in onActivityResult; the picker
     * starts in dir.
     */
    void openFolderPicker(String dir) {

        Intent i = new Intent(NSOptionsActivity.this, FileBrowseActivity.class);
        i.setAction("de.miberen.tilemapview.util.PICK_FOLDER");
        i.putExtra("start.dir", dir);
        i.putExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 2);
        i.putExtra("com.miberen.filebrowser.TITLETEXT", getString(R.string.prefs_key_sd_cache_root));
        i.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(R.string.hint_long_press_entry_to_select));

        startActivityForResult(i, 123);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onNeutralClick(int action) {
        // not used
    }

    /**
     * Only action 124 is handled; it is the action the SD-card warning dialog is given, and it
     * leads to the restart prompt.
     */
    @Override
    public void onPositiveClick(int action, Intent data) {
        switch (action) {
            case 124:
                showDialog(124);
                break;
        }
    }

    @Override
    public void onNegativeClick(int action, Intent data) {
        // not used
    }

    @Override
    public void onDismissed(int action) {
        // not used
    }

    @Override
    public void setListPreferenceValue(ListPreference lpref, String val, String otherPrefKey, String otherPrefVal) {
        int idx = lpref.findIndexOfValue(val);
        CharSequence[] entries = lpref.getEntries();

        // The preference under otherPrefKey is cast directly, so it must be a ListPreference.
        ListPreference other = (ListPreference) findPreference(otherPrefKey);
        CharSequence[] otherEntries = other.getEntries();
        int otherIdx = other.findIndexOfValue(otherPrefVal);

        if (entries != null && idx >= 0 && idx < entries.length) {
            if (otherEntries != null && otherIdx >= 0 && otherIdx < otherEntries.length) {
                pendingMessage = StringFormatter.getFormattedString(this, R.string.O_can_not_be_used_with_1, new Object[]{entries[idx], otherEntries[otherIdx]});
                showDialog(125);
                return;
            }
        }
    }

    @Override
    public void onRootSelected(File sdRoot) {
        sdCacheRoot = sdRoot;
        showDialog(123);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, leaving sdCacheRoot as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 123:
                    try {
                        Uri u = data.getData();
                        // The Uri is converted to java.net.URI because the File constructor takes
                        // a URI, not an Android Uri; only a syntax error is caught and logged.
                        URI uri = new URI(u.toString());
                        sdCacheRoot = new File(uri);

                        boolean writable = true;
                        // Writability is checked only on KitKat and later; on older versions the
                        // folder is treated as writable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !FileUtils.isWritable(sdCacheRoot)) {
                            writable = false;
                            SdCardWarningDialog df = new SdCardWarningDialog();
                            Bundle extras = new Bundle();
                            extras.putString("path", sdCacheRoot.getAbsolutePath());
                            extras.putInt("action", 124);
                            df.setArguments(extras);
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            Fragment prev = fm.findFragmentByTag("dialog");
                            // Any earlier fragment tagged "dialog" is removed so only one warning
                            // is on screen.
                            if (prev != null) ft.remove(prev);
                            df.show(ft, "dialog");
                        }

                        if (writable) {
                            // Appends a subfolder unless the path already ends with that text.
                            String path = sdCacheRoot.getAbsolutePath();
                            // Appends an "miberen" subfolder unless the path already ends with
                            // that text, e.g. /storage/sdcard1 becomes /storage/sdcard1/miberen.
                            // The check is on the string, so a path ending in "myatlogis" is also
                            // left unchanged.
                            if (!path.endsWith("miberen"))
                                sdCacheRoot = new File(sdCacheRoot, "miberen");

                            // Dialog 123 may already exist, so onPrepareDialog refreshes its
                            // message with the new path.
                            showDialog(123);
                        }

                    } catch (URISyntaxException e) {
                        AppLog.logException(e);
                    }
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any preference is bound, because bindPreferences and onResume both use
        // it.
        prefChangeHandler = new PreferenceChangeHandler(this);

        int apiVer = Build.VERSION.SDK_INT;

        // Below Honeycomb the map.scale preference is removed from its category; it stays on newer
        // versions.
        if (apiVer < Build.VERSION_CODES.HONEYCOMB) {
            Preference p = findPreference("map.scale");
            if (p != null) {
                PreferenceCategory pcat = (PreferenceCategory) findPreference("pref_cat_map");
                if (pcat != null)
                    pcat.removePreference(p);
            }
        }

        if (apiVer >= Build.VERSION_CODES.HONEYCOMB) {
            boolean is600Plus = getResources().getBoolean(R.bool.is_sw600dp_device);
            if (is600Plus) {
            }
        }

        // Removed whenever present, regardless of device size.
        Preference p = findPreference("prefs_tablet");
        if (p != null) {
            PreferenceScreen ps = (PreferenceScreen) findPreference("pref_screen_root");
            if (ps != null)
                ps.removePreference(p);
        }

        p = findPreference("tileCacheRoot");
        if (p != null) {
            // The cache root is read once here; it serves both as the summary and as the picker's
            // starting folder.
            final String cacheRootPath = AppHelper.getCacheRootDir(this).getAbsolutePath();
            p.setSummary(cacheRootPath);
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openFolderPicker(cacheRootPath);
                    return true;
                }
            });
        }

        p = findPreference("pref_def_coord_format");
        Preference p2 = findPreference("pref_def_coord_ref");
        if (p != null && p2 != null) {
            // Coordinate format and reference are bound together only when both preferences exist.
            prefChangeHandler.bindPreferences(p, p2, this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            // Dialog 123 confirms the new root. Cancel only closes it; Set saves the path, shows
            // it in a toast and then opens restart dialog 124.
            case 123:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if (sdCacheRoot != null) {
                    builder.setMessage(StringFormatter.getFormattedString(this, R.string.dlg_sd_root_msg, new Object[]{sdCacheRoot.getAbsolutePath()}));
                }
                builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        SharedPreferences.Editor e = getSharedPreferences().edit();
                        e.putString("sdcard.cache.root", sdCacheRoot.getAbsolutePath());
                        PrefsHelper.applyEditor(e);

                        Toast.makeText(NSOptionsActivity.this, sdCacheRoot.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        showDialog(124);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });
                d = builder.create();
                break;

            case 124:
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage(R.string.dlg_restart_msg);
                b.setPositiveButton(R.string.restart_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The restart dialog's positive button kills the app through the handler;
                        // "later" just closes it.
                        prefChangeHandler.killApp();
                    }
                });
                b.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                d = b.create();
                break;

            case 125:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // This message is replaced by pendingMessage in onPrepareDialog before each show.
                alert.setMessage(android.R.string.no);
                alert.setNegativeButton(android.R.string.cancel, null);
                d = alert.create();
                break;

            default:
                d = super.onCreateDialog(id);
        }

        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only ids 3 and 4 are added here; onOptionsItemSelected also handles 2 and 5.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, R.string.backup), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 4, Menu.NONE, R.string.restore), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes with a fade transition instead of the default animation.
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case 2:
                // Clears every preference, then rewrites the XML defaults with readAgain set to
                // true so each default is applied again.
                SharedPreferences.Editor e = getSharedPreferences().edit();
                e.clear();
                PrefsHelper.applyEditor(e);
                PreferenceManager.setDefaultValues(NSOptionsActivity.this, R.xml.preferences, true);
                result = true;
                break;
            case 3:
                Intent intent = new Intent(NSOptionsActivity.this, BackupActivity.class);
                startActivity(intent);
                result = true;
                break;
            case 4:
                // Restore opens only when the pro feature is unlocked; otherwise the upgrade
                // dialog is shown with this activity as owner.
                boolean unlocked = AppHelper.isProFeatureUnlocked(NSOptionsActivity.this);
                if (!unlocked) {
                    Dialog d = AppHelper.createProFeatureDialog(NSOptionsActivity.this);
                    d.setOwnerActivity(this);
                    d.show();
                } else {
                    intent = new Intent(NSOptionsActivity.this, RestoreActivity.class);
                    startActivity(intent);
                }
                result = true;
                break;
            case 5:
                openFolderPicker(AppHelper.getCacheRootDir(this).getAbsolutePath());
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 123:
                if (sdCacheRoot != null) {
                    ((AlertDialog) dialog).setMessage(StringFormatter.getFormattedString(this, R.string.dlg_sd_root_msg, new Object[]{sdCacheRoot.getAbsolutePath()}));
                }
                break;

            case 125:
                if (pendingMessage != null)
                    ((AlertDialog) dialog).setMessage(pendingMessage);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Summaries are refreshed on resume because the values may have changed while the screen
        // was in the background.
        super.onResume();
        SharedPreferences prefs = getSharedPreferences();
        prefChangeHandler.updateMarkerSummary(this, prefs);
        prefChangeHandler.updateDisplayFieldsSummary(this, prefs);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String field) {
        super.onSharedPreferenceChanged(prefs, field);
        // The unit list stores numbers as strings; a missing value is skipped, and a non-numeric
        // one is logged and leaves the unit system unchanged.
        if ("cb_units_list".equals(field)) {
            String val = prefs.getString("cb_units_list", null);
            if (val != null) {
                try {
                    UnitFormatter.setUnitSystem(Integer.parseInt(val));
                } catch (NumberFormatException e) {
                    AppLog.logException(e);
                }
            }
        }

        if ("mrkr.lng_clck".equals(field)) {
            prefChangeHandler.updateMarkerSummary(this, prefs);
        }

        // Any of the four display-field keys refreshes the shared display-fields summary.
        if ("cb.df.goto".equals(field)
                || "cb.df.locate_me".equals(field)
                || "cb.df.route".equals(field)
                || "cb.df.record".equals(field)) {
            prefChangeHandler.updateDisplayFieldsSummary(this, prefs);
        }

        // A custom-locale change shows restart dialog 124.
        if("cb_custom_locale".equals(field)) {
            showDialog(124);
        }
    }
}
