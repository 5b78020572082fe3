/*
 * Shows a small panel next to the map toolbar that tells why tiles of the tiled overlay may not be
 * visible at the current zoom and location. A StateHandler started in onActivityCreated polls once
 * per second. It reads the zoom level, view bounds and pending requests from the host
 * TileMapActivity's MapView, derives an OverlayState and changes the views only when that state
 * changes. The panel starts hidden, fades in when leaving NOT_VISIBLE and fades out when entering
 * it, and polling stops in onDestroy.
 */
package com.miberen.mapapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.ui.AProgressbar;

/**
 * A fragment for displaying the current state of the overlay. If an overlay is set and visible you
 * sometimes might not see any tiles of it at the current zoom level and location. To get an idea
 * what's happening this fragment shows you some additional info or even a warning.
 */
public class TileOverlayStateFragment extends Fragment {

    /**
     * State information for the current overlay.
     */
    enum OverlayState {
        /**
         * Also the initial state, which matches the panel being GONE after inflation, so the first
         * other state fades it in.
         */
        NOT_VISIBLE,
        /**
         * Chosen when the map zoom lies outside the cache's min to max range; the range text stays
         * visible so the user sees which levels have data.
         */
        NO_DATA_AT_GIVEN_ZOOM,
        /**
         * Only detected for OobTileCache sources, which carry bounds; other caches never reach
         * this state.
         */
        NO_DATA_AT_GIVEN_BOUNDS,
        /**
         * Zoom and bounds fit, but the map view still has tile requests pending.
         */
        LOADING_TILES
    }

    /**
     * Bundle key under which the displayed title survives saving of instance state.
     */
    private static String titleKey = "title";

    /**
     * Set to null in onDestroy, after its pending messages are removed.
     */
    private Handler handler = new StateHandler();
    private View rootView;
    private TextView titleView;
    private TextView noteView;
    private TextView zoomLevelsView;
    private AProgressbar progressBar;
    /**
     * Captured once in onActivityCreated and read by the handler on every poll.
     */
    private MapView mapView;
    /**
     * The cache whose zoom range and bounds drive the state; while it is null, each poll tries to
     * fetch it from the map view instead of evaluating a state.
     */
    private TileCacheInfo tileCacheInfo;
    /**
     * Shared with StateHandler.updateState, which compares against it so that view changes run
     * only on transitions.
     */
    private OverlayState state = OverlayState.NOT_VISIBLE;

    private MapView getMapView() {
        FragmentActivity activity = getActivity();
        // The cast is unchecked, so hosting this fragment in anything other than a TileMapActivity
        // throws a ClassCastException.
        return activity != null ? ((TileMapActivity) activity).getMapView() : null;
    }

    private TileCacheInfo getOverlayTileCache() {
        MapView mapView = getMapView();
        return mapView != null ? mapView.getTiledOverlayTileCache() : null;
    }

    /**
     * For a cache with levels 5 to 15 this yields "(5 - 15)".
     */
    private String formatZoomRange(TileCacheInfo cacheInfo) {
        return "(" + Integer.toString(cacheInfo.getMinZoomLevel()) +
                " - " + Integer.toString(cacheInfo.getMaxZoomLevel()) + ")";
    }

