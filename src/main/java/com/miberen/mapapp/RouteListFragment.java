/*
 * Lists stored routes and their folders and runs the commands chosen for the checked rows. Loading
 * goes through startLoader or queryItems, which put the filter and order into a Bundle under "wc",
 * "wa" and "ob" and restart loader 0. onCreateLoader turns that into a RouteLoader, and its result
 * reaches onRoutesLoaded, which adds distances, fills the adapter, re-sorts it and signals the
 * stored QueryCallback. Commands from the contextual action bar go through RouteSelectionCallback
 * to the private helpers. Dialogs opened here report back by request code to onActivityResult,
 * onTextsEntered or onNameResult. A tracking-service connection is made in onResume, released in
 * onPause, and used only when starting a route.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.miberen.mapapp.dlg.CheckBoxDialog;
import com.miberen.mapapp.dlg.FolderSelectDialogFragment;
import com.miberen.mapapp.dlg.MultiTextDialog;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows list of routes.
 */
public class RouteListFragment extends FolderItemListFragment2<WayPoint> implements
        LoaderManager.LoaderCallbacks,
        FolderSelectDialogFragment.FolderCallbacks,
        NameEntryDialog.OnNameResultListener,
        MultiTextDialog.ResultListener {

    /**
     * The host activity can implement this to receive the chosen route ids itself, which
     * showRoutes does only when finishOnDestroy is set.
     */
    interface RouteActionListener {
        void onRoutesAction(long[] routeIds);
    }

    /**
     * Shared by all instances and filled once by the static block below, then handed to the base
     * action-mode callback by RouteSelectionCallback.
     */
    private static final ArrayList<Integer> actionIds = new ArrayList<>();

    private static final int CMD_SHOW_ON_MAP = 1;
    private static final int CMD_START_ROUTE = 2;
    private static final int CMD_EDIT = 3;
    private static final int CMD_EDIT_ON_MAP = 4;
    private static final int CMD_EDIT_ROUTE_POINTS = 5;
    private static final int CMD_COPY = 7;
    private static final int CMD_EXPORT = 11;
    private static final int CMD_SHARE = 12;
    private static final int CMD_DETAILS = 14;
    private static final int CMD_ADD_TO_TRACK = 16;
    private static final int CMD_MOVE = 202;

    static {
        actionIds.add(CMD_START_ROUTE);
        actionIds.add(CMD_EDIT);
        actionIds.add(CMD_COPY);
        actionIds.add(CMD_EXPORT);
        actionIds.add(CMD_SHARE);
        actionIds.add(CMD_DETAILS);
        actionIds.add(CMD_MOVE);
        actionIds.add(CMD_ADD_TO_TRACK);
        actionIds.add(17);
    }

    /**
     * Sort codes given to applySortOrder by options items 131, 132 and 133.
     */
    private static final int ORDER_BY_DATE = 0;
    private static final int ORDER_BY_NAME = 1;
    private static final int ORDER_BY_DISTANCE = 2;

    private RouteListAdapter adapter;
    /**
     * Set by queryItems and called at the end of each later onRoutesLoaded, including reloads
     * started by startLoader, because nothing clears it.
     */
    private QueryCallback loadCallback;

    /**
     * Newest _id first; both startLoader and queryItems use this order.
     */
    private final String loaderSortOrder = "_id" + " DESC";

    /**
     * Assigned in onCreate, so every method that uses it must run after that.
     */
    private RouteStore itemStore;

    /**
     * Replaced with a new connection on each resume, so it is null only before the first onResume.
     */
    private TrackingServiceConnection tracker;

    public RouteListFragment() {
        super(R.string.no_routes_yet);
    }

    /**
     * Either hands the ids to the host activity or asks the main activity to show them as routes.
     */
    private void showRoutes(long[] routeIds) {
        FragmentActivity act = getActivity();
        if (finishOnDestroy && act instanceof RouteActionListener) {
            ((RouteActionListener) act).onRoutesAction(routeIds);
        } else {
            Intent i = new Intent(act, AppHelper.getMapApp(act).getMainActivityClass());
            i.setAction(Intent.ACTION_VIEW);
            // With SINGLE_TOP, an existing main activity at the top of the task receives this
            // intent instead of a second copy being started.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("com.miberen.view.what", "com.miberen.view.route");
            i.putExtra("routeIds", routeIds);
            startActivity(i);
        }
    }

    private ShareExportDialogs exporter = new ShareExportDialogs();

    private void exportRoutes(long[] routeIds) {
        exporter.export(getActivity(), routeIds);
    }

    /**
     * Does nothing until onResume has created the tracker.
     */
    private void startRoute(final long routeId) {
        if (tracker != null) {
            // Only a successful start moves on to showing the route and closing this screen.
            if (TrackingUiHelper.startRouting(getActivity(), tracker.getService(), routeId)) {
                showRoutes(new long[]{routeId});
                // When shown as an embedded fragment, only the fragment is removed; otherwise the
                // whole activity is finished.
                if (finishOnDestroy) {
                    FragmentDialogs.removeFragment(this);
                } else {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * The deletion runs in ProgressTask's background step, and onPostExecute then refreshes the
     * list on the main thread.
     */
    private void deleteRoutes(final long[] routeIds) {
        new ProgressTask<Void, Void, Void>(getActivity()) {
            @Override
            protected Void doInBackground(Void... voids) {
                itemStore.deleteRoutes(routeIds);
                // The shared list is created on first use so the deleted ids can be added to it.
                if (RouteState.tagIds == null) {
                    RouteState.tagIds = new ArrayList<>();
                }
                for (Long id : routeIds) {
                    RouteState.tagIds.add(id);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                // Runs on the main thread, where touching the list view and showing a toast are
                // allowed.
                clearChecksAndReload();
                Toast.makeText(getActivity(), R.string.route_deleted, Toast.LENGTH_SHORT).show();
            }
        }.execute((Void) null);
    }

    /**
     * Uses the same launch as showRoutes, but with the edit action and exactly one id, and without
     * the host-activity shortcut.
     */
    private void editRouteOnMap(long routeId) {
        FragmentActivity act = getActivity();
        Intent i = new Intent(act, AppHelper.getMapApp(act).getMainActivityClass());
        i.setAction(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("com.miberen.view.what", "com.miberen.edit.route");
        i.putExtra("routeIds", new long[]{routeId});
        startActivity(i);
    }

    private void showRoutePoints(long routeId) {
        Intent i = new Intent(getActivity(), NSP2PRoutePointListActivity.class);
        i.putExtra("route_id", routeId);
        startActivity(i);
    }

    private void shareRoute(long routeId) {
        exporter.share(getActivity(), routeId);
    }

    private void showRouteDetails(long routeId) {
        Intent i = new Intent(getActivity(), NSP2PRouteDetailsFragmentActivity.class);
        i.putExtra("routeIds", new long[]{routeId});
        startActivity(i);
    }

    /**
     * Asks for confirmation before copying a route; the checkbox lets the user request a reversed
     * copy.
     */
    private void duplicateRoute(long routeId) {
        // The route is loaded only to put its name into the confirmation message.
        final WayPoint route = itemStore.getRoute(routeId);

        CheckBoxDialog dlg = new CheckBoxDialog();
        Bundle args = new Bundle();
        args.putInt(CheckBoxDialog.ACTION_KEY, 2);

        String msg = StringFormatter.getFormattedString(getActivity(), R.string.duplicate_0_confirm, new Object[]{route.name});
        msg += "?";
        args.putString(CheckBoxDialog.MSG_KEY, msg);
        args.putString(CheckBoxDialog.POS_BUTTON_KEY, getString(android.R.string.copy));
        args.putString(CheckBoxDialog.CB_TEXT_KEY, getString(R.string.reverse_route));

        // This pass-through bundle comes back in the result intent, which is how onActivityResult
        // learns which route to copy.
        Bundle ptArgs = new Bundle();
        ptArgs.putLong("routeId", routeId);
        args.putBundle(CheckBoxDialog.PT_BUNDLE_KEY, ptArgs);

        dlg.setArguments(args);
        // Request code 2 sends the dialog's result to case 2 of onActivityResult.
        dlg.setTargetFragment(this, 2);
        FragmentDialogs.showDialog(this, dlg);
    }

    private void addToTrack(long routeId) {
        CacheMapDialog dialog = new CacheMapDialog();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putLong("trackOrRouteId", routeId);
        dialog.setArguments(args);
        FragmentDialogs.showDialog(this, dialog);
    }

    /**
     * Returns true only when both checks pass; a locked feature shows the upgrade dialog and skips
     * the connection check.
     */
    private boolean ensureAccess(long id) {
        if (!AppHelper.isProFeatureUnlocked(getActivity())) {
            AppHelper.showProDialogNoMessage(getActivity());
            return false;
        } else if (!ConnectivityReceiver.checkConnectionForDownload(getActivity(), this, id, 16)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks are cleared before the reload so no checked position carries over to the reloaded
     * rows. updateActionMode then updates the action bar for the empty selection.
     */
    private void clearChecksAndReload() {
        listView.clearChoices();
        startLoader();
        updateActionMode();
    }

    /**
     * A folderId of -1 leaves out "wc" and "wa", so the loader runs with no filter.
     */
    private void startLoader() {
        Bundle args = new Bundle();
        args.putString("ob", loaderSortOrder);
        if (folderId != -1) {
            args.putString("wc", "parentId=?");
            args.putStringArray("wa", new String[]{Long.toString(folderId)});
        }
        // restartLoader replaces any running or finished loader 0, so only the newest query's
        // result reaches onLoadFinished.
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    int positionOfItem(WayPoint item) {
        return positionOf(item);
    }

    int positionOf(WayPoint route) {
        // Looks the route up by key, not by reference, so a reloaded copy of the same route still
        // finds its row; a null route gives -1.
        return route != null ? adapter.findPositionById(route.key) : -1;
    }

    @Override
    WayPoint getItemAt(int pos) {
        return routeAt(pos);
    }

    /**
     * Returns every route row directly under parentFolder, with higher itemType values first and
     * then by name.
     */
    @Override
    public ArrayList<WayPoint> listFolders(long parentFolder) {
        String orderBy = "itemType" + " DESC, " + "name";
        return itemStore.queryRoutes("parentId=?", new String[]{Long.toString(parentFolder)}, orderBy, null);
    }

    @Override
    ArrayList<WayPoint> queryByIds(long[] ids) {
        return itemStore.getRoutes(ids);
    }

    @Override
    public void onNameResult(int requestCode, String name, long[] itemIds, Bundle b) {
        // 120 and 201 are the same numbers as the ids of the "new folder" options item and the
        // "edit name" action item.
        switch (requestCode) {
            case 120:
                Toast.makeText(getActivity(), name, Toast.LENGTH_SHORT).show();
                itemStore.addFolder(getActivity(), name);
                reloadFolder();
                break;
            case 201:
                // A rename applies only when exactly one id came back; otherwise nothing changes.
                if (itemIds != null && itemIds.length == 1) {
                    ContentValues cv = new ContentValues();
                    cv.put("name", name);
                    itemStore.updateRoute(itemIds[0], cv);
                    reloadFolder();
                }
                break;
        }
    }

    @Override
    public void onTextsEntered(int requestCode, final String[] texts, Bundle b) {
        // Request code 1 is the one showEditDialog sets on its MultiTextDialog.
        switch (requestCode) {
            case 1:
                if (texts != null) {
                    // The id travels in the dialog's arguments under "ret.itemId" and comes back
                    // in this bundle.
                    final long itemId = b.getLong("ret.itemId");
                    //noinspection unchecked
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            ContentValues cv = new ContentValues();
                            // texts[0] and texts[1] follow the hint order showEditDialog gave,
                            // name then description.
                            cv.put("name", texts[0]);
                            cv.put("desc", texts[1]);
                            return itemStore.updateRoute(itemId, cv);
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // The list is refreshed only when updateRoute reports success; a
                            // failed update changes nothing on screen.
                            if (result) {
                                listView.clearChoices();
                                startLoader();
                                updateActionMode();
                                // Hides the soft keyboard left open by the text dialog.
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                Toast.makeText(getActivity(), R.string.route_updated, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute((Void) null);
                }
                break;
        }
    }

    /**
     * With a known lastLocation, stores the straight-line distance from there to each route's
     * first point in the "length" attribute, in metres as Location.distanceTo returns. For
     * example, a first point about 1.2 km away gives roughly 1200. Folders keep their
     * previous value. There is one getFirstPoint call per route, made on the calling thread.
     */
    public void onRoutesLoaded(Loader<ArrayList<WayPoint>> loader, ArrayList<WayPoint> items) {

        // Without a known location no distances are computed and the adapter's location stays as
        // it was.
        if (lastLocation != null && items != null){
            for (int i = 0, iMax = items.size(); i < iMax; i++){
                WayPoint wp = items.get(i);
                if (wp.isFolder){
                    continue;
                }
                AGeoPoint gp = itemStore.getFirstPoint(wp.key);
                if (gp != null){
                    Location gpLocation = new Location("");
                    gpLocation.setLatitude(gp.getLatitude());
                    gpLocation.setLongitude(gp.getLongitude());
                    wp.setAttribute("length", lastLocation.distanceTo(gpLocation));
                }
            }
            // The adapter is given the same location the distances were measured from.
            adapter.setLocation(lastLocation);
        }
        // Runs on every load, whether or not a location was available.
        updateLocationHeader();

        // Sorting again after setItems keeps the order the user chose across reloads.
        adapter.setItems(items);
        applySortOrder(adapter, sortOrder);
        if (loadCallback != null) {
            loadCallback.onQueryComplete();
        }
    }

    /**
     * Keeps the callback so onRoutesLoaded can signal completion. The caller's filter is used, but
     * the order is always loaderSortOrder.
     */
    @Override
    void queryItems(String where, String[] whereArgs, QueryCallback callback) {
        // Stored before the restart so the result of this load can signal the callback.
        loadCallback = callback;
        Bundle bundle = new Bundle();
        bundle.putString("wc", where);
        bundle.putStringArray("wa", whereArgs);
        bundle.putString("ob", loaderSortOrder);
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    String formatCountLabel(int count) {
        // Chooses the plural form of the routes label for the given count.
        return getResources().getQuantityString(R.plurals.routes, count, count);
    }

    @Override
    void editItem(WayPoint item) {
        showEditDialog(item);
    }

    /**
     * Prefills the two fields with the route's name and notes. Request code 1 and "ret.itemId"
     * send the edited texts and the route key back to onTextsEntered.
     */
    void showEditDialog(WayPoint route) {
        MultiTextDialog mtDlg = new MultiTextDialog();
        Bundle mtArgs = new Bundle();
        mtArgs.putInt("action", 1);
        mtArgs.putString("title", getString(R.string.edit_name));
        mtArgs.putStringArray("text.hints", new String[]{
                getString(R.string.name),
                getString(R.string.description)});
        mtArgs.putStringArray("text.sugs", new String[]{route.name, route.notes});
        mtArgs.putLong("ret.itemId", route.key);
        mtDlg.setTargetFragment(this, 1);
        mtDlg.setArguments(mtArgs);
        FragmentDialogs.showDialog(this, mtDlg);
    }

    WayPoint routeAt(int pos) {
        return adapter.getItem(pos);
    }

    /**
     * Does nothing when nothing is selected. Otherwise it writes the target folder into each
     * item's parentId before updateParentIds persists the new parents.
     */
    @Override
    public void selectFolder(long folderId) {
        // Nothing is moved when nothing is selected, and the action mode stays open.
        if (selectedItems == null || selectedItems.size() == 0) return;

        for (WayPoint item : selectedItems) {
            item.parentId = folderId;
        }

        // The new parentIds are written to the store before the reload, so the reloaded folder no
        // longer lists the moved items.
        RouteStore.getInstance(getActivity()).updateParentIds(selectedItems);
        reloadFolder();
        finishActionMode();
    }

    @Override
    void reloadFolder() {
        // The base reload does not know this fragment's sort order, so it is applied again here.
        super.reloadFolder();
        applySortOrder(adapter, sortOrder);
    }

    @Override
    protected void updateActionMode(){
        super.updateActionMode();
    }

    @Override
    ActionMode.Callback createActionModeCallback() {
        return new RouteSelectionCallback();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created once the activity exists and listView has been set up by the base
        // class.
        adapter = new RouteListAdapter(getActivity(), getActivity().getLayoutInflater());
        listView.setAdapter(adapter);
        // Gives the adapter a reference to this fragment.
        adapter.setListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so every case below sees only RESULT_OK.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case 16711715: // delete confirmed
                try {
                    // Reads the checked ids at the moment the result arrives; any failure is
                    // logged and no delete happens.
                    deleteRoutes(getCheckedItemIds());
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
                break;
            case 16:
                // A result without "_id" gives -1 and no track is added.
                long routeId = data.getLongExtra("_id", -1);
                if (routeId != -1) {
                    addToTrack(routeId);
                }
                break;
            case 2: {// duplicate route

                // Returns from the whole method, not just this case.
                if (data == null) return;
                // The checkbox state becomes copyRoute's second argument; it is false when the
                // extra is missing.
                final boolean checked = data.getBooleanExtra(CheckBoxDialog.CB_STATE_KEY, false);
                if (data.hasExtra(CheckBoxDialog.PT_BUNDLE_KEY)) {
                    Bundle b = data.getBundleExtra(CheckBoxDialog.PT_BUNDLE_KEY);
                    final long routeId2 = b.getLong("routeId");
                    //noinspection unchecked
                    new ProgressTask<Void, Void, Void>(getActivity()) {
                        @Override
                        protected Void doInBackground(Void... params) {
                            itemStore.copyRoute(routeId2, checked);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Refreshes the list on the main thread after the copy.
                            clearChecksAndReload();
                        }
                    }.execute((Void) null);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Fetched here, before any loader or dialog callback can need it.
        itemStore = RouteStore.getInstance(getActivity());
    }

    @Override
    public Loader<ArrayList<WayPoint>> onCreateLoader(int id, Bundle args) {
        // The Bundle given to restartLoader passes "wc", "wa" and "ob" straight to the loader.
        return new RouteLoader(getActivity(), args);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // All three top-level items share group 101; their ids are handled in
        // onOptionsItemSelected or passed on to the base class.
        MenuItem importMI = menu.add(101, 300, 0, R.string.import_route);
        importMI.setIcon(R.drawable.jk_tb_import);
        MenuItemCompat.setShowAsAction(importMI, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem nfMI = menu.add(101, 120, 0, R.string.new_folder);
        // When finishOnDestroy is set, "new folder" and the sort submenu stay in the overflow
        // menu, while import may still show as an action.
        MenuItemCompat.setShowAsAction(nfMI, finishOnDestroy ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        nfMI.setIcon(R.drawable.jk_tb_new_folder);

        SubMenu submenu = menu.addSubMenu(101, 130, 0, R.string.order_by___);
        submenu.add(0, 131, 0, R.string.date);
        submenu.add(0, 132, 0, R.string.name);
        submenu.add(0, 133, 0, R.string.distance);
        MenuItem smi = submenu.getItem();
        smi.setIcon(R.drawable.jk_tb_sort);
        MenuItemCompat.setShowAsAction(smi, finishOnDestroy ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView parent, final View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
    }

    /**
     * The cast holds because onCreateLoader always returns a RouteLoader, which yields
     * ArrayList<WayPoint>.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onRoutesLoaded(loader, (ArrayList<WayPoint>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Removes the adapter's items so it no longer shows data from the reset loader.
        adapter.setItems((ArrayList<WayPoint>) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true and is reset only for ids this switch does not handle.
        boolean handled = true;
        switch (item.getItemId()) {
            case 300:
                ActivityResultHelper.startImport(getActivity());
                break;
            case 131: // order by date
                // Each sort is applied straight to the loaded items, with no reload.
                applySortOrder(adapter, ORDER_BY_DATE);
                break;
            case 132: // order by name
                applySortOrder(adapter, ORDER_BY_NAME);
                break;
            case 133: // order by distance
                applySortOrder(adapter, ORDER_BY_DISTANCE);
                break;
            case 301: // calculate route
                startActivity(new Intent(getActivity(), NSCalcRouteFragmentActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the connection made in onResume; a new one is made on the next resume.
        if (tracker != null){
            tracker.unbind();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A new connection is made on every resume and unbound in onPause. startRoute checks it for
     * null before use.
     */
    @Override
    public void onResume() {
        super.onResume();
        tracker = new TrackingServiceConnection(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the contextual action bar for checked rows. The base callback sees each click first,
     * and handleSelectionItem only gets the ones it leaves unhandled.
     */
    private class RouteSelectionCallback extends SelectionActionModeCallback {

        RouteSelectionCallback() {
            // actionIds and the single-selection ids that follow are given to the base callback.
            super(actionIds, CMD_START_ROUTE, CMD_EDIT, 201, CMD_EDIT_ON_MAP, CMD_EDIT_ROUTE_POINTS, CMD_COPY, CMD_SHARE, CMD_DETAILS);
        }

        /**
         * Returns false with no selection. Show on map and export use every selected key, and the
         * other commands use only the first one.
         */
        private boolean handleSelectionItem(ActionMode mode, MenuItem item){
            boolean handled = false;
            if (selectedItems != null && selectedItems.size() != 0) {

                long[] routeIds = Item.keysOf(selectedItems);
                final long routeId = routeIds[0];

                switch (item.getItemId()) {
                    case CMD_SHOW_ON_MAP:
                        showRoutes(routeIds);
                        handled = true;
                        break;
                    case CMD_START_ROUTE:
                        startRoute(routeId);
                        handled = true;
                        break;
                    case CMD_EDIT_ON_MAP:
                        editRouteOnMap(routeId);
                        handled = true;
                        break;
                    case CMD_EDIT_ROUTE_POINTS:
                        showRoutePoints(routeId);
                        handled = true;
                        break;
                    case CMD_EXPORT:
                        exportRoutes(routeIds);
                        handled = true;
                        break;
                    case CMD_SHARE:
                        shareRoute(routeId);
                        handled = true;
                        break;
                    case CMD_DETAILS:
                        showRouteDetails(routeId);
                        handled = true;
                        break;
                    case CMD_COPY:
                        duplicateRoute(routeId);
                        handled = true;
                        break;
                    case CMD_ADD_TO_TRACK:
                        // The click counts as handled even when access is refused, so it is not
                        // passed on.
                        if (ensureAccess(routeId)) {
                            addToTrack(routeId);
                        }
                        handled = true;
                        break;
                    case CMD_MOVE:
                        // The chosen folder comes back through selectFolder, which moves the
                        // selected items.
                        showFolderChooser(selectedItems, getString(R.string.routes));
                        handled = true;
                        break;
                    case 17: { // get instructions

                        Intent i = new Intent(getActivity(), RouteInstructionsListFragmentActivity.class);
                        // This is the same key as routeId, read directly from the first selected
                        // item.
                        i.putExtra("route_id", selectedItems.get(0).key);
                        startActivity(i);
                        handled = true;
                        break;
                    }
                    case 18: { // send route to the sync service

                        try{
                            // Shows the route's JSON and writes a copy to route.json in the cache
                            // directory. It then sends the JSON, and the returned global id is
                            // stored on the route and shown in a snackbar that stays up until
                            // dismissed. Any exception on the way is only logged.
                            final JSONObject json = itemStore.toJson(routeId);
                            FragmentDialogs.showMessage(getActivity(), json.toString());

                            File f = new File(AppHelper.getCacheRootDir(getContext()), "route.json");
                            FileWriter fw = new FileWriter(f);
                            fw.write(json.toString());
                            fw.close();

                            SyncClient sc = new SyncClient(getContext());
                            sc.send(getActivity(), R.id.root, json, new SyncClient.GlobalIdCallback() {
                                @Override
                                void onGlobalId(long id) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("global_id", id);
                                    itemStore.updateRoute(routeId, cv);
                                    Snackbar.make(rootView, "Item created with global id " + id, Snackbar.LENGTH_INDEFINITE).show();
                                }
                            });
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                        handled = true;
                        break;
                    }
                }
            }
            return handled;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Clicks the base callback handles never reach handleSelectionItem.
            boolean handled =  super.onActionItemClicked(mode, item);
            if (!handled){
                handled = handleSelectionItem(mode, item);
            }
            return handled;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Show on map, start route, move, edit, copy, delete, export, share and details are
            // added in this order, with an edit submenu holding the rename, route-point and map
            // editing choices.
            MenuItemCompat.setShowAsAction(menu.add(0, CMD_SHOW_ON_MAP, 0, R.string.show_on_map), MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(menu.add(0, CMD_START_ROUTE, 0, R.string.start_route), MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItemCompat.setShowAsAction(menu.add(0, CMD_MOVE, 0, getString(R.string.move) + "\u2026"), MenuItem.SHOW_AS_ACTION_IF_ROOM);
            SubMenu editMenu = menu.addSubMenu(0, CMD_EDIT, 0, StringFormatter.concatResource(getActivity(), R.string.edit, new String[]{"\u2026"}));
            editMenu.add(0, 201, 0, R.string.edit_name);
            editMenu.add(0, CMD_EDIT_ROUTE_POINTS, 0, R.string.edit_route_points);
            editMenu.add(0, CMD_EDIT_ON_MAP, 0, R.string.edit_on_map);
            MenuItemCompat.setShowAsAction(editMenu.getItem(), MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(menu.add(0, CMD_COPY, 0, android.R.string.copy), MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(menu.add(0, 200, 0, R.string.delete), MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(menu.add(0, CMD_EXPORT, 0, StringFormatter.concatResource(getActivity(), R.string.export, new String[]{"\u2026"})), MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(menu.add(0, CMD_SHARE, 0, StringFormatter.concatResource(getActivity(), R.string.share, new String[]{"\u2026"})), MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(menu.add(0, CMD_DETAILS, 0, R.string.show_details), MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            super.onPrepareActionMode(mode, menu);

            MenuItem mi = menu.findItem(CMD_EDIT);
            // The edit submenu is enabled only when exactly one id is checked and exactly one
            // folder is selected.
            if (mi != null && getCheckedItemIds().length == 1 && selectedFolders != null && selectedFolders.size() == 1) {
                mi.setEnabled(true);
            }

            final boolean single = getCheckedItemIds().length == 1;
            boolean editMode = false;
            // Editing points or editing on the map is enabled only for a single checked item that
            // is not marked favorite; any other selection disables both.
            if (single && selectedItems.size() == 1) {
                editMode = !selectedItems.get(0).favorite;
            }

            mi = menu.findItem(CMD_EDIT_ROUTE_POINTS);
            if (mi != null) {
                mi.setEnabled(editMode);
            }

            mi = menu.findItem(CMD_EDIT_ON_MAP);
            if (mi != null) {
                mi.setEnabled(editMode);
            }

            return true;
        }
    }
}
