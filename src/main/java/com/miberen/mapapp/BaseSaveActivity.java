/*
 * Base screen for editing data that tracks unsaved changes in one dirty flag: the flag enables the
 * always-shown Save item and decides whether leaving finishes at once or first asks to save or
 * discard. Subclasses call markDirty on edits and implement save. The menu item id 1 and the
 * dialog action 1 are separate values.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.miberen.mapapp.dlg.AlertOptionsDialog;

/**
 * Base activity handling saving (e. g waypoints)
 */
public abstract class BaseSaveActivity extends AppCompatActivity implements TextView.OnEditorActionListener, AlertOptionsDialog.OnAlertResultListener {

    private boolean dirty;

    /**
     * Mark as dirty
     */
    protected void markDirty() {
        // The menu is invalidated only on the first change, so onPrepareOptionsMenu runs again and
        // enables Save.
        if (!dirty) {
            dirty = true;
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem miSave = menu.add(0, 1, 0, R.string.save);
        miSave.setIcon(R.drawable.jk_tb_save_state);
        MenuItemCompat.setShowAsAction(miSave, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miSave = menu.findItem(1);
        miSave.setEnabled(dirty);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case 1:
                // Nothing is saved while the data is clean, though the disabled item normally
                // cannot be tapped then.
                if (dirty) {
                    save();
                }
                result = true;
                break;
            // Up navigation takes the same path as the back key, so both ask before dropping
            // changes.
            case android.R.id.home:
                confirmExit();
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Save data.
     */
    protected abstract void save();

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean result;

        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                // Unlike the menu item, the keyboard's Done action saves even when nothing is
                // marked dirty.
                save();
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    protected void confirmExit() {
        // With nothing to save, the screen closes without a dialog.
        if (!dirty) {
            finish();
            return;
        }

        AlertOptionsDialog dlg = new AlertOptionsDialog();

        Bundle args = new Bundle();
        args.putString("bt.pos.txt", getString(R.string.save));
        args.putString("bt.neg.txt", getString(R.string.discard));
        args.putString("title", getString(R.string.dlg_save_changes_title));
        args.putString("msg", getString(R.string.dlg_save_changes_msg));
        args.putInt("action", 1);
        dlg.setArguments(args);
        FragmentDialogs.showDialog(this, dlg);
    }

    @Override
    public void onPositiveClick(int action, Intent validateData) {
        switch (action) {
            case 1:
                // The activity is not finished here; what follows a save is left to the subclass's
                // save.
                save();
                break;
        }
    }

    @Override
    public void onNeutralClick(int action) {
    }

    @Override
    public void onNegativeClick(int action, Intent validateData) {
        switch (action) {
            case 1:
                // Discard closes the screen without saving.
                finish();
                break;
        }
    }

    @Override
    public void onDismissed(int action) {
    }
}
