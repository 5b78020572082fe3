/*
 * Shows a dialog for caching the map tiles of a bounding box from the map's current zoom level up
 * to a zoom level picked on a seek bar, with a tile-count and size estimate. A TileDownloader does
 * the download in the foreground. A Handler polls its counters every 500 ms to update the progress
 * views, and stops it when free space runs low. Network loss or a worse connection also stops it.
 * A finished or cancelled run is stored in BulkDownloadDatabase, labelled with a Nominatim
 * reverse-geocoded place name or the bbox centre. When the task runner reports idle, a running
 * download can instead be handed to a background long-running task. onCreate must read the
 * arguments before onCreateView calls setupDownload. The runner and network monitor exist only
 * between onResume and onPause.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.lrt.LongRunningTaskRunner;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.search.NominatimUtils;
import com.miberen.mapapp.ui.ButtonHelper;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.ScreenUtil;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bulk-download UI.
 *
 */
public class BulkDownloadFragment extends DialogFragment implements
		ConnectivityReceiver.NetworkChangeListener,
		LongRunningTaskRunner.ServiceReadyListener {

	/**
	 * Picks what the action button does. DOWNLOAD starts the foreground download, and RUN_IN_BG
	 * hands it to a background task. The handler sets it back to DOWNLOAD once the downloader
	 * stops.
	 */
	private static enum DownloadState {
		DOWNLOAD, RUN_IN_BG
	}

	/**
	 * The switcher shows child 1 while the downloader runs and child 0 otherwise. The
	 * bottomSwitcher shows child 1 while the place-name lookup is pending.
	 */
	private ViewSwitcher switcher, bottomSwitcher;
	private TextView descText, minText, maxText, percentText, detailsText,
			tileCountText, details2Text, details3Text;
	private SeekBar seekBar;
	private Button cancelButton, actionButton;
	private ProgressBar progressBar;

	private TileCacheInfo tileCacheInfo;
	private BBox bbox;
	/**
	 * The seek bar's progress is an offset from zoomStart, so targetZoom = zoomStart + progress.
	 */
	private int zoomStart, targetZoom;

	/**
	 * Set when a download starts. It is the denominator for the percent figure and the bar for
	 * judging a run complete.
	 */
	private int tileTotal;

	private LongRunningTaskRunner longRunningTasks;

	private boolean bgSupported;
	private boolean canRunInBg;
	/**
	 * -1 until insertDownloadRecord stores the id of the first record of this run.
	 */
	private long recordId = -1L;

	private DownloadState downloadState = DownloadState.DOWNLOAD;

	private ConnectivityReceiver networkMonitor;

	private Handler uiHandler;

	private RequestQueue requestQueue;

	private TileDownloader downloadTask;

	private int blockSize;
	/**
	 * Measured once in setupDownload and never refreshed, so the free space shown later is this
	 * figure minus the bytes downloaded.
	 */
	private long availableBytes;
	private File cacheRoot;
	private float baseScale;

	/**
	 * Default constructor.
	 */
	public BulkDownloadFragment() {
		super();
		// The dialog closes only through the buttons, never by back press or an outside touch.
		setCancelable(false);
	}

	/**
	 * Called from UI. Stops the foreground download and hands it over to a
	 * background task.
	 */
	protected void runInBackground() {
		// The foreground downloader is stopped before the background task starts. The task gets
		// the same bbox, zoom range, scale and recordId, so it carries on the same recorded result.
		downloadTask.stop();

		// Must be called after the download has been started, because downloadTask is used here.
		CacheMapBBoxLongRunningTask task = new CacheMapBBoxLongRunningTask(getActivity(),
				tileCacheInfo, bbox, zoomStart, targetZoom, baseScale, recordId);
		longRunningTasks.executeTask(getActivity(), getFragmentManager(), task);
	}

	/**
	 * The % pattern multiplies by 100, so 0.25 is shown as "25 %".
	 */
	private DecimalFormat percentFormat = new DecimalFormat("0 %");

	private void requestPlaceName(double lat, double lon) {
		// Shows the bottom switcher's waiting child until one of the two listeners below inserts
		// the record and switches back.
		bottomSwitcher.setDisplayedChild(1);
		NominatimUtils nominatimUtils = new NominatimUtils();
		String url = nominatimUtils.getReverseUrl(lat, lon);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				String name = null;
				try {
					JSONObject jAddress = response.getJSONObject("address");
					// If the JSON has no "address" object, name stays null and insertDownloadRecord
					// falls back to a coordinate label.
					name = NominatimUtils.joinDistinctValues(jAddress, "county", "state", "country", "continent");
				} catch (JSONException e) {
					AppLog.logException(e);
				}

				insertDownloadRecord(name);
				bottomSwitcher.setDisplayedChild(0);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						insertDownloadRecord(null);
						bottomSwitcher.setDisplayedChild(0);
					}
				});
			}
		});
		// Sets a 1000 ms timeout with at most one retry, so a slow lookup soon falls back to the
		// coordinate label.
		request.setRetryPolicy((new DefaultRetryPolicy(1000, 1, 1)));
		getRequestQueue().add(request);
	}

	/**
	 * The size is an upper bound: max tile size times tile count. For example, 1200 tiles at a 20
	 * KB maximum shows about 24,000 KB.
	 */
	private void updateEstimate(int zoomTarget) {
		long tileCnt = downloadTask.countTiles(zoomStart, zoomTarget);
		long totalSize = tileCacheInfo.getMaxSize() * tileCnt;
		String size = FileUtils.formatSize(totalSize).trim();
		tileCountText.setText(StringFormatter.getHtmlString(getActivity(), R.string.blk_tilecount_estsize_0_0, new Object[]{tileCnt, size}));
		descText.setText(StringFormatter.getHtmlString(getActivity(), R.string.blk_desc_0_0, new Object[]{zoomStart, zoomTarget}));
		ButtonHelper.setEnabledStyled(actionButton, true);
	}

	/**
	 * Free space is measured on the app cache root, but tiles are written under the map view's
	 * file root. zoomStart is taken from the map's current zoom level, which overrides any
	 * zoomStart argument. At zoom 12 with a maximum of 17, the seek bar gets max 5 and starts at
	 * progress 1, which is zoom 13.
	 */
	private void setupDownload(BBox bbox) {

		MapView mapView = ((TileMapActivity) getActivity()).getMapView();
		cacheRoot = mapView.getFileRoot();
		File fileRoot = AppHelper.getCacheRootDir(getActivity());
		StatFs stat = new StatFs(fileRoot.getAbsolutePath());
		blockSize = stat.getBlockSize();
		// The cast to long comes before the multiply. A 4096-byte block times a million blocks
		// would overflow an int.
		availableBytes = stat.getAvailableBlocks() * (long) blockSize;

		downloadTask = new TileDownloader(getContext(), tileCacheInfo, bbox, cacheRoot);

		zoomStart = mapView.getZoomLevel();
		minText.setText(Integer.toString(zoomStart));
		maxText.setText(Integer.toString(tileCacheInfo.getMaxZoomLevel()));

		int zoomDelta = tileCacheInfo.getMaxZoomLevel() - zoomStart;
		seekBar.setMax(zoomDelta);

		percentText.setText("0%");
		details2Text.setText("");
		details3Text.setText("");
		tileCountText.setText("");

		resetProgressViews();

		// init seekbar with initial value
		int targetZoom = Math.min(mapView.getZoomLevel() + 1, tileCacheInfo.getMaxZoomLevel());

		updateEstimate(targetZoom);

		seekBar.setProgress(targetZoom - zoomStart);
	}

	/**
	 * Records the download result.
	 *
	 * @param locName
	 *            Optional location-text.
	 */
	private void insertDownloadRecord(String locName) {
		// Both callers pass null when no place name is available, so the formatted bbox centre
		// becomes the label.
		String label = locName;

		if (label == null) {
			Context ctx = getActivity();
			CoordFormatter cf = CoordFormatterFactory.createFormatter(ctx);
			AGeoPoint c = new AGeoPoint();
			bbox.getCenter(c);
			label = cf.formatLatLon(c.getLatitude(), c.getLongitude());
		}

		// The returned recordId is used later by saveDownloadRecord to update this result instead of
		// adding a new one.
		recordId = BulkDownloadDatabase.getInstance(getActivity()).insertBboxDownload(
				getActivity(),
				label,
				null,
				tileCacheInfo, bbox, zoomStart, targetZoom, baseScale, tileTotal,
				downloadTask.downloadedCount, downloadTask.skippedCount, downloadTask.failedCount, downloadTask.resultInfo);
	}

	private void resetProgressViews() {
		percentText.setText("");
		detailsText.setText("");
		// Clears the progress texts and shows the progress child only while the downloader runs.
		switcher.setDisplayedChild(downloadTask.isRunning() ? 1 : 0);
	}

	static final int STATUS = 1;

	/**
	 * Called on completion, and on cancel after at least 10 tiles have been downloaded.
	 */
	private void saveDownloadRecord() {
		// A recordId of -1 means no result has been recorded yet. The first call adds one, and later
		// calls update it.
		if (recordId == -1) {
			recordNewDownload();
		} else {
			Context ctx = getActivity();
			BulkDownloadDatabase.getInstance(ctx).updateDownload(
					ctx,
					recordId,
					null,
					tileCacheInfo, zoomStart, targetZoom, tileTotal,
					downloadTask.downloadedCount, downloadTask.skippedCount, downloadTask.failedCount, downloadTask.resultInfo);
		}
	}

	/**
	 * Reverse geocoding is tried only when a network is connected. Otherwise the record is
	 * inserted at once with the coordinate label.
	 */
	private void recordNewDownload() {
		AGeoPoint c = new AGeoPoint();
		bbox.getCenter(c);

		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean isConnected = (info != null && info.isConnected());

		if (isConnected) {
			requestPlaceName(c.getLatitude(), c.getLongitude());
		} else {
			insertDownloadRecord(null);
		}
	}

	/**
	 * Each STATUS message reschedules itself every 500 ms while the downloader runs. If
	 * getContext() is null the update is skipped and nothing is rescheduled, so polling ends after
	 * detach.
	 */
	private Handler makeUIHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case STATUS:
					Context ctx = getContext();
					if (ctx != null) {
						// Read before the counters: once the downloader has stopped, they are final.
						boolean running = downloadTask.isRunning();
						long dlBytes = downloadTask.bytesDownloaded;
						String strTargetSize = FileUtils.formatSize(dlBytes);
						String strFreeSize = FileUtils.formatSize(availableBytes - dlBytes);
						details3Text.setText(StringFormatter.getHtmlString(ctx, R.string.blk_prg_msg_size_0_0, new Object[]{strTargetSize, strFreeSize}));
						progressBar.setProgress(downloadTask.processedCount);
						double percent = Math.min(1, (double)downloadTask.processedCount / tileTotal);
						percentText.setText(percentFormat.format(percent));
						detailsText.setText(new StringBuilder(
								Integer.toString(downloadTask.processedCount)).append(" / ")
								.append(Integer.toString(tileTotal))
								.toString());

						details2Text
								.setText(StringFormatter.getHtmlString(ctx, R.string.blk_prg_msg_0_0_0,
										new Object[]{Integer.toString(downloadTask.downloadedCount),
										Integer.toString(downloadTask.skippedCount),
										Integer.toString(downloadTask.failedCount)}));

						// stop when less than 1 MB free space is left
						if (availableBytes - dlBytes < 1048576) {
							downloadTask.stop();
							resetProgressViews();
							AlertOptionsDialog dialog = new AlertOptionsDialog();
							Bundle args = new Bundle();
							args.putString("title", getString(R.string.dlg_wrn_sdcard_space_title));
							args.putString("msg", getString(R.string.dlg_wrn_sdcard_space_msg));
							args.putBoolean("bt.neg.visible", false);
							dialog.setArguments(args);
							FragmentDialogs.showDialog(getActivity(), dialog);
						}

						if (running) {
							msg = uiHandler.obtainMessage(STATUS);
							uiHandler.sendMessageDelayed(msg, 500);
						} else {
							// Drops any STATUS still queued so the stopped state is handled only
							// once per tick.
							removeMessages(STATUS);
							if (canRunInBg) {
								actionButton.setText(R.string.download);
								downloadState = DownloadState.DOWNLOAD;
							}
							resetProgressViews();

							// A run counts as complete only with no failures and downloaded plus
							// skipped reaching tileTotal. For example, tileTotal 100 with 90
							// downloaded, 10 skipped and 0 failed is saved and the button becomes
							// Close. With one failure, the action button stays enabled to allow a
							// new run.
							if (downloadTask.downloadedCount + downloadTask.skippedCount >= tileTotal
									&& downloadTask.failedCount == 0) {
								cancelButton.setText(R.string.close);
								ButtonHelper.setEnabledStyled(actionButton, false);

								saveDownloadRecord();
							} else {
								ButtonHelper.setEnabledStyled(actionButton, true);
							}
						}
					}
				default:
					break;
				}
			}

		};
	}

	private void stopDueToNetworkChange() {
		downloadTask.stop();
		// The downloader is stopped at once, and the view update and toast are queued on the
		// button's UI thread.
		actionButton.post(new Runnable() {
			@Override
			public void run() {
				resetProgressViews();
				Toast.makeText(getActivity(), R.string.stopped_due_to_network_change, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Created on first use and reused for later lookups.
	 */
	protected RequestQueue getRequestQueue() {
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(getActivity());
		return requestQueue;
	}

	@Override
	public void onConnectionWorsened(NetworkInfo info) {
		stopDueToNetworkChange();
	}

	/**
	 * An improved connection does not restart anything; the user has to press the action button
	 * again.
	 */
	@Override
	public void onConnectionImproved(NetworkInfo info) {

	}

	@Override
	public void onConnectionLost() {
		stopDueToNetworkChange();
	}

	@Override
	public void onServiceReady() {
		// Background hand-over is offered only when the runner is idle. Otherwise the action
		// button is disabled while a foreground download runs.
		bgSupported = longRunningTasks.isIdle();
		canRunInBg = bgSupported;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Orientation stays locked from attach until onDetach unlocks it.
		ScreenUtil.setOrientationLocked(getActivity(), true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Each argument is optional, and only the keys present overwrite the fields.
			if (args.containsKey("tcId")) {
				long tcId = args.getLong("tcId");
				tileCacheInfo = LayerManager.getInstance(getActivity()).getInfo(getActivity(), tcId);
			}
			if (args.containsKey("bboxString"))
				bbox = BBox.parse(args.getString("bboxString"));
			if (args.containsKey("zoomStart"))
				zoomStart = args.getInt("zoomStart");
			if (args.containsKey("baseScale"))
				baseScale = args.getFloat("baseScale");
		}

		// Each new instance starts without a record, so its first save inserts one.
		recordId = -1;
		uiHandler = makeUIHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.cache_map);

		View v = inflater.inflate(R.layout.frag_bulkdownload, container, false);
		descText = (TextView) v.findViewById(R.id.blk_desc);
		switcher = (ViewSwitcher) v.findViewById(R.id.viewswitcher);
		bottomSwitcher = (ViewSwitcher) v
				.findViewById(R.id.viewswitcher_bottom);
		minText = (TextView) v.findViewById(R.id.min);
		maxText = (TextView) v.findViewById(R.id.max);
		seekBar = (SeekBar) v.findViewById(R.id.seekbar);
		percentText = (TextView) v.findViewById(R.id.percent);
		detailsText = (TextView) v.findViewById(R.id.details);
		tileCountText = (TextView) v.findViewById(R.id.tilecount);
		details2Text = (TextView) v.findViewById(R.id.details2);
		details3Text = (TextView) v.findViewById(R.id.details3);
		cancelButton = (Button) v.findViewById(R.id.bt_cancel);
		actionButton = (Button) v.findViewById(R.id.bt_action);
		progressBar = (ProgressBar) v.findViewById(R.id.progressbar);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags change targetZoom. The setProgress call in setupDownload arrives
				// with fromUser false and is ignored here.
				if (fromUser) {
					targetZoom = zoomStart + progress;
					updateEstimate(targetZoom);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once started, cancel stops the run and keeps the dialog open. It saves a record
				// only if at least 10 tiles were downloaded. Before a start, it closes the dialog.
				if (downloadTask.started) {
					if (downloadTask.downloadedCount >= 10) {
						saveDownloadRecord();
					}
					downloadTask.stop();
					resetProgressViews();
					cancelButton.setText(R.string.close);
				} else {
					dismiss();
				}
			}
		});
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (downloadState) {
				case DOWNLOAD:

					// A second press after start does nothing in this state, because
					// downloadTask.started stays set.
					if (!downloadTask.started) {
						if (!networkMonitor.isConnected()) {
							Toast.makeText(getActivity(), R.string.no_network_connection, Toast.LENGTH_LONG).show();
							break;
						}

						targetZoom = zoomStart + seekBar.getProgress();
						// The long tile count is narrowed to int for the progress bar and
						// counters.
						tileTotal = (int) downloadTask.countTiles(zoomStart, targetZoom);
						progressBar.setMax(tileTotal);
						downloadTask.start(zoomStart, targetZoom);
						cancelButton.setText(android.R.string.cancel);
						if (canRunInBg) {
							actionButton.setText(R.string.run_in_bg);
							downloadState = DownloadState.RUN_IN_BG;
						} else {
							ButtonHelper.setEnabledStyled(actionButton, false);
						}
						resetProgressViews();

						// Sends the first STATUS message; the handler keeps polling from here on.
						uiHandler.sendMessage(uiHandler.obtainMessage(STATUS));
					}
					break;
				case RUN_IN_BG:
					// A failed hand-over is only logged, and the dialog is dismissed either way.
					try {
						runInBackground();
					} catch (Exception e) {
						AppLog.logException(e);
					}
					dismiss();
					break;
				default:
					break;
				}
			}
		});

		setupDownload(bbox);

		return v;
	}

	@Override
	public void onDetach() {
		ScreenUtil.setOrientationLocked(getActivity(), false);
		((TileMapActivity) getActivity()).getLayers().removeOverlay(14);
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both are recreated in onResume, so releasing them here keeps exactly one of each per
		// resume.
		if (longRunningTasks != null)
			longRunningTasks.release();
		if (networkMonitor != null)
			networkMonitor.unregister();
	}

	@Override
	public void onResume() {
		super.onResume();
		longRunningTasks = new LongRunningTaskRunner(getActivity(), null, this);
		networkMonitor = new ConnectivityReceiver(getActivity(), this);
	}
}
