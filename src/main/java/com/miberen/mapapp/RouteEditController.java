/*
 * Runs the route editing mode as an ActionMode callback. onCreateActionMode builds the menu and
 * the distance view and suspends the waypoint overlay. It then takes the RouteOverlay at layer 9
 * as the editor and, for a stored route, loads its points and fits the map to them. Touch, tap and
 * menu handlers pass edits to that editor, then either start a background routing calculation
 * (when autoCalcRoute is set) or only refresh the distance text and menu state.
 * onDestroyActionMode saves the route unless finishAndSkipSave ran first, resumes the waypoint
 * overlay, stores the chosen vehicle and removes the editor layer; routeEditor is only set once
 * onCreateActionMode has run.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.mapapp.ui.AProgressbar;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;

/**
 * Controller for the route edit mode incl. undo/redo.
 */
class RouteEditController implements ActionMode.Callback, RouteOverlay.MapViewProvider {

    /**
     * Application context, used for turning formatted distances into display strings.
     */
    private final Context appContext;
    private TileMapActivity activity;

    /**
     * Routing panel with checkbox, progress bar and vehicle spinner; it stays null until the
     * connectivity check calls back, so onDestroyActionMode checks it before removing it.
     */
    private View routingView;
    /**
     * Set in onCreateActionMode and cleared in the finally block of onDestroyActionMode; the touch
     * handlers return false while it is unset.
     */
    private boolean active;
    private ActionMode actionMode;
    private RouteOverlay routeEditor;
    /**
     * True only when this controller suspended the waypoint overlay, so teardown resumes it only
     * in that case.
     */
    private boolean layerEnabledHere;
    /**
     * Set by finishAndSkipSave so that onDestroyActionMode skips its automatic save.
     */
    private boolean finishing;
    /**
     * Last successful routing result; updateDistanceText and saveRoute read it only while
     * autoCalcRoute is true.
     */
    GraphHopperRouter.RouteResult routeResult;
    /**
     * Route record, null until it is loaded for a stored route or created by the first save.
     */
    private WayPoint route;
    /**
     * Mirrors the routing checkbox; each edit handler picks between recalcRoute and
     * refreshActionMode based on it.
     */
    boolean autoCalcRoute = false;
    /**
     * -1 marks a route that is not yet stored. onCreateActionMode loads points from RouteStore
     * only for other ids, and the first save builds the route record (a WayPoint) with this id.
     */
    final long routeId;
    /**
     * Vehicle name passed to the router; onCreateActionMode replaces it from preferences and
     * onDestroyActionMode writes it back.
     */
    private String routeType = GraphHopperRouter.vehicleAt(0);
    /**
     * The routing widgets are created together in the connectivity callback, so the progressBar
     * null check also guards the spinner and the checkbox.
     */
    private CheckBox calcRouteCheckBox;
    private AProgressbar progressBar;
    private Spinner routeTypeSpinner;
    private SharedPreferences prefs;
    private GraphHopperRouter routeCalculator;
    /**
     * Reused holder for the formatted distance value and its unit.
     */
    private FormattedValue distUnits = new FormattedValue();
    private TextView distanceView;
    private ImageView infoView;

    /**
     * Constructor for new, unsaved routes.
     */
    RouteEditController(TileMapActivity activity) {
        // Delegates with id -1, marking a route that has no stored record yet.
        this(activity, -1);
        this.active = true;
    }

    /**
     * Constructor for editing a persisted route.
     */
    RouteEditController(TileMapActivity activity, long routeId) {
        this.activity = activity;
        this.routeId = routeId;
        this.appContext = activity.getApplicationContext();
        // The router is created here; onCreateActionMode checks it before building the routing
        // panel.
        routeCalculator = new GraphHopperRouter();
    }

    /**
     * Routes with fewer than two points are never saved. The first save creates a route record with
     * a unique name and later saves reuse it. For a new route, a successful routed result is saved in
     * place of the edited points; a stored route is updated with its edited points.
     */
    private void saveRoute(boolean silent) {
        if (routeEditor.getRouteSize() < 2) {
            return;
        }

        if (route == null) {
            RouteStore rs = RouteStore.getInstance(activity);
            String routeName = rs.uniqueRouteName(activity.getString(R.string.route));
            route = new WayPoint(routeId, routeName);
        }

        // The routed points replace the edited points only when routing is on, the last
        // calculation succeeded and the record still has key -1L.
        if (autoCalcRoute && routeResult != null && routeResult.success && route.key == -1L) {
            activity.saveRouteRecord(silent, route, routeResult.route);
        } else {
            activity.saveRouteRecord(silent, route, routeEditor.getRoute());
        }
    }

