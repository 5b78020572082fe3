/*
 * Base for fragments showing a GridView in multiple-choice mode whose checked items drive a
 * support action mode, with an optional ad banner. Clicks and onResume go through
 * updateActionMode, which opens the mode from the subclass's createActionModeCallback when the
 * first item is checked, shows the checked count as its title and ends it when none remain.
 * Checked positions are saved under one key, read back in onActivityCreated and re-checked in
 * onResume, both of which need onCreateView to have set gridView.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.miberen.mapapp.util.ArrayUtils;

import java.util.ArrayList;

abstract class AbstractGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    protected boolean selectable = true;
    /**
     * Null when no action mode is running; updateActionMode sets it, and every path that finishes
     * the mode clears it.
     */
    protected ActionMode actionMode;
    /**
     * When true, onDestroyView finishes a running action mode; otherwise it survives the view.
     */
    protected boolean finishOnDestroy;

    GridView gridView;
    /**
     * Filled from saved state and applied in onResume only while restoreSelection is true.
     */
    int[] checkedPositions;
    TextView emptyView;

    private AdController adHelper;
    /**
     * When false, onResume neither restores checks nor ends the action mode.
     */
    boolean restoreSelection = true;

    private final int layoutRes;
    private final int emptyTextRes;

    /**
     * Callback base that unchecks all cells and nulls the fragment's actionMode when the mode
     * closes; with menu item ids given, those items are enabled only while exactly one id is
     * checked.
     */
    abstract class GridActionModeCallback implements ActionMode.Callback {

        int[] enabledItemIds;

        GridActionModeCallback() {
            super();
        }

        GridActionModeCallback(int... enabledItemIds) {
            super();
            this.enabledItemIds = enabledItemIds;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the checks keeps the grid in line with the closed mode, and the null
            // actionMode lets the next click start a new one.
            final int totalCount = gridView.getCount();
            for (int i = 0; i < totalCount; i++) {
                gridView.setItemChecked(i, false);
            }
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (enabledItemIds != null) {
                MenuItem mi;
                // One checked id enables the listed items; two or more, e.g. 4, disable them.
                boolean state = gridView.getCheckedItemIds().length == 1;
                for (int id : enabledItemIds) {
                    mi = menu.findItem(id);
                    if (mi != null) mi.setEnabled(state);
                }
                // True reports that the menu was updated; with no id list nothing changed, so
                // false.
                return true;
            }
            return false;
        }
    }

    AbstractGridFragment(int layoutRes, int emptyTextRes) {
        super();
        this.layoutRes = layoutRes;
        this.emptyTextRes = emptyTextRes;
    }

    protected void updateActionMode() {
        // A count of 0 finishes a running mode; 1 or more starts one if needed, refreshes the menu
        // through invalidate and sets the title to the count, e.g. "3".
        long[] ids = getCheckedItemIds();
        if (ids.length >= 1) {
            if (actionMode == null) {
                // The host must be an AppCompatActivity, or this cast throws.
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                actionMode = activity.startSupportActionMode(createActionModeCallback());
            }
            actionMode.invalidate();
            actionMode.setTitle(Integer.toString(ids.length));
        } else if (ids.length == 0 && actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    long[] getCheckedItemIds() {
        return gridView.getCheckedItemIds();
    }

    abstract ActionMode.Callback createActionModeCallback();

    protected void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only stores the positions; they are applied in onResume once the grid exists.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("bkey.checked.pos"))
                checkedPositions = savedInstanceState.getIntArray("bkey.checked.pos");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(layoutRes, container, false);

        // The grid must have the id AppResources.Ids.gridview or an IllegalStateException is
        // thrown; the TextView with android.R.id.empty is used without a null check.
        gridView = (GridView) v.findViewById(AppResources.Ids.gridview);
        if (gridView != null) {
            gridView.setOnItemClickListener(this);
            // Multiple choice lets each click toggle the cell's check before onItemClick runs.
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        } else {
            throw new IllegalStateException("No list view found.");
        }
        emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(emptyTextRes);
        gridView.setEmptyView(emptyView);

        // An ad controller is requested only when isProFeatureLocked returns false; a banner is
        // inflated only if a controller comes back and the layout has the ViewStub.
        if (!AppHelper.isProFeatureLocked((Context) getActivity())) {
            FragmentActivity ctx = getActivity();
            MapAppBase ma = AppHelper.getMapApp(ctx);
            adHelper = ma.getAdController(getActivity());
            if (adHelper != null) {
                ViewStub stub = (ViewStub) v.findViewById(AppResources.Ids.adView_viewstub);
                if (stub != null) {
                    adHelper.inflateBannerDefault(ctx, stub, null);
                }
            }
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (finishOnDestroy) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
        // Runs whenever onCreateView obtained an ad controller, whether or not a banner was
        // inflated.
        if (adHelper != null) {
            adHelper.removeBanner(getActivity());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The grid has already toggled the clicked cell, so only the action mode needs updating.
        updateActionMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saved positions such as [1, 5] re-check those cells and open the mode; an empty array
        // leaves the mode alone; no saved positions ends any running mode.
        if (restoreSelection) {
            if (checkedPositions != null) {
                final int len = checkedPositions.length;
                for (int pos : checkedPositions) {
                    gridView.setItemChecked(pos, true);
                }
                if (len > 0) {
                    updateActionMode();
                }
            } else {
                finishActionMode();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Unchecked cells can remain as false entries, so only true ones are saved; entries that
        // are all false give an empty array, and no entries at all remove the key.
        final SparseBooleanArray positions = gridView.getCheckedItemPositions();
        final int count = positions.size();
        if (count > 0) {
            final ArrayList<Integer> selArr = new ArrayList<Integer>();
            for (int i = 0; i < count; i++) {
                if (positions.valueAt(i)) {
                    selArr.add(positions.keyAt(i));
                }
            }
            outState.putIntArray("bkey.checked.pos", ArrayUtils.toIntArray(selArr));
        } else {
            outState.remove("bkey.checked.pos");
        }
    }
}
