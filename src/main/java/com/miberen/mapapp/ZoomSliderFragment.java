/*
 * Panel for setting the map's zoom level on one seek bar and, when drawing is enabled on the map
 * view, a drawing scale from 1 to 4 in 0.1 steps on a second. While its view exists it hides the
 * activity's zoom container, north-up button and data fields, and onDestroyView shows them again.
 * onCreate records the zoom and scale present when the panel opens as an undo point, onCreateView
 * binds the widgets and onActivityCreated wires them to the activity, so that order is required.
 * After the user lets go of a slider an undo button fades in, and tapping it returns to the
 * recorded values.
 */
package com.miberen.mapapp;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miberen.mapapp.ui.SeekBarScale;

public class ZoomSliderFragment extends Fragment {

    /**
     * Static, so it is shared by all instances and only tells whether some view of this class
     * currently exists.
     */
    static boolean viewCreated = false;

    private ImageButton undoButton;

    private SeekBarScale.ScaleMapper zoomSlider;
    private int zoomMin;
    private int zoomMax;
    private TextView zoomMinText;
    private TextView zoomMaxText;
    private TextView zoomLevelText;
    private SeekBar zoomSeekBar;
    private View scaleContainer;
    private TextView scaleMinText;
    private TextView scaleMaxText;
    private TextView scaleValueText;
    private SeekBar scaleSeekBar;
    private SeekBarScale.ScaleMapper scaleSlider;

    /**
     * Captured when the fragment is first created; undo returns to these values, not to the
     * previous slider position.
     */
    private ZoomUndoState zoomUndo;
    /**
     * True while the undo button is showing, so it fades in only once per undo cycle.
     */
    private boolean hintShown = false;
    private float baseScale;

    private void showUndoHint(){
        if (!hintShown){
            ViewAnimations.fadeIn(getActivity(), undoButton);
            hintShown = true;
        }
    }

    private void updateScaleText(float scale){
        // For example, 1.5 is shown as "1.5x".
        scaleValueText.setText(new StringBuilder().append(Float.toString(scale)).append("x").toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a TileMapActivity, otherwise this cast throws.
        final TileMapActivity activity = ((TileMapActivity) getActivity());
        activity.hideZoomContainer();
        activity.hideNorthUpButton();
        activity.hideDataFieldsTemporarily();

        final MapView mapView = activity.getMapView();

        // After recreation the saved bounds are reused instead of reading the tile cache again.
        if (savedInstanceState == null){
            final TileCacheInfo tci = mapView.getTileCache();
            zoomMin = tci.getMinZoomLevel();
            zoomMax = tci.getMaxZoomLevel();
        } else {
            zoomMin = savedInstanceState.getInt("zoom_min");
            zoomMax = savedInstanceState.getInt("zoom_max");
        }
        // Zoom moves in steps of 1 between the cache limits, starting at the current level; the
        // listener casts the mapped value to int, so 12.0 becomes 12.
        zoomSlider = SeekBarScale.create(zoomSeekBar, zoomMin, zoomMax, 1f, mapView.getZoomLevel());
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user-driven changes update the label and the map; programmatic progress
                // changes are ignored.
                if (fromUser){
                    int newZoom = (int)zoomSlider.getValue();
                    zoomLevelText.setText(Integer.toString(newZoom));
                    activity.setZoomLevelSafe(newZoom);
                    mapView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showUndoHint();
            }
        });
        zoomMinText.setText(Integer.toString(zoomMin));
        zoomMaxText.setText(Integer.toString(zoomMax));
        zoomLevelText.setText(Integer.toString(mapView.getZoomLevel()));


