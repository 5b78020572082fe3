/*
 * Builds the grouped "maps" tab as an expandable list of layer rows. Two LayerManager queries load
 * the group rows and the child rows, and buildGroups packs them under the R.string.maps label
 * before a MapOverlayAdapter is made from the result. The query clause and its parameter count
 * depend on whether the map view is offline. populateAdapter and onChildClick keep the checked row
 * in step with the layer that the callbacks report for this map view, finding rows through
 * findChildPosition and the shared positionBuffer.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;

import com.miberen.mapapp.LayerManager.LayerRow;

/**
 * Tab fragment to display layers using groups.
 */
public class GroupsTabFragment extends LayerListFragment {

    public GroupsTabFragment() {
        super("mtd.col.groups.tab0", "mtd.lst.pos.tab0");
    }

    /**
     * Returns null when there is no context, or when the activity is missing or finishing, so
     * callers have to accept a null adapter.
     */
    @Override
    ExpandableListAdapter createAdapter(Context ctx, LayoutInflater li) {
        ExpandableListAdapter adapter = null;
        if (ctx == null)
            return adapter;

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return adapter;

        // When online, both queries use OverlayListAdapter.WHERE_CLAUSE with three parameters.
        // When offline, they use MapOverlayAdapter.SELECTION_CLAUSE with four. In each mode the
        // group query and the child query differ only in their last parameter, "0" against "1".
        boolean allowTiledLayers = !mapView.isOffline();

        final LayerManager mgr = LayerManager.getInstance(ctx);

        ArrayList<LayerRow> groupList;
        if (allowTiledLayers) {
            String[] params = new String[]{"0", "1", "0"};
            groupList = mgr.queryLayers(OverlayListAdapter.WHERE_CLAUSE, params);
        } else {
            String[] params = new String[]{"0", "1", "1", "0"};
            groupList = mgr.queryLayers(MapOverlayAdapter.SELECTION_CLAUSE, params);
        }
        // The group array is always built, even when it is empty.
        LayerRow[] groupLayers = groupList.toArray(new LayerRow[groupList.size()]);

        LayerRow[] childLayers = null;
        ArrayList<LayerRow> childList;
        if (allowTiledLayers) {
            String[] params = new String[]{"0", "1", "1"};
            childList = mgr.queryLayers(OverlayListAdapter.WHERE_CLAUSE, params);
        } else {
            String[] params = new String[]{"0", "1", "1", "1"};
            childList = mgr.queryLayers(MapOverlayAdapter.SELECTION_CLAUSE, params);
        }

        // childLayers stays null rather than becoming an empty array when the child query finds
        // nothing, so buildGroups has to handle a null child array.
        int size = childList.size();
        if (size > 0) {
            childLayers = childList.toArray(new LayerRow[size]);
        }

        GroupedItems groupedItems = buildGroups(ctx.getString(R.string.maps), groupLayers, childLayers);
        adapter = createAdapter(ctx, li, groupedItems);

        return adapter;
    }

    /**
     * Package-private and not final, so a subclass can override it to return a different
     * MapOverlayAdapter for the same grouped items.
     */
    MapOverlayAdapter createAdapter(Context ctx, LayoutInflater li, GroupedItems groupedItems) {
        return new MapOverlayAdapter(ctx, li, groupedItems);
    }

    @Override
    void populateAdapter() {
        // findChildPosition fills positionBuffer[0] with the group position and returns -1 when the
        // current map is not listed. The row is checked only if its group is expanded.
        long curMapId = callbacks.getMapLayerId(mapViewId);
        int curSelChildPos = findChildPosition(curMapId, positionBuffer);
        if (curSelChildPos == -1)
            return;

        int curSelGroupPos = positionBuffer[0];
        if (listView.isGroupExpanded(curSelGroupPos)) {
            listView.setItemChecked(curSelChildPos, true);
        }
    }

    /**
     * Returns false for a missing row and for a tap on the layer that is already shown, so the
     * list handles those taps itself.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        LayerRow row = (LayerRow) adapter.getChild(groupPosition, childPosition);
        if (row == null)
            return false;

        long curMapId = callbacks.getMapLayerId(mapViewId);
        if (row.rowId == curMapId)
            return false;

        // The checked rows change only when the host accepts the selection. For example, tapping
        // the row with id 7 while id 3 is current checks row 7, unchecks row 3, hides the toggle
        // and returns true. Each findChildPosition call overwrites positionBuffer, so the two
        // lookups must stay in sequence.
        if (callbacks.onMapLayerSelected(mapViewId, row)) {
            int pos = findChildPosition(row.rowId, positionBuffer);
            listView.setItemChecked(pos, true);

            pos = findChildPosition(curMapId, positionBuffer);
            listView.setItemChecked(pos, false);

            hideLayerToggle();
            return true;
        }
        return false;
    }


}
