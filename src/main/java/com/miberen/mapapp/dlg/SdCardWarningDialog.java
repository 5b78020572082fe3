/*
 * Warns about the current cache location and offers to switch the cache root to the app's external
 * directory. The message shows the current path and the external directory, or a not-available
 * marker when there is none. Set stores the external path under "sdcard.cache.root" in the default
 * shared preferences, shows it in a toast and reports a positive click. Cancel reports a negative
 * click, and the third button opens a web page. Results use
 * AlertOptionsDialog.OnAlertResultListener and reach only the activity; as a framework
 * DialogFragment, this dialog is shown through the framework fragment manager.
 */
package com.miberen.mapapp.dlg;

import com.miberen.mapapp.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.miberen.mapapp.AppHelper;
import com.miberen.mapapp.StringFormatter;
import com.miberen.mapapp.util.PrefsHelper;

import java.io.File;

/**
 * Dialog to guide the user to save the cache to an accessible directory - or inform him about
 * the caching situation and the issues.
 */
@SuppressLint("NewApi")
public class SdCardWarningDialog extends DialogFragment {

    /**
     * Resolved in onCreateDialog and passed as the action to every listener callback.
     */
    private int action;

    /**
     * With no external directory nothing is stored, no toast appears and no callback fires. The
     * dialog still closes because the button click dismisses it.
     */
    private void applySdCardRoot() {
        Activity act = getActivity();

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(act).edit();
        File extDir = AppHelper.getExternalDir(act);
        if (extDir == null) {
            return;
        }
        ed.putString("sdcard.cache.root", extDir.getAbsolutePath());
        PrefsHelper.applyEditor(ed);
        Toast.makeText(getActivity(), extDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();

        if (act instanceof AlertOptionsDialog.OnAlertResultListener) {
            ((AlertOptionsDialog.OnAlertResultListener) act).onPositiveClick(action, null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity act = getActivity();
        AlertDialog.Builder ab = new AlertDialog.Builder(act);
        Bundle args = getArguments();

        // An "action" argument wins; otherwise the target request code is used. Missing arguments
        // are handled here and for "path" and "bt.neg.txt".
        action = args != null && args.containsKey("action") ? args.getInt("action") : getTargetRequestCode();

        // Without a "path" argument, the current cache root from AppHelper is shown.
        String path = args != null && args.containsKey("path") ? args.getString("path") : AppHelper.getCacheRootDir(act).getAbsolutePath();

        ab.setTitle(act.getString(R.string.dlg_wrn_sdcard_title));
        File extDir = AppHelper.getExternalDir(act);
        // The external directory is looked up again when Set is pressed, so the stored value may
        // differ from this displayed one.
        String strExtDir = extDir == null ? "<" + act.getString(R.string.not_available) + ">" : extDir.getAbsolutePath();
        String msg = StringFormatter.getFormattedString(act, R.string.dlg_wrn_kitkat_sdcard_0_0, new Object[]{path, strExtDir});
        ab.setMessage(msg);

        ab.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applySdCardRoot();
            }
        });

        String negTxt = args != null && args.containsKey("bt.neg.txt") ? args.getString("bt.neg.txt") : getString(android.R.string.cancel);
        ab.setNegativeButton(negTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity act = getActivity();
                if (act instanceof AlertOptionsDialog.OnAlertResultListener) {
                    ((AlertOptionsDialog.OnAlertResultListener) act).onNegativeClick(action, null);
                }
            }
        });

        ab.setNeutralButton("More Info", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the page through an ACTION_VIEW intent, handled by whatever app the system
                // picks.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.maps-vendor.example/apps/kitkat_sdcard.html"));
                startActivity(i);
            }
        });

        return ab.create();
    }
}
