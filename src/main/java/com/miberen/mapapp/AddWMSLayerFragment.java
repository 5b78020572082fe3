/*
 * A four-page wizard, held in a ViewFlipper, that sets up a WMS map layer. Page 0 takes a server
 * URL, and page 1 shows the parsed capabilities with image format and CRS spinners. Page 2 lists
 * layers to pick and draws a live test tile on a map, and page 3 shows a tile preview and edits
 * the name, cache and zoom range. The Next button dispatches on the displayed page to
 * loadCapabilities, setupLayerPage, setupPreview, or validateInput plus saveLayer. Earlier pages
 * write capabilities, selectedLayers, imgFormat, crs and bbox, and later steps read them, so pages
 * must be reached in order.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.BitmapOverlay;
import com.miberen.mapapp.overlay.WmsLayer;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.HttpUtils;
import com.miberen.mapapp.util.WmsUtils;
import com.miberen.mapapp.xml.ServiceExceptionParser;
import com.miberen.mapapp.xml.WmsCapabilitiesDocument;
import com.miberen.mapapp.xml.WmsCapabilitiesParser;
import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.WmsServerSelectionDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fragment for setting up a new WMS layer.
 *
 */
@SuppressWarnings({"MismatchedReadAndWriteOfArray", "unchecked"})
public class AddWMSLayerFragment extends Fragment implements TextWatcher {

    private Spinner imgFormatSpinner;
    private Spinner crsSpinner;

    // Current image format and CRS strings. The spinner listeners and setupLayerPage write them,
    // and createMapSource and buildTileCache read them when building URLs and tile sources.
    private String imgFormat;
    private String crs;

    private EditText urlEdit;
    private EditText layerNameEdit;
    private EditText cacheNameEdit;
    private EditText minZoomEdit;
    private EditText maxZoomEdit;
    private CheckBox overlayCheck;

    private View rootView;
    private ViewFlipper viewFlipper;

    // Set to true once saveLayer has returned a row on the last page, just before the activity is
    // finished.
    boolean finished;

    // Holds the URL as typed, which the background task then rewrites through
    // WmsUtils.buildWmsUrl; the rewritten value is stored with the saved layer.
    private String capsUrl;
    private Button backButton;
    private Button nextButton;
    private TextView positionText;
    // Parsed capabilities of the chosen server, set only on a successful load; every later page
    // reads it, so it must be non-null before page 1's Next is handled.
    private WmsCapabilitiesDocument capabilities;
    private ProgressBar progressBar;
    // Bounding box of the capabilities' root layer, set in setupLayerPage; used for every test
    // URL, the test tile overlay and the preview centre.
    private BBox bbox;
    // Map on page 2 that shows the bbox and the test tile overlay; previewFragment below is the
    // separate tiled preview on page 3.
    private TileMapPreviewFragment mapFragment;
    private String testUrl;
    // Layers chosen on page 2; null until setupLayerPage runs, and onSelectionChanged relies on
    // that null to skip testing.
    private ArrayList<WmsCapabilitiesDocument.WmsCapability.WmsLayer> selectedLayers;
    private ListView layersList;
    // URL of the most recently started test tile, recorded by the TestTileTask constructor so
    // onSelectionChanged can skip repeating the same request.
    private String lastTestUrl;
    private TestTileTask testTileTask;
    private BitmapOverlay wmsOverlay;
    // True while this code selects a spinner item itself; the spinner listeners then only store
    // the value and skip onSelectionChanged.
    private boolean updatingSpinners = false;
    private TileMapPreviewFragment previewFragment;
    private WmsUtils zoomHelper = new WmsUtils();

    // Builds the tile source used for both the preview and the saved layer, with WMS version
    // "1.1.1", the SRID from crs, an image extension from imgFormat, and the GetMap base URL from
    // getMapParams. setupPreview passes the cache name "tmp" and a timestamp directory, while
    // saveLayer passes the user's layer name and cache name. imgFormat must be set, since the
    // assert runs only when assertions are enabled.
    private WmsTileSource buildTileCache(String cacheName, String cacheDir, int minZoom, int maxZoom) {
        int srid = WmsUtils.getSrid(crs);
        assert imgFormat != null;
        String imgExt = WmsUtils.getImageExtension(imgFormat);

        String mapParams = getMapParams();

        WmsTileSource tileProvider = new WmsTileSource();
        String layersNames = WmsUtils.joinLayerNames(selectedLayers);
        WmsTileSource.WmsInitConfig cfg = new WmsTileSource.WmsInitConfig("1.1.1", srid, mapParams, layersNames, bbox,
                cacheName, cacheDir, imgExt, minZoom, maxZoom, overlayCheck.isChecked());
        tileProvider.initialize(getContext(), cfg, null);
        return tileProvider;
    }

