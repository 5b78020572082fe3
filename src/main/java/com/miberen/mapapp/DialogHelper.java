/*
 * Two helpers for the data field screens. computeLayoutColumns picks the name and data column
 * counts from the screen class and orientation, and writes them into the caller's array.
 * showGroupDialog turns the TrackDataFieldsManager sections into an expandable list dialog, from
 * which the user picks a field to replace the given one.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.dlg.NSExpandableListViewDialogFragment;
import com.miberen.mapapp.util.ScreenUtil;

import java.util.ArrayList;

class DialogHelper {

    /**
     * target needs at least two slots: index 0 receives the name column count and index 1 the data
     * column count. Example: a phone below sw600dp with a minimum size of 360 gets 2 and 5 in
     * portrait, and 3 and 3 in landscape.
     */
    static void computeLayoutColumns(Context ctx, int[] target) {
        Resources res = ctx.getResources();
        boolean isLand = res.getBoolean(R.bool.landscape);
        boolean is600dp = res.getBoolean(R.bool.is_sw600dp_device);
        // A minimum screen size of 320 or less counts as small. This only lowers the portrait data
        // count from 5 to 4.
        boolean isSmall = ScreenUtil.getMinScreenSize(ctx) <= 320;

        // Every branch below overwrites both of these starting values.
        int NAMECOL = 2;
        int DATACOL = 3;

        if (is600dp) {
            NAMECOL = isLand ? 5 : 3;
            DATACOL = isLand ? 3 : 5;
        } else {
            if (isSmall) {
                NAMECOL = isLand ? 3 : 2;
                DATACOL = isLand ? 3 : 4;
            } else {
                NAMECOL = isLand ? 3 : 2;
                DATACOL = isLand ? 3 : 5;
            }
        }

        target[0] = NAMECOL;
        target[1] = DATACOL;
    }

    static void showGroupDialog(FragmentActivity act, TrackDataFieldsManager tdfm, int usedField, int action) {
        ArrayList<TrackDataFieldsManager.DataFieldSection> groups = tdfm.getSections(act, true);
        NSExpandableListViewDialogFragment dlg = new NSExpandableListViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", StringFormatter.getFormattedString(act, R.string.replace_0_with___, new Object[]{TrackDataFieldsManager.getLabel(act, usedField)}));
        args.putInt("action", action);
        // The Intent is parcelled under "returnData" next to the "action" code, so the receiver
        // learns which field the choice replaces.
        Intent intent = new Intent();
        intent.putExtra("used_field", usedField); //the replace target
        args.putParcelable("returnData", intent);

        NSExpandableListViewDialogFragment.Groups grs = new NSExpandableListViewDialogFragment.Groups();
        // Each section becomes one group. Labels and field ids are copied into parallel arrays, so
        // entries[i] and entryValues[i] describe the same option.
        for (TrackDataFieldsManager.DataFieldSection group : groups) {
            String[] entries = new String[group.options.length];
            int[] entryValues = new int[group.options.length];
            for (int i = 0; i < group.options.length; i++) {
                entries[i] = group.options[i].label;
                entryValues[i] = group.options[i].fieldId;
            }
            grs.put(group.title, entries, entryValues);
        }
        args.putParcelable("groups", grs);
        dlg.setArguments(args);
        FragmentDialogs.showDialog(act, dlg);
    }
}
