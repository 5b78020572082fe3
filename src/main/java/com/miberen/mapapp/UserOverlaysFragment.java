/*
 * Shows up to three groups in an expandable list: tiled overlay layers, user-defined layers when
 * the query finds any, and the activity's visible vector overlays when there are any.
 * createAdapter must run first, because it sets the adapter, registry, restriction flag and class
 * name list that the other methods read. populateAdapter turns the map view's tiled overlay and
 * each vector overlay's visibility into check marks, then enables the parent dialog's clear button
 * when anything is checked. A child click either hands a layer row to the callbacks or flips an
 * overlay's visibility, then syncs the checks again.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.miberen.mapapp.LayerManager.LayerRow;
import com.miberen.mapapp.OverlayListAdapter.ChildViewHolder;
import com.miberen.mapapp.OverlayListAdapter.GroupViewHolder;
import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.util.PrefsHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class UserOverlaysFragment extends LayerListFragment {

    /**
     * Set by createAdapter; both position searches return -1 while it is null.
     */
    private OverlayListAdapter overlayAdapter;
    /**
     * Flat list position of the checked tiled overlay row, or -1 when none has been checked.
     */
    private int checkedOverlayPos = -1;
    /**
     * True when pro features are locked; then no tiled layer is marked enabled.
     */
    private boolean restricted;
    /**
     * Class names from getCacheClassNames, matched against LayerRow.className to mark a tiled
     * layer enabled.
     */
    private ArrayList<String> enabledLayerIds;
    private LayerRegistry overlayStore;

    public UserOverlaysFragment() {
        super("mtd.col.groups.tab2", "mtd.lst.pos.tab2");
    }

    /**
     * Walks the groups in order, counting flat list rows: each group header takes one row, and
     * children count only when their group is expanded. With group 0 expanded and holding two
     * children, group 1's header is row 3 and its first child is row 4. On a match, outBuffer
     * receives the group index and the row.
     */
    private int findOverlayPosition(BaseOverlay overlay, int[] outBuffer) {
        int result = -1;
        if (overlayAdapter == null || listView == null) return result;

        int pos = 0;
        int groupCount = overlayAdapter.getGroupCount();
        for (int g = 0; g < groupCount; g++) {
            /* the group itself */
            pos++;

            if (listView.isGroupExpanded(g)) {
                int childCount = overlayAdapter.getChildrenCount(g);
                for (int ch = 0; ch < childCount; ch++) {
                    Object o = overlayAdapter.getChild(g, ch);
                    if (o instanceof UserOverlayItem) {
                        UserOverlayItem uoi = (UserOverlayItem) o;
                        // Matching uses equals, so the first equal overlay found in an expanded
                        // group is returned.
                        if (uoi.item.equals(overlay)) {
                            if (outBuffer != null) {
                                outBuffer[0] = g;
                                outBuffer[1] = pos;
                            }
                            return pos;
                        }
                    }
                    pos++;
                }
            }
        }

        // -1 when the overlay is absent or sits in a collapsed group.
        return result;
    }

    /**
     * Check if the given layer is enabled.
     */
    private boolean isLayerEnabled(LayerRow lr) {
        if (restricted) return false;

        return (enabledLayerIds.contains(lr.className));
    }

    /**
     * Same row walk as findOverlayPosition, but it matches TiledOverlayItem rows by rowId, which
     * covers both the tiled group and the user-defined group.
     */
    private int findTileOverlayPosition(long rowId, int[] outBuffer) {
        int result = -1;
        if (overlayAdapter == null || listView == null) return result;

        int pos = 0;
        int groupCount = overlayAdapter.getGroupCount();
        for (int g = 0; g < groupCount; g++) {
            /* the group itself */
            pos++;

            if (listView.isGroupExpanded(g)) {
                int childCount = overlayAdapter.getChildrenCount(g);
                for (int ch = 0; ch < childCount; ch++) {
                    Object o = overlayAdapter.getChild(g, ch);
                    if (o instanceof TiledOverlayItem) {
                        TiledOverlayItem toi = (TiledOverlayItem) o;
                        if (((LayerRow) toi.item).rowId == rowId) {
                            if (outBuffer != null) {
                                outBuffer[0] = g;
                                outBuffer[1] = pos;
                            }
                            return pos;
                        }
                    }
                    pos++;
                }
            }
        }

        return result;
    }

    private void updateParentFragment() {
        Fragment f = getParentFragment();
        if (f instanceof LayerToggleDialog) {
            boolean state;
            // From Honeycomb on, getCheckedItemCount is used; older releases count
            // getCheckedItemIds, which relies on the adapter's stable ids.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                state = listView.getCheckedItemCount() > 0;
            else {
                state = listView.getCheckedItemIds() != null
                        && listView.getCheckedItemIds().length > 0;
            }
            ((LayerToggleDialog) f).setClearMapEnabled(state);
        }
    }

    @Override
    ExpandableListAdapter createAdapter(Context ctx, LayoutInflater inflater) {
        if (ctx == null) return null;

        Activity act = getActivity();
        if (act == null || act.isFinishing()) return null;

        // Computed again below as proFeaturesLocked; both hold the same value.
        restricted = !AppHelper.isProFeatureUnlocked(ctx);
        enabledLayerIds = AppHelper.getMapApp(ctx).getCacheClassNames();
        // The hosting activity must be a TileMapActivity, or this cast fails.
        overlayStore = ((TileMapActivity) act).getLayers();

        boolean proFeaturesLocked = !AppHelper.isProFeatureUnlocked(ctx);

        LayerManager ld = LayerManager.getInstance(ctx);
        ArrayList<LayerRow> lrList;

        // Same query choice as the tiled overlays list: the last argument is 0 for tiled layers
        // and 1 for user-defined ones.
        if (proFeaturesLocked) {
            lrList = ld.queryLayers(com.miberen.mapapp.OverlayListAdapter.WHERE_CLAUSE, new String[]{"1", "1", "0"});
        } else {
            lrList = ld.queryLayers(MapOverlayAdapter.SELECTION_CLAUSE,
                    new String[]{"1", "1", proFeaturesLocked ? "0" : "1", "0"});
        }
        // Titles are added only for groups that will have items, and groupItems is sized from this
        // list, so titles and item arrays stay index aligned.
        ArrayList<String> groupTitles = new ArrayList<String>();
        groupTitles.add(ctx.getString(R.string.tiled_overlays));
        LayerRow[] lrTiledOverlays = lrList.toArray(new LayerRow[lrList.size()]);
        lrList = ld.queryLayers(MapOverlayAdapter.SELECTION_CLAUSE,
                new String[]{"1", "1", proFeaturesLocked ? "0" : "1", "1"});
        if (lrList.size() > 0) groupTitles.add(ctx.getString(R.string.user_defined));
        ArrayList<BaseOverlay> osVisibleOverlays = overlayStore.getVisibleOverlays();
        if (osVisibleOverlays != null && !osVisibleOverlays.isEmpty())
            groupTitles.add(ctx.getString(R.string.overlays));

        LayerItem[][] groupItems = new LayerItem[groupTitles.size()][];

        // tiled overlays
        final int toCount = lrTiledOverlays.length;
        TiledOverlayItem[] tileOverlayItems = new TiledOverlayItem[toCount];
        for (int i = 0; i < toCount; i++) {
            LayerRow lr = lrTiledOverlays[i];
            tileOverlayItems[i] = new TiledOverlayItem(lr, isLayerEnabled(lr));
        }
        // The tiled group is always index 0, even when it is empty.
        groupItems[0] = tileOverlayItems;

        // user-defined layers
        final int size = (lrList == null) ? 0 : lrList.size();
        // Index of the vector overlay group: 1 without user-defined layers and 2 with them,
        // matching the titles added above.
        int groupBaseIdx = 1;
        if (size > 0) {
            TiledOverlayItem[] layerItems = new TiledOverlayItem[size];
            for (int i = 0; i < size; i++) {
                LayerRow lr = lrList.get(i);
                // User-defined layers are never marked enabled, so they show no pro icon.
                layerItems[i] = new TiledOverlayItem(lr, false);
            }
            groupItems[1] = layerItems;
            groupBaseIdx = 2;
        }

        // vector-based overlays
        if (osVisibleOverlays != null && !osVisibleOverlays.isEmpty()) {
            final int overlaysSize = osVisibleOverlays.size();
            UserOverlayItem[] itemArray = new UserOverlayItem[overlaysSize];
            for (int i = 0; i < overlaysSize; i++) {
                itemArray[i] = new UserOverlayItem(osVisibleOverlays.get(i));
            }
            groupItems[groupBaseIdx] = itemArray;
        }

        // prepare the adapter
        overlayAdapter = new OverlayListAdapter(ctx, inflater, groupTitles.toArray(
                new String[groupTitles.size()]), groupItems);

        return overlayAdapter;
    }

    @Override
    void populateAdapter() {
        MapView mv = callbacks.getMapViewFor(mapViewId);
        if (mv != null) {
            TileCacheInfo tci = mv.getTiledOverlayTileCache();
            if (tci != null) {
                // find the checked position
                int pos = findTileOverlayPosition(tci.id, positionBuffer);
                // Checks apply only when the found group, positionBuffer[0], is expanded.
                if (pos != -1 && listView.isGroupExpanded(positionBuffer[0])) {
                    // A different row was checked before, so it is unchecked first to keep a
                    // single tiled check.
                    if ((checkedOverlayPos != -1) && (pos != checkedOverlayPos)) {
                        listView.setItemChecked(checkedOverlayPos, false);
                    }
                    checkedOverlayPos = pos;
                    listView.setItemChecked(checkedOverlayPos, true);
                }
            } else {
                // clear
                if (checkedOverlayPos != -1) {
                    listView.setItemChecked(checkedOverlayPos, false);
                }
            }

            // Reads the registry again rather than the overlay list the adapter was built from.
            ArrayList<BaseOverlay> overlays = overlayStore.getVisibleOverlays();
            if (overlays != null && !overlays.isEmpty()) {
                for (BaseOverlay overlay : overlays) {
                    int pos = findOverlayPosition(overlay, positionBuffer);
                    if (pos != -1 && listView.isGroupExpanded(positionBuffer[0])) {
                        // The check mark mirrors each overlay's visibility, which also clears rows
                        // of hidden overlays.
                        listView.setItemChecked(pos, overlay.isVisible());
                    }
                }
            }
        }

        // Runs even without a map view, so the clear button follows whatever is checked.
        updateParentFragment();
    }

    @Override
    void onDataChanged() {
        // Rebuilds the adapter from fresh queries instead of updating the old one.
        ExpandableListAdapter adapter = createAdapter(getContext(), getActivity().getLayoutInflater());
        if (adapter != null) {
            listView.setAdapter(adapter);

            HashSet<Integer> savedGroupsState = PrefsHelper.loadIntSet(getPrefs(),
                    groupsPrefsKey);
            int groupCount = adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                // Groups found in the saved set stay collapsed; every other group is expanded
                // before populateAdapter looks up positions.
                if (!savedGroupsState.contains(i)) {
                    listView.expandGroup(i);
                }
            }

            populateAdapter();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View
            v, int groupPosition, int childPosition, long id) {

        // A LayerRow child toggles the tiled overlay through the callbacks; a BaseOverlay child
        // has its visibility flipped in the registry, and the map is redrawn.
        LayerItem li = (LayerItem) overlayAdapter.getChild(groupPosition, childPosition);
        if (li.item instanceof LayerRow) {
            callbacks.onTiledOverlayToggled(mapViewId, (LayerRow) li.item);
        } else if (li.item instanceof BaseOverlay) {
            BaseOverlay overlay = (BaseOverlay) li.item;
            overlayStore.setOverlayVisible(overlay, !overlay.isVisible());
            mapActivity.getMapView().requestRedraw();
        }

        // Checks are recomputed after either branch, and the click is always reported as handled.
        populateAdapter();

        return true;
    }

    /**
     * Wraps a layer row or an overlay with the title, editable and enabled values that
     * getChildView turns into the row's text and icon.
     */
    private static abstract class LayerItem<T> {

        final T item;

        LayerItem(T item) {
            this.item = item;
        }

        abstract String getTitle(Context ctx);

        abstract boolean isEditable();

        abstract boolean isEnabled();
    }

    private static class TiledOverlayItem extends LayerItem<LayerRow> {

        private boolean enabled;

        TiledOverlayItem(LayerRow item, boolean enabled) {
            super(item);
            this.enabled = enabled;
        }

        @Override
        String getTitle(Context ctx) {
            return item.label;
        }

        @Override
        boolean isEditable() {
            // Layers meant for bulk download are not editable.
            return !item.bulkDownload;
        }

        @Override
        boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Non-static because the title comes from the fragment's overlayStore.
     */
    private class UserOverlayItem extends LayerItem<BaseOverlay> {

        UserOverlayItem(BaseOverlay item) {
            super(item);
        }

        @Override
        String getTitle(Context ctx) {
            return overlayStore.overlayName(ctx, item);
        }

        @Override
        boolean isEditable() {
            return false;
        }

        @Override
        boolean isEnabled() {
            return false;
        }
    }

    /**
     * Holds group titles and per-group item arrays as parallel arrays, so items[g] holds the
     * children of groupTitles[g].
     */
    private static class OverlayListAdapter extends BaseExpandableListAdapter {

        private final String[] groupTitles;
        private final LayerItem[][] items;
        private final Context context;
        private final LayoutInflater inflater;

        OverlayListAdapter(Context ctx, LayoutInflater inflater, String[] groupTitles,
                           LayerItem[][] items) {
            this.context = ctx;
            this.inflater = inflater;
            this.groupTitles = groupTitles;
            this.items = items;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return items[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions while hasStableIds returns true; the checked-id fallback in
            // updateParentFragment reads these ids.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            ChildViewHolder cvh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_mapoverlay2, null);
                cvh = new ChildViewHolder();
                cvh.label = (CheckedTextView) convertView.findViewById(android.R.id.text1);
                cvh.editButton = (ImageButton) convertView.findViewById(R.id.bt_edit);
                cvh.typeIcon = (ImageView) convertView.findViewById(R.id.iv_layer_type);

                convertView.setTag(cvh);
            } else {
                cvh = (ChildViewHolder) convertView.getTag();
                if (cvh == null) {
                    cvh = new ChildViewHolder();
                    convertView.setTag(cvh);
                }
            }

            LayerItem li = (LayerItem) getChild(groupPosition, childPosition);
            cvh.label.setText(li.getTitle(context));
            boolean isEditable = li.isEditable();
            boolean isEnabled = li.isEnabled();
            // The icon shows when a row is editable or enabled, and enabled wins: an enabled layer
            // shows the pro icon, a merely editable one shows the online icon, and a vector
            // overlay row, being neither, shows none.
            boolean showTypeIcon = isEditable || isEnabled;
            cvh.typeIcon.setVisibility(showTypeIcon ? View.VISIBLE : View.GONE);
            if (showTypeIcon) {
                cvh.typeIcon.setImageResource(isEnabled
                        ? R.drawable.ic_pro_vector_24dp : R.drawable.ic_layer_online_vector);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return items[groupPosition].length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return groupTitles.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            GroupViewHolder gvh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_mapoverlay_group, null);
                gvh = new GroupViewHolder();
                gvh.title = (TextView) convertView.findViewById(R.id.textview);

                convertView.setTag(gvh);
            } else {
                gvh = (GroupViewHolder) convertView.getTag();
                if (gvh == null) {
                    gvh = new GroupViewHolder();
                    convertView.setTag(gvh);
                }
            }

            gvh.title.setText(getGroup(groupPosition).toString());
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
