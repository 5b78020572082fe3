package com.miberen.mapapp.task;

import android.content.Intent;
import android.net.Uri;

import com.miberen.mapapp.PrintDialogActivity;
import com.miberen.mapapp.R;
import com.miberen.mapapp.TileMapActivity;

import java.io.File;

/**
 * Renders the current view to a PNG file and opens the print activity with it.
 */
public class OpenPrintTask extends ShareImageTask {

    /**
     * Uses the map view, no notification, and the default tmp print.png.
     */
    public OpenPrintTask(TileMapActivity activity) {
        super(activity, activity.getMapView(), false);
    }

    @Override
    protected void handleResult(File result) {
        // Dismisses the dialog and shows an error toast when rendering failed.
        super.handleResult(result);
        // The print activity is opened only when the PNG was written.
        if (result != null) {
            Uri uri = Uri.fromFile(result);
            Intent i = new Intent(activity, PrintDialogActivity.class);
            i.setDataAndType(uri, "image/png"); //$NON-NLS-1$
            i.putExtra("title", activity.getString(R.string.app_name)); //$NON-NLS-1$
            activity.startActivity(i);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((File) result);
    }
}
