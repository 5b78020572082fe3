/*
 * Builds an alert dialog that asks for a track name, an activity and a description, and hands the
 * three values to the host TrackRecordActivity to save. The name is prefilled with the current
 * time, and activity suggestions come from the track database. Saving starts either from the
 * positive button or from the Done key on the description field, and both paths go through save().
 * The negative button asks the host to show its discard dialog. The field references are assigned
 * in onCreateDialog, so save() depends on that having run first.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.util.DateTimes;

import java.util.List;

/**
 * Display a 'save track dialog'.
 */
public class SaveTrackDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener {
    /**
     * Assigned in onCreateDialog from the inflated layout; they stay null until then.
     */
    private EditText nameField, descField;
    private AutoCompleteTextView activityField;

    /**
     * Perform the saving.
     */
    private void save() {
        final FragmentActivity activity = getActivity();
        // If the host is any other activity, nothing is saved, the dialog is not dismissed here,
        // and an error toast is shown instead.
        if (activity instanceof TrackRecordActivity) {
            String name = nameField.getText().toString();
            String activityName = activityField.getText().toString();
            String desc = descField.getText().toString();

            ((TrackRecordActivity)activity).saveAndDispatch(name, activityName, desc);
            // The positive button closes the dialog on its own, but the Done key path does not, so
            // the dialog is dismissed explicitly.
            getDialog().dismiss();
        } else {
            Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The parent is null because the view is attached through builder.setView below, not to a
        // container.
        View v = activity.getLayoutInflater().inflate(
                R.layout.ns_track_save_dialog, null);

        nameField = (EditText) v.findViewById(R.id.et_name);
        activityField = (AutoCompleteTextView) v.findViewById(R.id.actv_activity);
        descField = (EditText) v.findViewById(R.id.et_desc);
        descField.setOnEditorActionListener(this);

        List<String> activities = TrackDatabase.getInstance(activity).getActivities();
        // Suggestions are attached only when the database returns at least one activity; with a
        // null or empty list the field works as plain text input with no dropdown.
        if (activities != null && activities.size() > 0) {
            ArrayAdapter<String> activityAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, activities);
            activityField.setAdapter(activityAdapter);
        }

        // The name is prefilled with the current formatted time and fully selected, so the first
        // keystroke replaces it.
        String now = DateTimes.formatNow();
        nameField.setText(now);
        nameField.selectAll();
        nameField.requestFocus();

        builder.setView(v);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });

        builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The discard request is forwarded only to a TrackRecordActivity host; otherwise
                // the button just closes the dialog.
                if (activity instanceof TrackRecordActivity) {
                    ((TrackRecordActivity) activity).showDiscardDialog();
                }
            }
        });

        return builder.create();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is consumed; every other action returns false so the default editor
        // handling still applies.
        switch(actionId) {
            case EditorInfo.IME_ACTION_DONE:
                save();
                return true;
        }

        return false;
    }
}
