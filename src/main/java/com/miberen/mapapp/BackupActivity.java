/*
 * Lets the user back up waypoints, tracks and routes into one zip file and then share it. onCreate
 * counts the records in a background task, shows the counts and enables the backup button only
 * when some count is above zero. The button checks that the backup directory is writable, flips to
 * the progress page and runs BackupTask, which writes a JSON meta file plus each non-empty
 * database file into the zip, reports progress to the bar and text views, and sets backupFile for
 * shareBackup. The flipper page, progress display and backup path are kept across recreation
 * through saved instance state.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.MathUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create a backup of waypoints, tracks and routes.
 * <p/>
 * They will be stored in a zip file.
 */
public class BackupActivity extends AppCompatActivity implements TrackingServiceConnection.ServiceBoundListener {

    /**
     * Internal helper class to hold the backup progress.
     */
    private static class TileProgress {
        /**
         * progress is the current step, max the total number of steps and message the text shown
         * under the bar.
         */
        int progress;
        int max;
        String message;

        TileProgress(int progress, int max, String message) {
            this.progress = progress;
            this.max = max;
            this.message = message;
        }
    }

    /**
     * Asyn task for the actual backup.
     */
    private class BackupTask extends AsyncTask<Void, TileProgress, Boolean> {

        /**
         * Last exception caught in doInBackground; onPostExecute appends its message to the
         * failure toast.
         */
        private Exception error;

