/*
 * Lets the user pick a folder, scans it in the background for a zoom/x/y tile layout, fills the
 * form from the result, previews the cache and stores it as a map layer. The browse button starts
 * a folder picker from the activity, whose result comes back through scanFolder.
 * ScanLocalCacheTask does the scan and hands a CacheScanResult to showResult, which keeps it in
 * scanResult and enables Test only for a valid scan. previewCache and saveCache both build their
 * cache description from that shared scanResult, so a scan must have finished before either runs.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.FileBrowseActivity;
import com.miberen.mapapp.util.FileCallback;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Fragment where the user can add a local tile cache folder as a map layer.
 */
public class NSAddLocalCacheLayerFragment extends Fragment {

    /**
     * Compared with List.contains, so matching is exact and case-sensitive, and it happens after
     * any trailing "_" has been stripped from the file extension.
     */
    private static final List<String> imageExtensions = Arrays.asList("png", "jpg", "jpeg", "gif");
    private EditText layerNameEdit, pathEdit;
    private EditText minZoomEdit, maxZoomEdit;
    private Button browseButton, testButton;
    /**
     * Converts the sample tile's x/y numbers to the longitude/latitude the preview is centred on.
     */
    private TileMath tileProjection = new TileMath();
    /**
     * Replaced by every finished scan, valid or not; previewCache and saveCache read it.
     */
    private CacheScanResult scanResult;

    /**
     * The first image tile found by the scan's image finder; its path holds the zoom, x and y used
     * for the preview centre.
     */
    private File sampleTileFile;
    private TileMapPreviewFragment previewFragment;
    private View mapViewContainer;

    /**
     * Builds a cache description from scanResult with a 256 px tile size and shows it in a child
     * preview fragment. The fragment is created and added only on the first call; later calls just
     * apply new parameters to it. Marking the activity dirty is what makes saving available.
     */
    private void previewCache() {
        FileTileCacheInfo fti = new FileTileCacheInfo();
        // The name comes from the edit field, so a name typed after the scan is used; the
        // extension already carries its leading dot, e.g. ".png".
        TileCacheInfo.InitConfig params = new TileCacheInfo.InitConfig("", layerNameEdit.getText().toString().trim(),
                scanResult.folder.getAbsolutePath(),
                scanResult.extension, scanResult.minZoom, scanResult.maxZoom, 256, true, false);
        fti.initialize(getContext(), params, null);

        if (previewFragment == null) {
            previewFragment = new TileMapPreviewFragment();
            Bundle b = new Bundle();
            b.putBoolean("move", true);
            b.putString("label", getString(R.string.preview));
            previewFragment.setArguments(b);
            // The transaction is committed asynchronously, but applyParams below is called on the
            // same fragment object right away.
            getFragmentManager().beginTransaction().add(mapViewContainer.getId(), previewFragment).commit();
        }

        // Centres on the sample tile found during the scan, at that tile's zoom level.
        TileMapPreviewFragment.PreviewParams cfg = new TileMapPreviewFragment.PreviewParams(fti, scanResult.lat, scanResult.lon, scanResult.zoomLevel, true, true, true);
        previewFragment.applyParams(getActivity(), cfg);
        mapViewContainer.setVisibility(View.VISIBLE);
        ((NSAddLocalCacheLayerFragmentActivity)getActivity()).markDirty();
    }

