/*
 * Lists tiled overlay layers from LayerManager in an expandable list and keeps its single check
 * mark matching the map view's current tiled overlay. createAdapter runs two queries, one for the
 * tiled group and one for user overlays. populateAdapter and onChildClick turn layer row ids into
 * flat list positions through findChildPosition.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.miberen.mapapp.LayerManager.LayerRow;

import java.util.ArrayList;

/**
 * Fragment to show/control the Tiled Overlays of the app.
 */
public class TiledOverlaysFragment extends LayerListFragment {

    /**
     * Flat position last checked by populateAdapter, -1 until one is; it is used to uncheck that
     * row once the map has no tiled overlay.
     */
    private int checkedPosition = -1;

    public TiledOverlaysFragment() {
        super("mtd.col.groups.tab1", "mtd.lst.pos.tab1");
    }

    @Override
    ExpandableListAdapter createAdapter(Context ctx, LayoutInflater inflater) {
        if (ctx == null) return null;

        Activity act = getActivity();
        if (act == null || act.isFinishing()) return null;

        boolean proFeaturesLocked = !AppHelper.isProFeatureUnlocked(ctx);

        LayerManager ld = LayerManager.getInstance(ctx);
        ArrayList<LayerRow> lrList;
        // Without pro, a three-argument WHERE_CLAUSE query is used; otherwise SELECTION_CLAUSE,
        // where proFeaturesLocked is false so its third argument is always 1. The last argument, 0
        // here and 1 below, separates tiled layers from user overlays.
        if (proFeaturesLocked) {
            lrList = ld.queryLayers(OverlayListAdapter.WHERE_CLAUSE, new String[]{"1", "1", "0"});
        } else {
            lrList = ld.queryLayers(MapOverlayAdapter.SELECTION_CLAUSE,
                    new String[]{"1", "1", proFeaturesLocked ? "0" : "1", "0"});
        }
        LayerRow[] lrTiledOverlays = lrList.toArray(new LayerRow[lrList.size()]);
        lrList = ld.queryLayers(MapOverlayAdapter.SELECTION_CLAUSE,
                new String[]{"1", "1", proFeaturesLocked ? "0" : "1", "1"});
        // An empty second result is passed to buildGroups as null, not as an empty array.
        LayerRow[] lrUserOverlays = (lrList.size() > 0)
                ? lrList.toArray(new LayerRow[lrList.size()]) : null;

        GroupedItems groups = buildGroups(ctx.getString(R.string.tiled_overlays),
                lrTiledOverlays, lrUserOverlays);

        return new MapOverlayAdapter(ctx, inflater, groups);
    }

    @Override
    void populateAdapter() {
        MapView mv = callbacks.getMapViewFor(mapViewId);
        if (mv == null) return;

        TileCacheInfo tci = mv.getTiledOverlayTileCache();
        if (tci != null) {
            int pos = findChildPosition(tci.id, positionBuffer);
            // A collapsed group's children have no flat position, so the check is set only when
            // the found group, positionBuffer[0], is expanded.
            if (pos != -1 && listView.isGroupExpanded(positionBuffer[0])) {
                checkedPosition = pos;
                listView.setItemChecked(pos, true);
            }
        } else {
            if (checkedPosition != -1) {
                listView.setItemChecked(checkedPosition, false);
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View
            v, int groupPosition, int childPosition, long id) {

        LayerRow lr = (LayerRow) adapter.getChild(groupPosition, childPosition);
        if (lr == null) return false;

        // -1 means no tiled overlay is currently shown.
        long lastCheckedLayerId = callbacks.getTiledOverlayLayerId(mapViewId);
        // When onTiledOverlayToggled returns false nothing changed, and the list keeps its checks.
        if (callbacks.onTiledOverlayToggled(mapViewId, lr)) {
            // first clear the old one
            if (lastCheckedLayerId != -1) {
                int oldPos = findChildPosition(lastCheckedLayerId, positionBuffer);
                listView.setItemChecked(oldPos, false);
            }

            // check the new one if it differs from the old one
            if (lr.rowId != lastCheckedLayerId) {
                listView.setItemChecked(findChildPosition(lr.rowId, positionBuffer),
                        true);
            }
            return true;
        }

        return false;
    }
}
