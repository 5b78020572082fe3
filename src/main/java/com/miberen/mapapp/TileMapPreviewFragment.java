/*
 * Shows a small map preview: a TileMapView2 with zoom buttons and an optional label read from the
 * "label" argument. Callers pass PreviewParams to applyParams, either before the view exists or
 * after. The map view is set up in onCreateView or in the first applyParams that finds it. When
 * the map reports onReady, the callback re-centers and zooms from the params, runs the one stored
 * MapAction, and marks the fragment ready. Every show method wraps its work in a MapAction for
 * runOnMap, which runs it at once when ready and stores it otherwise. Overlays are created lazily,
 * once per view, and dropped in onDestroyView.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.overlay.BoundingBoxOverlay;
import com.miberen.mapapp.overlay.MarkerOverlay;
import com.miberen.mapapp.overlay.RouteOverlay;
import com.miberen.mapapp.overlay.CrosshairOverlay2;
import com.miberen.mapapp.ui.SMZoomControls;

import java.io.File;
import java.util.ArrayList;

/**
 * A fragment for a small map preview.
 */
public class TileMapPreviewFragment extends Fragment {

    /**
     * Implemented by the parent fragment or the host activity. Map zoom changes reach the parent
     * fragment through mapCallback, while zoom-button clicks reach the activity through
     * notifyZoom.
     */
    interface ZoomListener {
        void onZoomChanged(int zoom);
    }

    /**
     * The parameters for a preview.
     */
    public static class PreviewParams {

        final TileCacheInfo cacheInfo;
        final double centerLat;
        final double centerLon;
        int zoom;
        /**
         * When null, applyParams falls back to AppHelper.getCacheRootDir. onCreateView ignores
         * this field and always uses that root dir.
         */
        File cacheDir;
        boolean offline;
        public boolean showZoomControls = true;
        public boolean blockTouch;
        /**
         * Only read when the map is first initialized in applyParams, so changing it afterwards
         * has no effect.
         */
        boolean doDraw = true;
        boolean showZoomAnimation = false;
        boolean tapZoomEnabled;

        /**
         * Constructor.
         *
         * @param cacheInfo The layer info (also tile-source)
         * @param centerLat The map center latitude.
         * @param centerLon The map center longitude.
         * @param zoom      The map preview zoom level.
         * @param offline   Show only tiles from the cache.
         * @param blockTouch If true block all touch events inside the map
         * @param tapZoomEnabled If true tap zoom is enabled for the map.
         */
        public PreviewParams(TileCacheInfo cacheInfo, double centerLat, double centerLon, int zoom, boolean offline, boolean blockTouch, boolean tapZoomEnabled) {
            this.cacheInfo = cacheInfo;
            this.centerLat = centerLat;
            this.centerLon = centerLon;
            this.zoom = zoom;
            this.offline = offline;
            this.blockTouch = blockTouch;
            this.tapZoomEnabled = tapZoomEnabled;
        }
    }

    private String label;
    private SMZoomControls zoomControls;
    /**
     * Passed to initView. Most events are ignored, and onScroll, both onLongPress variants that
     * return a value, and onSingleTapConfirmed return false.
     */
    private TileMapViewCallback mapCallback = new TileMapViewCallback() {
        @Override
        public void onScale(float factor) {
            // ignore
        }

        @Override
        public boolean onScroll(float distX, float distY) {
            return false;
        }

        @Override
        public boolean onTouchStart(MotionEvent me) {
            // Returns false only when params exist and ask for touch to be blocked; before any
            // params are applied, touches are allowed.
            return params == null || !params.blockTouch;
        }

        @Override
        public void onZoomChanged(int newZoom) {
            updateZoomControls(newZoom);

            // notify the parent fragment
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null && parentFragment instanceof ZoomListener) {
                ((ZoomListener) parentFragment).onZoomChanged(newZoom);
            }
        }

        @Override
        public void onScaleEnd(float factor) {
            // ignore
        }

        @Override
        public void onTouchEnd(MotionEvent me) {
            // ignore
        }

        @Override
        public boolean onLongPress(MotionEvent me) {
            return false;
        }

        @Override
        public void onLongPress(float x, float y) {
            // ignore
        }

        @Override
        public void onHeadingChanged(float heading) {
            // ignore
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent me) {
            return false;
        }

