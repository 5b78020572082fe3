/*
 * Shows stored tracks and their folders in a list and runs track actions on the rows the user
 * selects. Each background query in queryItems loads rows from TrackDatabase, adds a distance from
 * the last known location, then replaces trackAdapter and reapplies the current sort order.
 * Selected rows open an action mode whose menu ids are dispatched in handleActionItem, while
 * options-menu ids and dialog results arrive through onOptionsItemSelected, onNameResult,
 * selectFolder and onActivityResult. trackAdapter is assigned only in queryItems, so getTrack,
 * indexOf and deleteTracks depend on a query having completed first.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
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
import android.widget.Toast;

import com.miberen.mapapp.dlg.FolderSelectDialogFragment;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PolylineSimplifier;
import com.miberen.mapapp.util.ScreenUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Lists tracks and their folders.
 */
public class TrackListFragment extends FolderItemListFragment2<Poi> implements FolderSelectDialogFragment.FolderCallbacks, NameEntryDialog.OnNameResultListener {

    /**
     * Captured in onCreateView and used later when queryItems builds each new adapter.
     */
    private LayoutInflater layoutInflater;
    /**
     * Replaced on every completed query; earlier instances are dropped from the list view.
     */
    private TrackListAdapter trackAdapter;
    /**
     * Set in onCreate from the application context and shared by the background tasks and dialog
     * callbacks.
     */
    private TrackDatabase trackDatabase;

    /**
     * Handed to the action mode callback's superclass; the values are the same ids
     * handleActionItem uses for the map dialog, move and details actions.
     */
    private static final ArrayList<Integer> sortMenuIds = new ArrayList<>();

    static {
        sortMenuIds.add(8);
        sortMenuIds.add(202);
        sortMenuIds.add(2);
    }

    /**
     * Implemented by a host activity that uses this list as a picker; pickTracks delivers the
     * chosen ids here only when finishOnDestroy is set.
     */
    interface TrackSelectionListener {
        void onTracksPicked(long[] ids);
    }

    public TrackListFragment() {
        super(R.string.no_tracks_yet);
    }

    /**
     * Deletes in the background, then mirrors the deletion in the adapter without requerying. The
     * post step stops if the activity is gone or finishing, so views are not touched after that,
     * and clears checked choices before rows are removed.
     */
    private void deleteTracks(final long[] ids) {
        new ProgressTask<Void, Void, Void>(getActivity()) {

            @Override
            protected Void doInBackground(Void... params) {
                trackDatabase.deleteTracks(ids);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                listView2.clearChoices();

                for (long id : ids) {
                    Poi item = trackAdapter.findItemById(id);
                    trackAdapter.remove(item);

                }
                trackAdapter.notifyDataSetChanged();
                showProgress();
            }
        }.execute((Void) null);
    }

    /**
     * When finishOnDestroy is false the tracks are shown on the map; otherwise they go to the host
     * activity, and nothing happens if it does not implement TrackSelectionListener.
     */
    private void pickTracks(long[] ids) {
        FragmentActivity activity = getActivity();
        if (!finishOnDestroy) {
            TrackDatabase.showTracksOnMap(activity, ids, true);
        } else {
            if (activity instanceof TrackSelectionListener) {
                ((TrackSelectionListener) activity).onTracksPicked(ids);
            }
        }
    }

    private void openTrackDetails(long id) {
        Intent intent = new Intent(getActivity(), NSTrackDetailsFragmentActivity.class);
        intent.putExtra("trackId", id);
        startActivity(intent);
    }

    private void shareTracks(long[] ids) {
        TrackDatabase.showExportDialog(getActivity(), ids);
    }

    private void shareTrack(long id) {
        TrackDatabase.showShareDialog(getActivity(), id);
    }

    /**
     * Starts whatever class AppHelper reports as the fallback, passing the id under "track_id".
     */
    private void openTrackMap(long id) {
        Class<?> fallbackCls = AppHelper.getFallbackClass();
        Intent intent = new Intent(getActivity(), fallbackCls);
        intent.putExtra("track_id", id);
        startActivity(intent);
    }

