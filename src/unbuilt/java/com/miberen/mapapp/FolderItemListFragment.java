/*
 * Abstract base for grid fragments that list items in folders, showing either the root listing
 * (folder id -1) or one open folder, tracked by currentFolderId. Subclasses supply data access
 * through the abstract methods. showFolder, closeFolder, reloadChildren and onResume all call
 * queryItems with a parentId filter, and load callbacks re-check grid rows for entries held in the
 * two selection lists. Those lists are filled by grid clicks, read by the action mode to enable
 * delete, rename and edit, and saved as id arrays in the instance state. The sort order persists
 * in activity preferences, and the last known location is shown with a reverse-geocoded name
 * fetched through Volley.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.FolderSelectDialogFragment;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.search.NominatimUtils;
import com.miberen.mapapp.ui.ProgressFragment;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.LocationUtil;
import com.miberen.mapapp.util.MatchingList;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Base for grid list fragments whose items are organized in folders.
 */
abstract class FolderItemListFragment<T extends Item> extends AbstractGridFragment implements ResultListener {

    /**
     * Passed to queryItems; showFolder and onResume use it to re-check selected rows once the
     * subclass has loaded the listing.
     */
    interface LoadCallback {
        void onComplete();
    }

    /**
     * Activity-private preferences, read in onCreate and written in onPause to keep sortOrder
     * under "wp_sort_order".
     */
    private SharedPreferences preferences;

    /**
     * -1 means the root listing. The same value is sent as the parentId query argument, so root
     * entries are those whose parentId is -1.
     */
    protected long currentFolderId = -1;
    /**
     * 0 sorts by id, 1 by name and 2 by the "length" attribute, as applied in sortAdapter; order 2
     * also needs a known location (see onCreate and onPrepareOptionsMenu).
     */
    int sortOrder = 0;

    /**
     * Read once in onCreate; null means no known location, which disables sort order 2 and makes
     * updateLocation do nothing.
     */
    Location lastLocation;
    private CoordFormatter addressResolver;

    /**
     * rootView and flist are found in onCreateView; folderHeaderContainer, fBorder and
     * folderHeaderText are found lazily in showFolder.
     */
    View rootView, folderHeaderContainer, flist, fBorder;
    private View locationContainer;
    TextView folderHeaderText;
    private TextView locationLabel, locationText;

    /**
     * Two entries count as the same when their key fields compare equal with ==; both selection
     * lists use this for membership when adding and removing.
     */
    private MatchingList.Matcher<T> idComparator = new MatchingList.Matcher<T>() {
        @Override
        public boolean matches(T element1, T element2) {
            return element1.key == element2.key;
        }
    };

    /**
     * Checking a folder also adds its listed children to selectedItems, so a folder's children can
     * be selected without their rows being checked. Both lists are cleared when the action mode
     * ends.
     */
    MatchingList<T> selectedFolders = new MatchingList<T>(idComparator);
    MatchingList<T> selectedItems = new MatchingList<T>(idComparator);

    /**
     * Replaced with a new queue on every lookupLocationName call.
     */
    private RequestQueue mVolleyRequestQueue;