    /**
     * Stores the scanned folder as a tile cache layer. The activity finishes only when the insert
     * returns non-null; otherwise it stays open. After a rescan that found no valid cache, Save
     * (enabled by an earlier Test) saves nothing.
     */
    void saveCache() {
        if (!scanResult.valid) {
            return;
        }
        FileTileCacheInfo fti = new FileTileCacheInfo();
        TileCacheInfo.InitConfig params = new TileCacheInfo.InitConfig("", layerNameEdit.getText().toString().trim(),
                scanResult.folder.getAbsolutePath(),
                scanResult.extension, scanResult.minZoom, scanResult.maxZoom, 256, true, false);
        fti.initialize(getContext(), params, null);

        // A null return from insertTileCache leaves the screen open with no message.
        LayerManager layerDB = LayerManager.getInstance(getActivity());
        if (layerDB.insertTileCache(getContext(), fti, scanResult.folder) != null) {
            Toast.makeText(getActivity(), R.string.op_finished_successfully, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    /**
     * Only the path part of the URI is used as a file path; the result arrives later in showResult
     * on the UI thread.
     */
    void scanFolder(Uri folderUri) {
        File f = new File(folderUri.getPath());
        new ScanLocalCacheTask(getActivity()).execute(new File[]{f});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Test stays disabled until a scan reports a valid cache.
        View v = inflater.inflate(R.layout.ns_add_local_cache_layer, container, false);

        pathEdit = (EditText) v.findViewById(R.id.et_path);
        layerNameEdit = (EditText) v.findViewById(R.id.et_layer_name);
        minZoomEdit = (EditText) v.findViewById(R.id.et_min_zoom);
        maxZoomEdit = (EditText) v.findViewById(R.id.et_max_zoom);
        browseButton = (Button) v.findViewById(R.id.bt_browse);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FileBrowseActivity.class);
                intent.putExtra("de.miberen.tilemapview.util.HINTTEXT", getString(R.string.hint_long_press_entry_to_select));
                intent.setAction("de.miberen.tilemapview.util.PICK_FOLDER");
                // Started from the activity, so the result reaches the activity's
                // onActivityResult, which sends request code 1 back to scanFolder.
                getActivity().startActivityForResult(intent, 1);
            }
        });
        testButton = (Button) v.findViewById(R.id.bt_test);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewCache();
            }
        });
        testButton.setEnabled(false);

        mapViewContainer = v.findViewById(R.id.ll_mapview);

        return v;
    }

    /**
     * Orders zoom folder names by number where possible, so "9" comes before "10" (9 - 10 = -1),
     * while a plain string comparison would put "10" first.
     */
    private static class NumericStringComparator implements Comparator {

        /**
         * Compares the strings as integers if both can be parsed, otherwise lexicographically.
         *
         * @param a First string.
         * @param b Second string.
         * @return The difference of both integer values or the result of {@link String#compareTo(String)} if integer
         * parsing is not possible.
         */
        public int compareNumerically(String a, String b) {
            int result;
            try {
                result = Integer.parseInt(a) - Integer.parseInt(b);
            } catch (NumberFormatException nfe) {
                result = a.compareTo(b);
            }

            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNumerically((String) o1, (String) o2);
        }
    }

    /**
     * Outcome of one scan: minZoom/maxZoom are clamped to 0..21, extension holds a leading dot,
     * suffix is "_" when the tile extension ended in one, and lat/lon/zoomLevel locate the sample
     * tile.
     */
    private static class CacheScanResult {
        boolean valid;
        int minZoom, maxZoom;
        double lon, lat;
        String extension, suffix;
        private File folder;
        int zoomLevel;

        CacheScanResult(File theFolder) {
            this.folder = theFolder;
        }
    }

    /**
     * Task to scan a local tilecache directory and determine contents of the cache
     */
    private class ScanLocalCacheTask extends ProgressTask {

        private ScanLocalCacheTask(FragmentActivity context) {
            super(context, false, true);
        }

        /**
         * Lists sub-folders named by one or two digits as zoom levels, takes their range, then
         * walks them in ascending order until one holds an image tile. The cache is valid only if
         * zoom folders exist and an image is found; the sample tile path then gives the preview
         * position.
         */
        protected CacheScanResult scanFolder(File... params) {
            final File f = params[0];
            final CacheScanResult result = new CacheScanResult(f);

            // One or two digits only, so every accepted name parses as an int from 0 to 99 below.
            final Pattern p = Pattern.compile("[0-9]{1,2}");
            String[] zoomLevels = f.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return p.matcher(filename).matches();
                }
            });

            // A null list (the path is not a readable directory) ends here; an empty list goes on
            // but ends invalid because no sampling folder is found.
            result.valid = zoomLevels != null && zoomLevels.length > 0;
            if (zoomLevels == null) {
                return result;
            }
            int min_zl = Integer.MAX_VALUE;
            int max_zl = Integer.MIN_VALUE;
            for (String zl_name : zoomLevels) {
                int zl = Integer.parseInt(zl_name);
                min_zl = Math.min(zl, min_zl);
                max_zl = Math.max(zl, max_zl);
            }

            // The theoretical limits
            min_zl = Math.max(0, min_zl);
            max_zl = Math.min(21, max_zl);

            result.minZoom = min_zl;
            result.maxZoom = max_zl;

            // Stops the file walk at the first file whose extension is listed; files without an
            // extension are skipped.
            FileCallback.FileCallbackAdapter imageFinder = new FileCallback.FileCallbackAdapter() {
                boolean found;

                @Override
                public void onFileSelected(File theFile) {
                    String ext = FileUtils.getFileExtension(theFile);
                    if (ext == null || ext.length() == 0) {
                        return;
                    }

                    ext = ext.trim();
                    // Example: "png_" records suffix "_" and is checked as "png"; the suffix is
                    // recorded even when the stripped extension is not listed.
                    if (ext.endsWith("_")) {
                        result.suffix = "_";
                        ext = ext.substring(0, ext.length() - 1);
                    }

                    if (imageExtensions.contains(ext)) {
                        result.extension = "." + ext;
                        sampleTileFile = theFile;
                        found = true;
                    }
                }

                @Override
                public boolean shouldStop() {
                    return found;
                }
            };

            // Sorting makes the lowest zoom level that holds images the one sampled.
            Arrays.sort(zoomLevels, new NumericStringComparator());

            File samplingFolder = null;
            for (String zl : zoomLevels) {
                File zoomFolder = new File(f, zl);
                FileUtils.walkFiles(zoomFolder, imageFinder);
                // found stays true once set, so this also ends the loop over the remaining zoom
                // folders.
                if (imageFinder.shouldStop()) {
                    samplingFolder = zoomFolder;
                    break;
                }
            }

            if (samplingFolder == null) {
                result.valid = false;
            } else {
                if (samplingFolder != null && sampleTileFile != null) {
                    final String sampleFilePath = sampleTileFile.getAbsolutePath();
                    // Example: ".../12/2200/1343.png" gives zoom 12, x 2200 and y 1343 (the file
                    // name up to ".png"); the tile is expected to sit directly in a zoom/x folder.
                    String[] parts = sampleFilePath.split(File.separator);
                    if (parts != null && parts.length > 2) {
                        int l = parts.length;
                        String fileName = parts[l - 1];
                        long tileX = Long.parseLong(parts[l - 2]);
                        long tileY = Long.parseLong(fileName.substring(0, fileName.indexOf(result.extension)));
                        result.zoomLevel = Integer.parseInt(parts[l - 3]);
                        // Uses the same 256 px tile size as the cache description built in
                        // previewCache and saveCache.
                        result.lon = tileProjection.tileXToLon(tileX, result.zoomLevel, 256);
                        result.lat = tileProjection.tileYToLat(tileY, result.zoomLevel, 256);
                    }
                }
            }

            return result;
        }

        protected void showResult(CacheScanResult result) {
            super.onPostExecute(result);

            // Replaced even when the scan is invalid. The form changes only for a valid result,
            // and the test button is enabled only for a valid result.
            scanResult = result;
            if (scanResult != null && scanResult.valid) {
                pathEdit.setText(scanResult.folder.getAbsolutePath());
                layerNameEdit.setText(scanResult.folder.getName());
                minZoomEdit.setText(Integer.toString(scanResult.minZoom));
                maxZoomEdit.setText(Integer.toString(scanResult.maxZoom));
                testButton.setEnabled(true);
            } else {
                testButton.setEnabled(false);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; execute passes the single folder in a File array.
            return scanFolder((File[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread, so showResult may update the form views.
            showResult((CacheScanResult) o);
        }
    }
}