    /**
     * Builds a return route from a track: its points are thinned with tolerance 25 under a planar
     * metric, reversed, converted to AGeoPoint and stored in RouteStore together with the full
     * point list. For a track named Hike the start waypoint is named with the track_back text
     * followed by 'Hike'. Orientation is locked before the task and unlocked afterwards so a
     * rotation does not recreate the activity while it runs. The returned route id is not used;
     * the route list is opened instead.
     */
    private void createTrackRoute(final long trackId) {
        new ProgressTask<Void, Void, Long>(getActivity()) {

            @Override
            protected Long doInBackground(Void... params) {
                Poi track = trackDatabase.getTrack(trackId);

                ArrayList<GeoPoint> trackPts = trackDatabase.getTrackPoints(trackId);
                PolylineSimplifier<GeoPoint> simplifier = new PolylineSimplifier<>(new PolylineSimplifier.PlanarPointMetric(), new GeoPoint(0.0, 0.0));
                ArrayList<GeoPoint> simplifiedPts = simplifier.simplify(25f, trackPts);
                // the route leads back along the track, so the points run in reverse
                Collections.reverse(simplifiedPts);

                RouteStore routeStore = RouteStore.getInstance(getActivity());
                WayPoint startPt = new WayPoint(getString(R.string.track_back) + " '" + track.name + "'");
                ArrayList<AGeoPoint> ptsToSave = new ArrayList<>();
                for (GeoPoint simpPt : simplifiedPts) {
                    ptsToSave.add(simpPt.getGeoPoint());
                }

                return routeStore.insertTrack(startPt, ptsToSave, trackPts);
            }

            @Override
            protected void onPostExecute(Long id) {
                super.onPostExecute(id);

                ScreenUtil.setOrientationLocked(getActivity(), false);

                startActivity(new Intent(getActivity(), NSP2PRouteListFragmentActivity.class));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ScreenUtil.setOrientationLocked(getActivity(), true);
            }
        }.execute();
    }

    /**
     * Opens CacheMapDialog with type 0 and the track id in its arguments.
     */
    private void showTrackDialog(long id) {
        CacheMapDialog dlg = new CacheMapDialog();
        Bundle b = new Bundle();
        b.putInt("type", 0);
        b.putLong("trackOrRouteId", id);
        dlg.setArguments(b);
        FragmentDialogs.showDialog(this, dlg);
    }

    /**
     * Returns false after showing the pro dialog when the pro feature is locked; otherwise the
     * result comes from the connectivity check, which uses 8, the same request code
     * onActivityResult answers by opening the map dialog.
     */
    private boolean hasExportPermission(long trackId) {
        if (!AppHelper.isProFeatureUnlocked((Context) getActivity())) {
            AppHelper.showProDialogNoMessage(getActivity());
            return false;
        }

        return ConnectivityReceiver.checkConnectionForDownload(getActivity(), this, trackId, 8);
    }

    @Override
    int positionOfItem(Poi item) {
        return indexOf(item);
    }

    /**
     * Returns -1 for null; otherwise the adapter looks up the row by the track's key.
     */
    int indexOf(Poi track) {
        return track != null ? trackAdapter.findPositionById(track.key) : -1;
    }

    @Override
    Poi getItemAt(int i) {
        return getTrack(i);
    }

    /**
     * Returns the rows whose parentId matches, ordered by itemType descending and then by name.
     */
    @Override
    public ArrayList<Poi> listFolders(long parentId) {
        TrackDatabase tdb = TrackDatabase.getInstance(getActivity().getApplicationContext());

        String orderBy = "itemType" + " DESC, " + "name";

        return tdb.queryTracks("parentId=?",
                new String[]{Long.toString(parentId)}, orderBy);
    }

    @Override
    ArrayList<Poi> queryByIds(long[] ids) {
        return trackDatabase.getTracksById(ids);
    }

    /**
     * Code 120 matches the new-folder menu id and creates a folder. Code 201 matches the edit
     * action id and renames a track, but only when exactly one id is passed. Both cases reload the
     * folder afterwards.
     */
    @Override
    public void onNameResult(int code, String name, long[] extra, Bundle data) {
        switch (code) {
            case 120:
                Toast.makeText(getActivity(), name, Toast.LENGTH_SHORT).show();
                trackDatabase.createFolder(getActivity(), name);
                reloadFolder();
                break;

            case 201:
                if (extra != null && extra.length == 1) {
                    Poi track = trackDatabase.getTrack(extra[0]);
                    track.name = name;
                    trackDatabase.updateTrack(track);
                    reloadFolder();
                }
                break;
        }
    }

