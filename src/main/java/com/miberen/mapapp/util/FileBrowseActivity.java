/*
 * A list screen that lets the user walk the directory tree and pick a file or folder, which is
 * handed back to the caller through setResult with the file Uri as intent data. onCreate reads the
 * intent action and extras to choose file or folder mode, the extension filter, pick attributes,
 * title and hint, then opens the saved or starting directory. navigateTo is the hub: a directory
 * repopulates the list through populateList, filtered by isFileVisible, sorted and headed by a
 * ".." entry, while a file opens a confirmation dialog whose positive button calls returnFile. In
 * folder mode folders are picked through a long-press context menu instead. currentDir is the
 * shared state, kept across recreation via onSaveInstanceState.
 */
package com.miberen.mapapp.util;

import com.miberen.mapapp.R;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.StringFormatter;
import de.miberen.tilemapview.TilemapViewResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Simple file browser.
 */
public class FileBrowseActivity extends ListActivity {

    /**
     * Filter entries are compared verbatim with a dot plus the lowercased extension, so they must
     * be lowercase and start with a dot, such as ".gpx"; an empty list shows every file.
     */
    private ArrayList<String> extensionFilter;
    /**
     * The same list object is given to the adapter, so a list position is also an index into this
     * list, which onListItemClick relies on.
     */
    private ArrayList<FileEntry> entries;
    private TextView pathText;
    /**
     * Starts at the root and changes only when navigateTo is given a directory.
     */
    private File currentDir;
    /**
     * Bit flags from the intent; the value 2 requires a folder chosen from the context menu to be
     * writable.
     */
    private int pickAttributes;
    /**
     * True hides all files, so only folders can be browsed and chosen.
     */
    private boolean selectFolderMode;

    /**
     * Constructor
     */
    public FileBrowseActivity() {
        extensionFilter = new ArrayList<String>();
        entries = new ArrayList<FileEntry>();
        currentDir = new File("/");
        pickAttributes = 0;
    }

    /**
     * Walks up the parents until one exists; for example, if /sdcard/maps/old and /sdcard/maps are
     * both missing but /sdcard exists, /sdcard is returned. If no ancestor exists, start itself
     * comes back unchanged.
     */
    private File findExistingAncestor(File start) {
        File parent = start;
        while ((parent = parent.getParentFile()) != null) {
            if (parent.exists()) {
                return parent;
            }
        }
        return start;
    }

    /**
     * At the root there is no parent, so the call does nothing.
     */
    private void goUp() {
        File parentDir = currentDir.getParent() != null ? currentDir.getParentFile() : null;
        if (parentDir != null) {
            navigateTo(parentDir);
        }
    }

    /**
     * Rebuilds the entries for the given directory listing. listFiles returns null when a
     * directory cannot be read, which leaves only the ".." entry.
     */
    private void populateList(File[] files) {
        entries.clear();
        Resources res = getResources();
        if (files != null) {
            for (final File f : files) {
                if (isFileVisible(f)) {
                    String fName = f.getName();
                    // The first matching rule picks the icon: directory, then the image, web text,
                    // package and audio extension arrays, then .gpx, then .kml, otherwise a
                    // generic document icon.
                    Drawable iconDrawable = f.isDirectory() ? getResources().getDrawable(TilemapViewResources.DrawableIds.ic_fb_folder) :
                            matchesAnyExtension(fName, res.getStringArray(TilemapViewResources.XmlIds.extImage)) ?
                                    res.getDrawable(TilemapViewResources.DrawableIds.ic_fb_image) :
                                    matchesAnyExtension(fName, res.getStringArray(TilemapViewResources.XmlIds.extWebText)) ?
                                            res.getDrawable(TilemapViewResources.DrawableIds.ic_fb_web) :
                                            matchesAnyExtension(fName, res.getStringArray(TilemapViewResources.XmlIds.extPackage)) ?
                                                    res.getDrawable(TilemapViewResources.DrawableIds.ic_fb_packed) :
                                                    matchesAnyExtension(fName, res.getStringArray(TilemapViewResources.XmlIds.extAudio)) ?
                                                            res.getDrawable(TilemapViewResources.DrawableIds.ic_fb_audio) :
                                                            fName.endsWith(".gpx") ? res.getDrawable(TilemapViewResources.DrawableIds.ic_fb_gpx) :
                                                                    fName.endsWith(".kml") ? res.getDrawable(TilemapViewResources.DrawableIds.ic_fb_kml) :
                                                                            res.getDrawable(TilemapViewResources.DrawableIds.ic_fb_document);
                    entries.add(new FileEntry(f, iconDrawable));
                }
            }
        }

        // Sorting happens before ".." is inserted, so that entry always stays at position 0.
        Collections.sort(entries);

        // if there is further to navigate up, add this a list item.
        if (currentDir.getParent() != null) {
            entries.add(0, new FileEntry("..", res.getDrawable(TilemapViewResources.DrawableIds.ic_arrow_upward_black_24dp)));
        }

        // A fresh adapter is set on each navigation rather than notifying the old one.
        setListAdapter(new FileListAdapter(this, entries));
    }

