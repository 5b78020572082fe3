/*
 * Asks for a name and lets a listener accept or reject it, keeping the dialog open on rejection.
 * The listener also receives the EditText itself, so it can change the field before returning
 * false. Once the dialog is shown, the positive button's handler is replaced, which bypasses
 * AlertDialog's automatic dismissal. Cancel hides the keyboard and closes without notifying
 * anyone.
 */
package com.miberen.mapapp.dlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.miberen.mapapp.R;

public class NameInputDialog extends DialogFragment {

    public static interface OnNameEnteredListener {
        /**
         * Returning true accepts the name and dismisses the dialog. Returning false leaves the
         * dialog open with the text still editable.
         */
        boolean onNameEntered(int action, EditText nameEdit, String enteredName);
    }

    private EditText nameEdit;
    private int action;

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    /**
     * The activity is asked before the target fragment. An activity listener gets action, while a
     * fragment listener gets getTargetRequestCode(). When neither implements the listener, the
     * dialog just closes and the name is discarded.
     */
    private void submit() {
        hideKeyboard();

        String name = nameEdit.getText().toString().trim();

        FragmentActivity activity = getActivity();
        if (activity instanceof OnNameEnteredListener) {
            if (((OnNameEnteredListener) activity).onNameEntered(action, nameEdit, name)) {
                dismiss();
            }
        } else {
            Fragment frag = getTargetFragment();
            if (frag instanceof OnNameEnteredListener) {
                if (((OnNameEnteredListener) frag).onNameEntered(getTargetRequestCode(), nameEdit, name)) {
                    dismiss();
                }
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args.containsKey("action"))
            action = args.getInt("action");
        else
            action = getTargetRequestCode();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.ns_edittext_dlg, null);

        builder.setView(v);

        nameEdit = (EditText) v.findViewById(R.id.et_name);
        if (args.containsKey("name.hint")) {
            nameEdit.setHint(args.getString("name.hint"));
        }

        // Saved-state text wins over the "name.sug" argument.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            nameEdit.setText(savedInstanceState.getString("name.sug"));
        } else if (args.containsKey("name.sug")) {
            nameEdit.setText(args.getString("name.sug"));
        }
        // Selects the whole initial text so typing replaces the suggestion.
        nameEdit.selectAll();

        // Registering a listener makes the builder create the positive button; its handler is
        // swapped out in onShow below.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submit();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                dismiss();
            }
        });

        // Kept in a final local so the show listener can reach the dialog's button.
        final AlertDialog dialog = builder.create();
        // The positive button's handler is replaced once shown, so the dialog only closes when
        // submit() decides it should.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // getButton returns the button only after the dialog has been shown, which is why
                // the swap happens in onShow rather than right after create.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submit();
                    }
                });
            }
        });
        return dialog;
    }
}
