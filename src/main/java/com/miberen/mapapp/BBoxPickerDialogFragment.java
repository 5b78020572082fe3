/*
 * Lets the user mark a bounding box on a tile map inside a dialog and hands it to a listener.
 * onCreateView finds the views and wires the buttons, onActivityCreated prepares the tile cache,
 * its onPrepared initialises the map view with mapCallback, and onReady then creates the extent
 * editor overlay. Until onReady runs, bboxOverlay is null. The set button passes the overlay's
 * BBox to the activity, or else the target fragment, when it implements BBoxSelectedListener, then
 * dismisses the dialog.
 */
package com.miberen.mapapp;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.MapExtentEditor;
import com.miberen.mapapp.ui.SMZoomControls;

import java.io.File;

/**
 * A DialogFragment to pick a BBox on the map.
 */
public class BBoxPickerDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity or the target fragment to receive the box chosen when the
     * set button is pressed.
     */
    public interface BBoxSelectedListener {
        void onBBoxSelected(BBox result);
    }

    private TileMapView2 mapView;
    private SMZoomControls zoomControls;
    private TextView statusText;
    private View progressContainer;
    private Button setButton;
    private CheckBox showBboxCheckBox;
    private MapExtentEditor bboxOverlay;
    private boolean mapReady;

    /**
     * Map events for the picker: only the ready, touch-start and zoom events do anything here; the
     * others return false or do nothing.
     */
    private TileMapViewCallback mapCallback = new TileMapViewCallback() {

        @Override
        public void onReady() {
            Resources res = getResources();
            bboxOverlay = new MapExtentEditor(
                    res.getDimensionPixelSize(R.dimen.dip24),
                    0x66000000,
                    0xFF3333CC,
                    res.getDimension(R.dimen.dip2));
            // The overlay starts visible only if the checkbox is already checked, since the
            // checkbox may have changed before the map became ready.
            bboxOverlay.setVisible(showBboxCheckBox.isChecked());
            mapView.addOverlay(bboxOverlay);
            mapReady = true;
        }

        @Override
        public boolean onTouchStart(MotionEvent event) {
            // A touch is claimed by the overlay only while it is shown and its handleLongTouch
            // accepts it; otherwise false leaves the event to the map view.
            return bboxOverlay.isVisible() && bboxOverlay.handleLongTouch(event, mapView);
        }

        @Override
        public boolean onScroll(float span_x, float span_y) {
            return false;
        }

        @Override
        public void onScale(float factor) {

        }

        @Override
        public void onScaleEnd(float scaleStep) {

        }

        @Override
        public void onZoomChanged(int zoomLevel) {
            updateZoomControls(zoomLevel);
        }

        @Override
        public boolean onLongPress(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(float x, float y) {
        }

        @Override
        public void onTouchEnd(MotionEvent me) {
        }

        @Override
        public void onHeadingChanged(float heading) {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }
    };

    /**
     * Keeps the zoom buttons inside the cache's zoom range: with a range of 2 to 18, level 18
     * disables zoom in and level 2 disables zoom out, while the label always shows the current
     * level.
     */
    private void updateZoomControls(int zoomLevel) {
        TileCacheInfo tci = mapView.getTileCache();
        zoomControls.setIsZoomInEnabled(zoomLevel < tci.getMaxZoomLevel());
        zoomControls.setIsZoomOutEnabled(zoomLevel > tci.getMinZoomLevel());
        zoomControls.setZoomLevel(zoomLevel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tile cache initialisation reports back through the listener; a layer that prepare reports
        // ready at once (true) is set up at once, through the same onPrepared.
        final File cacheBaseDir = AppHelper.getCacheRootDir(getActivity());
        final AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo tci = new AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo();

        TileCacheInfo.Listener listener = new TileCacheInfo.Listener() {
            @Override
            public void onPrepareError(TileCacheInfo tci, TileCacheInfo.Listener.Status status, String pathToLocalCache) {
                // On failure the progress container is hidden and the text view shows the path
                // string the cache reports.
                progressContainer.setVisibility(View.GONE);
                statusText.setText(pathToLocalCache);
                statusText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrepared(TileCacheInfo tci, String pathToLocalCache) {

                // Runs once the cache is usable, either from the listener or directly below when
                // prepare returns true; mapCallback.onReady then adds the overlay.
                mapView.initView(getActivity(),
                        cacheBaseDir,
                        tci,
                        mapCallback,
                        null,
                        1.0,
                        1.0,
                        2);
                progressContainer.setVisibility(View.GONE);
            }
        };
        if (tci.prepare(getActivity(), listener))
            listener.onPrepared(tci, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done here before the dialog is shown.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_specify_bbox_on_map, container, false);

        mapView = (TileMapView2) v.findViewById(R.id.mapview);
        mapView.setShowZoomAnimation(false);

        zoomControls = (SMZoomControls) v.findViewById(R.id.zoom_controls);

        statusText = (TextView) v.findViewById(R.id.tv_text);
        progressContainer = v.findViewById(R.id.container_progress);

        setButton = (Button) v.findViewById(R.id.bt_set);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is asked first, so a target fragment only receives the box when the
                // activity is not a listener; the dialog closes even if neither is.
                if (getActivity() instanceof BBoxSelectedListener)
                    ((BBoxSelectedListener) getActivity()).onBBoxSelected(bboxOverlay.getBBox());
                else if (getTargetFragment() != null && getTargetFragment() instanceof BBoxSelectedListener) {
                    ((BBoxSelectedListener) getTargetFragment()).onBBoxSelected(bboxOverlay.getBBox());
                }
                dismiss();
            }
        });

        showBboxCheckBox = (CheckBox) v.findViewById(R.id.cb_show_bbox);
        showBboxCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting is possible only while the box is shown, so an unseen extent cannot be
                // submitted.
                setButton.setEnabled(isChecked);
                // The overlay exists only after the map reported ready, so before that only the
                // button state changes.
                if (bboxOverlay != null) {
                    bboxOverlay.setVisible(isChecked);
                    mapView.requestRedraw();
                }
            }
        });

        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Controls are refreshed only when the zoom level actually changed.
                if (mapView.zoomIn(null))
                    updateZoomControls(mapView.getZoomLevel());
            }
        });

        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapView.zoomOut(null))
                    updateZoomControls(mapView.getZoomLevel());
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the map and drops its queued tile requests when the view goes away; mapView is
        // null if onCreateView never ran.
        if (mapView != null) {
            mapView.release();
            mapView.cancelPendingTiles();
        }
    }
}
