package com.miberen.mapapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import androidx.appcompat.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.task.FormatDialog;
import com.miberen.mapapp.util.AppLog;

/**
 * Abstract class and implementation of different
 * popup menus used by the TileMapActivity.
 *
 */
abstract class MapPopupMenu implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Stays null until the anchor has been sized and showMenu has run.
     */
    protected PopupMenu popupMenu;

    protected final TileMapActivity activity;

    private RelativeLayout layout;
    private View anchor;
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * Constructor
     *
     * @param activity The current instance of the TileMapActivity.
     * @param layout The TileMapActivitys main layout.
     * @param rect The geometry the MapPopup should be anchored to.
     */
    MapPopupMenu(final TileMapActivity activity, RelativeLayout layout, Rect rect) {
        this.activity = activity;
        this.layout = layout;

        /**
         * An anchor for the popup to be shown.
         */
        anchor = new View(activity) {
            // Every size change of the anchor creates and shows a new PopupMenu.
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                // at this point the anchor has a size
                // and we can finally show the popup on it
                showMenu(activity);
            }
        };

        // The anchor copies rect's size and position through margins. For example, rect
        // (100,200)-(140,260) becomes a 40x60 view at left 100, top 200.
        layoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
        layoutParams.topMargin = rect.top;
        layoutParams.leftMargin = rect.left;
    }

    /**
     * Show the popup.
     * Will construct the menu popup once the geometry for it was given.
     * @param ctx Used to create the {@link PopupMenu}
     */
    private void showMenu(Context ctx) {
        popupMenu = new PopupMenu(ctx, anchor);
        popupMenu.setOnDismissListener(this);
        popupMenu.setOnMenuItemClickListener(this);
        populateMenu(popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * Adds the anchor to the layout; the popup is shown
     * as soon as the anchor got its size.
     *
     */
    void attach() {
        // The anchor can be in the layout only once. Calling attach again before dismissal adds a
        // view that already has a parent, which Android rejects.
        layout.addView(anchor, layoutParams);
        layout.invalidate();
    }

    /**
     * Abstract method for subclasses to fill the popup menu
     * @param m The {@link Menu} instance to be populated
     */
    protected abstract void populateMenu(Menu m);

    /**
     * Removing the anchor on dismissal lets attach be called again with the same instance.
     */
    @Override
    public void onDismiss(PopupMenu menu) {
        // remove the anchor from the layout
        layout.removeView(anchor);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The base menu handles no items.
        return false;
    }

    /**
     * A {@link MapPopupMenu} for given (waypoint) marker.
     */
    static class WayPointMenu extends MapPopupMenu {

        private final WayPoint wayPoint;

        WayPointMenu(final TileMapActivity activity, RelativeLayout layout, Rect rect, final WayPoint wayPoint) {
            super(activity, layout, rect);
            this.wayPoint = wayPoint;
        }

        @Override
        protected void populateMenu(Menu m) {
            // Id -1 marks an unsaved waypoint. Save is offered only for unsaved points and edit
            // only for saved ones. Item ids 1 to 5 must match onMenuItemClick.
            if (wayPoint != null && wayPoint.getId() == -1) {
                m.add(0, 1, 0, R.string.save);
            }
            m.add(0, 2, 0, R.string.share_location);
            m.add(0, 3, 0, R.string.Goto);
            if (wayPoint != null && wayPoint.getId() != -1) {
                m.add(0, 4, 0, R.string.edit);
            }
            m.add(0, 5, 0, R.string.close);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    // Check if the user has still space for wayPoints in the db
                    if (!AppHelper.checkWayPointLimit(activity)) {
                        // The popup is closed before the dialog is shown over it.
                        popupMenu.dismiss();

                        WayPointEditDialog dlg = new WayPointEditDialog();
                        Bundle args = new Bundle();
                        args.putParcelable("wp_parc", wayPoint);
                        dlg.setArguments(args);
                        FragmentDialogs.showDialog(activity, dlg);
                    }
                    return true;
                case 2:
                    final WayPointStore.WayPointShareTask shareTask = new WayPointStore.WayPointShareTask(activity);
                    FormatDialog.show2(activity, shareTask, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sharing starts only when a format has been chosen in the dialog.
                            shareTask.execute(wayPoint);
                        }
                    }, R.string.share);
                    return  true;
                case 3:
                    ITrackingService service = activity.service;
                    // wayPoint must be non-null here, although populateMenu allows null. A saved
                    // point is navigated to directly.
                    if (wayPoint.getId() != -1) {
                        TrackingUiHelper.startGoto(activity, service, wayPoint);
                    } else {
                        WayPointStore wpStore = WayPointStore.getInstance(activity);
                        // Before an unsaved point is inserted, the current zoom level is stored as
                        // its index.
                        wayPoint.setZoomLevel(activity.getMapView().getZoomLevel());
                        // The new row id is passed to the tracking service with the coordinates.
                        long wpId = wpStore.insert(wayPoint, false);

                        Location l = wayPoint.getLocation();

                        try {
                            service.startGoto(l.getLatitude(), l.getLongitude(), wayPoint.getName(), wpId);
                        } catch (RemoteException e) {
                            AppLog.logException(e);
                        }
                    }
                    return true;
                case 4:
                    // Reached only for saved waypoints, because item 4 is added only when the id
                    // is not -1.
                    activity.showEditWaypointDialog(wayPoint.getId());
                    return true;
                case 5:
                    LayerRegistry layers = activity.getLayers();
                    layers.waypointOverlay.clearFocus();
                    // Removing the last waypoint from the overlay also hides layer 2.
                    layers.waypointOverlay.removeById(wayPoint.getId());

                    // Turn the layer off once no waypoint is left on it
                    if (layers.waypointOverlay.getCount() == 0) {
                        layers.removeOverlay(2);
                    }

                    activity.getMapView().requestRedraw();
                    return true;
            }
            return false;
        }
    }

    /**
     * A {@link MapPopupMenu} for given location.
     */
    static class LocationMenu extends MapPopupMenu {

        final WayPoint wayPoint;

        LocationMenu(final TileMapActivity activity, RelativeLayout layout, Rect rect, final WayPoint wayPoint) {
            super(activity, layout, rect);
            this.wayPoint = wayPoint;
        }

        @Override
        protected void populateMenu(Menu m) {
            // Item ids here are 1, 2, 3 and 6. Ids 4 and 5 are handled below but appear only if
            // addExtraItems adds them.
            if (wayPoint != null && wayPoint.getId() == -1)
                m.add(0, 1, 0, R.string.save_as_waypoint);
            m.add(0, 2, 0, R.string.share);
            m.add(0, 3, 0, R.string.Goto);
            addExtraItems(m);
            m.add(0, 6, 0, R.string.close);
        }

        /**
         * Empty hook. Subclasses may add items 4 (route calculation) and 5 (location info) before
         * Close.
         */
        void addExtraItems(Menu m) {

        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    // Check if the user has still space for wayPoints available in the db
                    if (!AppHelper.checkWayPointLimit(activity)) {
                        // Unlike WayPointMenu, the popup is not dismissed before the dialog opens.
                        WayPointEditDialog dlg = new WayPointEditDialog();
                        Bundle args = new Bundle();
                        args.putParcelable("wp_parc", wayPoint);
                        dlg.setArguments(args);
                        FragmentDialogs.showDialog(activity, dlg);
                    }
                    return true;
                case 2:
                    final WayPointStore.WayPointShareTask shareTask = new WayPointStore.WayPointShareTask(activity);
                    FormatDialog.show2(activity, shareTask, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareTask.execute(wayPoint);
                        }
                    }, R.string.share);
                    return true;
                case 3:
                    ITrackingService service = activity.service;
                    if (wayPoint.getId() != -1) {
                        TrackingUiHelper.startGoto(activity, service, wayPoint);
                    } else {
                        WayPointStore wpStore = WayPointStore.getInstance(activity);
                        wayPoint.setZoomLevel(activity.getMapView().getZoomLevel());
                        long wpId = wpStore.insert(wayPoint, false);

                        Location l = wayPoint.getLocation();

                        try {
                            service.startGoto(l.getLatitude(), l.getLongitude(), wayPoint.getName(), wpId);
                        } catch (RemoteException e) {
                            AppLog.logException(e);
                        }
                    }
                    return true;
                case 4:
                    Intent calcRouteI = new Intent(activity, NSCalcRouteFragmentActivity.class);
                    calcRouteI.putExtra("end.gp", wayPoint.getPoint());
                    activity.startActivity(calcRouteI);
                    // The popup is closed after the route activity has been started.
                    popupMenu.dismiss();
                    return true;
                case 5:
                    activity.searchNear(wayPoint.getPoint().getLatitude(), wayPoint.getPoint().getLongitude());
                    return true;
                case 6:
                    // Close clears the marker overlay and redraws the map. Waypoint overlays
                    // are not touched.
                    activity.getLayers().markerOverlay.clear();
                    activity.getMapView().requestRedraw();
                    return true;
            }
            return false;
        }
    }
}