    /**
     * The match is a case-sensitive suffix test and stops at the first hit.
     */
    private boolean matchesAnyExtension(String fileName, String[] exts) {
        boolean result = false;
        for (String ext : exts) {
            if (fileName.endsWith(ext)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @param file The selected file or folder.
     */
    private void returnFile(final File file) {
        // The launching intent is reused, so the caller gets its own extras back along with the
        // file Uri.
        Intent retIntent = getIntent();
        retIntent.setData(Uri.fromFile(file));
        setResult(RESULT_OK, retIntent);
        finish();
    }

    /**
     * Shows the content of the given directory, or asks to confirm the given file.
     *
     * @param selectedFile the directory or file.
     */
    private void navigateTo(File selectedFile) {
        // The path label is updated for files too, so it shows the chosen file while the dialog is
        // open.
        pathText.setText(selectedFile.getAbsolutePath());
        if (selectedFile.isDirectory()) {
            currentDir = selectedFile;
            populateList(currentDir.listFiles());
        } else {
            showConfirmDialog(selectedFile);
        }
    }

    /**
     * The title, button text and message depend on the mode: folder mode shows the absolute path,
     * file mode only the name. Cancel does nothing and leaves the browser open.
     */
    private void showConfirmDialog(final File fileOrFolder) {
        final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // return the file to the caller.
                returnFile(fileOrFolder);
            }
        };

        final DialogInterface.OnClickListener nothingListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setTitle(selectFolderMode ? TilemapViewResources.StringIds.select : TilemapViewResources.StringIds.open);
        confirmDialog.setIcon(TilemapViewResources.DrawableIds.ic_folder_open_black_24dp);
        String msgStr = selectFolderMode ? StringFormatter.getFormattedString(this, TilemapViewResources.StringIds.quest_select_0, fileOrFolder.getAbsolutePath()) :
                StringFormatter.getFormattedString(this, TilemapViewResources.StringIds.quest_open_file_0, fileOrFolder.getName());
        confirmDialog.setMessage(msgStr);
        confirmDialog.setPositiveButton(selectFolderMode ? TilemapViewResources.StringIds.select : TilemapViewResources.StringIds.open, confirmListener);
        confirmDialog.setNegativeButton(android.R.string.cancel, nothingListener);
        confirmDialog.create().show();
    }

    /**
     * Is the file (or folder) visible according to the view attributes?
     *
     * @param f File or folder.
     * @return true if visible, false otherwise.
     */
    private boolean isFileVisible(File f) {
        // no hidden files
        if (f != null && f.getName().startsWith(".")) {
            return false;
        }

        // Order matters: hidden names are rejected first, directories are always shown, files are
        // dropped in folder mode, and only then is the extension filter applied.
        if (f.isDirectory()) {
            return true;
        } else if (this.selectFolderMode) {
            return false;
        }

        // bail if no extensions set for a file
        if (this.extensionFilter == null || this.extensionFilter.size() == 0) {
            return true;
        }

        // The extension is lowercased and given a leading dot before an exact comparison, so
        // "Track.GPX" matches a filter entry ".gpx" when the helper yields the extension without
        // its dot.
        String ext = FileUtils.getFileExtension(f);
        if (ext != null) {
            String extStr = "." + ext.toLowerCase();
            for (String s : extensionFilter) {
                if (extStr.equals(s)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item id 1 is the only one added, in onCreateContextMenu, and only in folder mode.
            case 1:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info == null) {
                    return true;
                }
                // The ".." entry has no file, so a long press on it selects nothing.
                Object itemAtPosition = getListView().getItemAtPosition(info.position);
                if (itemAtPosition != null && itemAtPosition instanceof FileEntry) {
                    FileEntry fe = (FileEntry) itemAtPosition;
                    File selFolder = fe.file;
                    if (selFolder != null) {
                        // in folder select mode, check for writable if the option is set.
                        if ((pickAttributes & 2) == 2 && !selFolder.canWrite()) {
                            Toast.makeText(this, TilemapViewResources.StringIds.selected_folder_not_writable, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        showConfirmDialog(selFolder);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(TilemapViewResources.LayoutIds.filebrowser);

        pathText = (TextView) findViewById(TilemapViewResources.ViewIds.tv_path);

        Intent intent = getIntent();
        String action = intent.getAction();

        // Only the action suffix is checked; with no action or another one, selectFolderMode keeps
        // its default of false.
        if (action != null && action.endsWith("PICK_FILE")) {
            selectFolderMode = false;
        } else if (action != null && action.endsWith("PICK_FOLDER")) {
            selectFolderMode = true;
        }

        // --- evaluate the extension filter ---
        if (!selectFolderMode) {
            // we are only using file (filter) extensions if we search for files.
            String extFilterString = intent.getStringExtra("de.miberen.tilemapview.util.FILEEXT");
            // A comma-separated string is split without trimming, and the array extra is read only
            // when this string yields no entries.
            if (extFilterString != null) {
                extensionFilter = new ArrayList<String>();
                String[] extArr = extFilterString.split(",");
                for (int i = 0; i < extArr.length; i++) {
                    extensionFilter.add(extArr[i]);
                }
            }

            if (extensionFilter == null || extensionFilter.size() == 0) {
                String[] extArr = intent.getStringArrayExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY");
                if (extArr != null) {
                    extensionFilter = new ArrayList<String>();
                    for (int i = 0; i < extArr.length; i++) {
                        extensionFilter.add(extArr[i]);
                    }
                }
            }
        }

        // --- evaluate the pick attributes ---
        if (intent.hasExtra("com.miberen.filebrowser.FILE_PICK_ATTR")) {
            pickAttributes = intent.getIntExtra("com.miberen.filebrowser.FILE_PICK_ATTR", 0);
        }

        // --- set the title text ---
        if (intent.hasExtra("com.miberen.filebrowser.TITLETEXT")) {
            String titleText = intent.getStringExtra("com.miberen.filebrowser.TITLETEXT");
            if (titleText != null && titleText.trim().length() > 0) {
                this.setTitle(titleText);
            }
        }

        // --- set the hint text ---
        String hintText = intent.getStringExtra("de.miberen.tilemapview.util.HINTTEXT");
        if (hintText != null && hintText.trim().length() > 0) {
            TextView hintTV = (TextView) findViewById(TilemapViewResources.ViewIds.tv_hint);
            hintTV.setText(hintText);
            hintTV.setVisibility(View.VISIBLE);
        }

        // After recreation the saved directory is reopened; if it no longer exists, navigateTo is
        // not called and the list is left unpopulated.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("current_directory");
            if (path != null) {
                File f = new File(path);
                if (f.exists()) {
                    navigateTo(f);
                }
            }
        } else {
            // External storage is the default start; a start.dir extra overrides it, falling back
            // to its nearest existing ancestor when missing.
            File startDir = Environment.getExternalStorageDirectory();
            if (intent.hasExtra("start.dir")) {
                startDir = new File(intent.getStringExtra("start.dir"));
                if (!startDir.exists()) {
                    startDir = findExistingAncestor(startDir);
                }
            }

            this.navigateTo(startDir);
        }

        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Registering the list lets a long press open the folder selection menu.
        registerForContextMenu(lv);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (selectFolderMode) {
            menu.add(Menu.NONE, 1, 0, selectFolderMode ? TilemapViewResources.StringIds.select : TilemapViewResources.StringIds.open);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // ".." goes to the parent; any other row is resolved by name against currentDir.
        if ("..".equals(entries.get(position).name)) {
            goUp();
        } else {
            File file = new File(currentDir, entries.get(position).name);
            if (file != null) {
                navigateTo(file);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored by onCreate when the activity is recreated.
        outState.putString("current_directory", currentDir.getAbsolutePath());
    }

    /**
     * A file/folder entry.
     */
    private static class FileEntry implements Comparable {

        final File file;
        final String name;
        final Drawable icon;

        FileEntry(File file, Drawable iconDrawable) {
            this.file = file;
            this.name = file.getName();
            this.icon = iconDrawable;
        }

        FileEntry(String name, Drawable iconDrawable) {
            this.file = null;
            this.name = name;
            this.icon = iconDrawable;
        }

        /**
         * A leading space, which sorts before letters and digits, puts directories ahead of files:
         * a folder "Maps" gets " maps" and sorts before the file "a.gpx".
         */
        private String sortKey(File f) {
            return f.isDirectory() ? " " + f.getName().toLowerCase() : f.getName().toLowerCase();
        }

        /**
         * When either side lacks a file the names are compared ignoring case; otherwise the
         * directory-first sort keys decide.
         */
        public int compareWith(FileEntry anotherFileEntry) {
            return file == null || anotherFileEntry.file == null ? name.compareToIgnoreCase((anotherFileEntry).name) :
                    sortKey(file).compareTo(sortKey(anotherFileEntry.file));
        }

        @Override
        public int compareTo(Object obj) {
            return compareWith((FileEntry) obj);
        }
    }


    /**
     * Caches the row's label and icon views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView label;
        private ImageView icon;
    }

    private static class FileListAdapter extends BaseAdapter {
        private final ArrayList<FileEntry> items;
        private final LayoutInflater inflater;

        FileListAdapter(Context context, ArrayList<FileEntry> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                // Rows are inflated without a parent and recycled through convertView when the
                // list supplies one.
                convertView = inflater.inflate(TilemapViewResources.LayoutIds.listitem_file, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(TilemapViewResources.ViewIds.iv_icon);
                holder.label = (TextView) convertView.findViewById(TilemapViewResources.ViewIds.tv_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                }
            }

            holder.label.setText(items.get(position).name);
            holder.icon.setImageDrawable(items.get(position).icon);
            return convertView;
        }
    }
}