    /**
     * Wraps the single id in a list so removal shares removeItemsByIds.
     */
    private void removeItemsById(ArrayList<T> col, Long id) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(id);
        removeItemsByIds(col, ids);
    }

    /**
     * Removes every element of col whose key is in ids. Matches are collected first and removed in
     * a second pass, so the index loop never runs over a list that is shrinking. Null or empty ids
     * leave col unchanged.
     */
    private void removeItemsByIds(ArrayList<T> col, ArrayList<Long> ids) {
        if (ids == null || ids.size() == 0)
            return;

        ArrayList<T> found = new ArrayList<T>();
        for (int i = 0, len = col.size(); i < len; i++) {
            T elem = col.get(i);
            if (ids.contains(elem.key))
                found.add(elem);
        }

        for (T elem : found)
            col.remove(elem);
    }

    /**
     * Every subclass uses the grid_items layout; autoLoad is turned off because loading here is
     * driven by onResume, showFolder and closeFolder.
     */
    FolderItemListFragment(int emptyResId) {
        super(AppResources.Layouts.grid_items, emptyResId);
        autoLoad = false;
    }

    /**
     * Needs lastLocation to be non-null, which updateLocation checks. Sends a GET
     * reverse-geocoding request and shows the reply's "display_name"; the location row becomes
     * visible only once a response arrives.
     */
    private void lookupLocationName() {
        NominatimUtils nu = new NominatimUtils();
        String url = nu.getReverseUrl(lastLocation.getLatitude(), lastLocation.getLongitude());
        JsonObjectRequest r = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String lookedupLocationName = null;

                // getString throws when the key is absent; the exception is logged and the blank
                // check below falls back to the coordinates formatted by addressResolver.
                try {
                    lookedupLocationName = response.getString("display_name");
                } catch (Exception e) {
                    AppLog.logException(e);
                }

                if (lookedupLocationName == null || lookedupLocationName.trim().length() == 0) {
                    lookedupLocationName = addressResolver.formatCoords(getActivity(),
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude());
                }

                locationText.setText(lookedupLocationName);

                locationContainer.setVisibility(View.VISIBLE);
            }
        }, null);

        mVolleyRequestQueue = Volley.newRequestQueue(getActivity());
        mVolleyRequestQueue.add(r);
    }

    /**
     * Maps each selected folder and item to its grid position and checks those rows, skipping
     * entries positionOf reports as -1. Example: with folder A and its two children selected, at
     * root only A's row is checked, and inside A only the two children are. The action mode is
     * refreshed only when at least one row was checked.
     */
    private void checkSelectedItems() {
        ArrayList<Integer> positions = new ArrayList<Integer>();

        if (selectedFolders != null && selectedFolders.size() > 0) {
            Iterator<T> iter = selectedFolders.iterator();
            while (iter.hasNext()) {
                T item = iter.next();
                int pos = positionOf(item);
                if (pos != -1)
                    positions.add(pos);
            }
        }

        if (selectedItems != null && selectedItems.size() > 0) {
            Iterator<T> iter = selectedItems.iterator();
            while (iter.hasNext()) {
                T item = iter.next();
                int pos = positionOf(item);
                if (pos != -1)
                    positions.add(pos);
            }
        }

        Iterator<Integer> iter = positions.iterator();
        while (iter.hasNext()) {
            int pos = iter.next();
            gridView.setItemChecked(pos, true);
        }

        if (positions.size() > 0)
            updateActionMode();
    }

    /**
     * Callers pass a callback only where checkSelectedItems must run after loading; reloadChildren
     * and closeFolder pass null.
     */
    abstract void queryItems(String where, String[] args, LoadCallback callback);

    /**
     * Must return -1 for an item absent from the grid, since checkSelectedItems skips that value.
     */
    abstract int positionOf(T item);

    abstract T itemAt(int position);

    /**
     * Rebuilds the selection lists from saved ids, and in onResume fetches the open folder, where
     * exactly one result is required.
     */
    abstract ArrayList<T> loadItemsByIds(long[] items);

    /**
     * Count text used in delete prompts and, with spaces replaced, in export names.
     */
    abstract String formatCount(int count);

    /**
     * May return null; childIdsOf handles that, while onItemClick adds the result directly.
     */
    abstract ArrayList<T> listFolders(long folderId);

    abstract void editItem(T item);

    /**
     * The label reads the last-known-location text with the accuracy formatted by formatAltitude,
     * plus a colon; the name lookup then fills the value asynchronously.
     */
    void updateLocation() {
        if (lastLocation != null) {
            String s = StringFormatter.getFormattedString(
                    getActivity().getApplicationContext(),
                    AppResources.Strings.last_known_location_0,
                    new Object[]{UnitFormatter.formatAltitude(lastLocation.getAccuracy(), null)});
            locationLabel.setText(s + ":");
            lookupLocationName();
        }
    }

    /**
     * The picker starts at folderId -1 and reports back to this fragment with request code 302.
     */
    void showFolderPicker(ArrayList<T> itemsToMove, String keyBasePathName) {
        FolderSelectDialogFragment dlg = new FolderSelectDialogFragment();
        Bundle args = new Bundle();
        args.putLong("folderId", -1);
        args.putString("title", getString(AppResources.Strings.select_a_folder));
        args.putString("base_path_name", keyBasePathName);
        dlg.setArguments(args);
        dlg.setTargetFragment(FolderItemListFragment.this, 302);

        FragmentDialogs.showDialog(FolderItemListFragment.this, dlg);
    }

    /**
     * Copies keys in list order. Returns null rather than an empty array for a null or empty list,
     * so onSaveInstanceState only calls it for non-empty selections.
     */
    long[] toIdArray(ArrayList<? extends Item> col) {
        if (col == null || col.size() == 0)
            return null;

        int len = col.size();
        long[] items = new long[len];
        for (int i = 0; i < len; i++) {
            items[i] = col.get(i).key;
        }

        return items;
    }

    /**
     * A null adapter returns before sortOrder changes. Otherwise preOrder is stored and the
     * matching comparator chain sorts the adapter; values outside 0 to 2 are stored but leave the
     * adapter unsorted. The options menu is rebuilt only when the order changed, so the enabled
     * flags set in onPrepareOptionsMenu follow the new order.
     */
    void sortAdapter(ArrayAdapter adapter, int preOrder) {
        if (adapter == null)
            return;

        boolean orderChanged = (preOrder != sortOrder);

        sortOrder = preOrder;
        switch (sortOrder) {
            case 0:
                adapter.sort(new Item.IdSortChain());
                break;

            case 1:
                adapter.sort(new Item.NameSortChain());
                break;

            case 2:
                adapter.sort(new Item.AttributeSortChain("length"));
                break;
        }

        if (orderChanged)
            getActivity().supportInvalidateOptionsMenu();

    }

    @Override
    public void onResult(Object obj) {
        // The cast is unchecked, so obj must be an item of this fragment's type; it is then opened
        // as a folder.
        T item = (T) obj;
        showFolderItem(item);
    }

    /**
     * Never returns null: a null from listFolders yields an empty list.
     */
    ArrayList<Long> childIdsOf(long folderId) {
        ArrayList<Long> ids = new ArrayList<Long>();

        ArrayList<T> items = listFolders(folderId);
        if (items != null) {
            Iterator<T> iter = items.iterator();
            while (iter.hasNext()) {
                T item = iter.next();
                ids.add(item.key);
            }
        }

        return ids;
    }

    void navigateToRoot() {
        ProgressFragment.show(getActivity(), AppResources.Ids.root);
    }

    void hideKeyboard() {
        ProgressFragment.dismiss(getActivity());
    }

    /**
     * The dialog receives the item's key in a one-element array and its current name as the
     * suggestion, and reports back with request code 201.
     */
    void showRenameDialog(Item item) {
        NameEntryDialog editDlg = new NameEntryDialog();
        Bundle args = new Bundle();
        args.putLongArray("itemIds", new long[]{item.key});
        args.putString("name.sug", item.name);
        args.putString("name.hint", getString(AppResources.Strings.name));
        editDlg.setArguments(args);
        editDlg.setTargetFragment(FolderItemListFragment.this, 201);

        FragmentDialogs.showDialog(FolderItemListFragment.this, editDlg);
    }

    void showFolder(T folder) {
        // Header views are looked up once per view, on the first folder opened, and reused after that.
        if (folderHeaderContainer == null) {
            View.OnClickListener folderClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFolder();
                }
            };

            ImageView ivUp = (ImageView) rootView.findViewById(AppResources.Ids.iv_up);
            ImageView ivFolder = (ImageView) rootView.findViewById(AppResources.Ids.iv_folder);

            ivUp.setOnClickListener(folderClickListener);
            ivFolder.setOnClickListener(folderClickListener);

            folderHeaderContainer = rootView.findViewById(AppResources.Ids.folder_header_container);
            fBorder = rootView.findViewById(AppResources.Ids.folder_left_border);
            folderHeaderText = (TextView) rootView.findViewById(AppResources.Ids.folder_header_tv);
            TextView empty = (TextView) rootView.findViewById(android.R.id.empty);
            empty.setText(AppResources.Strings.empty_folder);
        }

        // One animation instance on header, border and list makes them fade in together;
        // START_ON_FIRST_FRAME starts it when the first frame is drawn.
        Animation anim = ViewAnimations.loadAnimation(getActivity(), AppResources.Animations.fade_in_500);
        anim.setStartTime(Animation.START_ON_FIRST_FRAME);
        folderHeaderContainer.setAnimation(anim);
        fBorder.setAnimation(anim);
        flist.setAnimation(anim);
        folderHeaderContainer.setVisibility(View.VISIBLE);
        fBorder.setVisibility(View.VISIBLE);

        rootView.postInvalidate();

        folderHeaderText.setText(folder.name);
        // Set before querying, so the parentId argument and any later saved state refer to the
        // folder just opened.
        currentFolderId = folder.key;

        queryItems("parentId" + "=?",
                new String[]{Long.toString(currentFolderId)}, new LoadCallback() {
                    @Override
                    public void onComplete() {
                        checkSelectedItems();
                    }
                });
    }

    boolean hasSelectedFolders() {
        return selectedFolders.size() > 0;
    }

    /**
     * Reloads the current listing without re-checking selected rows.
     */
    void reloadChildren() {
        queryItems("parentId" + "=?",
                new String[]{Long.toString(currentFolderId)}, null);
    }

    public void showFolderItem(T item) {
        showFolder(item);
    }

    /**
     * Reverses showFolder: header and border fade out and are hidden, the list fades in, and the
     * root listing (parentId -1) is queried.
     */
    void closeFolder() {
        Animation animOut = ViewAnimations.loadAnimation(
                getActivity(), AppResources.Animations.fade_out_500);
        Animation animIn = ViewAnimations.loadAnimation(
                getActivity(), AppResources.Animations.fade_in_500);
        animOut.setStartTime(Animation.START_ON_FIRST_FRAME);
        folderHeaderContainer.setAnimation(animOut);
        fBorder.setAnimation(animOut);
        flist.setAnimation(animIn);
        folderHeaderContainer.setVisibility(View.GONE);
        fBorder.setVisibility(View.GONE);
        rootView.postInvalidate();

        currentFolderId = -1;

        queryItems("parentId" + "=?",
                new String[]{Long.toString(currentFolderId)}, null);
        checkSelectedItems();
    }

    /**
     * With no folder selected, the prompt counts selectedItems. Otherwise it counts folders plus
     * the total of their listed children. Example: two folders holding 3 and 4 children give the
     * folders plural string for 2 followed by formatCount(7) in parentheses. The ids of the
     * folders, then the items, travel in returnData under "sel.items", and the dialog reports back
     * with request code 16711715.
     */
    void deleteSelected() {

        AlertOptionsDialog aod = new AlertOptionsDialog();
        Bundle args = new Bundle();
        args.putInt("action", 16711715);

        if (selectedFolders.size() == 0) {
            int itemCount = selectedItems.size();
            args.putString("msg",
                    StringFormatter.getFormattedString(getActivity(),
                            AppResources.Strings.qst_delete_0,
                            new Object[]{formatCount(itemCount)}));
        } else {
            int posidCount = 0;
            Iterator<T> iter = selectedFolders.iterator();
            while (iter.hasNext()) {
                ArrayList<Long> pi = childIdsOf(iter.next().key);
                if (pi != null) {
                    posidCount += pi.size();
                }
            }

            int folderCount = selectedFolders.size();
            String countFolder = getResources().getQuantityString(
                    AppResources.Plurals.folders, folderCount, folderCount);

            String countPoi = formatCount(posidCount);

            String txt = countFolder + " (" + countPoi + ")";
            args.putString("msg",
                    StringFormatter.getFormattedString(getActivity(),
                            AppResources.Strings.qst_delete_0, new Object[]{txt}));
        }

        args.putString("bt.pos.txt", getString(AppResources.Strings.delete));
        Intent data = new Intent();

        ArrayList<T> allItems = new ArrayList<T>();
        allItems.addAll(selectedFolders);
        allItems.addAll(selectedItems);
        data.putExtra("sel.items", toIdArray(allItems));
        args.putParcelable("returnData", data);

        aod.setArguments(args);
        aod.setTargetFragment(this, 16711715);

        FragmentDialogs.showDialog(this, aod);
    }

    /**
     * Returns true when it consumed the back step by closing a folder; false at root so the caller
     * handles it.
     */
    boolean navigateUp() {
        if (currentFolderId != -1) {
            closeFolder();
            return true;
        } else
            return false;
    }

    // true if exactly one folder is selected and every selected item lies in it
    boolean isSelectedFolderFree() {
        if (selectedFolders == null || selectedFolders.size() != 1)
            return false;

        Item selected = selectedFolders.get(0);
        Iterator<T> iter = selectedItems.iterator();
        while (iter.hasNext()) {
            if (iter.next().startId != selected.key)
                return false;
        }

        return true;
    }

    /**
     * Uses the single selected item's name, else the single folder's name when every selected item
     * lies in it, else formatCount of the item count with spaces turned into underscores; a hyphen
     * and a compact timestamp follow. Example: three selected items give formatCount(3) with
     * underscores, then "-" and the timestamp.
     */
    String buildExportName() {
        // determine an appropriate filename
        String fileName;
        if (selectedItems.size() == 1)
            fileName = selectedItems.get(0).name;
        else if ((selectedFolders.size() == 1) && isSelectedFolderFree())
            fileName = selectedFolders.get(0).name;
        else
            fileName = formatCount(selectedItems.size()).replace(" ", "_");
        fileName += "-" + DateTimes.compactTimestamp();

        return new StringBuilder(fileName).toString();
    }

    /**
     * The title counts selectedItems only; selected folders are not included.
     */
    @Override
    protected void updateActionMode() {
        super.updateActionMode();

        // update the title
        if (actionMode != null)
            actionMode.setTitle(Integer.toString(selectedItems.size()));
    }

    /**
     * A saved folder id is restored, and a missing one resets to root. Selection lists are rebuilt
     * from saved ids via loadItemsByIds, and an absent key leaves a list as it was. A saved
     * "sort.order" overrides the preference read in onCreate; on a first creation a "sort.order"
     * fragment argument does.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("folder.item_id")) {
                currentFolderId = savedInstanceState.getLong(
                        "folder.item_id");
            } else
                currentFolderId = -1;

            if (savedInstanceState.containsKey("sel.folders")) {
                long[] folders = savedInstanceState.getLongArray("sel.folders");
                ArrayList<T> list = loadItemsByIds(folders);
                selectedFolders = new MatchingList<T>(list, idComparator);
            }

            if (savedInstanceState.containsKey("sel.items")) {
                long[] items = savedInstanceState.getLongArray("sel.items");
                ArrayList<T> list = loadItemsByIds(items);
                selectedItems = new MatchingList<T>(list, idComparator);
            }

            if (savedInstanceState.containsKey("sort.order"))
                sortOrder = savedInstanceState.getInt("sort.order");
        } else {
            Bundle args = getArguments();
            if (args != null && args.containsKey("sort.order"))
                sortOrder = args.getInt("sort.order");
        }

    }

    /**
     * Runs before onActivityCreated, which may override the sort order read here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(showOptionsMenu);

        Context ctx = getActivity().getApplicationContext();
        lastLocation = LocationUtil.getLastKnownLocation(ctx);

        addressResolver = CoordFormatterFactory.createFormatter(getActivity());

        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        sortOrder = preferences.getInt("wp_sort_order", 0);
        // Attribute sort needs a location, so without one the order falls back to id.
        if (sortOrder == 2 && lastLocation == null)
            sortOrder = 0;
    }

    /**
     * The location views are kept for updateLocation; folder header views are looked up later by
     * showFolder.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        flist = rootView.findViewById(AppResources.Ids.flist);

        locationContainer = rootView.findViewById(AppResources.Ids.location);
        locationLabel = (TextView) rootView.findViewById(AppResources.Ids.label_location);
        locationText = (TextView) rootView.findViewById(AppResources.Ids.tv_location);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing this makes the next showFolder look up the header views again and attach fresh
        // listeners in the new view hierarchy.
        folderHeaderContainer = null;
    }

    /**
     * The row's checked state after the click decides between adding and removing, and the item's
     * selected flag decides whether it is handled as a folder. Checking a folder adds it and every
     * child from listFolders to selectedItems; unchecking it removes the folder and drops those
     * child ids. Example: unchecking a folder with children 5 and 6 removes both from
     * selectedItems.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        T item = itemAt(position);
        boolean isFolder = item.selected;

        if (gridView.isItemChecked(position)) {
            if (isFolder) {
                selectedFolders.add(item);

                ArrayList<T> be = listFolders(item.key);
                selectedItems.addAll(be);
            } else {
                selectedItems.add(item);
            }
        } else {
            if (isFolder) {
                selectedFolders.remove(item);

                ArrayList<Long> ids = childIdsOf(item.key);
                removeItemsByIds(selectedItems, ids);
            } else {
                removeItemsById(selectedItems, item.key);
            }
        }

        updateActionMode();
    }

    /**
     * Option 120 opens a name dialog for a new folder that reports back with request code 120;
     * other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled;
        switch (itemId) {
            case 120:
                NameEntryDialog dlg = new NameEntryDialog();
                Bundle args = new Bundle();
                args.putString("title", getString(AppResources.Strings.new_folder));
                args.putString("name.hint", getString(AppResources.Strings.name));
                args.putString("name.sug", getString(AppResources.Strings.new_folder));
                dlg.setArguments(args);
                dlg.setTargetFragment(FolderItemListFragment.this, 120);

                FragmentDialogs.showDialog(FolderItemListFragment.this, dlg);

                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Persists the current order so onCreate restores it next time.
     */
    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("wp_sort_order", sortOrder);

        PrefsHelper.applyEditor(edit);
    }

    /**
     * Option 120 shows only at root. Options 131, 132 and 133 are disabled while their order (0,
     * 1, 2) is current, and 133 also when no location is known.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemAffectsCurrentFolder = menu.findItem(120);
        if (itemAffectsCurrentFolder != null) {
            itemAffectsCurrentFolder.setVisible(currentFolderId == -1);
        }

        MenuItem item = menu.findItem(131);
        if (item != null) {
            item.setEnabled(sortOrder != 0);
        }

        item = menu.findItem(132);
        if (item != null) {
            item.setEnabled(sortOrder != 1);
        }

        item = menu.findItem(133);
        if (item != null) {
            item.setEnabled(sortOrder != 2 && lastLocation != null);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * At root, the root listing is queried and selected rows re-checked. Inside a folder, the
     * folder is reloaded by id and reopened through showFolder, which redisplays the header; if it
     * no longer loads as exactly one item, nothing is queried.
     */
    @Override
    public void onResume() {
        if (currentFolderId == -1) {
            queryItems("parentId" + "=?",
                    new String[]{Long.toString(currentFolderId)}, new LoadCallback() {
                        @Override
                        public void onComplete() {
                            checkSelectedItems();
                        }
                    });
        } else {
            ArrayList<T> folders = loadItemsByIds(new long[]{currentFolderId});
            if (folders != null && folders.size() == 1) {
                T folder = folders.get(0);
                showFolder(folder);
            }
        }
        super.onResume();
    }

    /**
     * The folder id is always saved. Selections are saved only when non-empty and otherwise
     * removed, so the containsKey checks in onActivityCreated find them absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("folder.item_id", currentFolderId);
        if (selectedFolders.size() > 0)
            outState.putLongArray("sel.folders", toIdArray(selectedFolders));
        else
            outState.remove("sel.folders");
        if (selectedItems.size() > 0)
            outState.putLongArray("sel.items", toIdArray(selectedItems));
        else
            outState.remove("sel.items");
        super.onSaveInstanceState(outState);
    }

    /**
     * menuItemIds are disabled whenever a folder is selected; the ids passed to the superclass are
     * enabled only when exactly one item is selected.
     */
    abstract class ActionModeCallback extends GridActionModeCallback {
        private final ArrayList<Integer> menuItemIds;

        ActionModeCallback(ArrayList<Integer> menuItemIds, int... enabledItemIds) {
            super(enabledItemIds);

            this.menuItemIds = menuItemIds;
        }

        void setItemEnabled(Menu menu, int itemId, boolean enabled) {
            MenuItem item = menu.findItem(itemId);
            if (item != null)
                item.setEnabled(enabled);
        }

        /**
         * 200 opens the delete confirmation. 201 renames the single selected folder, or else edits
         * the single selected item, then finishes the mode, which clears both selections through
         * onDestroyActionMode.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled;

            int itemId = item.getItemId();
            switch (itemId) {
                case 200:
                    deleteSelected();
                    handled = true;
                    break;

                case 201:
                    if (selectedFolders != null && selectedFolders.size() == 1)
                        showRenameDialog(selectedFolders.get(0));
                    else if (selectedItems != null && selectedItems.size() == 1)
                        editItem(selectedItems.get(0));

                    mode.finish();
                    handled = true;
                    break;

                default:
                    handled = false;
            }

            return handled;
        }

        /**
         * Selections do not outlive the action mode; every finish, including the one after rename,
         * empties both lists.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            selectedFolders.clear();
            selectedItems.clear();
        }

        /**
         * Order matters: the single-item flags are set first, then items 201, 200 and menuItemIds
         * may override them. Example for 200: one folder plus its two children enables it through
         * isSelectedFolderFree, while two folders disable it. Rename (201) follows the count of
         * checked grid rows, not the selection lists.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selItemCount = (selectedItems != null) ? selectedItems.size() : 0;

            for (int id : this.enabledItemIds)
                setItemEnabled(menu, id, selItemCount == 1);

            MenuItem item;

            item = menu.findItem(201);
            if (item != null) {
                boolean isVisible = (getCheckedItemIds().length == 1);
                item.setEnabled(isVisible);
            }

            item = menu.findItem(200);
            if (item != null) {
                boolean isVisible = (selectedFolders.size() == 0 && selectedItems.size() > 0);
                if (!isVisible && selectedFolders.size() == 1) {
                    isVisible = isSelectedFolderFree();
                }
                item.setEnabled(isVisible);
            }

            if (hasSelectedFolders()) {
                for (Integer id : menuItemIds) {
                    item = menu.findItem(id);
                    if (item != null)
                        item.setEnabled(false);
                }
            }

            return true;
        }
    }
}
