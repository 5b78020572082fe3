/*
 * Lets the user pick a zip backup, reads its meta.inf and entry names off the main thread, and
 * offers to restore the waypoints, tracks and routes database files it holds. The Uri comes from
 * the launching intent, from the system document picker on Android N and later, from the app's own
 * file browser, or from saved state, and each of these paths calls restoreFrom, which starts
 * ReadBackupInfoTask. That task stores the Uri in backupUri, which onSaveInstanceState keeps
 * across recreation and the confirm dialog's positive click hands to RestoreDbTask. Dialog answers
 * come back through the action codes 5 (confirm restore), 6 (restart notice) and 7 (read error). A
 * bound tracking service that reports any nonzero state flag switches the flipper to child 3.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.FileBrowseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The restore backups activity.
 */
public class RestoreActivity extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener, AlertOptionsDialog.OnAlertResultListener,
        TrackingServiceConnection.ServiceBoundListener {

    /**
     * Holds what ReadBackupInfoTask finds in one backup: the meta.inf fields, which database
     * entries exist, and the counts and schema versions meta.inf reports; a schema version of -1
     * means its key was absent.
     */
    private static class BackupInfo {
        String appName;
        String packageName;
        String versionString;
        int versionCode;
        long timestamp;

        boolean hasWaypoints;
        int waypointsDbVersion;
        boolean hasTracks;
        int tracksDbVersion;
        boolean hasRoutes;
        int routesDbVersion;

        int waypointsCount, tracksCount, routesCount;

        /**
         * Only the three string fields decide completeness, and they are set only from meta.inf,
         * so a zip without that entry yields an incomplete result.
         */
        boolean isComplete() {
            return (appName != null && packageName != null && versionString != null);
        }
    }

    private TextView appNameView, versionView, timeView;

    private CheckBox waypointsCheck, tracksCheck, routesCheck;
    private TextView waypointsLabel, tracksLabel, routesLabel;

    private Button restoreButton;
    private ViewFlipper flipper;
    /**
     * Set by ReadBackupInfoTask on its background thread and read later by the restore
     * confirmation and by state saving; stays null until a backup has been opened.
     */
    private Uri backupUri;
    /**
     * Created anew in each onResume and unbound in onPause, so the service is bound only while the
     * activity is resumed.
     */
    private TrackingServiceConnection monitor;

    /**
     * Fire up the file browser to let the user pick a backup.
     */
    private void pickBackupFile() {
        Intent intent;

        // From Android N on, the system picker returns a content Uri under request code 2; older
        // versions use the app's browser, filtered to the backup extension, under code 1, and
        // onActivityResult handles both codes alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setData(Uri.fromFile(AppHelper.getBackupDir(this)));
            intent.setType("*/*");
            startActivityForResult(intent, 2);

        } else {
            intent = new Intent(this, FileBrowseActivity.class);
            intent.setAction("de.miberen.tilemapview.util.PICK_FILE");
            intent.putExtra("com.miberen.filebrowser.TITLETEXT", getString(R.string.restore));
            intent.putExtra("start.dir", AppHelper.getBackupDir(this).getAbsolutePath());
            intent.putExtra("de.miberen.tilemapview.util.FILEEXT", ".atlbackup");

            startActivityForResult(intent, 1);
        }
    }

    /**
     * Read the info from the backup file
     *
     * @param fileUri The Uri of the backup to read
     */
    private void restoreFrom(Uri fileUri) {
        // A new task is built on every call because an AsyncTask instance can run only once.
        flipper.setDisplayedChild(1);
        new ReadBackupInfoTask().execute(fileUri);
    }

    /**
     * Enables an option only when the backup holds that database file and the app's schema version
     * is at least the backup's, and sets the label to say why not; for example, backup version 7
     * against app version 6 disables it and shows "DB versions not matching (7 > 6)". A missing
     * version key arrives as -1, which never blocks any of the app versions passed here.
     */
    private void updateOption(CheckBox cb, TextView tv, boolean cond, int appDbVersion, int backupDbVersion, String readyMsg) {
        boolean versionEqOrHigher = appDbVersion >= backupDbVersion;
        cb.setEnabled(cond && versionEqOrHigher);
        if (!cb.isEnabled()) {
            if (!cond) {
                tv.setText("DB file not present.");
            } else if (!versionEqOrHigher) {
                tv.setText("DB versions not matching" +
                        " (" + Integer.toString(backupDbVersion) + " > " + Integer.toString(appDbVersion) + ")");
            }
        } else {
            tv.setText(readyMsg);
        }
    }

    private void updateRestoreButton() {
        // Restore is possible only if at least one option is both enabled and ticked; a ticked but
        // disabled box does not count.
        restoreButton.setEnabled((waypointsCheck.isEnabled() && waypointsCheck.isChecked())
                || (tracksCheck.isEnabled() && tracksCheck.isChecked())
                || (routesCheck.isEnabled() && routesCheck.isChecked()));
    }

    @Override
    public void onPositiveClick(int actionCode, Intent data) {
        switch (actionCode) {
            case 5:
                // Action 5 is the confirm dialog built in onCreate; the restore uses the backup
                // that was read last.
                new RestoreDbTask().execute(backupUri);
                break;
        }
    }

    @Override
    public void onNeutralClick(int actionCode) {
    }

    @Override
    public void onNegativeClick(int actionCode, Intent data) {
        switch (actionCode) {
            case 6:
                // Action 6 comes from the restart dialog, whose only visible button is the
                // negative one labelled OK; the three stores are closed after their files may have
                // been overwritten, and then the activity ends.
                WayPointStore.getInstance(this);
                WayPointStore.close();

                TrackDatabase.getInstance(this);
                TrackDatabase.close();

                RouteStore.getInstance(this);
                RouteStore.close();

                finish();
                break;
            // Action 7 is the error dialog shown when the backup info could not be read.
            case 7:
                finish();
                break;
        }
    }

    @Override
    public void onDismissed(int actionCode) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing, so any backup already shown stays shown.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: // old pick file
                case 2: // new OPEN_DOCUMENT
                    restoreFrom(data.getData());
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        updateRestoreButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ns_restore);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        flipper = (ViewFlipper) findViewById(R.id.viewflipper);

        appNameView = (TextView) findViewById(R.id.tv_backup_app);
        versionView = (TextView) findViewById(R.id.tv_backup_version);
        timeView = (TextView) findViewById(R.id.tv_backup_time);

        waypointsCheck = (CheckBox) findViewById(R.id.cb_restore_waypoints);
        waypointsCheck.setOnCheckedChangeListener(this);

        tracksCheck = (CheckBox) findViewById(R.id.cb_restore_tracks);
        tracksCheck.setOnCheckedChangeListener(this);

        routesCheck = (CheckBox) findViewById(R.id.cb_restore_routes);
        routesCheck.setOnCheckedChangeListener(this);

        waypointsLabel = (TextView) findViewById(R.id.tv_cb_restore_waypoints);
        tracksLabel = (TextView) findViewById(R.id.tv_cb_restore_tracks);
        routesLabel = (TextView) findViewById(R.id.tv_cb_restore_routes);

        Button bt = (Button) findViewById(R.id.bt_pick_file);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackupFile();
            }
        });

        restoreButton = (Button) findViewById(R.id.bt_restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertOptionsDialog dlg = new AlertOptionsDialog();
                Bundle args = new Bundle();
                // Action 5 routes the positive button to onPositiveClick, which starts
                // RestoreDbTask.
                args.putInt("action", 5);
                args.putString("msg", getString(R.string.confirm_restore));
                args.putString("bt.pos.txt", getString(R.string.restore));
                dlg.setArguments(args);
                FragmentDialogs.showDialog(RestoreActivity.this, dlg);
            }
        });

        // The check runs only on first creation; after recreation, onRestoreInstanceState reloads
        // the saved Uri instead.
        if (savedInstanceState == null) {
            AppHelper.getMapApp(this).getTileSize(this).dispatchResult(new ServiceCheck.Callback() {
                @Override
                public void onResult(ServiceCheck.Result val) {
                    switch (val.code) {
                        case OK:
                        case FALLBACK:
                            // The local is true when the pro feature is unlocked, and only then is
                            // the intent's data Uri read, if present; otherwise a toast is shown
                            // and the activity closes.
                            boolean isLocked = AppHelper.isProFeatureUnlocked(RestoreActivity.this);
                            if (!isLocked) {
                                Toast.makeText(RestoreActivity.this, R.string.dlg_pro_version_feature_title, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Intent intent = getIntent();
                                if (intent != null) {
                                    Uri uri = intent.getData();
                                    if (uri != null) {
                                        restoreFrom(uri);
                                    }
                                }
                            }
                            break;
                        // A failed check closes the activity the same way a locked feature does.
                        case ERROR:
                            Toast.makeText(RestoreActivity.this, R.string.dlg_pro_version_feature_title, Toast.LENGTH_SHORT).show();
                            finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (monitor != null) {
            monitor.unbind();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reading the backup again rebuilds the checkbox states and labels, since these come from
        // the backup's contents.
        if (savedInstanceState.containsKey("backup_file")) {
            Uri uri = savedInstanceState.getParcelable("backup_file");
            restoreFrom(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        monitor = new TrackingServiceConnection(this, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (backupUri != null) {
            outState.putParcelable("backup_file", backupUri);
        }
    }

    @Override
    public void onServiceBound(ITrackingService svc) {
        try {
            // Any nonzero state flag switches the flipper to child 3; a RemoteException is only
            // logged and leaves the current child shown.
            if (svc.getStateFlags() != 0) {
                flipper.setDisplayedChild(3);
            }
        } catch (RemoteException e) {
            AppLog.logException(e);
        }
    }

    private class ReadBackupInfoTask extends AsyncTask<Uri, Integer, BackupInfo> {

        /**
         * Set when reading fails; onPostExecute then shows its message in a dialog with action 7.
         */
        private Exception exception;

        private int optInt(JSONObject obj, String attrName) throws JSONException {
            // Returns -1 for a missing key, but a value that is present and not an integer still
            // throws.
            return obj.has(attrName) ? obj.getInt(attrName) : -1;
        }

        @Override
        protected BackupInfo doInBackground(Uri... params) {
            BackupInfo bi = null;
            ZipInputStream zis = null;
            try {
                bi = new BackupInfo();
                // Assigns the activity's backupUri as a side effect, so the later restore reads
                // the same file.
                zis = new ZipInputStream(getContentResolver().openInputStream(backupUri = params[0]));
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    switch (zipEntry.getName()) {
                        case "meta.inf":
                            // ZipInputStream reports end of stream at the end of the current
                            // entry, so this loop reads only meta.inf; the reader is left open
                            // because closing it would close the zip stream too, and the lines are
                            // joined without separators, which the JSON parser accepts.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(zis));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            JSONObject jo = new JSONObject(sb.toString());
                            // These keys are required: a missing one throws JSONException, which
                            // the catch below turns into a null result and an error dialog.
                            bi.appName = jo.getString("app_name");
                            bi.packageName = jo.getString("package");
                            bi.versionString = jo.getString("version_string");
                            bi.versionCode = jo.getInt("version_code");
                            bi.timestamp = jo.getLong("timestamp");

                            bi.waypointsDbVersion = optInt(jo, "db_waypoints_version");
                            bi.tracksDbVersion = optInt(jo, "db_tracks_version");
                            bi.routesDbVersion = optInt(jo, "db_routes_version");

                            bi.waypointsCount = jo.getInt("count_waypoints");
                            bi.tracksCount = jo.getInt("count_tracks");
                            bi.routesCount = jo.getInt("count_routes");
                            break;
                        // Presence is judged by entry name alone; the entry's data is not read
                        // here.
                        case "waypoints.db":
                            bi.hasWaypoints = true;
                            break;
                        case "tracks.db":
                            bi.hasTracks = true;
                            break;
                        case "routes.db":
                            bi.hasRoutes = true;
                            break;
                    }
                }
            } catch (Exception e) {
                exception = e;
                AppLog.logException(e);
                return null;
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        AppLog.logException(e);
                    }
                }
            }
            return bi;
        }

        @Override
        protected void onPostExecute(BackupInfo bi) {
            // A zip without meta.inf gives an incomplete result with no exception, so neither the
            // views nor any dialog change.
            if (bi != null && bi.isComplete()) {
                appNameView.setText(bi.appName);
                // Shows the version string followed by the code in brackets, for example "2.1
                // (42)".
                versionView.setText(new StringBuilder(bi.versionString).append(" (").append(Integer.toString(bi.versionCode)).append(")").toString());
                timeView.setText(DateTimes.formatDateTime(bi.timestamp));

                StringBuilder curStr = new StringBuilder(Integer.toString(bi.waypointsCount)).append(" ").append(getString(R.string.waypoints));
                // The number argument is the app's schema version for that database, compared with
                // the backup's in updateOption.
                updateOption(waypointsCheck, waypointsLabel, bi.hasWaypoints, 6, bi.waypointsDbVersion, curStr.toString());

                curStr = new StringBuilder(Integer.toString(bi.tracksCount)).append(" ").append(getString(R.string.tracks));
                updateOption(tracksCheck, tracksLabel, bi.hasTracks, 10, bi.tracksDbVersion, curStr.toString());

                curStr = new StringBuilder(Integer.toString(bi.routesCount)).append(" ").append(getString(R.string.routes));
                updateOption(routesCheck, routesLabel, bi.hasRoutes, 9, bi.routesDbVersion, curStr.toString());

                // Options may have just become disabled, so the button state is recomputed.
                updateRestoreButton();
            }
            if (exception != null) {
                String msg = exception.getLocalizedMessage();
                // Falls back to getMessage when there is no localized text; the message can still
                // be null.
                if (msg == null) msg = exception.getMessage();
                AlertOptionsDialog dlg = FragmentDialogs.createTitledMessageDialog(getString(R.string.error_occurred), msg);
                dlg.getArguments().putInt("action", 7);
                FragmentDialogs.showDialog(RestoreActivity.this, dlg);
            }
        }
    }

    private class RestoreDbTask extends AsyncTask<Uri, Integer, Boolean> {

        /**
         * Copies the rest of the current zip entry into the database file, truncating any existing
         * file; the input stays open because it is the shared zip stream.
         */
        private void copyStream(InputStream in, File dbFile) throws IOException {
            OutputStream out = null;
            try {
                out = new FileOutputStream(dbFile);

                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at the end of the current entry, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /**
         * Captured on the main thread in onPreExecute, so the background thread does not have to
         * touch the views.
         */
        private boolean restoreWaypoints, restoreTracks, restoreRoutes;

        @Override
        protected void onPreExecute() {
            restoreWaypoints = RestoreActivity.this.waypointsCheck.isChecked();
            restoreTracks = RestoreActivity.this.tracksCheck.isChecked();
            restoreRoutes = RestoreActivity.this.routesCheck.isChecked();
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            boolean result = true;
            ZipInputStream zis = null;
            try {
                // Entries that are not ticked, and entries that are not one of the three database
                // files, are skipped.
                zis = new ZipInputStream(getContentResolver().openInputStream(params[0]));
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    switch (zipEntry.getName()) {
                        case "waypoints.db":
                            if (restoreWaypoints) {
                                copyStream(zis, getDatabasePath("waypoints.db"));
                            }
                            break;
                        case "tracks.db":
                            if (restoreTracks)
                                copyStream(zis, getDatabasePath("tracks.db"));
                            break;
                        case "routes.db":
                            if (restoreRoutes)
                                copyStream(zis, getDatabasePath("routes.db"));
                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure makes the result false; the restart dialog is still shown, with an
                // error title.
                AppLog.logException(e);
                result = false;
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        AppLog.logException(e);
                    }
                }
            }
            return result;
        }

        protected void showRestartDialog(Boolean result) {
            // No dialog is shown once the activity is finishing.
            if (!isFinishing()) {
                AlertOptionsDialog dlg = new AlertOptionsDialog();
                Bundle args = new Bundle();
                args.putInt("action", 6);
                args.putString("msg", getString(R.string.dlg_restart_msg));
                if (!result) {
                    // The restore stopped partway: the databases may be partly replaced.
                    args.putString("title", getString(R.string.error_occurred));
                }
                // With the positive button hidden, the negative button labelled OK is the only one
                // left, and it leads to onNegativeClick with action 6.
                args.putBoolean("bt.pos.visible", false);
                args.putString("bt.neg.txt", getString(android.R.string.ok));
                dlg.setArguments(args);
                FragmentDialogs.showDialog(RestoreActivity.this, dlg);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showRestartDialog(result);
        }
    }
}
