/*
 * Builds an alert whose title and message come from optional arguments. Each falls back to its own
 * default string, so a caller may override one and keep the other. The positive button opens the
 * system location settings; the negative one only closes the dialog.
 */
package com.miberen.mapapp.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.DialogFragment;

import com.miberen.mapapp.R;

/**
 * Tells that no location provider (GPS) is enabled and offers the system's location settings.
 * Title and message come from the arguments "title" and "msg" when given.
 */
public class GpsDisabledDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments and a missing key both yield null, which picks the default.
        String title = args != null ? args.getString("title") : null;
        String msg = args != null ? args.getString("msg") : null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title != null ? title : getString(R.string.dlg_wrn_no_loc_provider_title));
        builder.setMessage(msg != null ? msg : getString(R.string.dlg_wrn_no_loc_provider_msg));
        builder.setPositiveButton(R.string.preferences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the settings screen from the fragment. The alert dismisses itself after a
                // button click, so the dialog is gone when the user returns.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
