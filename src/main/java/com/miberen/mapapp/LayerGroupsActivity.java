/*
 * Layer selection dialog with two tabs whose first tab groups the layers itself, while other tabs
 * come from the parent dialog. TopoLayerGroupsFragment splits all layers by class name into a
 * Sweden group and a world group, and appends user-defined layers as a third group when there are
 * any.
 */
package com.miberen.mapapp;

import androidx.fragment.app.Fragment;

import com.miberen.sweden.R;

import java.util.ArrayList;

/**
 * Layer selection that shows the Swedish topo layers in a group of their own.
 */
public class LayerGroupsActivity extends LayerToggleDialog {

    public LayerGroupsActivity() {
        super(TabMode.TwoTabs);
    }

    /**
     * Position 0 gets the topo grouping fragment; every other position is built by
     * LayerToggleDialog.
     */
    @Override
    Fragment createTab(int position) {
        Fragment createdFragment;
        switch (position) {
            case 0:
                createdFragment = new TopoLayerGroupsFragment();
                break;
            default:
                createdFragment = super.createTab(position);
        }

        return createdFragment;
    }

    /**
     * Group topo map layers into groups.
     */
    public static class TopoLayerGroupsFragment extends GroupsTabFragment {

        /**
         * Class names of the layers listed in the Sweden group; a layer row matches when its
         * className equals one of these.
         */
        private static final ArrayList<String> topoClassNames = new ArrayList<>();
        static {
            topoClassNames.add(ScandinaviaTopoTCInfo.class.getName());
            topoClassNames.add(TopoWebbTCInfo.class.getName());
        }

        @Override
        LayerListFragment.GroupedItems buildGroups(String tabs, LayerManager.LayerRow[] allLayerRows, LayerManager.LayerRow[] userLayerRows) {
            ArrayList<String> groups = new ArrayList<>();
            ArrayList<LayerManager.LayerRow[]> lists = new ArrayList<>();

            ArrayList<LayerManager.LayerRow> topoRows = new ArrayList<>();
            ArrayList<LayerManager.LayerRow> other = new ArrayList<>();

            // Every layer lands in exactly one of the two lists, keeping its original order.
            for (LayerManager.LayerRow lr : allLayerRows) {
                if (topoClassNames.contains(lr.className)) topoRows.add(lr);
                else other.add(lr);
            }

            // groups and lists are parallel: the name at index i labels the rows at index i, so
            // names and row arrays are added in pairs.
            groups.add(getContext().getString(R.string.layergroup_sweden));
            lists.add(topoRows.toArray(new LayerManager.LayerRow[topoRows.size()]));

            groups.add(getContext().getString(R.string.world));
            lists.add(other.toArray(new LayerManager.LayerRow[other.size()]));

            // User layers form a third group only when there is at least one; the first two groups
            // are added even if empty.
            if (userLayerRows != null && userLayerRows.length > 0) {
                groups.add(getContext().getString(R.string.user_defined));
                lists.add(userLayerRows);
            }

            return new LayerListFragment.GroupedItems(groups, lists);
        }
    }

}
