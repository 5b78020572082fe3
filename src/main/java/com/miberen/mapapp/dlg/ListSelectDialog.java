/*
 * Shows a list of strings taken from the arguments and reports the clicked position, together with
 * an action code and an optional Intent, to an OnItemSelectedListener. onCreateDialog copies the
 * options into fields, and the click handler later reads action, returnData and closeAfterClick
 * from them. The activity captured at build time is asked first, then the target fragment. An
 * optional theme wraps the context used for both the builder and the inflated layout, so the list
 * rows take the same styling as the dialog.
 */
package com.miberen.mapapp.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miberen.mapapp.R;

/**
 * Configured only through argument keys. action stays 0 unless "action" is given, because there is
 * no fallback to the target request code.
 */
public class ListSelectDialog extends DialogFragment {

    /**
     * Interface to get the actual result clicked item selected.
     */
    public static interface OnItemSelectedListener {
        /**
         * itemIdx is the zero-based position in the "slct.arr" array. data is the "returnData"
         * Intent or null.
         */
        void onItemSelected(int action, int itemIdx, Intent data);
    }

    /**
     * the action parameter passed on to the selection listener.
     */
    private int action;

    /**
     * Optional data.
     */
    private Intent returnData;
    /**
     * Flag to close the dialog after click.
     * Default is true.
     */
    private boolean closeAfterClick = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args.containsKey("action"))
            action = args.getInt("action");

        if (args.containsKey("returnData"))
            returnData = args.getParcelable("returnData");

        if (args.containsKey("close_after_click"))
            closeAfterClick = args.getBoolean("close_after_click");

        // -1 is the marker for "no custom theme"; any other value is used as a theme resource id.
        int themeId = args.containsKey("cst.thm") ? args.getInt("cst.thm") : -1;

        Context ctx2UseForDialogBuilder = null;
        if (themeId == -1) {
            ctx2UseForDialogBuilder = getContext();
        } else {
            ctx2UseForDialogBuilder = new ContextThemeWrapper(getActivity(), themeId);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx2UseForDialogBuilder);

        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }

        // The negative button has no listener, so it only closes the dialog with no callback.
        // Without "bt.neg.txt" there is no negative button at all.
        if (args.containsKey("bt.neg.txt")) {
            builder.setNegativeButton(args.getString("bt.neg.txt"), null);
        }

        // The inflater is cloned into the chosen context so the layout's views use the custom
        // theme when one is set.
        LayoutInflater inf = getActivity().getLayoutInflater().cloneInContext(ctx2UseForDialogBuilder);
        View v = inf.inflate(R.layout.frag_list_item_select, null);

        if (args.containsKey("info_text")) {
            TextView tv = (TextView) v.findViewById(R.id.tv_info);
            tv.setText(args.getString("info_text"));
            tv.setVisibility(View.VISIBLE);
        }

        // Without "slct.arr" the inflated layout is never set as the dialog view. Only the title
        // and negative button show, and any "info_text" is not visible.
        if (args.containsKey("slct.arr")) {
            ListView lv = (ListView) v.findViewById(R.id.listview);

            lv.setAdapter(new ArrayAdapter<String>(ctx2UseForDialogBuilder, android.R
                    .layout.simple_list_item_1, args.getStringArray("slct.arr")));
            builder.setView(v);

            // Captured here, so clicks are routed to the activity that existed when the dialog was
            // built.
            final Activity activity = getActivity();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (activity instanceof OnItemSelectedListener) {
                        ((OnItemSelectedListener) activity).onItemSelected(action,
                                position, returnData);
                        // With "close_after_click" set to false the dialog stays open, allowing
                        // several selections in a row.
                        if (closeAfterClick) {
                            getDialog().dismiss();
                        }
                    } else {
                        Fragment frag = getTargetFragment();
                        if (frag instanceof OnItemSelectedListener) {
                            ((OnItemSelectedListener) frag).onItemSelected(action, position, returnData);
                            if (closeAfterClick) {
                                getDialog().dismiss();
                            }
                        }
                    }
                }
            });
        }

        return builder.create();
    }
}
