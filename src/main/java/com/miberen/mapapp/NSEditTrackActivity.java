/*
 * Loads the track named by the "trackId" extra and finishes with a "does not exist" toast when the
 * extra or the track is missing. The name, activity and description fields are filled from the
 * track, and any later edit marks the screen dirty. Save trims the three fields, writes them back
 * through TrackDatabase and closes the screen.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.miberen.mapapp.model.Poi;

import java.util.List;

/**
 * Edit an existing track.
 */
public class NSEditTrackActivity extends BaseSaveActivity implements TextWatcher{

	/**
	 * Name is stored in name, the activity in category and the description in address.
	 */
	private Poi track;

	private EditText nameEdit;
	private AutoCompleteTextView activityEdit;
	private EditText descEdit;

	private TrackDatabase trackDb;

	private void finishWithNotFound() {
		Toast.makeText(this, StringFormatter.getFormattedString(this, R.string.O_does_not_exist,
                StringFormatter.getAppString(this, R.string.track)), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void afterTextChanged(Editable s) {
		markDirty();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
    protected void save() {
        track.name = nameEdit.getText().toString().trim();
        track.address = descEdit.getText().toString().trim();
        track.category = activityEdit.getText().toString().trim();

        // Trimming happens before the update, so whitespace-only input is stored as an empty
        // string.
        trackDb.updateTrack(track);

        Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
        finish();
	}

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.track_edit);

		Intent intent = getIntent();
		// A missing intent or "trackId" extra finishes the screen before any view is wired.
		if (intent == null || (!(intent.hasExtra("trackId")))) {
			finishWithNotFound();
		} else {
			Bundle extras = getIntent().getExtras();
			long trackId = extras.getLong("trackId");

			trackDb = TrackDatabase.getInstance(this);

			track = trackDb.getTrack(trackId);
			if (track == null) {
				finishWithNotFound();
			} else {
				nameEdit = (EditText) findViewById(R.id.wp_name);
				activityEdit = (AutoCompleteTextView) findViewById(R.id.wp_activity);
				descEdit = (EditText) findViewById(R.id.wp_desc);
				descEdit.setOnEditorActionListener(this);

				List<String> activities = trackDb.getActivities();
				// Suggestions for the activity field are offered only when the database returns at
				// least one activity.
				if (activities != null && activities.size() > 0) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							this, R.layout.suggest_item,
							activities);
					activityEdit.setAdapter(adapter);
				}

                nameEdit.setText(track.name);
                activityEdit.setText(track.category);
                descEdit.setText(track.address);
                descEdit.setOnEditorActionListener(this);

				// Listeners are added after the setText calls above, so filling the fields does
				// not mark the screen dirty.
				nameEdit.addTextChangedListener(this);
				activityEdit.addTextChangedListener(this);
				descEdit.addTextChangedListener(this);
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
