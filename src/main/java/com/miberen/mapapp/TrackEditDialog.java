/*
 * Edits a stored track's name, description and activity. onCreate loads the track from
 * TrackDatabase by the required "track_id" argument. onCreateDialog fills three fields from it and
 * keeps Save disabled until a field is edited. Saving, from the button or the keyboard Done action
 * on the description field, trims the texts, writes them through updateTrack, shows a toast and
 * dismisses. A neutral button opens a settings activity whose class name comes from a string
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.model.Poi;
import com.miberen.mapapp.util.AppLog;

/**
 * {@link android.app.Dialog}-based editor for tracks.
 */
public class TrackEditDialog extends DialogFragment implements TextWatcher, TextView.OnEditorActionListener {

	private TrackDatabase trackDb;
	private EditText nameEdit, descEdit, activityEdit;
	private Button okButton;
	/**
	 * The description field maps to address and the activity field to category; name maps to name.
	 */
	private Poi track;

	/**
	 * Needs the track loaded in onCreate; the three edits are trimmed before storing.
	 */
	private void save() {
		track.name = nameEdit.getText().toString().trim();

		track.address = descEdit.getText().toString().trim();

		track.category = activityEdit.getText().toString().trim();

		trackDb.updateTrack(track);

		Toast.makeText(getActivity(), R.string.changes_saved,
				Toast.LENGTH_SHORT).show();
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
		// okButton is set only once the dialog is shown, so edits before that change nothing.
		if (okButton != null) okButton.setEnabled(true);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		switch(actionId) {
			case EditorInfo.IME_ACTION_DONE:
				save();
				handled = true;
				break;
			default:
				break;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trackDb = TrackDatabase.getInstance(getContext());

		final Bundle args = getArguments();
		// Without track_id there is no track to edit, so creation throws instead of showing an
		// empty dialog.
		if (args == null || !args.containsKey("track_id"))
			throw new IllegalStateException("Missing arguments!");

		final long trackId = args.getLong("track_id");
		track = trackDb.getTrack(trackId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//
		// create UI
		//
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();

		final View layout = inflater.inflate(R.layout.track_edit, null);
		nameEdit = (EditText) layout.findViewById(R.id.wp_name);
		activityEdit = (EditText) layout.findViewById(R.id.wp_activity);
		descEdit = (EditText) layout.findViewById(R.id.wp_desc);
		// Texts are set before the watchers are attached, so filling the fields does not enable
		// Save.
		nameEdit.setText(track.name);
		activityEdit.setText(track.category);
		descEdit.setText(track.address);
		nameEdit.addTextChangedListener(this);
		activityEdit.addTextChangedListener(this);
		descEdit.addTextChangedListener(this);
		descEdit.setOnEditorActionListener(this);

		nameEdit.selectAll();

		// set the view to the dialog
		builder.setView(layout);

		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				save();
			}
		});
		builder.setNeutralButton(R.string.open_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The activity class is resolved by name through reflection; when no such
					// class exists, the click only logs.
					final String clName = getString(R.string.prefs_activity_colors_and_styles);
					final Class<?> clazz = Class.forName(clName);
					final Intent intent = new Intent(getContext(), clazz);
					getActivity().startActivity(intent);
				} catch (ClassNotFoundException e) {
					AppLog.logException(e);
				}
			}
		});

		final AlertDialog dlg = builder.create();
		// The positive button exists only once the dialog is shown, so it is fetched and disabled
		// here; this also supplies okButton to afterTextChanged.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
				okButton.setEnabled(false);
			}
		});

		return dlg;
	}
}
