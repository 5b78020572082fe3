/*
 * Starts the app: it initializes logging and preference defaults, applies a stored custom locale,
 * then either asks for license acceptance or begins startup. Accepting the terms stores the flag
 * and, on API 19 and above, first lets the user choose a cache root, whose path is saved before
 * startup runs. StartupTask does the initialization on a worker thread while the screen
 * orientation is locked and returns problem bit flags; onPostExecute runs a service check, and
 * handleStartupResult either opens the main activity or shows a dialog. Each dialog carries an
 * integer action code that comes back through onPositiveClick, onNegativeClick or onDismissed to
 * decide between exiting and continuing.
 */
package com.miberen.mapapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.CacheRootDialogFragment;
import com.miberen.mapapp.dlg.SdCardWarningDialog;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.ScreenUtil;

import java.io.File;
import java.util.Locale;

/**
 * Activity starting the app.
 */
public class NSMapAppStartActivity extends FragmentActivity implements
    ActivityCompat.OnRequestPermissionsResultCallback,
    TermsDialogFragment.AcceptListener,
    CacheRootDialogFragment.OnRootSelectedListener,
    AlertOptionsDialog.OnAlertResultListener {

    private ProgressBar progressBar;
    private TextView tvProgressText;
    /**
     * Assigned only on a fresh start; after recreation it stays false, so openMainActivity then
     * omits the first-start extra.
     */
    private boolean licenseNotAccepted;

    /**
     * Used both to show the cache root dialog and to find it again when the storage permission
     * result arrives.
     */
    private final String cacheRootTag = "dlg.cache_root";

    @SuppressLint("NewApi")
    private void handleStartupResult(Integer result) {
        // Releases the lock taken in startStartupTask before any dialog or activity switch.
        ScreenUtil.setOrientationLocked(this, false);
        // Flag 2 is tested before flag 1, but runStartup returns as soon as flag 1 is set, so the
        // two never appear together; a result of 2 shows the low-space dialog with action 1.
        if (result == 0) {
            openMainActivity();
        } else if (BitFlags.hasFlag(result, 2)) {
            // low space in the cache root
            AlertOptionsDialog dlg = new AlertOptionsDialog();
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.dlg_wrn_sdcard_space_title));
            args.putString("msg", getString(R.string.dlg_wrn_sdcard_space_msg));
            args.putString("bt.pos.txt", getString(R.string.exit));
            args.putString("bt.neg.txt", getString(R.string.continue_anyway));
            args.putInt("action", 1);
            dlg.setArguments(args);
            FragmentDialogs.showDialog(getSupportFragmentManager(), dlg, true);
        } else if (BitFlags.hasFlag(result, 1)) {
            // cache root not writable
            boolean cacheFallbackDialogShown = false;
            // With an external app directory on API 19+, the SD card warning is shown with action
            // 3, whose positive and negative buttons both open the main activity;
            // commitAllowingStateLoss lets the commit proceed even after the activity saved its
            // state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (AppHelper.getExternalDir(this) != null)) {
                SdCardWarningDialog dlg = new SdCardWarningDialog();
                Bundle args = new Bundle();
                args.putInt("action", 3);
                args.putString("bt.neg.txt", getString(R.string.continue_anyway));
                dlg.setArguments(args);
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.add(dlg, "dialog").commitAllowingStateLoss();
                cacheFallbackDialogShown = true;
            }
            // Otherwise a plain warning with action 2 offers exit or continue anyway.
            if (!cacheFallbackDialogShown) {
                AlertOptionsDialog dlg = new AlertOptionsDialog();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.dlg_wrn_sdcard_title));
                args.putString("msg", getString(R.string.dlg_wrn_sdcard_msg));
                args.putString("bt.pos.txt", getString(R.string.exit));
                args.putString("bt.neg.txt", getString(R.string.continue_anyway));
                args.putInt("action", 2);
                dlg.setArguments(args);
                FragmentDialogs.showDialog(getSupportFragmentManager(), dlg, true);
            }
        }
    }

    /**
     * Starts the startup task.
     */
    private void startStartupTask() {
        // Locking orientation keeps a rotation from recreating the activity while the task's
        // callbacks still refer to this instance's views.
        ScreenUtil.setOrientationLocked(this, true);
        new StartupTask().execute();
    }

    /**
     * Opens the main activity for the app.
     */
    private void openMainActivity() {
        // The target class comes from the app's MapAppBase; finishing afterwards removes this
        // start screen from the back stack.
        Intent i = new Intent(this, AppHelper.getMapApp(this).getMainActivityClass());
        if (licenseNotAccepted)
            i.putExtra("frst.strt", true);
        startActivity(i);
        finish();
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Shows the fragment so that the root dir of the cache can be selected on API 19+
     */
    @SuppressLint("NewApi")
    private void showCacheRootDialog() {
        CacheRootDialogFragment f = new CacheRootDialogFragment();
        f.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogWithTitle);
        Bundle args = new Bundle();
        // The fixed folder name is handed to the dialog under the "non.appdirname" key.
        args.putString("non.appdirname", "examplemaps");
        f.setArguments(args);
        f.show(getSupportFragmentManager(), cacheRootTag);
    }

    @Override
    public void onDoNotAccept() {
        // Declining the terms closes the app at this screen.
        finish();
    }

    @Override
    public void onNeutralClick(int action) {

    }

    @Override
    public void onPositiveClick(int action, Intent data) {
        // Actions 1, 2 and 5 mean exit; 3 continues; 17 requests storage permission using 17 as
        // request code, which onRequestPermissionsResult checks.
        switch (action) {
            case 1:
            case 2:
            case 5:
                finish();
                break;
            case 3:
                openMainActivity();
                break;
            case 17:
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
                break;
        }
    }

    @Override
    public void onRootSelected(File cacheRootDir) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The chosen path is stored before startup, so the task's cache root lookup runs after the
        // user's choice is saved.
        editor.putString("sdcard.cache.root", cacheRootDir.getAbsolutePath());
        editor.putBoolean("cache_selected_from_list", true);
        PrefsHelper.applyEditor(editor);

        startStartupTask();
    }

    @Override
    public void onAccept() {
        // shared prefs
        SharedPreferences.Editor editor = getPrefs().edit();
        // Saved before the next step so a later launch skips the terms dialog.
        editor.putBoolean("lic.accepted", true);
        PrefsHelper.applyEditor(editor);

        // API 19 and above choose a cache root first; onRootSelected then starts the task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            showCacheRootDialog();
        } else {
            startStartupTask();
        }
    }

    @Override
    public void onDismissed(int action) {
        // Only the service error dialogs (action 5) close the app when dismissed; other dismissals
        // leave the screen as it is.
        switch (action) {
            case 5:
                finish();
                break;
        }
    }

    @Override
    public void onNegativeClick(int action, Intent data) {
        // Continue anyway opens the main activity for every startup dialog action except 17.
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 5:
                openMainActivity();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.init(this.getApplicationContext());

        // initialize the default values of the preference-files
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Passing false only fills keys that have no value yet, so user settings are kept.
        PrefsHelper.initDefaultValues(this, R.xml.preferences_common, false);
        PrefsHelper.initDefaultValues(this, R.xml.preferences_data_fields, false);
        PrefsHelper.initDefaultValues(this, R.xml.preferences_locate_me, false);
        PrefsHelper.initDefaultValues(this, R.xml.preferences_map, false);
        PrefsHelper.initDefaultValues(this, R.xml.preferences_map_datafields, false);
        PrefsHelper.initDefaultValues(this, R.xml.preferences_map_gridoverlays, false);
        PrefsHelper.initDefaultValues(this, R.xml.preferences_map_marker, false);
        PrefsHelper.initDefaultValues(this, R.xml.preferences_units_and_formats, false);
        StyleDefaults.getInstance(this).setDefaultValues(this, getPrefs(), false);

        SharedPreferences pref = getPrefs();

        // apply custom locale, if set
        Resources res = getBaseContext().getResources();
        Configuration config = res.getConfiguration();
        String customLanguage = pref.getString("cb_custom_locale", null);
        // Applied only when a language is stored, is not "default" and differs from the current
        // one; for example "de" on an "en" configuration becomes the default locale and is written
        // into the resources. This happens before setContentView, so the layout is inflated with
        // it.
        if (customLanguage != null && !"default".equals(customLanguage) && !config.locale.getLanguage().equals(customLanguage)) {
            Locale locale = new Locale(customLanguage);
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.locale = locale;
            } else {
                config.setLocale(locale);
            }
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        setContentView(R.layout.ns_map_app_start);

        // internal vars
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Scale of 10 steps; runStartup publishes 1, 3, 4, 5, 7 and 9.
        progressBar.setMax(10);
        progressBar.setProgress(1);
        tvProgressText = (TextView) findViewById(R.id.tv_progress);

        // On recreation neither the terms dialog nor the startup task is started again.
        if (savedInstanceState == null) {
            // has the license been accepted?
            licenseNotAccepted = pref.getBoolean("lic.accepted", false) == false;
            // license isn't accepted yet - so start accept-dialog.
            if (licenseNotAccepted) {
                TermsDialogFragment termsDialogFragment = new TermsDialogFragment();
                termsDialogFragment.setCancelable(false);
                FragmentDialogs.showDialog(this, termsDialogFragment);
            }
            else {
                startStartupTask();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or an empty result from an interrupted request, closes the app.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            switch (requestCode) {
                case 17:
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment f = fm.findFragmentByTag(cacheRootTag);
                    if (f != null) {
                        CacheRootDialogFragment crd = (CacheRootDialogFragment) f;
                        // The cache root dialog still showing is told to continue with its pending
                        // selection now that permission is granted.
                        crd.selectPending();
                    }
                    break;
            }
        }
    }

    private class StartupTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Bit flags: 1 means the cache root is not writable, 2 means it has little free space.
         */
        int problems = 0;
        long lastLayerId;

        private final Context appContext;

        private final SharedPreferences prefs;

        private final MapAppBase appComponents;

        StartupTask() {
            // The application context is kept for work on the worker thread instead of the
            // activity.
            appContext = getApplicationContext();
            appComponents = AppHelper.getMapApp(appContext);
            prefs = getPrefs();
        }

        private void prepareInit() {}

        /**
         * Run the startup
         *
         * @param params empty
         * @return the bit flags of the problems that were detected
         */
        protected Integer runStartup(Void... params) {
            problems = 0;

            try {
                publishProgress(1);

                appComponents.onAppStart();

                publishProgress(3);

                prepareInit();

                File cacheRoot = AppHelper.getCacheRootDir(appContext);

                // Returning here with only flag 1 skips every later step, including the tracking
                // service and the overlay handlers.
                if (!FileUtils.isWritable(cacheRoot)) {
                    problems |= 1; // cache root not writable
                    return problems;
                }

                if (cacheRoot != null && cacheRoot.exists()) {
                    long space = FileUtils.getFileAvailableBytes(cacheRoot);
                    // The threshold is 1,048,576 bytes; a root with 500,000 bytes free sets flag
                    // 2, giving a result of 2, and startup still continues.
                    if (space < 1024 * 1024)
                        problems |= 2; // low space in the cache root
                }

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The bs.inited flag makes this a one-time step: the display density, rounded
                    // by AppHelper.roundToScale, is stored as map.scale.
                    if (!prefs.getBoolean("bs.inited", false)) {
                        Display display = NSMapAppStartActivity.this.getWindowManager().getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        final float scale = AppHelper.roundToScale(metrics.density, 2);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putFloat("map.scale", scale);
                        editor.putBoolean("bs.inited", true);
                        PrefsHelper.applyEditor(editor);
                    }
                }

                publishProgress(4);

                lastLayerId = Math.max(0, prefs.getLong("map.layer.id", -1));

                // The returned instance is discarded, so the call serves only to obtain it here on
                // the worker thread.
                LayerManager.getInstance(appContext);

                publishProgress(5);

                appComponents.getProviderRegistry(appContext);

                publishProgress(7);

                // start the tracking service
                startService(new Intent(NSMapAppStartActivity.this, TrackingService.class));

                CacheFileHandler[] overlays = appComponents.getOverlays();
                // Each overlay handler gets the cache root to process; a null or empty array skips
                // this.
                if (overlays != null && overlays.length > 0) {
                    for (CacheFileHandler overlay : overlays) {
                        overlay.handleFile(appContext, cacheRoot);
                    }
                }

                publishProgress(9);
            } catch (Exception e) {
                // Any failure is logged and the flags collected so far are returned, so an
                // exception after the cache checks still yields 0 and opens the main activity.
                AppLog.logException(e);
            }

            return problems;
        }

        /**
         * Runs the service check after the startup and then handles the startup result.
         *
         * @param result the result of the app startup (problems)
         */
        protected void onStartupComplete(final Integer result) {
            // Once the activity is finishing, no dialog or activity switch follows.
            if (NSMapAppStartActivity.this == null || NSMapAppStartActivity.this.isFinishing())
                return;

            ServiceCheck tileSizeServiceCheck = appComponents.getTileSize(NSMapAppStartActivity.this);

            // When the check is unavailable, a dialog with action 5 offers only the exit button,
            // as bt.neg.visible is false.
            if (tileSizeServiceCheck.isAvailable(NSMapAppStartActivity.this)) {
                tileSizeServiceCheck.dispatchResult(new ServiceCheck.Callback() {
                    @Override
                    public void onResult(ServiceCheck.Result result2) {
                        if (NSMapAppStartActivity.this.isFinishing()) return;

                        // An error result shows its message with exit or continue (action 5);
                        // otherwise the original startup flags are handled.
                        if (result2.code == ServiceCheck.Result.ResultCode.ERROR) {
                            AlertOptionsDialog dlg = new AlertOptionsDialog();
                            Bundle args = new Bundle();
                            args.putString("title", getString(R.string.error_occurred));
                            args.putString("msg", result2.message);
                            args.putString("bt.pos.txt", getString(R.string.exit));
                            args.putString("bt.neg.txt", getString(R.string.continue_anyway));
                            args.putInt("action", 5);
                            dlg.setArguments(args);
                            FragmentDialogs.showDialog(getSupportFragmentManager(), dlg, true);
                        } else
                            handleStartupResult(result);
                    }
                });
            } else {
                AlertOptionsDialog dlg = new AlertOptionsDialog();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.error_occurred));
                args.putString("msg", getString(R.string.google_iab_not_avail));
                args.putString("bt.pos.txt", getString(R.string.exit));
                args.putBoolean("dlg_cnc", false);
                args.putBoolean("bt.neg.visible", false);
                args.putInt("action", 5);
                dlg.setArguments(args);
                FragmentDialogs.showDialog(getSupportFragmentManager(), dlg, true);
            }
        }

        /**
         * Update the progress indicators for the user.
         *
         * @param values the progress step
         */
        protected void onStartupProgress(Integer... values) {
            // Only the first value is used; of the steps runStartup publishes, only 3 matches a
            // case and sets the loading text.
            final int progress = values[0].intValue();
            progressBar.setProgress(progress);
            switch (progress) {
                case 2:
                case 3:
                    tvProgressText.setText(getString(R.string.loading_please_wait));
                    break;
                case 6:
                    tvProgressText.setText("Checking for new messages...");
                default:
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // AsyncTask runs this on a worker thread; onPostExecute and onProgressUpdate run on
            // the main thread, where the UI is touched.
            return runStartup(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onStartupComplete(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onStartupProgress(values);
        }
    }


}
