/*
 * Builds a dialog that lists the newest stored routes, those whose itemType is 0, ordered by
 * descending _id. When the host is a TrackRecordActivity, tapping a row starts routing with that
 * route's key and removes the dialog. With no routes, the dialog shows only a title. The neutral
 * button opens the full route list, and cancel just closes the dialog.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
 * Show available routes to choose one.
 */
public class RouteChooserDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so the click listener below can read the clicked row back from it.
        final ListView listView;

        final Activity activity = getActivity();
        ArrayList<WayPoint> routes = RouteStore.getInstance(activity).queryRoutes("itemType" + "=?", new String[]{Integer.toString(0)}, "_id" + " DESC", "10");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null or empty result skips the list entirely, leaving a title and the two buttons.
        if (routes != null && routes.size() > 0) {
            listView = new ListView(activity);

            int pad = getResources().getDimensionPixelSize(R.dimen.dp12);
            listView.setPadding(pad, pad, pad, pad);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    // Under any other host activity, a tap does nothing and the dialog stays open.
                    if (activity instanceof TrackRecordActivity) {
                        WayPoint route = (WayPoint) listView.getItemAtPosition(index);
                        ((TrackRecordActivity) activity).startRouting(route.key);
                        FragmentDialogs.removeFragment(RouteChooserDialog.this);
                    }
                }
            });
            // ArrayAdapter puts each WayPoint's toString() into the tv_label view of every row.
            listView.setAdapter(new ArrayAdapter<WayPoint>(activity, R.layout.ns_listitem_db, R.id.tv_label, routes));
            builder.setTitle(getString(R.string.select_route));
            builder.setView(listView);
        } else {
            builder.setTitle(R.string.no_routes_yet);
        }


        builder.setNeutralButton(R.string.routes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(getActivity(), NSP2PRouteListFragmentActivity.class));
            }
        });
        // A null listener still closes the dialog, since AlertDialog buttons dismiss it by
        // default.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
