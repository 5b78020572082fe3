/*
 * Creates or edits a waypoint in a dialog whose ViewFlipper holds the form on page 0 and an icon
 * grid on page 1. onCreate takes the waypoint either as a parcel under "wp_parc", treated as new
 * when its id is -1, or by loading "wpId" from WayPointStore. onCreateDialog shows a no-data
 * message when neither source produced one. Picking an icon sets the waypoint category and flips
 * back to the form. Saving inserts or updates through WayPointStore, also updating the open map
 * for new points, then toasts and dismisses.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.miberen.mapapp.dlg.IconGridAdapter;
import com.miberen.mapapp.overlay.WayPointHolder;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.ScreenUtil;

import java.util.ArrayList;

/**
 * {@link android.app.Dialog}-based editor for waypoints.
 */
public class WayPointEditDialog extends DialogFragment implements TextWatcher, TextView.OnEditorActionListener {

	private EditText nameEdit;
	private EditText descEdit;
	private Button okButton;
	private ImageButton iconButton;
	/**
	 * Edited in place: name, description and category are written into this object before it is
	 * stored.
	 */
	private WayPoint wayPoint;
	private WayPointStore wayPointDb;
	private WaypointIconFactory iconRepo;
	/**
	 * Chooses insert or update in saveWayPoint, and the title and initial Save state in
	 * onCreateDialog.
	 */
	private boolean isNew;

	private ViewFlipper flipper;

	/**
	 * This reverses the icon page transition. Page 0 slides back in from the right, and the OK
	 * button gets fadeIn, the counterpart of the fadeOut used when the icon page opens.
	 */
	private void showMainPage() {
		flipper.setInAnimation(getActivity(), R.anim.push_right_in);
		flipper.setOutAnimation(getActivity(), R.anim.push_right_out);
		flipper.setDisplayedChild(0);
		ViewAnimations.fadeIn(getContext(), okButton);
	}

	/**
	 * The button icon is looked up from the category read back from the waypoint, so it shows what
	 * was actually stored.
	 */
	private void selectIcon(int iconId) {
		wayPoint.setCategory(iconId);
		WaypointIconFactory.Icon newIcon = iconRepo.getIcon(wayPoint.getCategory());
		iconButton.setImageResource(newIcon.getDrawableId());
		updateOkState();
	}

	/**
	 * okButton is null until the dialog is shown, so calls before that do nothing.
	 */
	private void updateOkState() {
		if (okButton != null) {
			okButton.setEnabled(true);
		}
	}

