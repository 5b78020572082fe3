/*
 * Lists stored waypoints and folders in a grid-style list and runs actions on the ones the user
 * selects. Actions include showing them on a map, navigating, exporting, sharing, moving into
 * folders, building routes and importing files. The request code read from the launching intent
 * picks between a full action mode and a select-only mode that returns the chosen points to the
 * host activity. Loading, deletion and elevation lookups run in AsyncTasks and update the adapter
 * on the UI thread. A TrackingServiceConnection is created in onResume and unbound in onPause, so
 * navigation works only while the fragment is resumed.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Toast;

import com.miberen.mapapp.dlg.FolderSelectDialogFragment;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.task.FormatDialog;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ElevationProvider;
import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.GoogleElevationProvider;
import com.miberen.mapapp.util.JsonElevationProvider;
import com.miberen.mapapp.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waypoint list built on the generic folder/item list base. It also receives filter completion,
 * folder-picker choices and name-dialog results, so the results of the dialogs it opens come back
 * into this class.
 */
public class WaypointListFragment2 extends FolderItemListFragment<WayPoint> implements Filter.FilterListener,
        FolderSelectDialogFragment.FolderCallbacks, NameEntryDialog.OnNameResultListener {

    /**
     * Implemented by host activities that want the selected points delivered directly; showOnMap
     * uses it when finishOnDestroy is set.
     */
    interface WaypointSelectListener {
        void onWaypointsSelected(ArrayList<WayPoint> points);
    }

    /**
     * Action-mode menu for browse mode (reqCode 0). Ids the base class does not handle fall
     * through to handleAction.
     */
    class WaypointActionModeCallback extends ActionModeCallback {

        /**
         * Passes the shared static actionIds list and the ids 2, 7 and 8 to the base callback.
         */
        WaypointActionModeCallback() {
            super(actionIds, 2, 7, 8);
        }

        /**
         * Maps a clicked menu id to an operation on selectedItems and returns false for unknown
         * ids so the caller can report them unhandled. Single-item actions such as 2, 7, 8, 10 and
         * 13 act only on the first selected element.
         */
        private boolean handleAction(ActionMode mode, MenuItem item) {
            // Every branch below reads selectedItems, so an empty or missing selection stops here
            // before any get(0) call.
            if (selectedItems == null || selectedItems.size() == 0) return false;

            boolean ret = true;

            switch (item.getItemId()) {
                case 1:
                    // In browse mode the points open on the map; in any other mode they are handed
                    // back to the picking activity, which then finishes.
                    if (reqCode == 0) {
                        showOnMap(selectedItems);
                    } else {
                        FragmentActivity f = getActivity();
                        if (f instanceof NSWaypointListFragmentActivity) {
                            ((NSWaypointListFragmentActivity) f).finishWithPoints(selectedItems);
                        }
                    }
                    break;
                case 2:
                    // Id 2 (labelled Goto) starts navigation to the first selected point through
                    // handleDeleted.
                    handleDeleted(selectedItems.get(0));
                    break;
                case 5:
                    // Id 5 (labelled export) asks for a name when several points are selected and
                    // exports a single point directly; see groupIntoFolder.
                    groupIntoFolder(selectedItems);
                    break;
                case 6:
                    shareWaypoints(selectedItems);
                    break;
                case 7:
                    useWithOtherApps(selectedItems.get(0));
                    break;
                case 8:
                    startNavigation(selectedItems.get(0));
                    break;
                case 10:
                    Intent addByCoordsIntent = new Intent(getActivity(), AddWaypointFromCoordinatesActivity.class);
                    WayPoint wpToEdit = selectedItems.get(0);
                    addByCoordsIntent.putExtra("wp.id", wpToEdit.getId());
                    startActivity(addByCoordsIntent);
                    break;
                case 11:
                    calcRoute(selectedItems);
                    break;
                case 12:
                    showDistances(selectedItems);
                    break;
                case 13:
                    new WayPointUploadTask(getActivity()).execute(selectedItems.get(0).key);
                    break;
                case 15: {
                    // Builds a point-to-point route off the UI thread, then opens the route list
                    // once the insert has finished.
                    new ProgressTask<Void, Boolean>(getActivity()) {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            ArrayList<WayPoint> points = selectedItems;
                            RouteStore store = RouteStore.getInstance(getActivity());

                            // The route name joins the first and last selected names, e.g. points
                            // "A", "B", "C" give "A - C".
                            Route route = new Route(points.get(0).getName() + " - " + points.get(points.size() - 1).getName());

                            ArrayList<AGeoPoint> list = new ArrayList<>();
                            for (WayPoint wp : points) {
                                list.add(wp.getPoint());
                            }
                            // Points are reordered by RoutePointSorter before insertion, so the
                            // stored order may differ from the selection order.
                            store.insertPoints(route, new RoutePointSorter().orderPoints(list));
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean ok) {
                            super.onPostExecute(ok);
                            // Starting the route list in onPostExecute makes sure it opens only
                            // after the background insert has returned.
                            startActivity(new Intent(getActivity(), NSP2PRouteListFragmentActivity.class));
                        }
                    }
                            .execute();
                }
                break;
                case 22:
                    try {
                        // The id is captured as final so that the asynchronous callback can write
                        // the global id back to the same record.
                        final long id = selectedItems.get(0).key;
                        JSONObject wpJson = store.toJson(id);
                        SyncClient sync = new SyncClient(getContext());
                        // The global id arrives in a callback; it is stored in the global_id
                        // column and shown in an indefinite Snackbar.
                        sync.send(getActivity(), AppResources.Ids.root, wpJson, new SyncClient.GlobalIdCallback() {
                            @Override
                            void onGlobalId(long globalId) {
                                ContentValues values = new ContentValues();
                                values.put("global_id", globalId);
                                store.updateById(id, values);
                                Snackbar.make(rootView, "Item created with global id " + globalId, Snackbar.LENGTH_INDEFINITE).b();
                            }
                        });
                    } catch (JSONException e) {
                        AppLog.logException(e);
                    }
                    break;

                case 202:
                    showFolderPicker(selectedItems, getString(AppResources.Strings.waypoints));
                    break;

                default:
                    ret = false;
                    break;
            }
            return ret;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The base callback gets the first chance; handleAction runs only when the base
            // returns false.
            return super.onActionItemClicked(mode, item) || handleAction(mode, item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item 1's label depends on the mode: show on map in browse mode, select otherwise.
            MenuItemCompat.setShowAsAction(
                    menu.add(0, 1, 0, (reqCode == 0 ? AppResources.Strings.show_on_map : AppResources.Strings.select)),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(
                    menu.add(0, 2, 0, AppResources.Strings.Goto),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            MenuItemCompat.setShowAsAction(
                    menu.add(0, 202, 0, getString(AppResources.Strings.move) + "…"),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            // Id 200 is added for delete; this callback has no case for it, so handling depends on
            // the base callback.
            int itemId = 200;
            MenuItemCompat.setShowAsAction(
                    menu.add(0, itemId, 0, AppResources.Strings.delete),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            // The edit submenu groups renaming (201) and coordinate editing (10); id 10 opens
            // AddWaypointFromCoordinatesActivity with the point's id.
            Menu editSubmenu = menu.addSubMenu(0, 9, 0, getString(AppResources.Strings.edit) + "…");
            MenuItemCompat.setShowAsAction(
                    editSubmenu.add(0, 201, 0, AppResources.Strings.edit_name),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(
                    editSubmenu.add(0, 10, 0, AppResources.Strings.edit_coordinates),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            MenuItemCompat.setShowAsAction(
                    menu.add(0, 5, 0, AppResources.Strings.export),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            MenuItemCompat.setShowAsAction(
                    menu.add(0, 6, 0, AppResources.Strings.share),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            MenuItemCompat.setShowAsAction(
                    menu.add(0, 7, 0, AppResources.Strings.use_with_other_apps),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setShowAsAction(
                    menu.add(0, 8, 0, AppResources.Strings.start_google_navigation),
                    MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            super.onPrepareActionMode(mode, menu);

            // Enables items by selection size: coordinate editing needs exactly one point, route
            // calculation exactly two, and route building more than one.
            int selectedItemCount = selectedItems.size();

            setItemEnabled(menu, 1, selectedItemCount > 0);
            setItemEnabled(menu, 6, selectedItemCount > 0);
            setItemEnabled(menu, 5, selectedItemCount > 0);
            setItemEnabled(menu, 10, selectedItemCount == 1);
            setItemEnabled(menu, 15, selectedItemCount > 1);
            setItemEnabled(menu, 11, selectedItemCount == 2);
            return true;
        }
    }

    /**
     * Select-only action mode used whenever reqCode is not 0; its only item returns the selection
     * to NSWaypointListFragmentActivity.
     */
    class SelectActionModeCallback extends GridActionModeCallback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = false;
            // Without a selection the click is reported as unhandled and the activity is not
            // finished.
            if (selectedItems == null || selectedItems.size() == 0) return false;
            switch (item.getItemId()) {
                case SELECT:
                    FragmentActivity f = getActivity();
                    if (f instanceof NSWaypointListFragmentActivity) {
                        ((NSWaypointListFragmentActivity) f).finishWithPoints(selectedItems);
                    }
                    ret = true;
                    break;
            }
            return ret;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItemCompat.setShowAsAction(
                    menu.add(0, SELECT, 0, AppResources.Strings.select),
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
    }

    /**
     * Menu id of the select item in SelectActionModeCallback.
     */
    private static final int SELECT = 21;

    /**
     * Saved in onCreateView and later passed to each new WayPointListAdapter built in queryItems.
     */
    private LayoutInflater inflater;

    /**
     * Replaced on every queryItems completion, so references held elsewhere can point to an older
     * adapter.
     */
    private WayPointListAdapter adapter;
    /**
     * Set in onCreate and also created lazily by checkSelectedItems.
     */
    private WayPointStore store;
    /**
     * Created in onResume and unbound in onPause; handleDeleted does nothing while it is null.
     */
    private TrackingServiceConnection tracker;

    /**
     * Read from the launching intent's req_code extra. 0 means browse mode with the full action
     * menu, and 1 means single-choice selection where taps add points to the host activity.
     */
    private int reqCode = 0;

    /**
     * Static list of ids shared by every WaypointActionModeCallback and filled once when the class
     * loads.
     */
    private static final ArrayList<Integer> actionIds = new ArrayList<>();

    static {
        // Contains ids 2, 7, 8 and 202; the same ids 2, 7 and 8 are also passed individually to
        // the base constructor.
        actionIds.add(2);
        actionIds.add(7);
        actionIds.add(8);
        actionIds.add(202);
    }

    public WaypointListFragment2() {
        super(AppResources.Strings.no_waypoints_yet);
    }

    /**
     * Writes the points into the waypoints directory under the given name, which is null for a
     * single-point export. The task runs only after the user confirms a format in FormatDialog.
     */
    private void exportWaypoints(String name, ArrayList<WayPoint> wps) {
        File fileDir = AppHelper.getWayPointsDir(getActivity());
        // The list is copied into an array sized exactly to the selection.
        final WayPointStore.WayPointExportTask task = new WayPointStore.WayPointExportTask(getActivity(), fileDir, name, wps.toArray(new WayPoint[wps.size()]));
        FormatDialog.show2(getActivity(), task, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task.execute((Void) null);
                    }
                }
                , AppResources.Strings.export);
    }

    /**
     * Deletes the records in the background, then removes them from the adapter on the UI thread.
     */
    private void deleteWaypoints(final long[] ids) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The ids are also added to RouteState.pointIds, which is created on first use, so
                // other code can see which points were removed.
                store.deleteByIds(ids);
                // keep track of the deleted point ids
                if (RouteState.pointIds == null) {
                    RouteState.pointIds = new ArrayList<>();
                }
                for (long id : ids) {
                    RouteState.pointIds.add(id);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // Choices, folder selections and item selections are cleared before the adapter
                // shrinks, so no removed point stays selected.
                listView.clearChoices();
                selectedFolders.clear();
                selectedItems.clear();

                // Each id is looked up in the current adapter; the list refreshes once, after all
                // removals.
                for (long id : ids) {
                    WayPoint wp = (WayPoint) adapter.getItemById(id);
                    adapter.remove(wp);
                }
                adapter.notifyDataSetChanged();
                onSelectionChanged();
            }
        }.execute((Void) null);
    }

    /**
     * Despite its name this starts navigation to the point through the tracking service. On
     * success it removes this fragment when finishOnDestroy is set, and finishes the activity
     * otherwise.
     */
    private void handleDeleted(WayPoint wp) {

        // Between onPause and the next onResume there is no service connection, so the action is
        // skipped.
        if (tracker == null) {
            return;
        }
        if (TrackingUiHelper.startNavigation(getActivity(), tracker.getService(), wp)) {
            if (finishOnDestroy) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commit();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Show selected waypoints on the map.
     */
    private void showOnMap(ArrayList<WayPoint> wps) {
        // With finishOnDestroy the list is handed to a WaypointSelectListener host without a size
        // check. Otherwise the map activity is started with the point keys, and only when at least
        // one point is given.
        FragmentActivity f = getActivity();
        if (finishOnDestroy) {
            if (f instanceof WaypointSelectListener) {
                ((WaypointSelectListener) f).onWaypointsSelected(wps);
            }
        } else if (wps != null && wps.size() > 0) {
            Intent intent = new Intent(f, AppHelper.getMapApp(f).getMapActivityClass());
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids");
            // Only the keys are sent; the map activity receives ids, not point objects.
            intent.putExtra("wps_ids", Item.keysOf(wps));
            startActivity(intent);
        }
    }

    /**
     * Opens turn-by-turn navigation through a google.navigation URI, e.g. lat 48.1 and lon 11.5
     * give "google.navigation:q=48.1,11.5".
     */
    private void startNavigation(WayPoint waypoint) {
        try {
            Location loc = waypoint.getLocation();
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();
            // If no app handles the URI, startActivity throws; the catch below logs the exception
            // and shows its message in a toast.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
                    + lat + "," + lon));
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Despite its name this leads to an export. With more than one point a name dialog opens
     * first, and its result comes back through onNameResult action 5, which runs exportWaypoints.
     */
    private void groupIntoFolder(ArrayList<WayPoint> wps) {
        if (wps == null || wps.size() == 0) return;

        // The ids travel in the dialog arguments under itemIds, so the points are reloaded from
        // the store when the name comes back.
        long[] ids = new long[wps.size()];
        for (int i = 0, cnt = wps.size(); i < cnt; i++) {
            ids[i] = wps.get(i).getId();
        }

        if (wps.size() > 1) {
            NameEntryDialog dlg = new NameEntryDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(AppResources.Strings.name));
            bundle.putString("name.hint", getString(AppResources.Strings.name));
            bundle.putString("name.sug", getSuggestedName());
            bundle.putLongArray("itemIds", ids);
            dlg.setArguments(bundle);
            // Target request code 5 is the action that onNameResult matches to run the export.
            dlg.setTargetFragment(this, 5);

            DialogUtil.showDialog(this, dlg);
        } else {
            // A single point is exported with a null name and no dialog.
            exportWaypoints(null, wps);
        }
    }

    /**
     * Sends a geo: URI so any installed map app can show the point, e.g. "geo:48.1,11.5"; failures
     * are logged and shown in a toast.
     */
    private void useWithOtherApps(WayPoint waypoint) {
        try {
            Location loc = waypoint.getLocation();
            Uri uri = Uri.parse("geo:" + loc.getLatitude() + "," + loc.getLongitude());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mapIntent);

        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user choose a format, then shares the captured list through WayPointShareTask.
     */
    private void shareWaypoints(final ArrayList<WayPoint> wps) {
        if (wps == null || wps.size() == 0) return;
        final WayPointStore.WayPointShareTask task = new WayPointStore.WayPointShareTask(getActivity());
        FormatDialog.show2(getActivity(), task, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task.shareWayPoints(wps);
                    }
                }
                , AppResources.Strings.share);
    }

    /**
     * Works only for exactly one point. It queries two elevation providers off the UI thread and
     * shows both results in a long toast.
     */
    private void showDistances(ArrayList<WayPoint> wps) {
        if (wps == null || wps.size() != 1) return;

        final WayPoint wp = wps.get(0);

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                ElevationProvider ep0 = new GoogleElevationProvider();
                ElevationProvider ep1 = new JsonElevationProvider();
                String msg = null;
                try {
                    float e0 = ep0.elevationAt(wp.getLocation());
                    float e1 = ep1.elevationAt(wp.getLocation());
                    StringBuilder sb = new StringBuilder();
                    sb.append("Google:\t").append(Float.toString(e0)).append("\nMiberen:\t");
                    // When the second provider reports a URL, the URL is shown in place of its
                    // elevation value.
                    if (ep1.getUrl() != null) {
                        sb.append(ep1.getUrl());
                    } else {
                        sb.append(Float.toString(e1));
                    }
                    msg = sb.toString();
                } catch (IOException e) {
                    AppLog.logException(e);
                    msg = e.getLocalizedMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // An IOException message replaces the result, so network failures are shown to the
                // user too.
                if (msg != null) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Bridges the base class's generic Item to the WayPoint lookup by key in the adapter.
     */
    @Override
    int indexOf(Item item) {
        return indexOf((WayPoint) item);
    }

    /**
     * Index lookup for the base class, delegating to the current adapter.
     */
    @Override
    Item itemAt(int index) {
        return getItem3(index);
    }

    /**
     * Despite its name this only makes sure the store exists, creating it from the application
     * context on first use, and returns it.
     */
    private WayPointStore checkSelectedItems() {
        if (store == null) {
            store = WayPointStore.getInstance(getActivity().getApplicationContext());
        }
        return store;
    }

    /**
     * Finds the row by the point's key, so it works even when the object is a different instance
     * of the same record.
     */
    int indexOf(WayPoint wp) {
        return adapter.indexOfId(wp.key);
    }

    /**
     * Returns the children of a folder, with folders listed before plain points through itemType
     * DESC and then sorted by name.
     */
    @Override
    public ArrayList<WayPoint> listFolders(long parentId) {
        String where = "parentId=?";
        String[] selArgs = new String[]{Long.toString(parentId)};
        String pstSort = "itemType" + " DESC, " + "name";
        return checkSelectedItems().queryPoints(where, selArgs, pstSort, null);
    }

    /**
     * Reads store directly, so it depends on onCreate having set it.
     */
    @Override
    ArrayList<WayPoint> loadItemsByIds(long[] ids) {
        return store.getByIds(ids);
    }

    /**
     * Handles results from NameEntryDialog, keyed by the target request code set when the dialog
     * was opened.
     */
    @Override
    public void onNameResult(int action, String value, long[] extra, Bundle values) {
        switch (action) {
            // Action 120 creates a folder with the entered name and reloads the list.
            case 120:
                Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
                WayPoint folder = WayPointStore.createFolder(getActivity(), value);
                store.insert(folder);
                reloadChildren();
                break;

            // Action 5 finishes the multi-point export started in groupIntoFolder, using the ids
            // saved in the dialog arguments.
            case 5:
                ArrayList<WayPoint> wps = store.getByIds(extra);
                exportWaypoints(value, wps);
                break;

            case 201:
                // Renaming needs exactly one id; anything else is ignored.
                if (extra == null || extra.length != 1) return;

                WayPoint wp = store.getById(extra[0]);
                wp.setName(value);
                store.updatePoint(wp);
                reloadChildren();
                break;

            default:
                break;
        }
    }

    /**
     * Loads the points matching the filter in the background and fills them with distances from
     * lastLocation. It then installs a new adapter, re-sorts it and calls the callback before
     * onItemsLoaded.
     */
    @Override
    void queryItems(final String selection, final String[] selectionArgs, final LoadCallback callback) {
        new AsyncTask<Void, Void, ArrayList<WayPoint>>() {

            @Override
            protected ArrayList<WayPoint> doInBackground(Void... params) {
                ArrayList<WayPoint> items = store.queryPoints(selection, selectionArgs, null, null);
                // Distances are computed only when a last location is known, for example 1200 m
                // stored as the length attribute.
                if (lastLocation != null && items != null) {
                    for (int i = 0, cnt = items.size(); i < cnt; i++) {
                        WayPoint wp = items.get(i);
                        // Entries with the selected flag set are skipped; select-all treats such
                        // entries as folders.
                        if (!wp.selected) {
                            Location wpLoc = wp.getLocation();
                            float lengthInMeters = lastLocation.distanceTo(wpLoc);
                            wp.setAttribute("length", lengthInMeters);
                        }
                    }
                }
                return items;
            }

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected void onPostExecute(ArrayList<WayPoint> items) {
                // The fragment may have been detached or its view destroyed while loading, so the
                // result is dropped.
                if (getActivity() == null || getActivity().isFinishing() || listView == null) {
                    return;
                }

                hideProgress();

                // Each load builds a fresh adapter bound to the current location and to this
                // fragment as listener.
                adapter = new WayPointListAdapter(getActivity(), inflater,
                        AppResources.Layouts.griditem_waypoint,
                        items);
                adapter.setLocation(lastLocation);
                adapter.setListener(WaypointListFragment2.this);
                listView.setAdapter(adapter);
                // Sorting is reapplied because the store query uses no sort order.
                sortAdapter(adapter, sortOrder);

                if (callback != null) {
                    callback.onComplete();
                }
                onItemsLoaded();

            }
        }.execute();
    }

    /**
     * Builds the localized count text with plural forms, e.g. count 3 formats the waypoints plural
     * for 3.
     */
    @Override
    String formatCount(int count) {
        return getResources().getQuantityString(AppResources.Plurals.waypoints, count, count);
    }

    /**
     * Opens the edit screen, passing the waypoint id as the wpId extra.
     */
    void editWaypoint(WayPoint wp) {
        Intent intent = new Intent(getActivity(), NSEditWaypointActivity.class);
        intent.putExtra("wpId", wp.getId());
        startActivity(intent);
    }

    /**
     * Generic entry from the base class, cast to WayPoint.
     */
    @Override
    void editWaypoint(Item item) {
        editWaypoint((WayPoint) item);
    }

    /**
     * Calculates a route between 2 waypoints.
     */
    protected void calcRoute(ArrayList<WayPoint> waypoints) {
        // Needs exactly two points; the first is the start and the second the end of the
        // calculated route.
        if (waypoints == null || waypoints.size() != 2) return;
        Intent intent = new Intent(getActivity(), NSCalcRouteFragmentActivity.class);
        intent.putExtra("start.gp", waypoints.get(0).getPoint());
        intent.putExtra("end.gp", waypoints.get(1).getPoint());
        startActivity(intent);
    }

    /**
     * Returns the row at the given position in the current adapter.
     */
    WayPoint getItem3(int index) {
        return adapter.getItem(index);
    }

    /**
     * Moves the selected points into the chosen folder by setting startId, saves them, reloads the
     * list and ends the action mode.
     */
    @Override
    public void selectFolder(long folderId) {
        if (selectedItems == null || selectedItems.size() == 0) return;

        // startId holds the parent folder id here.
        for (WayPoint wp : selectedItems) {
            wp.startId = folderId;
        }
        checkSelectedItems().updatePoints(selectedItems);
        reloadChildren();
        finishActionMode();
    }

    /**
     * The base reload can change the list order, so the current sort is applied again afterwards.
     */
    @Override
    void reloadChildren() {
        super.reloadChildren();
        sortAdapter(adapter, sortOrder);
    }

    /**
     * Browse mode (reqCode 0) gets the full menu; every other mode gets the single select action.
     */
    @Override
    ActionMode.Callback createActionModeCallback() {
        return reqCode == 0 ? new WaypointActionModeCallback() : new SelectActionModeCallback();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Results other than OK are ignored. One request code leads to deletion using the sel.items
     * ids; 104 forwards the picked file to ImportActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            // Any exception while reading the ids or starting deletion is logged, so a bad result
            // cannot crash the fragment.
            case 16711715:
                try {
                    if (data != null) {
                        long[] ids = data.getLongArrayExtra("sel.items");
                        if (ids != null && ids.length > 0) {
                            deleteWaypoints(ids);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                break;

            case 104:
                // Request 104 comes from the file browser started in onOptionsItemSelected; its
                // data URI is the file to import.
                Uri importFileUri = data.getData();

                final Intent response = new Intent(getActivity(), ImportActivity.class);
                response.setData(importFileUri);
                startActivity(response);
                break;

            default:
                break;
        }
    }

    /**
     * Reads the mode before any view or action mode is created, because onCreateView and
     * createActionModeCallback depend on reqCode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            reqCode = intent.getIntExtra("req_code", 0);
        }

        store = WayPointStore.getInstance(getActivity().getApplicationContext());
    }

    /**
     * Adds import, add-waypoint, new-folder, sort and select-all items. When finishOnDestroy is
     * set most of them move into the overflow, while import is always shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.add(100, 104, 0, AppResources.Strings.Import);
        item.setIcon(AppResources.DrawableResources.jk_tb_import);
        MenuItemCompat.setShowAsAction(item, finishOnDestroy ? MenuItemCompat.SHOW_AS_ACTION_ALWAYS : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(100, 105, 0, AppResources.Strings.add_waypoint);
        MenuItemCompat.setShowAsAction(item, finishOnDestroy ? MenuItemCompat.SHOW_AS_ACTION_NEVER : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(AppResources.DrawableResources.jk_tb_add_waypoint);

        item = menu.add(100, 120, 0, AppResources.Strings.new_folder);
        MenuItemCompat.setShowAsAction(item, finishOnDestroy ? MenuItemCompat.SHOW_AS_ACTION_NEVER : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(AppResources.DrawableResources.jk_tb_new_folder);

        // Sort choices 131, 132 and 133 map to orders 0, 2 and 1 in onOptionsItemSelected, for
        // date, distance and name.
        SubMenu subMenu = menu.addSubMenu(100, 130, 0, AppResources.Strings.order_by___);
        subMenu.add(0, 131, 0, AppResources.Strings.date);
        subMenu.add(0, 132, 0, AppResources.Strings.name);
        subMenu.add(0, 133, 0, AppResources.Strings.distance);

        item = subMenu.getItem();
        item.setIcon(AppResources.DrawableResources.jk_tb_sort);
        MenuItemCompat.setShowAsAction(item, finishOnDestroy ? MenuItemCompat.SHOW_AS_ACTION_NEVER : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(100, 108, 0, AppResources.Strings.select_all);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Uses the view and list created by the base class, and only adds the choice mode and keeps
     * the inflater.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        // reqCode 1 picks one row at a time; every other mode allows several checked rows.
        listView.setChoiceMode(reqCode == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Shows the no-match text only when the filter leaves nothing; other counts keep the current
     * empty text.
     */
    @Override
    public void onFilterComplete(int count) {
        if (count == 0) {
            emptyView.setText(getString(AppResources.Strings.no_items_matching_filter));
        }
    }

    /**
     * In single-pick mode a tap on a plain point adds it to the host activity. Entries with the
     * selected flag set, and every tap in other modes, use the base handling.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WayPoint wp = adapter.getItem(position);
        if (wp.selected || reqCode != 1) {
            super.onItemClick(parent, view, position, id);
            return;
        }

        FragmentActivity f = getActivity();
        if (f instanceof NSWaypointListFragmentActivity) {
            ((NSWaypointListFragmentActivity) f).addPoint(wp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {

            case 104:
                // Import is a pro feature; without it the pro dialog is shown and no file browser
                // opens.
                if (!AppHelper.isProFeatureUnlocked((Context) getActivity())) {
                    AppHelper.showProDialogNoMessage(getActivity());
                    break;
                }

                final Intent browseForFileIntent = new Intent(getActivity(), FileBrowseActivity.class);
                browseForFileIntent.setAction("de.miberen.tilemapview.util.PICK_FILE");
                browseForFileIntent.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY",
                        ImportActivity.FeatureAdapter);
                browseForFileIntent.putExtra("com.miberen.filebrowser.TITLETEXT",
                        getString(AppResources.Strings.import_waypoints));
                browseForFileIntent.putExtra("de.miberen.tilemapview.util.HINTTEXT",
                        Strings.join(ImportActivity.FeatureAdapter));
                startActivityForResult(browseForFileIntent, 104);
                break;

            case 105:
                Intent addByCoordsIntent = new Intent(getActivity(), AddWaypointFromCoordinatesActivity.class);
                // Scene transition animations need Lollipop or later; older versions start the
                // activity without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().startActivity(addByCoordsIntent, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                } else {
                    startActivity(addByCoordsIntent);
                }
                break;

            case 108:
                // Checks every row and sorts entries into folder and item selections by their
                // selected flag before the action mode updates.
                int cnt = listView.getCount();
                for (int i = 0; i < cnt; i++) {
                    WayPoint wp = (WayPoint) listView.getItemAtPosition(i);
                    if (wp.selected) {
                        selectedFolders.add(wp);
                    } else {
                        selectedItems.add(wp);
                    }
                    listView.setItemChecked(i, true);
                }
                onSelectionChanged();
                break;

            case 131:
                sortAdapter(adapter, 0);
                break;
            case 133:
                sortAdapter(adapter, 2);
                break;

            case 132:
                sortAdapter(adapter, 1);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Unbinds the connection created in onResume; the tracker field keeps its old reference.
     */
    @Override
    public void onPause() {
        super.onPause();
        tracker.unbind();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A new connection is created on every resume to pair with the unbind in onPause.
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
}
