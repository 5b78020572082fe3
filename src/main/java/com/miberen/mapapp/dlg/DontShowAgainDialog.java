/*
 * Shows an informational dialog with a checkbox whose state is recorded under a caller-chosen key
 * in the private "dlg_cb" preferences. Callers consult isShown before showing it. The dialog
 * writes the preference as soon as it is created and again on every toggle, so no button press is
 * needed to persist the choice.
 */
package com.miberen.mapapp.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.PrefsHelper;

public class DontShowAgainDialog extends DialogFragment {

    public static String MESSAGE_KEY = "msg";
    public static String TITLE_KEY = "title";

    public static final String CB_TEXT_KEY = CheckBoxDialog.CB_TEXT_KEY;
    public static final String CB_STATE_KEY = CheckBoxDialog.CB_STATE_KEY;

    private static SharedPreferences getPrefs(Activity context) {
        return context.getSharedPreferences("dlg_cb", Context.MODE_PRIVATE);
    }

    /**
     * Stores the inverse of the checkbox state: checked writes false, and isShown then returns
     * that false.
     */
    private void savePref(String prefKey, boolean show) {
        SharedPreferences.Editor e = getPrefs(getActivity()).edit();
        e.putBoolean(prefKey, !show);
        PrefsHelper.applyEditor(e);
    }

    /**
     * Returns true until a value has been stored for the key, so a key never written counts as
     * shown.
     */
    public static boolean isShown(FragmentActivity activity, String prefKey) {
        return getPrefs(activity).getBoolean(prefKey, true);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();

        // The required argument key is literally "pref_key"; without it nothing can be recorded,
        // so creation fails.
        if (args == null || !args.containsKey("pref_key")) {
            throw new IllegalArgumentException("the BKEY_PREF_KEY_TEXT must be set!");
        }

        if(args.containsKey(TITLE_KEY)) {
            builder.setTitle(args.getString(TITLE_KEY));
        }

        if (args.containsKey(MESSAGE_KEY)) {
            builder.setMessage(args.getString(MESSAGE_KEY));
        }

        builder.setPositiveButton(android.R.string.ok, null);

        final String prefKey = args.getString("pref_key");
        View dlgView = getActivity().getLayoutInflater().inflate(R.layout.dlg_checkbox, null);
        CheckBox checkBox = (CheckBox) dlgView.findViewById(R.id.checkbox);
        if (args.containsKey(CB_TEXT_KEY)) {
            checkBox.setText(args.getString(CB_TEXT_KEY));
        } else {
            checkBox.setText(R.string.do_not_show_again);
        }

        // The box starts checked unless the arguments say otherwise; together with the save below,
        // merely opening the dialog makes isShown return false for this key.
        boolean initVal = true;
        if (args.containsKey(CB_STATE_KEY)) {
            checkBox.setChecked(args.getBoolean(CB_STATE_KEY));
        } else {
            checkBox.setChecked(initVal);
        }
        // Persists the initial state immediately, so the choice holds however the dialog is
        // closed.
        savePref(prefKey, checkBox.isChecked());

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                savePref(prefKey, isChecked);
            }
        });
        builder.setView(dlgView);
        return builder.create();
    }

}
