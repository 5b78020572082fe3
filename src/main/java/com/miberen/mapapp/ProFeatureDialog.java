/*
 * Shows an alert telling the user a feature belongs to the pro version, using the "msg" argument
 * as text or a default message. The single positive button either hands off to the ServiceCheck
 * returned by getTileSize, passing the "err" text, the "no" number or neither, when the "piap"
 * argument is true, or opens the app's content URI in a viewer. After the button, and on
 * dismissal, the host activity is notified if it implements ProActionListener or
 * OnDismissListener.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.util.AppLog;

public class ProFeatureDialog extends DialogFragment {

    interface ProActionListener {
        void onGoProSelected();
    }

    /**
     * Set only from the "piap" argument in onCreateDialog; while false, the button takes the URI
     * path.
     */
    private boolean useBilling = false;

    private void openUri(Uri uri) {
        Intent goIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Catching the failure means a device with no activity for the URI logs the error instead
        // of crashing.
        try {
            startActivity(goIntent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String message;

        final Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("piap"))
                useBilling = args.getBoolean("piap");

            if (args.containsKey("msg"))
                message = args.getString("msg");
            else
                message = null;
        } else
            message = null;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_pro_version_feature_title);
        if (message != null) {
            builder.setMessage(message);
        } else {
            builder.setMessage(R.string.dlg_feature_not_available_in_free_version_msg);
        }
        builder.setPositiveButton(R.string.bt_go_pro, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final MapAppBase ma = AppHelper.getMapApp(getActivity());
                if (useBilling) {
                    final ServiceCheck ic = ma.getTileSize((Context) getActivity());
                    // args is non-null here because useBilling only becomes true when arguments
                    // exist; "err" is checked before "no", so it wins if both are present.
                    if (args.containsKey("err")) {
                        final String errMsg = args.getString("err");
                        ic.showNotImplementedMessage(getActivity(), errMsg);
                    } else if (args.containsKey("no")) {
                        final int errNo = args.getInt("no");
                        ic.showNotImplementedForCode(getActivity(), errNo);
                    } else {
                        ic.showNotImplemented(getActivity());
                    }
                } else {
                    final Uri uri = ma.getContentUri();
                    openUri(uri);
                }

                // Runs after either branch, so the host hears of the choice whatever the outcome.
                if (getActivity() instanceof ProActionListener) {
                    ((ProActionListener) getActivity()).onGoProSelected();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity a = getActivity();
        // Forwards the dismissal so the host activity can react to it.
        if (a instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) a).onDismiss(dialog);
        }
    }
}
