/*
 * Shows one map layer's details and lets the user toggle its visibility, rename it, delete it or
 * clear its tile cache. onCreate loads the layer row and tile info from LayerManager for the
 * "layerId" argument, and onCreateView builds the views and starts loading cache statistics. Those
 * statistics come from walking the cache directory on a background AsyncTask and are kept in a
 * static map per layer, reused while under one minute old. Confirmation dialogs target this
 * fragment and come back through onPositiveClick by request code. Cache deletion runs as a
 * DeleteDirTask on a runner created in onResume and released in onPause, and its finish callback
 * reloads the statistics.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.lrt.DeleteDirTask;
import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.lrt.LongRunningTaskCallback;
import com.miberen.mapapp.lrt.LongRunningTaskRunner;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.FileCallback;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LayerDetailFragment extends Fragment implements AlertOptionsDialog.OnAlertResultListener {

    /**
     * Menu item ids also serve as request codes: MI_ID_DELETE_LAYER for the delete confirmation in
     * onPositiveClick, and MI_ID_RENAME for the rename result in onActivityResult.
     */
    private static final int MI_ID_DELETE_LAYER = 1;
    private static final int MI_ID_RENAME = 2;

    /**
     * Static, so statistics outlive this fragment instance and are shared by every instance; keyed
     * by layer id, and the shown code only adds or replaces entries.
     */
    @SuppressLint("UseSparseArrays")
    private static HashMap<Long, CacheStats> cacheStatsByLayer = new HashMap<>();

    /**
     * Class names whose layers may be deleted even when not user-defined; filled once by the
     * static initializer below and read by canDeleteLayer.
     */
    private static final ArrayList<String> deletableClassNames = new ArrayList<>();

    /**
     * Totals from one directory walk; lastUpdated is a millisecond timestamp that stays 0 until
     * showResult stores the stats.
     */
    private static class CacheStats {
        int fileCount;
        long allocatedBytes;
        long totalBytes;
        long lastUpdated;
    }

    /**
     * File visitor handed to FileUtils.walkFiles; each visited regular file adds to stats, so one
     * instance accumulates over the whole walk.
     */
    private static class DirSizeTask extends FileCallback.FileCallbackAdapter {

        CacheStats stats = new CacheStats();

        private final int blockSize;

        DirSizeTask(int blockSize) {
            super();
            this.blockSize = blockSize;
        }

        @Override
        public void onFileSelected(File file) {
            // Directories and other non-file entries add nothing, so fileCount counts only files.
            if (file.isFile()) {
                stats.fileCount++;
                stats.totalBytes += file.length();
                // Allocated size is the file length passed through FileUtils.roundUp with the
                // filesystem block size, while totalBytes keeps the raw length.
                stats.allocatedBytes += FileUtils.roundUp(file.length(), blockSize);
            }
        }
    }

    static {
        deletableClassNames.add(ZipTileProvider.class.getName());
        deletableClassNames.add("com.miberen.mapapp.OSCPTCInfo");
        deletableClassNames.add("com.miberen.mapapp.OSSingleCPTCInfo");
    }

    /**
     * Request code for the clear-cache confirmation; it must differ from MI_ID_DELETE_LAYER (1)
     * because both arrive in the same onPositiveClick switch.
     */
    private static final int DLG_DEL_CACHE_FILES = 123;

    /**
     * Set in onCreateView and null when the layer has no cache directory; loadCacheStats and
     * deleteLayer check for null, and startDeleteCacheTask relies on their checks.
     */
    private File cacheDir;

    private long layerId;
    /**
     * Id of the layer currently shown on the map, or -1 when none is stored; this layer may not be
     * hidden or deleted.
     */
    private long activeLayerId;
    private TextView tileCountView;
    private TextView dirSizeView;
    private Button deleteButton;
    private TileCacheInfo layer;
    private LayerManager layerStore;
    private LayerManager.LayerRow layerInfo;

    private CheckBox activeCheckBox;
    /**
     * Cleared only while the listener itself resets the checkbox, so that programmatic change is
     * not treated as a user action.
     */
    private boolean handleCheckChange = true;

    private TextView nameView;

    private LongRunningTaskRunner taskRunner;

    /**
     * Only onTaskFinished acts, and only for this layer's delete task, matched by deleteTaskKey.
     */
    private LongRunningTaskCallback.CallbackStub taskListener = new LongRunningTaskCallback.CallbackStub() {

        @Override
        public void onProgress(String taskName, long progress, long total, CharSequence message) {
        }

        @Override
        public void onTaskStarted(LongRunningTask task) {
        }

        @Override
        public void onTaskFinished(String taskName, String nameForLocation, boolean success) {
            if (taskName.equals(deleteTaskKey())) {
                // Posting to the checkbox runs the refresh on the UI thread through the view's
                // message queue.
                activeCheckBox.post(new Runnable() {
                    @Override
                    public void run() {
                        // False skips the one-minute cache, whose entry would still hold the
                        // counts from before deletion.
                        loadCacheStats(false);
                        deleteButton.setEnabled(true);
                    }
                });
            }
        }
    };

    /**
     * Writes the file count and "allocated (total)" sizes; the clear button is enabled only when
     * there is at least one file.
     */
    private void showCacheStats(CacheStats cacheStats) {
        tileCountView.setText(Integer.toString(cacheStats.fileCount));

        StringBuilder sb = new StringBuilder();
        sb.append(FileUtils.formatSize(cacheStats.allocatedBytes));
        sb.append(" (").append(FileUtils.formatSize(cacheStats.totalBytes)).append(")");
        dirSizeView.setText(sb.toString());
        deleteButton.setEnabled(cacheStats.fileCount > 0);
    }

    private void loadCacheStats(boolean checkExistingData) {
        if (checkExistingData) {
            CacheStats cacheStats = cacheStatsByLayer.get(layerId);
            if (cacheStats != null) {
                // For example, stats stored 30 s ago are shown with no walk, while stats 90 s old
                // fall through to a fresh walk.
                if (System.currentTimeMillis() - cacheStats.lastUpdated < 60000) {
                    showCacheStats(cacheStats);
                    // short timespan, show the stats
                    return;
                }
            }
        }

        // With no cache directory nothing is shown, so the delete button keeps the disabled state
        // set in onCreateView.
        if (cacheDir == null) {
            AppLog.logInfo(layer.getTitle(getContext()) + ": localCachePath is null!!!");
            return;
        }

        assert cacheDir != null;
        // The walk runs in doInBackground and its result is delivered to onPostExecute on the UI
        // thread.
        new AsyncTask<Void, Void, DirSizeTask>() {

            protected DirSizeTask computeStats(Void... voids) {
                DirSizeTask dirSizeTask = new DirSizeTask(FileUtils.getBlockSize(cacheDir));
                FileUtils.walkFiles(cacheDir, dirSizeTask);
                return dirSizeTask;
            }

            protected void showResult(DirSizeTask dirSizeTask) {
                // The fragment may be detached or its activity finishing by the time the walk
                // ends; then the result is dropped and not cached.
                if (dirSizeTask != null && getActivity() != null && !getActivity().isFinishing()) {
                    if (tileCountView != null) {
                        showCacheStats(dirSizeTask.stats);
                    }
                    // The stats are timestamped and cached even when no view exists to show them,
                    // so a later view within a minute reuses them.
                    dirSizeTask.stats.lastUpdated = System.currentTimeMillis();
                    cacheStatsByLayer.put(layerId, dirSizeTask.stats);
                }
            }

            protected DirSizeTask doInBackground(Void... voids) {
                return computeStats(voids);
            }

            protected void onPostExecute(DirSizeTask dirSizeTask) {
                showResult(dirSizeTask);
            }

        }.execute((Void) null);
    }

    /**
     * True for user-defined layers and for layers whose class is listed in deletableClassNames.
     */
    private boolean canDeleteLayer(LayerManager.LayerRow layerInfo) {
        return layerInfo.userDefined || deletableClassNames.contains(layerInfo.className);
    }

    /**
     * Deletes the layer in a ProgressTask: before it runs, the screen orientation is locked and
     * the cache deletion is started if the directory exists; the background step removes the
     * layer; afterwards the orientation is unlocked and the hosting activity either refreshes and
     * closes its detail pane or finishes.
     */
    private void deleteLayer() {
        new ProgressTask<Void, Void, Boolean>(getActivity()) {

            protected Boolean deleteInBackground(Void... params) {
                LayerManager.getInstance(getActivity()).deleteLayer(layerId);
                return true;
            }

            protected void onDeleted(Boolean result) {
                // Since onPostExecute is overridden to call this method, calling super here keeps
                // ProgressTask's own post-execute handling.
                super.onPostExecute(result);

                ScreenUtil.setOrientationLocked(getActivity(), false);

                Toast.makeText(getActivity(), "Layer deleted", Toast.LENGTH_SHORT).show();

                FragmentActivity a = getActivity();
                // In the list activity the detail pane closes but the activity stays; in the
                // standalone detail activity there is nothing left to show, so it finishes.
                if (a instanceof ManageLayersListFragmentActivity) {
                    ((ManageLayersListFragmentActivity) a).refreshList();
                    ((ManageLayersListFragmentActivity) a).closeLayerDetails();
                } else if (a instanceof NSManageLayerDetailsFragmentActivity) {
                    getActivity().finish();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return deleteInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onDeleted(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Locking keeps rotation from recreating the activity while the task runs;
                // onDeleted unlocks it.
                ScreenUtil.setOrientationLocked(getActivity(), true);

                if (cacheDir != null && cacheDir.exists()) {
                    startDeleteCacheTask();
                }
            }
        }.execute((Void) null);
    }

    @Override
    public void onDismissed(int dlgId) {
        //ignored
    }

    @Override
    public void onNegativeClick(int dlgId, Intent data) {
        //ignored
    }

    @Override
    public void onNeutralClick(int dlgId) {
        //ignored
    }

    /**
     * Routes positive answers by the request code given to setTargetFragment; other dialogs, such
     * as the in-use notice, fall to default.
     */
    @Override
    public void onPositiveClick(int dlgId, Intent data) {
        switch (dlgId) {
            case MI_ID_DELETE_LAYER:
                deleteLayer();
                break;

            case DLG_DEL_CACHE_FILES:
                // The button stays disabled until taskListener re-enables it when the delete task
                // finishes, which blocks a second start.
                deleteButton.setEnabled(false);
                startDeleteCacheTask();
                break;

            default:
                break;
        }
    }

    private void showInUseDialog() {
        AlertOptionsDialog fr = new AlertOptionsDialog();
        Bundle dlgArgs = new Bundle();
        dlgArgs.putString("msg", getString(R.string.layer_in_use_not_deactivatable));
        dlgArgs.putBoolean("bt.pos.visible", false);
        fr.setArguments(dlgArgs);
        FragmentDialogs.showDialog(this, fr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the rename result; NameEntryDialog must return "name" and an "itemIds" array
        // whose first id is the layer being renamed.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case MI_ID_RENAME:
                    String name = data.getStringExtra("name");
                    long[] itemIds = data.getLongArrayExtra("itemIds");
                    long itemId = itemIds[0];
                    LayerManager layerMgr = LayerManager.getInstance(getActivity());
                    ContentValues values = new ContentValues();
                    // Only the "label" column is updated, and the new name is written straight to
                    // nameView.
                    values.put("label", name);
                    layerMgr.updateLayer(itemId, values);
                    nameView.setText(name);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without the argument, layerId stays 0.
            if (args.containsKey("layerId")) {
                layerId = args.getLong("layerId");
            }
        }

        setHasOptionsMenu(true);

        activeLayerId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("map.layer.id", -1);

        layerStore = LayerManager.getInstance(getActivity());
        layerInfo = layerStore.findLayerRow(layerId);
        layer = layerStore.getInfo(getActivity(), layerId);
        // If tile info cannot be built, the row is removed and the activity finishes; onCreateView
        // then returns no view because layer is null.
        if (layer == null) {
            Toast.makeText(getActivity(), "Layer could not be created!", Toast.LENGTH_SHORT).show();
            layerStore.deleteLayer(layerId);
            getActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no matching row, no rename or delete items are added.
        if (layerInfo != null) {
            if (layerInfo.userDefined) {
                MenuItem miRename = menu.add(Menu.NONE, MI_ID_RENAME, Menu.NONE, R.string.rename);
                miRename.setIcon(R.drawable.jk_tb_edit);
                MenuItemCompat.setShowAsAction(miRename, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }

            if (canDeleteLayer(layerInfo)) {
                MenuItem miDelLayer = menu.add(Menu.NONE, MI_ID_DELETE_LAYER, Menu.NONE, R.string.delete_layer);
                miDelLayer.setIcon(R.drawable.jk_tb_delete);
                MenuItemCompat.setShowAsAction(miDelLayer, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layer == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.ns_manage_layers_detail, container, false);
        // cacheDir is only known from here on, so cache loading and deletion depend on the view
        // having been created.
        cacheDir = AppHelper.getTileCacheFile(getActivity(), layer);

        activeCheckBox = (CheckBox) v.findViewById(R.id.cb_layer_active);
        // The initial state is set before the listener is attached, so it does not call setHidden.
        activeCheckBox.setChecked(layerStore.isVisible(layerId));

        activeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (handleCheckChange) {
                    // The active map layer must stay checked; the flag mutes this listener while the box is reset.
                    if (!isChecked && layerId == activeLayerId) {
                        handleCheckChange = false;
                        activeCheckBox.setChecked(true);
                        handleCheckChange = true;
                        showInUseDialog();
                    } else {
                        // A checked box means visible, so hidden is the inverse of isChecked.
                        layerStore.setHidden(layerId, !isChecked);
                        FragmentActivity a = getActivity();
                        if (a instanceof ManageLayersListFragmentActivity) {
                            ((ManageLayersListFragmentActivity) a).refreshList();
                        }
                    }
                }
            }
        });

        TextView tvTileCacheType = (TextView) v.findViewById(R.id.tv_layer_type);
        tvTileCacheType.setText(layer.isOverlay() ? R.string.overlay : R.string.base_layer);

        nameView = (TextView) v.findViewById(R.id.tv_layer_name);
        nameView.setText(layer.getTitle(getContext()));

        TextView tvCacheDir = (TextView) v.findViewById(R.id.tv_path);
        tvCacheDir.setText(cacheDir != null ? cacheDir.getAbsolutePath() : getString(R.string.no_cache));
        tvCacheDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cacheDir != null) {
                    // show cache dir in the file browser
                    Intent i = new Intent(getActivity(), FileBrowseActivity.class);
                    i.putExtra("start.dir", cacheDir.getAbsolutePath());
                    startActivity(i);
                }
            }
        });

        tileCountView = (TextView) v.findViewById(R.id.tv_tilecount);
        dirSizeView = (TextView) v.findViewById(R.id.tv_dirsize);

        deleteButton = (Button) v.findViewById(R.id.bt_delete);
        // Disabled until showCacheStats finds at least one file.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertOptionsDialog fr = new AlertOptionsDialog();
                Bundle dlgArgs = new Bundle();
                dlgArgs.putString("title", getString(R.string.delete));
                dlgArgs.putString("bt.pos.txt", getString(R.string.delete));
                dlgArgs.putString("msg", getString(R.string.delete_cache_confirm));
                fr.setArguments(dlgArgs);
                // This request code sends the confirmation to the DLG_DEL_CACHE_FILES branch of
                // onPositiveClick.
                fr.setTargetFragment(LayerDetailFragment.this, DLG_DEL_CACHE_FILES);
                FragmentDialogs.showDialog(getActivity(), fr);
            }
        });

        // True reuses statistics under one minute old, avoiding a new walk on each view creation.
        loadCacheStats(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MI_ID_DELETE_LAYER:
                // The active map layer cannot be deleted; the in-use notice is shown instead of a
                // confirmation.
                if (layerId == activeLayerId) {
                    showInUseDialog();
                } else {
                    AlertOptionsDialog fr = new AlertOptionsDialog();
                    Bundle dlgArgs = new Bundle();
                    dlgArgs.putString("title", getString(R.string.delete_layer));
                    dlgArgs.putString("msg", getString(R.string.dlg_delete_confirm_msg));
                    dlgArgs.putString("bt.pos.txt", getString(R.string.delete));
                    fr.setArguments(dlgArgs);
                    fr.setTargetFragment(this, MI_ID_DELETE_LAYER);
                    FragmentDialogs.showDialog(getActivity(), fr);
                }
                return true;

            case MI_ID_RENAME:
                NameEntryDialog dlg = new NameEntryDialog();
                Bundle args = new Bundle();
                args.putString("title", getString(R.string.rename));
                args.putString("name.hint", getString(R.string.name));
                args.putString("name.sug", layer.getTitle(getContext()));
                // The id travels through the dialog so onActivityResult knows which layer to
                // rename.
                args.putLongArray("itemIds", new long[]{layerId});
                dlg.setArguments(args);
                dlg.setTargetFragment(this, MI_ID_RENAME);
                FragmentDialogs.showDialog(this, dlg);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * First removes bulk download records whose tcCachePath equals the cache directory's absolute
     * path, then deletes the directory as a long-running task. The notification intent reopens
     * this activity single-top with the layerId extra. taskRunner must exist, so this only works
     * between onResume and onPause.
     */
    private void startDeleteCacheTask() {
        BulkDownloadDatabase cacheRecorder = BulkDownloadDatabase.getInstance(getActivity());
        ArrayList<Long> ids = cacheRecorder.queryIds("tcCachePath" + "=?", new String[]{cacheDir.getAbsolutePath()});
        if (ids != null && ids.size() > 0) {
            cacheRecorder.deleteAll(ids);
        }

        DeleteDirTask deleteTask = new DeleteDirTask(getActivity(), deleteTaskKey(), cacheDir);

        Intent intent = new Intent(getActivity().getApplicationContext(), getActivity().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("layerId", layerId);
        PendingIntent ci = PendingIntent.getActivity(getActivity().getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        deleteTask.setContentIntent(ci);

        taskRunner.executeWithProgress(getActivity(), getFragmentManager(), deleteTask, false);
    }

    /**
     * For example, layer 42 gives "tsk.del.dir_42"; taskListener compares finished task names
     * against this key.
     */
    private String deleteTaskKey() {
        return "tsk.del.dir_" + Long.toString(layerId);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, which builds a new runner each time the fragment resumes.
        if (taskRunner != null) {
            taskRunner.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        taskRunner = new LongRunningTaskRunner(getActivity(), taskListener, null);
    }
}