    /**
     * Queries in the background, newest _id first, and attaches distances before the rows reach
     * the adapter.
     */
    @Override
    void queryItems(final String selection, final String[] selectionArgs, final QueryCallback callback) {
        new AsyncTask<Void, Void, ArrayList<Poi>>() {

            @Override
            protected ArrayList<Poi> doInBackground(Void... voids) {
                TrackDatabase tdb = TrackDatabase.getInstance(getActivity());

                ArrayList<Poi> tracks = tdb.queryTracks(selection,
                        selectionArgs, "_id" + " DESC");

                // Distances are filled only when a last location is known, and folder rows are
                // skipped.
                if (lastLocation != null && tracks != null) {
                    GeoPoint gp;
                    Location loc;
                    int n = tracks.size();
                    for (int i = 0; i < n; i++) {
                        Poi track = tracks.get(i);
                        if (track.isFolder) {
                            continue;
                        }

                        gp = tdb.getLastTrackPoint(track.key);
                        if (gp != null) {
                            loc = new Location("");
                            loc.setLatitude(gp.getLatitude());
                            loc.setLongitude(gp.getLongitude());

                            // Location.distanceTo gives meters from the last known location to the
                            // track's final point, stored under "length".
                            track.setAttribute("length", lastLocation.distanceTo(loc));
                        }
                    }
                }


                return tracks;
            }

            @Override
            protected void onPostExecute(ArrayList<Poi> tracks) {
                super.onPostExecute(tracks);

                updateLocationHeader();

                // A fresh adapter is built for each query, but only while the activity is alive;
                // dismissProgress runs either way.
                if (getActivity() != null && !getActivity().isFinishing() && getActivity().getApplicationContext() != null) {
                    trackAdapter = new TrackListAdapter(getActivity().getApplicationContext(), layoutInflater, tracks);
                    trackAdapter.setLocation(lastLocation);
                    trackAdapter.setListener(TrackListFragment.this);
                    listView2.setAdapter(trackAdapter);
                    applySortOrder(trackAdapter, sortOrder);
                    if (callback != null) {
                        callback.onQueryComplete();
                    }
                }
                dismissProgress();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }
        }.execute();
    }

    @Override
    String formatCountLabel(int count) {
        // Picks the plural form of the tracks string that matches count, for example "1 track"
        // against "3 tracks".
        return getResources().getQuantityString(R.plurals.tracks, count, count);
    }

    @Override
    void editItem(Poi item) {
        editTrack(item);
    }

    void editTrack(Poi track) {
        Intent i = new Intent(getActivity(), NSEditTrackActivity.class);
        i.putExtra("trackId", track.key);
        startActivity(i);
    }

    Poi getTrack(int idx) {
        return trackAdapter.getItem(idx);
    }

    /**
     * Does nothing with an empty selection. Otherwise each selected item gets the new parentId,
     * all are written in one call, and the list is reloaded before the action mode ends.
     */
    @Override
    public void selectFolder(long id) {
        if (selectedItems == null || selectedItems.size() == 0) {
            return;
        }

        for (Item track : selectedItems) {
            track.parentId = id;
        }

        TrackDatabase.getInstance(getActivity()).updateParentIds(selectedItems);
        reloadFolder();
        finishActionMode();
    }

    /**
     * The base reload does not know about this adapter, so the current sortOrder is applied again
     * afterwards.
     */
    @Override
    void reloadFolder() {
        super.reloadFolder();
        applySortOrder(trackAdapter, sortOrder);
    }

