/*
 * Dialog offering the ten newest waypoints of item type 0 from WayPointStore in a list. Tapping
 * one while hosted by a TrackRecordActivity starts goto toward it and removes the dialog. With no
 * waypoints the title says so and no list is shown. A neutral button closes the dialog and opens
 * the full waypoint list activity.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miberen.mapapp.model.WayPoint;

import java.util.ArrayList;

/**
 * Dialog to pick one of the last X waypoints.
 */
public class WayPointPickerDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity a = getActivity();

        WayPointStore db = WayPointStore.getInstance(a);
        // Selection "itemType=?" is bound to "0", sorted by _id descending with a limit of "10",
        // so the highest ids come first.
        ArrayList<WayPoint> wayPoints = db.queryPoints("itemType" + "=?", new String[]{Integer.toString(0)}, "_id DESC", "10");

        AlertDialog.Builder builder = new AlertDialog.Builder(a);

        // A null or empty result gives a title-only dialog; the neutral and cancel buttons below
        // are added in both cases.
        if (wayPoints != null && wayPoints.size() > 0) {
            final ListView lv = new ListView(a);
            // dp12 converted to whole pixels, used as padding on all four sides.
            final int padding = getResources().getDimensionPixelSize(R.dimen.dp12);
            lv.setPadding(padding, padding, padding, padding);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps act only when the host is a TrackRecordActivity; in any other host the
                    // dialog stays open.
                    if (a instanceof TrackRecordActivity) {
                        // The adapter holds the WayPoint objects themselves, so the item at the
                        // tapped position is the waypoint.
                        WayPoint wp = (WayPoint) lv.getItemAtPosition(position);

                        ((TrackRecordActivity) a).startGoto(wp);
                        FragmentDialogs.removeFragment(WayPointPickerDialog.this);
                    }
                }
            });

            // Each row inflates ns_listitem_db, and ArrayAdapter puts each WayPoint's toString
            // text into tv_label.
            WayPointAdapter wpAdapter = new WayPointAdapter(a, wayPoints);
            lv.setAdapter(wpAdapter);

            builder.setTitle(getString(R.string.select_waypoint));
            builder.setView(lv);
        } else {
            builder.setTitle(R.string.no_waypoints_yet);
        }

        builder.setNeutralButton(R.string.waypoints, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the list activity is started.
                WayPointPickerDialog.this.getDialog().dismiss();

                Intent i = new Intent(getActivity(), NSWaypointListFragmentActivity.class);
                startActivity(i);
            }
        });
        // With a null listener, cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Custom adapter for the waypoint list.
     */
    private static class WayPointAdapter extends ArrayAdapter<WayPoint> {

        WayPointAdapter(Context ctx, ArrayList<WayPoint> wayPoints) {
            super(ctx, R.layout.ns_listitem_db, R.id.tv_label, wayPoints);
        }
    }
}