    /**
     * Takes the editor's current points; with fewer than two it clears any routed line and
     * refreshes. Otherwise it routes them with routeType on a background thread and applies the
     * result on the UI thread.
     */
    private void recalcRoute() {
        final ArrayList<AGeoPoint> points = routeEditor.getRoute();
        if (points == null || points.size() < 2) {
            routeEditor.clearRoute();
            refreshActionMode();
            return;
        }

        /*
         * calculate it in background
         */
        new AsyncTask<Void, Void, GraphHopperRouter.RouteResult>() {

            @Override
            protected GraphHopperRouter.RouteResult doInBackground(Void... params) {
                return routeCalculator.route(routeType, points);
            }

            @Override
            protected void onPostExecute(GraphHopperRouter.RouteResult result) {
                applyResult(result);
            }

            // Locks the vehicle spinner and the checkbox during the calculation, so the settings
            // cannot change while a result is pending.
            protected void onPreExecute() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    routeTypeSpinner.setEnabled(false);
                    calcRouteCheckBox.setEnabled(false);
                }
            }

            // Unlocks the routing widgets first, so they come back whether or not routing
            // succeeded.
            protected void applyResult(GraphHopperRouter.RouteResult result) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    routeTypeSpinner.setEnabled(true);
                    calcRouteCheckBox.setEnabled(true);
                }

                // On success the routed points replace the line shown by the editor; on failure
                // the error is shown in a toast and the previous routeResult stays.
                if (result.success == true) {
                    routeResult = result;
                    RouteState.mode = 4;
                    routeEditor.setRoute(result.route.points);

                    MapView mapView = activity.getMapView();
                    mapView.requestRedraw();

                    refreshActionMode();
                } else {
                    Toast.makeText(activity, result.error, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * invalidate makes the action mode call onPrepareActionMode again, which updates the enabled
     * state of the menu items; actionMode must already be set.
     */
    private void refreshActionMode() {
        updateDistanceText();
        actionMode.invalidate();
    }

    /**
     * With routing on and a result present, shows routeResult.route.provider.rating as the length.
     * Otherwise it shows the editor's own route length.
     */
    private void updateDistanceText() {
        if (autoCalcRoute && routeResult != null) {
            distanceView.setText(StringFormatter.getFormattedString(activity, R.string.length_0,
                    UnitFormatter.formatDistanceDefault(routeResult.route.provider.rating, distUnits).toDisplayString(appContext)));
        } else {
            distanceView.setText(StringFormatter.getFormattedString(activity, R.string.length_0,
                    UnitFormatter.formatDistanceDefault(routeEditor.getRouteLength(), distUnits).toDisplayString(appContext)));
        }
    }

    @Override
    public MapView getMapView() {
        return activity.getMapView();
    }

    /**
     * Appends a waypoint's location, carrying its name as the "label" extra, then centers the map
     * on it. A waypoint equal to the current last point is ignored, so picking the same one twice
     * adds no zero-length segment.
     */
    void addWayPoint(WayPoint wp) {
        AGeoPoint wpLoc = wp.getPoint();

        if (routeEditor.getRouteSize() > 0) {
            ArrayList<AGeoPoint> route = routeEditor.getRoute();
            if (route.get(routeEditor.getRouteSize() - 1).equals(wpLoc)) {
                return;
            }
        }

        wpLoc.putExtra("label", wp.getName());
        MapView mapView = activity.getMapView();
        routeEditor.addPoint(mapView, wpLoc);

		/*
         * center map on the current point
		 */
        mapView.setMapCenter(wpLoc);
        mapView.requestRedraw();

        if (autoCalcRoute) {
            recalcRoute();
        } else {
            refreshActionMode();
        }
    }

    /**
     * Passes the tap to the editor; the return value tells the caller whether the editor consumed
     * it.
     */
    boolean onMapTap(float mapTX, float mapTY) {
        if (!active) {
            return false;
        }

        return routeEditor.handleTap(mapTX, mapTY, activity.getMapView());
    }

    /**
     * The editor may consume a long touch over several events, but routing or refreshing runs only
     * on ACTION_UP, so a drag does not start a calculation on every move.
     */
    boolean onTouchEnd(MotionEvent me) {
        if (!active) {
            return false;
        }

        if (routeEditor.handleLongTouch(me, activity.getMapView())) {
            if (me.getAction() == MotionEvent.ACTION_UP) {
                if (autoCalcRoute) {
                    recalcRoute();
                } else {
                    refreshActionMode();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The activity calls onCreateActionMode with this callback; the returned mode is kept for
     * refreshActionMode and the finish methods.
     */
    void startActionMode() {
        actionMode = activity.startSupportActionMode(this);
    }

    boolean onTouchAddPoint(MotionEvent me) {
        if (!active) {
            return false;
        }

        if (routeEditor.handleTouchOnMap(me, activity.getMapView())) {
            // A tap adds a point. Routing starts only once there are at least two points.
            if (autoCalcRoute && routeEditor.getRouteSize() > 1) {
                recalcRoute();
            } else {
                refreshActionMode();
            }
            return true;
        }
        return false;
    }

    /**
     * Finishing leads to onDestroyActionMode, which saves silently when the editor has history.
     */
    void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * The flag must be set before finish, because onDestroyActionMode reads it during the finish
     * call.
     */
    void finishAndSkipSave() {
        finishing = true;
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    boolean isActive() {
        return active;
    }

    /**
     * Ids match the items added in onCreateActionMode: 1 save, 3 delete point, 4 reverse, 5 clear,
     * 6 undo, 7 redo, 8 append waypoint, 9 choose map; unknown ids return false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                saveRoute(false);
            }
            break;
            case 3: {
                if (routeEditor.deleteSelectedPoint(activity.getMapView())) {
                    if (autoCalcRoute) {
                        recalcRoute();
                    }
                }
            }
            break;
            case 4: {
                routeEditor.reverseRouteUndoable(activity.getMapView());
                if (autoCalcRoute) {
                    recalcRoute();
                }
            }
            break;
            case 5: {
                routeEditor.clearRouteUndoable(activity.getMapView());
            }
            break;
            case 6: { // undo
                if (routeEditor.undo()) {
                    if (autoCalcRoute) {
                        recalcRoute();
                    } else {
                        refreshActionMode();
                    }
                }
            }
            break;
            case 7: { // redo
                if (routeEditor.redo()) {
                    if (autoCalcRoute) {
                        recalcRoute();
                    } else {
                        refreshActionMode();
                    }
                }
            }
            break;
            case 8:
                // The waypoint list opens with extra req_code 1; its answer reaches the activity
                // under request code 24.
                Intent pickWpIntent = new Intent(activity, AppHelper.getMapApp(activity).getWaypointListActivity());
                pickWpIntent.putExtra("req_code", 1);
                activity.startActivityForResult(pickWpIntent, 24);
                break;
            case 9:
                activity.openLayerPicker();
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // Save, undo and redo start disabled; onPrepareActionMode enables them from the editor's
        // state.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE, R.string.save).setIcon(R.drawable.jk_tb_save_state).setEnabled(false), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 6, Menu.NONE, R.string.undo).setIcon(R.drawable.jk_tb_undo_state).setEnabled(false), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 7, Menu.NONE, R.string.redo).setIcon(R.drawable.jk_tb_redo_state).setEnabled(false), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, Menu.NONE, R.string.delete_route_point), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 8, Menu.NONE, R.string.append_waypoint), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 4, Menu.NONE, R.string.reverse_route), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 5, Menu.NONE, R.string.clear_route), MenuItemCompat.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 9, Menu.NONE, R.string.choose_map), MenuItemCompat.SHOW_AS_ACTION_NEVER);

        LayoutInflater li = activity.getLayoutInflater();
        // The custom view holding the distance text takes the place of the action mode title.
        View v = li.inflate(R.layout.actionview_p2peditroute, null);
        distanceView = (TextView) v.findViewById(R.id.tv_route_dist);
        mode.setCustomView(v);

        Resources res = activity.getResources();
        // infoView is created only once, so repeated action modes do not add a second view to the
        // overlay container. It is also the image view the editor draws its bitmap into.
        if (infoView == null) {
            infoView = new ImageView(activity);
            infoView.setBackgroundColor(0xFF333333);
            infoView.setVisibility(View.GONE);
            int pad = res.getDimensionPixelSize(R.dimen.dip1);
            infoView.setPadding(pad, pad, pad, pad);

            // A 96dp square panel placed 1dp from the left and 64dp plus 1dp from the top of the
            // main layout.
            int imgW = res.getDimensionPixelSize(R.dimen.dip96);
            int imgH = res.getDimensionPixelSize(R.dimen.dip96);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgW, imgH);
            lp.addRule(RelativeLayout.ALIGN_LEFT);
            lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.dip64);
            lp.topMargin += pad;
            lp.leftMargin = pad;
            activity.getMainLayout().addView(infoView, lp);
        }


        /*
         * Disable the waypoint overlay
		 */
        LayerRegistry layerReg = activity.getLayers();
        // Overlay 2 is cast to WayPointOverlay2 and suspended only if it is active.
        if (layerReg.isOverlayActive(2)) {
            WayPointOverlay2 waypointOverlay = (WayPointOverlay2) layerReg.getOverlay(2);
            waypointOverlay.setSuspended(true);
            layerEnabledHere = true;
        }

		/*
         * Activate the editor
		 */
        routeEditor = (RouteOverlay) layerReg.getOverlay(9);
        routeEditor.setMapViewProvider(this);
        routeEditor.setImageView(infoView);
        // For a stored route, the record and its points are loaded, and the map is centered on
        // their bounds before the points go into the editor.
        if (routeId != -1) {
            RouteStore rs = RouteStore.getInstance(activity);
            route = rs.getRoute(routeId);
            ArrayList<AGeoPoint> locs = rs.getPoints(routeId);
            if (locs != null && locs.size() > 0) {
                BBox bb = BBox.boundsOfLocations(locs);
                MapView mapView = activity.getMapView();
                // One zoom level further out than the level that just fits the bounds, leaving a
                // margin around the route.
                int zoom = mapView.getZoomLevelForBounds(bb) - 1;
                AGeoPoint center = bb.getCenter(new AGeoPoint());
                mapView.setMapCenter(center);
                mapView.setZoomLevel(zoom);
            }
            routeEditor.replaceRoute(locs, routeId);
        }

        updateDistanceText();

        activity.hideTopBar();
        activity.setFollowLocation(false);

        // Preferences file named after this class; "routetype" defaults to the first vehicle.
        this.prefs = activity.getSharedPreferences(RouteEditController.class.getName(), Context.MODE_PRIVATE);
        this.routeType = prefs.getString("routetype", GraphHopperRouter.vehicleAt(0));

        if (routeCalculator != null) {
            // The routing panel is built only when the connectivity check calls back.
            routeCalculator.checkConnectivity(activity, null, new GraphHopperRouter.ConnectionCheckListener() {
                @Override
                public void onResult(boolean isOnline) {

                    routingView = activity.getLayoutInflater().inflate(R.layout.actionmode_editroute_routing, null);
                    calcRouteCheckBox = (CheckBox) routingView.findViewById(R.id.cb_calc_route);
                    calcRouteCheckBox.setChecked(autoCalcRoute);
                    progressBar = (AProgressbar) routingView.findViewById(R.id.pb_calc_route);
                    routeTypeSpinner = (Spinner) routingView.findViewById(R.id.sp_calc_route);
                    // The saved vehicle is selected before the listener is attached.
                    routeTypeSpinner.setSelection(GraphHopperRouter.indexOfVehicle(routeType));
                    routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // Changing the vehicle re-routes at once when routing is on.
                            routeType = GraphHopperRouter.vehicleAt(pos);
                            if (autoCalcRoute) {
                                recalcRoute();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Placed at the bottom left of the main layout, hidden at first and then faded
                    // in.
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    routingView.setLayoutParams(rlp);
                    routingView.setVisibility(View.GONE);
                    activity.getMainLayout().addView(routingView);

                    calcRouteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Unchecking clears the routed line but keeps routeResult; the
                            // distance text then falls back to the edited length because
                            // autoCalcRoute is false.
                            autoCalcRoute = isChecked;

                            if (isChecked) {
                                recalcRoute();
                            } else {
                                routeEditor.clearRoute();
                                activity.getMapView().requestRedraw();
                                updateDistanceText();
                            }
                        }
                    });
                    ViewAnimations.fadeIn(activity, routingView);
                }
            });
        }

        this.active = true;

        return true;
    }

    /**
     * Saves silently only when the editor has history and finishAndSkipSave was not used, then
     * restores the waypoint overlay and the map state.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (routeEditor.hasAnyHistory() && !finishing) {
            saveRoute(true);
        }

        if (layerEnabledHere) {
            LayerRegistry layerReg = activity.getLayers();
            WayPointOverlay2 waypointOverlay = (WayPointOverlay2) layerReg.getOverlay(2);
            waypointOverlay.setSuspended(false);
        }

        // The vehicle is written back on every teardown, even when it did not change.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("routetype", routeType);
        PrefsHelper.applyEditor(editor);

        // The finally block clears active even if removing the overlay or resetting the map
        // throws.
        try {
			/*
			 * Remove the editor again
			 */
            LayerRegistry layerReg = activity.getLayers();
            layerReg.removeOverlay(9);

            MapView mapView = activity.getMapView();

            mapView.requestRedraw();
            mapView.reset();
        } finally {
            active = false;
        }

        // routingView is null when the connectivity check never called back.
        if (this.routingView != null) {
            ViewAnimations.fadeOut(activity, routingView);
            activity.getMainLayout().removeView(routingView);
        }
        activity.showTopBar();
        activity.setFollowLocation(true);
    }

    /**
     * Runs after each invalidate; the item ids are the ones added in onCreateActionMode.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(1).setEnabled(routeEditor.hasAnyHistory());
        menu.findItem(6).setEnabled(routeEditor.canUndo());
        menu.findItem(7).setEnabled(routeEditor.canRedo());
        menu.findItem(3).setEnabled(routeEditor.hasSelectedPoint());
        return true;
    }
}
