/*
 * Displays where a stored bulk download lies on a small map preview and offers a button to delete
 * it. onCreateView reads the row id from the "_id" argument, loads the record and its tile cache,
 * centers the preview on the download's bounding box, and draws the box, track or route according
 * to the stored type. When no matching tile cache is found, it shows an error and relabels the
 * delete button. Zoom changes reported through the ZoomListener callback toggle a warning when the
 * zoom leaves the download's range. Deletion runs through a LongRunningTaskRunner that is created
 * in onResume and released in onPause.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.miberen.mapapp.BulkDownloadDatabase.BulkDownloadInfo;
import com.miberen.mapapp.lrt.DeleteBulkdownloadTask;
import com.miberen.mapapp.lrt.LongRunningTaskRunner;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.GeoUtils;

/**
 * Show the cache coverage of a bulk download.
 *
 */
public class CacheCoverageFragment extends Fragment implements TileMapPreviewFragment.ZoomListener,
        LongRunningTaskRunner.ServiceReadyListener {

    private TileMapPreviewFragment mapFragment;
    private BulkDownloadInfo bulkDownloadInfo;
    private TextView warningView;

    private View errorContainer;
    private TextView errorView;
    private Button deleteButton;
    /**
     * Replaced on every resume and released on pause, so delete requests go through the runner of
     * the current resumed period.
     */
    private LongRunningTaskRunner runner;


    /**
     * Runs the delete task with progress display on the runner created in onResume.
     */
    private void deleteBulkDownload(final BulkDownloadInfo bulkDownloadInfo) {
        DeleteBulkdownloadTask task = new DeleteBulkdownloadTask(getActivity(), bulkDownloadInfo, null);
        runner.executeWithProgress(getActivity(), getFragmentManager(), task, true);
    }

    private void showError(String s) {
        errorView.setText(s);
        errorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * If the zoom level changed, we want to know if it is still within the bulk download zoom level range and warn the user if not.
     */
    @Override
    public void onZoomChanged(int zoomlevel) {
        // Both bounds are inclusive: for a download covering zoom 10 to 14, zoom 14 hides the
        // warning and zoom 15 shows it.
        if (zoomlevel > bulkDownloadInfo.toZoom || zoomlevel < bulkDownloadInfo.fromZoom) {
            warningView.setText(new StringBuilder(getString(R.string.err_out_of_range)).append(" !").toString());
            ViewAnimations.fadeIn(getActivity(), warningView);
        } else {
            ViewAnimations.fadeOut(getActivity(), warningView);
        }
    }

    @Override
    public void onServiceReady() {
        // ignore...
    }

    /**
     * Activity creates an instance of fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cache_coverage_fragment, container, false);

        mapFragment = (TileMapPreviewFragment) getChildFragmentManager().findFragmentById(R.id.map);
        assert mapFragment != null;

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The shorter screen side is used as both width and height when the bounding box is
        // fitted, so the chosen zoom suits a square area in either orientation.
        int shortestSide = Math.min(display.getHeight(), display.getWidth());

        TextView infoView = (TextView) v.findViewById(R.id.tv_info);
        TextView zoomView = (TextView) v.findViewById(R.id.tv_zoom);
        warningView = (TextView) v.findViewById(R.id.tv_warning);

        errorContainer = v.findViewById(R.id.container_error);
        errorView = (TextView) v.findViewById(R.id.tv_error);

        deleteButton = (Button) v.findViewById(R.id.bt_delete);
        // Clicks are ignored while no record is loaded.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bulkDownloadInfo != null) {
                    deleteBulkDownload(bulkDownloadInfo);
                }
            }
        });

        boolean success = false;
        Bundle args = getArguments();
        if (args != null && args.containsKey("_id")) {
            BulkDownloadDatabase database = BulkDownloadDatabase.getInstance(getActivity());
            bulkDownloadInfo = database.getById(args.getLong("_id"));
            TileCacheInfo ti = database.getCacheInfo(getActivity(), bulkDownloadInfo);
            // A missing tile cache leaves success false, so the preview is only reloaded, and the
            // delete button is relabeled to offer removing the cached data.
            if (ti == null) {
                deleteButton.setText(R.string.delete_cached_data);
                showError(new StringBuilder(getString(R.string.error_occurred)).append("\n")
                        .append(getString(R.string.map_layer_no_longer_exists)).toString());
            } else {
                AGeoPoint center = new AGeoPoint();
                bulkDownloadInfo.bbox.getCenter(center);

                // Picks the zoom that fits the bounding box into that square, from the download's
                // base scale, its highest zoom level and the cache's tile size.
                int zoom = GeoUtils.findZoomLevel(bulkDownloadInfo.bbox, shortestSide, shortestSide, bulkDownloadInfo.baseScale, bulkDownloadInfo.toZoom,
                        ti.getTileSize());
                TileMapPreviewFragment.PreviewParams settings = new TileMapPreviewFragment.PreviewParams(ti,
                        center.getLatitude(), center.getLongitude(), zoom, true, true, true);
                settings.showZoomControls = false;
                mapFragment.applyParams(getActivity(), settings);

                success = true;

                StringBuilder info = new StringBuilder(bulkDownloadInfo.name);
                // The stored type selects the overlay: bbox draws the box, track_min loads the
                // track by item id, and route_min shows the route by item id. Any other type gets
                // no overlay, and only the name is shown.
                if ("bbox".equals(bulkDownloadInfo.type)) {
                    mapFragment.showBBox(bulkDownloadInfo.bbox);
                } else if ("track_min".equals(bulkDownloadInfo.type)) {
                    Route2 track = TrackDatabase.getInstance(getActivity()).loadTrack(bulkDownloadInfo.itemId);
                    mapFragment.showRouteObject(track, false);

                    info.append("\n").append(getString(R.string.track));
                    if (track.getPoi() != null) {
                        info.append(" ").append(track.getPoi().name);
                    }
                } else if ("route_min".equals(bulkDownloadInfo.type)) {
                    mapFragment.showRoute(bulkDownloadInfo.itemId, true);

                    RouteStore rs = RouteStore.getInstance(getActivity());
                    WayPoint route = rs.getRoute(bulkDownloadInfo.itemId);

                    info.append("\n").append(getString(R.string.route)).append(" ").append(route.name);
                }
                infoView.setText(info.toString());
                zoomView.setText(getString(R.string.zoomlevel) + " " + Integer.toString(bulkDownloadInfo.fromZoom) + " - " + Integer
                        .toString(bulkDownloadInfo.toZoom));

            }
        }

        // Without a usable record the preview is never given parameters and is only reloaded.
        if (!success) {
            mapFragment.reload(getActivity());
        }

        return v;

    }

    /**
     * Fragment to the activity state is "paused"
     */
    @Override
    public void onPause() {
        super.onPause();

        // Releases the runner obtained in onResume.
        if (runner != null) {
            runner.release();
        }
    }

    /**
     * Activity resumes from the "paused" state ...
     */
    @Override
    public void onResume() {
        super.onResume();

        // A new runner is created on each resume; its service-ready callback comes back to this
        // fragment, which ignores it.
        runner = new LongRunningTaskRunner(getActivity(), null, this);
    }


}
