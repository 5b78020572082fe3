/*
 * Builds the dialog shown when the map sits outside a layer's bounds, reading bounds, zoom limits,
 * an optional message, an optional layer-switch button and a previous layer id from the fragment
 * arguments. Each button calls back into the hosting TileMapActivity: opening the layer picker,
 * zooming to the bounds, or restoring the previous layer on cancel.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.miberen.mapapp.model.BBox;

/**
 * ask to go to bounds if we're out of it.
 */
public class MapBoundsDialog extends DialogFragment {

    private BBox bounds;
    private int minZoom;
    private int maxZoom;
    /**
     * -1 marks that there is no previous layer to restore; it keeps that value only when the
     * fragment has no arguments.
     */
    private long prevLayerId = -1;

    public MapBoundsDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        boolean showSwitchBt = false;
        String msg = null;
        if (bundle != null) {
            bounds = bundle.getParcelable("bbox");
            minZoom = bundle.getInt("minz");
            maxZoom = bundle.getInt("maxz");
            prevLayerId = bundle.getLong("prevLayerId");
            // A missing key yields false, so the switch-map button appears only when the caller
            // asks for it.
            showSwitchBt = bundle.containsKey("showSwitchBt") ? bundle.getBoolean("showSwitchBt") : false;
            msg = bundle.getString("msg");
        }

        // The cast requires the host to be a TileMapActivity; it is final so the button listeners
        // can capture it.
        final TileMapActivity activity = (TileMapActivity) getActivity();

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.dlg_map_out_of_bounds_title);
        // A caller-supplied message replaces the default out-of-bounds text.
        if (msg != null) {
            alert.setMessage(msg);
        } else {
            alert.setMessage(R.string.dlg_map_out_of_bounds_msg);
        }

        if (showSwitchBt)
            alert.setPositiveButton(R.string.switch_map, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    activity.openLayerPicker();
                }
            });

        alert.setNeutralButton(R.string.set_map_to_bounds, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Zooms using the bounds and zoom limits read from the arguments when the dialog
                // was created.
                activity.zoomToBounds(bounds, minZoom, maxZoom);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (prevLayerId != -1) {
                    LayerManager layerManager = LayerManager.getInstance(activity);
                    // Switches back to the earlier layer only if the layer manager still returns
                    // info for that id; otherwise cancel just closes the dialog.
                    TileCacheInfo info = layerManager.getInfo(activity, prevLayerId);
                    if (info != null) {
                        activity.setTileCache(info, false);
                    }
                }
            }
        });
        return alert.create();
    }
}
