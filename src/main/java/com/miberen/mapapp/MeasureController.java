/*
 * Runs a distance or area measuring session inside a support action mode. startMeasuring starts
 * the mode, and onCreateActionMode then takes the overlay stored under id 25 from the map layers,
 * puts a distance label into the action bar, wires the overlay to this controller and a shared
 * image view, adds undo and redo items and sets active. While active, the activity's taps and
 * touches reach the overlay through hitTest, onTouch and addPointAt. Each committed edit goes
 * through refreshMeasure, which rewrites the label and re-runs onPrepareActionMode. Finishing the
 * mode removes overlay 25, restores the top bar and clears active.
 */
package com.miberen.mapapp;

import android.content.res.Resources;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;

class MeasureController implements androidx.appcompat.view.ActionMode.Callback, RouteOverlay.MapViewProvider {

    private final TileMapActivity mapActivity;
    private androidx.appcompat.view.ActionMode actionMode;
    private MeasureOverlay measureOverlay;
    private TextView distanceText;
    private View routeView;
    private ImageView backgroundView;
    private boolean active;
    /**
     * Reused for every refresh; measure fills this instance in place instead of allocating a new
     * one.
     */
    private MeasureOverlay.MeasureResult result = new MeasureOverlay.MeasureResult();

    MeasureController(TileMapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    /**
     * Needs actionMode and the overlay to be set, so it only works after onCreateActionMode;
     * invalidate makes the action mode call onPrepareActionMode again so the undo and redo items
     * follow the stack.
     */
    private void refreshMeasure() {
        updateDistanceText();
        actionMode.invalidate();
    }

    private void updateDistanceText() {
        distanceText.setText(measureOverlay.measure(result).formatResult(mapActivity));
    }

    @Override
    public MapView getMapView() {
        return mapActivity.getMapView();
    }

    boolean hitTest(float x, float y) {
        // Outside a session taps are left for the map; inside one the overlay decides whether the
        // tap grabbed a vertex.
        if (!active) return false;

        return measureOverlay.handleTap(x, y, mapActivity.getMapView());
    }

    boolean onTouch(MotionEvent me) {
        if (!active) return false;

        if (measureOverlay.handleLongTouch(me, mapActivity.getMapView())) {
            // Only the release commits a move to the undo stack, so the label and menu are
            // refreshed then; move events just redraw.
            if (me.getAction() == MotionEvent.ACTION_UP) {
                refreshMeasure();
            }
            return true;
        }

        return false;
    }

    void startMeasuring() {
        actionMode = mapActivity.startSupportActionMode(MeasureController.this);
    }

    /**
     * Converts the event's screen position to a geo point and adds it as an undoable vertex; it
     * does not check active, so onCreateActionMode must already have set the overlay.
     */
    boolean addPointAt(MotionEvent event) {
        // map a point from the screen to the map
        AGeoPoint gp = new AGeoPoint();
        mapActivity.mapView.screenToGeo(event.getX(), event.getY(), gp);
        measureOverlay.addPoint(mapActivity.mapView, gp);
        refreshMeasure();
        return true;
    }

    void stopMeasuring() {
        if (actionMode != null) {
            // finish ends the mode, which leads to onDestroyActionMode doing the cleanup.
            this.actionMode.finish();
        }
    }

    boolean isActive() {
        return active;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Ids match the items added in onCreateActionMode, Menu.FIRST for undo and Menu.FIRST
            // + 1 for redo; the label is refreshed only when the stack really changed.
            case Menu.FIRST:
                if (measureOverlay.undo()) {
                    refreshMeasure();
                }
                break;
            case Menu.FIRST + 1:
                if (measureOverlay.redo()) {
                    refreshMeasure();
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        measureOverlay = (MeasureOverlay) mapActivity.getLayers().getOverlay(25);

        LayoutInflater inflater = mapActivity.getLayoutInflater();
        View actionBarView = inflater.inflate(R.layout.actionview_measure, null);
        distanceText = (TextView) actionBarView.findViewById(R.id.tv_route_dist);
        mode.setCustomView(actionBarView);

        Resources res = mapActivity.getResources();

        // The grey image view is built once and kept across sessions: a dip96 square, hidden,
        // placed dip64 plus dip1 from the top and dip1 from the left of the main layout, which the
        // overlay shows while a vertex is dragged.
        if (backgroundView == null) {
            backgroundView = new ImageView(mapActivity);
            backgroundView.setBackgroundColor(0xff333333);
            backgroundView.setVisibility(View.GONE);
            int p = res.getDimensionPixelSize(R.dimen.dip1);
            backgroundView.setPadding(p, p, p, p);
            int iconSize = res.getDimensionPixelSize(R.dimen.dip96);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
            lp.addRule(RelativeLayout.ALIGN_LEFT);
            lp.topMargin = res.getDimensionPixelSize(R.dimen.dip64);
            lp.topMargin += p;
            lp.leftMargin = p;
            mapActivity.getMainLayout().addView(backgroundView, lp);
        }

        // Edit actions in the overlay reach the map through getMapView, so the callback must be
        // set before any point is added.
        measureOverlay.setCallback(this);
        measureOverlay.setImageView(backgroundView);

        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.undo).setIcon(R.drawable.jk_tb_undo_state);
        menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.redo).setIcon(R.drawable.jk_tb_redo_state);

        mapActivity.hideTopBar();
        active = true;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (routeView != null) {
            ViewAnimations.fadeOut(mapActivity, routeView);
            mapActivity.getMainLayout().removeView(routeView);
        }
        // Undoes what onCreateActionMode set up; with active false, hitTest and onTouch hand every
        // event back to the map.
        mapActivity.getLayers().removeOverlay(25);
        mapActivity.showTopBar();
        active = false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        menu.findItem(Menu.FIRST).setEnabled(measureOverlay.canUndo());
        menu.findItem(Menu.FIRST + 1).setEnabled(measureOverlay.canRedo());
        return true;
    }
}
