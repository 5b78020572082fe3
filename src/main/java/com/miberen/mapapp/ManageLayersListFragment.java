/*
 * Lists rows of the "layers" table from LayerManager's database through a SimpleCursorAdapter. A
 * FilterConfig can hide overlays, hide hidden layers, or keep only user-defined layers. The filter
 * is restored from saved instance state, otherwise from JSON in the activity's preferences, and is
 * written back to those preferences in onDestroy when active. The host activity must implement
 * LayerSelectionListener and receives the _id of each clicked row. That id is also kept in
 * selectedId so the view binder can mark the matching row activated. applyFilter swaps in a new
 * filtered cursor.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.fragment.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PrefsHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageLayersListFragment extends ListFragment {

    /**
     * Holds three independent exclusion flags. Only the flags are parcelled or serialized to JSON;
     * the SQL selection and its arguments are rebuilt from them on demand.
     */
    static class FilterConfig implements Parcelable {

        boolean filterOverlays;
        boolean filterHidden;
        boolean filterBuiltin;

        /**
         * Filled as a side effect of buildSelection, so buildSelection must run before
         * getSelectionArgs for the arguments to match the selection.
         */
        private ArrayList<String> selectionArgs;

        FilterConfig() {

        }

        /**
         * Reads the ints in the same order writeToParcel writes them; any positive value becomes
         * true.
         */
        private FilterConfig(Parcel in){
            filterOverlays = in.readInt() > 0;
            filterHidden = in.readInt() > 0;
            filterBuiltin = in.readInt() > 0;
        }

        public static final Parcelable.Creator<FilterConfig> CREATOR
                = new Parcelable.Creator<FilterConfig>() {
            public FilterConfig readFromParcel(Parcel in) {
                return new FilterConfig(in);
            }

            public FilterConfig[] newArrayOf(int size) {
                return new FilterConfig[size];
            }

            @Override
            public FilterConfig createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            @Override
            public FilterConfig[] newArray(int size) {
                return newArrayOf(size);
            }
        };

        /**
         * A null string yields null rather than an empty config. Missing keys leave their flags
         * false, and malformed JSON throws JSONException.
         */
        static FilterConfig fromJson(String jsonStr) throws JSONException {
            if (jsonStr == null) return null;
            JSONObject jo = new JSONObject(jsonStr);
            FilterConfig fc = new FilterConfig();
            if (jo.has("filteroverlays")) fc.filterOverlays = jo.getBoolean("filteroverlays");
            if (jo.has("filterhiddenlayers")) fc.filterHidden = jo.getBoolean("filterhiddenlayers");
            if (jo.has("filterBuiltinLayers")) fc.filterBuiltin = jo.getBoolean("filterBuiltinLayers");

            return fc;
        }

        /**
         * Clauses are joined with AND, one placeholder per flag. For example, filterHidden plus
         * filterBuiltin gives "hidden=? AND user_defined=?" with args ["0", "1"]. With no flag set
         * it returns null, meaning no WHERE clause.
         */
        private String buildSelection() {
            if (!filterOverlays && !filterHidden && !filterBuiltin) {
                return null;
            } else {

                selectionArgs = new ArrayList<>();

                StringBuilder sel = new StringBuilder();
                if (filterOverlays) {
                    sel.append("overlay");
                    sel.append("=?");
                    selectionArgs.add(Integer.toString(0));
                }
                if (filterHidden) {
                    if (sel.length() > 0) sel.append(" AND ");
                    sel.append("hidden");
                    sel.append("=?");
                    selectionArgs.add(Integer.toString(0));
                }
                if (filterBuiltin) {
                    if (sel.length() > 0) sel.append(" AND ");
                    sel.append("user_defined");
                    sel.append("=?");
                    selectionArgs.add(Integer.toString(1));
                }
                return sel.toString();
            }
        }

        /**
         * Returns null rather than an empty array when there are no arguments.
         */
        private String[] getSelectionArgs() {
            return selectionArgs == null || selectionArgs.size() == 0 ? null:
                    selectionArgs.toArray(new String[selectionArgs.size()]);
        }

        /**
         * Joins the active filter names with "/" and prefixes them with the filter_active text
         * formatted with ": ". For example, overlays plus hidden gives that prefix followed by
         * no_overlays + "/" + no_disabled_layers. With no flag set, it returns the disabled
         * string.
         */
        String describe(Context ctx) {
            if (isActive()) {
                StringBuilder sb = new StringBuilder();
                if (filterOverlays) {
                    if (sb.length() > 0) sb.append("/");
                    sb.append(ctx.getString(R.string.no_overlays));
                }
                if (filterHidden) {
                    if (sb.length() > 0) sb.append("/");
                    sb.append(ctx.getString(R.string.no_disabled_layers));
                }
                if (filterBuiltin) {
                    if (sb.length() > 0) sb.append("/");
                    sb.append(ctx.getString(R.string.built_in));
                }

                if (sb.length() > 0) {
                    sb.insert(0, StringFormatter.getHtmlString(ctx, R.string.filter_active, new String[]{": "}));
                }
                return sb.toString();
            } else {
                return ctx.getString(R.string.disabled);
            }
        }

        /**
         * Rebuilds the selection, and so also refills selectionArgs, just to check whether any
         * flag is set.
         */
        boolean isActive() {
            return buildSelection() != null;
        }

        /**
         * Uses the same keys that fromJson reads.
         */
        String toJson() throws JSONException {
            JSONObject jo = new JSONObject();
            jo.put("filteroverlays", filterOverlays);
            jo.put("filterhiddenlayers", filterHidden);
            jo.put("filterBuiltinLayers", filterBuiltin);
            return jo.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(filterOverlays ? 1 : 0);
            dest.writeInt(filterHidden ? 1 : 0);
            dest.writeInt(filterBuiltin ? 1 : 0);
        }
    }

    interface LayerSelectionListener {
        /**
         * Called when the user clicks on a list item.
         *
         * @param id Database ID of the selected layer.
         */
        void onLayerSelected(int id);
    }

    /**
     * Used before onAttach and after onDetach so that list clicks never reach a detached activity.
     */
    private static LayerSelectionListener NO_OP_LISTENER = new LayerSelectionListener() {
        @Override
        public void onLayerSelected(int id) {
        }
    };

    /**
     * The projection includes _id, which SimpleCursorAdapter requires. onListItemClick and the
     * view binder also read it.
     */
    private static final String[] LAYER_COLUMNS = new String[]{
            "_id", "label",
            "wms", "user_defined",
            "hidden", "overlay"
    };

    private static final String GROUP_BY = null;

    private Cursor layerCursor;

    private LayerManager dbHelper;

    private FilterConfig filterConfig;

    private SimpleCursorAdapter adapter;

    private TextView emptyView;

    private TextView filterView;

    private LayerSelectionListener listener = NO_OP_LISTENER;

    private int pendingPosition = ListView.INVALID_POSITION;

    /**
     * -1 means nothing is selected. The value is compared with each row's _id in the view binder.
     */
    private int selectedId = -1;

    /**
     * The empty view is toggled by hand from the cursor's row count.
     */
    private void updateEmptyView(Cursor cursor) {
        if (cursor.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-runs the current cursor's query with its existing selection and then forces the list to
     * redraw.
     */
    void refresh() {
        layerCursor.requery();
        adapter.notifyDataSetInvalidated();
        adapter.notifyDataSetChanged();
        getListView().invalidate();
    }

    /**
     * Calls buildSelection before getSelectionArgs because the arguments are produced by
     * buildSelection. The new cursor is ordered by _id, unlike the overlay ordering used in
     * onViewCreated.
     */
    void applyFilter(FilterConfig fc) {
        String selection = fc.buildSelection();
        String[] selectionArgs = fc.getSelectionArgs();

        SQLiteDatabase db = dbHelper.getDatabase();

        Cursor c = db.query("layers", LAYER_COLUMNS, selection, selectionArgs,
                GROUP_BY, null, /*orderBy*/  "_id ASC");
        // changeCursor closes the old cursor. The activity's management is then moved from the old
        // cursor to the new one before layerCursor is reassigned.
        adapter.changeCursor(c);
        getActivity().stopManagingCursor(layerCursor);
        getActivity().startManagingCursor(c);
        layerCursor = c;
        adapter.notifyDataSetChanged();

        updateEmptyView(c);

        // Stored so that onSaveInstanceState and onDestroy persist the filter now in use.
        this.filterConfig = fc;
    }

    /**
     * Switch the list to or from single-choice mode
     *
     * @param singleChoice Choice mode.
     */
    public void setSingleChoice(boolean singleChoice) {
        getListView().setChoiceMode(singleChoice ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    FilterConfig getFilterConfig() {
        return filterConfig;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the callback interface is rejected with IllegalStateException at attach
        // time.
        if (activity instanceof LayerSelectionListener) {
            listener = (LayerSelectionListener) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ns_manage_layers_list, container, false);
    }

    @Override
    public void onDestroy() {
        // Only an active filter is written. Otherwise the stored "mglrs_fc" value is left as it
        // was.
        if (filterConfig != null && filterConfig.isActive()) {
            try {
                SharedPreferences.Editor edit = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                edit.putString("mglrs_fc", filterConfig.toJson());
                PrefsHelper.applyEditor(edit);
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later clicks now go to the no-op listener instead of the detached activity.
        listener = NO_OP_LISTENER;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position,
                                long id) {
        super.onListItemClick(l, v, position, id);
        // The list item is the cursor moved to the clicked row. Its _id column index is taken from
        // layerCursor, which uses the same projection.
        SQLiteCursor c = (SQLiteCursor) getListView().getItemAtPosition(position);
        int layerId = c.getInt(layerCursor.getColumnIndex("_id"));
        selectedId = layerId;
        listener.onLayerSelected(layerId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (filterConfig != null) {
            // Only the three flags travel in the Parcel.
            outState.putParcelable("filter", filterConfig);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        filterView = (TextView) view.findViewById(R.id.tv_filter);
        emptyView = (TextView) view.findViewById(R.id.empty);
        // Restore order: saved instance state first, then the JSON in preferences; if neither
        // applies, the list is unfiltered.
        filterConfig = savedInstanceState != null ? (FilterConfig) savedInstanceState.getParcelable("filter") : null;
        if(filterConfig == null){
            // check for saved filter config
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            if(prefs.contains("mglrs_fc")){
                try {
                    // On a JSON error the filter stays null, so the list shows every layer.
                    filterConfig = FilterConfig.fromJson(prefs.getString("mglrs_fc", null));
                } catch (JSONException e) {
                    AppLog.logException(e);
                }
            }
        }
        boolean filterActive = false;
        if (filterConfig != null) {
            filterActive = filterConfig.isActive();
            // The description text is set even when the view is hidden for an inactive filter.
            filterView.setVisibility(filterActive ? View.VISIBLE : View.GONE);
            filterView.setText(filterConfig.describe(getActivity()));
        }

        dbHelper = LayerManager.getInstance(getActivity());
        SQLiteDatabase db = dbHelper.getDatabase();

        // Calls buildSelection before getSelectionArgs, since the arguments are filled by
        // buildSelection.
        String selection = filterActive ? filterConfig.buildSelection(): null;
        String[] selectionArgs = filterActive ? filterConfig.getSelectionArgs(): null;
        // Sorts base layers (overlay 0) ahead of overlays.
        String orderBy = "overlay" + " ASC";

        layerCursor = db.query("layers", LAYER_COLUMNS, selection, selectionArgs,
                GROUP_BY, null, orderBy);

        // The activity manages this cursor's lifecycle; applyFilter later moves that management to
        // its replacement cursor.
        getActivity().startManagingCursor(layerCursor);

        // Maps label, wms and overlay to the three row views. The binder below replaces the
        // default text for all three.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.ns_listitem_layer, layerCursor,
                new String[]{"label", "wms", "overlay"},
                new int[]{R.id.tv_label, R.id.tv_type, R.id.tv_type_base_or_overlay}
        );
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @SuppressLint("NewApi")
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The label column also sets row state: the parent row is disabled when hidden is
                // nonzero and marked activated when its _id equals selectedId. Activation is
                // skipped when AppHelper.isLegacyAndroid() returns true.
                if (columnIndex == cursor.getColumnIndex("label")) {
                    int hidden = cursor.getInt(cursor.getColumnIndex("hidden"));
                    View vParent = (View) view.getParent();
                    vParent.setEnabled(hidden == 0);
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    if(!AppHelper.isLegacyAndroid()){
                        vParent.setActivated(id == selectedId);
                    }
                    ((TextView) view).setText(cursor.getString(columnIndex));
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("wms")) {
                    // Any positive wms value shows WMS. Otherwise user_defined 0 shows built-in
                    // and a positive value shows user-defined.
                    int isWMS = cursor.getInt(columnIndex);
                    if (isWMS > 0) {
                        ((TextView) view).setText(getString(R.string.type) + ": " + "WMS");
                    } else {
                        int userDefined = cursor.getInt(cursor.getColumnIndex("user_defined"));
                        if (userDefined == 0) {
                            ((TextView) view).setText(getString(R.string.type) + ": " + getString(R.string.built_in));
                        }
                        if (userDefined > 0) {
                            ((TextView) view).setText(getString(R.string.type) + ": " + getString(R.string.user_defined));
                        }
                    }
                    return true;
                } else if (columnIndex == cursor.getColumnIndex("overlay")) {
                    // A positive overlay value shows the overlay label; 0 shows the base layer
                    // label.
                    int overlay = cursor.getInt(columnIndex);
                    ((TextView) view).setText(overlay > 0 ? R.string.overlay : R.string.base_layer);
                    return true;
                }
                // Returning false lets the adapter bind any other column in the default way.
                return false;
            }
        });
        setListAdapter(adapter);
        // Sets the empty view from the initial row count.
        updateEmptyView(layerCursor);
    }
}
