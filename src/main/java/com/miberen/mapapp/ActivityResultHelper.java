/*
 * Drives the import along one of two paths. When requestStoragePermission returns true,
 * startImport opens the file browser at once. Otherwise only handlePermissionResult opens it,
 * after a grant. The pick comes back through handleActivityResult, which forwards the chosen
 * file's URI as a VIEW intent addressed to this package. Both handlers claim only their own
 * request code and return false for any other, so the calling activity can go on with its own
 * handling.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import androidx.fragment.app.FragmentActivity;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileBrowseActivity;

/**
 * The import start shared by the list screens and the map: storage permission, then the file
 * browser picks the file, then the picked file is handed on as a VIEW intent to this app.
 * The activities pass their activity and permission results here first.
 */
final class ActivityResultHelper {

    /** Request code of the storage permission asked before the import. */
    static final int REQUEST_IMPORT_PERMISSION = 38;

    /** Request code of the file browser's pick. */
    static final int REQUEST_IMPORT_SELECT = 123;

    /**
     * Passed to the file browser as the extensions of importable files.
     */
    private static final String[] IMPORT_FILE_EXTENSIONS = {".gpx", ".kml", ".kmz", ".tcx"};

    private ActivityResultHelper() {
    }

    static void startImport(Activity act) {
        if (act == null) {
            return;
        }
        // act must be a FragmentActivity, or this cast throws ClassCastException.
        if (AppHelper.requestStoragePermission(act, ((FragmentActivity) act).getSupportFragmentManager(), REQUEST_IMPORT_PERMISSION)) {
            pickImportFile(act);
        }
    }

    private static void pickImportFile(Activity act) {
        Intent intent = new Intent(act, FileBrowseActivity.class);
        intent.setAction("de.miberen.tilemapview.util.PICK_FILE");
        intent.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", IMPORT_FILE_EXTENSIONS);
        // The browser starts at the parent of the external storage directory.
        intent.putExtra("start.dir", Environment.getExternalStorageDirectory().getParent());
        act.startActivityForResult(intent, REQUEST_IMPORT_SELECT);
    }

    /**
     * @return true when the result was the import's file pick.
     */
    static boolean handleActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_IMPORT_SELECT) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Intent view = new Intent(Intent.ACTION_VIEW, data.getData());
            // Setting the package keeps the VIEW intent inside this app, so no other app's viewer
            // is chosen for the file.
            view.setPackage(act.getPackageName());
            try {
                act.startActivity(view);
            } catch (ActivityNotFoundException e) {
                AppLog.logException(e);
            }
        }
        // Returns true even when the pick was cancelled or carried no URI, because the request
        // code still belonged to the import.
        return true;
    }

    /**
     * @return true when the result was the import's storage permission.
     */
    static boolean handlePermissionResult(Activity act, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_IMPORT_PERMISSION) {
            return false;
        }
        // A null or empty result array counts as not granted, and only the first entry is checked.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImportFile(act);
        }
        return true;
    }
}