    // Builds a 256 by 256 pixel GetMap URL covering the given box for the current layer, format
    // and CRS selection.
    private String buildMapUrl(BBox bbox) {
        WmsLayer mapSrc = createMapSource();
        return mapSrc.buildUrl(bbox, 256, 256);
    }

    // Collects positions whose checked flag is true. It returns null when the list has no entries
    // at all, but returns an empty list when every recorded entry is false, because a ListView
    // keeps unchecked rows as false values. For example, {0:true, 2:false, 3:true} gives [0, 3].
    // Callers therefore test for both null and size zero.
    private ArrayList<Integer> getCheckedPositions(ListView lv) {
        SparseBooleanArray checked = lv.getCheckedItemPositions();
        ArrayList<Integer> selected = null;
        int len = checked.size();
        if (len > 0) {
            selected = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                if (checked.valueAt(i))
                    selected.add(checked.keyAt(i));
            }

        }
        return selected;
    }

    /**
     * Set the active screen.
     *
     * @param pos The page index.
     */
    private void showPage(int pos) {
        // Ignores positions outside the flipper and the page already shown. Otherwise it enables
        // Back on any page after the first and labels Next as "add" on the last page, for example
        // position 3 of 4. It then refreshes the "n / N" indicator and asks the activity to
        // rebuild the options menu, so onPrepareOptionsMenu can enable items for the new page.
        final int childCount = viewFlipper.getChildCount();
        if (pos >= 0 && pos < childCount) {
            final int displayedChild = viewFlipper.getDisplayedChild();
            if (displayedChild != pos) {
                viewFlipper.setDisplayedChild(pos);

                backButton.setEnabled(pos > 0);
                nextButton.setText((pos == childCount - 1) ? R.string.add : R.string.next);

                updatePageIndicator();
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    // Hides the soft keyboard attached to the given view's window, but only if the input method
    // manager reports itself active.
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive())
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // Reads the typed URL on the UI thread, then fetches and parses the capabilities off the UI
    // thread. The result either fills page 1 and moves to it, or shows an error in errorView and
    // stays on page 0.
    private void loadCapabilities(EditText url, TextView errorView) {
        capsUrl = url.getText().toString();
        new ProgressTask<Void, Void, CapsResult>(getActivity()) {

            // Normalises capsUrl, then opens a connection only to check the HTTP status. The
            // parser then fetches the same URL itself, so two requests reach the server. Any
            // exception from either step is stored in res.error instead of being thrown.
            protected CapsResult fetchCapabilities(Void... params) {
                CapsResult res = new CapsResult();

                WmsUtils wmsUtils = new WmsUtils();
                capsUrl = WmsUtils.buildWmsUrl(capsUrl);

                AppLog.logInfo("usedCapsUrl: " + capsUrl);

                HttpURLConnection conn;
                try {
                    conn = (HttpURLConnection) new URL(capsUrl).openConnection();
                    // A status of 400 or above returns a result with both caps and error null.
                    // showCapabilities then shows no message and the wizard stays on page 0.
                    if (conn != null && conn.getResponseCode() >= 400)
                        return res;
                } catch (Exception e) {
                    res.error = e;
                    return res;
                }

                try {
                    WmsCapabilitiesParser parser = new WmsCapabilitiesParser();

                    res.caps = parser.getCapabilities(capsUrl);
                } catch (Exception e) {
                    res.error = e;
                }

                return res;
            }

            // Runs on the UI thread with the background result and fills page 1 before switching
            // to it.
            protected void showCapabilities(CapsResult result) {
                super.onPostExecute(result);

                // Three failures are reported in this order: no result, a thrown exception's
                // message, and an error message the server returned inside the capabilities
                // document.
                if (result == null || result.error != null || (result.caps != null && result.caps.errorMessage != null)) {
                    errorView.setVisibility(View.VISIBLE);

                    if (result == null) {
                        errorView.setText(R.string.error_occurred);
                    } else if (result.error != null) {
                        errorView.setText(result.error.getLocalizedMessage());
                    } else {
                        errorView.setText(result.caps.errorMessage);
                    }
                } else {
                    if (result.caps != null) {
                        capabilities = result.caps;

                        ArrayList<String> supportedCrs = result.caps.capability.getProjections();
                        // A server that lists no projections cannot be used, so the wizard stops
                        // here with a message instead of moving to page 1.
                        if (supportedCrs == null || supportedCrs.size() <= 0) {
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText("This WMS server does not support the mandatory EPSG:4326 projection.");
                        } else {
                            ArrayList<String> imageFormats = result.caps.capability.getImageFormats();

                            ArrayAdapter<String> imgFormatsAdapter = new ArrayAdapter<>(getActivity(),
                                    android.R.layout.simple_spinner_item, imageFormats);
                            imgFormatSpinner.setAdapter(imgFormatsAdapter);
                            // getDefaultFormat prefers a PNG format, then the first listed one. If
                            // it is not in the list, the spinner keeps its own first item.
                            imgFormat = getDefaultFormat();
                            int position = imageFormats.indexOf(imgFormat);
                            if (position != -1) {
                                updatingSpinners = true;
                                imgFormatSpinner.setSelection(position);
                                updatingSpinners = false;
                            }

                            ArrayAdapter<String> crsAdapter = new ArrayAdapter<>(getActivity(),
                                    android.R.layout.simple_spinner_item, supportedCrs);
                            crsSpinner.setAdapter(crsAdapter);
                            // getDefaultCrs prefers a Web Mercator code and otherwise falls back
                            // to the first projection.
                            position = supportedCrs.indexOf(getDefaultCrs());
                            if (position != -1) {
                                updatingSpinners = true;
                                crsSpinner.setSelection(position);
                                updatingSpinners = false;
                            }

                            TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_wms_layer_title);
                            TextView tvAbstract = (TextView) rootView.findViewById(R.id.tv_wms_layer_desc);
                            tvAbstract.setMovementMethod(ScrollingMovementMethod.getInstance());

                            // The heading becomes "Title (name)" when both are present, for
                            // example "Topo (topo_wms)". It stays unchanged when the service has
                            // no title.
                            if (result.caps.service.title != null) {
                                StringBuilder caption = new StringBuilder();
                                if (result.caps.service.title != null) caption.append(result.caps.service.title);
                                if (result.caps.service.name != null) {
                                    if (caption.length() > 0) {
                                        caption.append(" (");
                                        caption.append(result.caps.service.name);
                                        caption.append(")");
                                    } else {
                                        caption.append(result.caps.service.name);
                                    }
                                }
                                tvTitle.setText(caption.toString());
                            }

                            if (capabilities.service.serviceAbstract != null) {
                                tvAbstract.setText(result.caps.service.serviceAbstract);
                            }

                            // The licence group is revealed only when the access constraints text
                            // is not blank after trimming.
                            if (capabilities.service.accessConstraints != null && capabilities.service.accessConstraints.trim().length() > 0) {
                                "none".equals(result.caps.service.accessConstraints.trim().toLowerCase());
                                TextView licTV = (TextView) rootView.findViewById(R.id.tv_wms_license);
                                licTV.setMovementMethod(ScrollingMovementMethod.getInstance());
                                licTV.setText(result.caps.service.accessConstraints);
                                rootView.findViewById(R.id.group_layer_license).setVisibility(View.VISIBLE);
                            }

                            // The keyboard is closed before leaving page 0, since the URL field
                            // had focus.
                            hideKeyboard(viewFlipper);
                            showPage(1);
                        }
                    } else if (result.error != null) {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(result.error.getLocalizedMessage() != null ? result.error.getLocalizedMessage() : result.error.getMessage());
                    }
                }
            }

            @Override
            protected CapsResult doInBackground(Void... params) {
                return fetchCapabilities(params);
            }

            @Override
            protected void onPostExecute(CapsResult result) {
                showCapabilities(result);
            }

        }.execute((Void) null);
    }

    // Shows the 1-based page number over the page count, for example "2 / 4" while the second
    // child is displayed.
    private void updatePageIndicator() {
        CharSequence position = Integer.toString(viewFlipper.getDisplayedChild() + 1);
        CharSequence count = Integer.toString(viewFlipper.getChildCount());
        positionText.setText(position + " / " + count);
    }

    private void setTestUrl(String url) {
    }

    // Fills page 2. It zooms the page 2 map to the root bbox using the temporary cache directory,
    // takes the format and CRS from the spinners, and lists the layers with the first one checked
    // and selected. It then starts a test tile for that selection and switches to page 2.
    private void setupLayerPage() {
        bbox = capabilities.capability.rootLayer.bbox;

        mapFragment = (TileMapPreviewFragment) getChildFragmentManager().findFragmentById(R.id.map);
        TileMapPreviewFragment.PreviewParams cfg = mapFragment.createParams(getActivity());
        cfg.cacheDir = getTileCacheDir();
        mapFragment.applyParams(getActivity(), cfg);
        mapFragment.showBBox(bbox);

        View groupSubLayers = rootView.findViewById(R.id.group_sublayers);

        ArrayList<WmsCapabilitiesDocument.WmsCapability.WmsLayer> layers = capabilities.capability.getLayers();

        // imgFormat and crs are taken from what is selected in the spinners on page 1.
        imgFormat = (String) imgFormatSpinner.getSelectedItem();
        crs = (String) crsSpinner.getSelectedItem();

        if (layers != null && layers.size() > 0) {
            // Each row's info button carries its layer in the view tag, set by
            // LayerToggleAdapter.getView. Clicking it shows the name, title and abstract in a
            // dialog without a negative button.
            View.OnClickListener infoClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WmsCapabilitiesDocument.WmsCapability.WmsLayer wmsLayer = (WmsCapabilitiesDocument.WmsCapability.WmsLayer) v.getTag();

                    AlertOptionsDialog dialog = new AlertOptionsDialog();

                    Bundle args = new Bundle();
                    args.putString("title", wmsLayer.layerName);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Name: ");
                    sb.append(wmsLayer.layerName);
                    sb.append("\nTitle: ");
                    sb.append(wmsLayer.title);
                    sb.append("\n\nAbstract: ");
                    sb.append(wmsLayer.layerAbstract);
                    args.putString("msg", sb.toString());

                    args.putBoolean("bt.neg.visible", false);
                    dialog.setArguments(args);
                    FragmentDialogs.showDialog(AddWMSLayerFragment.this, dialog);
                }
            };

            groupSubLayers.setVisibility(View.VISIBLE);
            final LayerToggleAdapter adapter = new LayerToggleAdapter(
                    getActivity(),
                    getActivity().getLayoutInflater(),
                    layers,
                    infoClickListener);

            layersList.setAdapter(adapter);
            // The first row starts checked and selectedLayers holds only layer 0, so a test URL
            // exists and Next works before the user touches the list.
            layersList.setItemChecked(0, true);

            if (null != layers && layers.size() > 0) {
                selectedLayers = new ArrayList<>();
                WmsCapabilitiesDocument.WmsCapability.WmsLayer layer = layers.get(0);
                selectedLayers.add(layer);
            }

            testUrl = buildMapUrl(bbox);
            setTestUrl(testUrl);
            // Every click re-reads all checked rows and rebuilds selectedLayers in list order. A
            // new tile test starts for a non-empty selection, while an empty selection disables
            // Next.
            layersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ArrayList<Integer> pos = getCheckedPositions(layersList);
                    if (pos != null && pos.size() != 0) {
                        ArrayList<WmsCapabilitiesDocument.WmsCapability.WmsLayer> layers = new ArrayList<>();
                        for (int p : pos) {
                            layers.add(adapter.getItem(p));
                        }
                        selectedLayers = layers;
                        testUrl = buildMapUrl(bbox);
                        setTestUrl(testUrl);
                        startTileTest(testUrl);

                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                }
            });
        }

        // Starts the test tile for the default selection. List clicks and spinner changes start
        // later ones.
        startTileTest(testUrl);

        showPage(2);
    }

    // Only one test tile runs at a time. A running task is cancelled with interruption, and a
    // cancelled AsyncTask does not reach onPostExecute, so its tile is never drawn. The new task's
    // constructor records its URL as lastTestUrl.
    private void startTileTest(String testUrl) {
        if (testTileTask != null && !testTileTask.isCancelled())
            testTileTask.cancel(true);

        setTestUrl(testUrl);
        testTileTask = new TestTileTask(testUrl);
        testTileTask.execute();
    }

    private void onSelectionChanged() {
        // The spinners report their first selection on layout, after page 1 has been filled and
        // before a layer is chosen: nothing to test yet.
        if (selectedLayers == null)
            return;
        // The URL is rebuilt from the current spinners and selection. An unchanged URL, such as a
        // spinner re-reporting the same item, does not download the tile again.
        String url = buildMapUrl(bbox);
        if (lastTestUrl == null || !lastTestUrl.equals(url))
            startTileTest(url);
    }

    // Supplies the GetMap base URL of the current selection, which buildTileCache hands to the
    // tile source as its map parameters.
    private String getMapParams() {
        return createMapSource().getBaseUrl();
    }

    // Assembles a WMS map source from the capabilities' GetMap address, the SRID of crs, the
    // selected layer names joined by WmsUtils, and imgFormat. It requests transparent images when
    // the overlay box is checked.
    private WmsLayer createMapSource() {

        String layersNames = WmsUtils.joinLayerNames(selectedLayers);
        int srid = WmsUtils.getSrid(crs);
        WmsLayer.WmsConfig cfg = new WmsLayer.WmsConfig(capabilities.capability.getMapHref(), srid, layersNames, imgFormat);
        cfg.transparent = overlayCheck.isChecked();
        return new WmsLayer(cfg);
    }

    // Fills page 3. The zoom range comes from the first selected layer's scale hints when
    // ScaleHintMin is present, with 256-pixel tiles and a limit of 21, and otherwise defaults to 0
    // to 20. The preview opens at the bbox centre and the rounded middle zoom, for example 3 to 18
    // gives Math.round(10.5) = 11. The first visit configures the preview fragment, and later
    // visits swap in a new tile source and reset the map view.
    private void setupPreview() {
        final WmsCapabilitiesDocument.WmsCapability.WmsLayer firstLayer = selectedLayers.get(0);
        final boolean hasScaleHint = firstLayer.hasDouble("ScaleHintMin");
        int[] zoomRange = hasScaleHint ? zoomHelper.getZoomRange(firstLayer, 256, 21) : null;
        if (zoomRange == null || zoomRange.length < 2)
            zoomRange = new int[]{0, 20};

        // The directory name comes from the current time in milliseconds, so each preview build
        // gets its own tile directory.
        String tmpDir = Long.toString(System.currentTimeMillis()) + "/";
        if (previewFragment == null) {
            previewFragment = (TileMapPreviewFragment) getChildFragmentManager().findFragmentById(R.id.map_preview);

            WmsTileSource tileProvider = buildTileCache("tmp", tmpDir, zoomRange[0], zoomRange[1]);
            AGeoPoint center = new AGeoPoint();
            bbox.getCenter(center);
            TileMapPreviewFragment.PreviewParams cfg = new TileMapPreviewFragment.PreviewParams(
                    tileProvider, center.getLatitude(), center.getLongitude(), (int) Math.round((zoomRange[0] + zoomRange[1]) / 2d), false, true, true);
            cfg.cacheDir = getTileCacheDir();
            previewFragment.applyParams(getActivity(), cfg);
        } else {
            WmsTileSource tileProvider = buildTileCache("tmp", tmpDir, zoomRange[0], zoomRange[1]);
            previewFragment.getMapView().setTileCache(tileProvider);
            previewFragment.getMapView().reset();
        }

        String name = buildLayerName();
        layerNameEdit.setText(name);
        // Derives a cache name by lowercasing and turning each run of spaces, asterisks, question
        // marks or colons into one underscore. For example, "Roads: Main*" becomes "roads_main_".
        String cache = name.toLowerCase().replaceAll("[ *?:]+", "_").trim();
        cacheNameEdit.setText(cache);
        minZoomEdit.setText(Integer.toString(zoomRange[0]));
        maxZoomEdit.setText(Integer.toString(zoomRange[1]));

        showPage(3);
        layerNameEdit.requestFocus();

        // The overlay, or transparency, option is offered only for PNG formats; for other formats
        // it is unchecked and disabled.
        if (!isPngFormat())
            overlayCheck.setChecked(false);
        overlayCheck.setEnabled(isPngFormat());
    }

    private boolean isPngFormat() {
        // This is a substring test, so a format such as "image/png8" also counts as PNG.
        return imgFormat != null && imgFormat.contains("png");
    }

    private String getCacheName() {
        return cacheNameEdit.getText().toString().trim();
    }

    // Checks all three page 3 fields every time, so each field shows or clears its own error even
    // after an earlier one fails. The cache name must be non-empty and must not name an existing
    // tile cache directory. The minimum zoom must be 0 to 21, and the maximum 0 to 23 and not
    // below the minimum. For example, a minimum of 12 with a maximum of 10 marks the maximum
    // field.
    private boolean validateInput() {
        boolean valid = true;

        String cacheName = getCacheName();
        String err = null;
        if (cacheName == null || cacheName.length() == 0) {
            err = getActivity().getString(R.string.err_field_must_not_be_empty);
        } else {
            File cacheDir = AppHelper.getTileCacheDir(getActivity(), cacheName);
            if (cacheDir.exists()) {
                err = StringFormatter.getFormattedString(getActivity(),
                        R.string.err_dir_0_already_exists, new Object[]{cacheDir.getAbsoluteFile()});
            }
        }
        cacheNameEdit.setError(err);
        valid = err == null;

        // A value of -1 marks a minimum that could not be parsed, so the ordering check below is
        // skipped. An out-of-range but numeric minimum is still compared.
        int minZoom = -1;
        int maxZoom;
        try {
            minZoom = Integer.parseInt(minZoomEdit.getText().toString().trim());
            err = (minZoom < 0 || minZoom > 21) ? getActivity().getString(R.string.zoomlevel_out_of_range) : null;
        } catch (NumberFormatException e) {
            err = e.getLocalizedMessage();
            minZoom = -1;
        }
        minZoomEdit.setError(err);
        valid = valid && err == null;

        try {
            maxZoom = Integer.parseInt(maxZoomEdit.getText().toString().trim());
            err = (maxZoom < 0 || maxZoom > 23) ? getActivity().getString(R.string.zoomlevel_out_of_range) : null;
            if (minZoom != -1) {
                if (minZoom > maxZoom) {
                    err = "The minimum zoom level must be lower or equal to the maximum zoom level.";
                }
            }
        } catch (NumberFormatException e) {
            err = e.getLocalizedMessage();
        }
        maxZoomEdit.setError(err);
        valid = valid && err == null;

        return valid;
    }

    // Builds a default layer name from the selected layers. layerName values are appended with no
    // separator, while a layer without a name contributes its title after a space. When the
    // capabilities have no root layer, the fixed name "WMS Layer" is used.
    private String buildLayerName() {
        String name;
        if (capabilities.capability.rootLayer == null) {
            name = "WMS Layer";
        } else {
            StringBuilder layerName = new StringBuilder();
            int size = selectedLayers.size();
            for (int i = 0; i < size; i++) {
                WmsCapabilitiesDocument.WmsCapability.WmsLayer item = selectedLayers.get(i);
                if (item.layerName != null)
                    layerName.append(item.layerName);
                else if (item.title != null) {
                    if (layerName.length() > 0)
                        layerName.append(" ");

                    layerName.append(item.title);
                }
            }
            name = layerName.toString();
        }
        return name;
    }

    private String getDefaultFormat() {
        // Returns the format findMapFormat matches for "png", or else the first advertised format,
        // or null when none are listed.
        String fmt = capabilities.capability.findMapFormat("png");
        if (fmt == null) {
            ArrayList<String> formats = capabilities.capability.getImageFormats();
            if (formats != null && formats.size() > 0)
                fmt = formats.get(0);
            else
                fmt = null;
        }
        return fmt;
    }

    private String getDefaultCrs() {
        ArrayList<String> projections = capabilities.capability.getProjections();
        if (projections == null || projections.size() == 0)
            return null;

        // EPSG 3857 and the older 900913 code both denote Web Mercator, and the first projection
        // matching either wins.
        for (String crs : projections) {
            if (crs.contains("3857") || crs.contains("900913"))
                return crs;
        }
        return projections.get(0);
    }

    // Parses the zoom fields without catching errors, so it must only run after validateInput has
    // passed, as the Next handler on page 3 does. A null row from LayerManager leaves the wizard
    // open.
    private LayerManager.LayerRow saveLayer() {
        int minZoom = Integer.parseInt(minZoomEdit.getText().toString().trim());
        int maxZoom = Integer.parseInt(maxZoomEdit.getText().toString().trim());

        WmsTileSource tileSource = buildTileCache(layerNameEdit.getText().toString(), getCacheName(), minZoom, maxZoom);
        LayerManager lm = LayerManager.getInstance(getActivity());

        return lm.insertWmsLayer(getContext(), tileSource, capsUrl);
    }

    // Returns the "tmp" directory under the app's cache directory, creating it if it is missing.
    // The page 2 map and the preview both use it as their cache directory.
    File getTileCacheDir() {
        File tmpDir = new File(getActivity().getCacheDir(), "tmp");
        if (!tmpDir.exists())
            tmpDir.mkdir();
        return tmpDir;
    }

    // Package-visible entry that fills the server URL field on page 0.
    void setUrl(String url) {
        urlEdit.setText(url);
    }

    // Any edit of the cache name or either zoom field revalidates all three fields, so error marks
    // track the text as it is typed.
    @Override
    public void afterTextChanged(Editable s) {
        validateInput();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item ids 1 and 3 must match the cases in onOptionsItemSelected and onPrepareOptionsMenu.
        // Save is kept on the action bar, while Select all goes to the overflow menu.
        MenuItem item = menu.add(0, 1, 0, R.string.save);
        item.setIcon(R.drawable.jk_tb_save_state);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(0, 3, 0, R.string.select_all);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_wms_layer, group, false);

        layersList = (ListView) rootView.findViewById(R.id.list_layers);
        // Multiple choice mode keeps the checked state that getCheckedPositions reads after each
        // click.
        layersList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        layersList.setItemsCanFocus(false);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewflipper);

        imgFormatSpinner = (Spinner) rootView.findViewById(R.id.spinner_img_format);
        // Both spinner listeners store the chosen string first and then, unless updatingSpinners
        // is set, let onSelectionChanged decide whether a new test tile is needed.
        imgFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                imgFormat = (String) imgFormatSpinner.getItemAtPosition(position);
                if (!updatingSpinners)
                    onSelectionChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        crsSpinner = (Spinner) rootView.findViewById(R.id.spinner_crs);
        crsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                crs = (String) crsSpinner.getItemAtPosition(position);
                if (!updatingSpinners)
                    onSelectionChanged();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        layerNameEdit = (EditText) rootView.findViewById(R.id.et_layer_name);
        cacheNameEdit = (EditText) rootView.findViewById(R.id.et_cache_name);
        cacheNameEdit.addTextChangedListener(this);
        minZoomEdit = (EditText) rootView.findViewById(R.id.et_min_zoom);
        minZoomEdit.addTextChangedListener(this);
        maxZoomEdit = (EditText) rootView.findViewById(R.id.et_max_zoom);
        maxZoomEdit.addTextChangedListener(this);
        overlayCheck = (CheckBox) rootView.findViewById(R.id.cb_overlay);

        urlEdit = (EditText) rootView.findViewById(R.id.et_wms_url);
        TextView dumpView = (TextView) rootView.findViewById(R.id.tv_dump);

        backButton = (Button) rootView.findViewById(R.id.bt_back);
        nextButton = (Button) rootView.findViewById(R.id.bt_next);
        positionText = (TextView) rootView.findViewById(R.id.tv_pos);

        // Moves back one page. Page contents written earlier stay in place, and Next rebuilds
        // them.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPos = viewFlipper.getDisplayedChild();
                if (currentPos > 0)
                    showPage(--currentPos);
                else
                    backButton.setEnabled(false);
            }
        });

        // Next runs the step for the current page. Each step calls showPage itself, and only on
        // success, so a failed step keeps the user on the same page.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPos = viewFlipper.getDisplayedChild();
                switch (currentPos) {
                    case 0:
                        loadCapabilities(urlEdit, dumpView);
                        break;
                    case 1:
                        setupLayerPage();
                        break;
                    case 2:
                        setupPreview();
                        break;
                    case 3:
                        // The layer is saved only if every field passes validation; after a save,
                        // the activity finishes with a short confirmation.
                        if (validateInput()) {
                            if (saveLayer() != null) {
                                finished = true;
                                Toast.makeText(getActivity(), R.string.op_finished_successfully,
                                        Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Sets the indicator before any page change, for example "1 / 4".
        updatePageIndicator();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case 1:
                // Save acts like pressing Next, which saves only on page 3; onPrepareOptionsMenu
                // enables this item only there.
                nextButton.performClick();
                ret = true;
                break;
            case 2:
                WmsServerSelectionDialog dlg = new WmsServerSelectionDialog();
                FragmentDialogs.showDialog(this, dlg);
                ret = true;
                break;
            case 3:
                // select all layers
                ListView lv = layersList;
                // Checks every row and takes every capabilities layer as the selection, then tests
                // a tile for all of them at once.
                int len = lv.getCount();
                for (int i = 0; i < len; i++) {
                    lv.setItemChecked(i, true);
                }
                selectedLayers = capabilities.capability.getLayers();

                testUrl = buildMapUrl(bbox);
                setTestUrl(testUrl);
                startTileTest(testUrl);

                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after each showPage call. It enables Save only on page 3, shows server selection
        // only on page 0, and shows Select all only on page 2, with null checks for items absent
        // from the menu.
        int pagePos = viewFlipper.getDisplayedChild();

        MenuItem item = menu.findItem(1);
        if (item != null)
            item.setEnabled(pagePos == 3);

        item = menu.findItem(2);
        if (item != null) {
            item.setVisible(pagePos == 0);
            item.setEnabled(pagePos == 0);
        }

        item = menu.findItem(3);
        if (item != null) {
            item.setVisible(pagePos == 2);
            item.setEnabled(pagePos == 2);
        }
    }

    // Result of the capabilities task. A thrown exception sets error, a parsed document sets caps,
    // and an HTTP error status leaves both null.
    private static class CapsResult {
        Throwable error;
        WmsCapabilitiesDocument caps;
    }

    // Row adapter for the layer list that draws a checkbox with the layer caption plus an info
    // button. The -1 resource ids are passed because getView inflates its own row layout.
    private static class LayerToggleAdapter extends ArrayAdapter<WmsCapabilitiesDocument.WmsCapability.WmsLayer> {

        private LayoutInflater inflater;
        private final View.OnClickListener infoClickListener;

        private LayerToggleAdapter(Context ctx, LayoutInflater inflater, ArrayList<WmsCapabilitiesDocument.WmsCapability.WmsLayer> layers, View.OnClickListener infoClickListener) {
            super(ctx, -1, -1, layers);

            this.inflater = inflater;
            this.infoClickListener = infoClickListener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            if (convertView == null) {
                v = inflater.inflate(R.layout.wms_layer_toggle_item, parent, false);
                holder = new ViewHolder();

                // find the visible elements in the layout and save a reference to them
                holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);

                holder.infoButton = (ImageButton) v.findViewById(R.id.bt_info);
                // The info button gets the listener only on API 19 and later; on older versions it
                // is hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    holder.infoButton.setOnClickListener(infoClickListener);
                } else {
                    // hide it for SDK < 19
                    holder.infoButton.setVisibility(View.GONE);
                }

                v.setTag(holder);
            } else {
                // recycle an old view
                v = convertView;

                holder = (ViewHolder) v.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    v.setTag(holder);
                }
            }

            // get the object for this row and fill the visible elements of the row view
            WmsCapabilitiesDocument.WmsCapability.WmsLayer item = getItem(position);
            // The caption shows the layer name, with the title in parentheses when it is not
            // blank, for example "roads (Road network)".
            StringBuilder caption = new StringBuilder();
            caption.append(item.layerName);
            if (item.title != null && item.title.trim().length() > 0) {
                caption.append(" (");
                caption.append(item.title);
                caption.append(")");
            }

            holder.checkBox.setText(caption.toString());
            // The info listener in setupLayerPage reads the layer back from this tag.
            holder.infoButton.setTag(item);

            return v;
        }

        /**
         * Holds references to the parts of the row layout that did not change.
         */
        static class ViewHolder {
            CheckBox checkBox;
            ImageButton infoButton;
        }
    }

    // Downloads a single GetMap tile for the current selection and draws it over the bbox on the
    // page 2 map, or reports why it failed.
    private class TestTileTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private String errorMessage;

        /**
         * Records lastTestUrl on the UI thread at creation, before the download starts, so a
         * repeated URL is skipped even while this task is still running.
         */
        private TestTileTask(String url) {
            this.url = url;
            lastTestUrl = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadTestTile(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showTestTile(bitmap);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown here and hidden in showTestTile once an attached fragment
            // receives the result.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Downloads into a fixed "wmstile" file in the app's files directory, deleting any
         * previous copy first. A 200 response that does not decode as an image is parsed as a WMS
         * service exception to obtain its message. Other statuses keep the response message, and
         * exceptions keep their localized message. Null is returned on every failure path and also
         * when the fragment is detached.
         */
        protected Bitmap loadTestTile(Void... params) {
            Bitmap bmp = null;
            if (getActivity() != null) {
                try {
                    File f = new File(getActivity().getFilesDir(), "wmstile");
                    if (f.exists())
                        f.delete();
                    AppLog.logInfo("test tile: " + url);

                    HttpURLConnection conn = HttpUtils.downloadToFile(url, f);
                    if (conn.getResponseCode() == 200 && f.exists()) {
                        bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                        if (bmp == null) {
                            ServiceExceptionParser parser = new ServiceExceptionParser();
                            ServiceExceptionParser.ServiceExceptionInfo exceptionInfo =
                                    parser.parseFile(f);
                            if (exceptionInfo != null) {
                                errorMessage = exceptionInfo.message;
                            } else {
                                errorMessage = "An unknown error occured";
                            }
                        }
                    } else {
                        errorMessage = conn.getResponseMessage();
                    }
                } catch (Exception e) {
                    errorMessage = e.getLocalizedMessage();
                    AppLog.logException(e);
                }
            }
            return bmp;
        }

        /**
         * Does nothing when the fragment is detached. Otherwise it hides the progress bar and, for
         * a bitmap, puts a new overlay stretched over the bbox on the map and redraws. Without a
         * bitmap it shows the recorded error in a dialog, or a generic toast when there is none.
         */
        protected void showTestTile(Bitmap bmp) {
            if (getActivity() != null) {
                progressBar.setVisibility(View.GONE);
                if (bmp != null) {
                    if (wmsOverlay != null) {
                        mapFragment.getMapView().addViewOverlay(wmsOverlay);
                        wmsOverlay.recycle();
                    }
                    wmsOverlay = new BitmapOverlay(getActivity().getApplicationContext(), bbox, bmp);
                    mapFragment.getMapView().addOverlay(wmsOverlay);
                    mapFragment.getMapView().requestRedraw();
                } else if (errorMessage != null) {
                    AlertOptionsDialog dlg = new AlertOptionsDialog();
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string.error_occurred));
                    args.putString("msg", errorMessage);
                    dlg.setArguments(args);
                    FragmentDialogs.showDialog(AddWMSLayerFragment.this, dlg);
                } else {
                    Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
