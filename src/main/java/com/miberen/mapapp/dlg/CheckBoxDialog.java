/*
 * Shows an alert dialog whose body is a single checkbox, with the title, message, checkbox text,
 * initial state, positive button text and an opaque pass-through bundle all read from the fragment
 * arguments. When the positive button is pressed, the checkbox state goes to the hosting activity
 * if it implements Callback. Otherwise it goes to the target fragment, either through Callback or
 * as an onActivityResult Intent. onPause copies a checked state back into the arguments, so a
 * recreated dialog starts checked again.
 */
package com.miberen.mapapp.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;

import com.miberen.mapapp.R;

/**
 * An Alertbox with a checkbox. This implementation can be used for checkboxes that OPTIONALLY have to be checked and
 * the Dialog still returns "OK".
 * <p/>
 * The Callback will be called with the checkbox state when the "OK" button is pressed.
 * <p/>
 * Optional: set "action" to have more than one checkbox dialog.
 */
public class CheckBoxDialog extends DialogFragment {

    /**
     * The caller creating this dialog, should supply the activity and have that implementing the Callback interface.
      */
    public interface Callback {
        /**
         * Receives the action code, the final checkbox state and the pass-through bundle from the
         * arguments, which is null when the caller supplied none.
         */
        public void onResult(int action, boolean checked, Bundle ptBundle);
    }

    /**
     * Key to identify caller.
     */
    public static String ACTION_KEY = "action";

    public static String TITLE_KEY = "title";
    public static String MSG_KEY = "msg";
    public static String POS_BUTTON_KEY = "bt.pos.txt";
    public static String CB_TEXT_KEY = "cb.text";
    public static String CB_STATE_KEY = "res.cb.state";
    /**
     * Holds a caller-supplied bundle that is handed back untouched with the result, both through
     * Callback and inside the result Intent.
     */
    public static String PT_BUNDLE_KEY = "com.miberen.mapapp.ptbundle";

    private CheckBox checkBox;
    private Bundle ptBundle;

    public CheckBoxDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Bundle args = getArguments();
        // An explicit action argument wins; otherwise the target request code identifies the
        // caller, so a dialog targeted with request code 7 and no action reports 7.
        final int action = args.containsKey(ACTION_KEY) ? args.getInt(ACTION_KEY) : getTargetRequestCode();

        this.ptBundle = args.getBundle(PT_BUNDLE_KEY);

        View dlgView = getActivity().getLayoutInflater().inflate(R.layout.dlg_checkbox, null);
        checkBox = (CheckBox) dlgView.findViewById(R.id.checkbox);
        if (args.containsKey(CB_TEXT_KEY)) {
            checkBox.setText(args.getString(CB_TEXT_KEY));
        }

        // Picks up the state that onPause wrote after a recreation, as well as any initial state
        // the caller set.
        if (args.containsKey(CB_STATE_KEY)) {
            checkBox.setChecked(args.getBoolean(CB_STATE_KEY));
        }
        builder.setView(dlgView);

        String positiveButtonText = args.getString(POS_BUTTON_KEY);
        if (positiveButtonText == null) {
            positiveButtonText = getString(android.R.string.ok);
        }

        String title = args.getString(TITLE_KEY);
        if(title != null) {
            builder.setTitle(title);
        }

        String msg = args.getString(MSG_KEY);
        if(msg != null) {
            builder.setMessage(msg);
        }

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delivery order is activity first, then target fragment; if neither implements
                // Callback and there is no target fragment, the click only closes the dialog.
                FragmentActivity activity = getActivity();
                if (activity instanceof Callback) {
                    ((Callback) activity).onResult(action, checkBox.isChecked(), ptBundle);
                } else {
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment instanceof Callback) {
                        ((Callback) targetFragment).onResult(action, checkBox.isChecked(), ptBundle);
                    } else if (targetFragment != null) {
                        // Fallback for a plain target fragment: the state travels under
                        // CB_STATE_KEY and the bundle under PT_BUNDLE_KEY, and the request code
                        // passed is the target request code, not the resolved action.
                        Intent data = new Intent();
                        data.putExtra(CB_STATE_KEY, checkBox.isChecked());
                        if (ptBundle != null) {
                            data.putExtra(PT_BUNDLE_KEY, ptBundle);
                        }
                        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onPause() {
        // Only a checked state is written into the arguments; unchecking leaves any value already
        // stored there unchanged, so a recreated dialog restores whatever was last stored.
        boolean cbChecked = checkBox.isChecked();
        if (cbChecked) {
            Bundle args = getArguments();
            if (args != null) {
                args.putBoolean(CB_STATE_KEY, cbChecked);
            }
        }

        super.onPause();
    }
}
