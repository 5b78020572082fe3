/*
 * Builds an AlertDialog from the fragment's argument bundle and sends button clicks and dismissal
 * back to a listener. onCreateDialog reads the bundle once, stores the action code and optional
 * Intent in fields, and wires each button, so the dialog must be created before any callback can
 * fire. For results, a target fragment that implements OnAlertResultListener comes first and the
 * hosting activity second. Only the positive path falls back to the target fragment's
 * onActivityResult. Subclasses can extend the builder through configureBuilder, which runs before
 * the neutral button is set.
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

/**
 * Alert dialog that reports clicks on its positive, negative and neutral buttons and also
 * notifies when the dialog is dismissed in any way (back-button, touch on the outer area, etc.).
 * <p/>
 * Button texts, visibility and cancelability are taken from the arguments.
 */
public class AlertOptionsDialog extends DialogFragment {

    /**
     * Interface to get the actual result clicked item selected.
     */
    public static interface OnAlertResultListener {
        /**
         * Each callback gets the action code resolved in onCreateDialog, so one listener can tell
         * several dialogs apart. data is the "returnData" Intent from the arguments, or null when
         * that key is absent.
         */
        void onPositiveClick(int action, Intent data);
        void onNegativeClick(int action, Intent data);
        void onNeutralClick(int action);
        void onDismissed(int action);
    }

    /**
     * the action parameter passed on to the selection listener.
     */
    protected int action;

    /**
     * Optional data.
     */
    private Intent returnData;

    /**
     * Lookup order: a target fragment implementing the listener wins. Otherwise the activity is
     * used if it implements it. Otherwise a plain target fragment gets onActivityResult with
     * RESULT_OK and the action as request code. With no target fragment and a non-listener
     * activity, the click reaches no one.
     */
    protected void notifyPositive() {
        Fragment frag = getTargetFragment();
        if (frag != null && frag instanceof OnAlertResultListener) {
            ((OnAlertResultListener) frag).onPositiveClick(
                    action, returnData);
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof OnAlertResultListener) {
                ((OnAlertResultListener) activity).onPositiveClick(
                        action, returnData);
            } else if (frag != null) {
                frag.onActivityResult(action, Activity.RESULT_OK, returnData);
            }
        }
    }

    /**
     * Any derivations can configure more aspects of the builder,
     * depending on any given param.
     *
     * @param args The arguments.
     * @param b The builder to use.
     */
    protected void configureBuilder(Bundle args, AlertDialog.Builder b) {
        // this default implementation does nothing
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();

        // An explicit "action" argument overrides the target request code. For example, action 7
        // with target request code 3 resolves to 7.
        action = args.containsKey("action") ?
                args.getInt("action") : getTargetRequestCode();

        if (args.containsKey("returnData"))
            returnData = args.getParcelable("returnData");

        // The positive button is shown unless "bt.pos.visible" is present and false. Its text
        // falls back to the platform OK string when "bt.pos.txt" is missing.
        boolean hasPositive = args.containsKey("bt.pos.visible") ? args.getBoolean("bt.pos.visible") : true;
        String posTxt = args.getString("bt.pos.txt");
        if (posTxt == null) {
            posTxt = getString(android.R.string.ok);
        }

        String title = args.getString("title");
        if (title != null)
            builder.setTitle(title);

        // "msg" (a String) wins over "msg_cs" (a CharSequence, so styled text is possible) when
        // both keys are present. With neither key, no message is set.
        if (args.containsKey("msg")) {
            builder.setMessage(args.getString("msg"));
        } else if (args.containsKey("msg_cs")) {
            builder.setMessage(args.getCharSequence("msg_cs"));
        }

        if (hasPositive) {
            builder.setPositiveButton(posTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyPositive();
                }
            });
        }

        // Cancelability on the builder is only touched when "dlg_cnc" is present; otherwise the
        // builder's default stays.
        if (args.containsKey("dlg_cnc"))
            builder.setCancelable(args.getBoolean("dlg_cnc"));

        boolean hasNegative = args.containsKey("bt.neg.visible") ? args.getBoolean("bt.neg.visible") : true;
        String negTxt = args.getString("bt.neg.txt");
        if (negTxt == null) {
            negTxt = getString(android.R.string.cancel);
        }

        if (hasNegative) {
            builder.setNegativeButton(negTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same routing as notifyPositive but with no onActivityResult fallback, so a
                    // target fragment that does not implement the listener hears nothing about
                    // this click.
                    Fragment frag = getTargetFragment();
                    if (frag != null && frag instanceof OnAlertResultListener) {
                        ((OnAlertResultListener) frag).onNegativeClick(
                                action, returnData);
                    } else {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof OnAlertResultListener) {
                            ((OnAlertResultListener) activity).onNegativeClick(
                                    action, returnData);
                        }
                    }
                }
            });
        }

        // Runs after the positive and negative buttons are configured but before the neutral one.
        // A neutral button set by an override is therefore replaced whenever "bt.neutral.text" is
        // present.
        configureBuilder(args, builder);

        if (args.containsKey("bt.neutral.text")) {
            builder.setNeutralButton(args.getString("bt.neutral.text"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Fragment frag = getTargetFragment();
                    if (frag != null && frag instanceof OnAlertResultListener) {
                        ((OnAlertResultListener) frag).onNeutralClick(
                                action);
                    } else {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof OnAlertResultListener) {
                            ((OnAlertResultListener) activity).onNeutralClick(
                                    action);
                        }
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismissal callback goes only to the activity, never to a target fragment. It also
        // follows a button click, because AlertDialog buttons dismiss the dialog, so a listener
        // sees onPositiveClick and then onDismissed.
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if (activity instanceof OnAlertResultListener) {
            ((OnAlertResultListener) activity).onDismissed(action);
        }
    }
}
