/*
 * Lets the user pick a storage directory to hold the app's cache. The directories are probed off
 * the main thread, and then either listed or, when only one is found, handed back at once.
 * onCreateView reads the options from the arguments and the currently configured root, then starts
 * an AsyncTask. The task's background step runs findRoots, and its main-thread step fills the list
 * through CacheRootAdapter. A click, or selectPending after a storage permission grant, passes the
 * chosen directory to notifyRootSelected, which calls the target fragment if one is set and
 * otherwise the activity. selectedPath and pendingItem are the state shared between these steps.
 */
package com.miberen.mapapp.dlg;

import com.miberen.mapapp.R;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.AppHelper;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Turns off lint's API-level check for the whole class, which covers StatFs.getAvailableBytes used
 * in availableBytes.
 */
@SuppressLint("NewApi")
public class CacheRootDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the target fragment or, when no target fragment is set, by the hosting
     * activity; notifyRootSelected looks for it in that order.
     */
    public interface OnRootSelectedListener {
        /**
         * Called, if a root was selected.
         *
         * @param root The selected root.
         */
        void onRootSelected(File root);
    }

    /**
     * Basic structure for a root dir.
     */
    private static class CacheRoot {
        private final File dir;
        private final String label;
        /**
         * Formatted for display when the root is created, so the list shows a snapshot and never
         * queries the volume again.
         */
        private final String freeSpace;
        private final boolean external;
        /**
         * True only for the root found under the primary external storage directory on API 19 and
         * above; onItemClick then asks for the storage permission before reporting it.
         */
        private final boolean needsPermission;
        /**
         * Set by createRoot when the path matches selectedPath; it drives the "active" note and
         * the allowSelectCurrent check.
         */
        private boolean isCurrent;
        /**
         * Set for the app-specific files directories returned by getExternalFilesDirs.
         */
        private boolean isDefault;

        private CacheRoot(File dir, String label, String freeSpace, boolean external, boolean needsPermission) {
            this.dir = dir;
            this.label = label;
            this.freeSpace = freeSpace;
            this.external = external;
            this.needsPermission = needsPermission;
        }
    }

    /**
     * The adapter.
     */
    private static class CacheRootAdapter extends ArrayAdapter<CacheRoot> {

        private LayoutInflater inflater;

        CacheRootAdapter(Context ctx, LayoutInflater inflater, ArrayList<CacheRoot> roots) {
            super(ctx, R.layout.dlg_listitem_cache_root, roots);
            this.inflater = inflater;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v;

            ViewHolder vh;
            // A fresh row inflates the layout and caches its four text views in a ViewHolder
            // stored as the view tag, so recycled rows skip the lookups.
            if (convertView == null) {
                v = inflater.inflate(R.layout.dlg_listitem_cache_root, parent, false);
                vh = new ViewHolder();
                vh.label = (TextView) v.findViewById(R.id.tv_label);
                vh.freeSpace = (TextView) v.findViewById(R.id.tv_free_space);
                vh.path = (TextView) v.findViewById(R.id.tv_path);
                vh.note = (TextView) v.findViewById(R.id.tv_note);

                v.setTag(vh);

            } else {
                v = convertView;
                vh = (ViewHolder) v.getTag();
                if (vh == null) {
                    vh = new ViewHolder();
                    v.setTag(vh);
                }
            }

            final CacheRoot current = getItem(position);

            vh.label.setText(current.label);
            vh.freeSpace.setText(current.freeSpace);
            vh.path.setText(current.dir.getAbsolutePath());
            if (current.isCurrent) {
                vh.note.setText(R.string.active);
                vh.note.setVisibility(View.VISIBLE);
            } else {
                // Hiding the note here matters for recycled rows, which may still show "active"
                // from another root.
                vh.note.setVisibility(View.GONE);
            }

            return v;
        }

        private static class ViewHolder {
            private TextView label;
            private TextView freeSpace;
            private TextView path;
            private TextView note;
        }
    }

    /**
     * Will return the available space on the given cache root directory.
     *
     * @param f The cache root.
     * @return The available space in bytes.
     */
    private long availableBytes(File f) {
        // Asks the file system that holds f for the bytes this app may still use; every caller has
        // already checked that f exists.
        return new StatFs(f.getAbsolutePath()).getAvailableBytes();
    }

    /**
     * A convenience method to create a new {@link CacheRoot} instance.
     *
     * @param f The dir.
     * @param external Flag to define is the dir is located on internal or external storage.
     * @return The CacheRoot instance.
     */
    private CacheRoot createRoot(File f, boolean external, boolean needsPermission) {
        String freeSpace = FileUtils.formatSize(availableBytes(f));
        // Only the external flag decides the label; the path itself is shown separately in the
        // row.
        String label = getString(external ? R.string.external : R.string.internal);
        CacheRoot result = new CacheRoot(f, label, freeSpace, external, needsPermission);
        // Matching is by absolute path string, so selectedPath must be set first, as onCreateView
        // does before the task starts; a null selectedPath marks no root as current.
        if (selectedPath != null && selectedPath.equals(f.getAbsolutePath())) {
            result.isCurrent = true;
        }
        return result;
    }

    /**
     * Will notify the calling activity or fragment.
     *
     * @param root The selected path.
     */
    private void notifyRootSelected(CacheRoot root) {
        // A set target fragment takes precedence; if it does not implement the listener, nothing
        // is reported. The dialog is dismissed here only in the activity branch.
        Fragment f = getTargetFragment();
        if (f != null) {
            if (f instanceof OnRootSelectedListener) {
                ((OnRootSelectedListener) f).onRootSelected(root.dir);
            }

        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof OnRootSelectedListener) {
                ((OnRootSelectedListener) activity).onRootSelected(root.dir);
                dismiss();
            }
        }
    }

    /**
     * Find available cache root(s).
     *
     * @return The list of found cache roots.
     */
    private ArrayList<CacheRoot> findRoots() {
        // Collects candidates in this order: the app folder on primary storage, the app folder at
        // the root of each secondary volume, then each app-specific files directory itself.
        final String pkgName = getActivity().getPackageName();

        ArrayList<CacheRoot> result = new ArrayList<>();
        final File externalRoot = Environment.getExternalStorageDirectory();
        // On primary storage, only an existing, writable appDirName folder at its top counts; it
        // gets the internal label and needs the permission from API 19 on.
        if (externalRoot.exists() && FileUtils.isWritable(externalRoot)) {
            final boolean api19 = android.os.Build.VERSION.SDK_INT >= 19;
            final File extCacheRoot = new File(externalRoot, appDirName);
            if (extCacheRoot.exists() && FileUtils.isWritable(extCacheRoot)) {
                result.add(createRoot(extCacheRoot, false, api19));
            }
        }

        // Index 0 is the primary volume's app-specific directory, and later entries belong to
        // secondary volumes; an entry can be null for a volume that is not available.
        final File[] rootCandidates = ContextCompat.getExternalFilesDirs(getActivity(), null);
        if (rootCandidates == null) {
            // A null array makes the whole result null, dropping any primary root found above, and
            // showRoots then shows the error toast.
            result = null;

        } else {
            final int len = rootCandidates.length;

            // secondary volumes: look for the app dir at the root of each volume
            for (int i = 1; i < len; i++) {
                File f = rootCandidates[i];
                if (f != null && f.exists()) {
                    final String rootCandidatePath = f.getAbsolutePath();
                    // Example: for "/storage/SD/Android/data/<pkg>/files", the prefix before the
                    // package name gives the directory "/storage/SD/Android/data", its two parents
                    // lead to "/storage/SD", and appDirName is looked for there.
                    int idx = rootCandidatePath.indexOf(pkgName);
                    if (idx != -1) {
                        final String cachePath = rootCandidatePath.substring(0, idx);
                        File cacheDir = new File(cachePath);
                        if (cacheDir.exists()) {
                            final File ext = cacheDir.getParentFile().getParentFile();
                            if (ext.exists() && FileUtils.isWritable(ext)) {
                                final File extCacheRoot = new File(ext, appDirName);
                                if (extCacheRoot.exists() && FileUtils.isWritable(extCacheRoot)) {
                                    // The loop starts at 1, so i != 0 holds for every entry here
                                    // and these roots always get the external label; none of them
                                    // needs the permission.
                                    result.add(createRoot(extCacheRoot, i != 0, false));
                                }
                            }
                        }
                    }
                }
            }

            // Every existing, writable app-specific directory is offered as well, including index
            // 0, which gets the internal label.
            for (int i = 0; i < len; i++) {
                File f = rootCandidates[i];
                if (f != null && f.exists()) {
                    if (FileUtils.isWritable(f)) {
                        final CacheRoot cr = createRoot(f, i != 0, false);
                        cr.isDefault = true;
                        result.add(cr);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Folder name looked for at each volume root; the "non.appdirname" argument replaces it in
     * onCreateView.
     */
    private String appDirName = "miberen";
    private String selectedPath;
    private Bundle args;
    private CacheRootAdapter adapter;
    /**
     * When false, a search that finds exactly one root reports it straight away without showing
     * the list.
     */
    private boolean showOnOneChoice = false;
    private boolean allowSelectCurrent = true;
    /**
     * Root waiting for the storage permission; selectPending reports it once the host learns the
     * permission was granted.
     */
    private CacheRoot pendingItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getArguments();
        // Without a "cancel" argument, the dialog cannot be cancelled by the back key or an
        // outside touch.
        if (args != null && args.containsKey("cancel")) {
            setCancelable(args.getBoolean("cancel"));
        } else {
            setCancelable(false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        d.setTitle(R.string.select_cache_root);
        return d;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (args != null) {
            if (args.containsKey("non.appdirname")) {
                appDirName = args.getString("non.appdirname");
            }
            if (args.containsKey("show_on_1_choice")) {
                showOnOneChoice = args.getBoolean("show_on_1_choice", false);
            }
            if (args.containsKey("allow_select_current")) {
                allowSelectCurrent = args.getBoolean("allow_select_current", true);
            }
        }
        // Read before the task starts, because createRoot, running in the background, compares
        // every candidate with it.
        selectedPath = AppHelper.getCacheRootDir(getContext()).getAbsolutePath();

        final View root = inflater.inflate(R.layout.dlg_list_cache_root, container, false);
        final ProgressBar pb = (ProgressBar) root.findViewById(R.id.progress_bar);
        final ListView lv = (ListView) root.findViewById(android.R.id.list);

        // doInBackground runs findRoots off the main thread because it touches storage, while
        // onPostExecute runs showRoots on the main thread where views may be changed.
        new AsyncTask<Void, Void, ArrayList<CacheRoot>>() {
            @Override
            protected ArrayList<CacheRoot> doInBackground(Void... params) {
                return loadRoots(params);
            }

            protected ArrayList<CacheRoot> loadRoots(Void... params) {
                return findRoots();
            }

            @Override
            protected void onPostExecute(ArrayList<CacheRoot> roots) {
                showRoots(roots);
            }

            protected void showRoots(ArrayList<CacheRoot> roots) {
                // A dialog closed before the probing ended has no activity left to show them in.
                if (!isAdded()) {
                    return;
                }
                // Null means getExternalFilesDirs returned nothing, and empty means no candidate
                // passed the checks; both show the error toast and leave the list empty.
                if (roots == null || roots.isEmpty()) {
                    Toast.makeText(CacheRootDialogFragment.this.getContext(), R.string.error_occurred, Toast.LENGTH_SHORT).show();

                } else if (showOnOneChoice || roots.size() > 1) {
                    adapter = new CacheRootAdapter(getActivity(), inflater, roots);
                    lv.setAdapter(adapter);
                    pb.setVisibility(View.GONE);

                } else {
                    // With showOnOneChoice false and exactly one root, that root is reported
                    // without the user picking it.
                    notifyRootSelected(roots.get(0));
                }
            }
        }.execute();

        // Set up at once, before the task supplies the adapter, so rows respond to clicks as soon
        // as they appear.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener(this);
        return root;
    }

    /**
     * Call this method to execute the selection of the pending item.
     * If the user granted for access to the storage, this method can be used to proceed.
     */
    public void selectPending() {
        // Does nothing if no click was deferred; pendingItem is not cleared, so each call reports
        // the same root again.
        if (pendingItem != null) {
            notifyRootSelected(pendingItem);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final CacheRoot item = adapter.getItem(position);
        // With allowSelectCurrent false, tapping the active root only shows a toast and reports
        // nothing.
        if (!allowSelectCurrent && item.isCurrent) {
            Toast.makeText(getContext(), "This location is currently set", Toast.LENGTH_SHORT).show();

        } else {
            if (item.needsPermission) {
                // Request code 17; a true result reports the root immediately, and a false result
                // defers it to selectPending.
                if (AppHelper.requestStoragePermission(getActivity(), getChildFragmentManager(), 17)) {
                    notifyRootSelected(item);
                } else {
                    // user needs to grant permission to access the storage!
                    // once the user has granted for this, return to this method by calling selectPending().
                    pendingItem = item;
                }
            } else {
                notifyRootSelected(item);
            }
        }
    }
}