	/**
	 * Runs the same way from the Save button and from the keyboard Done action; both texts are
	 * trimmed.
	 */
	private void saveWayPoint() {
		wayPoint.setName(nameEdit.getText().toString().trim());
		wayPoint.setDescription(descEdit.getText().toString().trim());

		// A new waypoint is inserted. When the host is TileMapActivity, it is also added to the
		// holder at overlay index 2, so the map shows it without reloading. Layer 24 is removed
		// while the marker overlay is visible.
		if (isNew) {
			wayPointDb.insert(wayPoint);

			final FragmentActivity activity = getActivity();
			if (activity instanceof TileMapActivity) {
				final TileMapActivity mapActivity = (TileMapActivity) activity;
				LayerRegistry layers = mapActivity.getLayers();
				WayPointHolder wpHolder = (WayPointHolder) layers.getOverlay(2);
				wpHolder.addWayPoint(wayPoint);
				if (layers.markerOverlay != null && layers.markerOverlay.isVisible()) {
					layers.removeOverlay(24);
				}
				mapActivity.getMapView().requestRedraw();
			}

			// waypoint_0_created is filled with the waypoint name.
			final String msg = StringFormatter.getFormattedString(getContext(),
					R.string.waypoint_0_created,
					new Object[]{wayPoint.getName()});
			Toast.makeText(getActivity(), msg,
					Toast.LENGTH_SHORT).show();
		} else {
			wayPointDb.updatePoint(wayPoint);
			Toast.makeText(getActivity(), R.string.changes_saved,
					Toast.LENGTH_SHORT).show();
		}
		getDialog().dismiss();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any text change enables Save.
		updateOkState();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				saveWayPoint();
				handled = true;
				break;
			default:
				break;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stays true when the bundle holds neither key; wayPoint is then null and onCreateDialog
		// shows the no-data message.
		isNew = true;

		final Bundle args = getArguments();
		wayPointDb = WayPointStore.getInstance(getContext());

		if (args == null) {
			// Only a missing bundle throws; a bundle without either key is accepted.
			throw new IllegalStateException("Missing arguments!");
		}

		if (args.containsKey("wp_parc")) {
			wayPoint = args.getParcelable("wp_parc");
			// An id of -1L marks a waypoint not yet stored, so it is inserted on save.
			isNew = wayPoint.getId() == -1L;
		} else if (args.containsKey("wpId")) {
			wayPoint = wayPointDb.getById(args.getLong("wpId"));
			// A waypoint looked up by id is always treated as an edit.
			isNew = false;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg;
		//
		// create UI
		//
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Covers both no key and a lookup that produced no waypoint; the dialog then offers no
		// form and no Save.
		if (wayPoint == null) {
			builder.setMessage(R.string.no_data);
			dlg = builder.create();
		} else {
			final LayoutInflater inflater = getActivity().getLayoutInflater();
			final View layout = inflater.inflate(R.layout.waypoint_edit, null);

			// Existing waypoints keep the layout's default title.
			if (isNew) {
				TextView tvTitle = (TextView) layout.findViewById(R.id.tv_title);
				tvTitle.setText(R.string.new_waypoint);
			}

			flipper = (ViewFlipper) layout.findViewById(R.id.viewflipper);

			TextView tvCoords = ((TextView) layout.findViewById(R.id.tv_coords));
			CoordFormatter coordFormatter = CoordFormatterFactory.createFormatter(getContext());
			// Coordinates are only displayed; nothing in the dialog changes them.
			tvCoords.setText(coordFormatter.formatGeoPosition(wayPoint.getPoint()));

			final GridView gvIcons = (GridView) layout.findViewById(R.id.iconselect_gridview);
			iconRepo = new WaypointIconFactory(getActivity());

			iconButton = (ImageButton) layout.findViewById(R.id.bt_icon);
			iconButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Slides left to the icon page and fades Save out while the grid is shown;
					// showMainPage reverses both.
					flipper.setInAnimation(getActivity(), R.anim.push_left_in);
					flipper.setOutAnimation(getActivity(), R.anim.push_left_out);
					flipper.setDisplayedChild(1);
					ViewAnimations.fadeOut(getContext(), okButton);
				}
			});
			layout.findViewById(R.id.iv_config_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMainPage();
				}
			});

			// set the view in the dialog
			nameEdit = (EditText) layout.findViewById(R.id.wp_name);
			descEdit = (EditText) layout.findViewById(R.id.wp_desc);

			WaypointIconFactory.Icon icon = iconRepo.getIcon(wayPoint.getCategory());
			iconButton.setImageResource(icon.getDrawableId());

			nameEdit.setText(wayPoint.getName());
			descEdit.setText(wayPoint.getDescription());
			descEdit.setOnEditorActionListener(this);
			// Watchers are attached after the texts are set, so filling the fields does not enable
			// Save.
			nameEdit.addTextChangedListener(this);
			descEdit.addTextChangedListener(this);

			nameEdit.selectAll();

			WaypointIconFactory iconFactory = new WaypointIconFactory(getActivity());

			//build a set of icons to choose from
			final ArrayList<WaypointIconFactory.Icon> iconList = new ArrayList<>();
			// Each id from getIds(0) becomes one grid entry; onItemClick passes the item id, not
			// the position, to selectIcon, so the grid's item ids must be icon ids.
			for (int iconId : WaypointIconFactory.getIds(0)) {
				iconList.add(iconFactory.getIcon(iconId));
			}

			IconGridAdapter adapter = new IconGridAdapter(getActivity(), inflater, iconList);
			gvIcons.setAdapter(adapter);

			gvIcons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					selectIcon((int) id);
					showMainPage();
				}
			});

			// set the view to the dialog
			builder.setView(layout);

			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The keyboard is hidden first because saveWayPoint dismisses the dialog.
					ScreenUtil.hideKeyboard(getContext(), nameEdit);
					saveWayPoint();
				}
			});

			dlg = builder.create();
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					// New waypoints can be saved unchanged; existing ones need a text edit or icon
					// change before Save is enabled.
					if (!isNew) okButton.setEnabled(false);
				}
			});
		}
		return dlg;
	}
}
