/*
 * Lets the user pick a format and then share one route or export one or more routes. Each method
 * first builds its task, then hands it to FormatDialog.show2, and runs it only when the dialog's
 * click listener fires.
 */
package com.miberen.mapapp;

import android.content.DialogInterface;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.task.FormatDialog;

class ShareExportDialogs {

    void share(final FragmentActivity activity, final long routeId) {
        final RouteStore.ShareRouteTask task = new RouteStore.ShareRouteTask(activity);

        FormatDialog.show2(activity, task, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.execute(routeId);
            }
        }, R.string.share);
    }

    void export(final FragmentActivity activity, final long... routeId) {
        // All route ids and the routes directory go to the constructor here, so execute takes no
        // arguments, unlike share, which passes its id to execute.
        final RouteStore.ExportRouteTask task = new RouteStore.ExportRouteTask(activity, AppHelper.getRoutesDir(activity), routeId);

        FormatDialog.show2(activity, task, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.execute();
            }
        }, R.string.export);
    }
}
