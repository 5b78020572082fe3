/*
 * Lists stored waypoints and folders from WayPointStore, loading each query on a background thread
 * and showing the result through a newly built WayPointListAdapter, with each point's distance to
 * the last known location added when one is known. The "req_code" extra read from the host intent
 * in onCreate sets the mode: 0 gives a multi-select action mode with show, navigate, export,
 * share, move, route and sync actions, and any other value gives a single-select callback that
 * hands the chosen points back to the host activity. A value of 1 also makes the list
 * single-choice and lets plain taps on points add them to the host. Name dialogs report back
 * through onNameResult by request code, and other activities report through onActivityResult. A
 * tracking service connection is created in onResume and unbound in onPause, and Goto navigation
 * needs it.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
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
import com.miberen.mapapp.util.GoogleElevationProvider;
import com.miberen.mapapp.util.JsonElevationProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of waypoints.
 */
public class WaypointListFragment extends FolderItemListFragment2<WayPoint>
        implements Filter.FilterListener, FolderSelectDialogFragment.FolderCallbacks,
        NameEntryDialog.OnNameResultListener {

    /**
     * Implemented by a host activity that wants the selected points delivered to it instead of a
     * map launch; showWaypoints calls it only when finishOnDestroy is set.
     */
    interface WaypointSelectionListener {
        void onWaypointsSelected(ArrayList<WayPoint> points);
    }

    /**
     * Assigned in onCreate and also filled lazily by getDb; several methods use the field
     * directly, so they rely on onCreate having run first.
     */
    private WayPointStore db;

    /**
     * Null until the first query completes, then replaced by a new instance after every query.
     */
    private WayPointListAdapter adapter;

    /**
     * Read from the host intent's "req_code" extra in onCreate, 0 when absent; it picks the action
     * mode callback, the list choice mode and what a tap on a point does.
     */
    private int requestCode = 0;
    /**
     * Null until the first onResume; startNavigationAndClose does nothing while it is null.
     */
    private TrackingServiceConnection serviceConnection;
    /**
     * Kept from onCreateView so every adapter built in queryItems can inflate its rows.
     */
    private LayoutInflater inflater;

    /**
     * Ids 2, 7, 8 and 202 are the Goto, use-with-other-apps, start-navigation and move items that
     * MultiSelectCallback adds to its menu.
     */
    private static final ArrayList<Integer> multiSelectActionIds = new ArrayList<>();

    static {
        multiSelectActionIds.add(2);
        multiSelectActionIds.add(7);
        multiSelectActionIds.add(8);
        multiSelectActionIds.add(202);
    }

    public WaypointListFragment() {
        super(R.string.no_waypoints_yet);
    }

    /**
     * The export task is built at once but is executed only from the format dialog's click
     * listener. baseName is null when exportSelection exports a single point.
     */
    private void exportWaypoints(String baseName, WayPoint... points) {
        final File dir = AppHelper.getWayPointsDir(getActivity());
        final WayPointStore.WayPointExportTask task = new WayPointStore.WayPointExportTask(getActivity(), dir, baseName, points);
        FormatDialog.show2(getActivity(), task, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                task.execute((Void) null);
            }
        }, R.string.export);
    }

    /**
     * Deletes the rows on a background thread and also appends every deleted id to the shared
     * RouteState.pointIds list, creating that list first if it is null. Back on the main thread it
     * clears all selections and removes each deleted point from the adapter.
     */
    private void deleteWaypoints(final long[] ids) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                db.deleteByIds(ids);

                if (RouteState.pointIds == null)
                    RouteState.pointIds = new ArrayList<>();

                for (Long id : ids) {
                    RouteState.pointIds.add(id);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // If the fragment was detached or the activity is finishing while the delete ran,
                // the list is left as it is; the rows are already gone from the store.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Choices and selections are cleared before the rows are removed, so
                // updateActionMode afterwards sees an empty selection.
                listView2.clearChoices();
                selectedFolders.clear();
                selectedItems.clear();

                for (long id : ids) {
                    WayPoint wp = adapter.findItemById(id);
                    adapter.remove(wp);
                }

                adapter.notifyDataSetChanged();
                updateActionMode();
            }
        }.execute();
    }

    /**
     * Acts only once serviceConnection exists, since it is created in onResume. If navigation starts,
     * an embedded list removes just itself, otherwise the whole host activity finishes.
     */
    private void startNavigationAndClose(WayPoint wp) {
        if (serviceConnection == null)
            return;
        // startGoto reports whether navigation started; when it returns false the list stays open.
        if (TrackingUiHelper.startGoto(getActivity(), serviceConnection.getService(), wp)) {
            if (finishOnDestroy) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(WaypointListFragment.this);
                ft.commit();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * With finishOnDestroy the host activity receives the list if it implements
     * WaypointSelectionListener, even when the list is empty. Otherwise only a non-empty list
     * opens the main map activity, with the point keys in the "wps_ids" extra.
     */
    private void showWaypoints(ArrayList<WayPoint> wpoints) {

        FragmentActivity act = getActivity();
        if (finishOnDestroy) {
            if (act instanceof WaypointSelectionListener) {
                ((WaypointSelectionListener) act).onWaypointsSelected(wpoints);
            }
        } else {
            if (wpoints != null && wpoints.size() > 0) {
                Intent intent = new Intent(act, AppHelper.getMapApp(act).getMainActivityClass());
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids");
                intent.putExtra("wps_ids", Item.keysOf(wpoints));
                startActivity(intent);
            }
        }
    }

    /**
     * Builds a navigation URI from the point's coordinates, for example latitude 48.1 and
     * longitude 11.5 give "q=48.1,11.5". Any exception, such as no app handling the URI, is logged
     * and shown as a short toast.
     */
    private void navigateTo(WayPoint wp) {

        try {
            Location loc = wp.getLocation();
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
            startActivity(intent);

        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null or empty input does nothing. More than one point first asks for a base name, and the
     * ids travel in the dialog arguments so that onNameResult case 5 can read the points again
     * from the store. A single point is exported at once with a null base name.
     */
    private void exportSelection(ArrayList<WayPoint> wpoints) {
        if (wpoints == null || wpoints.size() == 0) {
            return;
        }

        long[] ids = new long[wpoints.size()];
        int len = wpoints.size();
        for (int i = 0; i < len; i++)
            ids[i] = wpoints.get(i).getId();

        if (wpoints.size() > 1) {

            NameEntryDialog dlg = new NameEntryDialog();
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.name));
            args.putString("name.hint", getString(R.string.name));
            args.putString("name.sug", buildDefaultName());
            args.putLongArray("itemIds", ids);
            dlg.setArguments(args);
            // request code 5: export under the entered name
            dlg.setTargetFragment(WaypointListFragment.this, 5);
            FragmentDialogs.showDialog(this, dlg);

        } else {
            exportWaypoints(null, wpoints.toArray(new WayPoint[len]));
        }
    }

    /**
     * A "geo:" URI lets any installed map app handle the point, for example "geo:48.1,11.5".
     * Failures are logged and shown as a toast, as in navigateTo.
     */
    private void showOnMap(WayPoint wp) {

        try {
            Location loc = wp.getLocation();
            String uriString = "geo:" + loc.getLatitude() + "," + loc.getLongitude();
            Uri uri = Uri.parse(uriString);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null or empty input does nothing; otherwise the share runs only from the format dialog's
     * click listener.
     */
    private void shareWaypoints(final ArrayList<WayPoint> waypoints) {

        if (waypoints == null || waypoints.size() == 0)
            return;

        final WayPointStore.WayPointShareTask task = new WayPointStore.WayPointShareTask(getActivity());
        FormatDialog.show2(getActivity(), task, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                task.shareWayPoints(waypoints);
            }
        }, R.string.share);
    }

    /**
     * Works only when exactly one point is selected. Both elevation providers are queried on a
     * background thread, and the result is shown in a long toast with one line per provider. An
     * IOException from either provider replaces the whole message with the exception text.
     */
    private void showElevations(final ArrayList<WayPoint> wpoints) {

        if (wpoints == null || wpoints.size() != 1)
            return;

        final WayPoint startWP = wpoints.get(0);

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... unused) {

                ElevationProvider gep = new GoogleElevationProvider();
                ElevationProvider jsonEp = new JsonElevationProvider();

                String msg = null;
                try {
                    float elevationInM = gep.elevationAt(startWP.getLocation());
                    float elevationInMJson = jsonEp.elevationAt(startWP.getLocation());

                    StringBuilder sb = new StringBuilder();
                    sb.append("Google:").append("\t").append(Float.toString(elevationInM));
                    sb.append("\n");
                    sb.append("Examplesoft:").append("\t");
                    // When the second provider reports a URL, that URL is shown in place of its
                    // elevation value.
                    if (jsonEp.getUrl() != null) {
                        sb.append(jsonEp.getUrl());
                    } else {
                        sb.append(Float.toString(elevationInMJson));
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
                // getLocalizedMessage can return null, so a failure without a message shows no
                // toast.
                if (msg != null)
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }.execute();

    }

    /**
     * Uses the application context, so the store instance does not hold on to the activity.
     */
    private WayPointStore getDb() {
        if (db == null) {
            db = WayPointStore.getInstance(getActivity().getApplicationContext());
        }
        return db;
    }

    /**
     * Looks up the point's current adapter position by its key rather than by object identity.
     */
    int indexOf(WayPoint wp) {
        return adapter.findPositionById(wp.key);
    }

    @Override
    int positionOfItem(WayPoint item) {
        return indexOf(item);
    }

    @Override
    WayPoint getItemAt(int position) {
        return getWayPoint(position);
    }

    /**
     * Returns the direct children of folderId, with higher itemType values first and ties ordered
     * by name.
     */
    @Override
    public ArrayList<WayPoint> listFolders(long folderId) {
        String orderBy = "itemType" + " DESC, " + "name";
        return getDb().queryPoints("parentId=?", new String[]{Long.toString(folderId)}, orderBy, null);
    }

    @Override
    ArrayList<WayPoint> queryByIds(long[] ids) {
        return db.getByIds(ids);
    }

    /**
     * Dispatches on the request code given to the name dialog. 120 creates and inserts a folder
     * named value, 5 exports the points whose ids came back in longs under the base name value,
     * and 201 renames a single point. Unknown codes are ignored.
     */
    @Override
    public void onNameResult(int reqCode, String value, long[] longs, Bundle args) {
        switch (reqCode) {
            case 120:
                // The toast shows the new folder's name before it is stored.
                Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
                WayPoint wp = WayPointStore.createFolder(getActivity(), value);
                db.insert(wp);
                reloadFolder();
                break;

            case 5:
                // The points are read again from the store by id instead of being taken from the
                // current selection.
                ArrayList<WayPoint> wpoints = db.getByIds(longs);
                if (wpoints != null && !wpoints.isEmpty()) {
                    exportWaypoints(value, wpoints.toArray(new WayPoint[wpoints.size()]));
                }
                break;

            case 201:
                // The rename applies only when exactly one id came back; any other count is
                // ignored.
                if (longs != null && longs.length == 1) {
                    WayPoint point = db.getById(longs[0]);
                    point.setName(value);
                    db.updatePoint(point);

                    reloadFolder();
                }
                break;
        }
    }

    /**
     * Runs the query on a background thread. When lastLocation is known, each non-folder point
     * gets a "length" attribute holding its distance from that location, in metres as
     * Location.distanceTo returns it. Folders never get this attribute.
     */
    @Override
    void queryItems(final String selection, final String[] selectionArgs, final QueryCallback callback) {
        new AsyncTask<Void, Void, ArrayList<WayPoint>>() {

            @Override
            protected ArrayList<WayPoint> doInBackground(Void... params) {
                ArrayList<WayPoint> items = db.queryPoints(selection, selectionArgs, null, null);

                if (lastLocation != null && items != null) {
                    int len = items.size();
                    for (int i = 0; i < len; i++) {
                        WayPoint wp = items.get(i);
                        if (!wp.isFolder) {
                            Location loc = wp.getLocation();
                            wp.setAttribute("length", lastLocation.distanceTo(loc));
                        }
                    }
                }

                return items;
            }

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            // A fresh adapter replaces the old one on every query. Sorting is applied after it is
            // attached, and the callback runs before dismissProgress.
            @Override
            protected void onPostExecute(ArrayList<WayPoint> items) {

                // If the activity or list view went away during the query, the results are dropped
                // without touching the UI.
                if (getActivity() == null || getActivity().isFinishing() || listView2 == null)
                    return;

                updateLocationHeader();

                adapter = new WayPointListAdapter(getActivity(), inflater, items);
                adapter.setLocation(lastLocation);
                adapter.setListener(WaypointListFragment.this);
                listView2.setAdapter(adapter);

                // The current sortOrder is applied to each new adapter, so a reload keeps the
                // order the user chose.
                applySortOrder(adapter, sortOrder);

                if (callback != null)
                    callback.onQueryComplete();
                dismissProgress();
            }
        }.execute();
    }

    @Override
    String formatCountLabel(int count) {
        // The count picks the plural form and also fills the format argument, so 1 and 3 give
        // different phrasings with the number included.
        return getResources().getQuantityString(R.plurals.waypoints, count, count);
    }

    /**
     * The editor activity receives only the point's id, in "wpId", and loads the point itself.
     */
    void openEditor(WayPoint item) {
        Intent intent = new Intent(getActivity(), NSEditWaypointActivity.class);
        intent.putExtra("wpId", item.getId());
        startActivity(intent);
    }

    @Override
    void editItem(WayPoint item) {
        openEditor(item);
    }

    /**
     * Needs exactly two points; the first in the list becomes the route start and the second the
     * end.
     */
    protected void openRoute(ArrayList<WayPoint> wpoints) {

        if (wpoints == null || wpoints.size() != 2)
            return;

        Intent intent = new Intent(getActivity(), NSCalcRouteFragmentActivity.class);
        intent.putExtra("start.gp", wpoints.get(0).getPoint());
        intent.putExtra("end.gp", wpoints.get(1).getPoint());
        startActivity(intent);
    }

    /**
     * Depends on adapter, so it can be used only after a query has completed.
     */
    WayPoint getWayPoint(int position) {
        return adapter.getItem(position);
    }

    /**
     * Moves only the selected points, not selected folders, into folderId by setting each parentId
     * and saving them in one update. It then reloads and ends the action mode. An empty selection
     * changes nothing.
     */
    @Override
    public void selectFolder(long folderId) {
        if (selectedItems == null || selectedItems.size() == 0)
            return;

        for (WayPoint wp : selectedItems) {
            wp.parentId = folderId;
        }
        getDb().updatePoints(selectedItems);
        reloadFolder();
        finishActionMode();
    }

    @Override
    void reloadFolder() {
        super.reloadFolder();
        // After the base reload, the current sort order is applied again to the adapter.
        applySortOrder(adapter, sortOrder);
    }

    /**
     * Used whenever requestCode is non-zero; its single Select action passes the selected points
     * to NSWaypointListFragmentActivity.finishWithPoints, and it does nothing when the host is
     * another activity.
     */
    class SingleSelectCallback extends AbstractListFragment.ListActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem mi = menu.add(Menu.NONE, 21, 0, R.string.select);
            MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Returning false with an empty selection leaves the click unhandled.
            if (selectedItems == null || selectedItems.size() == 0)
                return false;

            switch (item.getItemId()) {
                case 21:
                    FragmentActivity act = getActivity();
                    if (act instanceof NSWaypointListFragmentActivity) {
                        ((NSWaypointListFragmentActivity) act).finishWithPoints(selectedItems);
                    }
                    return true;
            }

            return false;
        }
    }

    /**
     * Used when requestCode is 0. The constructor passes the base class the action ids plus 2, 7
     * and 8.
     */
    class MultiSelectCallback extends FolderItemListFragment2<WayPoint>.SelectionActionModeCallback {

        MultiSelectCallback() {
            super(multiSelectActionIds, 2, 7, 8);
        }

        /**
         * Returns false when nothing is selected. Actions 10, 11, 2, 8, 7, 22 and 15 use only the
         * first selected point, while the others work on the whole selection.
         */
        private boolean handleAction(ActionMode mode, MenuItem item) {
            if (selectedItems == null || selectedItems.size() == 0)
                return false;

            switch (item.getItemId()) {
                // Opens the coordinate editor for the first selected point, passing its id as
                // "wp.id".
                case 10:
                    WayPoint wp = selectedItems.get(0);
                    Intent intent = new Intent(getActivity(), AddWaypointFromCoordinatesActivity.class);
                    intent.putExtra("wp.id", wp.getId());
                    startActivity(intent);
                    return true;

                case 1:
                    // With requestCode 0 the points are shown; otherwise they are returned to an
                    // NSWaypointListFragmentActivity host.
                    if (requestCode == 0) {
                        showWaypoints(selectedItems);
                    } else {
                        FragmentActivity act = getActivity();
                        if (act instanceof NSWaypointListFragmentActivity) {
                            ((NSWaypointListFragmentActivity) act).finishWithPoints(selectedItems);
                        }
                    }
                    return true;

                case 11:
                    intent = new Intent(getActivity(), AddWaypointFromCoordinatesActivity.class);
                    intent.putExtra("wp.id", selectedItems.get(0).getId());
                    startActivity(intent);
                    return true;

                case 5:
                    exportSelection(selectedItems);
                    return true;

                case 6:
                    shareWaypoints(selectedItems);
                    return true;

                case 2:
                    startNavigationAndClose(selectedItems.get(0));
                    return true;

                case 8:
                    navigateTo(selectedItems.get(0));
                    return true;

                case 7:
                    showOnMap(selectedItems.get(0));
                    return true;

                case 12:
                    openRoute(selectedItems);
                    return true;

                case 16:

                    // Builds one route from all selected points. Its name joins the first and last
                    // point names, so points A, B and C give "A - C". RoutePointSorter reorders
                    // the points before the route is stored.
                    AsyncTask<Void, Void, Boolean> task = new ProgressTask<Void, Void, Boolean>(getActivity()) {

                        @Override
                        protected Boolean doInBackground(Void... unused) {
                            ArrayList<WayPoint> wpoints = selectedItems;
                            RouteStore routeStore = RouteStore.getInstance(getActivity());

                            WayPoint routeInfo = new WayPoint(wpoints.get(0).getName() + " - " + wpoints.get(wpoints.size() - 1).getName());
                            ArrayList<AGeoPoint> pts = new ArrayList<AGeoPoint>();
                            for (WayPoint wpItem : wpoints) {
                                pts.add(wpItem.getPoint());
                            }
                            RoutePointSorter sorter = new RoutePointSorter();

                            routeStore.insertPoints(routeInfo, sorter.orderPoints(pts));
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            // The route list opens after the insert, whatever result came back.
                            startActivity(new Intent(getActivity(), NSP2PRouteListFragmentActivity.class));
                        }

                    };
                    task.execute();
                    return true;

                // Sends the first selected point as JSON through SyncClient. When a global id
                // comes back, it is saved in that point's "global_id" column and an indefinite
                // snackbar reports it. A JSONException is only logged.
                case 22: {
                    try {
                        // The key is captured as final so the callback can update the same row
                        // later.
                        final long wpId = selectedItems.get(0).key;
                        final JSONObject o = db.toJson(wpId);
                        SyncClient.GlobalIdCallback cb = new SyncClient.GlobalIdCallback() {
                            @Override
                            void onGlobalId(long globalId) {
                                ContentValues cv = new ContentValues();
                                cv.put("global_id", globalId);
                                db.updateById(wpId, cv);

                                Snackbar.make(rootView, "Item created with global id " + globalId, Snackbar.LENGTH_INDEFINITE).show();
                            }
                        };

                        new SyncClient(getContext()).send(getActivity(), R.id.root, o, cb);
                    } catch (JSONException e) {
                        AppLog.logException(e);
                    }
                }
                return true;

                case 15:
                    // Uploads the first selected point, identified by its key.
                    new WayPointUploadTask(getActivity()).execute(selectedItems.get(0).key);
                    return true;

                case 13:
                    showElevations(selectedItems);
                    return true;

                case 202:
                    // Opens the folder chooser for the selected points, titled with the waypoints
                    // label.
                    showFolderChooser(selectedItems, getString(R.string.waypoints));
                    return true;
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The base callback gets each click first, and only ids it does not claim reach
            // handleAction.
            if (super.onActionItemClicked(mode, item)) {
                return true;
            }

            return handleAction(mode, item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Item 1 reads "show on map" when requestCode is 0 and "select" otherwise.
            MenuItem miSelect = menu.add(Menu.NONE, 1, 0, requestCode == 0 ? R.string.show_on_map : R.string.select);
            MenuItemCompat.setShowAsAction(miSelect, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem miNavigate = menu.add(Menu.NONE, 2, 0, R.string.Goto);
            MenuItemCompat.setShowAsAction(miNavigate, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem miMove = menu.add(Menu.NONE, 202, 0, getString(R.string.move) + "\u2026");
            MenuItemCompat.setShowAsAction(miMove, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem miDelete = menu.add(Menu.NONE, 200, 0, R.string.delete);
            MenuItemCompat.setShowAsAction(miDelete, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // The Edit submenu holds the rename item (201) and the coordinate editor item (10).
            SubMenu editSM = menu.addSubMenu(Menu.NONE, 9, 0, getString(R.string.edit) + "\u2026");
            MenuItem miEditName = editSM.add(Menu.NONE, 201, 0, R.string.edit_name);
            MenuItemCompat.setShowAsAction(miEditName, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            MenuItem miEditCoordinates = editSM.add(Menu.NONE, 10, 0, R.string.edit_coordinates);
            MenuItemCompat.setShowAsAction(miEditCoordinates, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem miExport = menu.add(Menu.NONE, 5, 0, R.string.export);
            MenuItemCompat.setShowAsAction(miExport, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem miShare = menu.add(Menu.NONE, 6, 0, R.string.share);
            MenuItemCompat.setShowAsAction(miShare, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem miShowOnMap = menu.add(Menu.NONE, 7, 0, R.string.use_with_other_apps);
            MenuItemCompat.setShowAsAction(miShowOnMap, MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem miNavigateGoogle = menu.add(Menu.NONE, 8, 0, R.string.start_google_navigation);
            MenuItemCompat.setShowAsAction(miNavigateGoogle, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            super.onPrepareActionMode(mode, menu);

            // Enable rules by selection size: 1, 6 and 5 need at least one point, 10 exactly one,
            // 16 more than one, and 12 exactly two. With two points selected, route 12 is enabled
            // and coordinate edit 10 is disabled.
            int count = selectedItems.size();
            setItemEnabled(menu, 1, count > 0);
            setItemEnabled(menu, 6, count > 0);
            setItemEnabled(menu, 5, count > 0);
            setItemEnabled(menu, 10, count == 1);
            setItemEnabled(menu, 16, count > 1);
            setItemEnabled(menu, 12, count == 2);
            return true;
        }
    }

    @Override
    ActionMode.Callback createActionModeCallback() {
        // requestCode 0 gives the full multi-select actions, and any other value gives the single
        // Select action.
        if (requestCode == 0) {
            return new MultiSelectCallback();
        } else {
            return new SingleSelectCallback();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are handled. For request code 16711715 the ids in "sel.items" are
        // deleted, and any exception while reading them is logged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 16711715:
                    if (data != null) {
                        try {
                            long[] ids = data.getLongArrayExtra("sel.items");
                            if (ids != null && ids.length > 0) {
                                deleteWaypoints(ids);
                            }
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestCode must be set here, before the view and action mode use it.
        Intent it = getActivity().getIntent();
        if (it != null) {
            this.requestCode = it.getIntExtra("req_code", 0);
        }
        this.db = WayPointStore.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // All items share group 100. With finishOnDestroy only Import stays always visible and the
        // rest move to the overflow menu.
        int group = 100;
        int order = 0;

        // import
        MenuItem mi = menu.add(group, 104, order, R.string.Import);
        mi.setIcon(R.drawable.jk_tb_import);
        MenuItemCompat.setShowAsAction(mi, finishOnDestroy ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // add waypoint
        mi = menu.add(group, 105, order, R.string.add_waypoint);
        MenuItemCompat.setShowAsAction(mi, finishOnDestroy ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi.setIcon(R.drawable.jk_tb_add_waypoint);

        // new folder
        mi = menu.add(group, 120, order, R.string.new_folder);
        MenuItemCompat.setShowAsAction(mi, finishOnDestroy ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi.setIcon(R.drawable.jk_tb_new_folder);

        // sort order
        SubMenu sm = menu.addSubMenu(group, 130, order, R.string.order_by___);
        sm.add(Menu.NONE, 131, 0, R.string.date);
        sm.add(Menu.NONE, 132, 0, R.string.name);
        sm.add(Menu.NONE, 133, 0, R.string.distance);

        // getItem gives the submenu's own menu item, so the icon and show-as-action setting apply
        // to the Order-by entry.
        MenuItem miSortOptions = sm.getItem();
        miSortOptions.setIcon(R.drawable.jk_tb_sort);
        MenuItemCompat.setShowAsAction(miSortOptions, finishOnDestroy ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem miSelectAll = menu.add(group, 108, order, R.string.select_all);
        MenuItemCompat.setShowAsAction(miSelectAll, MenuItemCompat.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class builds rootView and listView2 before the choice mode is set here.
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        // Single choice only for requestCode 1; every other value allows multiple choices.
        listView2.setChoiceMode(requestCode == 1 ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onFilterComplete(int count) {
        // Only a filter with no matches changes the empty-view text; it is not set back when later
        // filters match.
        if (count == 0) {
            emptyView.setText(getString(R.string.no_items_matching_filter));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WayPoint wp = adapter.getItem(position);
        // With requestCode 1, tapping a point adds it to an NSWaypointListFragmentActivity host.
        // Taps on folders, and all taps in other modes, go to the base handler.
        if (wp.isFolder || requestCode != 1) {
            super.onItemClick(parent, view, position, id);
        } else {
            FragmentActivity act = getActivity();
            if (act instanceof NSWaypointListFragmentActivity) {
                ((NSWaypointListFragmentActivity) act).addPoint(wp);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case 104:
                ActivityResultHelper.startImport(getActivity());
                return true;

            case 105:
                Intent intent = new Intent(getActivity(), AddWaypointFromCoordinatesActivity.class);
                // Scene transitions need API level 21, so older devices start the activity without
                // them.
                if (Build.VERSION.SDK_INT < 21) {
                    startActivity(intent);
                } else {
                    getActivity()
                            .startActivity(intent,
                                    ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                }
                return true;

            // Items 131, 132 and 133 map to sort orders 0, 1 and 2: date, name and distance.
            case 131:
                applySortOrder(adapter, 0);
                return true;

            case 132:
                applySortOrder(adapter, 1);
                return true;

            case 133:
                applySortOrder(adapter, 2);
                return true;

            // Select all sorts each row into selectedFolders or selectedItems by isFolder, checks
            // it in the list, and then refreshes the action mode.
            case 108:
                int size = listView2.getCount();
                WayPoint wp;
                for (int i = 0; i < size; i++) {
                    wp = (WayPoint) listView2.getItemAtPosition(i);
                    if (wp.isFolder) {
                        selectedFolders.add(wp);
                    } else {
                        selectedItems.add(wp);
                    }
                    listView2.setItemChecked(i, true);
                }
                updateActionMode();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Paired with onResume: a new TrackingServiceConnection is created on each resume and unbound on each
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        serviceConnection.unbind();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new connection object is created on every resume, replacing the one unbound in the
        // previous onPause.
        serviceConnection = new TrackingServiceConnection(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
