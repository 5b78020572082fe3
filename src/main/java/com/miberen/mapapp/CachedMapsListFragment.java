/*
 * Shows the bulk-download records from the bulk-download content provider in a single-choice list,
 * newest first, and runs tile caching, deletion and other long-running work on them. A cursor
 * loader fills a SimpleCursorAdapter whose binder formats each row, and the view switcher moves
 * from child 0 to child 1 once the first cursor arrives. Selecting a row opens an action mode
 * whose items start dialogs or tasks, and the dialog results come back through the listener
 * methods by request code. Between onResume and onPause the fragment is the database listener and
 * owns a LongRunningTaskRunner. The runner's callbacks drive a progress panel that disables the
 * list while a task whose name is listed runs.
 */
package com.miberen.mapapp;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.collection.LongSparseArray;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.CheckBoxDialog;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.lrt.DeleteBulkdownloadTask;
import com.miberen.mapapp.lrt.FakeTask;
import com.miberen.mapapp.lrt.LongRunningTask;
import com.miberen.mapapp.lrt.LongRunningTaskCallback;
import com.miberen.mapapp.lrt.LongRunningTaskRunner;
import com.miberen.mapapp.lrt.UpdateCachedMapInfoTask;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Lists all cached maps (bulk downloads).
 */
public class CachedMapsListFragment extends AbstractListFragment
	implements
	LoaderManager.LoaderCallbacks,
	ItemActionListener,
	NameEntryDialog.OnNameResultListener,
	AlertOptionsDialog.OnAlertResultListener,
	CheckBoxDialog.Callback,
	LongRunningTaskRunner.ServiceReadyListener {

	/**
	 * ID of the action to delete the selected download
	 */
	private static final int ACTION_DELETE_ID = 1;

	/**
	 * Id to edit the name pf the cached map.
	 */
	private static final int ACTION_EDIT_NAME_ID = 3;

	/**
	 * Id to cache missing/incomplete zooms.
	 */
	private static final int ACTION_CACHE_MISSING = 4;

	/**
	 * Id to the action to centre and zoom the selected bulk download.
	 */
	private static final int ACTION_GO_TO_BBOX = 5;

	/**
	 * Handled in onActionItemClicked but not added to the action-mode menu by onCreateActionMode.
	 */
	private static final int ACTION_UPDATE_INFO = 6;

	/**
	 * The internal ID to show the cached coverage.
	 */
	private static final int ACTION_SHOW_COVERAGE = 2;

	/**
	 * Request codes that route dialog results: confirm-delete goes to onResult, continue-delete
	 * and exec-download go to onPositiveClick, and name-edit goes to onNameResult.
	 */
	private static final int DLG_RC_CONFIRM_DELETE = 1;

	private static final int DLG_RC_CONTINUE_DELETE = 2;

	private static final int DLG_RC_NAME_EDIT = 3;

	private static final int DLG_RC_EXEC_DOWNLOAD = 4;

	/**
	 * Formats a ratio as a percentage with at most one decimal, for example 0.125 becomes "12.5%"
	 * and 0.5 becomes "50%".
	 */
	private static final DecimalFormat percentFormat = new DecimalFormat("###.#%");

	/**
	 * Names of the tasks whose start, progress and finish this fragment shows; callbacks for any
	 * other task name are ignored.
	 */
	private static final ArrayList<String> longRunningTaskIds = new ArrayList<String>();

	static {
		longRunningTaskIds.add(CacheMapBBoxLongRunningTask.TAG);
		longRunningTaskIds.add(CacheMapTrackOrRouteLongRunningTask.TAG);
		longRunningTaskIds.add(DeleteBulkdownloadTask.taskName);
		longRunningTaskIds.add(FakeTask.taskName);
	}

	/**
	 * Created in onActivityCreated; its cursor is swapped by the loader callbacks.
	 */
	private SimpleCursorAdapter cursorAdapter;

	private RelativeLayout rootLayout;

	private LongRunningTaskRunner taskManager;

	private CoordFormatter coordFormatter;

	private ViewSwitcher viewSwitcher;

	private View progressContainer;
	private TextView progressLabel;
	private TextView progressCountText;
	private TextView progressMessage;
	private ProgressBar progressBar;
	private Button stopButton;

	/**
	 * Scratch point reused by the row binder to receive a bbox centre, so no point is allocated
	 * per bound row.
	 */
	private AGeoPoint tmpGeoPoint = new AGeoPoint();

	/**
	 * Whether the list view is enabled.
	 */
	private boolean listEnabled = true;

	/**
	 * Ctor.
	 */
	public CachedMapsListFragment() {
		super(R.layout.list_cached_maps, R.string.no_cached_maps);
	}

	/**
	 * Action-mode callback for the selected row; each action uses only the first checked id, which
	 * is the only one under CHOICE_MODE_SINGLE.
	 */
	private class ActionModeCallback extends ListActionModeCallback {
		ActionModeCallback() {
			super(ACTION_DELETE_ID,
				ACTION_EDIT_NAME_ID,
				ACTION_SHOW_COVERAGE,
				ACTION_CACHE_MISSING);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * androidx.appcompat.view.ActionMode.Callback#onActionItemClicked(
		 *androidx.appcompat.view.ActionMode, android.view.MenuItem)
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final long[] ids = getCheckedItemIds();
			// With nothing checked, no action runs and the click is reported as unhandled.
			if (ids == null || ids.length == 0) {
				return false;
			}

			boolean handled = true;
			switch (item.getItemId()) {
				// Asks for confirmation with a checkbox, checked by default, that decides whether
				// cached data is deleted too; the download id travels in the pass-through bundle
				// and comes back to onResult.
				case ACTION_DELETE_ID: {
					CheckBoxDialog cbd = new CheckBoxDialog();
					Bundle args = new Bundle();
					args.putString(CheckBoxDialog.MSG_KEY, getString(R.string.dlg_delete_confirm_msg));
					args.putString(CheckBoxDialog.POS_BUTTON_KEY, getString(R.string.delete));
					args.putString(CheckBoxDialog.CB_TEXT_KEY, getString(R.string.delete_cached_data));
					args.putBoolean(CheckBoxDialog.CB_STATE_KEY, true);
					Bundle ptArgs = new Bundle();
					ptArgs.putLong("com.miberen.mapapp.blkDlId", ids[0]);
					args.putParcelable(CheckBoxDialog.PT_BUNDLE_KEY, ptArgs);
					cbd.setArguments(args);
					cbd.setTargetFragment(CachedMapsListFragment.this, DLG_RC_CONFIRM_DELETE);
					FragmentDialogs.showDialog(CachedMapsListFragment.this, cbd);
				} break;
				case ACTION_SHOW_COVERAGE: {
					Intent i = new Intent(getActivity(), CacheCoverageFragmentActivity.class);
					i.putExtra("_id", ids[0]);
					startActivity(i);
				} break;
				case ACTION_EDIT_NAME_ID: {
					BulkDownloadDatabase bdDB = BulkDownloadDatabase.getInstance(getActivity());
					BulkDownloadDatabase.BulkDownloadInfo info = bdDB.getById(ids[0]);
					NameEntryDialog nameDlg = new NameEntryDialog();
					Bundle args = new Bundle();
					args.putString("name.sug", info.name);
					args.putString("name.hint", getString(R.string.name));
					args.putLongArray("itemIds", ids);
					nameDlg.setArguments(args);
					nameDlg.setTargetFragment(CachedMapsListFragment.this, DLG_RC_NAME_EDIT);
					FragmentDialogs.showDialog(CachedMapsListFragment.this, nameDlg);
				} break;
				case ACTION_CACHE_MISSING: {
					BulkDownloadDatabase bdDB = BulkDownloadDatabase.getInstance(getActivity());
					BulkDownloadDatabase.BulkDownloadInfo info = bdDB.getById(ids[0]);
					// startCacheTask runs at once when the check returns true; otherwise the check
					// receives this fragment, the id and DLG_RC_EXEC_DOWNLOAD, and onPositiveClick
					// later starts the task from the "_id" extra.
					if (ConnectivityReceiver.checkConnectionForDownload(getActivity(), CachedMapsListFragment.this, info.id, DLG_RC_EXEC_DOWNLOAD)) {
						startCacheTask(info);
					}
				} break;
				case ACTION_GO_TO_BBOX: {
					BulkDownloadDatabase bdDB = BulkDownloadDatabase.getInstance(getActivity());
					BulkDownloadDatabase.BulkDownloadInfo info = bdDB.getById(ids[0]);
					Intent i = new Intent(getActivity(), TileMapActivity.class);
					i.putExtra("com.miberen.view.what", "com.miberen.view.bbox");
					i.putExtra("bbox", info.bbox);
					i.putExtra("layerId", info.tcId);
					i.putExtra("zoom", info.fromZoom);
				} break;
				case ACTION_UPDATE_INFO:
					taskManager.executeTask(getActivity(), getFragmentManager(), new UpdateCachedMapInfoTask(getActivity(), ids[0]));
					break;
				default:
					handled = false;
					break;
			}

			return handled;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * androidx.appcompat.view.ActionMode.Callback#onCreateActionMode(
		 *androidx.appcompat.view.ActionMode, android.view.Menu)
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Adds four items, each shown as an action when there is room: coverage, delete,
			// restart (which caches missing zooms) and edit name.
			MenuItem mi = menu.add(Menu.NONE, ACTION_SHOW_COVERAGE, Menu.NONE, R.string.cache_coverage);
			MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			mi = menu.add(Menu.NONE, ACTION_DELETE_ID, Menu.NONE, R.string.delete);
			MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			mi = menu.add(Menu.NONE, ACTION_CACHE_MISSING, Menu.NONE, R.string.restart);
			MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			mi = menu.add(Menu.NONE, ACTION_EDIT_NAME_ID, Menu.NONE, R.string.edit_name);
			MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The formatter is needed by the row binder to render bbox centres.
		coordFormatter = CoordFormatterFactory.createFormatter(getActivity());

		setHasOptionsMenu(true);

		// Binding runs in the order of these arrays, so files_existing's default text on
		// tv_complete is overwritten by the files_overall percentage, and fromZoom is skipped so
		// toZoom writes the whole zoom range into tv_zoom.
		cursorAdapter = new SimpleCursorAdapter(getActivity(),
			R.layout.listitem_cached_maps, null,
			new String[]{
				"timestamp",
				"name",
				"tcName",
				"pgr_desc",
				"tcCachePath",
				"files_dl",
				"files_existing",
				"files_overall",
				"sizeBytes",
				"fromZoom",
				"toZoom",
				"bbox",
				"type"
			},
			new int[]{
				R.id.tv_date,
				R.id.tv_name,
				R.id.tv_tcname,
				R.id.tv_prg_desc,
				R.id.tv_cache_path,
				R.id.tv_files,
				R.id.tv_complete,
				R.id.tv_complete,
				R.id.tv_size,
				R.id.tv_zoom,
				R.id.tv_zoom,
				R.id.tv_bbox,
				R.id.tv_type
			}, 0);
		cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			// Both caches live as long as this binder: formatted dates are keyed by timestamp, and
			// bbox centre text by download id, so a row's centre text is computed once per id.
			LongSparseArray<String> timestampCache = new LongSparseArray<String>();
			LongSparseArray<String> bboxNameCache = new LongSparseArray<String>();

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean handled = false;

				// Returning true means the view was filled here; returning false lets
				// SimpleCursorAdapter apply its default text binding.
				if (columnIndex == cursor.getColumnIndex("sizeBytes")) {
					long sizeInBytes = cursor.getLong(columnIndex);
					((TextView)view).setText(FileUtils.formatSize(sizeInBytes));
					handled = true;
				} else if (columnIndex == cursor.getColumnIndex("timestamp")) {
					long timestamp = cursor.getLong(columnIndex);
					String s = timestampCache.get(timestamp);
					if (s == null) {
						s = DateTimes.formatDateTime(timestamp);
						timestampCache.put(timestamp, s);
					} else {
						s = timestampCache.get(timestamp);
					}
					((TextView)view).setText(s);
					handled = true;
				} else {
					// handled stays false for this column, so the default binding also sets the
					// text; an empty or blank description hides the view.
					if (columnIndex == cursor.getColumnIndex("pgr_desc")) {
						String desc = cursor.getString(columnIndex);
						if (desc == null || desc.trim().length() == 0) {
							view.setVisibility(View.GONE);
						} else {
							((TextView)view).setText(desc);
							view.setVisibility(View.VISIBLE);
						}
					}

					if (columnIndex == cursor.getColumnIndex("files_dl")) {
						// The count shown is downloaded plus already existing files, for example
						// 30 + 10 gives the "files" plural for 40.
						int numFiles = cursor.getInt(columnIndex) + cursor.getInt(cursor.getColumnIndex("files_existing"));
						((TextView)view).setText(getResources().getQuantityString(R.plurals.files, numFiles, numFiles));
						handled = true;
					} else if (columnIndex == cursor.getColumnIndex("files_overall")) {
						// Completion is (downloaded + existing) / overall, capped at 100%; for
						// example (30 + 10) / 80 is 0.5 and shows "50%".
						int filesDl = cursor.getInt(cursor.getColumnIndex("files_dl"));
						filesDl += cursor.getInt(cursor.getColumnIndex("files_existing"));
						int filesOverall = cursor.getInt(columnIndex);
						double percent = (double) filesDl / filesOverall;
						((TextView)view).setText(percentFormat.format(Math.min(1d, percent)));
						handled = true;
					} else if (columnIndex == cursor.getColumnIndex("fromZoom")) {
						// Marked handled without setting text, because the toZoom branch writes
						// both ends of the range, for example "from - to" after the zoom-level
						// label.
						handled = true;
					} else if (columnIndex == cursor.getColumnIndex("toZoom")) {
						StringBuilder sb = new StringBuilder(getString(R.string.zoomlevel))
							.append(": ").append(Integer.toString(cursor.getInt(cursor.getColumnIndex("fromZoom"))))
							.append(" - ").append(Integer.toString(cursor.getInt(columnIndex)));
						((TextView)view).setText(sb.toString());
						handled = true;
					} else if (columnIndex == cursor.getColumnIndex("bbox")) {
						// Only rows of type "bbox" show a centre coordinate; for other types the
						// view is hidden.
						if ("bbox".equals(cursor.getString(cursor.getColumnIndex("type")))) {
							final long downloadId = cursor.getLong(cursor.getColumnIndex("_id"));
							String strCenterCoord = bboxNameCache.get(downloadId);
							if (strCenterCoord == null) {
								BBox bbox = BBox.parse(cursor.getString(cursor.getColumnIndex("bbox")));
								bbox.getCenter(tmpGeoPoint);
								strCenterCoord = coordFormatter.formatLatLon(tmpGeoPoint.getLatitude(), tmpGeoPoint.getLongitude());
								bboxNameCache.put(downloadId, strCenterCoord);
							}
							((TextView)view).setText(strCenterCoord);
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
						handled = true;
					}
				}

				return handled;
			}
		});
		listView.setAdapter(cursorAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Child 0 stays visible until onLoadFinished switches to child 1 with the list.
		viewSwitcher.setDisplayedChild(0);

		LoaderManager lm = getLoaderManager();
		// Loader id 0 is also the id restarted by reloadBulkDownloads.
		lm.initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// "_id" is included because the cursor adapter needs it for row ids; "complete" is loaded
		// but not bound to any view.
		final String[] projection = new String[]{
			"_id",
			"timestamp",
			"name",
			"tcName",
			"pgr_desc",
			"tcCachePath",
			"files_dl",
			"files_existing",
			"files_overall",
			"sizeBytes",
			"complete",
			"fromZoom",
			"toZoom",
			"bbox",
			"type"
		};
		Uri bdUri = BulkDownloadContentProvider.getContentUri(getActivity());
		return new CursorLoader(getActivity(), bdUri, projection, null, null, "timestamp DESC");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(layoutInflater, container, savedInstanceState);

		rootLayout = (RelativeLayout) v.findViewById(R.id.root);
		viewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewswitcher_root);

		// Applies the enabled state saved by setListEnabled to the newly inflated list.
		listView.setEnabled(listEnabled);

		// ------------------------------
		// Setup Progress Elements
		// ------------------------------
		progressContainer = v.findViewById(R.id.container_progress);
		progressLabel = (TextView) v.findViewById(R.id.tv_label);
		progressCountText = (TextView) v.findViewById(R.id.tv_pgr_num);
		progressMessage = (TextView) v.findViewById(R.id.tv_pgr_msg);

		progressBar = (ProgressBar) v.findViewById(R.id.progressbar);

		stopButton = (Button) v.findViewById(R.id.bt_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once so repeated taps do not cancel again; showTaskProgress enables
				// it for the next task.
				stopButton.setEnabled(false);
				taskManager.cancelCurrentTask();
			}
		});

		return v;
	}

	@Override
	public void onLoadFinished(final Loader loader, final Object data) {
		swapCursorAndShowList(loader, (Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's cursor so the reset loader's data is no longer referenced.
		cursorAdapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// Items 1 and 2 run a FakeTask, with default and with given arguments, through the
			// task runner; item 3 copies the bulk-downloads database file to a fixed shared
			// folder.
			case 1: {
				FakeTask fakeTask = new FakeTask(getActivity());
				taskManager.executeTask(getActivity(), getFragmentManager(), fakeTask);
			} break;
			case 2: {
				FakeTask fakeTask = new FakeTask(getActivity(), 1, 1, 250);
				taskManager.executeTask(getActivity(), getFragmentManager(), fakeTask);
			} break;
			case 3: {
				File bulkdownloadsDbFile = getActivity().getDatabasePath("bulkdownloads.db");
				try {
					FileUtils.copyFile(bulkdownloadsDbFile, new File("/mnt/shared/genymotion_shared", bulkdownloadsDbFile.getName()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		BulkDownloadDatabase bddb = BulkDownloadDatabase.getInstance(getActivity());
		// Stops database change callbacks while the fragment is paused.
		bddb.setListener(null);

		if (taskManager != null) {
			// The runner is null only if onResume has not yet run.
			taskManager.release();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		BulkDownloadDatabase bddb = BulkDownloadDatabase.getInstance(getActivity());
		// Makes onItemsAdded and onItemsRemoved reload the list while the fragment is resumed.
		bddb.setListener(CachedMapsListFragment.this);

		// A new runner is created on every resume; onServiceReady is called through it so progress
		// for a task already running can be shown again.
		taskManager = new LongRunningTaskRunner(getActivity(), taskListener, this);
	}

	@Override
	public void onDismissed(int reqCode) { }

	@Override
	public void onPositiveClick(int reqCode, Intent data) {
		switch (reqCode) {
			case DLG_RC_EXEC_DOWNLOAD: {
				// The id is read from the "_id" extra; -1 means none and nothing is started.
				long blkDlId = data.getLongExtra("_id", -1);
				if (blkDlId != -1) {
					BulkDownloadDatabase bdDb = BulkDownloadDatabase.getInstance(getActivity());
					BulkDownloadDatabase.BulkDownloadInfo blkDlInfo = bdDb.getById(blkDlId);
					startCacheTask(blkDlInfo);
				}
			} break;
			case DLG_RC_CONTINUE_DELETE: {
				if (data != null && data.hasExtra("com.miberen.mapapp.blkDlId")) {
					long blkDlId = data.getLongExtra("com.miberen.mapapp.blkDlId", -1);
					if (blkDlId != -1) {
						long[] intersectingSummaryIds = null;
						// The intersecting ids are optional; without them the delete task receives
						// null.
						if (data.hasExtra("com.miberen.mapapp.intersectingIDs")) {
							intersectingSummaryIds = data.getLongArrayExtra("com.miberen.mapapp.intersectingIDs");
						}

						deleteBulkDownload(blkDlId, intersectingSummaryIds);
					}
				}
			} break;
		}
	}

	@Override
	public void onNegativeClick(int reqCode, Intent data) {

	}

	@Override
	public void onNeutralClick(int reqCode) {

	}

	@Override
	public void onResult(int reqCode, boolean checked, Bundle dlgData) {
		switch (reqCode) {
			case DLG_RC_CONFIRM_DELETE: {
				// Reached after the delete confirmation: an unchecked box deletes only the
				// database record, while a checked one also deletes the files through a task.
				if (dlgData != null && dlgData.containsKey("com.miberen.mapapp.blkDlId")) {
					long blkDlId = dlgData.getLong("com.miberen.mapapp.blkDlId", -1);
					if (blkDlId != -1) {
						BulkDownloadDatabase bdDb = BulkDownloadDatabase.getInstance(getActivity());
						if (!checked) {
							bdDb.delete(blkDlId);
						} else {
							try {
								// Other downloads that overlap this one are found first; if there
								// are any, a warning dialog asks to continue, and its return data
								// carries both ids to onPositiveClick under
								// DLG_RC_CONTINUE_DELETE.
								long[] intersectingSummaryIds = bdDb.findSimilarIds(blkDlId);
								if (intersectingSummaryIds != null && intersectingSummaryIds.length > 0) {
									AlertOptionsDialog alert = new AlertOptionsDialog();
									Bundle args = new Bundle();
									args.putString("title", getString(R.string.delete));
									args.putString("msg", getString(R.string.dlg_wrn_cached_maps_intersects));
									args.putString("bt.pos.txt", getString(R.string.continue_anyway));
									Intent data = new Intent();
									data.putExtra("com.miberen.mapapp.blkDlId", blkDlId);
									data.putExtra("com.miberen.mapapp.intersectingIDs", intersectingSummaryIds);
									args.putParcelable("returnData", data);
									alert.setArguments(args);
									alert.setTargetFragment(CachedMapsListFragment.this, DLG_RC_CONTINUE_DELETE);
									FragmentDialogs.showDialog(CachedMapsListFragment.this, alert);
								} else {
									deleteBulkDownload(blkDlId, null);
								}
							} catch (Exception e) {
								// Any failure while checking for overlaps is shown in an error
								// alert with no target fragment and no negative button, and
								// nothing is deleted.
								AlertOptionsDialog alert = new AlertOptionsDialog();
								Bundle args = new Bundle();
								args.putString("title", getString(R.string.error_occurred));
								args.putString("msg", e.getLocalizedMessage());
								args.putBoolean("bt.neg.visible", false);
								alert.setArguments(args);
								FragmentDialogs.showDialog(CachedMapsListFragment.this, alert);
							}
						}
					}
				}
			} break;
		}
	}

	/**
	 * Delete the bulk download + all files of it in the file system (if the
	 * checkbox for deletion was checked).
	 */
	private void deleteBulkDownload(final long blkDlId, final long[] intersectingSummaryIds) {
		// Loads the record by id and hands it, with the optional overlapping ids, to a
		// DeleteBulkdownloadTask run by the task runner.
		BulkDownloadDatabase bdDb = BulkDownloadDatabase.getInstance(getActivity());
		BulkDownloadDatabase.BulkDownloadInfo blkDlInfo = bdDb.getById(blkDlId);
		DeleteBulkdownloadTask task = new DeleteBulkdownloadTask(getActivity(), blkDlInfo, intersectingSummaryIds);
		taskManager.executeTask(getActivity(), getFragmentManager(), task);
	}

	/**
	 * Starts a long running task to cache the tiles of the given bulk download.
	 */
	private void startCacheTask(BulkDownloadDatabase.BulkDownloadInfo blkDlInfo) {
		// Without tile cache information no task can be built, so a short toast is shown and
		// nothing starts.
		TileCacheInfo tcInfo = BulkDownloadDatabase.getInstance(getActivity()).getCacheInfo(getActivity(), blkDlInfo);
		if (tcInfo == null) {
			Toast.makeText(getActivity(), "tcInfo is null!", Toast.LENGTH_SHORT).show();
			return;
		}

		// The action mode is closed before the task starts and the progress panel disables the
		// list.
		finishActionMode();

		// Caches the download's bbox from its fromZoom to its toZoom, tied to the download id.
		CacheMapBBoxLongRunningTask task = new CacheMapBBoxLongRunningTask(getActivity(),
			tcInfo, blkDlInfo.bbox, blkDlInfo.fromZoom, blkDlInfo.toZoom, 1f, blkDlInfo.id);
		taskManager.executeTask(getActivity(), getFragmentManager(), task);
	}

	public void swapCursorAndShowList(Loader<Cursor> loader, Cursor cursor) {
		cursorAdapter.changeCursor(cursor);
		// Child 1 is the list; child 0 stays until the first load finishes.
		viewSwitcher.setDisplayedChild(1);
	}

	@Override
	ActionMode.Callback createActionModeCallback() {
		return new ActionModeCallback();
	}

	@Override
	public void onItemsAdded(ItemType type, long[] ids) {
		switch (type) {
			case BLK_DOWNLOAD:
				// Both added and removed bulk downloads trigger a full reload; other item types
				// are ignored.
				reloadBulkDownloads();
				break;
		}
	}

	@Override
	public void onItemsRemoved(ItemType type, long[] ids) {
		switch (type) {
			case BLK_DOWNLOAD:
				reloadBulkDownloads();
				break;
		}
	}

	/**
	 * Reloads the bulk downloads, effectively causing the
	 * {@link CachedMapsListFragment#onLoadFinished(androidx.loader.content.Loader, Object)} to be called,
	 * which will refresh the list.
	 */
	private void reloadBulkDownloads() {
		// Skipped before the list view exists; posting to the view runs the loader restart and the
		// action-mode end on the UI thread.
		if (listView != null) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					getLoaderManager().restartLoader(0, null, CachedMapsListFragment.this);
					finishActionMode();
				}
			});
		}
	}

	/**
	 * Task callbacks are posted to the view switcher so UI changes run on the UI thread.
	 */
	private LongRunningTaskCallback.CallbackStub taskListener = new LongRunningTaskCallback.CallbackStub() {
		@Override
		public void onTaskStarted(final LongRunningTask task) {
			if (longRunningTaskIds.contains(task.name)) {
				// showTaskProgress does nothing if the panel is already visible, so this and
				// onServiceReady can both call it for the same task.
				viewSwitcher.post(new Runnable() {
					@Override
					public void run() {
						showTaskProgress(task);
					}
				});
			}
		}

		@Override
		public void onProgress(String taskId, final long progress, final long max, final CharSequence message) {
			if (longRunningTaskIds.contains(taskId)) {
				viewSwitcher.post(new Runnable() {
					@Override
					public void run() {
						// The long values are cast to int for the ProgressBar.
						if (progressBar.getMax() != max) {
							progressBar.setMax((int) max);
						}
						progressBar.setProgress((int) progress);

						// Shows the percentage capped at 100% and the raw counts, for example
						// progress 25 of max 200 gives "12.5% (25 / 200)".
						double percent = (double) progress / max;
						StringBuilder sb = new StringBuilder(percentFormat.format(Math.min(1d, percent)))
							.append(" (").append(Integer.toString((int) progress)).append(" / ").append(Integer.toString((int) max)).append(")");
						progressCountText.setText(sb.toString());

						if (message != null) {
							progressMessage.setText(message);
						}
					}
				});
			}
		}

		@Override
		public void onTaskFinished(String taskId, final String msg, boolean canceled) {
			if (longRunningTaskIds.contains(taskId)) {
				// The list is reloaded after any listed task finishes, and then the panel is
				// hidden and the task's message is shown in an alert with only an OK button.
				reloadBulkDownloads();
				viewSwitcher.post(new Runnable() {
					@Override
					public void run() {
						hideTaskProgress();
						AlertOptionsDialog alert = new AlertOptionsDialog();
						Bundle args = new Bundle();
						args.putString("msg", msg);
						args.putString("bt.pos.txt", getString(android.R.string.ok));
						args.putBoolean("bt.neg.visible", false);
						alert.setArguments(args);
						FragmentDialogs.showDialog(CachedMapsListFragment.this, alert);
					}
				});
			}
		}
	};

	private void showTaskProgress(LongRunningTask task) {
		// Only sets up the panel when it is not already visible: label from the task title, stop
		// button enabled, fade-in, and list disabled.
		if (progressContainer.getVisibility() != View.VISIBLE) {
			progressLabel.setText(task.getTitle(getActivity()));
			stopButton.setEnabled(true);
			ViewAnimations.fadeIn(getActivity(), progressContainer);
			setListEnabled(false);
		}
	}

	private void hideTaskProgress() {
		if (progressContainer.getVisibility() != View.GONE) {
			ViewAnimations.fadeOut(getActivity(), progressContainer);
		}
		// Re-enables the list even when the panel was already gone.
		setListEnabled(true);
	}

	@Override
	public void onServiceReady() {
		// Called once the runner's service is available; shows progress for a listed task that is
		// already running, for example after the fragment resumes.
		final LongRunningTask task = taskManager.getCurrentTask();
		if (task != null && longRunningTaskIds.contains(task.getName())) {
			viewSwitcher.post(new Runnable() {
				@Override
				public void run() {
					showTaskProgress(task);
				}
			});
		}
	}

	void setListEnabled(boolean enabled) {
		// Stored as well as applied, so the state still holds if the list view is null now and is
		// created later.
		listEnabled = enabled;
		if (listView != null) {
			listView.setEnabled(enabled);
		}
	}

	@Override
	public void onNameResult(int reqCode, String name, long[] ids, Bundle dlgData) {
		switch (reqCode) {
			case DLG_RC_NAME_EDIT: {
				// Only the first id is renamed, with surrounding whitespace trimmed; a null name
				// or no ids change nothing.
				if (name != null && ids != null && ids.length > 0) {
					BulkDownloadDatabase bdDb = BulkDownloadDatabase.getInstance(getActivity());
					ContentValues cv = new ContentValues();
					cv.put("name", name.trim());
					bdDb.update(ids[0], cv);
				}
			} break;
		}
	}
}
