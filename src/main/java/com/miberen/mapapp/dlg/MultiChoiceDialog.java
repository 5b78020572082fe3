/*
 * Shows a checkable list of the "slct.arr" strings and, when the positive button is pressed,
 * reports the checked entries as an int array through SingleChoiceDialog.SelectionListener.
 * Entries start checked as given by "slct.states.arr", or all checked when that is missing. The
 * reported values are either list positions or the matching entries of "slct.retvals.arr". The
 * result goes to the target fragment first, and to the activity only when the fragment is not a
 * listener.
 */
package com.miberen.mapapp.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.widget.ListView;

import com.miberen.mapapp.R;

import java.util.ArrayList;

/**
 * (Re)-uses basically the same code the SingleChoiceDialog does.
 */
public class MultiChoiceDialog extends DialogFragment {

    private int action;
    /**
     * Parallel to the option array; null means checked positions are returned as they are.
     */
    private int[] returnValues;

    public MultiChoiceDialog() {
    }

    /**
     * Linear search; a null array yields false, as does a value that is not present.
     */
    public static final boolean contains(int[] arr, int value) {
        boolean result = false;
        if (arr != null) {
            for (int nextValue : arr) {
                if (nextValue == value) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set!");
        }

        if (!args.containsKey("slct.arr")) {
            throw new IllegalStateException("No selectables given!");
        }

        this.action = args.getInt("action");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }

        String[] opts = args.getStringArray("slct.arr");

        if (args.containsKey("slct.retvals.arr")) {
            int[] vals = args.getIntArray("slct.retvals.arr");
            // Return values must match the options one to one, because a checked position is used
            // directly as an index into them.
            if (vals == null || vals.length != opts.length) {
                throw new IllegalArgumentException("return values not valid!");
            }
            returnValues = vals;
        }

        boolean[] checkedItems = new boolean[opts.length];
        if(args.containsKey("slct.states.arr")) {
            boolean[] states = args.getBooleanArray("slct.states.arr");
            // A shorter state array leaves the remaining options unchecked, and extra states are
            // ignored; with 4 options and states {true,false}, only the first starts checked.
            int stateLength = Math.min(checkedItems.length, states.length);
            for(int i = 0; i < stateLength; i++) {
                checkedItems[i] = states[i];
            }
        } else {
            for(int i = 0; i < checkedItems.length; i++) {
                checkedItems[i] = true;
            }
        }

        // The listener does nothing; the checked set is read from the list view only when the
        // positive button is pressed.
        builder.setMultiChoiceItems(opts, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });

        String posTxt =  args.containsKey("bt.pos.txt") ? args.getString("bt.pos.txt") : getString(R.string.select);
        builder.setPositiveButton(posTxt, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                AlertDialog ad = (AlertDialog) di;
                final ListView lv = ad.getListView();
                // The sparse array can hold false entries for items that were unchecked, so each
                // value is tested; keys come in ascending order, so the results follow list order.
                SparseBooleanArray checked = lv.getCheckedItemPositions();
                ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
                for(int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        checkedPositions.add(Integer.valueOf(checked.keyAt(i)));
                    }
                }

                int[] selectedValues = new int[checkedPositions.size()];
                for (int i = 0; i < selectedValues.length; i++) {
                    if (returnValues == null) {
                        selectedValues[i] = checkedPositions.get(i);
                    } else {
                        // Maps positions to caller values, e.g. checked positions 0 and 2 with
                        // return values {10,20,30} give {10,30}.
                        selectedValues[i] = returnValues[checkedPositions.get(i)];
                    }
                }

                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null && targetFragment instanceof SingleChoiceDialog.SelectionListener) {
                    ((SingleChoiceDialog.SelectionListener) targetFragment).onSelected(action, selectedValues);
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof SingleChoiceDialog.SelectionListener) {
                        ((SingleChoiceDialog.SelectionListener) activity).onSelected(action, selectedValues);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
