/*
 * Shows an information-only alert with a fixed message. Its OK button has no listener, so tapping
 * it only dismisses the dialog. It reads no arguments.
 */
package com.miberen.mapapp.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.miberen.mapapp.R;

/**
 * Tells that Google Earth is not installed, so a track can't be opened in it. Shown by
 * TrackDetailsFragment's "open in Google Earth".
 */
public class EarthNotInstalledDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.earth_not_installed);
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
