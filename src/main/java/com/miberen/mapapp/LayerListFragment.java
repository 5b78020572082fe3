package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.miberen.mapapp.util.PrefsHelper;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Expandable list of layers.
 * <p/>
 * The adapter is created by the implementing classes in the background; the collapsed groups
 * and the scroll position are kept in the activity's preferences.
 */
abstract class LayerListFragment extends MapFragmentBase<ExpandableListAdapter> implements ExpandableListView.OnChildClickListener {

    /**
     * Parallel arrays: names[i] is the caption of group i and items[i] holds its children.
     */
    static class GroupedItems {
        String[] names;
        LayerManager.LayerRow[][] items;

        GroupedItems(ArrayList<String> names, ArrayList<LayerManager.LayerRow[]> items) {
            this.names = names.toArray(new String[names.size()]);
            int size = items.size();
            this.items = new LayerManager.LayerRow[size][];
            for (int i = 0; i < size; i++) {
                this.items[i] = items.get(i);
            }
        }
    }

    ExpandableListView listView;
    ItemEventListener callbacks;

    final String groupsPrefsKey;
    private final String scrollPrefsKey;

    /**
     * The map view the list is for, from the host's getMapViewFor once the view is created.
     */
    MapView mapView;

    abstract ExpandableListAdapter createAdapter(Context ctx, LayoutInflater inflater);

    /**
     * Groups the given items under the caption and, if there are any, the user defined items
     * under a second group.
     *
     * @param caption   The name of the first group.
     * @param items     The items of the first group.
     * @param userItems <code>LayerManager.LayerRow[]</code> holding the user defined items, may be null.
     * @return the grouped items holding instance..
     */
    GroupedItems buildGroups(String caption, LayerManager.LayerRow[] items, LayerManager.LayerRow[] userItems) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<LayerManager.LayerRow[]> children = new ArrayList<>();

        names.add(caption);
        children.add(items);
        // The second group is added only when there are user items, so there are always one or two
        // groups.
        if (userItems != null && userItems.length > 0) {
            names.add(getContext().getString(R.string.user_defined));
            children.add(userItems);
        }
        return new GroupedItems(names, children);
    }

    /**
     * @param groupsPrefsKey preferences key for the collapsed groups
     * @param scrollPrefsKey preferences key for the scroll position
     */
    LayerListFragment(String groupsPrefsKey, String scrollPrefsKey) {
        this.groupsPrefsKey = groupsPrefsKey;
        this.scrollPrefsKey = scrollPrefsKey;
    }

    /**
     * Returns the flat list position of the child with this row id. Each group header counts one,
     * and only children of expanded groups count. With group 0 expanded over children A and B, B
     * is at position 2. Gives -1 if the row isn't found or its group is collapsed. posBuffer needs
     * at least two slots and receives the group index and the position. The adapter must already
     * be set.
     */
    int findChildPosition(long id, int[] posBuffer) {
        int result = 0;
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            result++;
            if (listView.isGroupExpanded(group)) {
                int cCount = adapter.getChildrenCount(group);
                for (int i = 0; i < cCount; i++) {
                    Object rowObj = adapter.getChild(group, i);
                    if (rowObj instanceof LayerManager.LayerRow) {
                        LayerManager.LayerRow lrow = (LayerManager.LayerRow) rowObj;
                        if (lrow.rowId == id) {
                            if (posBuffer != null) {
                                posBuffer[0] = group;
                                posBuffer[1] = result;
                            }
                            return result;
                        }
                    }
                    result++;
                }
            }
        }
        return -1;
    }

    SharedPreferences getPrefs() {
        // These preferences are per activity class, so fragments in the same activity need
        // distinct keys.
        return getActivity().getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_tab_list_expandable, container, false);
        listView = (ExpandableListView) view.findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        // The host lists the layers of its map views: the main map, or the compare-maps screen.
        this.mapActivity = getActivity() instanceof TileMapActivity ? (TileMapActivity) getActivity() : null;
        this.callbacks = (ItemEventListener) getActivity();

        final View progress = view.findViewById(R.id.progress);
        // A host may set up its map views after inflating the layout that holds this fragment
        // (compare maps, when it is recreated): the list is built once the host's step is done.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mapView = callbacks.getMapViewFor(mapViewId);
                loadAdapter(inflater, progress);
            }
        });
        return view;
    }

    private void loadAdapter(final LayoutInflater inflater, final View progress) {
        // The adapter is built off the main thread; onPostExecute runs on the main thread.
        new AsyncTask<Void, Void, ExpandableListAdapter>() {
            @Override
            protected ExpandableListAdapter doInBackground(Void... params) {
                return createAdapter(getContext(), inflater);
            }

            @Override
            protected void onPostExecute(ExpandableListAdapter result) {
                onAdapterReady(result);
            }

            protected void onAdapterReady(ExpandableListAdapter adapter) {
                // The fragment may be detached or the activity finishing by now. In that case the
                // result is dropped and the progress view stays visible.
                if (adapter != null && listView != null && getActivity() != null && !getActivity().isFinishing()) {
                    LayerListFragment.this.adapter = adapter;
                    listView.setAdapter(LayerListFragment.this.adapter);

                    SharedPreferences prefs = getPrefs();
                    // restore which groups were collapsed
                    HashSet<Integer> collapsedGroups = PrefsHelper.loadIntSet(prefs, groupsPrefsKey);
                    int gCount = LayerListFragment.this.adapter.getGroupCount();
                    for (int i = 0; i < gCount; i++) {
                        // Groups default to expanded. Saved state is stored by group index, so if
                        // the group count changes it applies to whichever group now has that
                        // index.
                        if (!collapsedGroups.contains(i)) {
                            listView.expandGroup(i);
                        }
                    }
                    populateAdapter();
                    int scrollPos = prefs.getInt(scrollPrefsKey, 0);
                    // Scrolling is restored after expansion, so the saved flat position refers to
                    // the same layout.
                    listView.setSelectionFromTop(scrollPos, 0);
                    listView.setOnChildClickListener(LayerListFragment.this);

                    progress.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    @Override
    public void onPause() {
        // If the adapter never became ready, nothing is saved and the previous state is kept.
        if (adapter != null && listView != null) {
            SharedPreferences.Editor edit = getPrefs().edit();
            int gCount = adapter.getGroupCount();
            HashSet<Integer> collapsed = new HashSet<Integer>();

            for (int i = 0; i < gCount; i++) {
                if (listView.isGroupExpanded(i) == false) {
                    collapsed.add(i);
                }
            }
            PrefsHelper.putIntSet(edit, groupsPrefsKey, collapsed);
            edit.putInt(scrollPrefsKey, listView.getFirstVisiblePosition());
            PrefsHelper.applyEditor(edit);
        }
        super.onPause();
    }
}