        @Override
        protected Boolean doInBackground(final Void... params) {
            final Context ctx = getApplicationContext();
            boolean success = false;
            // Collects the database files to zip; a store goes in only when it reports at least
            // one record and its file exists on disk.
            List<File> stores = new ArrayList<>();

            //check if waypoints contain data..
            final WayPointStore wpStore = WayPointStore.getInstance(BackupActivity.this.getApplicationContext());
            if (wpStore.count() > 0) {
                File dbFile = ctx.getDatabasePath("waypoints.db");
                if (dbFile.exists()) {
                    stores.add(dbFile);
                }
            }

            //check if tracks contain data..
            final TrackDatabase trStore = TrackDatabase.getInstance(BackupActivity.this.getApplicationContext());
            if (trStore.countTracks() > 0) {
                File dbFile = ctx.getDatabasePath("tracks.db");
                if (dbFile.exists()) {
                    stores.add(dbFile);
                }
            }

            //check if routes contain data..
            final RouteStore rtStore = RouteStore.getInstance(BackupActivity.this.getApplicationContext());
            if (rtStore.countRoutes() > 0) {
                File dbFile = ctx.getDatabasePath("routes.db");
                if (dbFile.exists()) {
                    stores.add(dbFile);
                }
            }

            // With nothing to back up, no file is written and the task returns false, so the
            // failure path runs.
            if (stores.size() > 0) {
                //add the number of stores plus one for the meta file.
                final int count = stores.size() + 1;

                File backupDir = AppHelper.getBackupDir(BackupActivity.this);
                // The name comes from the package with dots turned into dashes, e.g. package a.b.c
                // gives a-b-c.atlbackup, so a new run writes over the previous backup in that
                // directory.
                StringBuilder sb = new StringBuilder(BackupActivity.this.getPackageName().replace('.', '-'));
                sb.append(".atlbackup");
                // Assigned before writing starts, so backupFile holds this path even when a later
                // step throws.
                backupFile = new File(backupDir, sb.toString());
                ZipOutputStream zos = null;
                try {
                    OutputStream os = new FileOutputStream(backupFile);
                    zos = new ZipOutputStream(os);

                    publishProgress(new TileProgress(1, count, "Writing meta information..."));
                    // Holds app identity, version, creation time, fixed database version numbers
                    // and the counts filled by the counting task in onCreate rather than by the
                    // stores queried above.
                    JSONObject meta = new JSONObject();
                    MapAppBase app = AppHelper.getMapApp(getApplicationContext());
                    meta.put("app_name", app.getAppName());
                    meta.put("package", ctx.getPackageName());
                    meta.put("version_string", AppHelper.getAppVersionName(getApplicationContext()));
                    meta.put("version_code", AppHelper.getAppVersionCode(getApplicationContext()));
                    meta.put("timestamp", System.currentTimeMillis());
                    meta.put("db_waypoints_version", 6);
                    meta.put("db_tracks_version", 10);
                    meta.put("db_routes_version", 9);
                    meta.put("count_waypoints", waypointCount);
                    meta.put("count_tracks", trackCount);
                    meta.put("count_routes", routeCount);

                    // The meta JSON is first written to a file in the cache directory, then copied
                    // into the zip as its first entry.
                    File metaFile = new File(getCacheDir(), "meta.inf");
                    BufferedWriter bw = new BufferedWriter(new FileWriter(metaFile));
                    bw.write(meta.toString());
                    bw.flush(); bw.close();

                    FileUtils.addToZip(zos, metaFile);

                    // Example: with two stores count is 3, and the stores report steps 1 and 2 of
                    // 3; the bar reaches its maximum only in onPostExecute.
                    for (int i = 0; i < stores.size(); i++) {
                        File f = stores.get(i);
                        publishProgress(new TileProgress(i + 1, count, f.getName()));
                        FileUtils.addToZip(zos, f);
                    }
                    // Set only after every entry was added; any caught exception skips this line
                    // and leaves it false.
                    success = true;
                } catch (JSONException je) {
                    error = je;
                    AppLog.logException(je);
                } catch (FileNotFoundException e) {
                    error = e;
                    AppLog.logException(e);
                } catch (IOException e) {
                    error = e;
                    AppLog.logException(e);
                } finally {
                    // The zip is closed whether or not writing succeeded; a failure while closing
                    // is logged and stored in error.
                    if (zos != null) {
                        try {
                            zos.flush();
                            zos.close();
                        } catch (IOException e) {
                            error = e;
                            AppLog.logException(e);
                        }
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure an error message is shown and the first page is displayed again.
            if (result) {
                // On success the path is shown in a toast and in the details view, the bar is
                // filled and the options menu is rebuilt.
                StringBuilder sb = new StringBuilder("Backup written to\n");
                sb.append(backupFile.getAbsolutePath());
                Toast.makeText(BackupActivity.this, sb.toString(), Toast.LENGTH_SHORT).show();
                detailsView.setText(sb.toString());
                percentView.setText("100%");
                progressBar.setProgress(progressBar.getMax());
                supportInvalidateOptionsMenu();
            } else {
                StringBuilder sb = new StringBuilder(getString(R.string.error_occurred));
                if (error != null) {
                    sb.append("\n").append(error.getLocalizedMessage());
                }
                Toast.makeText(BackupActivity.this, sb.toString(), Toast.LENGTH_LONG).show();
                flipper.setDisplayedChild(0);
            }
        }

        @Override
        protected void onProgressUpdate(TileProgress... values) {
            super.onProgressUpdate(values);
            // Only the first value is read because each publishProgress call passes a single
            // TileProgress.
            TileProgress progress = values[0];
            progressBar.setMax(progress.max);
            progressBar.setProgress(progress.progress);
            // max is at least 2 here (meta plus one store), so no division by zero; e.g. step 2 of
            // 3 gives 200/3 = 66.67, cut to 66%.
            int percent = (int) (((float) progress.progress * 100) / progress.max);
            StringBuilder sb = new StringBuilder();
            sb.append(Integer.toString(percent)).append("%");
            percentView.setText(sb.toString());
            detailsView.setText(progress.message);
        }
    }

    /**
     * Created in each onResume and unbound in onPause; its bound callback is onServiceBound.
     */
    private TrackingServiceConnection monitor;

    /**
     * Child 0 shows the counts and backup button, 1 the progress views, and 2 is shown when the
     * tracking service reports nonzero state flags.
     */
    private ViewFlipper flipper;

    private FloatingActionButton shareButton;

    private ProgressBar progressBar;

    private TextView detailsView;

    private TextView percentView;

    /**
     * Filled by the counting task in onCreate and written into the backup meta file.
     */
    private long waypointCount;
    private long trackCount;
    private long routeCount;

    /**
     * Path of the last backup; restored from saved state so sharing still works after the activity
     * is recreated.
     */
    private File backupFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ns_backup);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        flipper = (ViewFlipper) findViewById(R.id.viewswitcher);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        percentView = (TextView) findViewById(R.id.percent);
        detailsView = (TextView) findViewById(R.id.details);
        shareButton = (FloatingActionButton) findViewById(R.id.bt_share);

        final TextView wpCountView = (TextView) findViewById(R.id.tv_waypoints);
        final TextView tCountView = (TextView) findViewById(R.id.tv_tracks);
        final TextView rCountView = (TextView) findViewById(R.id.tv_routes);

        final Button backupButton = (Button) findViewById(R.id.bt_backup);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File backupDir = AppHelper.getBackupDir(getApplicationContext());
                // An unwritable backup directory shows a warning dialog with no positive button
                // instead of starting the task.
                if (!backupDir.canWrite()) {
                    AlertOptionsDialog dlg = new AlertOptionsDialog();
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string.dlg_wrn_sdcard_title));
                    args.putString("msg", getString(R.string.dlg_wrn_sdcard_msg));
                    args.putBoolean("bt.pos.visible", false);
                    dlg.setArguments(args);
                    FragmentDialogs.showDialog(BackupActivity.this, dlg);
                } else {
                    flipper.setDisplayedChild(1);

                    BackupTask task = new BackupTask();
                    task.execute((Void) null);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareBackup();
            }
        });

        // Counts are read off the UI thread; onPostExecute shows them and enables the backup
        // button only if at least one is positive.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean success = true;
                Context ctx = getApplicationContext();
                final WayPointStore wpStore = WayPointStore.getInstance(ctx);
                waypointCount = MathUtil.maxLong(0, wpStore.count());
                final TrackDatabase tStore = TrackDatabase.getInstance(ctx);
                trackCount = MathUtil.maxLong(0, tStore.countTracks());
                final RouteStore rtStore = RouteStore.getInstance(ctx);
                routeCount = MathUtil.maxLong(0, rtStore.countRoutes());

                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                wpCountView.setText(Long.toString(waypointCount));
                tCountView.setText(Long.toString(trackCount));
                rCountView.setText(Long.toString(routeCount));

                backupButton.setEnabled(waypointCount > 0 || trackCount > 0 || routeCount > 0);

            }
        }.execute((Void) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // Item id 1 shows the absolute path of the waypoints database in a dialog.
            case 1: {
                // show the location of the waypoints database
                File dbFile = getApplicationContext().getDatabasePath("waypoints.db");
                AlertOptionsDialog dlg = new AlertOptionsDialog();
                Bundle args = new Bundle();
                args.putString("msg", dbFile.getAbsolutePath());
                dlg.setArguments(args);
                FragmentDialogs.showDialog(this, dlg);
                return true;
            }
        }

        return false;
    }

    private void shareBackup() {
        // Sharing needs a backup file that still exists on disk; otherwise only a short toast is
        // shown.
        if (backupFile == null || !backupFile.exists()) {
            Toast.makeText(this, "Nothing to share.", Toast.LENGTH_SHORT).show();
            return;
        }

        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                File ret = null;
                try {
                    final File sharedDir = FileShareHelper.getSharedDir(getApplicationContext());
                    // The backup is copied into the shared directory and the copy is what gets
                    // shared; an IOException leaves the result null, which leads to the error
                    // toast.
                    ret = FileUtils.copyFileToDir(backupFile, sharedDir);
                } catch (IOException e) {
                    AppLog.logException(e);
                }
                return ret;
            }

            @Override
            protected void onPostExecute(File result) {
                if (result != null) {
                    // The share subject reads "Backup <package>_<version>", sent with the
                    // application/zip MIME type.
                    StringBuilder sb = new StringBuilder("Backup ");
                    sb.append(getPackageName()).append("_")
                            .append(AppHelper.getAppVersionName(BackupActivity.this));
                    FileShareHelper.shareFileWithExtras(BackupActivity.this, result, null, sb.toString(), "",
                            "application/zip");
                } else {
                    Toast.makeText(BackupActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute((Void) null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (monitor != null) {
            // Pairs with the new connection created in each onResume.
            monitor.unbind();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored first so the share button can find the file after recreation.
        if (savedInstanceState.containsKey("backup_file")) {
            backupFile = new File(savedInstanceState.getString("backup_file"));
        }
        int pos = 0;
        if (savedInstanceState.containsKey("vs_pos")) {
            pos = savedInstanceState.getInt("vs_pos");
        }
        // Progress texts and bar values are restored only when the progress page was showing,
        // matching what onSaveInstanceState stored.
        if (pos == 1) {
            if (savedInstanceState.containsKey("tv.desc.txt")) {
                detailsView.setText(savedInstanceState.getString("tv.desc.txt"));
            }
            if (savedInstanceState.containsKey("tv.perc.txt")) {
                percentView.setText(savedInstanceState.getString("tv.perc.txt"));
            }
            if (savedInstanceState.containsKey("prbar.max")) {
                // Max is set before progress so the restored progress is not clamped by an old,
                // smaller maximum.
                progressBar.setMax(savedInstanceState.getInt("prbar.max"));
            }
            if (savedInstanceState.containsKey("prbar.prg")) {
                progressBar.setProgress(savedInstanceState.getInt("prbar.prg"));
            }
        }

        flipper.setDisplayedChild(pos);

        // Rebuilds the options menu to match the restored state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh connection on every resume, with this activity as the listener that receives
        // onServiceBound.
        monitor = new TrackingServiceConnection(this, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int pos = flipper.getDisplayedChild();
        outState.putInt("vs_pos", pos);
        if (backupFile != null) {
            outState.putString("backup_file", backupFile.getAbsolutePath());
        }
        // Progress texts and bar values are only saved while the progress page is showing.
        if (pos == 1) {
            outState.putString("tv.desc.txt", detailsView.getText().toString());
            outState.putString("tv.perc.txt", percentView.getText().toString());
            outState.putInt("prbar.prg", progressBar.getProgress());
            outState.putInt("prbar.max", progressBar.getMax());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceBound(ITrackingService service) {
        try {
            // Any nonzero state flag switches to child 2 and hides the backup controls; a
            // RemoteException is only logged and leaves the page unchanged.
            if (service.getStateFlags() != 0) {
                flipper.setDisplayedChild(2);
            }
        } catch (RemoteException e) {
            AppLog.logException(e);
        }
    }
}
