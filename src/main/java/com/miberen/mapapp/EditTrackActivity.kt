/*
 * Lets the user edit the name, activity and description of one stored track, found by the
 * "trackId" intent extra, and writes them back through TrackDatabase. onCreate fills the three
 * fields from the loaded Poi, offers known activity names as suggestions, and only then adds text
 * watchers, so any later edit calls markDirty. save, reached directly or through the keyboard's
 * done action, copies the trimmed texts back into the Poi, updates it and finishes. If the extra
 * is missing or no track is found, a toast is shown and the activity closes.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.model.Poi

class EditTrackActivity : BaseSaveActivity(), TextWatcher {

    private lateinit var trackMan: TrackDatabase

    private lateinit var trackName: EditText
    private lateinit var trackActivity: AutoCompleteTextView
    private lateinit var trackDesc: EditText

    /**
     * Stays null until onCreate loads it; save skips the update while it is null.
     */
    private var track: Poi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.track_edit)

        trackName = findViewById(R.id.wp_name)
        trackActivity = findViewById(R.id.wp_activity)
        trackDesc = findViewById(R.id.wp_desc)
        trackDesc.setOnEditorActionListener(this)

        trackMan = TrackDatabase.getInstance(this)

        if (intent.hasExtra("trackId")) {
            val trackId = intent.getLongExtra("trackId", -1L)
            track = trackMan.getTrack(trackId)
            if (track == null) {
                // The return stops onCreate from filling the fields from a null track after finish
                // has been requested.
                showErrorAndFinish()
                return
            }

            val activityNames = trackMan.getActivities()
            // With an empty list no adapter is set, so the field offers no suggestions.
            if (activityNames.isNotEmpty()) {
                val adapter = ArrayAdapter(this, R.layout.suggest_item, activityNames)
                trackActivity.setAdapter(adapter)
            }

            // The Poi fields are reused: category holds the activity and address holds the
            // description, and save writes back to the same fields.
            with(track!!) {
                trackName.setText(name)
                trackActivity.setText(category)
                trackDesc.setText(address)
            }

            // The watchers are added after setText, so filling the fields does not mark the screen
            // dirty.
            trackDesc.setOnEditorActionListener(this)
            trackName.addTextChangedListener(this)
            trackActivity.addTextChangedListener(this)
            trackDesc.addTextChangedListener(this)
        } else {
            showErrorAndFinish()
        }
    }

    /**
     * Show a message about the error and finish this activity.
     */
    private fun showErrorAndFinish() {
        Toast.makeText(
            this, getString(R.string.error_loading_x, getString(R.string.track)), Toast.LENGTH_SHORT
        ).show()
        finish()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        markDirty()
    }

    /**
     * finish runs even when track is null, so this call always closes the screen.
     */
    override fun save() {
        with(track) {
            if (this != null) {
                // Track name
                this.name = trackName.text.toString().trim()

                // Track desc
                this.address = trackDesc.text.toString().trim()

                // Track activity
                this.category = trackActivity.text.toString().trim()

                trackMan.updateTrack(this)

                Toast.makeText(
                    this@EditTrackActivity, R.string.saved, Toast.LENGTH_SHORT
                ).show()
            }
        }
        finish()
    }

    /**
     * Only IME_ACTION_DONE saves; returning false for other actions leaves them to the default
     * handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                save()
                return true
            }
        }
        return false
    }
}
