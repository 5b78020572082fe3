/*
 * Shows a dialog for caching map tiles along a track or route, and starts the download when the
 * user presses Start. The track-or-route type and id come from the fragment arguments. The current
 * layer, zoom and scale come from the default preferences. A background task loads the points and
 * builds a TrackTileIterator, then counts tiles and shows the tile count and estimated storage.
 * The seek bar and Start stay disabled while a count runs. Start hands a
 * CacheMapTrackOrRouteLongRunningTask to the LongRunningTaskRunner, which is created in onResume
 * and released in onPause.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.miberen.mapapp.LayerManager.LayerRow;
import com.miberen.mapapp.lrt.LongRunningTaskRunner;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class CacheMapDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

	private Button positiveButton;
	private SeekBar seekBar;
	private TextView zoomStopLabel;
	private TextView infoLabel;
	private Spinner layerSpinner;
	private int minZoom;
	private int maxZoom;
	private float mapScale;
	private long tileCount;
	private TileCacheInfo tileCacheInfo;
	private LongRunningTaskRunner taskRunner;

	private int type;
	private long trackOrRouteId;

	private int blockSize;

	private TrackTileIterator tileCalculator;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// A missing "type" argument yields -1, which is passed unchanged to the point loader
			// and the download task.
			type = args.getInt("type", -1);
			trackOrRouteId = args.getLong("trackOrRouteId");
		}

		File cacheDirRoot = AppHelper.getCacheRootDir(getActivity());

		StatFs stat = new StatFs(cacheDirRoot.getAbsolutePath());
		// Kept so updateTileInfo can round each tile's storage up to whole file-system blocks.
		blockSize = stat.getBlockSize();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		long layerId = prefs.getLong("map.layer.id", -1);
		int mapZoom = prefs.getInt("map.zoom", -1);
		mapScale = prefs.getFloat("map.scale", 1f);

		LayerManager lm = LayerManager.getInstance(getActivity());

		LayerRow layerRow = lm.findLayerRow(layerId);
		this.tileCacheInfo = lm.getInfo(getActivity(), layerId);
		minZoom = tileCacheInfo.getMinZoomLevel();
		// Caps the range at one below the layer's maximum and at the map's current zoom. For
		// example, a layer maxZoom of 18 with map zoom 14 gives 14, and map zoom 20 gives 17.
		maxZoom = Math.min(layerRow.maxZoom - 1, mapZoom);

		// visible base layers that allow bulk download
		String where = "overlay" + "=?" + " AND " + "hidden" + "!=?" + " AND " + "bulkdownload" + "=?";
		// Values bind to the placeholders in order: overlay = 0, hidden != 1, bulkdownload = 1.
		String[] whereArgs = new String[] { "0", "1", "1" };

		ArrayList<LayerRow> layers = lm.queryLayers(where, whereArgs);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.cache_map);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dlg_cache_on_path, null);
		TextView zoomLabel = (TextView) v.findViewById(R.id.tv_label_zoomlevel);
		seekBar = (SeekBar) v.findViewById(R.id.seekbar_stop_zoom);
		seekBar.setOnSeekBarChangeListener(this);

		zoomStopLabel = (TextView) v.findViewById(R.id.tv_zoom_stop);
		infoLabel = (TextView) v.findViewById(R.id.tv_info);

		layerSpinner = (Spinner) v.findViewById(R.id.spinner);
		ArrayAdapter<LayerRow> adapter = new ArrayAdapter<LayerManager.LayerRow>(getActivity(), android.R.layout.simple_spinner_item, layers);
		layerSpinner.setAdapter(adapter);
		// The spinner's rows are other LayerRow objects than the map's: find the map's layer by its id.
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i).rowId == layerRow.rowId) {
				layerSpinner.setSelection(i);
			}
		}

		// Uses the same layerRow.maxZoom - 1 ceiling as maxZoom, so the initial progress always
		// fits within the bar.
		seekBar.setMax(layerRow.maxZoom - 1);
		seekBar.setProgress(maxZoom);
		// Stays disabled until updateTileInfo's onPostExecute enables it after the first count.
		seekBar.setEnabled(false);
		zoomStopLabel.setText(new StringBuilder(Integer.toString(minZoom)).append(" - ").append(Integer.toString(maxZoom)).toString());

		if (AppHelper.isLegacyAndroid()) {
			int cWhite = getResources().getColor(android.R.color.white);
			zoomLabel.setTextColor(cWhite);
			zoomStopLabel.setTextColor(cWhite);
			infoLabel.setTextColor(cWhite);
		}

		builder.setView(v);

		builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen layer can differ from the map's layer, but the zoom range and scale
				// passed on are still the values computed from the map's layer above.
				LayerRow layerRow = (LayerRow) layerSpinner.getSelectedItem();
				long layerId = layerRow.rowId;

				CacheMapTrackOrRouteLongRunningTask download = new CacheMapTrackOrRouteLongRunningTask(getActivity(), type, layerId, minZoom, maxZoom, mapScale,
						trackOrRouteId);
				// taskRunner is created in onResume, so it exists while the dialog is resumed and
				// its button can be clicked.
				taskRunner.executeWithProgress(getActivity(), getFragmentManager(), download, false);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		// Loads the points and counts tiles off the main thread. tileCalculator only exists after
		// this finishes, which is why updateTileInfo is first called from onPostExecute; seek bar
		// events cannot call it earlier because the bar is disabled until then.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				ArrayList track = CacheMapTrackOrRouteLongRunningTask.loadPoints(getActivity(), type, trackOrRouteId);

				tileCalculator = new TrackTileIterator(track, 0, tileCacheInfo.getTileSize(), mapScale);
				tileCount = tileCalculator.countTiles(minZoom, maxZoom);

				return null;
			};

			@Override
			protected void onPostExecute(Void result) {
				updateTileInfo(minZoom, maxZoom);
			};

		}.execute();

		return builder.create();
	}

	/**
	 * Calculate the number of tiles and the tile storage space needed and update the info display.
	 */
	private void updateTileInfo(final int minZoom, final int maxZoom) {
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				// The count starts at the layer's own minimum zoom from tileCacheInfo and runs to
				// the given maxZoom.
				long tileCount = tileCalculator.countTiles(tileCacheInfo.getMinZoomLevel(), maxZoom);

				StringBuilder sb = new StringBuilder(Long.toString(tileCount));
				// Each tile is assumed to take getMaxSize() rounded up to whole blocks. For
				// example, a max size of 20000 with a block size of 4096 gives (4 + 1) * 4096 =
				// 20480 bytes per tile, so 100 tiles show about 2048000 bytes.
				sb.append(" tiles (~").append(FileUtils.formatSize(tileCount * (tileCacheInfo.getMaxSize() / blockSize + 1) * blockSize)).append(")");

				return sb.toString();
			};

			protected void onPostExecute(String result) {
				infoLabel.setText(result);

				seekBar.setEnabled(true);
				// positiveButton is only set in onStart, so it can still be null when a count
				// finishes first.
				if (positiveButton != null) {
					positiveButton.setEnabled(true);
				}
			};

			// Runs on the main thread before the count starts, so the user cannot start another
			// count or a download while one is pending.
			protected void onPreExecute() {
				infoLabel.setText(R.string.op_in_progress);
				seekBar.setEnabled(false);
				if (positiveButton != null) {
					positiveButton.setEnabled(false);
				}
			}
		}.execute();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (taskRunner != null) {
			// The runner is released on every pause and recreated in onResume, so each resumed
			// period gets its own runner.
			taskRunner.release();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onResume() {
		super.onResume();

		taskRunner = new LongRunningTaskRunner(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();

		// getDialog is null when the fragment is not currently backed by a dialog.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// Start stays disabled until the first tile count has finished and while a count runs.
			positiveButton.setEnabled(seekBar.isEnabled());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The tile count is only refreshed when the user lets go of the bar, since
		// onProgressChanged does nothing. For example, with minZoom 5, releasing at 12 sets
		// maxZoom to 13, shows "13" and recounts.
		int progress = seekBar.getProgress();
		if (seekBar == this.seekBar) {
			if (progress > minZoom) {
				maxZoom = progress + 1;
				zoomStopLabel.setText(Integer.toString(maxZoom));
				updateTileInfo(minZoom, maxZoom);
			} else {
				// At or below minZoom, the bar is moved back to maxZoom + 1 and maxZoom is left
				// unchanged.
				seekBar.setProgress(maxZoom + 1);
			}
		}
	}
}