    @Override
    ActionMode.Callback createActionModeCallback() {
        return new TrackActionModeCallback();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Ignores any result that is not RESULT_OK. Request 8 opens the map dialog when "_id" is
     * present, and 16711715 deletes whichever rows are checked at that moment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        long[] ids;
        switch (requestCode) {
            case 8:
                long id = data.getLongExtra("_id", -1);
                if (id != -1) {
                    showTrackDialog(id);
                }
                break;

            case 16711715:
                ids = getCheckedItemIds();
                deleteTracks(ids);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is enabled only when the list is selectable.
        setHasOptionsMenu(selectable);

        trackDatabase = TrackDatabase.getInstance(getActivity().getApplicationContext());
    }

    /**
     * All items go into group 101. New folder and the sort submenu show as actions only when
     * finishOnDestroy is false; import always may.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem mi = menu.add(101, 100, 0, R.string.import_track);
        mi.setIcon(R.drawable.jk_tb_import);
        MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        mi = menu.add(101, 120, 0, R.string.new_folder);
        MenuItemCompat.setShowAsAction(mi, finishOnDestroy ? 0 : MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        mi.setIcon(R.drawable.jk_tb_new_folder);

        SubMenu subMenu = menu.addSubMenu(101, 130, 0, R.string.order_by___);
        subMenu.add(Menu.NONE, 131, Menu.NONE, R.string.date);
        subMenu.add(Menu.NONE, 132, Menu.NONE, R.string.name);
        subMenu.add(Menu.NONE, 133, Menu.NONE, R.string.distance);
        mi = subMenu.getItem();

        mi.setIcon(R.drawable.jk_tb_sort);
        MenuItemCompat.setShowAsAction(mi, finishOnDestroy ? 0 : MenuItemCompat
                .SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.layoutInflater = layoutInflater;

        return super.onCreateView(layoutInflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
    }

    /**
     * Sort items 131, 132 and 133 map to sort orders 0, 1 and 2, labelled date, name and distance.
     * Any other id, including 120 for a new folder, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
            case 100:
                ActivityResultHelper.startImport(getActivity());
                break;

            case 131:
                applySortOrder(trackAdapter, 0);
                break;

            case 132:
                applySortOrder(trackAdapter, 1);
                break;

            case 133:
                applySortOrder(trackAdapter, 2);
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds and dispatches the selection menu for tracks. Ids the superclass handles are never
     * passed to handleActionItem.
     */
    private class TrackActionModeCallback extends SelectionActionModeCallback {

        TrackActionModeCallback() {
            super(sortMenuIds, 2, 201, 6);
        }

        /**
         * Returns false when nothing is selected. Single-track actions use the first selected
         * item, while export (5) and show on map (1) act on every selected id.
         */
        private boolean handleActionItem(ActionMode actionMode, MenuItem item) {
            boolean handled = true;
            if (selectedItems == null || selectedItems.size() == 0) {
                return false;
            }
            Item firstItem = selectedItems.get(0);
            final long trackId = firstItem.key;

            switch (item.getItemId()) {
                case 8:
                    if (hasExportPermission(trackId)) {
                        showTrackDialog(trackId);
                    }
                    break;

                case 6:
                    shareTrack(trackId);
                    break;

                case 5:
                    shareTracks(getSelectedItemIds());
                    break;

                case 1:
                    pickTracks(getSelectedItemIds());
                    break;

                case 2:
                    openTrackDetails(trackId);
                    break;

                case 202:
                    showFolderChooser(selectedItems, getString(R.string.tracks));
                    break;

                case 10:
                    openTrackMap(trackId);
                    break;

                case 11:
                    createTrackRoute(trackId);
                    break;

                case 14: {
                    // writes the track as JSON and sends it to the sync server
                    try {
                        JSONObject trackObj = trackDatabase.exportTrackJson(trackId);

                        try {
                            // A write failure is only logged, and the JSON is sent to the server
                            // anyway.
                            File trackFile = new File(AppHelper.getCacheRootDir(getContext()), "track.json");
                            FileWriter trackFW = new FileWriter(trackFile);
                            trackFW.write(trackObj.toString());
                            trackFW.close();
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }

                        SyncClient syncClient = new SyncClient(getContext());
                        // When the server answers with a global id it is saved in the track's
                        // global_id column and shown in a snackbar that stays until dismissed.
                        syncClient.send(getActivity(), R.id.root, trackObj, new SyncClient.GlobalIdCallback() {
                            @Override
                            void onGlobalId(long globalId) {
                                ContentValues values = new ContentValues();
                                values.put("global_id", globalId);
                                trackDatabase.updateTrackValues(trackId, values);
                                Snackbar.make(rootView, "Item created with global id " + globalId, Snackbar.LENGTH_INDEFINITE).show();
                            }
                        });

                    } catch (Exception e) {
                        // Any failure in exporting, writing or sending is logged instead of being
                        // shown to the user.
                        AppLog.logException(e);
                    }
                    break;
                }

                default:
                    handled = false;
            }

            return handled;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return super.onActionItemClicked(mode, item) || handleActionItem(mode, item);
        }

        /**
         * Play Track animation is added only when AppHelper reports a fallback class, which
         * openTrackMap needs.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem mi = menu.add(android.view.Menu.NONE, 1, android.view.Menu.NONE, R.string.show_on_map);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            mi = menu.add(android.view.Menu.NONE, 2, android.view.Menu.NONE, R.string.show_details);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            mi = menu.add(android.view.Menu.NONE, 202, android.view.Menu.NONE, getString(R.string.move) + "\u2026");
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            mi = menu.add(android.view.Menu.NONE, 200, android.view.Menu.NONE, R.string.delete);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            mi = menu.add(android.view.Menu.NONE, 201, android.view.Menu.NONE, R.string.edit);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            mi = menu.add(android.view.Menu.NONE, 5, android.view.Menu.NONE, R.string.export);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);


            mi = menu.add(android.view.Menu.NONE, 6, android.view.Menu.NONE, R.string.share);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            if (AppHelper.hasFallbackClass()) {
                mi = menu.add(android.view.Menu.NONE, 10, android.view.Menu.NONE, "Play Track animation");
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }

            mi = menu.add(Menu.NONE, 11, Menu.NONE, R.string.track_back);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        /**
         * Show on map (id 1) is enabled only while at least one row is selected.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            super.onPrepareActionMode(mode, menu);

            setItemEnabled(menu, 1, selectedItems.size() > 0);

            return true;
        }
    }
}