        @Override
        public void onReady() {
            // setup initial center and zoom
            if (params != null) {
                // Params may have been replaced since initView ran, so the current center and zoom
                // are applied again here.
                mapView.panTo(params.centerLat, params.centerLon);
                mapView.setZoomLevel(params.zoom);
            }
            // apply map-action
            if (pendingAction != null) {
                // Runs after the params' center and zoom are set, so a stored action's own zoom or
                // center wins, e.g. showLocation's zoom 12 replaces params.zoom.
                pendingAction.apply(mapView);
            }

            // Set last, so runOnMap calls made before this point have already gone to
            // pendingAction.
            ready = true;
        }
    };
    /**
     * Null until onCreateView; every method that touches it directly assumes the view has been
     * created.
     */
    private TileMapView2 mapView;
    private PreviewParams params;
    /**
     * Makes applyParams call initView only once; later calls just update settings on the existing
     * view.
     */
    private boolean mapInitialized;
    /**
     * A single slot: only the last action requested before onReady is kept.
     */
    private MapAction pendingAction;
    private MarkerOverlay markerOverlay;
    /**
     * True from onReady until onDestroyView, and decides whether runOnMap applies at once or
     * defers.
     */
    private boolean ready;
    /**
     * Created by the first showBBoxOverlay call on the current view and reused afterwards.
     */
    private BoundingBoxOverlay boundingBoxOverlay;
    /**
     * Created by the first showRouteObject call on the current view; later calls clear and refill
     * it.
     */
    private RouteOverlay routeOverlay;

    /**
     * If the activity is a {@link ZoomListener} notify it.
     *
     * @param zoomLevel The new zoom level.
     */
    private void notifyZoom(int zoomLevel) {
        FragmentActivity act = getActivity();
        // getActivity returns null while the fragment is detached, so the notification is skipped.
        if (act == null) {
            return;
        }
        if (act instanceof ZoomListener) {
            ((ZoomListener) act).onZoomChanged(zoomLevel);
        }
    }

    /**
     * If the map is ready already, apply the {@link MapAction} immediately. Otherwise apply the action when it's ready.
     * @param action The action to apply.
     */
    private void runOnMap(final MapAction action) {
        // Before ready, a second call replaces the first stored action: showLocation followed by
        // showBBox before onReady applies only the bounding box.
        if (ready) {
            action.apply(mapView);
        } else {
            pendingAction = action;
        }
    }

    /**
     * Update the zoom controls.
     * @param zoomLevel The current zoom-level.
     */
    private void updateZoomControls(int zoomLevel) {
        TileCacheInfo layer = mapView.getTileCache();
        // The layer's zoom range decides the button states; with a maximum of 18, zoom level 18
        // disables zoom-in and 17 enables it.
        zoomControls.setIsZoomInEnabled(zoomLevel < layer.getMaxZoomLevel());
        zoomControls.setIsZoomOutEnabled(zoomLevel > layer.getMinZoomLevel());
        zoomControls.setZoomLevel(zoomLevel);
    }

    /**
     * Create the parameters for the preview map based on the current settings.
     * @param ctx The context to work with.
     * @return Preview parameters.
     */
    public PreviewParams createParams(Context ctx) {
        Context appCx = ctx.getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCx);
        // The layer id stored under "map.layer.id", 0 when none is stored, is resolved to a layer
        // through LayerManager.
        long layerId = prefs.getLong("map.layer.id", 0);
        TileCacheInfo cacheInfo = LayerManager.getInstance(appCx).getInfo(appCx, layerId);
        // The preview starts at latitude 0, longitude 0, zoom 0, with online tiles, touch allowed
        // and tap zoom off.
        return new PreviewParams(cacheInfo, 0, 0, 0, false, false, false);
    }

    /**
     * Add a marker to the map.
     *
     * @param ctx       The context to work with.
     * @param latitude  The latitude.
     * @param longitude The longitude.
     * @return A marker.
     */
    public MarkerOverlay.Marker addMarker(Context ctx, double latitude, double longitude) {
        // The marker overlay is added to the map once and then shared by all markers; mapView must
        // already exist.
        if (markerOverlay == null) {
            markerOverlay = new MarkerOverlay(ctx);
            mapView.addOverlay(markerOverlay);
        }
        return markerOverlay.addMarker(latitude, longitude);
    }

    public MarkerOverlay.Marker addMarker(Context ctx, AGeoPoint pos) {
        return addMarker(ctx, pos.getLatitude(), pos.getLongitude());
    }

    /**
     * Dispose the map.
     */
    public void disposeMap() {
        // Only requests a redraw; the view is released in onDestroyView.
        if (mapView != null) {
            mapView.requestRedraw();
        }
    }

    /**
     * Show the given location on the map.
     *
     * @param latitude  The latitude.
     * @param longitude The longitude.
     */
    public void showLocation(double latitude, double longitude) {
        // Uses zoom level 12.
        showLocation(latitude, longitude, 12);
    }


    /**
     * Show the given location on the map using the given zoom level.
     *
     * @param latitude  The latitude.
     * @param longitude The longitude.
     * @param zoomLevel The zoom level.
     */
    public void showLocation(final double latitude, final double longitude, final int zoomLevel) {
        runOnMap(new MapAction() {
            @Override
            public void apply(MapView mapView) {
                // Each call adds another crosshair overlay; earlier ones are not removed.
                final CrosshairOverlay2 crosshairOverlay = new CrosshairOverlay2(getActivity());
                crosshairOverlay.setCenter(latitude, longitude);
                mapView.setZoomLevel(zoomLevel);
                mapView.panTo(latitude, longitude);
                mapView.addOverlay(crosshairOverlay);
                mapView.requestRedraw();
            }
        });
    }

    /**
     * Show the given route on the map.
     *
     * @param routeId The route ID.
     * @param align   If true move the map to fit the bounding box of the route.
     */
    public void showRoute(final long routeId, final boolean align) {

        // Route points are read from RouteStore in doInBackground, off the UI thread, and the map
        // action is queued in onPostExecute on the UI thread.
        new AsyncTask<Void, Void, BBox>() {

            private ArrayList<AGeoPoint> points;

            protected BBox loadBox(Void... params) {
                BBox bbox = null;
                // Points are loaded only when aligning; otherwise bbox stays null and
                // RouteIdAction, which needs no box, is used.
                if (align) {
                    RouteStore rs = RouteStore.getInstance(getActivity());
                    // Written on the background thread and read in onBoxLoaded after the task
                    // completes.
                    points = rs.getPoints(routeId);
                    bbox = BBox.boundsOfLocations(points);
                }
                return bbox;
            }

            protected void onBoxLoaded(BBox box) {
                // TrackAction fits the map to the box and draws the loaded points, while
                // RouteIdAction lets RouteOverlay2 load the route by its id.
                MapAction mapAction = align ? new TrackAction(getActivity(), box, points) : new RouteIdAction(getActivity(), routeId);
                runOnMap(mapAction);
            }

            @Override
            protected BBox doInBackground(Void... params) {
                return loadBox(params);
            }

            @Override
            protected void onPostExecute(BBox box) {
                onBoxLoaded(box);
            }
        }.execute((Void) null);
    }

    /**
     * Apply the given parameters to the map view.
     * @param ctx The context to work with.
     * @param params The preview params.
     */
    public void applyParams(Context ctx, PreviewParams params) {
        // Before onCreateView, mapView is null and only the params are stored; onCreateView then
        // initializes the map from them.
        if (mapView != null) {
            if (!mapInitialized) {
                mapView.setDoDraw(params.doDraw);
                // A cacheDir set on the params takes priority over the app's cache root.
                File cacheDir = params.cacheDir != null ? params.cacheDir : AppHelper.getCacheRootDir(ctx);
                mapView.initView(getActivity(), cacheDir, params.cacheInfo, mapCallback, null, params.centerLat, params.centerLon, params.zoom);
                mapInitialized = true;
            }
            // Runs on every call, so later params can change offline mode, tap zoom, center, zoom
            // and animation without re-initializing.
            mapView.setOffline(params.offline);
            mapView.setTapZoomEnabled(params.tapZoomEnabled);
            mapView.panTo(params.centerLat, params.centerLon);
            mapView.setZoomLevel(params.zoom);
            mapView.setShowZoomAnimation(params.showZoomAnimation);
        }
        // Controls are only ever hidden here; once hidden, no code in this class makes them
        // visible again.
        if (!params.showZoomControls && zoomControls != null) {
            zoomControls.setVisibility(View.GONE);
        }
        // Stored last, so onReady and a later onCreateView use the newest params.
        this.params = params;
    }

    /**
     * Show the given bounding box on the map.
     * @param bbox The bounding box to show.
     */
    public void showBBox(BBox bbox) {
        // Draws the box as an outline, zoomed to fit it and centered on it.
        showBBoxOverlay(bbox, false, 0, true, true);
    }

    /**
     * Show the given GPS track on the map.
     *
     * @param box    The bounding box of the track.
     * @param points The points of the track.
     */
    public void showTrack(final BBox box, final ArrayList<AGeoPoint> points) {
        TrackAction action = new TrackAction(getActivity(), box, points);
        runOnMap(action);
    }

    /**
     * The first call on a view creates the overlay with its draw mode and mask color; later calls
     * only swap the box. After showBBox, a showBBoxMask call keeps outline mode.
     */
    void showBBoxOverlay(final BBox bbox, final boolean mask, final int maskColor, final boolean zoom, final boolean center) {

        runOnMap(new MapAction() {
            @Override
            public void apply(MapView mapView) {
                if (zoom) {
                    // Zooms one level further out than the fitting level; a box that fits at 14 is
                    // shown at 13.
                    mapView.setZoomLevel(mapView.getZoomLevelForBounds(bbox) - 1);
                }
                if (center) {
                    // The local center point shadows the boolean parameter of the same name inside
                    // this block.
                    AGeoPoint center = new AGeoPoint();
                    bbox.getCenter(center);
                    mapView.setMapCenter(center);
                }

                if (boundingBoxOverlay == null) {
                    boundingBoxOverlay = new BoundingBoxOverlay(getActivity(), bbox);
                    if (mask) {
                        boundingBoxOverlay.setMode(BoundingBoxOverlay.DrawMode.MASK);
                        boundingBoxOverlay.setMaskColor(maskColor);
                    }
                    mapView.addOverlay(boundingBoxOverlay);
                } else {
                    boundingBoxOverlay.setBox(bbox);
                }
                mapView.requestRedraw();
            }
        });
    }

    /**
     * Show the given route on the map.
     *
     * @param route The route to show.
     * @param align If true adjust the zoom level.
     */
    public void showRouteObject(final Route2 route, final boolean align) {

        // Route bounds are computed on a background thread, and only when aligning; otherwise the
        // box is null and unused.
        new AsyncTask<Void, Void, BBox>() {

            protected BBox loadBox(Void... params) {
                return align ? route.getBounds() : null;
            }

            protected void onBoxLoaded(BBox box) {
                super.onPostExecute(box);

                MapAction mapAction = new MapAction() {

                    @Override
                    public void apply(MapView mapView) {
                        if (align) {
                            mapView.setZoomLevel(mapView.getZoomLevelForBounds(box) - 1);
                            AGeoPoint center = new AGeoPoint();
                            box.getCenter(center);
                            mapView.setMapCenter(center);
                        }

                        Resources res = getResources();
                        // The overlay is reused across calls and cleared first, so only the most
                        // recent route is drawn.
                        if (routeOverlay == null) {
                            routeOverlay = new RouteOverlay(getActivity(), mapView, 100, 101, res.getColor(R.color.mc_blue1), res.getDimension(R.dimen.dip5));
                            mapView.addOverlay(routeOverlay);
                        }
                        routeOverlay.clear();
                        routeOverlay.addRoute(route, res.getColor(R.color.mc_blue1));
                        // Turns drawing on even when the params started the map with doDraw false.
                        mapView.setDoDraw(true);
                        mapView.requestRedraw();
                    }
                };
                runOnMap(mapAction);
            }

            @Override
            protected BBox doInBackground(Void... params) {
                return loadBox(params);
            }

            @Override
            protected void onPostExecute(BBox box) {
                onBoxLoaded(box);
            }
        }.execute((Void) null);

    }

    /**
     * Null until onCreateView has run.
     */
    MapView getMapView() {
        return mapView;
    }

    /**
     * This method is used to re-load the fragment from an external trigger.
     *
     * @param ctx The context to work with.
     */
    public void reload(Context ctx) {
        Context appCx = ctx.getApplicationContext();
        // The new params come from the stored layer, so reloading also resets the center and zoom
        // to 0/0/0.
        PreviewParams params = createParams(ctx);
        applyParams(appCx, params);
    }

    public void showBBoxMask(final BBox bbox) {
        // 0x99 << 24 is the ARGB color 0x99000000: black with alpha 0x99.
        showBBoxOverlay(bbox, true, 0x99 << 24, false, false);
    }

    public interface MapAction {
        void apply(MapView mapView);
    }

    /**
     * Each apply adds a new RouteOverlay. Color and width come from the preferences, with resource
     * defaults, and all points form one route segment.
     */
    private static class TrackAction implements MapAction {

        private final Activity activity;
        private final BBox box;
        private final ArrayList<AGeoPoint> points;

        TrackAction(Activity activity, BBox box, ArrayList<AGeoPoint> points) {
            this.activity = activity;
            this.box = box;
            this.points = points;
        }

        @Override
        public void apply(MapView mapView) {
            // Zooms one level further out than getZoomLevelForBounds returns, as in
            // showBBoxOverlay.
            mapView.setZoomLevel(mapView.getZoomLevelForBounds(box) - 1);
            AGeoPoint center = new AGeoPoint();
            box.getCenter(center);
            mapView.setMapCenter(center);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            Resources res = activity.getResources();

            int trackColor = prefs.getInt(StyleDefaults.trackColorKey, res.getColor(R.color.track_blue));
            float trackWidth = prefs.getFloat(StyleDefaults.trackWidthKey, res.getDimension(R.dimen.dip3));

            RouteOverlay routeOvl = new RouteOverlay(activity, mapView, 100, 101, trackColor, trackWidth);
            Route2 route = new Route2();
            Route2.RouteSegment trkSeg = new Route2.RouteSegment();
            for (AGeoPoint p : points) {
                trkSeg.addPoint(new GeoPoint(p.getLatitude(), p.getLongitude()));
            }
            route.addSegment(trkSeg);
            routeOvl.addRoute(route, trackColor);
            mapView.addOverlay(routeOvl);
            mapView.invalidate();
        }
    }

    /**
     * Route color and width are read through StyleDefaults; RouteOverlay2 loads the route itself
     * from its id.
     */
    private static class RouteIdAction implements MapAction {
        private final Activity activity;
        private final long routeId;

        RouteIdAction(Activity activity, long routeId) {
            this.activity = activity;
            this.routeId = routeId;
        }

        @Override
        public void apply(MapView mapView) {
            Context appCx = activity.getApplicationContext();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appCx);
            StyleDefaults sd = StyleDefaults.getInstance(appCx);
            int routeColor = sd.getIntPref(prefs, StyleDefaults.routeColorKey);
            float routeWidth = sd.getFloatPref(prefs, StyleDefaults.routeWidthKey);

            RouteOverlay2 routeOverlay2 = new RouteOverlay2(activity, routeColor, routeWidth);
            routeOverlay2.loadRoutes(new long[]{routeId});
            mapView.addOverlay(routeOverlay2);
            mapView.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("label")) {
                label = args.getString("label");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied.
        View v = inflater.inflate(R.layout.ns_map_preview, null);

        mapView = (TileMapView2) v.findViewById(R.id.mapview);
        mapView.setShowZoomAnimation(false);

        zoomControls = (SMZoomControls) v.findViewById(R.id.zoom_controls);
        if (label != null) {
            TextView tvLabel = (TextView) v.findViewById(R.id.tv_label);
            tvLabel.setText(label);
        }

        // Params applied before the view existed are used here. mapInitialized is not set, so a
        // later applyParams runs initView again.
        if (params != null) {
            File cacheDir = AppHelper.getCacheRootDir(getActivity());
            mapView.initView(getActivity(), cacheDir, params.cacheInfo, mapCallback, null, params.centerLat, params.centerLon, params.zoom);
            if (!params.showZoomControls) {
                zoomControls.setVisibility(View.GONE);
            }
        }

        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointF zoomToCenter = null;
                // The controls and the activity are updated only when zoomIn returns true; a null
                // focus point is passed in.
                if (mapView.zoomIn(zoomToCenter)) {
                    updateZoomControls(mapView.getZoomLevel());
                    notifyZoom(mapView.getZoomLevel());
                }
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointF zoomToCenter = null;
                // Same as zoom-in: updates happen only when zoomOut returns true.
                if (mapView.zoomOut(zoomToCenter)) {
                    updateZoomControls(mapView.getZoomLevel());
                    notifyZoom(mapView.getZoomLevel());
                }
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            // The view is released and its queued tile loads are cancelled.
            mapView.release();
            mapView.cancelPendingTiles();
        }
        // Cleared so that show calls made after this wait for the next onReady, and so each new
        // view gets fresh overlays.
        ready = false;
        markerOverlay = null;
        boundingBoxOverlay = null;
        routeOverlay = null;
    }
}
