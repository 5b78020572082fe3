/*
 * Lets the user browse a folder tree supplied by a host and choose one folder id. The host, taken
 * from the activity or else the target fragment, answers listFolders for each folder shown. It
 * then receives selectFolder with the id that is open when Select is pressed. showFolder reloads
 * the list for an id, openItem steps into a tapped folder, and updatePath keeps the path line and
 * back button in step. folderId is the state they share, with -1 for the top level.
 */
package com.miberen.mapapp.dlg;

import com.miberen.mapapp.R;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.model.Item;

import java.util.ArrayList;

public class FolderSelectDialogFragment extends DialogFragment {

    /**
     * Host contract; the dialog asks for parentId -1 at the top level and for an item's key after
     * it is opened.
     */
    public interface FolderCallbacks {
        /**
         * Returns the folders under parentId. Only items with isFolder set can be opened.
         */
        ArrayList<? extends Item> listFolders(long parentId);
        void selectFolder(long parentId);
    }

    private static class FolderAdapter extends ArrayAdapter {

        final private LayoutInflater inflater;
        final private int layoutId;

        private FolderAdapter(Context context, LayoutInflater inflater, int layoutId, ArrayList<? extends Item> items) {
            // The resource id given to the superclass goes unused because getView inflates
            // layoutId itself.
            super(context, -1, items);
            this.inflater = inflater;
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            View view;

            if (convertView == null) {
                vh = new ViewHolder();
                view = inflater.inflate(layoutId, parent, false);

                vh.icon = (ImageView) view.findViewById(R.id.icon);
                vh.name = (TextView) view.findViewById(R.id.name);
                view.setTag(vh);

            } else {
                view = convertView;
                vh = (ViewHolder) view.getTag();
                if (vh == null) {
                    vh = new ViewHolder();
                    view.setTag(vh);
                }
            }

            final Item i = (Item) getItem(position);
            vh.name.setText(i.name);
            // Items with isFolder set get the folder icon and enabled text; the others are shown
            // greyed out and openItem ignores them.
            if (i.isFolder) {
                vh.icon.setImageResource(R.drawable.jk_bt_folder_closed);
                vh.icon.setVisibility(View.VISIBLE);
                vh.name.setEnabled(true);

            } else {
                vh.icon.setVisibility(View.GONE);
                vh.name.setEnabled(false);
            }

            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }

    private long folderId = -1;
    private ListView list;
    private FolderAdapter adapter;
    private LayoutInflater inflater;
    private FolderCallbacks callbacks;
    private ImageView backButton;
    private TextView titleView;
    private TextView pathView;
    private String basePathName;
    private View folderIcon;
    private View emptyView;

    /**
     * The activity is checked before the target fragment; the result is null if neither implements
     * FolderCallbacks, and the host must provide one before the dialog lists folders.
     */
    private FolderCallbacks getCallbacks() {
        FragmentActivity a = getActivity();
        FolderCallbacks cb = null;

        if (a instanceof FolderCallbacks) {
            cb = (FolderCallbacks) a;

        } else {
            Fragment f = getTargetFragment();
            if (f instanceof FolderCallbacks) {
                cb = (FolderCallbacks) f;
            }
        }
        return cb;
    }

    /**
     * Builds a new adapter on every call rather than changing the old one; the folder icon is
     * hidden only at the top level, and emptyView appears when the host returns no items.
     */
    private void showFolder(long fid) {
        this.folderId = fid;
        folderIcon.setVisibility(fid == -1 ? View.GONE : View.VISIBLE);
        ArrayList<? extends Item> items = callbacks.listFolders(folderId);
        adapter = new FolderAdapter(getActivity(), inflater, R.layout.ns_listitem_folder, items);
        list.setAdapter(adapter);
        emptyView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Taps on items without isFolder do nothing.
     */
    private void openItem(Item i) {
        if (i.isFolder) {
            titleView.setText(i.name);
            // The path holds only the base name and the last opened folder. For example, with base
            // "Maps", opening "A" and then "B" shows "Maps / B".
            updatePath(i.name);
            showFolder(i.key);
        }
    }

    /**
     * A null name stands for the top level: only the base name is shown and the back button is
     * hidden.
     */
    private void updatePath(String name) {
        StringBuilder sb = new StringBuilder();
        if (basePathName != null) {
            sb.append(basePathName);
        }

        if (name != null) {
            sb.append(" / ");
            sb.append(name);
        }

        pathView.setText(sb.toString());
        backButton.setVisibility(name != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the dark dialog theme below Honeycomb and the light one above; STYLE_NO_TITLE is
        // used because the layout brings its own tv_title.
        int themeId = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
                ? R.style.Theme_AppCompat_Dialog
                : R.style.Theme_AppCompat_Light_Dialog;
        setStyle(STYLE_NO_TITLE, themeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // Arguments must be set, since b is used below without a null check.
        Bundle b = getArguments();
        this.callbacks = getCallbacks();
        View v = inflater.inflate(R.layout.ns_folder_select_list, container, false);

        Button bt = (Button) v.findViewById(R.id.bt_select);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports whichever folder is open at that moment, which is -1 at the top level.
                callbacks.selectFolder(folderId);
                dismiss();
            }
        });

        bt = (Button) v.findViewById(R.id.bt_cancel);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (b.containsKey("folderId")) {
            folderId = b.getLong("folderId");
        }

        if (b.containsKey("base_path_name")) {
            basePathName = b.getString("base_path_name");
        }

        backButton = (ImageView) v.findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns straight to the top level, not to the parent folder.
                showFolder(-1);
                updatePath(null);
            }
        });

        folderIcon = v.findViewById(R.id.icon);
        folderIcon.setVisibility(folderId == -1 ? View.GONE : View.VISIBLE);

        // list and emptyView, like folderIcon above, must be bound before showFolder, which writes
        // to all three.
        list = (ListView) v.findViewById(android.R.id.list);
        emptyView = v.findViewById(R.id.empty);
        showFolder(folderId);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter field at click time, so the position refers to the folder
                // shown now.
                Item i = (Item) adapter.getItem(position);
                openItem(i);
            }
        });

        titleView = (TextView) v.findViewById(R.id.tv_title);
        pathView = (TextView) v.findViewById(R.id.tv_path);
        if (b.containsKey("title")) {
            titleView.setText(b.getString("title"));
        }
        // Needs pathView and backButton, both bound above; the path starts at the top-level form
        // even when a folderId argument was given.
        updatePath(null);
        return v;
    }
}
