/*
 * Shows a grid of trip data fields that stay in step with a bound tracking service, and keeps an
 * action-bar status line and toolbar items in line with the service's state flags. The service
 * connection registers a callback whose binder-thread events become bit-coded messages to a
 * main-thread Handler; that handler refreshes fields, runs a 500 ms refresh loop while a feature
 * is active, and rebuilds the menu and status views. Double taps and the per-field overflow menu
 * open a popup covering two-by-two grid cells, which the back key and a second double tap dismiss
 * first. Binding happens in onResume and unbinding in onPause, so service is only set between
 * those calls once connected.
 */
package com.miberen.mapapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miberen.mapapp.dlg.ListSelectDialog;
import com.miberen.mapapp.dlg.MultiChoiceDialog;
import com.miberen.mapapp.dlg.SingleChoiceDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Orientation;
import com.miberen.mapapp.ui.AGridLayout;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;
import com.miberen.mapapp.views.Copyable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The 'TripMaster' Activity.
 */
public class TripMasterActivity extends TrackRecordActivity implements View.OnClickListener, ListSelectDialog.OnItemSelectedListener,
		SingleChoiceDialog.SelectionListener {

	/** The 'trip master' collection of fields. */
	private TrackDataFieldsManager itemManager;

	/** The view to display the current status of the tracking service. */
	private ViewFlipper statusFlipper;

	/** Flag to check if service is bound. */
	private boolean bound;

	/** The grid holding the field views. */
	private AGridLayout gridLayout;

	/** The internal gesture detector. */
	private GestureDetector gestureDetector;

	/** The popup view. */
	private PopupWindow popupWindow;

	/** Rows & colums for the layout. */
	private int rows, columns;

	/** Result of the hit test. */
	private View hitView;

	/** ActionBar instance. */
	private ActionBar actionBar;

	/** Tracker obtained from the application (may be null). */
	private AdController adHelper;

	/** The message handler. */
	private Handler messageHandler = new Handler() {
		// Bits of msg.what select independent actions, so one message can combine them: 5 (sent on
		// connect) is 1 plus 4, refreshing the fields and then reading the state flags.
		@Override
		public void handleMessage(Message msg) {
			if ((msg.what & 1) == 1)
				itemManager.refresh();

			// Message 2 re-posts itself every 500 ms, so fields keep refreshing until a message
			// with state flags of zero, or onPause, removes the pending 2.
			if ((msg.what & 0x2) == 0x2) {
				itemManager.refresh();
				sendEmptyMessageDelayed(2, 500);
			}

			if ((msg.what & 0x4) == 0x4) {
				try {
					// The value from getStateFlags is used as the service state bit set. 1984
					// is 64 + 128 + 256 + 512 + 1024, the recording, goto, routing and both
					// following bits tested in updateStatusViews, so any active feature starts the
					// 500 ms refresh loop.
					int flagsCurrent = service.getStateFlags();
					// Menu and status views are both rebuilt from the same flags read, so they
					// cannot disagree within one update.
					refreshOptionsMenu(flagsCurrent);
					updateStatusViews(flagsCurrent);
					// recording, goto, routing or following position
					if (BitFlags.hasFlag(flagsCurrent, 1984))
						messageHandler.sendEmptyMessage(2);
					else if (flagsCurrent == 0) {
						messageHandler.removeMessages(2);
					}
					itemManager.onDataChanged(flagsCurrent);
				} catch (RemoteException e) {
					AppLog.logException(e);
				}
			}
		}
	};

	/** Service connection for the tracking service. */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The AIDL proxy is stored in the inherited service field, which the menu code and toggle
		// actions read; the initial message 5 pulls the current state at once instead of waiting
		// for a state callback.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			TripMasterActivity.this.service = ITrackingService.TrackingServiceStub.asInterface(service);

			try {
				TripMasterActivity.this.service.registerListener(trackListener);
				itemManager.setService(TripMasterActivity.this.service);
				messageHandler.sendEmptyMessage(5);
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			// bound is set even if registration threw, so onPause still unbinds this connection.
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				service.unregisterListener(trackListener);
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			// Clearing service makes onCreateOptionsMenu fall back to flags 0 and
			// unbindTrackingService skip unregistering.
			service = null;
			bound = false;
		}
	};

	/** The listener to pass on to the {@link ITrackingService}. */
	private TrackingCallback trackListener = new TrackingCallback.Stub() {
		// Callbacks arrive on a binder thread, so each one only posts a message; all view work
		// then happens on the thread that created messageHandler.
		@Override
		public void onLocationChanged(Location location, boolean headingCertain, float heading, int accuracyLevel) {
			messageHandler.sendEmptyMessage(1);
		}

		@Override
		public void onLocationChanged(Location location, boolean headingCertain, float heading, int accuracyLevel, boolean fromCompass,
									  boolean pointStored) {
		}

		@Override
		public void onStateChanged(int newFlags, int oldFlags) {
			messageHandler.sendEmptyMessage(4);
		}

		@Override
		public void onPositionChanged(AGeoPoint gp) {
		}

		@Override
		public void onOrientationChanged(Orientation orientation) {
		}
	};

	/** Trick to get the position of a view on screen. */
	int[] screenPos = new int[2];

	/** Trick to get the position of a view in the grid. */
	private int[] gridPos = new int[2];

	/**  Gesture listener for double tap detection  */
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
		}

		/**
		 * A double tap while a popup is showing only closes it; a new popup opens only when none
		 * was showing.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {

			if (dismissPopup()) {
				View hitView = findViewAt(gridLayout, (int) e.getX(), (int) e.getY());
				if (hitView != null) {
					showItemPopup(hitView);
				}
			}

			return true;
		}
	}

	/**  Clean up.  */
	private void unbindTrackingService() {
		AppLog.logInfo(getClass().getName() + "#unbindService()");
		// If unregisterListener throws, unbindService is skipped and bound stays true, so the next
		// onPause tries again.
		if (bound && (serviceConnection != null)) {
			try {
				if (service != null)
					service.unregisterListener(trackListener);
				unbindService(serviceConnection);
				bound = false;
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
		}
	}

	/**  Show the popup for an item.  */
	private void showItemPopup(View hitView) {
		// fieldIdOfView returns -1 for views that are not known field views, and then no popup is
		// shown.
		final int pos = itemManager.fieldIdOfView(hitView);
		if (pos == -1)
			return;

		final PopupPlacement popupPlacement = getPopupBounds(hitView);

		// A fresh field view of the same field id is created for the popup and takes its content
		// from the tapped view when it supports Copyable.
		final View popupView = itemManager.viewFactory.createView(getApplicationContext(), pos);

		if (popupView instanceof Copyable) {
			((Copyable) popupView).copyFrom(hitView);

			float sizeSrc = Math.max(hitView.getWidth(), hitView.getHeight());
			float sizeTrg = Math.max(popupPlacement.width, popupPlacement.height);
			float factor = Math.max(1f, sizeTrg / sizeSrc * .95f);
			factor = Math.min(1.5f, factor);
		}

		final View ibOverflow = popupView.findViewById(R.id.ib_overflow);
		// In the popup the field's overflow button is reused as a close button instead of opening
		// the field menu.
		ibOverflow.setBackgroundResource(R.drawable.jk_tb_close_state);
		ibOverflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopup();
			}
		});

		// The popup is created focusable, so it receives key and touch input while it is showing.
		popupWindow = new PopupWindow(popupView, popupPlacement.width, popupPlacement.height, true);
		popupWindow.setAnimationStyle(R.style.popup_anim_fade);
		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tm_item_bg)));
		popupWindow.showAtLocation(gridLayout, popupPlacement.gravity, popupPlacement.x, popupPlacement.y);

		// The popup view is registered with the manager under the field id so it is updated like a
		// grid cell; the dismiss listener unregisters it, whichever way the popup closes.
		itemManager.setPendingPosition(popupView, pos);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				itemManager.clearPending(popupView);
			}
		});

	}

	/** Get the shared preferences instance. */
	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Compute the popup bounds for a grid item, spanning the item and its neighbour cells
	 * (towards the left / top when the item is in the last column / row).
	 */
	private PopupPlacement getPopupBounds(View view) {
		// Returns null when the view is not a cell of the grid.
		if (!gridLayout.getViewPosition(view, gridPos)) {
			return null;
		}
		int col = gridPos[0];
		int row = gridPos[1];
		// The popup spans the item and one neighbour in each direction, stepping back when there
		// is no cell beyond. With 3 columns and 4 rows, an item at column 2, row 1 is in the last
		// column, so the corners are (1,1) and (2,2); an item at (0,0) uses corners (0,0) and
		// (1,1).
		boolean lastCol = col == columns - 1;
		boolean lastRow = row == rows - 1;
		View corner1 = gridLayout.getView(lastCol ? col - 1 : col, lastRow ? row - 1 : row);
		View corner2 = gridLayout.getView(lastCol ? col : col + 1, lastRow ? row : row + 1);
		return new PopupPlacement(corner1, corner2);
	}

	/**  Get the extra view at the specified coordinates.  */
	protected View findViewAt(View parent, int x, int y) {
		// hitView is reset first because hitTestView only assigns it on a hit; without the reset a
		// miss would return the previous result.
		this.hitView = null;
		hitTestView(parent, x, y);
		// A hit on a configured field view is returned as is; any other hit is mapped to its
		// parent, which yields the field view when the deepest hit is a direct child of one, for
		// example a text view inside a grid cell.
		return hitView != null ? (itemManager.config.views.contains(hitView) ? hitView : (View) hitView.getParent()) : hitView;
	}

	/** Hit test for a view and its children. */
	private void hitTestView(View v, int x, int y) {
		// Bounds are compared in screen coordinates taken from getLocationOnScreen, written into
		// the shared screenPos array.
		v.getLocationOnScreen(screenPos);
		Rect r = new Rect(screenPos[0], screenPos[1], screenPos[0] + v.getWidth(), screenPos[1] + v.getHeight());
		// Recursion descends only into views containing the point, and later children overwrite
		// hitView, so the deepest and last matching child in child order wins.
		if (r.contains(x, y)) {
			hitView = v;

			if ((v instanceof ViewGroup)) {
				ViewGroup vg = (ViewGroup) v;
				int childCnt = vg.getChildCount();
				for (int i = 0; i < childCnt; i++) {
					View cv = vg.getChildAt(i);
					hitTestView(cv, x, y);
				}
			}
		}
	}

	/** Start or stop track recording. */
	private void toggleTrackRecording() {
		try {
			TrackingUiHelper.onTrackActionRequested(this, service);
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	/**  Update status views on global service state changes.  */
	private void updateStatusViews(int flagsCurrent) {
		// Flipper child 2 is the two-line feature status, child 1 the waiting text and child 0 the
		// idle view; setDisplayedChild is only called when the shown child differs.
		int currPos = statusFlipper.getDisplayedChild();
		boolean recActive = BitFlags.hasFlag(flagsCurrent, TrackingService.STATE_TRACKING_ACTIVE);
		boolean routingActive = BitFlags.hasFlag(flagsCurrent, TrackingService.STATE_ROUTING_ACTIVE);
		boolean gotoActive = BitFlags.hasFlag(flagsCurrent, TrackingService.STATE_GOTO_ACTIVE);
		boolean followingPosition = BitFlags.hasFlag(flagsCurrent, TrackingService.STATE_LOCATE_ME_NETWORK_ACTIVE);
		boolean followingGpsPosition = BitFlags.hasFlag(flagsCurrent, TrackingService.STATE_LOCATE_ME_GPS_ACTIVE);
		// Network and GPS following count as one feature. For example, recording plus goto gives a
		// count of 2, so the multi-feature branch below is used.
		int navFeatureCount = (recActive ? 1 : 0) + (routingActive ? 1 : 0) + (gotoActive ? 1 : 0) + ((followingPosition || followingGpsPosition) ? 1 : 0);
		if (navFeatureCount == 1) {
			// Exactly one feature is active; the branches are checked in order recording,
			// goto/routing, following, and only following uses the second line, to name GPS or
			// network.
			if (recActive) {
				TextView tv = (TextView) statusFlipper.findViewById(R.id.status_textview_multi_main);
				tv.setText(R.string.recording_track);
				statusFlipper.findViewById(R.id.status_textview_multi_sub).setVisibility(View.GONE);
				if (currPos != 2)
					statusFlipper.setDisplayedChild(2);
			} else if (gotoActive || routingActive) {
				TextView tv = (TextView) statusFlipper.findViewById(R.id.status_textview_multi_main);
				tv.setText(gotoActive ? R.string.goto_active : R.string.routing_active);
				statusFlipper.findViewById(R.id.status_textview_multi_sub).setVisibility(View.GONE);
				if (currPos != 2)
					statusFlipper.setDisplayedChild(2);
			} else if (followingPosition || followingGpsPosition) {
				TextView tv = (TextView) statusFlipper.findViewById(R.id.status_textview_multi_main);
				tv.setText(R.string.follow_position);
				tv = (TextView) statusFlipper.findViewById(R.id.status_textview_multi_sub);
				tv.setVisibility(View.VISIBLE);
				tv.setText(followingGpsPosition ? CM.getName("gps") : CM.getName("network"));
				if (currPos != 2)
					statusFlipper.setDisplayedChild(2);
			}
		} else if (navFeatureCount > 1) {
			TextView tv = (TextView) statusFlipper.findViewById(R.id.status_textview_multi_main);
			if (recActive) {
				tv.setText(R.string.recording_track);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) statusFlipper.findViewById(R.id.status_textview_multi_sub);
			if (routingActive || gotoActive) {
				if (routingActive && gotoActive) {
					tv.setText(R.string.goto_and_routing_active);
				} else if (routingActive) {
					tv.setText(R.string.routing_active);
				} else if (gotoActive) {
					tv.setText(R.string.goto_active);
				}
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			if (currPos != 2)
				statusFlipper.setDisplayedChild(2);
		}

		// waiting for a location or fix
		else if (BitFlags.hasFlag(flagsCurrent, 62)) {
			TextView tv = (TextView) statusFlipper.findViewById(R.id.status_waiting_textview);
			tv.setText(BitFlags.hasFlag(flagsCurrent, TrackingService.STATE_LOCATE_ME_NETWORK) ? R.string.waiting_for_location
					: R.string.waiting_for_gps_fix);
			if (currPos != 1)
				statusFlipper.setDisplayedChild(1);
		} else if (flagsCurrent == 0) {
			if (currPos != 0)
				statusFlipper.setDisplayedChild(0);
		}
	}

	/**  Reset the layout by refreshing all fields.  */
	private void resetLayout() {
		// restoreFields resets the field layout in the manager; message 1 then refreshes every
		// field value.
		itemManager.restoreFields();
		messageHandler.sendEmptyMessage(1);
	}

	/**
	 * Update the action bar status (and decide what to show).
	 *
	 * @param srvcState The current service state.
	 */
	private void refreshOptionsMenu(int srvcState) {
		// srvcState is not used here; invalidating makes the system call onCreateOptionsMenu
		// again, which reads fresh flags from the service itself.
		supportInvalidateOptionsMenu();
	}

	/** Reset the item at the specified position (if allowed).  */
	private void resetItem(int pos) {
		// sendCommand is passed the field id from fieldIdOfView, and message 1 refreshes the
		// fields so the reset value shows at once.
		itemManager.sendCommand(pos);
		messageHandler.sendEmptyMessage(1);
	}

	/**
	 * @return false, if an active popup was dismissed now, true if no popup was showing.
	 */
	private boolean dismissPopup() {
		// The return value lets callers treat the same gesture or key press as "close the popup"
		// first, and act normally only when nothing was open.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return false;
		}
		return true;
	}

	/** Show a dialog with choices 'reset'able.  */
	private void showResetDialog() {
		Collection<Integer> aval = itemManager.getAvailableIds();
		ArrayList<Integer> resids = new ArrayList<Integer>();
		ArrayList<String> res = new ArrayList<String>();
		for (Integer id : aval) {
			// Only filter fields are offered, matching the condition under which the overflow menu
			// shows its reset entry.
			if (itemManager.isFilterField(id)) {
				resids.add(id);
				res.add(TrackDataFieldsManager.getLabel(TripMasterActivity.this, id));
			}
		}
		int size = resids.size();
		String[] lbl = res.toArray(new String[size]);
		// Labels and return values are parallel arrays, so a choice at index i returns the field
		// id resids.get(i); with no filter fields both are empty.
		int[] retVals = new int[size];
		for (int i = 0; i < size; i++)
			retVals[i] = resids.get(i).intValue();

		MultiChoiceDialog dlg = new MultiChoiceDialog();
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.reset));

		args.putString("bt.pos.txt", getString(R.string.reset));
		args.putStringArray("slct.arr", lbl);
		args.putIntArray("slct.retvals.arr", retVals);
		// Action 405 is the request code the dialog hands back to onSelected, where each chosen
		// field id gets sendCommand.
		args.putInt("action", 405);
		dlg.setArguments(args);
		FragmentDialogs.showDialog(TripMasterActivity.this, dlg);
	}

	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public void onItemSelected(int reqId, int fieldId, Intent data) {
		switch (reqId) {
		// Request 2 is the code passed to showGroupDialog from the overflow menu; the "used_field"
		// extra carries the field id being replaced, and nothing changes when it is missing.
		case 2:
			if (data != null && data.hasExtra("used_field")) {
				int pos = data.getIntExtra("used_field", -1);
				itemManager.replaceField(pos, fieldId);
			}
			break;
		}
	}

	@Override
	public void onSelected(int reqCode, int[] resId) {
		switch (reqCode) {
		case 405:
			for (int pos : resId) {
				itemManager.sendCommand(pos);
			}
			// One refresh follows all selected resets rather than one per field.
			messageHandler.sendEmptyMessage(1);
			break;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes through the gesture detector before the views; an event it consumes,
		// such as a double tap, never reaches the grid's children.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the right-push animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	// ---------------------------------------------------------------------------------------------------------------
	// View.OnClickListener
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(final View overflowView) {
		// The overflow button is a direct child of its field view, so its parent identifies the
		// field id.
		final View parent = (View) overflowView.getParent();

		// If the parent is not a field view the id is -1 and is passed on as is to the menu
		// actions.
		final int position = itemManager.fieldIdOfView(parent);
		PopupMenu mnu = new PopupMenu(this, overflowView);
		mnu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean retVal = true;
				int itemId = item.getItemId();
				switch (itemId) {
				case (1):
					DialogHelper.showGroupDialog(TripMasterActivity.this, itemManager, position, 2);
					break;
				case (2):
					resetItem(position);
					break;
				case (3):
					showItemPopup(parent);
					break;
				default:
					retVal = false;
					break;
				}

				return retVal;
			}
		});
		Menu menu = mnu.getMenu();
		// Menu item ids 1, 3 and 2 map to replace, maximize and reset in the listener above; reset
		// is only added for filter fields.
		menu.add(0, 1, 0, StringFormatter.concatResource(this, R.string.replace_with, new String[]{"\u2026"}));
		menu.add(0, 3, 0, "Maximize");
		if (itemManager.isFilterField(position)) {
			menu.add(0, 2, 0, R.string.reset);
		}
		mnu.show();
	}

	// ---------------------------------------------------------------------------------------------------------------

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tripmaster);

		gestureDetector = new GestureDetector(this, new DoubleTapListener());

		gridLayout = (AGridLayout) findViewById(R.id.agridlayout);
		int[] cols_rows = new int[2];
		// computeLayoutColumns fills index 0 with the column count and index 1 with the row count.
		DialogHelper.computeLayoutColumns(this, cols_rows);
		columns = cols_rows[0];
		rows = cols_rows[1];
		gridLayout.setCols(columns);
		gridLayout.setRows(rows);

		ArrayList<View> views = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		Resources r = getResources();
		int margin = r.getDimensionPixelSize(R.dimen.dp1);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				View item = inflater.inflate(R.layout.ns_tripmaster_fragment_item, gridLayout, false);
				// Cell ids encode position as row * 10 + col, so the cell at row 2, column 3 gets
				// id 23.
				item.setId(row * 10 + col);

				AGridLayout.GridLayoutParams lp = new AGridLayout.GridLayoutParams(col, row);
				lp.topMargin = margin;
				lp.bottomMargin = 0;
				// Every cell gets a top margin of dp1, and only columns after the first get a left
				// margin, leaving one-margin gaps between neighbours.
				lp.leftMargin = col == 0 ? 0 : margin;
				lp.rightMargin = 0;
				gridLayout.addView(item, lp);
				// views is filled row by row, and this list is the set of field views findViewAt
				// treats as hits.
				views.add(item);
			}
		}

		// The manager is built after all cells are inflated because it receives the finished view
		// list.
		itemManager = new TrackDataFieldsManager(this, getLayoutInflater(), new ViewSetting.DefaultViewSetting(this, views,
				getClass().getName()), this);

		SharedPreferences prefs = getPrefs();
		boolean keepScreenOn = prefs.getBoolean("cb_keep_display_active", false);
		gridLayout.setKeepScreenOn(keepScreenOn);

		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

		actionBar.setCustomView(R.layout.tripmaster_status);
		statusFlipper = (ViewFlipper) actionBar.getCustomView().findViewById(R.id.status_viewflipper);
		boolean isLandscape = r.getBoolean(R.bool.landscape);
		// The waiting text is set to 12sp in portrait when getMinScreenSizeDp returns at most 420.
		if (!isLandscape && (ScreenUtil.getMinScreenSizeDp(this) <= 420)) {
			((TextView) statusFlipper.findViewById(R.id.status_waiting_textview)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}

		// Ad controller setup is skipped when the pro feature is unlocked, so adHelper stays null
		// and the home action shows no interstitial.
		if (!AppHelper.isProFeatureUnlocked(this)) {
			MapAppBase app = AppHelper.getMapApp(this);
			adHelper = app.getAdController(this);
			if (null != adHelper) {
				adHelper.loadInterstitial(this);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {
			// Without a connected service the icons are chosen for flags 0.
			int flagsCurrent = 0;
			if (null != service) {
				flagsCurrent = service.getStateFlags();
			}
			MenuItem mi = menu.add(0, 401, Menu.NONE, R.string.my_location);
			mi.setIcon(TrackToolbarIcons.getLocateMeIcon(flagsCurrent));
			MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

			// In promap mode the record and navigation items are left out and only locate-me is
			// shown among the service items.
			boolean promapMode = ProviderDefaults.defaultProvider == MapProviders.TileProvider.AMAZON && !AppHelper.hasGpsFeature(this);
			if (!promapMode) {
				mi = menu.add(0, 402, Menu.NONE, R.string.record_track);
				mi.setIcon(TrackToolbarIcons.getTrackRecordIcon(flagsCurrent));
				mi.setTitle(R.string.record_track);
				MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

				mi = TileMapActivity.buildNavMenu(menu, flagsCurrent).getItem();
				mi.setIcon(TrackToolbarIcons.getNavIcon(flagsCurrent));
				MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}

		// Id 405 opens the reset dialog, which in turn uses 405 as its request code.
		MenuItem mi = menu.add(0, 405, Menu.NONE, R.string.reset_values);
		mi.setIcon(R.drawable.jk_tb_reset);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		mi = menu.add(0, 404, Menu.NONE, R.string.reset_layout);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

		mi = menu.add(Menu.NONE, 7, Menu.NONE, R.string.preferences);
		mi.setIcon(R.drawable.jk_nav_preferences_vector);
		MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Field choices are saved when the activity is destroyed.
		itemManager.saveFieldIds();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean retVal = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			retVal = super.onKeyDown(keyCode, event);
			break;
		// Back first closes an open popup and is consumed; only with no popup does it reach the
		// default handling, which leaves the activity.
		case KeyEvent.KEYCODE_BACK: {
			if (dismissPopup())
				retVal = super.onKeyDown(keyCode, event);
			else
				retVal = true;
		}
			break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = true;
		switch (item.getItemId()) {
		case 401:
			// The 30x ids are handled for items that the nav menu built in onCreateOptionsMenu may
			// add.
			TrackingUiHelper.toggleLocateMe(this, service);
			break;

		case 402:
			toggleTrackRecording();
			break;

		case 404:
			resetLayout();
			break;

		case 405:
			showResetDialog();
			break;

		case 303:
			stopRouting();
			break;

		case 301:
			stopGoto();
			break;

		case 305:
			TrackingUiHelper.applyServiceState(this, service);
			break;

		case 302:
			FragmentDialogs.showDialog(TripMasterActivity.this, new WayPointPickerDialog());
			break;

		case 304:
			FragmentDialogs.showDialog(TripMasterActivity.this, new RouteChooserDialog());
			break;

		case 7:
			if (Build.VERSION.SDK_INT < 11) {
				startActivity(new Intent(TripMasterActivity.this, NSOptionsActivity.class));
			} else {
				startActivity(new Intent(TripMasterActivity.this, NSOptionsActivity.class));
			}
			break;

		case android.R.id.home:
			// The interstitial is requested before the activity finishes; adHelper is null when
			// ads were not set up.
			if (null != adHelper) {
				adHelper.showInterstitial(this);
			}
			if (Build.VERSION.SDK_INT < 21) {
				finish();
			} else {
				finishAfterTransition();
			}
			break;

		default:
			retVal = false;
			break;
		}

		return retVal;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The refresh loop is stopped before unbinding so no queued refresh runs against a service
		// being released.
		messageHandler.removeMessages(2);
		unbindTrackingService();
		// The popup is dismissed so it does not outlive the paused activity's window.
		dismissPopup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding with flags 0 does not create the service; the connection comes up once the
		// service is running. bound records whether bindService accepted the request.
		if (!bound)
			bound = bindService(new Intent(TripMasterActivity.this, TrackingService.class), serviceConnection, 0);
	}

	/**
	 * Screen rectangle from the top-left of corner1 to the bottom-right of corner2, used with
	 * NO_GRAVITY so x and y are absolute top-left offsets for showAtLocation.
	 */
	private static class PopupPlacement {
		int x, y, width, height, gravity;

		PopupPlacement(View corner1, View corner2) {
			gravity = Gravity.NO_GRAVITY;
			int[] screenPos = new int[2];
			corner1.getLocationOnScreen(screenPos);
			x = screenPos[0];
			y = screenPos[1];

			corner2.getLocationOnScreen(screenPos);
			int x2 = screenPos[0] + corner2.getWidth();
			int y2 = screenPos[1] + corner2.getHeight();
			// For example, corner1 at (0, 100) and corner2 at (200, 300) sized 200 by 150 give x =
			// 0, y = 100, width 400 and height 350.
			width = x2 - x;
			height = y2 - y;
		}
	}
}
