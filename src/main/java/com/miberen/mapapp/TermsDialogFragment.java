/*
 * Shows a dialog that cannot be cancelled, with a WebView holding license text and accept and
 * decline buttons. Each button reports the choice to the hosting activity if it implements
 * AcceptListener, then dismisses the dialog. The text is loaded in the background and shown in the
 * WebView once ready.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.webkit.WebView;

public class TermsDialogFragment extends DialogFragment {

    /**
     * The hosting activity implements this to get the user's choice; if it does not, both buttons
     * only dismiss the dialog.
     */
    interface AcceptListener {
        void onDoNotAccept();
        void onAccept();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        final WebView webView = new WebView(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back presses and outside touches do not close the dialog, so it ends only through one of
        // the two buttons.
        builder.setCancelable(false);
        builder.setView(webView);
        builder.setNegativeButton(R.string.i_do_not_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity instanceof AcceptListener) {
                    ((AcceptListener)activity).onDoNotAccept();
                }
                getDialog().dismiss();
            }
        });
        builder.setPositiveButton(R.string.i_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity instanceof AcceptListener) {
                    ((AcceptListener)activity).onAccept();
                }
                getDialog().dismiss();
            }
        });

        // doInBackground loads the license off the main thread, and onPostExecute runs on the UI
        // thread, where the WebView may be touched.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return loadLicenseText(params);
            }

            protected String loadLicenseText(Void... params) {
                return LicenseLoader.loadLicense(activity);
            }

            @Override
            protected void onPostExecute(String licenseText) {
                showLicense(licenseText);
            }

            protected void showLicense(String licenseText) {
                super.onPostExecute(licenseText);
                // If loading returns null, the WebView stays empty, but both buttons still work.
                if (licenseText != null) {
                    webView.loadDataWithBaseURL("fake://url/to/go/whatsoever", licenseText, "text/html", "utf-8", null);
                }
            }
        }.execute();

        return builder.create();
    }
}
