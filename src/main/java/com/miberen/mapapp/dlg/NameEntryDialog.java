/*
 * Asks for a name and delivers the trimmed text, optional item ids and an extras Bundle to whoever
 * opened the dialog. onCreateDialog fills the fields from the arguments and keeps the EditText.
 * submit, hideKeyboard, onActivityCreated and onSaveInstanceState all read that EditText, so they
 * depend on the dialog having been created. The positive button and the keyboard's Done action
 * both call submit, which hides the keyboard, notifies a listener and dismisses. Typed text
 * survives recreation by being saved under the same key that supplies the initial suggestion.
 */
package com.miberen.mapapp.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miberen.mapapp.R;

public class NameEntryDialog extends DialogFragment implements TextView.OnEditorActionListener {

    /**
     * Receives the trimmed name, the "itemIds" array or null, and the "xtra" Bundle or null.
     */
    public static interface OnNameResultListener {
        void onNameResult(int action, String name, long[] itemIds, Bundle extras);
    }

    private int action;
    private EditText nameEdit;
    private long[] itemIds;
    /**
     * Needed because the fallback Intent only gets an "itemIds" extra when that argument was
     * supplied.
     */
    private boolean hasItemIds;
    private Bundle extras;

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    private void submit() {
        hideKeyboard();

        String name = nameEdit.getText().toString().trim();

        // A target fragment implementing the listener gets getTargetRequestCode(), while
        // onActivityResult and the activity get action. For example, argument action 5 with target
        // code 2 yields 2 for a listener fragment and 5 for onActivityResult. Every branch
        // dismisses, so any text, including an empty string, is accepted.
        Fragment frag = getTargetFragment();
        if (frag != null) {
            if (frag instanceof OnNameResultListener) {
                ((OnNameResultListener) frag).onNameResult(getTargetRequestCode(), name, itemIds, extras);
                dismiss();
            } else {
                // This Intent carries the name under "name" and, only when given, the ids under
                // "itemIds"; the extras Bundle is not included.
                Intent data = new Intent();
                data.putExtra("name", name);
                if (hasItemIds) {
                    data.putExtra("itemIds", itemIds);
                }
                frag.onActivityResult(action, Activity.RESULT_OK, data);
                dismiss();
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof OnNameResultListener) {
                ((OnNameResultListener) activity).onNameResult(action, name, itemIds, extras);
            }
            dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so nameEdit exists. It requests the soft keyboard and selects
        // the suggestion so typing replaces it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        nameEdit.selectAll();
        nameEdit.requestFocus();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args.containsKey("action"))
            action = args.getInt("action");
        else
            action = getTargetRequestCode();

        if (args.containsKey("itemIds")) {
            itemIds = args.getLongArray("itemIds");
            hasItemIds = true;
        }

        if (args.containsKey("xtra")) {
            extras = args.getBundle("xtra");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.ns_dlg_enter_name, null);

        nameEdit = (EditText) v.findViewById(R.id.et_name);
        if (args.containsKey("name.hint")) {
            nameEdit.setHint(args.getString("name.hint"));
        }

        // Saved state wins over the "name.sug" argument, so text typed before recreation is
        // restored instead of the original suggestion.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            nameEdit.setText(savedInstanceState.getString("name.sug"));
        } else if (args.containsKey("name.sug")) {
            nameEdit.setText(args.getString("name.sug"));
        }

        builder.setView(v);

        builder.setPositiveButton(
                args.containsKey("bt.pos.txt") ? args.getString("bt.pos.txt") :
                        getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit();
                    }
                });

        builder.setNegativeButton(
                args.containsKey("bt.neg.txt") ? args.getString("bt.neg.txt") :
                        getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard();
                        getDialog().dismiss();
                    }
                });

        // Lets the keyboard's Done key submit without tapping the positive button.
        nameEdit.setOnEditorActionListener(this);

        if (args.containsKey("cnclbl")) {
            builder.setCancelable(args.getBoolean("cnclbl"));
        }

        return builder.create();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean rv = false;
        // Only IME_ACTION_DONE is consumed; other editor actions return false, so default handling
        // applies.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            submit();
            rv = true;
        }
        return rv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The text is stored trimmed, so leading and trailing spaces are dropped after recreation.
        outState.putString("name.sug", nameEdit.getText().toString().trim());
    }
}
