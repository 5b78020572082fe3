/*
 * Opens a file browser for the import-capable file extensions as soon as the activity is created,
 * starting in the directory remembered from the previous import. When a file is picked, the file's
 * parent directory is stored for next time and the file's URI is passed to ImportActivity, then
 * this activity finishes. onCreate and onActivityResult are linked only through the request code.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AppCompatActivity;

import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.Strings;

import java.io.File;

/**
 * Helper activity supporting the import, first select the file to import.
 *
 */
public class ImportFileSelectActivity extends AppCompatActivity {

    /**
     * Request code that ties the browse started in onCreate to its handling in onActivityResult.
     */
    private static final int REQUEST_IMPORT_SELECT = 123;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the import request is acted on.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMPORT_SELECT:
                    Uri uri = data.getData();
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    // The URI path is treated as a filesystem path; for example, picking
                    // /storage/maps/track.x stores /storage/maps as the next start directory.
                    File file = new File(uri.getPath());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("last_import_dir", file.getParent());
                    PrefsHelper.applyEditor(edit);
                    Intent intent = new Intent(this, ImportActivity.class);
                    intent.setData(uri);
                    startActivity(intent);
                    // Finishing removes this helper, so leaving ImportActivity does not come back
                    // here.
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog does not block the browser launch below.
        if (!AppHelper.isProFeatureUnlocked(this)) {
            AppHelper.showProDialogNoMessage(this);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // If no import directory has been stored yet, browsing starts in the parent of the
        // external storage directory.
        String startDirStr = prefs.getString("last_import_dir", Environment.getExternalStorageDirectory().getParent());

        Intent intent = new Intent(this, FileBrowseActivity.class);
        intent.setAction("de.miberen.tilemapview.util.PICK_FILE");
        intent.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", ImportActivity.SUPPORTED_EXTENSIONS);
        intent.putExtra("start.dir", startDirStr);
        intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", Strings.join(ImportActivity.SUPPORTED_EXTENSIONS));
        startActivityForResult(intent, REQUEST_IMPORT_SELECT);
    }
}
