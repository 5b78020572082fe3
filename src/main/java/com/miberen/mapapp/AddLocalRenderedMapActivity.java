/*
 * Lets the user check a local map file against a set of locally rendered tile cache types, preview
 * it, and add it as a layer. The static helpers run in the calling activity: startImportPick opens
 * a file picker, and handleFilePickResult turns the chosen file into an intent carrying its path
 * and the cache class name, which starts this activity. onCreate builds the candidate cache types
 * from that intent and calls loadMapFile, which selects the first type that supports the file.
 * detectMapParams then works out bounds and zoom in the background and sets up the preview. The
 * add menu item is enabled only while mapReady is true; it calls startImport, which inserts the
 * layer through LayerManager, and onDestroy deletes the temporary preview directory.
 */
package com.miberen.mapapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.ScreenUtil;
import com.miberen.mapapp.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Adds a local map file as layer to the apps Layer manager.
 */
public class AddLocalRenderedMapActivity extends AppCompatActivity
        implements ActivityResultHandler.Marker, AlertOptionsDialog.OnAlertResultListener {

    /**
     * Bundle key under which onSaveInstanceState stores the map path and onRestoreInstanceState
     * reads it back.
     */
    private final static String K_MAP_PATH = "vctr.map.fpath";

    private TextView pathView, errorView;
    private EditText labelEdit, minZoomEdit, maxZoomEdit;
    private EditText lcNameEdit;
    private TileMapPreviewFragment previewFragment;

    /**
     * Used in detectMapParams to get the ground resolution of each zoom level for 256-pixel tiles.
     */
    private TileMath projection = new TileMath();

    private File mapFile;
    private File renderDir;
    private View previewGroup;
    private ViewGroup renderConfigGroup;

    /**
     * Candidate cache types built in onCreate from the intent's class names; loadMapFile tests
     * them in list order.
     */
    private ArrayList<LocalRenderedTileCacheInfo> tileCacheInfos;
    /**
     * The first candidate that both supports and validates the file; while it is null,
     * detectMapParams is never started.
     */
    private LocalRenderedTileCacheInfo selectedInfo;
    private BBox mapBBox;
    /**
     * Tile size reported by the selected source; it may be null, and then the detected max zoom is
     * 20.
     */
    private Point imageSize;
    private String sourceName;
    /**
     * Stays 0 when no zoom level from 5 to 20 is fine enough, and then the max zoom field keeps
     * its existing text.
     */
    private int detectedMaxZoom;
    /**
     * Drives the enabled state of the add menu item in onPrepareOptionsMenu.
     */
    private boolean mapReady = false;
    private String sourceSuffix, sourceSrs;

    /**
     * Returns def when the trimmed text is not an integer, including empty text, and logs the
     * parse error.
     */
    private int parseIntField(EditText field, int def) {
        try {
            String str = field.getText().toString().trim();
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            AppLog.logException(nfe);
        }
        return def;
    }

    /**
     * Maps picker request codes to cache class keys; 2 and any unlisted code fall to the default
     * key. Callers check the returned class for null.
     */
    public static final Class<? extends TileCacheInfo> getTileCacheClass(Context ctx, int requestCode) {
        MapAppBase app = AppHelper.getMapApp(ctx);
        switch (requestCode){
            case 1:
                return app.getCacheClass("tc.ozi");

            case 3:
                return app.getCacheClass("tc.mpsfrg");

            case 4:
                return app.getCacheClass("tc.grmn");

            case 5:
                return app.getCacheClass("tc.mbtiles");

            default:
                return app.getCacheClass("tc.gdl");
        }
    }

    /**
     * Called only after bounds have been detected, so the preview is never shown for a file that
     * failed to load.
     */
    private void showPreview() {
        ViewAnimations.show(previewGroup);
    }

    /**
     * Calls {@link #startImportPick(Activity, int, File, boolean)} with "false" for the fallback parameter.
     */
    public final static void openFilePicker(Activity ctx, final int requestCode) {
        startImportPick(ctx, requestCode, null, false);
    }

    /**
     * Lets the user pick a map file to import.
     */
    final static void startImportPick(final Activity ctx, final int requestCode, File initialDir, boolean forceFallback) {
        // Has three outcomes. On Android M and later without read permission, it only requests the
        // permission and starts no picker, so the caller must call again once permission is
        // granted. With forceFallback, or below Android N, it opens the in-app file browser.
        // Otherwise it opens the system document picker. All three outcomes use the same request
        // code, so handleFilePickResult can route the result.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //noinspection ResourceType
                ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            } else if (forceFallback || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                // Starts in the folder handleFilePickResult saved under "last_import_dir", for
                // example the folder of the last picked map. If none was saved, it starts in the
                // parent of external storage. getPreferences is per activity, so the pick and its
                // result must go through the same activity class.
                if (initialDir == null) {
                    SharedPreferences prefs = ctx.getPreferences(Context.MODE_PRIVATE);
                    String lastDir = prefs.getString("last_import_dir", null);
                    initialDir = (lastDir != null) ? new File(lastDir) : Environment.getExternalStorageDirectory().getParentFile();
                }

                final Intent intent = new Intent(ctx, FileBrowseActivity.class);
                intent.setAction("de.miberen.tilemapview.util.PICK_FILE");
                intent.putExtra("start.dir", initialDir.getAbsolutePath());
                intent.putExtra("com.miberen.filebrowser.TITLETEXT", getPickTitle(requestCode));

                // Null for request code 2 or when the cache class cannot be created; the browser
                // then gets no extension filter and no hint.
                final String[] fileExtensions = getSupportedExtensions(ctx, requestCode);
                if (fileExtensions != null) {
                    intent.putExtra("de.miberen.tilemapview.util.FILEEXT_ARRAY", fileExtensions);
                    intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", Strings.join(fileExtensions));
                }
                ctx.startActivityForResult(intent, requestCode);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The system picker accepts any MIME type; handleFilePickResult later maps the
                // returned Uri to a File and shows a toast if it cannot.
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                ctx.startActivityForResult(i, requestCode);
            }
        } catch (Exception e) {
            // Any failure is only logged, and the user gets no feedback.
            AppLog.logException(e);
        }
    }

    /**
     * Only the first candidate whose isSupportedFile is true decides the outcome, because the loop
     * breaks after it. If that candidate rejects the file, the attribution text is shown as the
     * error, the label field is disabled and the add item is disabled. If it accepts the file, it
     * becomes the selected source and the name fields are filled. If no candidate supports the
     * file, only the path text changes.
     */
    private void loadMapFile(final File mapFile) {
        final Context ctx = getApplicationContext();
        final File cacheRootDir = AppHelper.getCacheRootDir(ctx);
        pathView.setText(mapFile.getAbsolutePath());

        for (LocalRenderedTileCacheInfo info : tileCacheInfos) {
            if (info.isSupportedFile(mapFile)) {
                // Returns before detection, so no bounds, preview or temp directory exist for a
                // rejected file.
                if (!info.isValidSource(this, mapFile, cacheRootDir)) {
                    errorView.setText(info.getAttribution());
                    errorView.setVisibility(View.VISIBLE);
                    labelEdit.setEnabled(false);
                    mapReady = false;
                    // Forces onPrepareOptionsMenu to run again so the add item follows the new
                    // mapReady value.
                    supportInvalidateOptionsMenu();
                    return;
                } else {
                    mapReady = true;
                    supportInvalidateOptionsMenu();
                    selectedInfo = info;
                    this.mapFile = mapFile;
                    // Must be set before the two name builders run, because both append
                    // sourceName.
                    sourceName = info.getLabel();
                    labelEdit.setText(buildDisplayName(mapFile));
                    lcNameEdit.setText(buildUniqueDirName(mapFile));
                }
                break;
            }
        }

        if (selectedInfo != null) {
            detectMapParams(mapFile, selectedInfo);
        }
    }

    /**
     * Computes the bounds, tile size and max zoom on a background thread, writing sourceSrs,
     * imageSize and detectedMaxZoom there. onPostExecute then reads them on the UI thread, fills
     * the zoom fields, initializes the cache info for the preview and shows the preview. A null
     * result with a loadError shows an error dialog that closes the activity.
     */
    private void detectMapParams(final File sourceFile, final LocalRenderedTileCacheInfo info) {
        new AsyncTask<Void, Void, BBox>() {
            // Kept so onPostExecute can tell a failure, which gets a dialog, from a plain null
            // result, which shows nothing.
            private Throwable loadError;

            @Override
            protected BBox doInBackground(Void... params) {
                try {
                    File cacheRootDir = AppHelper.getCacheRootDir(getApplicationContext());

                    sourceSrs = info.getCacheFileName(AddLocalRenderedMapActivity.this, sourceFile, cacheRootDir);

                    // If computeBounds returns null, the getCenter call below throws and the catch
                    // records it as loadError.
                    BBox bbox = info.computeBounds(AddLocalRenderedMapActivity.this, sourceFile, cacheRootDir);
                    AGeoPoint center = new AGeoPoint();
                    bbox.getCenter(center);


                    imageSize = info.getTileSize(AddLocalRenderedMapActivity.this, sourceFile, cacheRootDir);
                    if (imageSize != null) {
                        AGeoPoint gpNW = new AGeoPoint();
                        bbox.getNorthWest(gpNW);
                        AGeoPoint gpSE = new AGeoPoint();
                        bbox.getSouthEast(gpSE);

                        // Horizontal span is measured along the north-west latitude and vertical
                        // span along the north-west longitude.
                        double horizDist = GeoUtils.distanceBetween(gpNW.getLatitude(), gpNW.getLongitude(),
                                gpNW.getLatitude(), gpSE.getLongitude());
                        double vertDist = GeoUtils.distanceBetween(gpNW.getLatitude(), gpNW.getLongitude(),
                                gpSE.getLatitude(), gpNW.getLongitude());

                        // Ground distance per image pixel, taking the coarser axis. Example: 20000
                        // across 4000 pixels gives 5, and 10000 down 4000 pixels gives 2.5, so 5
                        // is needed.
                        double neededGroundRes = Math.max(horizDist / imageSize.x, vertDist / imageSize.y);
                        // Picks the lowest zoom from 5 to 20 whose tile ground resolution at the
                        // center latitude is finer than needed. For example, if zoom 15 is the
                        // first level below 5, the result is 15. If no level qualifies,
                        // detectedMaxZoom is left unchanged.
                        for (int i = 5; i < 21; i++) {
                            double levelGroundRes = projection.groundResolution(center.getLatitude(), i, 256);
                            if (levelGroundRes < neededGroundRes) {
                                detectedMaxZoom = i;
                                break;
                            }
                        }
                    } else {
                        detectedMaxZoom = 20;
                    }
                    return bbox;
                } catch (Exception e) {
                    // Catches any failure, including a null bounds box, so the task returns null.
                    this.loadError = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(BBox bbox) {
                super.onPostExecute(bbox);

                if (bbox != null) {
                    mapBBox = bbox;
                    // Overwrites the max zoom field only when a level was found.
                    if (detectedMaxZoom > 0) {
                        maxZoomEdit.setText(Integer.toString(detectedMaxZoom));
                    }
                    showPreview();

                    final Context ctx = AddLocalRenderedMapActivity.this;
                    File appCacheDir = AppHelper.getCacheRootDir(ctx);
                    // The timestamp name gives a fresh directory under "tilecache/"; the same
                    // dirName goes into the init config, and onDestroy deletes this directory
                    // recursively.
                    String dirName = Long.toString(System.currentTimeMillis());
                    renderDir = new File(new File(appCacheDir, "tilecache/"), dirName);

                    // The preview config uses a fixed ".jpg" extension and zoom 0 to 20,
                    // independent of the zoom fields the user edits.
                    LocalRenderedTileCacheInfo.LocalRenderedTCInitConfig initConfig = new LocalRenderedTileCacheInfo.LocalRenderedTCInitConfig(
                            (Application) ctx.getApplicationContext(),
                            sourceFile.getAbsolutePath(),
                            labelEdit.getText().toString(),
                            appCacheDir,
                            dirName,
                            ".jpg",
                            bbox,
                            0,
                            20,
                            null,
                            null);

                    initConfig.options = AppHelper.getMapApp(ctx).getProviderRegistry(ctx);

                    // The info must be initialized before the preview params and createView below
                    // use it.
                    info.initialize(AddLocalRenderedMapActivity.this, initConfig, null);

                    AGeoPoint center = new AGeoPoint();
                    bbox.getCenter(center);

                    int tileSize = getResources().getDimensionPixelSize(R.dimen.dip256);
                    int maxZoom = 20;
                    int minZoom = info.getMinZoomLevel();

                    int startZoom;
                    // -1 means the source has no default zoom. In that case the zoom that fits the
                    // bounds into one square of dip256 pixels is raised by one and clamped to the
                    // source's min zoom. Example: a fit of 10 with min zoom 12 gives max(12, 11) =
                    // 12.
                    if (info.getDefaultZoom() != -1) {
                        startZoom = info.getDefaultZoom();
                    } else {
                        startZoom = GeoUtils.findZoomLevel(bbox, tileSize, tileSize, 1f, maxZoom, 256);
                        startZoom = Math.max(minZoom, startZoom + 1);
                    }
                    // The start zoom also becomes the initial min zoom offered for the layer.
                    minZoomEdit.setText(Integer.toString(startZoom));
                    TileMapPreviewFragment.PreviewParams cfg = new TileMapPreviewFragment.PreviewParams(info,
                            center.getLatitude(), center.getLongitude(), startZoom,
                            true, true, true);
                    cfg.cacheDir = initConfig.cacheDir;
                    previewFragment.applyParams(AddLocalRenderedMapActivity.this, cfg);

                    // check if the tile cache provides a config view
                    View view = info.createView(AddLocalRenderedMapActivity.this,
                            getLayoutInflater());
                    // Only sources that provide a config view get it shown and receive this
                    // activity as their callback.
                    if (view != null) {
                        renderConfigGroup.addView(view);
                        renderConfigGroup.setVisibility(View.VISIBLE);
                        info.setCallback(AddLocalRenderedMapActivity.this);
                    }

                } else if (loadError != null) {
                    // Action 4711 ties this dialog to onPositiveClick, which finishes the
                    // activity.
                    AlertOptionsDialog dlg = FragmentDialogs.createTitledDialog(getString(R.string.error_occurred),
                            loadError.getLocalizedMessage());
                    dlg.getArguments().putInt("action", 4711);
                    FragmentDialogs.showDialog(AddLocalRenderedMapActivity.this, dlg);
                }
            }
        }.execute();
    }

    /**
     * Base handling of the 'pickup file' result.
     */
    final static boolean handleFilePickResult(Activity ctx, int requestCode, int resultCode, Intent intent) {
        // Handles only request codes 1 to 5 with RESULT_OK. It maps the Uri to a File, remembers
        // the file's folder for the next pick, and starts this activity with the file path and the
        // cache class name. It returns true only when that start happened, so the caller can treat
        // false as an unhandled or cancelled result.
        boolean started = false;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    Uri uri = intent.getData();
                    File pickedFile = FileUtils.getFileFromUri(uri);
                    if (pickedFile != null) {
                        // "Touch" file
                        try {
                            FileInputStream fis = new FileInputStream(pickedFile);
                            fis.read();
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                        SharedPreferences prefs = ctx.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("last_import_dir", pickedFile.getParent());
                        PrefsHelper.applyEditor(edit);

                        Intent i = new Intent(ctx, AddLocalRenderedMapActivity.class);
                        // Code 2 also reaches the default cache class here, even though
                        // getSupportedExtensions gives no filter for it.
                        Class<? extends TileCacheInfo> clazz = getTileCacheClass(ctx, requestCode);
                        if (clazz != null){
                            i.putExtra("lc_tc_classes", new String[]{clazz.getName()});
                        }
                        i.putExtra("fpath", pickedFile.getAbsolutePath());
                        ctx.startActivity(i);
                        started = true;
                    } else {
                        Toast.makeText(ctx, uri.getPath() + " can not be accessed!", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
        return started;
    }

    /**
     * Drops the text after the last dot and uppercases the first character, so "alps.map" becomes
     * "Alps". A name without a dot is returned as is, without capitalization.
     */
    private String baseNameCapitalized(File f) {
        String fileName = f.getName();
        int extPointPos = fileName.lastIndexOf('.');
        if (extPointPos != -1) {
            fileName = fileName.substring(0, extPointPos);

            StringBuilder sb = new StringBuilder(fileName);
            sb.replace(0, 1, fileName.substring(0, 1).toUpperCase());
            fileName = sb.toString();
        }
        return fileName;
    }

    /**
     * Start the import of the underlying map file into the {@link LayerManager}.
     */
    private void startImport() {
        // Falls back to 0 and 20 when the fields do not parse; the two values are not checked
        // against each other.
        final int minZoom = parseIntField(minZoomEdit, 0);
        final int maxZoom = parseIntField(maxZoomEdit, 20);
        final String lcName = lcNameEdit.getText().toString().trim();
        final String label = labelEdit.getText().toString().trim();

        new ProgressTask<Void, Void, Boolean>(this) {
            boolean hasError = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ScreenUtil.setOrientationLocked(AddLocalRenderedMapActivity.this, true);

                // Runs on the UI thread before the work starts. The name cannot be null after
                // trim, so only emptiness and an existing tile cache directory of that name count
                // as errors; either one sets hasError and shows it on the field.
                if (lcName == null || lcName.length() == 0) {
                    lcNameEdit.setError(getString(R.string.err_field_must_not_be_empty));
                    hasError = true;
                } else {
                    File storageDir = AppHelper.getTileCacheDir(AddLocalRenderedMapActivity.this, lcName);
                    if (storageDir.exists()) {
                        String err = StringFormatter.getFormattedString(AddLocalRenderedMapActivity.this,
                                R.string.err_dir_0_already_exists, storageDir.getAbsolutePath());
                        lcNameEdit.setError(err);
                        hasError = true;
                    } else {
                        lcNameEdit.setError(null);
                    }
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;

                // hasError from onPreExecute blocks the insert, so the task returns false and the
                // activity stays open with the field error visible.
                if (mapFile != null && mapFile.exists() && !hasError) {
                    // Removes any existing cache file for the preview's tile cache before the
                    // layer is inserted.
                    File lcFile = AppHelper.getTileCacheFile(AddLocalRenderedMapActivity.this, previewFragment.getMapView().getTileCache());
                    if (lcFile.exists()) {
                        try {
                            FileUtils.deleteRecursive(lcFile);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }


                    LayerManager layerMgr = LayerManager.getInstance(AddLocalRenderedMapActivity.this);
                    String credits = selectedInfo.getCredits();
                    ActivityResultHandler overlayConfig = selectedInfo.getOverlayConfig();
                    String overlayName = null;
                    if (overlayConfig != null) {
                        overlayName = overlayConfig.getLabel();
                    }
                    // Inserts the layer with the user's label, directory name and zooms, the
                    // detected bounds, and the overlay label and credits when present.
                    layerMgr.insertVectorMapLayer(selectedInfo,
                            mapFile, label, true, lcName, selectedInfo.getFileExtension(), mapBBox, minZoom, maxZoom,
                            overlayName, credits);
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Unlocks orientation on every outcome; the activity closes only on success.
                ScreenUtil.setOrientationLocked(AddLocalRenderedMapActivity.this, false);

                if (result) {
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Request code 2 means no extension filter. Otherwise an instance of the mapped cache class is
     * created to ask for its extensions, and any failure yields null.
     */
    private static final String[] getSupportedExtensions(Context ctx, int requestCode) {
        if (requestCode == 2) {
            return null;
        }

        Class<? extends TileCacheInfo> clazz = getTileCacheClass(ctx, requestCode);
        if (clazz != null){
            try {
                LocalRenderedTileCacheInfo info = (LocalRenderedTileCacheInfo) AppHelper.getMapApp(ctx).instantiateCacheInfo((Class) clazz);
                return info.getSupportedExtensions();
            } catch (Exception e){
                AppLog.logException(e);
            }
        }

        return null;
    }

    /**
     * Codes 2, 5 and any unlisted code keep the default raster title.
     */
    private static final String getPickTitle(int requestCode) {
        String title = "Pick a raster file";

        switch (requestCode) {
            case 1:
                title = "Pick OZI Map file (.map)";
                break;
            case 3:
                title = "Pick a Mapsforge veector map file";
                break;
            case 4:
                title = "Pick a Garmin file";
                break;
        }
        return title;
    }

    /**
     * Example: "alps.map" with source label "X" gives "Alps (X)"; a non-null sourceSuffix adds ",
     * suffix" inside the parentheses.
     */
    private String buildDisplayName(File f) {
        String baseName = baseNameCapitalized(f);

        StringBuilder sb = new StringBuilder(baseName.trim());
        sb.append(" (").append(sourceName);
        if (sourceSuffix != null) {
            sb.append(", ");
            sb.append(sourceSuffix);
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Builds "Alps-X" from "alps.map" and source "X", then tries "Alps-X1", "Alps-X2" and so on
     * until no tile cache directory of that name exists. The existence check uses the raw name,
     * and the sanitized form is returned.
     */
    private String buildUniqueDirName(File f) {
        String baseName = baseNameCapitalized(f);

        StringBuilder sb = new StringBuilder(baseName.trim());
        sb.append("-").append(sourceName);
        if (sourceSuffix != null) {
            sb.append("-");
            sb.append(sourceSuffix);
        }

        int addValue = 0;
        while (true) {
            StringBuilder sb2 = new StringBuilder(sb.toString());
            if (addValue > 0) {
                sb2.append(Integer.toString(addValue));
            }
            File lcDir = AppHelper.getTileCacheDir(this, sb2.toString());
            if (!lcDir.exists()) {
                return FileUtils.sanitizeFileName(sb2.toString());
            }
            addValue++;
        }
    }

    @Override
    public void onPositiveClick(int action, Intent intent) {
        // Only action 4711, from the load error dialog, is handled: closing the dialog positively
        // leaves the screen.
        switch (action) {
            case 4711:
                finish();
                break;
        }
    }

    @Override
    public void onNegativeClick(int action, Intent intent) {

    }

    @Override
    public void onNeutralClick(int action) {

    }

    @Override
    public void onDismissed(int action) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result is forwarded to the selected source's overlay config; before a source is
        // selected, results are ignored.
        super.onActivityResult(requestCode, resultCode, intent);

        if (selectedInfo != null) {
            ActivityResultHandler overlayConfig = selectedInfo.getOverlayConfig();
            if (overlayConfig != null) {
                overlayConfig.handleResult(this, requestCode, resultCode, intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the keyboard hidden when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.ns_add_local_map);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // read the start parameters
        Intent intent = getIntent();
        // Without an "fpath" extra, mapFile stays null and the activity shows a toast and finishes
        // at the end of onCreate.
        if (intent != null && intent.hasExtra("fpath")) {
            this.mapFile = new File(intent.getStringExtra("fpath"));
        }

        Class[] checkForClasses = null;
        // When both extras are present, the single "tc_classname" wins over the "lc_tc_classes"
        // array.
        if (intent != null && (intent.hasExtra("lc_tc_classes") || intent.hasExtra("tc_classname"))) {
            // The map assistant sends its one class as "tc_classname".
            String[] classPaths = intent.hasExtra("tc_classname") ? new String[]{intent.getStringExtra("tc_classname")} : intent.getStringArrayExtra("lc_tc_classes");

            if (classPaths != null) {
                ArrayList<Class> classes = new ArrayList<Class>();
                // Classes that cannot be loaded are logged and skipped, so checkForClasses holds
                // only the loaded ones.
                for (String path : classPaths) {
                    try {
                        classes.add(Class.forName(path));
                    } catch (ClassNotFoundException cnfe) {
                        AppLog.logException(cnfe);
                    }
                }

                int cnt = classes.size();
                checkForClasses = new Class[cnt];
                for (int i = 0; i < cnt; i++) {
                    checkForClasses[i] = classes.get(i);
                }
            }

        }

        MapAppBase app = AppHelper.getMapApp(this);
        tileCacheInfos = new ArrayList<LocalRenderedTileCacheInfo>();

        // With no class extras the list stays empty, so loadMapFile selects nothing and the add
        // item stays disabled.
        if (checkForClasses != null) {
            for (Class c : checkForClasses) {
                try {
                    LocalRenderedTileCacheInfo info = (LocalRenderedTileCacheInfo) app.instantiateCacheInfo(c);
                    tileCacheInfos.add(info);
                } catch (IllegalAccessException e) {
                    // Creation failures are logged and that class is skipped.
                    AppLog.logException(e);
                } catch (InstantiationException e) {
                    AppLog.logException(e);
                }
            }
        }

        // Views must be bound before loadMapFile runs below, since it writes to them.
        pathView = (TextView) findViewById(R.id.tv_path);
        errorView = (TextView) findViewById(R.id.tv_error);
        labelEdit = (EditText) findViewById(R.id.et_label);
        lcNameEdit = (EditText) findViewById(R.id.et_lcname);
        minZoomEdit = (EditText) findViewById(R.id.et_min_zoom);
        maxZoomEdit = (EditText) findViewById(R.id.et_max_zoom);

        previewFragment = (TileMapPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        previewGroup = findViewById(R.id.group_preview);
        renderConfigGroup = (ViewGroup) findViewById(R.id.group_render_config);

        if (mapFile != null && mapFile.exists()) {
            loadMapFile(mapFile);
        } else {
            Toast.makeText(this, "Map file does not exist!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the single add item with id FIRST + 0; its enabled state is set in
        // onPrepareOptionsMenu.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, R.string.add)
                .setIcon(R.drawable.jk_tb_save_state), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Deletes the preview render directory created in detectMapParams; failures are only
        // logged.
        if (renderDir != null && renderDir.exists()) {
            try {
                FileUtils.deleteRecursive(renderDir);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        switch (itemID) {
            case Menu.FIRST + 0:
                startImport();
                return true;

            case Menu.FIRST + 1:
                // Shows the resolution, source SRS and corner coordinates only once bounds have
                // been detected; otherwise the item does nothing but still counts as handled.
                if (mapBBox != null) {
                    StringBuilder builder = new StringBuilder();
                    if (imageSize != null) {
                        builder.append(getString(R.string.resolution));
                        builder.append(":\n");
                        builder.append(Integer.toString(imageSize.x)).append(" x ").append(Integer.toString(imageSize.y));
                        builder.append("\n");
                    }
                    if (sourceSrs != null) {
                        builder.append("\n");
                        builder.append("Source SRS:\n");
                        builder.append(sourceSrs);
                        builder.append("\n");
                    }
                    CoordFormatter fmt = CoordFormatterFactory.createFormatter(this);
                    AGeoPoint gpNW = new AGeoPoint();
                    mapBBox.getNorthWest(gpNW);
                    AGeoPoint gpSE = new AGeoPoint();
                    mapBBox.getSouthEast(gpSE);

                    builder.append("\nBBox:\n")
                            .append(fmt.formatLatLon(gpNW.getLatitude(), gpNW.getLongitude()))
                            .append(" - ")
                            .append(fmt.formatLatLon(gpSE.getLatitude(), gpSE.getLongitude()));
                    FragmentDialogs.showDialog(this, FragmentDialogs.createTitledMessageDialog(mapFile.getName(), builder.toString()));
                }
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(Menu.FIRST + 0);
        if (mi != null) {
            // The add item is enabled only after a file has been accepted by a source.
            mi.setEnabled(mapReady);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate has already loaded the intent's path, so loadMapFile can run a
        // second time with the saved path.
        if (savedInstanceState.containsKey(K_MAP_PATH)) {
            String path = savedInstanceState.getString(K_MAP_PATH);
            File vcMapFile = new File(path);
            if (vcMapFile.exists()) {
                loadMapFile(vcMapFile);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a path only when one was set from the intent or by a successful load.
        if (this.mapFile != null) {
            outState.putString(K_MAP_PATH, this.mapFile.getAbsolutePath());
        }
    }
}
