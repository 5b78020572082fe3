/*
 * Presents a grid of waypoint icons for one category and reports the chosen icon through
 * ListSelectDialog.OnItemSelectedListener. The list is built from WaypointIconFactory ids and
 * shown through IconGridAdapter. Because that adapter's item ids are icon ids, the click handler
 * forwards the id rather than the grid position. The activity is tried as listener before the
 * target fragment.
 */
package com.miberen.mapapp.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.miberen.mapapp.R;
import com.miberen.mapapp.WaypointIconFactory;

import java.util.ArrayList;

/**
 * Shows a dialog with a grid of all available icons to select from.
 */
public class IconSelectDialog extends DialogFragment {

    private int action;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // With no arguments or no "action" key, the target request code becomes the action.
        if (args == null || !args.containsKey("action"))
            action = getTargetRequestCode();
        else
            action = args.getInt("action");

        // The category defaults to 0 when no "mapicons_cat" argument is given.
        int mapiconCategory = (args == null || !args.containsKey("mapicons_cat")) ? 0 : args.getInt("mapicons_cat");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_icon);
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        GridView gv = (GridView) inflater.inflate(R.layout.iconselect_gridview, null);
        WaypointIconFactory wif = new WaypointIconFactory(getActivity());
        ArrayList<WaypointIconFactory.Icon> data = new ArrayList<WaypointIconFactory.Icon>();
        // Icons appear in the order of the ids returned for the category.
        int[] ids = WaypointIconFactory.getIds(mapiconCategory);
        for (int id : ids) {
            data.add(wif.getIcon(id));
        }
        gv.setAdapter(new IconGridAdapter(getActivity(), inflater, data));
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FragmentActivity activity = getActivity();
                if (activity instanceof ListSelectDialog.OnItemSelectedListener) {
                    ((ListSelectDialog.OnItemSelectedListener) activity).onItemSelected(action, (int) id,
                            null);
                    getDialog().dismiss();
                } else {
                    Fragment frag = getTargetFragment();
                    if (frag instanceof ListSelectDialog.OnItemSelectedListener) {
                        ((ListSelectDialog.OnItemSelectedListener) frag).onItemSelected(action, (int) id, null);
                        getDialog().dismiss();
                    }
                }
            }
        });

        builder.setView(gv);

        // Cancel has no listener: it closes the dialog without notifying anyone.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
