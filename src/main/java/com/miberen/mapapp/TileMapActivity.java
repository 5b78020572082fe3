/*
 * Runs the main map screen: it builds the views in onCreate, loads the starting layer in the
 * background and then initializes the map view, whose onReady callback drains the work queued
 * through runWhenReady and sets mapReady. The tracking service is bound in onResume and unbound in
 * onPause; its state flags reach applyServiceState on the UI thread, which derives syncMode, the
 * data-field type, the sync and north-up buttons and a menu rebuild. Location updates recenter and
 * optionally rotate the map while followLocation is on, and any touch stops following. Map
 * gestures are offered in turn to the route editor, the measure controller, the bbox overlay, the
 * waypoint overlay and the marker overlay. Search, add-waypoint and trim-bbox action modes each
 * keep a field that is non-null while the mode is shown, and their state survives recreation
 * through the saved-instance bundle.
 */
package com.miberen.mapapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.DontShowAgainDialog;
import com.miberen.mapapp.dlg.ListSelectDialog;
import com.miberen.mapapp.dlg.NameEntryDialog;
import com.miberen.mapapp.dlg.SingleChoiceDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Orientation;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.overlay.BoundingBoxOverlay;
import com.miberen.mapapp.overlay.CrosshairOverlay;
import com.miberen.mapapp.overlay.ScaleBarOverlay;
import com.miberen.mapapp.overlay.WayPointHolder;
import com.miberen.mapapp.overlay.WayPointOverlay;
import com.miberen.mapapp.provider.ProviderPlugin;
import com.miberen.mapapp.provider.LocationCriteria;
import com.miberen.mapapp.provider.ui.MarkerOverlayProvider;
import com.miberen.mapapp.provider.ui.OverlayCriteria;
import com.miberen.mapapp.search.NominatimUtils;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.task.OpenPrintTask;
import com.miberen.mapapp.task.PrintTask;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.task.ShareImageTask;
import com.miberen.mapapp.ui.AProgressbar;
import com.miberen.mapapp.ui.NorthUpButton;
import com.miberen.mapapp.ui.ProgressFragment;
import com.miberen.mapapp.ui.SMZoomControls;
import com.miberen.mapapp.util.AngleSmoother;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ArrayUtils;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.LocationUtil;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.ScreenUtil;
import com.miberen.mapapp.util.UnitFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main map screen. It hosts the tile map view, binds to the tracking service and mirrors the
 * service's state bits in the toolbar, data fields, sync button and north-up button. Work that
 * needs a loaded map is queued through runWhenReady and runs in onReady.
 */