    /**
     * Show the given information about the tile cache on screen.
     */
    void showTileCache(TileCacheInfo cacheInfo) {
        // A null argument leaves the texts and the stored cache unchanged.
        if (cacheInfo != null) {
            titleView.setText(cacheInfo.getTitle(getContext()));
            zoomLevelsView.setText(formatZoomRange(cacheInfo));
            this.tileCacheInfo = cacheInfo;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mapView = getMapView();
        TileCacheInfo tci = getOverlayTileCache();
        if (tci != null) {
            this.tileCacheInfo = tci;
        }
        // Starts the polling loop; each handled message schedules the next one.
        handler.sendEmptyMessage(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_tiledoverlay_state, container, false);

        // Stays hidden until the handler first leaves NOT_VISIBLE and fades it in.
        rootView.setVisibility(View.GONE);

        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        noteView = (TextView) rootView.findViewById(R.id.tv_note);
        zoomLevelsView = (TextView) rootView.findViewById(R.id.tv_zoomlevels);
        progressBar = (AProgressbar) rootView.findViewById(R.id.progress);

        //initial sync
        TileMapActivity activity = (TileMapActivity) getActivity();
        // Fills the texts at once so they are not empty until the first poll, but does not store
        // the cache; onActivityCreated does that.
        TileCacheInfo cacheInfo = activity.getMapView().getTiledOverlayTileCache();
        if (cacheInfo != null) {
            titleView.setText(cacheInfo.getTitle(getContext()));
            zoomLevelsView.setText(formatZoomRange(cacheInfo));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With the toolbar at the bottom, the panel sits at the parent's bottom edge with the
        // dip96 dimension as bottom margin; otherwise it sits directly below the toolbar. In both
        // cases it takes the toolbar container's left and right edges.
        boolean isTbBottom = prefs.getBoolean("map_tb_bottom", false);
        RelativeLayout.LayoutParams viewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        viewLP.addRule(RelativeLayout.ALIGN_LEFT, R.id.toolbar_container);
        viewLP.addRule(RelativeLayout.ALIGN_RIGHT, R.id.toolbar_container);
        if (isTbBottom) {
            viewLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            float dip96 = getResources().getDimension(R.dimen.dip96);
            viewLP.setMargins(0, 0, 0, (int) dip96);
        } else {
            viewLP.addRule(RelativeLayout.BELOW, R.id.toolbar_container);
        }
        rootView.setLayoutParams(viewLP);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.tileCacheInfo = null;
        // Drops the delayed poll still queued, so the loop does not run against the destroyed
        // fragment.
        handler.removeMessages(0);
        handler = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the title is saved; onViewStateRestored puts it back once the view exists.
        outState.putString(titleKey, titleView.getText().toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(titleKey)) {
            titleView.setText(savedInstanceState.getString(titleKey));
        }
    }

    /**
     * Update the state icon if the state has changed and update icons and text
     * according to the new state.
     */
    private class StateHandler extends Handler {

        /**
         * Placeholder to be reused for calculating and setting the bounds on the map view.
         */
        private BBox bounds;

        {
            // Allocated once per handler and overwritten by getViewBounds on each bounds check, so
            // no new BBox is created per poll.
            bounds = new BBox();
        }

        private void setIconDrawable(TextView tv, int resId) {
            tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }

        private void updateState(OverlayState newState) {
            // Polls that find the same state do nothing, so animations and text updates happen
            // only on transitions.
            if (state != newState) {
                switch (newState) {
                    case NOT_VISIBLE:
                        ViewAnimations.fadeOut(getContext(), rootView);
                        break;

                    case LOADING_TILES:
                        progressBar.setVisibility(View.VISIBLE);
                        zoomLevelsView.setVisibility(View.GONE);
                        setIconDrawable(noteView, R.drawable.ic_file_download_black_16dp);
                        noteView.setText(R.string.loading_please_wait);
                        break;

                    case NO_DATA_AT_GIVEN_ZOOM:
                        progressBar.setVisibility(View.GONE);
                        zoomLevelsView.setVisibility(View.VISIBLE);
                        setIconDrawable(noteView, R.drawable.ic_warning_orange_16dp);
                        noteView.setText("No data at given zoom level");
                        break;

                    case NO_DATA_AT_GIVEN_BOUNDS:
                        progressBar.setVisibility(View.GONE);
                        zoomLevelsView.setVisibility(View.GONE);
                        setIconDrawable(noteView, R.drawable.ic_warning_orange_16dp);
                        noteView.setText("No data at current location");
                        break;
                }
                // Tests the old state before it is replaced: moving from NOT_VISIBLE into a
                // warning or loading state fades the panel in, while entering NOT_VISIBLE was
                // handled by the fade out above.
                if (state == OverlayState.NOT_VISIBLE) {
                    ViewAnimations.fadeIn(getContext(), rootView);
                }
                state = newState;
            }
        }

        /**
         * Test if there is no data at the given area of the map.
         *
         * @return true if there is definitely no data, false if there is some data with
         * the area on the map covered by a map bounds object.
         */
        private boolean hasNoDataInBounds() {
            boolean result = false;

            // The instanceof test also rules out null; for other cache types this always reports
            // false.
            if (tileCacheInfo != null && tileCacheInfo instanceof OobTileCache) {
                mapView.getViewBounds(bounds);
                OobTileCache oobCache = (OobTileCache) tileCacheInfo;
                // Data counts as missing only when the visible map area does not overlap the
                // cache's bounds at all.
                result = !bounds.intersects(oobCache.getBounds());
            }

            return result;
        }

        @Override
        public void handleMessage(Message msg) {
            // Checks run in priority order: zoom range, then bounds, then pending loads, and the
            // panel hides only when none applies. For example, with a range of 5 to 15 and map
            // zoom 17 the state is NO_DATA_AT_GIVEN_ZOOM even while tiles are loading.
            if (tileCacheInfo != null) {
                int zoom = mapView.getZoomLevel();
                if (zoom < tileCacheInfo.getMinZoomLevel() || zoom > tileCacheInfo.getMaxZoomLevel()) {
                    updateState(OverlayState.NO_DATA_AT_GIVEN_ZOOM);
                } else {
                    if (hasNoDataInBounds()) {
                        updateState(OverlayState.NO_DATA_AT_GIVEN_BOUNDS);
                    } else {
                        if (mapView != null && mapView.getPendingRequests() > 0) {
                            updateState(OverlayState.LOADING_TILES);
                        } else {
                            updateState(OverlayState.NOT_VISIBLE);
                        }
                    }
                }
            } else {
                if (mapView != null) {
                    // The overlay may be set after this fragment starts, so this retries each
                    // second until the map view reports a cache.
                    tileCacheInfo = mapView.getTiledOverlayTileCache();
                }
            }
            // Reschedules itself one second later whichever branch ran.
            sendEmptyMessageDelayed(0, 1000);
        }
    }
}
