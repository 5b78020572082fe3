package com.miberen.mapapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.HtmlDialog;
import com.miberen.mapapp.dlg.ListSelectDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.JsonHelper;

import de.miberen.tilemapview.tcs.CustomTileCacheInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for adding online tiled layers that follow a fixed URL rule.
 */
public class NSAddTiledOnlineLayerFragment extends Fragment
		implements ListSelectDialog.OnItemSelectedListener, AlertOptionsDialog.OnAlertResultListener, BBoxPickerDialogFragment.BBoxSelectedListener {

	private ScrollView scrollView;
	private EditText baseUrlEdit;
	private EditText layerNameEdit;
	private EditText urlSuffixEdit;
	private EditText localCacheEdit;
	private EditText minZoomEdit;
	private EditText maxZoomEdit;
	private Spinner tilingSpinner;
	private Spinner imgExtSpinner;
	private CheckBox cacheCheckBox;
	private FloatingActionButton testButton;

	private TextView bboxView;
	private Button bboxButton;
	private BBox bbox = null;

	private ArrayList<OnlineLayerInfo> layerList;

	private OnlineLayerInfo selectedLayer;

	private View mapViewContainer;
	private CustomTileCacheInfo cacheInfo;

	private TileMapPreviewFragment previewFragment;

	private TileMath tileMath = new TileMath();

	private static class OnlineLayerInfo {
		String name;
		String baseUrl;
		String urlSuffix;
		boolean cachingAllowed;
		int minZoom;
		int maxZoom;
		String imgExt;
		String termsOfUseHref;
		int tilingScheme;

		/**
		 * Null or unknown names leave tilingScheme unchanged, which defaults to 0 (osm). The
		 * numbers match the spinner positions used by selectTilingScheme and tilingSchemeName.
		 */
		void setTilingScheme(String name) {
			if (name != null) {
				String value = name.trim().toLowerCase();
				if ("google".equals(value)) {
					tilingScheme = 1;
				} else if ("bing".equals(value)) {
					tilingScheme = 2;
				} else if ("osm".equals(value)) {
					tilingScheme = 0;
				}
			}
		}
	}

	/**
	 * Shows the chosen bounding box in "bboxView".
	 *
	 * @param bbox bounding box that was chosen.
	 */
	@Override
	public void onBBoxSelected(BBox bbox) {
		this.bbox = bbox;
		bboxView.setText(this.bbox.toString());
	}

	/**
	 * Available options:
	 * <ul>
	 *     <li>Suggestions</li>
	 *     <li>Save anyway</li>
	 * </ul>
	 *
	 * @param menu     The options menu in which you place your items.
	 * @param inflater the menu inflater.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item ids 2 and 3 are the ones handled in onOptionsItemSelected.
		MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, R.string.suggestions), MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItemCompat.setShowAsAction(menu.add(0, 3, 0, R.string.save_anyway), MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/**
	 * Sets the "save anyway" option menu item
	 * to visible if a test was executed that did not lead to a preview.
	 * Otherwise it is invisible.
	 *
	 * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(3);
		if (item != null) {
			// Visible only after a test has built cacheInfo and did not end in a preview.
			if (cacheInfo != null && testWithoutPreview) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}
		}
	}

	/**
	 * On options menu item selected.
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to
	 * proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case 3:
				// The activity is closed only when saving succeeded.
				if (saveLayer()) {
					getActivity().finish();
				}
				return true;

			case 2:
				loadSuggestions();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private boolean testWithoutPreview;

	/**
	 * Save the layer entered by the user.
	 * @return true if saving the layer was successful; false else.
	 */
	boolean saveLayer() {
		// Nothing can be saved before a test has built cacheInfo.
		if (cacheInfo == null) {
			return false;
		}

		try {
			LayerManager.LayerRow info = LayerManager.getInstance(getActivity()).insertTileserverLayer(getContext(),
					cacheInfo, cacheCheckBox.isChecked(), bbox, false);
			// A null row means nothing was inserted; the method then returns false without a
			// message.
			if (info != null) {
				String msg = StringFormatter.getFormattedString(getContext(),
						R.string.layer_0_added_switch_to_it, new Object[]{info.label});
				// The new row id, label message and bounding box are handed over through the
				// static TileMapActivity.pendingLayerInfo.
				TileMapActivity.pendingLayerInfo = new TileMapActivity.LayerAddedOrUpdatedInfo(info.rowId,
						getString(R.string.new_layer), msg, bbox);
				Toast.makeText(getActivity(), R.string.changes_saved, Toast.LENGTH_SHORT).show();
				return true;
			}
		} catch (Exception e) {
			AppLog.logException(e);
			Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ns_add_tiled_layer, container, false);

		scrollView = (ScrollView) view.findViewById(R.id.scrollview);
		baseUrlEdit = (EditText) view.findViewById(R.id.et_base_url);
		urlSuffixEdit = (EditText) view.findViewById(R.id.et_url_suffix);
		layerNameEdit = (EditText) view.findViewById(R.id.et_layer_name);
		localCacheEdit = (EditText) view.findViewById(R.id.et_local_cache);

		layerNameEdit.addTextChangedListener(new TextWatcher() {

			/**
			 * Makes the cache directory name safe by removing spaces ' ' and underscores '_'.
			 */
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit of the layer name overwrites the cache directory field; e.g. "My
				// Layer_1" becomes "MyLayer1".
				localCacheEdit.setText(normalizeName(s.toString().trim()));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		minZoomEdit = (EditText) view.findViewById(R.id.et_min_zoom);
		maxZoomEdit = (EditText) view.findViewById(R.id.et_max_zoom);

		tilingSpinner = (Spinner) view.findViewById(R.id.sp_tiling_scheme);
		imgExtSpinner = (Spinner) view.findViewById(R.id.sp_img_ext);

		cacheCheckBox = (CheckBox) view.findViewById(R.id.cb_cache);
		cacheCheckBox.setChecked(true);
		cacheCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only warns when caching is switched on for a suggested layer that does not allow
				// caching; request code 23 leads back to onPositiveClick.
				if (selectedLayer != null && !selectedLayer.cachingAllowed && isChecked) {
					AlertOptionsDialog dlg = new AlertOptionsDialog();
					Bundle args = new Bundle();
					args.putString("msg", getString(R.string.dlg_layer_not_cacheable));
					args.putString("bt.pos.txt", getString(R.string.continue_anyway));
					dlg.setArguments(args);
					dlg.setTargetFragment(NSAddTiledOnlineLayerFragment.this, 23);
					FragmentDialogs.showDialog(NSAddTiledOnlineLayerFragment.this, dlg);
				}
				// The cache directory name can be edited only while caching is on.
				localCacheEdit.setEnabled(isChecked);
			}
		});

		testButton = (FloatingActionButton) view.findViewById(R.id.bt_test);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (testButton.isSelected()) {
					((NSAddTiledOnlineLayerFragmentActivity) getActivity()).resetPreview();
				} else {
					testLayer();
				}
			}
		});

		bboxView = (TextView) view.findViewById(R.id.tv_bbox);
		bboxButton = (Button) view.findViewById(R.id.bt_bbox_set);
		bboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BBoxPickerDialogFragment dlg = new BBoxPickerDialogFragment();
				dlg.setTargetFragment(NSAddTiledOnlineLayerFragment.this, 0);
				FragmentDialogs.showDialog(getActivity(), dlg);
			}
		});
		mapViewContainer = view.findViewById(R.id.ll_mapview);

		return view;
	}

	/**
	 * Removes spaces and underscores. This is used to create a normalized
	 * directory name.
	 */
	private String normalizeName(String name) {
		return name.replace(" ", "").replace("_", "");
	}

	private static class TileFetchResult {
		final String url;
		String message;
		Exception error;
		int statusCode;
		boolean isImage;

		TileFetchResult(String url, Exception error) {
			this.url = url;
			this.error = error;
		}

		TileFetchResult(String url, String message, int statusCode, boolean isImage) {
			this.url = url;
			this.message = message;
			this.statusCode = statusCode;
			this.isImage = isImage;
		}
	}

	/**
	 * Test the input data to see if a tile can be downloaded.
	 */
	private void testLayer() {
		if (validateNotEmpty(baseUrlEdit)) {
			return;
		}
		final String baseUrl = baseUrlEdit.getText().toString().trim();
		if (validateNotEmpty(layerNameEdit)) {
			return;
		}
		final String name = layerNameEdit.getText().toString().trim();
		final String localCacheName = localCacheEdit.getText().toString().trim();

		// -1 is the failure marker of parseIntInRange; the field already shows the error by then.
		final int minZoom = parseIntInRange(minZoomEdit, 0, 15);
		if (minZoom == -1) {
			return;
		}

		// The lower bound for the maximum zoom is the minimum zoom just parsed.
		final int maxZoom = parseIntInRange(maxZoomEdit, minZoom, 21);
		if (maxZoom == -1) {
			return;
		}

		String tmpSuffix = urlSuffixEdit.getText().toString().trim();
		// An empty suffix is passed on as null.
		final String urlSuffix = tmpSuffix.length() == 0 ? null : tmpSuffix;

		// Built before the cache directory check because the directory name comes from
		// cacheInfo.getPathPrefix().
		cacheInfo = createCacheInfo(getTilingSchemeIndex(), baseUrl,
				urlSuffix, name, localCacheName, cacheCheckBox.isChecked(), getImageExtension(),
				minZoom, maxZoom);

		if (cacheCheckBox.isChecked()) {
			if (validateNotEmpty(localCacheEdit)) {
				return;
			}

			File rootDir = AppHelper.getCacheRootDir(getActivity());
			File cacheDir = new File(rootDir, cacheInfo.getPathPrefix());
			// The test is refused when a cache directory of that name already exists under the
			// cache root.
			if (cacheDir.exists()) {
				String msg = StringFormatter.getFormattedString(getActivity(),
						R.string.O_already_existing, new Object[]{cacheDir.getAbsolutePath()});
				localCacheEdit.setError(msg);
				return;
			} else {
				localCacheEdit.setError(null);
			}
		} else {
			Long.toString(System.currentTimeMillis());
		}

		if (minZoom > maxZoom) {
			minZoomEdit.setError(getString(R.string.err_out_of_range));
			maxZoomEdit.setError(getString(R.string.err_out_of_range));
			return;
		} else {
			minZoomEdit.setError(null);
			maxZoomEdit.setError(null);
		}

		try {
			(new ProgressTask<Void, Void, TileFetchResult>(getActivity()) {

				@Override
				protected TileFetchResult doInBackground(Void... params) {
					// Runs off the UI thread. Any exception becomes an error result, and the
					// connection is always disconnected in the finally block.
					HttpURLConnection conn = null;
					TileFetchResult result = null;
					String url = null;
					try {
						url = buildTileUrl(cacheInfo, minZoom, maxZoom);
						conn = (HttpURLConnection) new URL(url).openConnection();
						String hdr = conn.getResponseMessage();
						boolean isImg = false;
						// decodeStream returns null when the body is not a decodable image; the
						// bitmap is recycled at once because only whether decoding succeeded is
						// needed.
						Bitmap b = BitmapFactory.decodeStream(conn.getInputStream());
						if (b != null) {
							isImg = true;
							b.recycle();
						}
						result = new TileFetchResult(url, hdr, conn.getResponseCode(), isImg);
					} catch (Exception e) {
						result = new TileFetchResult(url, e);
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(TileFetchResult result) {
					super.onPostExecute(result);
					// Set before the result is examined and cleared only when a preview is shown,
					// so afterwards it is true exactly when the last test ran but produced no
					// preview; onPrepareOptionsMenu uses it to show "save anyway".
					testWithoutPreview = true;

					if (result.error == null) {
						try {
							// -1 is what HttpURLConnection reports when the reply is not valid
							// HTTP. Status 403 is not treated as an error here and falls through
							// to the image check.
							if (result.statusCode == -1 || (result.statusCode >= 400 && result.statusCode != 403)) {
								AlertOptionsDialog dlg = new AlertOptionsDialog();
								Bundle args = new Bundle();
								args.putString("title", getString(R.string.error_occurred));
								StringBuilder message = new StringBuilder("Status code: ");
								message.append(Integer.toString(result.statusCode));
								if (result.message != null) {
									message.append("\n").append(result.message);
								}
								args.putString("msg", message.toString());
								// The "open in browser" button is offered only for URLs starting
								// with "http"; otherwise the positive button is hidden. Action 25
								// is handled in onPositiveClick, which reads "url" from the return
								// data.
								if (isHttpUrl(result.url)) {
									args.putString("bt.pos.txt", getString(R.string.open_in_browser));
									args.putInt("action", 25);
									Intent data = new Intent();
									data.putExtra("url", result.url);
									args.putParcelable("returnData", data);
									dlg.setTargetFragment(NSAddTiledOnlineLayerFragment.this, 25);
								} else {
									args.putBoolean("bt.pos.visible", false);
								}
								dlg.setArguments(args);
								FragmentDialogs.showDialog(getActivity(), dlg);
							} else if (!result.isImage) {
								AlertOptionsDialog dlg = new AlertOptionsDialog();
								Bundle args = new Bundle();
								StringBuilder sbMsg = new StringBuilder(getString(R.string.not_a_bitmap))
										.append("\n").append(result.url);
								args.putString("title", getString(R.string.not_a_bitmap));
								args.putString("msg", result.url);
								args.putString("bt.pos.txt", getString(R.string.open_in_browser));
								args.putInt("action", 25);
								Intent data = new Intent();
								data.putExtra("url", result.url);
								args.putParcelable("returnData", data);
								dlg.setArguments(args);
								dlg.setTargetFragment(NSAddTiledOnlineLayerFragment.this, 25);
								FragmentDialogs.showDialog(getActivity(), dlg);
							} else {
								// The preview fragment is created and added only once and then
								// reused for later tests.
								if (previewFragment == null) {
									previewFragment = new TileMapPreviewFragment();
									Bundle args = new Bundle();
									args.putBoolean("move", true);
									args.putString("label", getString(R.string.preview));
									previewFragment.setArguments(args);
									getFragmentManager().beginTransaction()
											.add(mapViewContainer.getId(), previewFragment).commit();
								}

								// At least 1, even when the cache info reports no zoom levels.
								int zoomLevel = Math.max(1, cacheInfo.getMinZoomLevel());
								mapViewContainer.setVisibility(View.VISIBLE);
								previewFragment.applyParams(getActivity(), new TileMapPreviewFragment.PreviewParams(cacheInfo, 0.0, 0.0, zoomLevel, false, true, true));
								((NSAddTiledOnlineLayerFragmentActivity) getActivity()).showPreviewControls();
								// Posted so the scroll happens after the now visible map container
								// has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.fullScroll(View.FOCUS_DOWN);
									}
								});
								testWithoutPreview = false;
							}
						} catch (Exception e) {
							AppLog.logException(e);
						}
					} else {
						AlertOptionsDialog dlg = new AlertOptionsDialog();
						Bundle args = new Bundle();
						args.putString("title", getString(R.string.error_occurred));
						StringBuilder message = new StringBuilder();
						if (result.error.getLocalizedMessage() != null) {
							message.append(result.error.getLocalizedMessage()).append("\n");
						}
						message.append(result.url);
						args.putString("msg", message.toString());
						if (isHttpUrl(result.url)) {
							args.putString("bt.pos.txt", getString(R.string.open_in_browser));
							args.putInt("action", 25);
							Intent data = new Intent();
							data.putExtra("url", result.url);
							args.putParcelable("returnData", data);
							dlg.setTargetFragment(NSAddTiledOnlineLayerFragment.this, 25);
						} else {
							args.putBoolean("bt.pos.visible", false);
						}
						dlg.setArguments(args);
						FragmentDialogs.showDialog(getActivity(), dlg);
					}
					// The selected state marks a preview as showing; the next click on the test
					// button then resets the preview instead of testing again.
					testButton.setSelected(!testWithoutPreview);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Replaces the field text with the base URL held by cacheInfo before the
					// request starts.
					baseUrlEdit.setText(cacheInfo.getBaseUrl());
				}
			}).execute((Void) null);
		} catch (NumberFormatException nfe) {
			maxZoomEdit.setError(nfe.getLocalizedMessage());
		}
	}

	/**
	 * Build an URL out of the given parameters that can be used to display a preview of the layer to be created/edited.
	 *
	 * @param info     the url and parameters for the layer.
	 * @param minZoom  the minimum zoom level.
	 * @param maxZoom  the maximum zoom level.
	 * @return the URL of a tile.
	 */
	private String buildTileUrl(TileCacheInfo info, int minZoom, int maxZoom) {
		String url;
		// Without a bounding box the tile nearest the middle of the grid at minZoom is requested;
		// e.g. if size is 8, x and y are both floor(7 / 2) = 3.
		if (bbox == null) {
			final double size = ZoomUtil.zoomScale(minZoom);
			final int x = (int) Math.floor((size - 1) / 2d);
			final int y = (int) Math.floor((size - 1) / 2d);
			url = info.getTileUrl(x, y, minZoom);
		} else {
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// The smaller screen side is used as a square viewport with 256 pixel tiles, and the
			// zoom found for the box is raised to at least minZoom.
			int size = Math.min(dm.heightPixels, dm.widthPixels);
			int zoom = GeoUtils.findZoomLevel(bbox, size, size, 1f, maxZoom, 256);
			zoom = Math.max(zoom, minZoom);
			AGeoPoint center = new AGeoPoint();
			bbox.getCenter(center);
			final int x = (int) tileMath.lonToTileX(center.getLongitude(), zoom, 256);
			final int y = (int) tileMath.latToTileYClamped(center.getLatitude(), zoom, 256);

			url = info.getTileUrl(x, y, zoom);
			AppLog.logInfo(url);
		}
		return url;
	}

	/**
	 * Parse the input of an EditText for an integer value in the given range.
	 *
	 * @param editText the EditText.
	 * @param min      the lower bound of the range.
	 * @param max      the upper bound of the range.
	 * @return the integer parsed. '-1' is returned if the test fails.
	 */
	private int parseIntInRange(EditText editText, int min, int max) {
		// Returns -1 when the field is empty, not a number, above max, or when max is below min.
		int value = -1;
		if (!validateNotEmpty(editText)) {
			try {
				int parsed = Integer.parseInt(editText.getText().toString().trim());
				if (max < min || parsed > max) {
					editText.setError(getString(R.string.err_out_of_range));
				} else {
					editText.setError(null);
					value = parsed;
				}
			} catch (NumberFormatException e) {
				editText.setError(e.getLocalizedMessage());
			}

		}
		return value;
	}

	/**
	 * Validate that an EditText has content on it
	 *
	 * @param editText the EditText to test.
	 * @return true if the test failed. false if the test succeeded.
	 */
	private boolean validateNotEmpty(EditText editText) {
		boolean err = false;
		// Whitespace-only input counts as empty. Note the inverted result: true means the check
		// failed.
		if (editText.getText().toString().trim().length() == 0) {
			editText.setError(getString(R.string.err_field_must_not_be_empty));
			err = true;
		} else {
			editText.setError(null);
		}
		return err;
	}

	/**
	 * Helper:<br>
	 * Get the scheme name by the selected index.
	 *
	 * @param index the selected index.
	 * @return the name of the tiling scheme or null if none was selected.
	 */
	private String tilingSchemeName(int index) {
		String name = null;
		switch (index) {
			case 0:
				name = "osm";
				break;
			case 1:
				name = "google";
				break;
			case 2:
				name = "bing";
				break;
			case 3:
				name = "zyx";
				break;
		}
		return name;
	}

	/**
	 * Create a {@link CustomTileCacheInfo} object from the data provided by the user.
	 *
	 * @param selectedTiling the index of the tiling scheme selected.
	 * @param baseUrl        the base url.
	 * @param urlSuffix      an optional URL suffix.
	 * @param layerName      the name of the layer.
	 * @param localCacheDir  the name of the local cache directory.
	 * @param isCached       is the data retrieved cached?
	 * @param imgExt         the extension of the images, may be null.
	 * @param minZoom        the minimum zoom level.
	 * @param maxZoom        the maximum zoom level.
	 * @return the {@link CustomTileCacheInfo} object created.
	 */
	private CustomTileCacheInfo createCacheInfo(int selectedTiling, String baseUrl, String urlSuffix,
												String layerName, String localCacheDir, boolean isCached,
												String imgExt, int minZoom, int maxZoom) {
		// Bing tiling needs a minimum zoom of at least 1; the corrected value is also written back
		// so the form matches cacheInfo.
		if (selectedTiling == 2 && minZoom < 1) { // minZoom of '1' is mandatory for Bing
			minZoom = 1;
			minZoomEdit.setText(Integer.toString(1));
		}
		String tilingSchemeName = tilingSchemeName(selectedTiling);
		CustomTileCacheInfo result = new CustomTileCacheInfo();
		CustomTileCacheInfo.CacheInfoParams params = new CustomTileCacheInfo.CacheInfoParams(
				tilingSchemeName, baseUrl, urlSuffix, layerName, localCacheDir,
				imgExt, bbox, minZoom, maxZoom, 256, isCached, false
		);
		result.initialize(getContext(), params, null);
		return result;
	}

	/**
	 * Preset the form values for the selected online tile layer.
	 *
	 * @param actionCode the action code of the dialog.
	 * @param which      the index of the selected item.
	 * @param extras     Extras received from the dialog that was shown.
	 */
	@Override
	public void onItemSelected(int actionCode, int which, Intent extras) {
		switch (actionCode) {
			case 2:
				// "which" indexes layerList, whose order is the order of the names shown by
				// showLayerPicker.
				selectedLayer = layerList.get(which);

				baseUrlEdit.setError(null);
				layerNameEdit.setError(null);
				minZoomEdit.setError(null);
				maxZoomEdit.setError(null);

				baseUrlEdit.setText(selectedLayer.baseUrl);
				urlSuffixEdit.setText(selectedLayer.urlSuffix);
				layerNameEdit.setText(selectedLayer.name);
				minZoomEdit.setText(Integer.toString(selectedLayer.minZoom));
				maxZoomEdit.setText(Integer.toString(selectedLayer.maxZoom));
				selectTilingScheme(selectedLayer.tilingScheme);
				selectImageFormat(selectedLayer.imgExt);
				// Caching is switched on only for suggestions that allow it, and the cache name
				// field follows the layer's cachingAllowed flag.
				cacheCheckBox.setChecked(selectedLayer.cachingAllowed);
				localCacheEdit.setEnabled(selectedLayer.cachingAllowed);
				testButton.setEnabled(true);

				mapViewContainer.setVisibility(View.GONE);
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

				// With terms of use, action 24 opens the link in the browser; the "accept" button
				// does nothing further.
				if (selectedLayer.termsOfUseHref != null) {
					HtmlDialog dlg = new HtmlDialog();
					Bundle b = new Bundle();
					b.putString("title", selectedLayer.name);
					b.putString("bt.pos.txt", getString(R.string.open_in_browser));
					b.putString("bt.neg.txt", getString(R.string.i_accept));
					b.putString("msg_href", selectedLayer.termsOfUseHref);
					dlg.setTargetFragment(this, 24);
					dlg.setArguments(b);
					FragmentDialogs.showDialog(this, dlg);
				}
				break;
		}
	}

	@Override
	public void onPositiveClick(int actionCode, Intent returnData) {
		switch (actionCode) {
			case 24:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(selectedLayer.termsOfUseHref));
				startActivity(intent);
				break;
			case 23:
				cacheCheckBox.setChecked(true);
				break;
			case 25:
				try {
					String url = returnData.getStringExtra("url");
					Intent intent1 = new Intent(Intent.ACTION_VIEW);
					intent1.setData(Uri.parse(url));
					startActivity(intent1);
				} catch (Exception e) {
					Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public void onNegativeClick(int actionCode, Intent returnData) {
	}

	@Override
	public void onNeutralClick(int actionCode) {

	}

	@Override
	public void onDismissed(int actionCode) {

	}

	/**
	 * Show the list of suggestions, loading it from the server first if needed.
	 */
	private void loadSuggestions() {
		// The list is fetched only once and kept in layerList; after a failed fetch it stays null,
		// so the next call fetches again.
		if (layerList == null) {
			fetchLayerList();
		} else {
			showLayerPicker(layerList);
		}
	}

	/**
	 * Show the layer picker with the given list of layers.
	 *
	 * @param layers the list of layers.
	 */
	private void showLayerPicker(ArrayList<OnlineLayerInfo> layers) {
		ListSelectDialog dlg = new ListSelectDialog();
		Bundle b = new Bundle();
		b.putInt("action", 2);

		layerList = layers;
		final int length = layerList.size();
		String[] arr = new String[length];
		for (int i = 0; i < length; i++) {
			arr[i] = layerList.get(i).name;
		}
		b.putStringArray("slct.arr", arr);
		dlg.setArguments(b);
		dlg.setTargetFragment(this, 2);
		FragmentDialogs.showDialog(this, dlg);
	}

	/**
	 * Fetch a list of layers from a server.
	 */
	private void fetchLayerList() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active connection no request is made and only a message is shown.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			final ProgressDialog dlg = new ProgressDialog(getActivity());
			dlg.setMessage(getString(R.string.op_in_progress));
			dlg.setCancelable(true);
			dlg.setIndeterminate(true);
			dlg.show();
			JsonRequestHelper.downloadAsync(getActivity(), JsonRequestHelper.getLayerSuggestionsUrl(), new JsonRequestHelper.JsonCallback() {

				@Override
				public void onResult(JSONObject data) {
					dlg.dismiss();
					final ArrayList<OnlineLayerInfo> tmpList = new ArrayList<>();
					try {
						// A missing required key (name, baseUrl, cachingAllowed, imgExt,
						// urlScheme) throws JSONException and discards the whole list.
						JSONArray res = (JSONArray) data.get("result");
						for (int i = 0, len = res.length(); i < len; i++) {
							OnlineLayerInfo info = new OnlineLayerInfo();
							JSONObject json = (JSONObject) res.get(i);
							info.name = json.getString("name");
							info.baseUrl = json.getString("baseUrl");
							// Optional keys: urlSuffix defaults to "", minz to 0, and the maximum
							// zoom is read from "maxz" or "maxZoomLevel".
							info.urlSuffix = json.has("urlSuffix") ? json.getString("urlSuffix") : "";
							info.cachingAllowed = json.getBoolean("cachingAllowed");
							info.minZoom = json.has("minz") ? json.getInt("minz") : 0;
							info.maxZoom = JsonHelper.getOptInt(json, new String[]{"maxz", "maxZoomLevel"});
							info.imgExt = json.getString("imgExt");
							info.termsOfUseHref = json.has("termsOfUseHref") ? json.getString("termsOfUseHref") : null;
							info.setTilingScheme(json.getString("urlScheme"));

							tmpList.add(info);
						}

						showLayerPicker(tmpList);

					} catch (JSONException e) {
						AppLog.logException(e);
						Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
				}

			}, new JsonRequestHelper.ErrorListener() {
				@Override
				public void onError(ErrorType errorType, String msg) {
					dlg.dismiss();
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Toast.makeText(getActivity(), R.string.no_network_connection, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Helper:<br>
	 * Set the index for the tiling scheme.
	 *
	 * @param index the index of the tiling scheme.
	 */
	private void selectTilingScheme(int index) {
		switch (index) {
			case 0:
				tilingSpinner.setSelection(0); //OSM
				break;
			case 1:
				tilingSpinner.setSelection(1); //GOOGLE
				break;
			case 2:
				tilingSpinner.setSelection(2); //BING
				break;
		}
	}

	/**
	 * Helper:<br>
	 * Get the index of the selected tiling scheme.
	 *
	 * @return the index. 0 is the default, if nothing is selected.
	 */
	private int getTilingSchemeIndex() {
		// Spinner positions other than 1 to 3 map to 0 (osm).
		int index = 0;
		switch (tilingSpinner.getSelectedItemPosition()) {
			case 1:
				index = 1;
				break;
			case 2:
				index = 2;
				break;
			case 3:
				index = 3;
				break;
		}
		return index;
	}

	/**
	 * @param imgExt the image extension 'imgExt' to select.
	 */
	private void selectImageFormat(String imgExt) {
		// Null or empty selects position 0 (no fixed extension); any extension other than ".jpg"
		// selects ".png".
		if (imgExt == null || imgExt.length() == 0) {
			imgExtSpinner.setSelection(0);
		} else if (".jpg".equals(imgExt)) {
			imgExtSpinner.setSelection(1);
		} else {
			imgExtSpinner.setSelection(2);
		}
	}

	/**
	 * @return the selected image extension (e.g. ".png"), or null if none is set.
	 */
	private String getImageExtension() {
		String result = null;
		switch (imgExtSpinner.getSelectedItemPosition()) {
			case 0:
				// no fixed extension
				break;
			case 1:
				result = ".jpg";
				break;
			case 2:
				result = ".png";
				break;
		}
		return result;
	}

	/**
	 * Check if the given url is a http url.
	 *
	 * @param url the url to test.
	 * @return true, if the url starts with "http"; false else.
	 */
	private boolean isHttpUrl(String url) {
		// Case-insensitive prefix test, so "https" URLs match too.
		return url.toLowerCase().startsWith("http");
	}

}