public class TileMapActivity extends TrackRecordActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, TileCacheInfo.Listener, TileMapViewCallback,
		TrackListFragment.TrackSelectionListener, NameEntryDialog.OnNameResultListener, ListSelectDialog.OnItemSelectedListener,
		AlertOptionsDialog.OnAlertResultListener, SingleChoiceDialog.SelectionListener, ItemEventListener,
		WaypointListFragment.WaypointSelectionListener {

	/**
	 * Static, so it outlives a single activity instance. onResume hands it to
	 * showPendingLayerInfo, which consumes it and sets it back to null, so each info is acted on
	 * once.
	 */
	static LayerAddedOrUpdatedInfo pendingLayerInfo;

	/**
	 * Preference keys passed to DontShowAgainDialog: the first belongs to the snackbar hint in
	 * onScale, the second to a tap on the overzoom label.
	 */
	private static final String OVERZOOM_HINT = "overzoom_hint";
	private static final String OVERZOOM_TV_HINT = "overzoom_tv_hint";
	/**
	 * Minimum gap, in milliseconds, between two overzoom snackbars in onScale: 15000 ms is 15
	 * seconds.
	 */
	private static final long OVERZOOM_TV_HINT_MIN_TIME = 15000L;

	/**
	 * Keys written in onSaveInstanceState and read in onRestoreInstanceState. At most one action
	 * mode is restarted, checked in the order trim-bbox, add-waypoint, route editor.
	 */
	final static String BUNDLE_KEY_TRIMBBOX_IS_ACTIVE = "am.trimbbox.active";
	final static String BUNDLE_KEY_ADD_WAYPOINT_IS_ACTIVE = "am.addwp.active";
	final static String BUNDLE_KEY_ROUTE_IS_ACTIVE = "am.route.active";
	final static String BUNDLE_KEY_ROUTE_ROUTE_ID = "am.route.route_id";

	/**
	 * Set to true only at the end of onReady. It gates runWhenReady, the map position
	 * written by saveMapState and the zoom-control update in onResume.
	 */
	private boolean mapReady;
	/**
	 * Set in onServiceConnected, even when registering the callback throws, and cleared on
	 * disconnect or successful unbind. onResume binds only while it is false, so repeated resumes
	 * do not bind twice.
	 */
	private boolean serviceBound;
	private ImageButton locationSyncButton;
	private BroadcastReceiver storageLowReceiver;
	private BroadcastReceiver connectivityReceiver;
	private ImageView poweredByView;
	private LinearLayout attributionContainer;
	/**
	 * Non-null exactly while the trim-bbox mode is shown; closeActionMode, the back key and
	 * TrimBboxCallback.onDestroyActionMode set it back to null.
	 */
	private ActionMode trimBboxMode;
	/**
	 * Non-null while the add-waypoint mode is shown; WaypointAddCallback.onDestroyActionMode
	 * resets it. isAddWaypointActive reads only this field.
	 */
	private ActionMode addWaypointMode;
	/**
	 * Kept so that a change of the coordinate-format preferences can refresh the shown type
	 * through updateType while the mode is active.
	 */
	private WaypointAddCallback addWaypointCallback;
	/**
	 * Set when the search mode starts from the menu or the search key;
	 * SearchActionCallback.onDestroyActionMode sets it back to null.
	 */
	private ActionMode searchActionMode;
	private MeasureController measureController;
	/**
	 * Read from the preference "mrkr.lng_clck" in onCreate and kept current in
	 * onSharedPreferenceChanged. When false, onMapTap reports a press that neither the route
	 * editor nor measuring took as unhandled.
	 */
	private boolean showLongPressMarkers;
	private TextView zoomScaleView;
	private TextView overZoomView;
	private View progressContainer;
	private AProgressbar progressBar;
	private TextView progressText;
	private NorthUpButton northUpButton;
	private MapLegendFragment mapLegend;
	/**
	 * True once the legend fragment has been added as a listener to the waypoint, track and route
	 * stores on its first opening; onDestroy removes those listeners only when it is true.
	 */
	private boolean legendLoaded;
	ScreenTileMapView mapView;
	/**
	 * The first call to centerOnLocation raises a zoom below 12 to 12 and then sets this, so later
	 * updates keep the user's zoom.
	 */
	private boolean centerSet;
	private Location lastLocation;
	/**
	 * Set at the start of onDestroy; showTutorial checks it because the tutorial is posted 1.5 s
	 * after onCreate and may arrive after teardown.
	 */
	private boolean finishing;
	/**
	 * Run once by the drawer listener when the left navigation drawer has closed, then cleared. A
	 * second runAfterDrawerClose before the close replaces the first action.
	 */
	private Runnable pendingDrawerAction;
	/**
	 * Built in onCreateOptionsMenu; applyServiceState closes it before asking for a menu rebuild
	 * so an open submenu does not show stale items.
	 */
	private SubMenu navSubMenu;
	/** The options menu, set in onCreateOptionsMenu. */
	Menu menu;
	/**
	 * Two-step exit: the first back press at the end of the back chain only shows a toast and sets
	 * this; onResume resets it.
	 */
	private boolean backPressed;
	/**
	 * True only after hideDataFieldsTemporarily actually hid visible fields, so restoreDataFields
	 * does not show fields that were hidden for other reasons.
	 */
	private boolean datafieldsHidden;
	/** The scale bar while it is hidden temporarily. */
	private BaseOverlay hiddenScaleBar;
	/**
	 * The bounded cache last chosen with bounds checking in setTileCache, kept so its bounding box
	 * and zoom range can be reused.
	 */
	private OobTileCache oobCache;
	/**
	 * The waypoint focused on the previous ACTION_DOWN. A second tap on the same waypoint clears
	 * the focus instead of keeping it.
	 */
	private WayPoint lastWaypoint;
	/**
	 * The time of the last overzoom snackbar in milliseconds, the step it was shown for, and
	 * whether the hint is still enabled.
	 */
	private long lastOverzoomTime;
	private boolean overzoomHintShown;
	private int lastOverzoomStep;
	/**
	 * The data-field height measured from the stub's layout parameters in ensureDataFields;
	 * updateScaleBarMargin adds it to the scale bar margin while the fields are active.
	 */
	private int datafieldHeight;
	/**
	 * Created on first use by getRequestQueue and shared by the place-name lookups.
	 */
	private RequestQueue httpRequestQueue;
	SMZoomControls zoomControls;
	RelativeLayout mainLayout;
	/** The id of the current layer. */
	protected long layerId;
	protected LayerRegistry layers;
	/** Do we need to follow location or rotate? */
	protected boolean syncMode;
	protected Vibrator vibrator;
	protected QuerySearchTask searchTask;
	Toolbar toolbar;
	DrawerLayout drawerLayout;
	NavigationDrawerFragment navDrawer;
	AdController adHelper;
	boolean toolbarBottom;
	boolean startupOk;
	boolean proLicensed;
	RouteEditController routeEditor;
	/**
	 * Banner height in pixels, set when the banner reports it is ready and added to the scale bar
	 * margin when the toolbar is at the top.
	 */
	int adHeight;
	private View zoomContainer;
	private NSOnMapDatafieldContainer datafields;
	private LayerManager layerManager;
	/** The id of the layer that was active before a layer with limited bounds was selected. */
	private long prevLayerId = -1L;
	/**
	 * Filled by runWhenReady before the map is ready; onReady runs every entry in insertion order
	 * and clears the list.
	 */
	private ArrayList<Runnable> pendingRunnables = new ArrayList<>();
	/**
	 * Starts true, so the first location fix centers the map; a touch in sync mode turns it off
	 * and the sync button turns it back on.
	 */
	protected boolean followLocation = true;
	/** Set on the first start of the app. */
	boolean showIntroOnStart = false;
	/** Whether the start intent was handled. */
	private boolean intentHandled = false;
	/**
	 * True when the preference "pref_list_map_orientation" is "track_up"; while tracking, the map
	 * is then turned to the heading reported by the service. The north-up button also toggles it.
	 */
	private boolean trackUp = true;
	/**
	 * When on, headings pass through angleSmoother before the map is rotated, so the map turns on
	 * a smoothed angle instead of each raw reading.
	 */
	private boolean filterOrientation = true;
	private AngleSmoother angleSmoother = new AngleSmoother(5);

	/**
	 * On connect the binder is wrapped, the callback registered and the current state flags
	 * applied at once, so the screen matches the service without waiting for the next state
	 * change.
	 */
	private ServiceConnection trackingConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ITrackingService.TrackingServiceStub.asInterface(binder);
			try {
				service.registerListener(trackingCallback);
				applyTrackState();
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unregistering on a dead connection may throw; the exception is only logged and the
			// references are cleared regardless.
			try {
				service.unregisterListener(trackingCallback);
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			service = null;
			serviceBound = false;
		}
	};

	/**
	 * Callback for all the actions from the service to the activity.
	 */
	private TrackingCallback trackingCallback = new TrackingCallback.Stub() {

		// Binder callbacks may arrive off the UI thread, so the state change is posted to the UI
		// thread before any view is touched.
		@Override
		public void onStateChanged(final int state, final int detail) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onServiceStateChangedUi(state, detail);
				}
			});
		}

		@Override
		public void onLocationChanged(Location location, boolean orientationEnabled, float orientation, int state) {
			layers.updateLocation(location, orientationEnabled, orientation, state, false);

			if (location.hasAccuracy() && mapView != null && mapView.getWidth() > 0) {
				float expectedScale = location.getAccuracy() * 2.0F;
				int zoomAccuracy = mapView.getZoomForScale(expectedScale, expectedScale);
				if (mapView.getZoomLevel() > zoomAccuracy) {
					setZoomLevelSafe(zoomAccuracy);
				}
			}

			lastLocation = location;
			centerOnLocation(location);
		}

		@Override
		public void onLocationChanged(Location location, boolean isTracking, float orientation, int state,
				boolean calledDirectly, boolean indoorMode) {
			onLocationUpdate(location, isTracking, orientation, state, calledDirectly, indoorMode);
		}

		@Override
		public void onPositionChanged(AGeoPoint point) {
			// Passes the service's selected point to the layer registry without touching the map
			// position.
			layers.setSelectedPoint(point);
		}

		@Override
		public void onOrientationChanged(Orientation orientation) {
		}
	};

	/**
	 * Scratch rectangles reused by showLocationMenu so a tap does not allocate new ones.
	 */
	private RectF tmpRectF = new RectF();
	private Rect tmpRect = new Rect();

	/**
	 * Unbind tracking service.
	 */
	private void unbindTrackingService() {
		// The callback is unregistered before unbinding; serviceBound is cleared only when both
		// calls complete without a RemoteException.
		if (serviceBound && trackingConnection != null) {
			try {
				service.unregisterListener(trackingCallback);
				unbindService(trackingConnection);
				serviceBound = false;
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
		}
	}

	private boolean confirmExit() {
		// Exit is allowed when there is no service or when the call fails; only a state that
		// ExitNotIdleDialog reports as blocking shows that dialog and returns false.
		boolean canExit = true;
		if (service != null) {
			try {
				if (ExitNotIdleDialog.isBlockingState(service.getStateFlags())) {
					FragmentDialogs.showDialog(this, new ExitNotIdleDialog());
					canExit = false;
				}
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
		}
		return canExit;
	}

	private void onTrackButton() {
		// The helper decides from the service state whether this starts or stops recording; a
		// RemoteException is only logged.
		try {
			TrackingUiHelper.onTrackActionRequested(this, service);
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	private void closeActionMode() {
		// Finishing the mode also runs TrimBboxCallback.onDestroyActionMode, which removes the
		// bbox overlay unless the cache dialog was opened.
		if (trimBboxMode != null) {
			trimBboxMode.finish();
			trimBboxMode = null;
		}
	}

	private void onSyncClick() {
		// Outside sync mode the button toggles locate-me in the service; inside it re-enables
		// following, which recenters on the last location and hides the button.
		if (!syncMode) {
			TrackingUiHelper.toggleLocateMe(this, service);
		} else {
			setFollowLocation(true);
		}
	}

	/**
	 * Only a touch during sync mode with following on turns following off. It is called on
	 * ACTION_DOWN and ACTION_POINTER_DOWN from onTouchStart.
	 */
	private void stopFollowing() {
		if (syncMode && followLocation) {
			setFollowLocation(false);
		}
	}

	private void hideSyncButton() {
		// hideView and showView post a fade, so both are safe to call from the service callbacks.
		hideView(locationSyncButton);
	}

	private void showSyncButton() {
		showView(locationSyncButton);
	}

	void showNorthUpButton() {
		showView(northUpButton);
	}

	private long readLayerId(SharedPreferences prefs, Intent intent) {
		// An id passed in the intent wins and is removed so a recreation does not apply it again.
		// Otherwise the stored id is used, and a missing one (default -1) becomes 0 through
		// Math.max.
		long layerId;
		if (intent != null && intent.hasExtra("layerId")) {
			layerId = intent.getLongExtra("layerId", 0L);
			intent.removeExtra("layerId");
		} else {
			layerId = Math.max(0L, prefs.getLong("map.layer.id", -1L));
		}
		return layerId;
	}

	static SubMenu buildNavMenu(Menu menu, int state) {
		// Builds the navigation submenu from the state bits tested with the masks 144 and 288.
		// Items 301 and 303 are added checked when their mode is running; items 302 and 304 start
		// them otherwise. The counter reaches 2 only when both modes run, and only then is the
		// stop-all item 305 added. The ids match the cases in onOptionsItemSelected.
		boolean gotoActive = BitFlags.hasFlag(state, 144);
		boolean routingActive = BitFlags.hasFlag(state, 288);
		SubMenu navSubMenu = menu.addSubMenu(R.string.nav_actions);
		menu.setGroupCheckable(12, true, false);
		int checked;
		if (gotoActive) {
			MenuItem item = navSubMenu.add(12, 301, 0, R.string.Goto);
			item.setIcon(TrackToolbarIcons.getGotoIcon(state));
			item.setCheckable(true);
			item.setChecked(true);
			checked = 1;
		} else {
			MenuItem item = navSubMenu.add(12, 302, 0, R.string.Goto);
			item.setIcon(TrackToolbarIcons.getGotoIcon(state));
			item.setCheckable(true);
			item.setChecked(false);
			checked = 0;
		}
		if (routingActive) {
			MenuItem item = navSubMenu.add(12, 303, 0, R.string.routing_active);
			item.setIcon(TrackToolbarIcons.getRoutingIcon(state));
			item.setCheckable(true);
			item.setChecked(true);
			checked++;
		} else {
			MenuItem routingItem = navSubMenu.add(12, 304, 0, R.string.start_route);
			routingItem.setIcon(TrackToolbarIcons.getRoutingIcon(state));
			routingItem.setCheckable(true);
			routingItem.setChecked(false);
		}

		if (checked > 1) {
			navSubMenu.add(12, 305, 0, R.string.stop_all).setIcon(R.drawable.jk_tb_stop);
		}
		return navSubMenu;
	}

	private void updateZoomAndOverzoomViews(float zoomScale, int overZoomStep) {
		// Only a base scale above 1 shows the label: a scale of 1.5 reads "1.5x". Views are looked
		// up on first use and hidden with INVISIBLE, which keeps their layout space.
		if (zoomScale > 1.0F) {
			if (zoomScaleView == null) {
				zoomScaleView = (TextView) findViewById(R.id.tv_zoomscale);
			}
			zoomScaleView.setText(new StringBuilder(Float.toString(zoomScale)).append("x").toString());
			zoomScaleView.setVisibility(View.VISIBLE);
		} else if (zoomScaleView != null) {
			zoomScaleView.setVisibility(View.INVISIBLE);
		}

		if (overZoomStep > 0) {
			if (overZoomView == null) {
				overZoomView = (TextView) findViewById(R.id.tv_overzoom);
				// The click listener is attached once, when the overzoom label is first looked up.
				// While DontShowAgainDialog.isShown reports true for the label key, a tap explains
				// overzoom; otherwise a tap resets it.
				overZoomView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (DontShowAgainDialog.isShown(TileMapActivity.this, OVERZOOM_TV_HINT)) {
							DontShowAgainDialog d = new DontShowAgainDialog();
							Bundle args = new Bundle();
							args.putString(DontShowAgainDialog.TITLE_KEY, getString(R.string.overzoom_active));
							args.putString(DontShowAgainDialog.MESSAGE_KEY, getString(R.string.overzoom_note));
							args.putString("pref_key", OVERZOOM_TV_HINT);
							d.setArguments(args);
							FragmentDialogs.showDialog(TileMapActivity.this, d);
						} else {
							mapView.resetOverZoom();
						}
					}
				});
			}
			// An overzoom step of 2 reads "+2".
			overZoomView.setText("+" + Integer.toString(overZoomStep));
			ViewAnimations.fadeIn(this, overZoomView);
		} else if (overZoomView != null) {
			overZoomView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Update the datafields for the current state.
	 */
	private void updateDataFieldsForType(int state, boolean active, int type) {
		// Each data-field type has its own preference and any type not listed falls back to the
		// recording key. A disabled preference hides the fields even though the state asked for
		// them, so the user's choice wins over the service state.
		if (active) {
			SharedPreferences prefs = getPrefs();
			String prefKey;
			switch (type) {
				case 2:
					prefKey = "cb.df.goto";
					break;
				case 3:
					prefKey = "cb.df.route";
					break;
				case 4:
					prefKey = "cb.df.locate_me";
					break;
				default:
					prefKey = "cb.df.record";
					break;
			}
			if (prefs.getBoolean(prefKey, true)) {
				showDataFields(type);
			} else {
				active = false;
			}
		}
		updateDataFieldsVisibility(active);
	}

	/**
	 * Center on the given location.
	 *
	 * @param location The new center.
	 */
	private void centerOnLocation(Location location) {
		// postInvalidate is used so the redraw request is valid from any thread; the first
		// centering also raises the zoom to at least 12.
		mapView.setMapCenter(location);
		if (!centerSet) {
			if (mapView.getZoomLevel() < 12) {
				setZoomLevelSafe(12);
			}
			centerSet = true;
		}
		mapView.postInvalidate();
	}

	private void onLocationUpdate(Location location, boolean indoorMode) {
		// A direct call: no tracking flag, no orientation and state 0, so the map is centered but
		// never rotated.
		onLocationUpdate(location, false, 0.0F, 0, true, indoorMode);
	}

	/**
	 * Act on location updates. The map is rotated and centered if it follows the location.
	 *
	 * @param location       The location.
	 * @param isTracking     Is tracking on?
	 * @param orientation    The current orientation.
	 * @param mapStatus      The track status.
	 * @param calledDirectly is this method called directly or from the tracking callback?
	 */
	private void onLocationUpdate(Location location, boolean isTracking, float orientation, int mapStatus,
								  boolean calledDirectly, boolean indoorMode) {
		// Skipped while the map or layers are not set up or the activity is finishing, since
		// service callbacks can arrive during teardown.
		if (mapView != null && layers != null && !isFinishing()) {
			layers.updateLocation(location, isTracking, orientation, mapStatus, indoorMode);
			lastLocation = location;
			if (followLocation) {
				// Rotation happens only in track-up mode, while tracking and for updates from the
				// service. Direct calls carry no real heading, so they must not turn the map.
				if (trackUp && isTracking && !calledDirectly) {
					if (filterOrientation) {
						float filtered = angleSmoother.pushAngle(orientation);
						mapView.rotateTo(filtered, false);
					} else {
						mapView.rotateTo(orientation, false);
					}
				}
				centerOnLocation(location);
				hideSyncButton();
			} else {
				showSyncButton();
				mapView.postInvalidate();
			}
		}
	}

	private void hideView(final View v) {
		// Nothing is posted when the view is already GONE; fadeOut is expected to leave it GONE.
		if (v.getVisibility() != View.GONE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewAnimations.fadeOut(TileMapActivity.this, v);
				}
			});
		}
	}

	private void loadLayerInfo(LayerAddedOrUpdatedInfo info) {
		// The layer is switched only when it differs from the current one, and without bounds
		// checking so no out-of-bounds dialog appears. A box then zooms one level deeper than the
		// fitting zoom, for example 11 when the box fits at 10.
		if (mapView.getTileCache().id != info.layerId) {
			setTileCache(LayerManager.getInstance(this).getInfo(this, info.layerId), false);
		}
		if (info.bbox != null) {
			AGeoPoint center = new AGeoPoint();
			info.bbox.getCenter(center);
			int zoom = mapView.getZoomLevelForBounds(info.bbox);
			mapView.setMapCenter(center);
			mapView.setZoomLevel(zoom + 1);
		}
		mapView.refresh();
	}

	private void applyOobCache(OobTileCache oobCache) {
		// A null cache is ignored; otherwise the map moves to the cache bounds with a zoom clamped
		// to the cache's range.
		if (oobCache != null) {
			zoomToBounds(oobCache.getBoundingBox(), oobCache.getMinZoomLevel(), oobCache.getMaxZoomLevel());
		}
	}

	private void zoomToBBox(BBox bbox, int zoomOffset) {
		// computeZoomForBounds clamps to the current cache's zoom range, so this never sets a zoom
		// the cache cannot show.
		MapPosition position = computeZoomForBounds(bbox, zoomOffset);
		mapView.setMapCenter(position.center);
		mapView.setZoomLevel(position.zoom);
	}

	/**
	 * Save the route.
	 *
	 * @param routeInfo
	 * @param continueEditing should the route editor be reset after saving?
	 */
	private void startRouteSave(final WayPoint routeInfo, final boolean continueEditing) {
		// Runs on a background thread with a progress UI. An existing route (key not -1) only has
		// its points updated from RouteState.geoPoints. A new route stores RouteState.mode as its
		// visit count and is inserted with the Route details when saveRouteRecord stored one,
		// otherwise with the plain points. The shared RouteState is cleared afterwards so a later
		// save cannot reuse it.
		new ProgressTask<Void, Void, Boolean>(this) {
			@Override
			protected Boolean doInBackground(Void... params) {
				RouteStore store = RouteStore.getInstance(TileMapActivity.this);
				if (routeInfo.key != -1L) {
					store.updateRoutePoints(routeInfo, RouteState.geoPoints);
				} else {
					routeInfo.visitCount = RouteState.mode;
					if (RouteState.route != null) {
						store.insertRouteWithDetails(routeInfo, RouteState.route);
					} else {
						store.insertPoints(routeInfo, RouteState.geoPoints);
					}
				}
				RouteState.geoPoints = null;
				RouteState.route = null;
				RouteState.mode = 0;
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// With continueEditing the editor is finished without asking to save again, since
				// the data was just stored; in both cases the route list opens.
				if (continueEditing) {
					routeEditor.finishAndSkipSave();
				}
				openRouteList();
			}
		}.execute();
	}

	/**
	 * Show a progress.
	 *
	 * @param msg
	 */
	private void showProgress(String msg) {
		// Any earlier progress fragment is removed first so only one is shown.
		// commitAllowingStateLoss lets this run from async callbacks after the state has been
		// saved; a null message falls back to the generic in-progress text.
		FragmentManager fm = getSupportFragmentManager();
		Fragment curr = fm.findFragmentByTag("frg_pgr");
		if (curr != null) {
			fm.beginTransaction().remove(curr).commitAllowingStateLoss();
		}
		ProgressFragment progressFragment = new ProgressFragment();
		Bundle b = new Bundle();
		b.putString("msg", msg == null ? getString(R.string.op_in_progress) : msg);
		b.putBoolean("lck_or", true);
		progressFragment.setArguments(b);
		fm.beginTransaction().add(R.id.mainlayout, progressFragment, "frg_pgr").commitAllowingStateLoss();
	}

	/**
	 * Open the search results activity/fragment.
	 */
	private void showSearchResults(String q, Location searchLoc, ArrayList<SearchResult> results) {
		// Phones open a separate activity with the results as extras; tablets embed the same data
		// as a fragment over the map. Both use the same keys, and the location is added only when
		// known.
		if (!isTablet()) {
			Intent i = new Intent(this, NSSearchResultFragmentActivity.class);
			i.putExtra(SearchResultsFragment.KEY_TITLE, q);
			if (searchLoc != null) {
				i.putExtra(SearchResultsFragment.KEY_LOCATION, searchLoc);
			}
			i.putParcelableArrayListExtra(SearchResultsFragment.KEY_RESULTS, results);
			startActivity(i);
		} else {
			SearchResultsFragment f = new ToolbarSearchResultsFragment();
			Bundle b = new Bundle();
			b.putString(SearchResultsFragment.KEY_TITLE, q);
			if (searchLoc != null) {
				b.putParcelable(SearchResultsFragment.KEY_LOCATION, searchLoc);
			}
			b.putParcelableArrayList(SearchResultsFragment.KEY_RESULTS, results);
			f.setArguments(b);
			showEmbeddedFragment(f);
		}
	}

	void setFollowLocation(boolean followLocation) {
		// Nothing happens when the value is unchanged. Turning following on recenters on the last
		// known location, if any, and hides the sync button; turning it off shows the button.
		if (this.followLocation != followLocation) {
			this.followLocation = followLocation;
			if (this.followLocation && lastLocation != null) {
				mapView.setMapCenter(lastLocation);
				mapView.postInvalidate();
			}
			if (followLocation) {
				hideSyncButton();
			} else {
				showSyncButton();
			}
		}
	}

	/**
	 * Load and display tracks.
	 *
	 * @param trackIds
	 * @param moveMapToBounds center the map on the loaded tracks
	 */
	private void loadTracksById(long[] trackIds, boolean moveMapToBounds) {
		// Null or empty arrays are ignored; the ids are boxed because TrackLoadTask takes Long
		// parameters.
		if (trackIds != null && trackIds.length >= 1) {
			new TrackLoadTask(moveMapToBounds).execute(ArrayUtils.toLongObjects(trackIds));
		}
	}

	/**
	 * Handle view intents.
	 *
	 * @param intent
	 * @return {@code true} if the intent was processed, {@code false} otherwise.
	 */
	private boolean handleViewIntent(Intent intent) {
		// A geo URI is shown as a single waypoint at zoom 14, named after its "qname" extra or
		// "geo", and the method still returns false. Payloads are queued with runWhenReady because
		// the map may not be initialized yet when this runs from onCreate.
		if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
			return false;
		}
		Bundle extras = intent.getExtras();
		String what = extras != null ? extras.getString("com.miberen.view.what") : null;
		String dataString = intent.getDataString();
		if (intent.getScheme() != null && dataString != null && dataString.startsWith("geo:")) {
			Location location = ShareHelper.parseGeoUri(dataString);
			if (location != null) {
				Bundle b = location.getExtras();
				String qName = b != null && b.containsKey("qname") ? b.getString("qname") : "geo";
				WayPoint wp = new WayPoint(-1L, qName, location, 14);
				ArrayList<WayPoint> wpts = new ArrayList<>();
				wpts.add(wp);
				runWhenReady(showWaypointsLater(wpts));
			}
			return false;
		}
		if (what == null) {
			return false;
		}

		// cases without a usable payload fall through to the next one
		switch (what) {
			case "com.miberen.view.wpoints_ids":
				if (intent.hasExtra("wps_ids")) {
					long[] ids = intent.getLongArrayExtra("wps_ids");
					if (ids != null && ids.length > 0) {
						runWhenReady(waypointIdsTask(ids));
						return true;
					}
				}
			case "com.miberen.view.wpoints": {
				ArrayList<WayPoint> wpts = AppHelper.getWayPointsExtra(intent);
				if (wpts != null && wpts.size() > 0) {
					runWhenReady(showWaypointsLater(wpts));
					return true;
				}
			}
			case "com.miberen.view.track":
			case "com.miberen.view.tracks": {
				final long[] trackIds = intent.getLongArrayExtra("trackIds");
				if (trackIds != null && trackIds.length > 0) {
					final boolean centerOnTracks = intent.getBooleanExtra("centerMapOnTrack", true);
					runWhenReady(new Runnable() {
						@Override
						public void run() {
							loadTracksById(trackIds, centerOnTracks);
						}
					});
					return true;
				}
			}
			case "com.miberen.view.route": {
				final long[] routeIds = intent.getExtras().getLongArray("routeIds");
				if (routeIds != null && routeIds.length > 0) {
					runWhenReady(new Runnable() {
						@Override
						public void run() {
							loadRoutes(routeIds);
						}
					});
					return true;
				}
			}
			case "com.miberen.edit.route": {
				final long[] routeIds = intent.getExtras().getLongArray("routeIds");
				if (routeIds != null && routeIds.length > 0) {
					runWhenReady(new Runnable() {
						@Override
						public void run() {
							layers.removeOverlay(10);
							openRouteEditor(routeIds[0]);
						}
					});
					return true;
				}
				break;
			}
			// Only this case and a route-edit intent without ids reach the bbox handling below.
			case "com.miberen.view.bbox":
				break;
			default:
				return false;
		}

		final Bundle args = intent.getExtras();
		// With a "zoom" extra the box center is shown at exactly that zoom; without it the box is
		// fitted through zoomToBounds.
		if (args != null && args.containsKey("bbox")) {
			runWhenReady(new Runnable() {
				@Override
				public void run() {
					BBox bbox = args.getParcelable("bbox");
					if (args.containsKey("zoom")) {
						AGeoPoint center = new AGeoPoint();
						bbox.getCenter(center);
						mapView.setMapCenter(center);
						mapView.setZoomLevel(args.getInt("zoom"));
						mapView.refresh();
					} else {
						zoomToBounds(bbox);
					}
				}
			});
		}
		return true;
	}

	private boolean closeAnyFragment(String... tags) {
		// Tags are tried in the given order and only the first fragment found is removed; the
		// result tells the back key whether something was closed.
		boolean fragmentClosed = false;
		FragmentManager fm = getSupportFragmentManager();
		for (String tag : tags) {
			Fragment f = fm.findFragmentByTag(tag);
			if (f != null) {
				FragmentTransaction tx = fm.beginTransaction();
				tx.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
				tx.remove(f).commit();
				fragmentClosed = true;
				break;
			}
		}
		return fragmentClosed;
	}

	void hideNorthUpButton() {
		hideView(northUpButton);
	}

	private void onMarkerTap() {
		showMarkerPopup();
	}

	/**
	 * Show the popup of the marker.
	 */
	private void showMarkerPopup() {
		// The popup needs both a selected point and its callout bounds; without either nothing is
		// shown.
		if (layers.markerOverlay != null) {
			WayPoint wpt = layers.markerOverlay.getSelectedPoint();
			Rect r = layers.markerOverlay.getCalloutBounds();
			if (wpt != null && r != null) {
				showWayPointPopup(r, wpt);
			}
		}
	}

	private void showLocationMenu() {
		// Runs only when the waypoint overlay has a focused point and can report its label bounds;
		// the float bounds are truncated into the int rectangle the popup menu needs.
		if (layers.waypointOverlay != null && layers.waypointOverlay.hasFocus()
				&& layers.waypointOverlay.getFocusedLabelBounds(tmpRectF)) {
			tmpRect.set((int) tmpRectF.left, (int) tmpRectF.top, (int) tmpRectF.right, (int) tmpRectF.bottom);
			WayPoint wp = layers.waypointOverlay.getFocusedPoint();
			new MapPopupMenu.WayPointMenu(this, mainLayout, tmpRect, wp).attach();
		}
	}

	private void onLocationTap() {
		showLocationMenu();
	}

	private void syncLocation() {
		TrackingUiHelper.toggleLocateMe(this, service);
	}

	/**
	 * Save the current map center and zoom.
	 */
	private void saveMapState() {
		// The map position is written only after onReady; before that the values stored by an
		// earlier run stay in place. The layer id is always written, and the "scount" counter
		// grows by one per save, starting at 2 when none is stored.
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		if (mapReady) {
			editor.putInt("map.lat", AGeoPoint.degreesToMicro(mapView.getLatitude()));
			editor.putInt("map.lon", AGeoPoint.degreesToMicro(mapView.getLongitude()));
			editor.putInt("map.zoom", mapView.getZoomLevel());
			editor.putFloat("map.scale", mapView.getBaseScale());
		}
		editor.putLong("map.layer.id", layerId);
		editor.putInt("scount", prefs.getInt("scount", 1) + 1);
		PrefsHelper.applyEditor(editor);
	}

	/**
	 * Turns off {@link #followLocation} if the tracking service is not idle.
	 */
	private void updateFollowState() {
		boolean active;
		try {
			active = service != null && service.getStateFlags() != 0;
		} catch (RemoteException e) {
			AppLog.logException(e);
			// A failed call counts as an idle service, so followLocation is left as it is.
			active = false;
		}
		if (active && followLocation) {
			followLocation = false;
		}
	}

	private void dismissProgress() {
		// Uses the same tag as showProgress and commitAllowingStateLoss, because search and track
		// tasks call this from onPostExecute.
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag("frg_pgr");
		if (f != null) {
			fm.beginTransaction().remove(f).commitAllowingStateLoss();
		}
	}

	private void applyTrackState() {
		// Any exception is logged instead of thrown, so the connection callback that calls this
		// keeps running.
		try {
			applyServiceState(service.getStateFlags());
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	private void applyScaleBar() {
		// The margin is passed as argument when the scale bar overlay, id 11, is obtained from the
		// registry.
		int margin = AppHelper.getScaleBarMargin(this, mapView, toolbarBottom);
		layers.getOverlay(11, new Object[]{Integer.valueOf(margin)});
	}

	/**
	 * Update the bottom margin of the scale bar based on the data fields and the ad.
	 */
	private void updateScaleBarMargin() {
		// With the toolbar at the top the bottom margin is the default plus the data-field height
		// while the fields are active plus the ad height, for example 10 + 120 + 50 = 180 px. With
		// the toolbar at the bottom it is recomputed in portrait only. The map is refreshed only
		// when setBottomMargin reports a change.
		if (layers.isOverlayActive(11)) {
			ScaleBarOverlay scaleBar = (ScaleBarOverlay) layers.getOverlay(11);
			boolean dfShown = datafields != null && datafields.isActive();
			if (!toolbarBottom) {
				if (scaleBar.setBottomMargin(scaleBar.getDefaultBottomMargin() + (dfShown ? datafieldHeight : 0) + adHeight)) {
					mapView.refresh();
				}
			} else if (!getResources().getBoolean(R.bool.landscape)
					&& scaleBar.setBottomMargin(AppHelper.getScaleBarMargin(this, mapView, toolbarBottom))) {
				mapView.refresh();
			}
		}
	}

	private boolean isSystemUiSupported() {
		return false;
	}

	private boolean isFullscreen() {
		// Reads the fullscreen bit from the decor view's current system UI visibility.
		return (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
	}

	private boolean isAddWaypointActive() {
		return addWaypointMode != null;
	}

	private void ensureDataFields() {
		// Inflates the stub once. In landscape the column width sets the stub's width, in portrait
		// its height; the height is remembered for the scale bar margin before the fields are
		// registered.
		if (datafields == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.datafields);
			ViewGroup.MarginLayoutParams llp = (ViewGroup.MarginLayoutParams) stub.getLayoutParams();
			Resources res = getResources();
			boolean landscape = res.getBoolean(R.bool.landscape);
			NSOnMapDatafieldContainer.LayoutMetrics lm = NSOnMapDatafieldContainer.computeLayoutMetrics(this);
			llp.topMargin = res.getDimensionPixelOffset(R.dimen.dp1);
			if (landscape) {
				llp.width = lm.columnWidth;
			} else {
				llp.height = lm.columnWidth;
			}
			datafieldHeight = llp.height;
			datafields = (NSOnMapDatafieldContainer) stub.inflate();
			setDataFieldsShown(true);
		}
	}

	void showLayerToggle() {
		FragmentDialogs.showDialog(this, new LayerToggleDialog.TwoTabLayerToggleDialog(), "layerToggle");
	}

	private File printFile() {
		// The rendered map image is written to a fixed shared file, so each export replaces the
		// previous one.
		return FileShareHelper.getSharedFile(this, "print.png");
	}

	/**
	 * Compute the zoom level and center if a bbox should be shown on the map.
	 */
	private MapPosition computeZoomForBounds(BBox bbox, int zoomLevelOffset) {
		// Fit zoom plus offset, clamped to the current cache: a fit at 15 with offset -1 gives 14,
		// and with a cache maximum of 13 the result is 13.
		int zoom = mapView.getZoomLevelForBounds(bbox) + zoomLevelOffset;
		TileCacheInfo tc = mapView.getTileCache();
		int clampedZoom = Math.min(tc.getMaxZoomLevel(), Math.max(tc.getMinZoomLevel(), zoom));
		AGeoPoint center = new AGeoPoint();
		bbox.getCenter(center);
		return new MapPosition(center, clampedZoom);
	}

	private Runnable showWaypointsLater(final ArrayList<WayPoint> wpts) {
		// Wraps the list in a runnable so it can wait in runWhenReady until the map is ready.
		return new Runnable() {
			@Override
			public void run() {
				showWaypoints(wpts);
			}
		};
	}

	private void openAddWaypointFromCoords(double lat, double lon) {
		// The coordinates travel as a two-element array, latitude first.
		Intent coordEditIntent = new Intent(this, AddWaypointFromCoordinatesActivity.class);
		coordEditIntent.putExtra("coords.latlon", new double[]{lat, lon});
		startActivity(coordEditIntent);
	}

	/**
	 * React on a long press on the map. Will set the marker overlay and/or call other services.
	 *
	 * @param x The screen-pixel
	 * @param y The screen-pixel
	 */
	private void onMapLongPress(float x, float y) {
		// The pixel is turned into coordinates, the latitude clamped and the longitude normalized
		// before the marker overlay (id 24) is made visible and given a point titled with the
		// formatted coordinates. Height and place-name lookups run only when online and enabled.
		// Distance and bearing need a last known location and are computed in the background, with
		// null in the array slot of a disabled value.
		AGeoPoint point = new AGeoPoint();
		mapView.screenToGeo(x, y, point);
		final double clampedLat = GeoUtils.clampLatitude(point.getLatitude());
		final double normLon = GeoUtils.normalizeLongitude(point.getLongitude());

		WayPointOverlay marker = (WayPointOverlay) layers.getOverlay(24);
		if (!marker.isVisible()) {
			marker.setVisible(true);
		}
		marker.createPoint(clampedLat, normLon,
				CoordFormatterFactory.createFormatterFromPrefs(this, getPrefs()).formatLatLon(clampedLat, normLon));
		mapView.invalidate();

		SharedPreferences prefs = getPrefs();
		if (AppHelper.isOnline(this)) {
			if (prefs.getBoolean("mrkr.fetch_height", false)) {
				fetchHeight(clampedLat, normLon);
			}
			if (prefs.getBoolean("mrkr.fetch_loc", false)) {
				requestPlaceName(clampedLat, normLon);
			}
		}
		final boolean showDistance = prefs.getBoolean("mrkr_dist", true);
		final boolean showBearing = prefs.getBoolean("mrkr_bear", false);

		if (showDistance || showBearing) {
			final Location latestLocation = LocationUtil.getLastKnownLocation(this);
			if (latestLocation != null) {
				new AsyncTask<Void, Void, Double[]>() {

					@Override
					protected Double[] doInBackground(Void... params) {
						Location loc = new Location("");
						loc.setLatitude(clampedLat);
						loc.setLongitude(normLon);
						return new Double[]{showDistance ? Double.valueOf(latestLocation.distanceTo(loc)) : null,
								showBearing ? Double.valueOf(latestLocation.bearingTo(loc)) : null};
					}

					@Override
					protected void onPostExecute(Double[] values) {
						// The marker may be gone by the time the task finishes, so the overlay is
						// checked again before it is updated.
						if (layers.markerOverlay != null) {
							layers.markerOverlay.updateDkValues(values[0], values[1]);
							mapView.invalidate();
						}
					}
				}.execute();
			}
		}

		// The first plugin that offers a marker overlay is asked for extra text; a plugin that
		// needs the network runs only when online, one that does not runs regardless.
		OverlayCriteria criteria = new OverlayCriteria()
				.withType(MarkerOverlayProvider.OverlayType.MarkerOverlay)
				.withPreference(LocationCriteria.Preference2.MUST);
		ProviderPlugin plugin = AppHelper.getMapApp(this).getMapContext(this).findFirst(criteria);
		if (plugin != null) {
			final MarkerOverlayProvider provider = (MarkerOverlayProvider) plugin;
			if (!provider.requiresNetwork() || AppHelper.isOnline(this) && provider.requiresNetwork()) {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String result;
						String pos = provider.formatPosition(clampedLat, normLon);
						// A null position from the plugin yields no text, and the marker keeps its
						// current info.
						if (pos != null) {
							StringBuilder sb = new StringBuilder(pos);
							String desc = provider.getDescription(getApplicationContext());
							if (desc != null) {
								sb.append(" ");
								sb.append(desc);
							}
							result = sb.toString();
						} else {
							result = null;
						}
						return result;
					}

					@Override
					protected void onPostExecute(String value) {
						if (value != null && layers.markerOverlay != null) {
							layers.markerOverlay.setAdditionalInfo(value);
							mapView.invalidate();
						}
					}
				}.execute();
			}
		}
	}

	private void showView(final View v) {
		// Nothing is posted when the view is already visible, so repeated calls do not restart the
		// fade.
		if (v.getVisibility() != View.VISIBLE) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewAnimations.fadeIn(TileMapActivity.this, v);
				}
			});
		}
	}

	/**
	 * Before onReady sets mapReady, runnables are kept in pendingRunnables and run later on
	 * the UI thread. After that point they run at once on the caller's thread.
	 */
	private void runWhenReady(Runnable r) {
		if (mapReady) {
			r.run();
		} else {
			pendingRunnables.add(r);
		}
	}

	private void setDataFieldsShown(boolean isShown) {
		// The fields are registered or unregistered for updates. The scale bar margin is updated
		// only in portrait, where ensureDataFields sets the height that the margin adds.
		boolean landscape = getResources().getBoolean(R.bool.landscape);
		if (isShown) {
			datafields.register();
		} else {
			datafields.unregister();
		}
		if (!landscape) {
			updateScaleBarMargin();
		}
	}

	private Runnable waypointIdsTask(final long[] ids) {
		// Wraps the ids so loading waits for the map; the lookup itself runs later in
		// loadWaypointIds.
		return new Runnable() {
			@Override
			public void run() {
				loadWaypointIds(ids);
			}
		};
	}

	private void fetchHeight(double lat, double lon) {
		// Expects a JSON object whose "result" array holds an object with "height" in its first
		// element. Malformed answers are logged, and request failures are only written to the
		// debug log.
		JsonRequestHelper.downloadAsync(this, JsonRequestHelper.buildPointUrl(lat, lon), new JsonRequestHelper.JsonCallback() {
			@Override
			public void onResult(JSONObject jsonObject) {
				try {
					JSONObject o = (JSONObject) ((JSONArray) jsonObject.get("result")).get(0);
					if (o != null && o.has("height")) {
						double h = o.getDouble("height");
						if (layers.markerOverlay != null) {
							layers.markerOverlay.setPointAltitude((float) h);
							mapView.invalidate();
						}
					}
				} catch (JSONException e) {
					AppLog.logException(e);
				}
			}
		}, new JsonRequestHelper.ErrorListener() {
			@Override
			public void onError(JsonRequestHelper.ErrorListener.ErrorType errorType, String msg) {
				AppLog.logDebug(msg);
			}
		});
	}

	private void showWaypoints(final ArrayList<WayPoint> waypoints) {
		// In the background the points are handed to the overlay with id 2 and a target is chosen:
		// a single waypoint uses its own position and zoom, several are fitted one level farther
		// out, and an empty list leaves the map where it is. Following is turned off first when
		// the service is active, so the next fix does not pull the map away.
		new AsyncTask<Void, Void, MapPosition>() {
			@Override
			protected MapPosition doInBackground(Void... params) {
				updateFollowState();
				((WayPointHolder) layers.getOverlay(2)).setWayPoints(waypoints);
				MapPosition position;
				if (waypoints.size() == 1) {
					WayPoint wp = waypoints.get(0);
					wp.getZoomLevel();
					position = new MapPosition(wp.getPoint(), wp.getZoomLevel());
				} else if (waypoints.size() > 1) {
					BBox bbox = BBox.boundsOfLocations(waypoints);
					position = computeZoomForBounds(bbox, -1);
				} else {
					position = null;
				}
				return position;
			}

			@Override
			protected void onPostExecute(MapPosition position) {
				// The map is moved only here, on the UI thread, once the position is known.
				if (position != null) {
					mapView.setMapCenter(position.center);
					mapView.setZoomLevel(position.zoom);
					mapView.invalidate();
				}
			}
		}.execute();
	}

	/**
	 * Show data fields on map.
	 *
	 * @param show
	 */
	private void updateDataFieldsVisibility(boolean show) {
		AppLog.logInfo("TileMapActivity#setOnMapDataFieldsVisible: " + show);
		// The fields are created only when they are to be shown; hiding never inflates them.
		if (show && datafields == null) {
			ensureDataFields();
		}
		if (datafields != null) {
			if (show) {
				setDataFieldsShown(true);
			} else {
				setDataFieldsShown(false);
			}
		}
	}

	/**
	 * Display the selected layer as 'overlay' on top of the current base map, or remove the overlay.
	 *
	 * @param info
	 * @return {@code true} if the overlay is shown
	 */
	private boolean applyOverlayLayer(TileCacheInfo info) {
		// Acts as a toggle: choosing the overlay already shown, or passing null, removes it. A WMS
		// overlay while offline still gets set, with a short notice. The return value tells the
		// caller whether an overlay is now shown.
		boolean shown = false;
		TileCacheInfo curr = mapView.getTiledOverlayTileCache();
		if (info != null && (curr == null || info == null || curr.id != info.id)) {
			setTiledOverlay(info);
			if (info instanceof WmsTileSource && mapView.isOffline()) {
				Toast.makeText(this, R.string.wmst_layers_need_network, Toast.LENGTH_SHORT).show();
			}
			mapView.refresh();
			shown = true;
		} else {
			setTiledOverlay(null);
			mapView.refresh();
		}
		return shown;
	}

	private void requestPlaceName(double latitude, double longitude) {
		// A reverse lookup through Volley; failures are ignored. A road name that parses as an
		// integer is replaced by a unique waypoint name, and when no road is found the marker
		// title is left unchanged.
		final NominatimUtils nominatim = new NominatimUtils();
		String requestUrl = nominatim.getReverseUrl(latitude, longitude);
		JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							String road = nominatim.getRoad(response);
							if (road == null) {
								WayPointStore.getInstance(TileMapActivity.this).uniqueName("");
							} else {
								// a pure numeric road name is replaced
								try {
									Integer.parseInt(road);
									road = WayPointStore.getInstance(TileMapActivity.this).uniqueName("");
								} catch (NumberFormatException nfe) {
								}
							}
							String suburb = nominatim.getSuburb(response);
							if (road != null && layers.markerOverlay != null) {
								layers.markerOverlay.updateTitle(road, suburb);
								mapView.invalidate();
							}
						} catch (JSONException e) {
							AppLog.logException(e);
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		getRequestQueue().add(jr);
	}

	/**
	 * Change layer icon and attribution.
	 *
	 * @param tc
	 */
	private void updateLayerHeader(TileCacheInfo tc) {
		// An icon id of -1 means the layer has none and hides the view. A custom attribution view
		// replaces any earlier one, and without one the container is hidden.
		int iconRes = tc.getIconRes();
		poweredByView.setVisibility(iconRes != -1 ? View.VISIBLE : View.GONE);
		if (iconRes != -1) {
			poweredByView.setImageResource(iconRes);
		}
		if (attributionContainer != null) {
			View attrView = tc.createCustomView(this, attributionContainer, getLayoutInflater());
			if (attrView != null) {
				attributionContainer.removeAllViews();
				attributionContainer.addView(attrView);
				attributionContainer.setVisibility(View.VISIBLE);
			} else {
				attributionContainer.setVisibility(View.GONE);
			}
		}
	}

	private void loadWaypointIds(final long[] ids) {
		// Loading from the store happens in the background; an empty or null result leaves the map
		// unchanged.
		new AsyncTask<Void, Void, ArrayList<WayPoint>>() {
			@Override
			protected ArrayList<WayPoint> doInBackground(Void... params) {
				return WayPointStore.getInstance(TileMapActivity.this).getByIds(ids);
			}

			@Override
			protected void onPostExecute(ArrayList<WayPoint> wpts) {
				if (wpts != null && !wpts.isEmpty()) {
					showWaypoints(wpts);
				}
			}
		}.execute();
	}

	private void applyServiceState(int serviceState) {
		// syncMode is reset and derived again from the flags on every call. The type order is
		// tracking 1, then goto 2, routing 3 and locate-me 4, each later match overriding:
		// tracking with goto running gives type 2. Only tracking, goto and routing fetch the
		// service's target location. Routing raises the zoom to 16 when the cache allows it, and
		// with the beep-on-fix preference the volume keys control the ring stream when idle and
		// the notification stream otherwise.
		if (navSubMenu != null) {
			navSubMenu.close();
		}
		syncMode = false;
		int gpsNavType = -1;
		layers.onStateChanged(service, serviceState);

		boolean trackRecording;
		boolean readyToSync;
		if (BitFlags.hasFlag(serviceState, TrackingService.STATE_TRACKING_ACTIVE)) {
			syncMode = true;
			gpsNavType = 1;
			trackRecording = true;
			readyToSync = true;
		} else {
			trackRecording = false;
			readyToSync = false;
		}

		updateStatusViews(serviceState);

		boolean locateMe;
		if (BitFlags.hasFlag(serviceState, TrackingService.STATE_GOTO_ACTIVE)) {
			syncMode = true;
			gpsNavType = 2;
			locateMe = false;
			readyToSync = true;
		} else if (BitFlags.hasFlag(serviceState, TrackingService.STATE_ROUTING_ACTIVE)) {
			if (mapView.getZoomLevel() < 16 && mapView.getTileCache().getMaxZoomLevel() >= 16) {
				setZoomLevelSafe(16);
			}
			syncMode = true;
			gpsNavType = 3;
			locateMe = false;
			readyToSync = true;
		} else if (BitFlags.hasFlag(serviceState, 1536)) {
			syncMode = true;
			locateMe = true;
			gpsNavType = 4;
		} else {
			locateMe = false;
		}

		if (readyToSync) {
			try {
				Location location = service.getTargetLocation();
				if (location != null) {
					onLocationUpdate(location, false);
				}
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
		}

		updateDataFieldsForType(serviceState, readyToSync || locateMe, gpsNavType);

		// The recording overlay is reset on each state change that has tracking active.
		if (trackRecording && layers.trackRecordOverlay != null) {
			layers.trackRecordOverlay.reset();
		}

		supportInvalidateOptionsMenu();

		if (syncMode) {
			if (followLocation) {
				hideSyncButton();
			} else {
				showSyncButton();
			}
			showNorthUpButton();
			// The button shows the opposite of trackUp, so it tells the user which mode a tap
			// switches to.
			northUpButton.setNorthUpMode(!trackUp);
		} else {
			hideSyncButton();
		}

		if (getPrefs().getBoolean("cb_beep_on_fix", true)) {
			setVolumeControlStream(serviceState == 0 ? AudioManager.STREAM_RING : AudioManager.STREAM_NOTIFICATION);
		}
	}

	private void updateStatusViews(int serviceState) {
		// With any bit of the 62 mask set, an indeterminate progress bar waits for a fix; the text
		// reads "waiting for location" when network locate-me is active and "waiting for GPS fix"
		// otherwise.
		if (BitFlags.hasFlag(serviceState, 62)) {
			boolean waitForFix = !BitFlags.hasFlag(serviceState, TrackingService.STATE_LOCATE_ME_NETWORK);
			progressText.setText(waitForFix ? R.string.waiting_for_gps_fix : R.string.waiting_for_location);
			progressText.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
			ViewAnimations.fadeIn(this, progressContainer);
		} else if (progressContainer.getVisibility() != View.GONE) {
			ViewAnimations.fadeOut(this, progressContainer);
		}
	}

	private void updateZoomControls(int newZoom) {
		// Zoom-in is enabled from the map view's own check, zoom-out only above the cache's
		// minimum zoom.
		TileCacheInfo tc = mapView.getTileCache();
		zoomControls.setIsZoomInEnabled(mapView.canZoomIn());
		zoomControls.setIsZoomOutEnabled(newZoom > tc.getMinZoomLevel());
		zoomControls.setZoomLevel(newZoom);
	}

	/**
	 * Show the datafields with the given type.
	 *
	 * @param type
	 */
	private void showDataFields(int type) {
		// The fields are created if needed and then bound to the service with the chosen type.
		ensureDataFields();
		datafields.bind(this, service, type);
	}

	void openRouteList() {
		startActivity(new Intent(this, NSP2PRouteListFragmentActivity.class));
	}

	boolean isRouteEditorActive() {
		return routeEditor != null && routeEditor.isActive();
	}

	boolean isMeasuring() {
		return measureController != null && measureController.isActive();
	}

	SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Hide the system ui.
	 */
	void hideSystemUi() {
		if (isSystemUiSupported()) {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(BitFlags.addFlag(decorView.getSystemUiVisibility(),
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
		}
	}

	public MapView getMapView() {
		return mapView;
	}

	LayerRegistry getLayers() {
		return layers;
	}

	RelativeLayout getMainLayout() {
		return mainLayout;
	}

	void initAds() {
		// Failures while setting up the banner are logged so they cannot stop the screen. When the
		// banner is ready its height is stored and the scale bar moved above it.
		try {
			ViewStub adStub = (ViewStub) findViewById(R.id.adView);
			adHelper = AppHelper.getMapApp(this).getAdController(this);
			if (adHelper != null) {
				adHelper.inflateBannerDefault(this, adStub, new AdController.BannerCallback() {
					@Override
					void onBannerClick() {
						AppHelper.checkLicenseAndShow(TileMapActivity.this);
					}

					@Override
					void onBannerReady(View adView) {
						adHeight = adView.getHeight();
						updateScaleBarMargin();
					}

					@Override
					boolean isBannerDisabled() {
						return false;
					}
				});
			}
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	boolean isTablet() {
		// Legacy Android versions never get the tablet layout, whatever the screen size.
		return !AppHelper.isLegacyAndroid() && isTabletLayout();
	}

	boolean isTabletLayout() {
		return getResources().getBoolean(R.bool.is_sw600dp_device);
	}

	void startAddWaypointMode() {
		// The callback is kept in a field so preference changes can reach it while the mode runs.
		addWaypointMode = startSupportActionMode(addWaypointCallback = new WaypointAddCallback());
	}

	protected RequestQueue getRequestQueue() {
		// One Volley queue per activity instance, created on first use.
		if (httpRequestQueue == null) {
			httpRequestQueue = Volley.newRequestQueue(this);
		}
		return httpRequestQueue;
	}

	MenuItem buildSearchItem(Menu target) {
		MenuItem item = target.add(0, 300, 0, R.string.search);
		item.setIcon(R.drawable.jk_tb_search);
		return item;
	}

	/**
	 * Search near the given coordinates.
	 *
	 * @param latitude
	 * @param longitude
	 */
	void searchNear(double latitude, double longitude) {
		// The task runs without a query argument, so SearchTask searches with a null query.
		new SearchTask(latitude, longitude).execute();
	}

	@Override
	public void onScale(float baseScale) {
		updateZoomControls(mapView.getZoomLevel());
		int overZoomStep = mapView.getOverZoomStep();
		updateZoomAndOverzoomViews(mapView.getBaseScale(), overZoomStep);
		long now = System.currentTimeMillis();
		if (overzoomHintShown && overZoomStep > lastOverzoomStep && now - lastOverzoomTime > OVERZOOM_TV_HINT_MIN_TIME) {
			Snackbar.make(mainLayout, R.string.overzoom_active, Snackbar.LENGTH_LONG)
					.setAction(R.string.more_info, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							DontShowAgainDialog d = new DontShowAgainDialog();
							Bundle args = new Bundle();
							args.putString(DontShowAgainDialog.TITLE_KEY, getString(R.string.overzoom));
							args.putString(DontShowAgainDialog.MESSAGE_KEY, getString(R.string.overzoom_note));
							args.putString("pref_key", OVERZOOM_HINT);
							d.setArguments(args);
							FragmentDialogs.showDialog(TileMapActivity.this, d);
							overzoomHintShown = false;
						}
					}).show();
			lastOverzoomTime = now;
			lastOverzoomStep = overZoomStep;
		}
	}

	public void onTileRequestDone(int request) {
	}

	void onServiceStateChangedUi(int state, int detail) {
		// Exceptions are logged so a failing update cannot break the posted callback.
		try {
			applyServiceState(state);
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}

	@Override
	public void onItemSelected(int action, int index, Intent data) {
		switch (action) {
			case 323: {
				Uri uri = FileShareHelper.getShareUri(this, printFile());
				if (index == 0) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					viewIntent.setType("image/png");
					viewIntent.setData(uri);
					viewIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(viewIntent, getString(R.string.view)));
					break;
				}
				StringBuilder sb = new StringBuilder(getString(R.string.app_name));
				CoordFormatter formatter = CoordFormatterFactory.createFormatterFromPrefs(this, getPrefs());
				sb.append(", ").append(formatter.formatLatLon(mapView.getLatitude(), mapView.getLongitude()));
				ShareHelper.shareFileWithText(this, uri, getString(R.string.share), sb.toString(), null, "image/png");
				break;
			}
			case 2310:
				if (datafields != null && datafields.getDatafieldController() != null && data != null
						&& data.hasExtra("used_field")) {
					int usedField = data.getIntExtra("used_field", -1);
					datafields.getDatafieldController().replaceField(usedField, index);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onPositiveClick(int action, Intent data) {
		// The parent handles the click first. Action 2315 continues caching despite roaming or
		// missing WiFi, and 2316 loads the layer info returned under "layer_info".
		super.onPositiveClick(action, data);
		switch (action) {
			case 2314:
				quitApp();
				break;
			case 2315:
				onRoamingContinue();
				break;
			case 2316:
				loadLayerInfo((LayerAddedOrUpdatedInfo) data.getParcelableExtra("layer_info"));
				break;
			default:
				break;
		}
	}

	@Override
	public void onNameResult(int action, String name, long[] ids, Bundle extra) {
		if (extra != null && extra.containsKey("routeInfoId")) {
			long routeInfoId = extra.getLong("routeInfoId");
			WayPoint routeInfo = RouteStore.getInstance(this).getRoute(routeInfoId);
			if (routeInfo == null) {
				routeInfo = new WayPoint(routeInfoId, name);
			}
			switch (action) {
				case 2311:
					startRouteSave(routeInfo, true);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					break;
				case 2312:
					startRouteSave(routeInfo, false);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onSelected(int action, int[] items) {
		switch (action) {
			case 4:
				if (datafields != null) {
					TrackDataFieldsManager datafieldController = datafields.getDatafieldController();
					if (datafieldController != null) {
						for (int item : items) {
							datafieldController.sendCommand(item);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void startRouting(long routeId) {
		// The route is loaded onto the map only when the service accepted the start.
		if (TrackingUiHelper.startRouting(this, service, routeId)) {
			loadRoutes(new long[]{routeId});
		}
	}

	void showWayPointPopup(Rect rect, WayPoint point) {
		// Java asserts run only when enabled, so these state the non-null precondition rather than
		// check it at runtime.
		assert rect != null;
		assert point != null;
		new MapPopupMenu.LocationMenu(this, mainLayout, rect, point).attach();
	}

	void showEmbeddedFragment(Fragment fragment) {
		// Any left-side embedded fragment is removed in the same transaction that adds the new
		// one, so only one is shown.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		tx.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out);
		removeEmbeddedFragment(fm, tx);
		tx.add(mainLayout.getId(), fragment, "emb.frag.left");
		tx.commit();
	}

	void removeEmbeddedFragment(FragmentManager fm, FragmentTransaction tx) {
		Fragment fragment = fm.findFragmentByTag("emb.frag.left");
		if (fragment != null) {
			tx.remove(fragment);
		}
	}

	void noopLayout(RelativeLayout rl) {
	}

	/**
	 * Menu hooks of the subclasses: the options menu is kept in {@link #menu} when it is built.
	 */
	MenuItem findMenuItem(Menu menu) {
		return menu.findItem(1);
	}

	void updateTileCacheMenu() {
	}

	void updateMenuItem(Menu menu, int itemId, int state) {
		// A null menu or a missing item is ignored; state 0 hides the item and any other value
		// shows it.
		MenuItem item = menu != null ? menu.findItem(itemId) : null;
		if (item != null) {
			item.setVisible(state != 0);
		}
	}

	/**
	 * The map legend (the right-hand drawer) is the navigation drawer's extra view.
	 */
	boolean canShowExtraView() {
		return mapLegend != null;
	}

	void showExtraView() {
		// Opens the legend drawer; the drawer listener then loads the legend on its first opening.
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	void setTileCache(TileCacheInfo tc) {
		// The plain variant checks the map position against a bounded layer and may show the
		// bounds dialog.
		setTileCache(tc, true);
	}

	@Override
	public void onPrepareError(TileCacheInfo tc, TileCacheInfo.Listener.Status code, String msg) {
		if (code == TileCacheInfo.Listener.Status.ERR_NO_TILESERVER_URL_USING_FALLBACK) {
			if (tc == mapView.getTileCache()) {
				mapView.setTileCache(tc);
			} else if (mapView.getTiledOverlayTileCache() != null && mapView.getTiledOverlayTileCache() == tc) {
				mapView.refresh();
			}
		}
	}

	@Override
	public void onPrepared(TileCacheInfo tc, String msg) {
		// A prepared cache is applied when it is the base cache, or redrawn when it is the current
		// tiled overlay; other caches are ignored.
		if (tc == mapView.getTileCache()) {
			mapView.setTileCache(tc);
		} else if (mapView.getTiledOverlayTileCache() != null && mapView.getTiledOverlayTileCache() == tc) {
			mapView.refresh();
		}
	}

	void setTileCache(TileCacheInfo tc, boolean checkBounds) {
		// The zoom is clamped to the new cache's range, for example 18 becomes 16 when the maximum
		// is 16. The out-of-bounds check uses the zoom from before the clamp. The previous layer
		// id is kept for the bounds dialog, which is offered only when checkBounds is set and the
		// center lies outside a bounded cache.
		long previousLayerId = this.layerId;
		this.layerId = tc.id;
		int zoomLevel = mapView.getZoomLevel();
		if (zoomLevel > tc.getMaxZoomLevel()) {
			mapView.setZoomLevel(tc.getMaxZoomLevel());
		}
		if (zoomLevel < tc.getMinZoomLevel()) {
			mapView.setZoomLevel(tc.getMinZoomLevel());
		}
		mapView.setTileCache(tc);
		mapView.postInvalidate();
		updateLayerHeader(tc);
		updateZoomControls(mapView.getZoomLevel());
		// Any dialog still on screen, such as the layer picker, is closed before a bounds or
		// notice dialog may be shown.
		FragmentDialogs.dismissVisibleDialog(this);
		if (checkBounds && tc instanceof OobTileCache) {
			oobCache = (OobTileCache) tc;
			if (!oobCache.isLatLonInBounds(mapView.getLatitude(), mapView.getLongitude(), zoomLevel)) {
				prevLayerId = previousLayerId;
				MapBoundsDialog d = new MapBoundsDialog();
				Bundle args = new Bundle();
				args.putParcelable("bbox", oobCache.getBoundingBox());
				args.putInt("minz", oobCache.getMinZoomLevel());
				args.putInt("maxz", oobCache.getMaxZoomLevel());
				args.putLong("prevLayerId", previousLayerId);
				args.putBoolean("showSwitchBt", true);
				d.setArguments(args);
				FragmentDialogs.showDialog(this, d);
			}
		}
		if (tc != null) {
			TileCacheInfo.Annotation notice = tc.getAnnotation(this);
			if (notice != null) {
				// Notices are keyed by layer id, so AnnotationDialogs decides per layer whether a
				// notice is shown again.
				String noticeKey = Long.toString(tc.id);
				if (AnnotationDialogs.isAnnotationShown(this, noticeKey)) {
					AnnotationDialogs.showAnnotation(this, tc.getTitle(this), notice, noticeKey);
				}
			}
		}
	}

	void showChangedInfo(MessageLog ci) {
		// Only warnings open a dialog; a log without warnings shows nothing.
		if (ci.hasWarnings()) {
			FragmentDialogs.showDialog(this, FragmentDialogs.createTitledDialog(ci.getSource(), ci.formatMessages()));
		}
	}

	void zoomToBounds(BBox bbox) {
		zoomToBBox(bbox, 0);
	}

	void zoomToBounds(BBox bbox, int minZoom, int maxZoom) {
		// The fitting zoom is clamped into the given range: a box fitting at 5 with range 8 to 14
		// uses 8. setZoomLevelSafe then ignores values outside the current cache.
		AGeoPoint center = bbox.getCenter(new AGeoPoint());
		mapView.setMapCenter(center);
		setZoomLevelSafe(Math.min(maxZoom, Math.max(minZoom, mapView.getZoomLevelForBounds(bbox))));
		mapView.postInvalidate();
	}

	void runAfterDrawerClose(Runnable r) {
		// Only the left drawer is closed here; the drawer listener runs the action once that
		// drawer reports it is closed.
		pendingDrawerAction = r;
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	public void onWaypointsSelected(ArrayList<WayPoint> wpts) {
		showWaypoints(wpts);
	}

	/**
	 * The route reaches the save step through the static RouteState, not through the dialog. The
	 * dialog result returns in onNameResult with action 2312 when the discard button is shown,
	 * otherwise 2311, and with the route info id in "xtra".
	 */
	void saveRouteRecord(boolean discardVisible, WayPoint routeInfo, Route route) {
		// The route reaches startRouteSave through RouteState.route; the dialog title depends on
		// whether the route is new (key -1). With the discard button shown the dialog cannot be
		// cancelled.
		RouteState.route = route;
		NameEntryDialog dlg = new NameEntryDialog();
		Bundle args = new Bundle();
		args.putString("title", routeInfo.key == -1L ? getString(R.string.new_route) : getString(R.string.dlg_save_changes_title));
		args.putString("name.sug", routeInfo.name);
		args.putString("bt.pos.txt", getString(R.string.save));
		if (discardVisible) {
			args.putString("bt.neg.txt", getString(R.string.discard));
			args.putBoolean("cnclbl", false);
		}
		args.putInt("action", discardVisible ? 2312 : 2311);
		Bundle extra = new Bundle();
		extra.putLong("routeInfoId", routeInfo.key);
		args.putBundle("xtra", extra);
		dlg.setArguments(args);
		FragmentDialogs.showDialog(this, dlg);
	}

	/**
	 * Same dialog as the other saveRouteRecord, but it hands over plain points instead of a Route.
	 */
	void saveRouteRecord(boolean discardVisible, WayPoint routeInfo, ArrayList<AGeoPoint> geoPoints) {
		// RouteState.geoPoints is set here; startRouteSave uses it when no Route is stored, and
		// always for updates of existing routes.
		RouteState.geoPoints = geoPoints;
		NameEntryDialog dlg = new NameEntryDialog();
		Bundle args = new Bundle();
		args.putString("title", routeInfo.key == -1L ? getString(R.string.new_route) : getString(R.string.dlg_save_changes_title));
		args.putString("name.sug", routeInfo.name);
		args.putString("bt.pos.txt", getString(R.string.save));
		if (discardVisible) {
			args.putString("bt.neg.txt", getString(R.string.discard));
			args.putBoolean("cnclbl", false);
		}
		args.putInt("action", discardVisible ? 2312 : 2311);
		Bundle extra = new Bundle();
		extra.putLong("routeInfoId", routeInfo.key);
		args.putBundle("xtra", extra);
		dlg.setArguments(args);
		FragmentDialogs.showDialog(this, dlg);
	}

	@Override
	public void onTracksPicked(long[] ids) {
		// Picked tracks always move the map to their bounds.
		loadTracksById(ids, true);
	}

	/**
	 * A tap adds a point in the route editor or while measuring (onLongPress(MotionEvent)).
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent me) {
		return onLongPress(me);
	}

	/**
	 * A long press picks up the route or measuring point under it (onMapTap), whose drag then
	 * reaches onTouchStart; elsewhere it sets the marker when long-press markers are on.
	 */
	@Override
	public void onLongPress(float x, float y) {
		// Forwarding lets onMapTap decide whether the route editor, measuring or the marker takes
		// the press.
		onMapTap(x, y);
	}

	@Override
	public boolean onScroll(float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onScaleEnd(float factor) {
	}

	/**
	 * The route editor gets the long press first, then measuring, and each hit vibrates for 50 ms.
	 * Otherwise, with long-press markers enabled, the marker is set. Without that setting the
	 * press is reported as unhandled.
	 */
	public boolean onMapTap(float x, float y) {
		boolean handled = true;
		// When no route or measuring point is hit and long-press markers are off, the press is
		// reported as unhandled.
		if (isRouteEditorActive() && routeEditor.onMapTap(x, y)) {
			vibrator.vibrate(50L);
		} else if (isMeasuring() && measureController.hitTest(x, y)) {
			vibrator.vibrate(50L);
		} else if (!showLongPressMarkers) {
			handled = false;
		} else {
			onMapLongPress(x, y);
		}
		return handled;
	}

	@Override
	public boolean onMapLayerSelected(int mapViewId, final LayerManager.LayerRow ri) {
		// Restricted layer classes need the licence. Otherwise the layer info loads in the
		// background and is applied only when it loaded without errors; the collected messages are
		// shown either way.
		boolean handled = false;
		if (!proLicensed && MapAppBase.TILE_CACHE_CLASS_NAMES.contains(ri.className)) {
			AppHelper.showProDialogNoMessage(this);
		} else {
			new AsyncTask<Void, Void, TileCacheInfo>() {
				private MessageLog changedInfo = new MessageLog();

				@Override
				protected TileCacheInfo doInBackground(Void... params) {
					return layerManager.getCachedInfo(TileMapActivity.this, ri.rowId, changedInfo);
				}

				@Override
				protected void onPostExecute(TileCacheInfo tc) {
					if (tc != null && !changedInfo.hasErrors()) {
						setTileCache(tc);
					}
					showChangedInfo(changedInfo);
				}
			}.execute();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onTouchStart(MotionEvent event) {
		// Handlers are tried in order: route editor, measuring, then a long touch on the bbox
		// overlay. An open zoom slider is closed and the touch is passed on. Otherwise a finger
		// down stops following, then the waypoint overlay, its focused label and the marker
		// overlay may consume the touch.
		boolean consumed = true;
		if ((!isRouteEditorActive() || !routeEditor.onTouchEnd(event))
				&& (!isMeasuring() || !measureController.onTouch(event))
				&& (layers.bboxOverlay == null || !layers.bboxOverlay.handleLongTouch(event, mapView))) {
			if (ZoomSliderFragment.viewCreated) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment f = fm.findFragmentByTag("zscl");
				if (f != null) {
					fm.beginTransaction().remove(f).commit();
				}
				consumed = false;
			} else {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						stopFollowing();
						break;
					default:
						break;
				}
				int action = event.getAction();
				if (layers.waypointOverlay != null && layers.waypointOverlay.isVisible()) {
					if (layers.waypointOverlay.handleTouch(event)) {
						if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
							WayPoint wp = layers.waypointOverlay.getFocusedPoint();
							if (wp != null) {
								// Touching the waypoint that was focused on the previous tap
								// clears the focus, so a second tap deselects it.
								if (wp.equals(lastWaypoint)) {
									layers.waypointOverlay.clearFocus();
									lastWaypoint = null;
								} else {
									lastWaypoint = wp;
								}
								mapView.invalidate();
							}
						}
						return consumed;
					}
					if (layers.waypointOverlay.hasFocus() && layers.waypointOverlay.handleLabelTouch(event)) {
						if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
							onLocationTap();
						}
						return consumed;
					}
				}
				if (layers.markerOverlay != null && layers.markerOverlay.isVisible() && layers.markerOverlay.handleTouch(event)) {
					if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
							&& layers.markerOverlay.getSelectedPoint() != null) {
						onMarkerTap();
					}
				} else {
					consumed = false;
				}
			}
		}
		return consumed;
	}

	@Override
	public void onZoomChanged(final int newZoom) {
		// View.post runs the control update on the UI thread, since the zoom change may be
		// reported from another thread.
		zoomControls.post(new Runnable() {
			@Override
			public void run() {
				updateZoomControls(newZoom);
			}
		});
	}

	void handleStartup() {
		// With a last known location, a bounded cache moves to its bounds only when the location
		// lies outside them, and any other cache centers on it at zoom 12. Without one, a bounded
		// cache shows its bounds and any other cache gets at most zoom 2: a 1080 px side with 256
		// px tiles gives floor(4.2) = 4, capped to 2.
		Location loc = LocationUtil.getLastKnownLocation(this);
		TileCacheInfo tc = mapView.getTileCache();
		if (loc != null) {
			if (tc instanceof OobTileCache) {
				OobTileCache oc = (OobTileCache) tc;
				if (!oc.getBounds().contains(loc.getLatitude(), loc.getLongitude())) {
					applyOobCache(oc);
				}
			} else {
				mapView.setMapCenter(loc);
				mapView.setZoomLevel(12);
				mapView.postInvalidate();
			}
		} else if (tc instanceof OobTileCache) {
			applyOobCache((OobTileCache) tc);
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			int z = Math.min(2,
					(int) Math.floor((float) Math.min(display.getWidth(), display.getHeight()) / tc.getTileSize()));
			mapView.setZoomLevel(z);
			mapView.postInvalidate();
		}
		updateZoomControls(mapView.getZoomLevel());
	}

	@Override
	public void onHeadingChanged(float angle) {
		if (northUpButton != null) {
			if (angle != 0.0F) {
				northUpButton.setNorthUpMode(false);
			}
			northUpButton.setHeading(angle);
			northUpButton.postInvalidate();
			if (angle != 0.0F && northUpButton.getVisibility() != View.VISIBLE) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewAnimations.fadeIn(TileMapActivity.this, northUpButton);
					}
				});
			}
		}
	}

	@Override
	public void onDismissed(int action) {
	}

	@Override
	public void onNegativeClick(int action, Intent data) {
	}

	/**
	 * Open an editor to edit the route.
	 *
	 * @param routeId
	 */
	void openRouteEditor(long routeId) {
		// A fresh editor replaces any earlier one and starts its own action mode.
		routeEditor = new RouteEditController(this, routeId);
		routeEditor.startActionMode();
	}

	@Override
	public void onTouchEnd(MotionEvent ev) {
	}

	protected void setTiledOverlay(TileCacheInfo tc) {
		// Replaces the tiled overlay on the map view; null removes it.
		mapView.setTiledOverlayTileCache(tc);
	}

	void loadRoutes(long[] routeIds) {
		new RouteLoadTask(routeIds).execute();
	}

	@Override
	public boolean onTiledOverlayToggled(int mapViewId, LayerManager.LayerRow ri) {
		boolean handled;
		if (!proLicensed && MapAppBase.TILE_CACHE_CLASS_NAMES.contains(ri.className)) {
			AppHelper.showProDialogNoMessage(this);
			handled = false;
		} else {
			TileCacheInfo tc = layerManager.getInfo(this, ri.rowId);
			boolean overlayShown = applyOverlayLayer(tc);
			FragmentManager fm = getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag("frg_toverlay_state");
			if (overlayShown) {
				if (f == null) {
					FragmentTransaction tx = fm.beginTransaction();
					tx.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
					tx.add(mainLayout.getId(), new TileOverlayStateFragment(), "frg_toverlay_state").commit();
				} else {
					((TileOverlayStateFragment) f).showTileCache(tc);
				}
			} else if (f != null) {
				fm.beginTransaction().remove(f).commit();
			}
			handled = true;
		}
		return handled;
	}

	void openLayerPicker() {
		showLayerToggle();
	}

	void setZoomScale(float scale) {
		// Sets the base scale and updates both labels at once.
		mapView.setBaseScale(scale);
		updateZoomAndOverzoomViews(scale, mapView.getOverZoomStep());
	}

	/**
	 * Without a bound service, state 0 is passed to removeUnlistedOverlays.
	 */
	@Override
	public void onClearMapRequested(int mapViewId) {
		// The registry receives the service's state flags so it can decide which overlays to
		// remove; any tiled overlay is removed as well.
		try {
			layers.removeUnlistedOverlays(service != null ? service.getStateFlags() : 0);
			if (mapView.getTiledOverlayTileCache() != null) {
				applyOverlayLayer(null);
				mapView.refresh();
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
	}

	void showEditWaypointDialog(long waypointId) {
		// The dialog loads the stored waypoint by id.
		WayPointEditDialog d = new WayPointEditDialog();
		Bundle args = new Bundle();
		args.putLong("wpId", waypointId);
		d.setArguments(args);
		FragmentDialogs.showDialog(this, d);
	}

	@Override
	public boolean onLongPress(MotionEvent event) {
		return isRouteEditorActive() && routeEditor.onTouchAddPoint(event) ? true
				: isMeasuring() ? measureController.addPointAt(event) : false;
	}

	/**
	 * With both a title and a message, the user confirms first. The dialog returns the info as
	 * "layer_info" with action 2316, and onPositiveClick then calls loadLayerInfo. The pending info
	 * is cleared in both cases.
	 */
	void showPendingLayerInfo() {
		if (pendingLayerInfo != null) {
			if (pendingLayerInfo.title != null && pendingLayerInfo.message != null) {
				AlertOptionsDialog d = new AlertOptionsDialog();
				Bundle args = new Bundle();
				args.putString("title", pendingLayerInfo.title);
				args.putString("msg", pendingLayerInfo.message);
				args.putInt("action", 2316);
				Intent returnData = new Intent();
				returnData.putExtra("layer_info", pendingLayerInfo);
				args.putParcelable("returnData", returnData);
				d.setArguments(args);
				FragmentDialogs.showDialog(this, d);
			} else {
				loadLayerInfo(pendingLayerInfo);
			}
			pendingLayerInfo = null;
		}
	}

	@Override
	public void onManageLayersRequested(int mapViewId) {
		openLayerManager();
	}

	@Override
	public void onReady() {
		// Queued work runs first, so intents handled in onCreate apply to the initialized map. The
		// scale bar, grid overlay and stored base scale follow the preferences; startup
		// positioning runs only on a first start whose intent was not handled. mapReady is set
		// last.
		for (Runnable r : pendingRunnables) {
			r.run();
		}
		pendingRunnables.clear();

		SharedPreferences prefs = getPrefs();
		if (prefs.getBoolean("cb_scale", true)) {
			applyScaleBar();
		}
		if (prefs.getBoolean("cb_gridoverlay_enabled", false)) {
			layers.getOverlay(12).setVisible(true);
		}
		if (mapView.isDrawEnabled()) {
			float zoomScale = prefs.getFloat("map.scale", 1.0F);
			if (zoomScale > 1.0F) {
				setZoomScale(zoomScale);
			}
		}
		if (!intentHandled && showIntroOnStart) {
			handleStartup();
		}
		updateZoomControls(mapView.getZoomLevel());
		if (mapView.getOverZoomStep() > 0) {
			updateZoomAndOverzoomViews(mapView.getBaseScale(), mapView.getOverZoomStep());
		}
		if (drawerLayout.isDrawerOpen(Gravity.RIGHT) && mapLegend != null) {
			mapLegend.reload();
		}
		mapReady = true;
	}

	@Override
	public MapView getMapViewFor(int mapViewId) {
		return mapView;
	}

	void quitApp() {
		// The service is asked to stop everything except recording before it is unbound and
		// stopped and the activity finishes; a failing call is only logged.
		try {
			if (service != null) {
				service.stopAllButRecording();
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}
		unbindTrackingService();
		stopService(new Intent(this, TrackingService.class));
		finish();
	}

	@Override
	public long getMapLayerId(int mapViewId) {
		return layerId;
	}

	void hideTopBar() {
		ViewAnimations.fadeOut(this, toolbar);
	}

	@Override
	public long getTiledOverlayLayerId(int mapViewId) {
		// -1 means no tiled overlay is shown.
		TileCacheInfo tc = mapView.getTiledOverlayTileCache();
		return tc != null ? tc.id : -1L;
	}

	void showTopBar() {
		ViewAnimations.fadeIn(this, toolbar);
	}

	void hideZoomContainer() {
		ViewAnimations.fadeOut(this, zoomContainer);
	}

	void showTutorial(int tutVersion) {
		// Skipped once the activity is finishing, since this can run from the delayed post in
		// onCreate.
		if (!isFinishing() && !finishing) {
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
			tx.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
			tx.add(R.id.mainlayout, new TutorialFragment(), "frg_tut").commitAllowingStateLoss();
		}
	}

	void showZoomContainer() {
		ViewAnimations.fadeIn(this, zoomContainer);
	}

	void setZoomLevelSafe(int zoom) {
		// Out-of-range values are ignored, not clamped: asking for 16 on a cache whose maximum is
		// 15 leaves the zoom as it is.
		if (zoom >= 0 && zoom <= mapView.getTileCache().getMaxZoomLevel()) {
			mapView.setZoomLevel(zoom);
		}
	}

	void hideDataFieldsTemporarily() {
		// Only visible fields are hidden and flagged, so restoreDataFields brings back exactly
		// what this hid.
		if (datafields != null && datafields.getVisibility() == View.VISIBLE) {
			setDataFieldsShown(false);
			datafieldsHidden = true;
		}
	}

	void restoreDataFields() {
		// Updates are restarted explicitly because the fields were unregistered while hidden.
		if (datafieldsHidden && datafields != null && datafields.getVisibility() != View.VISIBLE) {
			setDataFieldsShown(true);
			datafields.startUpdates();
			datafieldsHidden = false;
		}
	}

	void hideAd() {
		if (adHelper != null) {
			adHelper.hideBanner(this);
		}
	}

	void showAd() {
		if (adHelper != null) {
			adHelper.showBanner(this);
		}
	}

	void hideScaleBar() {
		// The overlay is remembered so showScaleBar can show the same instance again.
		if (layers.isOverlayActive(11)) {
			hiddenScaleBar = layers.getOverlay(11);
			hiddenScaleBar.setVisible(false);
		}
	}

	void showScaleBar() {
		if (hiddenScaleBar != null) {
			hiddenScaleBar.setVisible(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!AppHelper.getMapApp(this).getTileSize(this).handleResult(requestCode, resultCode, data)
				&& resultCode == RESULT_OK && !ActivityResultHelper.handleActivityResult(this, requestCode, resultCode, data)) {
			switch (requestCode) {
				case 24:
					if (routeEditor != null && routeEditor.isActive()) {
						ArrayList<WayPoint> wplist = AppHelper.getWayPointsFromIdsExtra(this, data);
						if (wplist != null && wplist.size() > 0) {
							routeEditor.addWayPoint(wplist.get(0));
						}
					}
					break;
				case 2315:
					onRoamingContinue();
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView install the
		// content.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
		supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getPrefs();
		toolbarBottom = prefs.getBoolean("map_tb_bottom", false);
		// The toolbar position picks the layout; changing the preference recreates the activity so
		// the other layout is used.
		setContentView(toolbarBottom ? R.layout.map_activity_toolbar_bottom : R.layout.map_activity_toolbar);

		mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
		mapReady = false;

		Resources res = getResources();
		final File cacheRootDir = AppHelper.getCacheRootDir(this);

		Intent intent = getIntent();
		// The first-start flag is removed from the intent once read, so a recreation does not show
		// the intro again.
		if (intent != null && intent.hasExtra("frst.strt")) {
			showIntroOnStart = intent.getBooleanExtra("frst.strt", false);
			if (showIntroOnStart) {
				intent.removeExtra("frst.strt");
			}
		}

		MessageLog loadChangedInfo = new MessageLog();
		// The starting layer, position and zoom are read here and used once the background layer
		// load in this method finishes.
		final long initialLayerId = readLayerId(prefs, intent);
		layerManager = LayerManager.getInstance(this);
		final int mapLat = prefs.getInt("map.lat", 0);
		final int mapLon = prefs.getInt("map.lon", 0);
		final int initialZoom = prefs.getInt("map.zoom", 1);

		mapView = (ScreenTileMapView) findViewById(R.id.mapview);
		NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean connected = activeNetwork != null && activeNetwork.isConnected();
		// The initial offline state comes from the active network; ConnectivityChangeReceiver
		// keeps it current afterwards.
		mapView.setOffline(!connected);
		layers = new LayerRegistry(this, mapView);

		zoomControls = (SMZoomControls) findViewById(R.id.zoom_controls);
		zoomContainer = findViewById(R.id.zoom_container);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.zoomIn(null);
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.zoomOut(null);
			}
		});
		// A long press on either zoom button adds the zoom slider fragment; onTouchStart removes
		// it on the next map touch.
		View.OnLongClickListener zoomLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ZoomSliderFragment fragment = new ZoomSliderFragment();
				getSupportFragmentManager().beginTransaction().add(mainLayout.getId(), fragment, "zscl").commit();
				return true;
			}
		};
		zoomControls.setZoomInOnLongClickListener(zoomLongClickListener);
		zoomControls.setZoomOutOnLongClickListener(zoomLongClickListener);

		locationSyncButton = (ImageButton) findViewById(R.id.btn_location_sync);
		locationSyncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSyncClick();
			}
		});

		poweredByView = (ImageView) findViewById(R.id.img_poweredby);
		attributionContainer = (LinearLayout) findViewById(R.id.attribution_container);

		boolean keepScreenOn = prefs.getBoolean("cb_keep_display_active", false);
		mapView.setKeepScreenOn(keepScreenOn);
		mapView.setTapZoomEnabled(prefs.getBoolean("cb_tap_zoom", true));
		mapView.setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", false));
		mapView.setFlag(16, prefs.getBoolean("cb_overzoom", true));
		mapView.setFlag(32, prefs.getBoolean("cb_dovl_on_zoom", true));
		mapView.setFlag(8, prefs.getBoolean("cb_map_pinch_rotate", true));
		trackUp = prefs.getString("pref_list_map_orientation", "track_up").equals("track_up");

		String currUnitSystem = prefs.getString("cb_units_list", getString(R.string.default_value_cb_units_list));
		if (currUnitSystem != null) {
			// A unit system value that is not a number is logged and the formatter keeps its
			// current system.
			try {
				UnitFormatter.setUnitSystem(Integer.parseInt(currUnitSystem));
			} catch (NumberFormatException e) {
				AppLog.logException(e);
			}
		}

		// Unregistered in onDestroy, so preference changes apply only while this instance exists.
		prefs.registerOnSharedPreferenceChangeListener(this);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Start the service so that it is definitely running.
		startService(new Intent(this, TrackingService.class));

		// Both receivers are unregistered in onDestroy.
		registerReceiver(storageLowReceiver = new StorageLowReceiver(), new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
		registerReceiver(connectivityReceiver = new ConnectivityChangeReceiver(),
				new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		layerManager.setListener(this);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");

		northUpButton = (NorthUpButton) findViewById(R.id.northup);
		// When the service flags match the 1984 mask, a tap toggles between track-up and north-up
		// and turns the map north when leaving track-up. Otherwise the tap only turns the map
		// north and hides the button.
		northUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (service != null && BitFlags.hasFlag(service.getStateFlags(), 1984)) {
						trackUp = !trackUp;
						northUpButton.setNorthUpMode(!trackUp);
						if (!trackUp) {
							mapView.rotateTo(0.0F, true);
							mapView.refresh();
						}
					} else {
						mapView.rotateTo(0.0F, true);
						mapView.refresh();
						ViewAnimations.fadeOut(TileMapActivity.this, northUpButton);
					}
				} catch (RemoteException e) {
					AppLog.logException(e);
				}
			}
		});

		FragmentManager fm = getSupportFragmentManager();
		navDrawer = (NavigationDrawerFragment) fm.findFragmentById(R.id.nav_drawer);
		mapLegend = (MapLegendFragment) fm.findFragmentById(R.id.map_legend);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setScrimColor(res.getColor(R.color.drawer_scrim));
		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
		// The navigation drawer drives the toggle icon and runs the pending drawer action on
		// close. The legend drawer registers the legend as listener on its first opening, reloads
		// on each opening, and updates its first group on close.
		DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerClosed(View drawerView) {
				int id = drawerView.getId();
				if (id == R.id.nav_drawer) {
					toggle.onDrawerClosed(drawerView);
					if (pendingDrawerAction != null) {
						pendingDrawerAction.run();
					}
					pendingDrawerAction = null;
				} else if (id == R.id.map_legend && mapLegend != null) {
					mapLegend.updateFirstGroupState();
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (!isFinishing()) {
					int id = drawerView.getId();
					if (id == R.id.nav_drawer) {
						toggle.onDrawerOpened(drawerView);
						if (navDrawer != null) {
							navDrawer.refresh();
						}
					} else if (id == R.id.map_legend && mapLegend != null) {
						if (!legendLoaded) {
							Context ctx = getApplicationContext();
							WayPointStore.getInstance(ctx).addListener(mapLegend);
							TrackDatabase.getInstance(ctx).addListener(mapLegend);
							RouteStore.getInstance(ctx).addListener(mapLegend);
							legendLoaded = true;
						}
						mapLegend.reload();
					}
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (drawerView.getId() == R.id.nav_drawer) {
					toggle.onDrawerSlide(drawerView, slideOffset);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				toggle.onDrawerStateChanged(newState);
			}
		};
		drawerLayout.setDrawerListener(drawerListener);
		toggle.syncState();

		progressContainer = findViewById(R.id.containter_pgr);
		progressBar = (AProgressbar) findViewById(R.id.pgr_bar);
		progressText = (TextView) findViewById(R.id.tv_pgr);

		showLongPressMarkers = prefs.getBoolean("mrkr.lng_clck", false);
		overzoomHintShown = DontShowAgainDialog.isShown(this, OVERZOOM_HINT);

		// After recreation an open legend drawer is closed.
		if (savedInstanceState != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		}

		// A stored tutorial version below the current one shows the tutorial 1.5 s after the
		// layout is posted.
		final int tutVersion = prefs.getInt("pres.tut.version", 0);
		if (tutVersion < TutorialFragment.tutorialVersion()) {
			mainLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					showTutorial(tutVersion);
				}
			}, 1500L);
		}

		showChangedInfo(loadChangedInfo);

		// The service check runs only on a fresh start; its result sets startupOk and refreshes
		// the licence flag.
		if (savedInstanceState == null) {
			AppHelper.getMapApp(this).getTileSize(this).dispatchResult(new ServiceCheck.Callback() {
				@Override
				public void onResult(ServiceCheck.Result result) {
					startupOk = result.code != ServiceCheck.Result.ResultCode.ERROR;
					proLicensed = AppHelper.isProFeatureUnlocked(TileMapActivity.this);
				}
			});
		}

		// The start intent is handled before the map exists; its actions wait in runWhenReady
		// until onReady.
		intentHandled = handleViewIntent(getIntent());

		// The starting layer, or the first base layer when the stored one is missing, is resolved
		// off the UI thread. The map view is then initialized with the saved position, and the
		// saved zoom is clamped to the layer's range: 19 with a maximum of 17 gives 17.
		new AsyncTask<Void, Void, MessageLog>() {
			private TileCacheInfo initialTc;

			@Override
			protected MessageLog doInBackground(Void... params) {
				MessageLog ci = new MessageLog();
				initialTc = layerManager.getInfoOrFirstBaseLayer(TileMapActivity.this, initialLayerId, true, ci);
				if (initialTc != null) {
					layerId = initialTc.id;
				}
				return ci;
			}

			@Override
			protected void onPostExecute(MessageLog ci) {
				super.onPostExecute(ci);
				if (initialTc != null) {
					updateLayerHeader(initialTc);
					int zoomLvl = Math.max(initialTc.getMinZoomLevel(), Math.min(initialTc.getMaxZoomLevel(), initialZoom));
					mapView.initialize(TileMapActivity.this, cacheRootDir, initialTc, TileMapActivity.this, null,
							AGeoPoint.microToDegrees(mapLat), AGeoPoint.microToDegrees(mapLon), zoomLvl);
				}
				showChangedInfo(ci);
			}
		}.execute();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isSystemUiSupported()) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (!isFullscreen()) {
						showTopBar();
						showZoomContainer();
					} else {
						hideTopBar();
						hideZoomContainer();
					}
				}
			});
		}

		// Read at once so the menu and layer checks have a value before the asynchronous service
		// check reports back.
		proLicensed = AppHelper.isProFeatureUnlocked(this);
		noopLayout(mainLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		boolean hasGps = AppHelper.hasGpsFeature(this);
		boolean blockTrackStuff = ProviderDefaults.defaultProvider == MapProviders.TileProvider.AMAZON && !hasGps;
		try {
			int state = service != null ? service.getStateFlags() : 0;
			MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, R.string.my_location)
					.setIcon(TrackToolbarIcons.getLocateMeIcon(state)), MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (!blockTrackStuff) {
				MenuItem trackingItem = menu.add(0, 7, 0, R.string.record_track);
				MenuItemCompat.setShowAsAction(trackingItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
				trackingItem.setIcon(TrackToolbarIcons.getTrackRecordIcon(state));
			}
			if (!blockTrackStuff) {
				navSubMenu = buildNavMenu(menu, state);
				MenuItem navItem = navSubMenu.getItem();
				navItem.setIcon(TrackToolbarIcons.getNavIcon(state));
				MenuItemCompat.setShowAsAction(navItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}

		MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, R.string.choose_map).setIcon(R.drawable.jk_tb_layers_vector),
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.add(0, 35, 0, R.string.add_waypoint).setIcon(R.drawable.jk_tb_add_waypoint_vector),
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(buildSearchItem(menu), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(menu.add(0, 11, 0, R.string.new_route), MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItemCompat.setShowAsAction(menu.add(0, 37, 0, R.string.measure), MenuItem.SHOW_AS_ACTION_NEVER);

		SubMenu cachedMapMenu = menu.addSubMenu(0, 17, 0, R.string.cache_map);
		MenuItemCompat.setShowAsAction(cachedMapMenu.getItem(), MenuItem.SHOW_AS_ACTION_NEVER);
		cachedMapMenu.add(0, 18, 0, R.string.cache_map);
		cachedMapMenu.add(0, 19, 0, R.string.manage);

		MenuItemCompat.setShowAsAction(menu.add(0, 36, 0, R.string.Import), MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItemCompat.setShowAsAction(menu.add(0, 33, 0, R.string.map_legend), MenuItem.SHOW_AS_ACTION_NEVER);

		SubMenu printMenu = menu.addSubMenu(0, 320, 0, R.string.print);
		printMenu.add(0, 321, 0, R.string.print);
		printMenu.add(0, 322, 0, R.string.google_cloud_print);
		printMenu.add(0, 323, 0, R.string.save_as_img);
		MenuItemCompat.setShowAsAction(printMenu.getItem(), MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	protected void onDestroy() {
		finishing = true;
		layerManager.setListener(null);
		if (layers != null) {
			layers.unregisterListeners();
		}
		if (legendLoaded) {
			WayPointStore.getInstance(this).removeListener(mapLegend);
			TrackDatabase.getInstance(this).removeListener(mapLegend);
			RouteStore.getInstance(this).removeListener(mapLegend);
			legendLoaded = false;
		}
		mapView.dispose();
		if (storageLowReceiver != null) {
			unregisterReceiver(storageLowReceiver);
		}
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		if (isFinishing()) {
			AppHelper.getMapApp(this).getTileSize(this).reset();
			AppHelper.startCacheCleanup(this);
		}
		if (adHelper != null) {
			adHelper.removeBanner(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isFullscreen()) {
					hideSystemUi();
					break;
				}

				FragmentManager fm = getSupportFragmentManager();
				Fragment f = fm.findFragmentByTag("frg_tut");
				if (f != null) {
					FragmentTransaction tx = fm.beginTransaction();
					tx.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
					tx.remove(f).commit();
					break;
				}

				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
					break;
				}

				if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					drawerLayout.closeDrawer(Gravity.RIGHT);
					break;
				}

				Fragment right = fm.findFragmentByTag("emb.frag.right");
				if (right != null) {
					FragmentTransaction tx = fm.beginTransaction();
					tx.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out);
					tx.remove(right).commit();
					break;
				}

				if (!closeAnyFragment("emb.frag.left", "dialog", "layerToggle")) {
					if (isAddWaypointActive()) {
						addWaypointMode.finish();
						break;
					}
					if (isRouteEditorActive()) {
						routeEditor.finishActionMode();
						break;
					}
					if (isMeasuring()) {
						measureController.stopMeasuring();
					}
					if (searchActionMode != null) {
						searchActionMode.finish();
						searchActionMode = null;
						break;
					}
					if (trimBboxMode != null) {
						trimBboxMode.finish();
						trimBboxMode = null;
						break;
					}
					if (confirmExit()) {
						// the first back press only shows a hint, the second one quits
						if (!backPressed) {
							Toast.makeText(this, R.string.press_back_once_more_to_finish, Toast.LENGTH_SHORT).show();
							backPressed = true;
							break;
						}
						quitApp();
						break;
					}
					handled = false;
				}
				break;
			}
			case KeyEvent.KEYCODE_SEARCH:
				// The search key starts search mode only when it is not already shown.
				if (searchActionMode == null) {
					searchActionMode = startSupportActionMode(new SearchActionCallback());
				}
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
		}
		return handled;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new view intent is handled the same way as the start intent; its work is queued until
		// the map is ready if needed.
		handleViewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case 1:
				openLayerPicker();
				handled = true;
				break;
			case 2:
				syncLocation();
				handled = true;
				break;
			case 3:
				openSettings();
				handled = true;
				break;
			case 5:
				openHelp();
				handled = true;
				break;
			case 6: {
				// The map center is handed to other apps as a geo URI.
				Uri uri = Uri.parse("geo:" + Double.toString(mapView.getLatitude()) + ","
						+ Double.toString(mapView.getLongitude()));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				handled = true;
				break;
			}
			case 7:
				onTrackButton();
				handled = true;
				break;
			case 11:
				if (!AppHelper.isProFeatureUnlocked(this)) {
					AppHelper.showProDialogNoMessage(this);
					handled = true;
					break;
				}
				openRouteEditorFromMenu();
				handled = true;
				break;
			case 12:
				openTripMaster();
				handled = true;
				break;
			case 15: {
				Intent i = new Intent(this, AboutActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				handled = true;
				break;
			}
			case 16: {
				FileOutputStream stream = null;
				try {
					// Renders the current map into a bitmap of the view's size and writes it as
					// PNG to "render.png" in the cache directory; the stream is flushed and closed
					// in finally even on failure.
					Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
					mapView.drawBitmap(bitmap);
					File file = new File(getCacheDir(), "render.png");
					stream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					bitmap.recycle();
					Toast.makeText(this, "Rendered map to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					AppLog.logException(e);
				} finally {
					if (stream != null) {
						try {
							stream.flush();
							stream.close();
						} catch (IOException e) {
							AppLog.logException(e);
						}
					}
				}
				handled = true;
				break;
			}
			case 18:
				// Caching starts only when canCacheLayer passes all its checks; otherwise that
				// method has already shown the reason.
				if (canCacheLayer()) {
					onRoamingContinue();
				}
				handled = true;
				break;
			case 19:
				startActivity(new Intent(this, CachedMapsFragmentActivity.class));
				handled = true;
				break;
			case 20: {
				TileCacheInfo tc = mapView.getTileCache();
				if (tc instanceof OobTileCache) {
					OobTileCache cc = (OobTileCache) tc;
					MapBoundsDialog d = new MapBoundsDialog();
					Bundle args = new Bundle();
					args.putString("msg", new StringBuilder(getString(R.string.set_map_to_bounds)).append("?").toString());
					args.putParcelable("bbox", cc.getBoundingBox());
					args.putInt("minz", cc.getMinZoomLevel());
					args.putInt("maxz", cc.getMaxZoomLevel());
					d.setArguments(args);
					FragmentDialogs.showDialog(this, d);
				}
				handled = true;
				break;
			}
			case 23:
				showTutorial(0);
				handled = true;
				break;
			case 26:
				layers.getOverlay(22);
				handled = true;
				break;
			case 27:
				layers.getOverlay(23);
				handled = true;
				break;
			case 28:
				layers.getOverlay(12);
				handled = true;
				break;
			case 31: {
				TileCacheInfo tc = mapView.getTileCache();
				// For a bounded cache the map moves to its bounds and a bounding-box overlay marks
				// them.
				if (tc instanceof OobTileCache) {
					OobTileCache oc = (OobTileCache) tc;
					applyOobCache(oc);
					BBox bbox = oc.getBoundingBox();
					BoundingBoxOverlay bboxOverlay = new BoundingBoxOverlay(this, bbox);
					mapView.addOverlay(bboxOverlay);
					mapView.refresh();
				}
				handled = true;
				break;
			}
			case 32:
				try {
					Toast.makeText(this, layerManager.copyDatabaseTo(Environment.getExternalStorageDirectory()).getAbsolutePath(),
							Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					AppLog.logException(e);
				}
				handled = true;
				break;
			case 33:
				if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					drawerLayout.openDrawer(Gravity.RIGHT);
				} else {
					drawerLayout.closeDrawer(Gravity.RIGHT);
				}
				handled = true;
				break;
			case 34:
				handled = true;
				break;
			case 35:
				startAddWaypointMode();
				handled = true;
				break;
			case 36:
				ActivityResultHelper.startImport(this);
				handled = true;
				break;
			case 37:
				// Each start creates a new controller, replacing any earlier one.
				measureController = new MeasureController(this);
				measureController.startMeasuring();
				handled = true;
				break;
			case 42:
				try {
					service.setBounds(14.42, 11780.0, 23.0, 23.0);
				} catch (RemoteException e) {
					AppLog.logException(e);
				}
				handled = true;
				break;
			case 300:
				searchActionMode = startSupportActionMode(new SearchActionCallback());
				handled = true;
				break;
			case 301:
				stopGoto();
				handled = true;
				break;
			case 302:
				if (TrackingUiHelper.ensureGpsEnabled(this)) {
					FragmentDialogs.showDialog(this, new WayPointPickerDialog());
				}
				handled = true;
				break;
			case 303:
				stopRouting();
				handled = true;
				break;
			case 304:
				if (TrackingUiHelper.ensureGpsEnabled(this)) {
					FragmentDialogs.showDialog(this, new RouteChooserDialog());
				}
				handled = true;
				break;
			case 305:
				// Stops both navigation modes; this item exists only when both are running.
				stopGoto();
				stopRouting();
				handled = true;
				break;
			case 310: {
				File logFile = AppLog.getLogFile();
				if (logFile != null && logFile.exists()) {
					try {
						// The shared log name carries the year, the 1-based month (Calendar.MONTH
						// plus 1) and the day, without zero padding. The log is deleted after it
						// is handed to the share sheet.
						Calendar c = Calendar.getInstance();
						File destFile = FileShareHelper.getSharedFile(this,
								"atlsend-" + Integer.toString(c.get(Calendar.YEAR)) + "-"
										+ Integer.toString(c.get(Calendar.MONTH) + 1) + "-"
										+ Integer.toString(c.get(Calendar.DAY_OF_MONTH)) + ".log");
						FileUtils.copyFile(logFile, destFile);
						FileShareHelper.shareFileWithExtras(this, destFile, "", logFile.getName(), "", "text/plain");
						AppLog.deleteLogFile();
					} catch (IOException e) {
						AppLog.logException(e);
						Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, "No log file yet.", Toast.LENGTH_SHORT).show();
				}
				handled = true;
				break;
			}
			case 311:
				DebugInfoDumper.showDebugInfo(this);
				handled = true;
				break;
			case 321:
				new PrintTask(this, mapView).execute();
				handled = true;
				break;
			case 322:
				new OpenPrintTask(this).execute();
				handled = true;
				break;
			case 323:
				// After the image is written, a list offers view or share; the choice returns
				// through onItemSelected with action 323.
				new ShareImageTask(this, mapView, printFile(), false) {
					@Override
					protected void handleResult(File outFile) {
						super.handleResult(outFile);
						if (outFile != null) {
							ListSelectDialog d = new ListSelectDialog();
							Bundle b = new Bundle();
							b.putInt("action", 323);
							b.putStringArray("slct.arr", new String[]{getString(R.string.view), getString(R.string.share)});
							d.setArguments(b);
							FragmentDialogs.showDialog(TileMapActivity.this, d);
						}
					}
				}.execute();
				handled = true;
				break;
			case 324:
				((GridOverlay) layers.getOverlay(12)).setGridType(GridOverlay.GridType.LATLON);
				mapView.refresh();
				handled = true;
				break;
			case 325:
				((GridOverlay) layers.getOverlay(12)).setGridType(GridOverlay.GridType.UTM);
				mapView.refresh();
				handled = true;
				break;
			default:
				break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		// RouteState edit ids are cleared on pause, so onResume applies only changes other screens
		// stored while this one was paused. The map state is saved on every pause. Shared stores
		// and caches are closed only when the activity is finishing.
		super.onPause();
		AppLog.logInfo("TileMapActivity: onPause()");

		RouteState.editedWayPointId = -1L;
		RouteState.pointIds = null;
		RouteState.tagIds = null;

		unbindTrackingService();
		saveMapState();

		if (datafields != null) {
			datafields.stopUpdates();
		}
		if (adHelper != null) {
			adHelper.loadInterstitial(this);
		}
		if (isFinishing()) {
			layerManager.unregisterConnectivityReceiver();
			SearchManager.clearCache();
			WayPointStore.close();
			BulkDownloadDatabase.close();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
		AppLog.logInfo("TileMapView: onRestoreInstanceState()");
		layers.restoreOverlays(this, b);

		if (b.containsKey("bkey.overlay.id")) {
			long id = b.getLong("bkey.overlay.id");
			TileCacheInfo tc = layerManager.getInfo(this, id);
			if (tc != null) {
				tc.setOpacity(b.getFloat("bkey.overlay.opacity"));
				applyOverlayLayer(tc);
			}
		}
		if (b.containsKey("bkey.prev.layer.id")) {
			prevLayerId = b.getLong("bkey.prev.layer.id");
		}
		if (b.containsKey("bkey.need_check_loc_sync")) {
			syncMode = b.getBoolean("bkey.need_check_loc_sync");
			if (syncMode) {
				followLocation = b.getBoolean("bkey.map_in_sync");
				trackUp = !b.getBoolean("bkey.map_northup");
			}
		}

		// restore the action modes
		if (b.containsKey(BUNDLE_KEY_TRIMBBOX_IS_ACTIVE) && b.getBoolean(BUNDLE_KEY_TRIMBBOX_IS_ACTIVE)) {
			trimBboxMode = startSupportActionMode(new TrimBboxCallback());
		} else if (b.containsKey(BUNDLE_KEY_ADD_WAYPOINT_IS_ACTIVE) && b.getBoolean(BUNDLE_KEY_ADD_WAYPOINT_IS_ACTIVE)) {
			addWaypointMode = startSupportActionMode(new WaypointAddCallback());
		} else if (b.containsKey(BUNDLE_KEY_ROUTE_IS_ACTIVE) && b.getBoolean(BUNDLE_KEY_ROUTE_IS_ACTIVE)) {
			openRouteEditor(b.getLong(BUNDLE_KEY_ROUTE_ROUTE_ID));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.logInfo("TileMapActivity: onResume()");

		if (!serviceBound) {
			bindService(new Intent(this, TrackingService.class), trackingConnection, Context.BIND_AUTO_CREATE);
		}
		if (RouteState.editedWayPointId != -1L) {
			layers.updateWaypoint(this, RouteState.editedWayPointId);
		}
		if (RouteState.tagIds != null) {
			layers.removeWaypoints(this, RouteState.tagIds);
		}
		if (RouteState.pointIds != null) {
			layers.removeRoutes(this, RouteState.pointIds);
		}

		backPressed = false;

		if (mapReady) {
			updateZoomControls(mapView.getZoomLevel());
		}
		if (adHelper != null) {
			adHelper.onShown();
		}

		MapAppBase mapApp = AppHelper.getMapApp(this);
		if (mapApp.label != null) {
			AlertOptionsDialog d = new AlertOptionsDialog();
			Bundle args = new Bundle();
			args.putString("msg", mapApp.label);
			args.putBoolean("bt.neg.visible", false);
			d.setArguments(args);
			FragmentDialogs.showDialog(this, d);
			mapApp.label = null;
		} else if (pendingLayerInfo != null) {
			showPendingLayerInfo();
		}

		super.resumePendingActions();
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		AppLog.logInfo("TileMapView: onSaveInstanceState()");
		layers.saveOverlays(b);

		TileCacheInfo currTc = mapView.getTiledOverlayTileCache();
		if (currTc != null) {
			b.putLong("bkey.overlay.id", currTc.id);
			b.putFloat("bkey.overlay.opacity", currTc.getOpacity());
		}
		if (prevLayerId != -1L) {
			b.putLong("bkey.prev.layer.id", prevLayerId);
		}
		if (syncMode) {
			b.putBoolean("bkey.need_check_loc_sync", true);
			b.putBoolean("bkey.map_in_sync", followLocation);
			b.putBoolean("bkey.map_northup", !trackUp);
		}

		// remember the action mode states
		b.putBoolean(BUNDLE_KEY_TRIMBBOX_IS_ACTIVE, trimBboxMode != null);
		b.putBoolean(BUNDLE_KEY_ADD_WAYPOINT_IS_ACTIVE, addWaypointMode != null);
		boolean routeEditorIsActive = routeEditor != null && routeEditor.isActive();
		b.putBoolean(BUNDLE_KEY_ROUTE_IS_ACTIVE, routeEditorIsActive);
		if (routeEditorIsActive) {
			b.putLong(BUNDLE_KEY_ROUTE_ROUTE_ID, routeEditor.routeId);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("cb_scale".equals(key)) {
			if (prefs.getBoolean("cb_scale", false)) {
				applyScaleBar();
			} else {
				layers.removeOverlay(11);
			}
			mapView.postInvalidate();
		} else if ("cb_keep_display_active".equals(key)) {
			mapView.setKeepScreenOn(prefs.getBoolean("cb_keep_display_active", false));
		} else if ("cb_tap_zoom".equals(key)) {
			mapView.setTapZoomEnabled(prefs.getBoolean("cb_tap_zoom", false));
		} else if ("cb_map_pinch_rotate".equals(key)) {
			mapView.setFlag(8, prefs.getBoolean("cb_map_pinch_rotate", true));
		} else if ("pref_list_map_orientation".equals(key)) {
			trackUp = prefs.getString("pref_list_map_orientation", "track_up").equals("track_up");
		} else if ("cb_zoom_animation".equals(key)) {
			mapView.setShowZoomAnimation(prefs.getBoolean("cb_zoom_animation", true));
		} else if ("map.scale".equals(key)) {
			if (mapView.isDrawEnabled()) {
				setZoomScale(prefs.getFloat("map.scale", 1.0F));
				mapView.refresh();
			}
		} else if ("cb_units_list".equals(key)) {
			mapView.refresh();
		} else if ("mrkr.lng_clck".equals(key)) {
			showLongPressMarkers = prefs.getBoolean(key, false);
		} else if ("cb_overzoom".equals(key)) {
			mapView.setFlag(16, prefs.getBoolean(key, true));
			mapView.refresh();
		} else if ("cb_dovl_on_zoom".equals(key)) {
			mapView.setFlag(32, prefs.getBoolean(key, true));
		} else if ("pref_def_coord_format".equals(key) || "pref_def_coord_ref".equals(key)) {
			if (isAddWaypointActive() && addWaypointCallback != null) {
				addWaypointCallback.updateType();
			}
		} else if ("map_tb_bottom".equals(key)) {
			toolbarBottom = prefs.getBoolean(key, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				recreate();
			} else {
				startActivity(new Intent(this, AppHelper.getMapApp(this).getMainActivityClass()));
				finish();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * The checks run in order: cacheable layer, licence, idle service, and then network for layers
	 * that are not rendered locally. Off WiFi, a dialog with action 2315 is shown and the method
	 * returns false. "Continue anyway" then reaches onRoamingContinue through onPositiveClick.
	 */
	boolean canCacheLayer() {
		// A RemoteException while reading the service state is only logged and the remaining
		// checks still run.
		TileCacheInfo tc = mapView.getTileCache();
		if (!tc.isCacheable()) {
			AlertOptionsDialog d = new AlertOptionsDialog();
			Bundle args = new Bundle();
			args.putString("msg", getString(R.string.dlg_layer_not_cacheable));
			args.putString("bt.pos.txt", getString(android.R.string.ok));
			args.putBoolean("bt.neg.visible", false);
			d.setArguments(args);
			FragmentDialogs.showDialog(this, d);
			return false;
		}
		if (!AppHelper.isProFeatureUnlocked(this)) {
			AppHelper.showProDialogNoMessage(this);
			return false;
		}

		try {
			int state = service.getStateFlags();
			if (state != 0) {
				AlertOptionsDialog d = new AlertOptionsDialog();
				Bundle args = new Bundle();
				args.putString("msg", new StringBuilder(TrackingUiHelper.getBlockingOperationsMessage(this, state))
						.append("\n\n").append(getString(R.string.please_stop_it_and_try_again)).toString());
				args.putBoolean("bt.pos.visible", false);
				args.putString("bt.neg.txt", getString(android.R.string.ok));
				d.setArguments(args);
				FragmentDialogs.showDialog(this, d);
				return false;
			}
		} catch (RemoteException e) {
			AppLog.logException(e);
		}

		if (!(tc instanceof LocalRenderedTileCacheInfo)) {
			NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
			if (!isConnected) {
				AlertOptionsDialog d = new AlertOptionsDialog();
				Bundle args = new Bundle();
				args.putString("msg", getString(R.string.dlg_no_data_connection_msg));
				args.putString("bt.neg.txt", getString(android.R.string.cancel));
				args.putBoolean("bt.pos.visible", false);
				d.setArguments(args);
				FragmentDialogs.showDialog(this, d);
				return false;
			}
			if (activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {
				AlertOptionsDialog d = new AlertOptionsDialog();
				Bundle args = new Bundle();
				if (activeNetwork.isRoaming()) {
					args.putString("msg", getString(R.string.dlg_bulkdownload_data_roaming_msg));
				} else {
					args.putString("msg", getString(R.string.dlg_bulkdownload_no_wifi_msg));
				}
				args.putString("bt.pos.txt", getString(R.string.continue_anyway));
				args.putInt("action", 2315);
				d.setArguments(args);
				FragmentDialogs.showDialog(this, d);
				return false;
			}
		}
		return true;
	}

	void confirmAndQuit() {
		// Quits only when no blocking service state is running; otherwise confirmExit shows the
		// dialog.
		if (confirmExit()) {
			quitApp();
		}
	}

	void openLayerManager() {
		startActivity(new Intent(this, ManageLayersListFragmentActivity.class));
	}

	void onRoamingContinue() {
		// Continuing after the roaming or no-WiFi warning opens the trim-bbox mode to select the
		// area.
		toggleTrimBboxMode();
	}

	protected void toggleTrimBboxMode() {
		// Opening gets the bbox overlay (id 14) before the mode starts; closing goes through
		// closeActionMode, whose callback removes the overlay unless the cache dialog was opened.
		if (trimBboxMode == null) {
			layers.getOverlay(14);
			trimBboxMode = startSupportActionMode(new TrimBboxCallback());
		} else {
			closeActionMode();
		}
		mapView.refresh();
	}

	void openTripMaster() {
		startActivity(new Intent(this, TripMasterActivity.class));
		// The transition is overridden right after startActivity so the trip screen slides in from
		// the side.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	void openHelp() {
		startActivity(new Intent(this, NSHelpActivity.class));
	}

	void openSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			startActivity(new Intent(this, NSOptionsActivity.class));
		} else {
			startActivity(new Intent(this, NSOptionsActivity.class));
		}
	}

	void openWaypointList() {
		startActivity(new Intent(this, NSWaypointListFragmentActivity.class));
	}

	void openRouteEditorFromMenu() {
		// A new editor without a route id starts an empty route.
		routeEditor = new RouteEditController(this);
		routeEditor.startActionMode();
	}

	void openTrackList() {
		startActivity(new Intent(this, TrackListFragmentActivity.class));
	}

	/**
	 * Info about a layer that was added or updated, to be shown when the map is resumed.
	 */
	static class LayerAddedOrUpdatedInfo implements Parcelable {
		/**
		 * The parcel is read in the same order it is written: action, layer id, title, message,
		 * bounding box. A changed order in one place must be matched in the other.
		 */
		public static final Parcelable.Creator<LayerAddedOrUpdatedInfo> CREATOR = new Parcelable.Creator<LayerAddedOrUpdatedInfo>() {
			@Override
			public LayerAddedOrUpdatedInfo createFromParcel(Parcel source) {
				return new LayerAddedOrUpdatedInfo(source);
			}

			@Override
			public LayerAddedOrUpdatedInfo[] newArray(int size) {
				return new LayerAddedOrUpdatedInfo[size];
			}
		};

		final int action;
		final long layerId;
		final String title;
		final String message;
		final BBox bbox;

		LayerAddedOrUpdatedInfo(int action, long layerId, String title, String message, BBox bbox) {
			this.action = action;
			this.layerId = layerId;
			this.title = title;
			this.message = message;
			this.bbox = bbox;
		}

		LayerAddedOrUpdatedInfo(long layerId, String title, String message, BBox bbox) {
			// Uses action 0 when the caller has none.
			this(0, layerId, title, message, bbox);
		}

		protected LayerAddedOrUpdatedInfo(Parcel in) {
			this.action = in.readInt();
			this.layerId = in.readLong();
			this.title = in.readString();
			this.message = in.readString();
			this.bbox = (BBox) in.readParcelable(BBox.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(action);
			dest.writeLong(layerId);
			dest.writeString(title);
			dest.writeString(message);
			dest.writeParcelable(bbox, flags);
		}
	}

	/**
	 * Search action mode callback.
	 */
	private class SearchActionCallback implements ActionMode.Callback {
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// A new search cancels one still running, starts a fresh task and hides the keyboard;
			// typing alone does nothing.
			final SearchView searchView = new SearchView(TileMapActivity.this);
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					if (searchTask != null && !searchTask.done) {
						searchTask.cancel(true);
					}
					searchTask = new QuerySearchTask();
					searchTask.execute(query);
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					return true;
				}
			});
			mode.setCustomView(searchView);
			searchView.requestFocus();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			searchActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	/**
	 * Periodically shows the coordinates of the crosshair or map center.
	 */
	private static class PositionUpdater extends Handler {
		/**
		 * While started, handles message 1 every 250 ms and shows the crosshair position, or the
		 * map center before the crosshair is initialized. The text is set only when the
		 * coordinates changed; stop removes the pending message and so ends the loop.
		 */
		private double lastLat;
		private double lastLon;
		private Point screenPoint = new Point();
		private AGeoPoint geoPoint = new AGeoPoint();
		private final MapView map;
		private final CrosshairOverlay crosshair;
		private CoordFormatter formatter;
		private final TextView textView;

		private PositionUpdater(MapView map, CrosshairOverlay crosshair, CoordFormatter formatter, TextView textView) {
			this.map = map;
			this.crosshair = crosshair;
			this.formatter = formatter;
			this.textView = textView;
		}

		private void setFormatter(CoordFormatter formatter) {
			// The loop is stopped, the last coordinates reset and the loop restarted, so the text
			// is redrawn at once in the new format.
			stop();
			this.formatter = formatter;
			lastLon = 0.0;
			lastLat = 0.0;
			start();
		}

		void start() {
			sendMessage(obtainMessage(1));
		}

		void stop() {
			removeMessages(1);
		}

		@Override
		public void handleMessage(Message message) {
			if (map != null && textView != null && (message.what & 1) == 1) {
				if (crosshair.isInitialized()) {
					crosshair.getCenter(screenPoint);
					map.screenToGeo(screenPoint.x, screenPoint.y, geoPoint);
				} else {
					geoPoint.setLocation(map.getLatitude(), map.getLongitude());
				}
				double lat = geoPoint.getLatitude();
				double lon = geoPoint.getLongitude();
				if (lat != lastLat || lon != lastLon) {
					textView.setText(formatter.formatLatLon(lat, lon));
					lastLat = lat;
					lastLon = lon;
				}
				sendEmptyMessageDelayed(1, 250L);
			}
		}
	}

	/**
	 * Callback for the waypoint adding ui.
	 */
	private class WaypointAddCallback implements ActionMode.Callback {
		/**
		 * Starting the mode adds the action items, a save button, the crosshair overlay (id 1) and
		 * the coordinate updater, and hides the top bar, ad, north-up button, scale bar and
		 * visible data fields. Destroying it undoes each of these and clears addWaypointMode.
		 */
		private PositionUpdater positionUpdater;
		private CrosshairOverlay crosshair;
		private FloatingActionButton saveFab;
		private boolean datafieldsWereVisible;
		private TextView typeView;

		private CoordFormatter createFormatter() {
			// The formatter follows the current preferences, and the type label shows its display
			// name when one exists.
			Context ctx = getApplicationContext();
			CoordFormatter formatter = CoordFormatterFactory.createFormatterFromPrefs(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
			String type = formatter.getDisplayName(ctx);
			if (type != null && typeView != null) {
				typeView.setText(type);
			}
			return formatter;
		}

		private WayPoint createWayPoint(String name) {
			// The waypoint takes the crosshair center, or the map center before the crosshair is
			// initialized, with the current time and zoom.
			AGeoPoint point = new AGeoPoint();
			if (crosshair != null && crosshair.isInitialized()) {
				Point p = crosshair.getCenter((Point) null);
				mapView.screenToGeo(p.x, p.y, point);
			} else {
				point.setLocation(mapView.getLatitude(), mapView.getLongitude());
			}
			return new WayPoint(name, point.getLatitude(), point.getLongitude(), System.currentTimeMillis(),
					mapView.getZoomLevel());
		}

		private void showEditDialog(WayPoint wp) {
			// The mode is finished even when the waypoint is null, so adding always ends it.
			if (wp != null) {
				WayPointEditDialog d = new WayPointEditDialog();
				Bundle args = new Bundle();
				args.putParcelable("wp_parc", wp);
				d.setArguments(args);
				FragmentDialogs.showDialog(TileMapActivity.this, d);
			}
			if (addWaypointMode != null) {
				addWaypointMode.finish();
			}
		}

		void updateType() {
			if (positionUpdater != null) {
				CoordFormatter formatter = createFormatter();
				positionUpdater.setFormatter(formatter);
			}
		}

		private void lookupPlaceName(final WayPoint wp) {
			// Road and suburb become the waypoint's name and description; an empty name is
			// replaced by a unique one. With a 500 ms timeout and one retry, an error still leads
			// to the edit dialog through onLookupDone.
			ProgressFragment.showWithMessage(TileMapActivity.this, mainLayout.getId(), getString(R.string.pgr_searching));
			final NominatimUtils nominatim = new NominatimUtils();
			Location loc = wp.getLocation();
			String requestUrl = nominatim.getReverseUrl(loc.getLatitude(), loc.getLongitude());
			JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								String road = nominatim.getRoad(response);
								String suburb = nominatim.getSuburb(response);
								if (road != null) {
									wp.setName(road);
								}
								if (suburb != null) {
									wp.setDescription(suburb);
								}
							} catch (JSONException e) {
								AppLog.logException(e);
							}
							if (wp.getName() == null || wp.getName().trim().length() == 0) {
								wp.setName(WayPointStore.getInstance(getApplicationContext()).uniqueName(""));
							}
							onLookupDone(wp);
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					onLookupDone(wp);
				}
			});
			jr.setRetryPolicy(new DefaultRetryPolicy(500, 1, 1.0F));
			getRequestQueue().add(jr);
		}

		private void addWaypoint() {
			// The lookup runs only on a connected WiFi network; on any other network, or none, the
			// edit dialog opens at once.
			if (!AppHelper.checkWayPointLimit(TileMapActivity.this)) {
				WayPoint wp = createWayPoint(WayPointStore.getInstance(TileMapActivity.this).uniqueName(getString(R.string.waypoint)));
				NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
						.getActiveNetworkInfo();
				if (activeNetwork != null) {
					boolean wifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
					if (activeNetwork.isConnected() && wifi) {
						lookupPlaceName(wp);
					} else {
						showEditDialog(wp);
					}
				} else {
					showEditDialog(wp);
				}
			}
		}

		private void onLookupDone(WayPoint wp) {
			ProgressFragment.dismiss(TileMapActivity.this);
			showEditDialog(wp);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case 101:
					addWaypoint();
					return true;
				case 102:
					openAddWaypointFromCoords(mapView.getLatitude(), mapView.getLongitude());
					addWaypointMode.finish();
					return true;
				case 103:
					try {
						Class<?> prefClass = Class.forName(getString(R.string.prefs_activity_units_and_formats));
						startActivity(new Intent(TileMapActivity.this, prefClass));
						return true;
					} catch (ClassNotFoundException e) {
						AppLog.logException(e);
					}
					break;
				default:
					break;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The save item shows as an action only on landscape, 600 dp or large screens; the
			// floating save button is added in every case.
			MenuItem addWaypointItem = menu.add(0, 101, 0, R.string.add_waypoint).setIcon(R.drawable.jk_tb_save);
			Resources res = getResources();
			boolean landscape = res.getBoolean(R.bool.landscape);
			boolean sw600 = res.getBoolean(R.bool.is_sw600dp_device);
			int sizeCategory = ScreenUtil.getScreenLayoutSize(getApplicationContext());
			boolean useLargeScreenStuff = landscape || sw600 || sizeCategory == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| sizeCategory == Configuration.SCREENLAYOUT_SIZE_XLARGE;
			MenuItemCompat.setShowAsAction(addWaypointItem,
					useLargeScreenStuff ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItemCompat.setShowAsAction(menu.add(0, 102, 0, R.string.edit_coordinates), MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItemCompat.setShowAsAction(menu.add(0, 103, 0, R.string.units_and_formats), MenuItem.SHOW_AS_ACTION_NEVER);

			LayoutInflater inflater = getLayoutInflater();
			View actionModeView = inflater.inflate(R.layout.ns_actionmode_add_wp, null);
			TextView coordsView = (TextView) actionModeView.findViewById(R.id.tv_coords);
			typeView = (TextView) actionModeView.findViewById(R.id.tv_type);
			mode.setCustomView(actionModeView);
			actionModeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openAddWaypointFromCoords(mapView.getLatitude(), mapView.getLongitude());
					addWaypointMode.finish();
				}
			});

			saveFab = (FloatingActionButton) inflater.inflate(R.layout.ns_actionmode_add_wp_save_fab, mainLayout, false);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) saveFab.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mainLayout.addView(saveFab, lp);
			ViewAnimations.fadeIn(TileMapActivity.this, saveFab);
			saveFab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addWaypoint();
				}
			});

			CoordFormatter formatter = createFormatter();
			crosshair = (CrosshairOverlay) layers.getOverlay(1);
			hideTopBar();
			hideAd();
			hideNorthUpButton();
			hideScaleBar();
			if (datafields != null && datafields.getVisibility() == View.VISIBLE) {
				hideDataFieldsTemporarily();
				datafieldsWereVisible = true;
			}
			positionUpdater = new PositionUpdater(mapView, crosshair, formatter, coordsView);
			positionUpdater.start();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The overlay removed here is the crosshair obtained in onCreateActionMode.
			positionUpdater.stop();
			positionUpdater = null;
			layers.removeOverlay(1);
			showTopBar();
			showAd();
			showScaleBar();
			if (datafieldsWereVisible) {
				restoreDataFields();
				datafieldsWereVisible = false;
			}
			ViewAnimations.fadeOutAndRemove(TileMapActivity.this, mainLayout, saveFab);
			addWaypointMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	/**
	 * Callback for selecting the area to cache.
	 */
	private class TrimBboxCallback implements ActionMode.Callback {
		/**
		 * cacheDialogShown keeps the bbox overlay alive for the download dialog. rotationDisabled
		 * records whether pinch rotation (flag 8) was switched off because the map was rotated, so
		 * exit restores only what this mode changed.
		 */
		private boolean cacheDialogShown;
		private boolean rotationDisabled;

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = true;
			switch (item.getItemId()) {
				// Item 102 passes the layer id, zoom, serialized box and base scale to the
				// download dialog before the mode is closed.
				case 101:
					closeActionMode();
					break;
				case 102: {
					BBox bbox = layers.bboxOverlay.getBBox();
					BulkDownloadFragment d = new BulkDownloadFragment();
					Bundle args = new Bundle();
					args.putLong("tcId", mapView.getTileCache().id);
					args.putInt("zoomStart", mapView.getZoomLevel());
					args.putString("bboxString", bbox.toSerialString());
					args.putFloat("baseScale", mapView.getBaseScale());
					d.setArguments(args);
					FragmentDialogs.showDialog(TileMapActivity.this, d);
					cacheDialogShown = true;
					closeActionMode();
					break;
				}
				case 103:
					startActivity(new Intent(TileMapActivity.this, CachedMapsFragmentActivity.class));
					break;
				default:
					handled = false;
					break;
			}
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItemCompat.setShowAsAction(menu.add(0, 102, 0, R.string.cache_map), MenuItem.SHOW_AS_ACTION_ALWAYS);
			rotationDisabled = mapView.isFlagEnabled(8) && mapView.getHeading() != 0.0F;
			if (rotationDisabled) {
				mapView.setFlag(8, false);
				hideNorthUpButton();
			}
			hideTopBar();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (!cacheDialogShown) {
				layers.removeOverlay(14);
			}
			supportInvalidateOptionsMenu();
			mapView.refresh();
			trimBboxMode = null;
			if (rotationDisabled) {
				mapView.setFlag(8, true);
				showNorthUpButton();
			}
			showTopBar();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}

	/**
	 * Search near given coordinates.
	 */
	class SearchTask extends QuerySearchTask {
		/**
		 * Searches one provider around fixed coordinates instead of the last known location. The
		 * query is the first parameter when one is given, otherwise null, and an error leaves a
		 * null result with the exception stored.
		 */
		private final double latitude;
		private final double longitude;

		private SearchTask(double latitude, double longitude) {
			super();
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected ArrayList<SearchResult> doInBackground(String... params) {
			ArrayList<SearchResult> result;
			try {
				query = params.length > 0 ? params[0] : null;
				result = new ArrayList<>();
				ArrayList<SearchResult> found = new WikipediaSearchProvider().search(TileMapActivity.this, query, latitude, longitude);
				if (found != null && !found.isEmpty()) {
					result.addAll(found);
				}
			} catch (Exception e) {
				AppLog.logException(e);
				error = e;
				result = null;
			}
			return result;
		}
	}

	/**
	 * done marks a finished task so a new search cancels only one still running. Online search is
	 * used only with the licence and the app's extra feature.
	 */
	private class QuerySearchTask extends AsyncTask<String, Void, ArrayList<SearchResult>> {
		boolean done;
		Location searchLocation;
		String query;
		Exception error;

		@Override
		protected ArrayList<SearchResult> doInBackground(String... params) {
			ArrayList<SearchResult> result;
			try {
				boolean online = AppHelper.isProFeatureUnlocked(TileMapActivity.this)
						&& AppHelper.getMapApp(TileMapActivity.this).hasExtraFeature();
				SearchManager sm = new SearchManager(TileMapActivity.this, online);
				searchLocation = LocationUtil.getLastKnownLocation(TileMapActivity.this);
				query = params[0];
				result = sm.search(TileMapActivity.this, query, searchLocation);
			} catch (Exception e) {
				AppLog.logException(e);
				error = e;
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<SearchResult> result) {
			super.onPostExecute(result);
			dismissProgress();
			done = true;
			// A single result is shown as a waypoint; several open the result list. A null or
			// empty result, including one after an error, shows "nothing found".
			if (result != null && result.size() != 0) {
				if (searchActionMode != null) {
					searchActionMode.finish();
				}
				if (result.size() > 1) {
					showSearchResults(query, searchLocation, result);
				} else {
					ArrayList<WayPoint> wpts = new ArrayList<>();
					for (SearchResult sr : result) {
						wpts.add(AppHelper.searchResultToWayPoint(TileMapActivity.this, sr));
					}
					onWaypointsSelected(wpts);
				}
			} else {
				Toast.makeText(TileMapActivity.this,
						StringFormatter.getFormattedString(TileMapActivity.this, R.string.nothing_found_for_0, new Object[]{query}),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(getString(R.string.pgr_searching));
		}
	}

	/**
	 * Clears the track overlay (id 3), then adds each loaded track with segments; the color index
	 * counts only added tracks, so skipped ones do not use up a color. The union of bounds is
	 * built only when the map should move, and then zoomed one level out.
	 */
	private class TrackLoadTask extends AsyncTask<Long, Void, BBox> {
		private final boolean moveMapToBounds;

		private TrackLoadTask(boolean moveMapToBounds) {
			this.moveMapToBounds = moveMapToBounds;
		}

		@Override
		protected BBox doInBackground(Long... ids) {
			BBox bbox = null;
			if (ids != null && ids.length != 0) {
				TrackDatabase db = TrackDatabase.getInstance(TileMapActivity.this);
				Resources res = getResources();
				com.miberen.mapapp.overlay.RouteOverlay tracksOverlay = (com.miberen.mapapp.overlay.RouteOverlay) layers.getOverlay(3);
				tracksOverlay.clear();
				int colorIdx = 0;
				for (Long id : ids) {
					Route2 track = db.loadTrack(id);
					if (track != null && track.hasSegments()) {
						if (moveMapToBounds) {
							long millis = System.currentTimeMillis();
							if (bbox == null) {
								bbox = track.getBounds();
							} else {
								bbox.union(track.getBounds());
							}
							AppLog.logInfo("bbox took " + (System.currentTimeMillis() - millis));
						}
						SharedPreferences prefs = getPrefs();
						tracksOverlay.addRoute(track, LayerRegistry.trackColor(prefs, res, colorIdx));
						colorIdx++;
					}
				}
			}
			return bbox;
		}

		@Override
		protected void onPostExecute(BBox bbox) {
			dismissProgress();
			if (moveMapToBounds && bbox != null) {
				zoomToBBox(bbox, -1);
			}
			mapView.invalidate();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(getString(R.string.op_in_progress));
		}
	}

	private class RouteLoadTask extends AsyncTask<Void, Void, BBox> {
		private final long[] routeIds;

		private RouteLoadTask(long[] routeIds) {
			this.routeIds = routeIds;
		}

		@Override
		protected BBox doInBackground(Void... params) {
			return ((RouteOverlay2) layers.getOverlay(10)).loadRoutes(routeIds);
		}

		@Override
		protected void onPostExecute(BBox bbox) {
			if (bbox != null) {
				zoomToBounds(bbox);
			}
		}
	}

	/**
	 * Receiver for connectivity broadcasts, sets the offline mode.
	 */
	private class ConnectivityChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as connected, so the map goes online.
			boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
			mapView.setOffline(noConnectivity);
		}
	}

	/**
	 * Receiver for storage-low broadcasts.
	 */
	private class StorageLowReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the storage-low action starts cache cleanup.
			if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
				AppHelper.startCacheCleanup(TileMapActivity.this);
			}
		}
	}

	/**
	 * Center and zoom computed off the UI thread and applied on it by the callers.
	 */
	private static class MapPosition {
		final AGeoPoint center;
		final int zoom;

		MapPosition(AGeoPoint center, int zoom) {
			this.center = center;
			this.zoom = zoom;
		}
	}
}
