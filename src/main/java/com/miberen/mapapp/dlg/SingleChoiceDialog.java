/*
 * Shows the "slct.arr" options as radio buttons with the first one preselected. When the positive
 * button is pressed, it reports the chosen array index through SelectionListener, to the activity
 * first and otherwise to the target fragment. Short option sets are laid out side by side with
 * equal weights, longer ones as a vertical list.
 */
package com.miberen.mapapp.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.miberen.mapapp.R;

/**
 * Single choice options.
 */
public class SingleChoiceDialog extends DialogFragment {

    /**
     * Shared with MultiChoiceDialog; SingleChoiceDialog passes a one-element array.
     */
    public static interface SelectionListener {
        /**
         * @param action    the Activity action when the Dialog was raised.
         * @param selected  the selected indices or return values.
         */
        public void onSelected(int action, int[] selected);
    }

    private int action;

    public SingleChoiceDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (!args.containsKey("slct.arr")) {
            throw new IllegalStateException("No selectables given!");
        }

        this.action = args.getInt("action");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }

        final String[] opts = args.getStringArray("slct.arr");

        // One row is used only for fewer than 4 options, none longer than 12 characters and
        // together no more than 24. For "Yes", "No", "Maybe" the lengths 3, 2 and 5 sum to 10, so
        // they share a row, while 4 or more options always stack vertically.
        boolean fitsInOneRow = opts.length < 4;

        if (opts.length < 4) {
            int sum = 0;
            for (String s : opts) {
                int length = s.length();
                sum += length;
                if (length > 12) {
                    fitsInOneRow = false;
                    break;
                }
            }
            if (sum > 24) {
                fitsInOneRow = false;
            }
        }

        final int length = opts.length;
        final RadioGroup rg = new RadioGroup(getActivity());
        rg.setOrientation(fitsInOneRow ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
        rg.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (fitsInOneRow) {
            // The weight sum equals the option count and each button gets weight 1, so the buttons
            // share the row evenly.
            rg.setWeightSum(length);
        }

        for (int i = 0; i < length; i++) {
            String opt = opts[i];
            RadioButton rb = new RadioButton(getActivity());
            // Ids start at 1; the click handler maps id n back to array index n-1.
            rb.setId(1 + i);
            rb.setText(opt);
            if (i == 0) {
                rb.setChecked(true);
            }

            if (fitsInOneRow) {
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                rg.addView(rb, lp);
            } else {
                rg.addView(rb, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        builder.setView(rg);

        builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A checked id of 3 becomes index 2; if nothing is checked the group reports -1,
                // which is passed through unchanged.
                int selIndex = rg.getCheckedRadioButtonId();
                // return the selected index - no ids, we need the index from the array: starting with "0" and RadioButton.ids start with 1
                final int[] sel = new int[]{(selIndex > 0 ? selIndex - 1 : selIndex)};

                FragmentActivity activity = getActivity();
                if (activity instanceof SelectionListener) {
                    ((SelectionListener) activity).onSelected(action, sel);
                } else {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment instanceof SelectionListener) {
                        ((SelectionListener) targetFragment).onSelected(action, sel);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