        final boolean drawEnabled = mapView.isDrawEnabled();
        // Without drawing, the scale row is hidden and scaleSlider stays null, which is why the
        // undo handler checks drawEnabled before touching it.
        scaleContainer.setVisibility(drawEnabled ? View.VISIBLE : View.GONE);
        if (drawEnabled){
            // The labels match the 1 and 4 bounds passed below and read "1.0" and "4.0".
            scaleMinText.setText(Float.toString(1));
            scaleMaxText.setText(Float.toString(4));
            updateScaleText(baseScale);
            scaleSlider = SeekBarScale.create(scaleSeekBar, 1f, 4f, 0.1f, baseScale);

            scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser){
                        float newScale =  scaleSlider.getValue();
                        updateScaleText(newScale);
                        activity.setZoomScale(newScale);
                        mapView.invalidate();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    showUndoHint();
                }
            });
        }

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo resets both sliders and labels to the captured values, applies them to the
                // activity, then hides the button and re-arms the hint.
                if (zoomUndo != null){
                    zoomSlider.setValue(zoomUndo.zoom);
                    zoomLevelText.setText(Integer.toString(zoomUndo.zoom));
                    if (drawEnabled){
                        scaleSlider.setValue(zoomUndo.scale);
                        updateScaleText(zoomUndo.scale);
                    }
                    activity.setZoomLevelSafe(zoomUndo.zoom);
                    if (drawEnabled)
                        activity.setZoomScale(zoomUndo.scale);
                    ViewAnimations.fadeOut(getActivity(), undoButton);
                    hintShown = false;
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the current zoom and base scale become both the undo point and the
        // slider start; after recreation they come from the saved keys.
        if (savedInstanceState == null){
            MapView mapView = ((TileMapActivity) getActivity()).getMapView();
            zoomUndo = new ZoomUndoState(mapView.getZoomLevel(), mapView.getBaseScale());
            baseScale = mapView.getBaseScale();
        } else {
            int zoom = savedInstanceState.getInt("bkey.zoomundo.zoom");
            float scale = savedInstanceState.getFloat("bkey.zoomundo.scale");
            zoomUndo = new ZoomUndoState(zoom, scale);
            baseScale = savedInstanceState.getFloat("bkey.scale");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zoomslider_fragment, container, false);

        zoomMinText = (TextView)v.findViewById(R.id.tv_zoom_min);
        zoomMaxText = (TextView)v.findViewById(R.id.tv_zoom_max);
        zoomLevelText = (TextView)v.findViewById(R.id.zoomlevel_val);
        zoomSeekBar = (SeekBar)v.findViewById(R.id.sb_zoom);

        scaleContainer = v.findViewById(R.id.scale_container);
        scaleMinText = (TextView)v.findViewById(R.id.tv_scale_min);
        scaleMaxText = (TextView)v.findViewById(R.id.tv_scale_max);
        scaleValueText = (TextView)v.findViewById(R.id.scale_val);
        scaleSeekBar = (SeekBar)v.findViewById(R.id.sb_scale);


        ImageButton closeBtn = (ImageButton)v.findViewById(R.id.bt_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the fragment leads to onDestroyView, which brings back the activity
                // controls hidden in onActivityCreated.
                getFragmentManager().beginTransaction().remove(ZoomSliderFragment.this).commit();
            }
        });

        undoButton = (ImageButton)v.findViewById(R.id.bt_undo);

        // The root gets a dip3 margin on the top and sides and none at the bottom; these params
        // assume a RelativeLayout parent.
        final int margin = getResources().getDimensionPixelSize(R.dimen.dip3);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, 0);
        v.setLayoutParams(params);

        viewCreated = true;
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewCreated = false;

        final TileMapActivity activity = ((TileMapActivity) getActivity());
        activity.showZoomContainer();
        activity.showNorthUpButton();
        activity.restoreDataFields();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads these keys whenever saved state exists, and Bundle returns 0 for a
        // missing key.
        if (zoomUndo != null){
            outState.putInt("bkey.zoomundo.zoom", zoomUndo.zoom);
            outState.putFloat("bkey.zoomundo.scale", zoomUndo.scale);
            outState.putFloat("bkey.scale", baseScale);
        }
        outState.putInt("zoom_min", zoomMin);
        outState.putInt("zoom_max", zoomMax);
    }

    /**
     * Immutable pair of a zoom level and a drawing scale.
     */
    private static class ZoomUndoState{
        final int zoom;
        final float scale;

        private ZoomUndoState(int zoom, float scale) {
            this.zoom = zoom;
            this.scale = scale;
        }
    }
}
