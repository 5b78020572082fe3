package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.FolderSelectDialogFragment;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.search.NominatimUtils;
import com.miberen.mapapp.ui.ProgressFragment;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.LocationUtil;
import com.miberen.mapapp.util.MatchingList;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base class to get a folder view with a up-navigation header.
 *
 * Use this class if the subclass needs a 2-level deep folder list without sub-folders.
 *
 * @param <T> The representing item type.
 */
abstract class FolderItemListFragment2<T extends Item> extends AbstractListFragment implements
		Callback {

	interface QueryCallback {
		void onQueryComplete();
	}

    View rootView;

    View folderHeaderContainer;
	TextView folderHeaderText;
	View folderLeftBorder;
	ListView listView2;

	private View locationContainer;
	private TextView locationLabel;
	private TextView locationText;

	Location lastLocation;

	protected long folderId = -1;

	int sortOrder = 0;
	private CoordFormatter locationFormatter;

	private RequestQueue requestQueue;

	private SharedPreferences prefs;
	/**
	 * Selection lists match entries by key, not by object identity, so items re-queried after a
	 * restore still match the ones selected before.
	 */
	private MatchingList.Matcher2<T> itemEquality = new MatchingList.Matcher2<T>() {
		@Override
		public boolean matches(Item left, Item right) {
			return left.key == right.key;
		}
	};

	MatchingList<T> selectedFolders = new MatchingList<T>(itemEquality);
	MatchingList<T> selectedItems = new MatchingList<T>(itemEquality);
	/**
	 * Fragment's constructor.
	 *
	 * @param emptyListTextRes
	 * 		The empty list hint string resource ID.
	 */
	FolderItemListFragment2(int emptyListTextRes) {
		super(R.layout.list_items, emptyListTextRes);
		// Checked states are rebuilt in restoreCheckedStates from selectedFolders and
		// selectedItems once a query has delivered its results.
		this.restoreSelection = false;
	}

	/**
	 * Remove the item with the given id from the given list.
	 */
	private void removeById(ArrayList<T> items, Long id) {
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(id);
		removeByIds(items, ids);
	}

	/**
	 * A null or empty id list is a no-op. Matches are collected first and removed afterwards, so
	 * the indexed loop never sees the list shrink.
	 */
	private void removeByIds(ArrayList<T> items, ArrayList<Long> ids) {
		if (ids == null || ids.size() == 0) {
			return;
		}

		ArrayList<T> toRemove = new ArrayList<T>();
		int size = items.size();
		for (int i = 0; i < size; i++) {
			T item = items.get(i);
			if (ids.contains(item.key)) {
				toRemove.add(item);
			}
		}

		for (T item : toRemove) {
			items.remove(item);
		}
	}

	/**
	 * Reverse-geocodes lastLocation and shows the result in the location row. If "display_name" is
	 * missing or blank, the formatted coordinates are shown instead.
	 */
	private void loadAddress() {
		String url = new NominatimUtils().getReverseUrl(lastLocation.getLatitude(),
				lastLocation.getLongitude());
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						String result;
						try {
							result = jsonObject.getString("display_name");
						} catch (Exception e) {
							AppLog.logException(e);
							result = null;
}

						if (result == null || result.trim().length() == 0) {
							result = locationFormatter.formatCoords(getActivity(),
									lastLocation.getLatitude(), lastLocation.getLongitude());
						}

						locationText.setText(result);
						locationContainer.setVisibility(View.VISIBLE);
					}
				}, null);

		requestQueue = Volley.newRequestQueue(getActivity());
		requestQueue.add(request);
	}

	/**
	 * Restores the list's checked states and the action mode from the selected folders and
	 * items. This needs to be called after the results have arrived and the list adapter has
	 * been set.
	 */
	private void restoreCheckedStates() {
		// Positions are collected for folders first, then for items. Entries that are not in the
		// current list (positionOfItem returns -1) are skipped. The action mode is updated only
		// when at least one row was checked.
		ArrayList<Integer> positions = new ArrayList<Integer>();

		if (selectedFolders != null && selectedFolders.size() > 0) {
			for (T item : selectedFolders) {
				int pos = positionOfItem(item);
				if (pos != -1) positions.add(pos);
			}
		}
		if (selectedItems != null && selectedItems.size() > 0) {
			for (T item : selectedItems) {
				int pos = positionOfItem(item);
				if (pos != -1) positions.add(pos);
			}
		}

		for (Integer pos : positions) {
			listView.setItemChecked(pos, true);
		}

		if (positions.size() > 0) {
			updateActionMode();
		}
	}

	/**
	 * Find the list position of the given item.
	 * @return The position or -1 if the item is not listed.
	 */
	abstract int positionOfItem(T item);

	/**
	 * Get the item object at the given position.
	 */
	abstract T getItemAt(int position);

	/**
	 * Call this to list all items in the folder with the given id.
	 *
	 * @param parentId
	 * 		The parent folder's id to list.
	 */
	abstract ArrayList<T> listFolders(long parentId);

	/**
	 * Get a list of items from the data base.
	 * @param ids
	 * 		The IDs of the items to query.
	 */
	abstract ArrayList<T> queryByIds(final long[] ids);


	/**
	 * Set the last location header's value.
	 */
	void updateLocationHeader() {
		// Does nothing without a last known location. Otherwise it labels the row with the
		// accuracy and starts the address lookup, which fills in the text later.
		if (lastLocation != null) {
			String label = StringFormatter.getFormattedString(getActivity().getApplicationContext(),
					R.string.last_known_location_0, UnitFormatter.formatPlusMinus(lastLocation.getAccuracy(), null));
			locationLabel.setText(label + ":");
			loadAddress();
		}
	}

	/**
	 * Apply the given sort order on the adapter.
	 * @param adapter
	 * 		The adapter.
	 * @param mode
	 * 		The sort order.
	 */
	void applySortOrder(ArrayAdapter adapter, int mode) {
		// A null adapter leaves sortOrder untouched. Mode 0 sorts by id, 1 by name and 2 by the
		// "length" attribute. Any other value is stored but does not sort.
		if (adapter != null) {
			boolean newOrder = mode != sortOrder;
			sortOrder = mode;
			switch (mode) {
				case 0:
					adapter.sort(new Item.IdSortChain());
					break;
				case 1:
					adapter.sort(new Item.NameSortChain());
					break;
				case 2:
					adapter.sort(new Item.AttributeSortChain("length"));
					break;
			}

			// The menu is rebuilt only on a real change, so onPrepareOptionsMenu can disable the
			// entry for the new mode. This is skipped when the activity is gone or finishing.
			if (newOrder) {
				final FragmentActivity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					activity.supportInvalidateOptionsMenu();
				}
			}
		}
	}

	@Override
	public void onResult(Object item) {
		// Unchecked cast: callers must pass an item of type T.
		openFolder((T) item);
	}

	abstract void queryItems(String whereClause, String[] whereArgs, QueryCallback queryCallback);

	void showFolderChooser(ArrayList<T> folders, final String basePathName) {
		FolderSelectDialogFragment dlg = new FolderSelectDialogFragment();
		Bundle args = new Bundle();
		args.putLong("folderId", -1l);
		args.putString("title", getString(R.string.select_a_folder));
		args.putString("base_path_name", basePathName);
		dlg.setArguments(args);
		// Request code 302 identifies the folder chooser's result.
		dlg.setTargetFragment(this, 302);
		FragmentDialogs.showDialog(this, dlg);
	}

	/**
	 * Create an array of IDs of the items in the given list. Could be used
	 * to pass a list of items to a dialog.
	 *
	 * @param items
	 * 		The list of items.
	 * @return An array of IDs or {@code null} if the input list is empty.
	 */
	long[] toIdArray(ArrayList<? extends Item> items) {
		// Returns null, not an empty array, for a null or empty list, so callers check the size
		// first.
		if (items == null || items.size() == 0) return null;

		int size = items.size();
		long[] ids = new long[size];
		for (int i = 0; i < size; i++) {
			ids[i] = items.get(i).key;
		}
		return ids;
	}

	/**
	 * Format the item's count in the subclasses.
	 * @param cnt
	 * 		The count of items.
	 * @return Formatted label as {@link String}.
	 */
	abstract String formatCountLabel(int cnt);

	/**
	 * Get the direct children's ids of the folder with the given Id.
	 *
	 * @param folderId
	 * 		The folder's id.
	 * @return The list of child IDs.
	 */
	ArrayList<Long> getChildIds(long folderId) {
		// Never returns null. The list is empty when listFolders returns null.
		ArrayList<Long> result = new ArrayList<Long>();
		ArrayList<T> folders = listFolders(folderId);
		if (folders != null) {
			for (T folder : folders) {
				result.add(folder.key);
			}
		}
		return result;
	}

	/**
	 * Shows the progress overlay (ProgressFragment) in the R.id.root container.
	 */
	void showProgress() {
		ProgressFragment.show(getActivity(), R.id.root);
	}

	abstract void editItem(T item);

	void dismissProgress() {
		ProgressFragment.dismiss(getActivity());
	}

	void showRenameDialog(Item item) {
		NameEntryDialog dlg = new NameEntryDialog();
		Bundle args = new Bundle();
		args.putLongArray("itemIds", new long[]{item.key});
		args.putString("name.sug", item.name);
		args.putString("name.hint", getString(R.string.name));
		dlg.setArguments(args);
		// Request code 201 equals the rename action id, so the dialog's result is routed to the
		// rename handling.
		dlg.setTargetFragment(this, 201);
		FragmentDialogs.showDialog(this, dlg);
	}

	void enterFolder(T folder) {
		// A null header container marks the first entry into a folder. The header views and their
		// click handlers are looked up only once per view.
		if (folderHeaderContainer == null) {
			// Leave the folder on click on the header icons.
			View.OnClickListener headerClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitFolder();
				}
			};

			// setup header click handler
			ImageView upIV = (ImageView) rootView.findViewById(R.id.iv_up);
			ImageView folderIV = (ImageView) rootView.findViewById(R.id.iv_folder);
			upIV.setOnClickListener(headerClickListener);
			folderIV.setOnClickListener(headerClickListener);

			folderHeaderContainer = rootView.findViewById(R.id.folder_header_container);
			folderLeftBorder = rootView.findViewById(R.id.folder_left_border);
			folderHeaderText = (TextView) rootView.findViewById(R.id.folder_header_tv);
			TextView tv = (TextView) rootView.findViewById(android.R.id.empty);
			// While a folder is open, the empty list shows the empty-folder hint.
			tv.setText(R.string.empty_folder);
		}

		Animation animIn = ViewAnimations.loadAnimation(getActivity(), R.anim.fade_in_500);
		// The fade starts when the views are next drawn.
		animIn.setStartTime(Animation.START_ON_FIRST_FRAME);
		folderHeaderContainer.setAnimation(animIn);
		folderLeftBorder.setAnimation(animIn);
		listView2.setAnimation(animIn);

		folderHeaderContainer.setVisibility(View.VISIBLE);
		folderLeftBorder.setVisibility(View.VISIBLE);

		rootView.postInvalidate();

		folderHeaderText.setText(folder.name);
		// folderId must be set before the query, which lists the children of this folder.
		folderId = folder.key;

		// Checked positions are valid only once the results are in the adapter, so the restore
		// runs from the callback.
		queryItems("parentId=?", new String[]{Long.toString(folderId)
		}, new QueryCallback() {
			@Override
			public void onQueryComplete() {
				restoreCheckedStates();
			}
		});
	}

	boolean hasSelectedFolders() {
		return selectedFolders.size() > 0;
	}

	public void openFolder(T folder) {
		enterFolder(folder);
	}
	/**
	 * Returns null when nothing is selected.
	 */
	long[] getSelectedItemIds() {
		if (selectedItems == null || selectedItems.size() == 0) {
			return null;
		}

		long[] ids = new long[selectedItems.size()];
		for (int i = 0, cnt = selectedItems.size(); i < cnt; i++) {
			T item = selectedItems.get(i);
			ids[i] = item.key;
		}

		return ids;
	}

	/**
	 * Query the items of the current folder again.
	 */
	void reloadFolder() {
		queryItems("parentId=?", new String[]{Long.toString(folderId)
		}, null);
	}

	/**
	 * Returns to the root level. Root entries are those whose parentId is -1.
	 */
	void exitFolder() {
		Animation fadeOut = ViewAnimations.loadAnimation(getActivity(), R.anim.fade_out_500);
		Animation fadeIn = ViewAnimations.loadAnimation(getActivity(), R.anim.fade_in_500);
		fadeOut.setStartTime(Animation.START_ON_FIRST_FRAME);
		folderHeaderContainer.setAnimation(fadeOut);
		folderLeftBorder.setAnimation(fadeOut);
		listView2.setAnimation(fadeIn);

		folderHeaderContainer.setVisibility(View.GONE);
		folderLeftBorder.setVisibility(View.GONE);

		rootView.postInvalidate();

		// -1 marks the root level; navigateUp and onPrepareOptionsMenu test for it.
		folderId = -1;

		queryItems("parentId=?", new String[]{
				Long.toString(folderId)
		}, new QueryCallback() {
			@Override
			public void onQueryComplete() {
				restoreCheckedStates();
			}
		});
	}

	/**
	 * With no folders selected, the message counts the selected items. Otherwise it counts the
	 * folders and sums their direct children. For example, 2 folders with 3 and 4 children give "2
	 * folders (7 …)".
	 */
	void showDeleteDialog() {
		AlertOptionsDialog dlg = new AlertOptionsDialog();

		Bundle args = new Bundle();
		// The action value and the request code are the same number, so the confirmed result can
		// be matched to this dialog.
		args.putInt("action", 16711715);
		if (selectedFolders.size() == 0) {
			int size = selectedItems.size();
			args.putString("msg", StringFormatter.getFormattedString(getActivity(),
					R.string.qst_delete_0, formatCountLabel(size)));
		}
		else {
			int folderItemCount = 0;

			for (T selectedFolder : selectedFolders) {
				ArrayList<Long> childIds = getChildIds(selectedFolder.key);
				if (childIds != null) {
					folderItemCount += childIds.size();
				}
			}

			int size = selectedFolders.size();
			String pluralLabel = getResources().getQuantityString(R.plurals.folders, size, size);
			String count = formatCountLabel(folderItemCount);
			args.putString("msg", StringFormatter.getFormattedString(
					getActivity(), R.string.qst_delete_0, pluralLabel + " (" + count + ")"));
		}
		args.putString("bt.pos.txt", getString(R.string.delete));

		Intent returnData = new Intent();
		// Folder ids come first, then item ids. The extra is null when both lists are empty.
		ArrayList<T> selection = new ArrayList<T>();
		selection.addAll(selectedFolders);
		selection.addAll(selectedItems);
		returnData.putExtra("sel.items", toIdArray(selection));
		args.putParcelable("returnData", returnData);

		dlg.setArguments(args);
		dlg.setTargetFragment(this, 16711715);
		FragmentDialogs.showDialog(this, dlg);
	}

	/**
	 * If we are in a folder, leave it and return to root folder.
	 * @return {@code true} when a navigation operation has been triggered.
	 */
	boolean navigateUp() {
		boolean navigated = false;
		if (folderId != -1) {
			exitFolder();
			navigated = true;
		}
		return navigated;
	}

	/**
	 * True when exactly one folder is selected and every selected item has that folder's key as
	 * its parentId. With no selected items it is also true.
	 */
	boolean isSelectionInSingleFolder() {
		if (selectedFolders == null || selectedFolders.size() != 1) return false;

		Item parent = selectedFolders.get(0);

		// Only the selected folder's own children may be selected.
		for (T child : selectedItems) {
			if (child.parentId != parent.key) return false;
		}

		return true;
	}

	/**
	 * Names a single selected item after itself, or a lone folder after itself. Otherwise it uses
	 * the count label with spaces replaced by underscores, e.g. "3 tracks" becomes "3_tracks", and
	 * then appends a compact timestamp.
	 */
	String buildDefaultName() {
		String sugName;
		if (selectedItems.size() == 1) {
			sugName = selectedItems.get(0).name;
		} else if (selectedFolders.size() == 1 && isSelectionInSingleFolder()) {
			sugName = selectedFolders.get(0).name;
		} else {
			sugName = formatCountLabel(selectedItems.size()).replace(" ", "_");
		}
		sugName += "-" + DateTimes.compactTimestamp();
		return sugName;
	}

	@Override
	protected void updateActionMode() {
		super.updateActionMode();
		if (actionMode != null) {
			// The title counts items only. Checking a folder also adds its children, so they are
			// counted too.
			actionMode.setTitle(Integer.toString(selectedItems.size()));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreate, so a saved sort order overrides the one read from preferences.
		// Arguments are consulted only on a fresh start.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("folder.item_id")) {
				folderId = savedInstanceState.getLong("folder.item_id");
			} else {
				folderId = -1;
			}
			if (savedInstanceState.containsKey("sel.folders")) {
				long[] ids = savedInstanceState.getLongArray("sel.folders");
				// Selections are rebuilt by querying the saved ids again; they match the list by
				// key.
				selectedFolders = new MatchingList<T>(queryByIds(ids), itemEquality);
			}
			if (savedInstanceState.containsKey("sel.items")) {
				long[] ids = savedInstanceState.getLongArray("sel.items");
				selectedItems = new MatchingList<T>(queryByIds(ids), itemEquality);
			}
			if (savedInstanceState.containsKey("sort.order")) {
				sortOrder = savedInstanceState.getInt("sort.order");
			}
		} else {
			Bundle args = getArguments();
			if (args != null && args.containsKey("sort.order")) {
				sortOrder = args.getInt("sort.order");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The options menu exists only for selectable lists.
		setHasOptionsMenu(selectable);

		lastLocation = LocationUtil.getLastKnownLocation(getActivity().getApplicationContext());
		locationFormatter = CoordFormatterFactory.createFormatter(getActivity());

		prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		sortOrder = prefs.getInt("wp_sort_order", 0);
		// Sorting by length needs a location. Without one, the list falls back to sorting by id.
		if (sortOrder == 2) {
			if (lastLocation == null) sortOrder = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		listView2 = rootView.findViewById(android.R.id.list);

		locationContainer = rootView.findViewById(R.id.location);
		locationLabel = (TextView) rootView.findViewById(R.id.label_location);
		locationText = (TextView) rootView.findViewById(R.id.tv_location);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		folderHeaderContainer = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		T item = getItemAt(position);

		// Checking a folder selects it together with its direct children; unchecking removes those
		// children again by id.
		boolean isFolder = item.isFolder;
		if (listView.isItemChecked(position)) {
			if (isFolder) {
				selectedFolders.add(item);
				ArrayList<T> folders = listFolders(item.key);
				selectedItems.addAll(folders);
			}
			else {
				selectedItems.add(item);
			}
		}
		else {
			if (isFolder) {
				selectedFolders.remove(item);
				ArrayList<Long> childIds = getChildIds(item.key);
				removeByIds(selectedItems, childIds);
			}
			else {
				removeById(selectedItems, item.key);
			}
		}

		updateActionMode();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// 120 is both the "new folder" menu id and the dialog's request code.
			case 120:
				// show folder name dialog and create a new folder
				NameEntryDialog dlg = new NameEntryDialog();
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.new_folder));
				args.putString("name.hint", getString(R.string.name));
				args.putString("name.sug", getString(R.string.new_folder));
				dlg.setArguments(args);
				dlg.setTargetFragment(this, 120);
				FragmentDialogs.showDialog(this, dlg);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Persisted so that onCreate can read it back on the next start.
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putInt("wp_sort_order", sortOrder);
		PrefsHelper.applyEditor(edit);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem newFolder = menu.findItem(120);
		if (newFolder != null) {
			// New folders can be created only at the root, which keeps the structure two levels
			// deep.
			newFolder.setVisible((folderId == -1));
		}

		// Menu ids 131, 132 and 133 correspond to sort modes 0, 1 and 2. The entry for the current
		// mode is disabled, and length sorting also needs a location.
		MenuItem sortOrderItem = menu.findItem(131);
		if (sortOrderItem != null) {
			sortOrderItem.setEnabled(sortOrder != 0);
		}

		sortOrderItem = menu.findItem(132);
		if (sortOrderItem != null) {
			sortOrderItem.setEnabled(sortOrder != 1);
		}

		sortOrderItem = menu.findItem(133);
		if (sortOrderItem != null) {
			sortOrderItem.setEnabled(sortOrder != 2 && lastLocation != null);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		if (folderId == -1) {
			queryItems("parentId=?", new String[]{Long.toString(folderId)
			}, new QueryCallback() {
				@Override
				public void onQueryComplete() {
					restoreCheckedStates();
				}
			});
		} else {
			// Re-enters the saved folder by querying it again. Nothing is entered unless exactly
			// one folder is returned.
			ArrayList<T> folderData = queryByIds(new long[]{folderId});
			if (folderData != null && folderData.size() == 1) {
				enterFolder(folderData.get(0));
			}
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("folder.item_id", folderId);
		if (selectedFolders.size() > 0) {
			outState.putLongArray("sel.folders", toIdArray(selectedFolders));
		} else {
			// Removing the keys keeps a selection from an earlier save from being restored.
			outState.remove("sel.folders");
		}
		if (selectedItems.size() > 0) {
			outState.putLongArray("sel.items", toIdArray(selectedItems));
		} else {
			outState.remove("sel.items");
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Menu ids in disabledMenuIds are disabled whenever any folder is selected.
	 */
	abstract class SelectionActionModeCallback extends ListActionModeCallback {

		private final ArrayList<Integer> disabledMenuIds;

		SelectionActionModeCallback(ArrayList<Integer> disabledMenuIds, final int... menuIds) {
			super(menuIds);
			this.disabledMenuIds = disabledMenuIds;
		}

		void setItemEnabled(Menu menu, int itemId, boolean isEnabled) {
			MenuItem mi = menu.findItem(itemId);
			if (mi != null) {
				mi.setEnabled(isEnabled);
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			switch (item.getItemId()) {

				case 201:
					// Renames a single selected folder, or else edits a single selected item. The
					// action mode closes in either case.
					if (selectedFolders != null && selectedFolders.size() == 1) {
						showRenameDialog(selectedFolders.get(0));
					} else if (selectedItems != null && selectedItems.size() == 1) {
						editItem(selectedItems.get(0));
					}
					mode.finish();
					result = true;
					break;

				// The mode stays open; the deletion itself follows the dialog's result.
				case 200:
					showDeleteDialog();
					result = true;
					break;
			}

			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			super.onDestroyActionMode(mode);
			// Ending the action mode drops the whole selection.
			selectedFolders.clear();
			selectedItems.clear();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The subclass's enabled ids work only with exactly one selected item.
			int size = selectedItems != null ? selectedItems.size() : 0;
			for (int itemId : enabledItemIds) {
				setItemEnabled(menu, itemId, size == 1);
			}

			MenuItem item = menu.findItem(201);
			if (item != null) {
				// Rename or edit is enabled from the checked list rows, not from the selection
				// lists.
				item.setEnabled(getCheckedItemIds().length == 1);
			}

			item = menu.findItem(200);
			if (item != null) {
				// Delete is enabled for plain items only, or for one folder when every selected
				// item belongs to it.
				boolean enabled = selectedFolders.size() == 0 && selectedItems.size() > 0;
				if (!enabled) {
					if (selectedFolders.size() == 1) {
						enabled = isSelectionInSingleFolder();
					}
				}
				item.setEnabled(enabled);
			}

			if (hasSelectedFolders()) {
				for (Integer itemId : disabledMenuIds) {
					item = menu.findItem(itemId);
					if (item != null) {
						item.setEnabled(false);
					}
				}
			}

			return true;
		}
	}
}
