/*
 * Shows a dialog for renaming a route and editing its notes, loading the route by the "_id"
 * argument in onCreate and writing it back through the route store on save. onCreate must run
 * before onCreateDialog, which fills the two fields from the loaded route. The save button is
 * disabled once the dialog is shown and is enabled by the first text change in either field.
 * Pressing it, or the Done action on the notes field, stores the trimmed text, shows a toast and
 * closes the dialog. A neutral button opens a settings screen whose class name comes from a string
 * resource.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;

/**
 * Edit the name/description of a route.
 */
public class RouteEditDialog extends DialogFragment implements TextWatcher, TextView.OnEditorActionListener {

    private EditText nameEdit, descEdit;
    private WayPoint editedRoute;
    private Button saveButton;
    private RouteStore routeDb;

    private void saveChanges() {
        // Both fields are trimmed before they are stored, so whitespace-only input becomes an
        // empty name or note; the WayPoint is changed in place and then handed to the store.
        editedRoute.name = nameEdit.getText().toString().trim();
        editedRoute.notes = descEdit.getText().toString().trim();
        routeDb.updateRouteInfo(editedRoute);
        Toast.makeText(getActivity(), R.string.changes_saved, Toast.LENGTH_SHORT).show();
        getDialog().dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The watcher can fire before onShow has looked up the button, hence the null check. Once
        // enabled, the button stays enabled even if the text is edited back.
        if (saveButton != null) saveButton.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeDb = RouteStore.getInstance(getContext());
        Bundle args = getArguments();
        // Without an "_id" argument there is no route to edit, so the fragment fails here rather
        // than later in onCreateDialog.
        if (args == null || !args.containsKey("_id"))
            throw new IllegalStateException("Missing arguments!");
        // fetch the route to be edited
        long routeId = args.getLong("_id");
        editedRoute = routeDb.getRoute(routeId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View v = getActivity().getLayoutInflater().inflate(R.layout.route_edit, null);

        nameEdit = (EditText) v.findViewById(R.id.et_name);
        descEdit = (EditText) v.findViewById(R.id.et_desc);
        // The initial text is set before the watchers are attached, so filling the fields does not
        // enable the save button.
        nameEdit.setText(editedRoute.name);
        descEdit.setText(editedRoute.notes);
        nameEdit.addTextChangedListener(this);
        descEdit.addTextChangedListener(this);
        descEdit.setOnEditorActionListener(this);

        builder.setView(v);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScreenUtil.hideKeyboard(getContext(), nameEdit);
                saveChanges();
            }
        });
        builder.setNeutralButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The target activity is resolved by name at run time; if the class cannot be
                    // loaded, the exception is only logged and no screen is opened.
                    Class<?> cls = Class.forName(getString(R.string.prefs_activity_colors_and_styles));
                    Intent intent = new Intent(getContext(), cls);
                    getActivity().startActivity(intent);
                } catch (ClassNotFoundException e) {
                    AppLog.logException(e);
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only after the dialog is shown, so it is fetched and disabled
                // here rather than through the builder.
                saveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                saveButton.setEnabled(false);
            }
        });
        return dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed. It saves directly, without hiding the keyboard first
        // as the save button does.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                saveChanges();
                return true;
        }
        return false;
    }
}
