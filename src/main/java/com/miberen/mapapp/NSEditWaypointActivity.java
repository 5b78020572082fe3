/*
 * Loads the waypoint named by the "wpId" extra and finishes with a "does not exist" toast when it
 * is missing. The user edits the name and description and picks a category icon through
 * IconSelectDialog, whose choice comes back in onItemSelected with action 1. Save trims and writes
 * the fields, records the waypoint id in RouteState.editedWayPointId and closes the screen. Menu
 * item 101 opens a chooser for taking or picking an image, and its result comes back with the same
 * request code.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.miberen.mapapp.dlg.IconSelectDialog;
import com.miberen.mapapp.dlg.ListSelectDialog;
import com.miberen.mapapp.model.WayPoint;

/**
 * Edit an existing waypoint.
 */
public class NSEditWaypointActivity extends BaseSaveActivity implements TextWatcher, ListSelectDialog.OnItemSelectedListener {

    private WayPoint waypoint;

    private EditText nameEdit, descEdit;
    private ImageButton iconButton;

    private WaypointIconFactory iconRepository;
    private WayPointStore waypointDb;

    /**
     * When some app can handle image capture, the chooser leads with the camera and offers the
     * gallery picker as an extra choice; otherwise only the picker is offered.
     */
    private Intent createIconIntent(String title) {
        // Creating intents for taking images and for selecting an existing one.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        // If a camera app is available, offer it and add the picker as an initial intent
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooserIntent;
        // resolveActivity returns null when no installed app can take a photo.
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            chooserIntent = Intent.createChooser(takePhotoIntent, title);
            Intent[] intentArray = {pickIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        } else {
            chooserIntent = Intent.createChooser(pickIntent, title);
        }

        return chooserIntent;
    }

    @Override
    public void onItemSelected(int action, int selectedId, Intent data) {
        switch (action) {
            case 1: // ICONS
                waypoint.setCategory(selectedId);
                iconButton.setImageResource(iconRepository.getIcon(waypoint.getCategory()).getDrawableId());
                markDirty();
                break;
        }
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
        waypoint.setName(nameEdit.getText().toString().trim());

        waypoint.setDescription(descEdit.getText().toString().trim());

        waypointDb.updatePoint(waypoint);
        RouteState.editedWayPointId = waypoint.getId();

        Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 is the image chooser started from menu item 101.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap bitmap = (Bitmap) extras.get("data");
            }
        }
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.waypoint_edit_activity);

        iconRepository = new WaypointIconFactory(this);
        waypointDb = WayPointStore.getInstance(this);
        Bundle extras = getIntent().getExtras();
        long wpId = extras.getLong("wpId");

        waypoint = waypointDb.getById(wpId);
        // Returns right after finish, so no views or listeners are set up for a missing waypoint.
        if (waypoint == null) {
            Toast.makeText(this, StringFormatter.getFormattedString(this, R.string.O_does_not_exist,
                    StringFormatter.getAppString(this, R.string.waypoint)), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        iconButton = (ImageButton) findViewById(R.id.bt_icon);
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconSelectDialog dlg = new IconSelectDialog();
                Bundle args = new Bundle();
                args.putInt("action", 1);
                dlg.setArguments(args);
                FragmentDialogs.showDialog(NSEditWaypointActivity.this, dlg);
            }
        });
        nameEdit = (EditText) findViewById(R.id.wp_name);
        descEdit = (EditText) findViewById(R.id.wp_desc);

        // Filled before the listeners are added below, so the initial values do not mark the
        // screen dirty.
        iconButton.setImageResource(iconRepository.getIcon(waypoint.getCategory()).getDrawableId());
        nameEdit.setText(waypoint.getName());
        descEdit.setText(waypoint.getDescription());
        descEdit.setOnEditorActionListener(this);

        nameEdit.addTextChangedListener(this);
        descEdit.addTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            // The same number is used as the request code, so onActivityResult can tell this
            // result apart.
            case 101: // select icon
                startActivityForResult(createIconIntent("Custom Icon"), 101);
                retValue = true;
                break;
            default:
                // Any other item, such as the home button, is left to the base class.
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
