/*
 * Builds and keeps a set of data-field views, each bound to an integer field id, and fills them
 * with readings from the tracking service. The constructor reads the coordinate preferences,
 * collects the selectable ids, loads the saved id list for the given ViewSetting, and swaps each
 * slot's view for one of the class that ViewFactory picks before preparing it. refresh() pulls
 * every reading through readServiceData and pushes it into each mapped view and each pending view,
 * so setService has to be called before refresh or sendCommand. The context menu lets the user
 * swap a field for an unused one or reset a counter; swaps set dirty, and saveFieldIds then stores
 * the ids as a ";"-joined string. viewsById, currentFieldIds and unitFormats are shared by nearly
 * every method and must stay consistent with config.views.
 */
package com.miberen.mapapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationProvider;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.ui.ElevationProfileChart;
import com.miberen.mapapp.ui.ElevationProfileView;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FormattedValue;
import com.miberen.mapapp.util.GridCoord;
import com.miberen.mapapp.util.LocationUtil;
import com.miberen.mapapp.util.MgrsConverter;
import com.miberen.mapapp.util.MgrsConverter2;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.SunTimes;
import com.miberen.mapapp.util.UnitFormatter;
import com.miberen.mapapp.views.CCompassView;
import com.miberen.mapapp.views.CDirectionView;
import com.miberen.mapapp.views.CFlatCompassView;
import com.miberen.mapapp.views.CLabel;
import com.miberen.mapapp.views.CompassView;
import com.miberen.mapapp.views.DirectionView;
import com.miberen.mapapp.views.FlatCompassView;
import com.miberen.mapapp.views.LabeledValueView;
import com.miberen.mapapp.views.MultilineCLabel;
import com.miberen.mapapp.views.OrientationIndicator;
import com.miberen.mapapp.views.RadarView;
import com.miberen.mapapp.views.SpeedometerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages the Views that hold the data-fields.
 * <p>
 * The integer field ids used throughout this class are the ones listed in {@link #getLabel(Context, int)}.
 * </p>
 */
class TrackDataFieldsManager implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnCreateContextMenuListener {

	/**
	 * Ids without a case fall back to R.string.unknown. The projected coordinate ids take their
	 * label from ProjectionRegistry.
	 */
	static final String getLabel(Context ctx, int key) {
		String label;
		switch (key) {
		case 1:
			label = ctx.getString(R.string.label_speed);
			break;
		case 2:
			label = ctx.getString(R.string.label_speed_avg);
			break;
		case 3:
			label = ctx.getString(R.string.label_speed_max);
			break;
		case 4:
			label = ctx.getString(R.string.label_odometer);
			break;
		case 5:
			label = ctx.getString(R.string.label_lat);
			break;
		case 6:
			label = ctx.getString(R.string.label_lon);
			break;
		case 7:
			label = ctx.getString(R.string.label_acc);
			break;
		case 8:
			label = ctx.getString(R.string.label_alt);
			break;
		case 9:
			label = ctx.getString(R.string.label_course);
			break;
		case 10:
			label = ctx.getString(R.string.label_time_on_track);
			break;
		case 12:
			label = ctx.getString(R.string.waypoint);
			break;
		case 14:
			label = ctx.getString(R.string.aerial_distance);
			break;
		case 15:
			label = ctx.getString(R.string.bearing);
			break;
		case 16:
			label = ctx.getString(R.string.pointer);
			break;
		case 18:
			label = ctx.getString(R.string.compass_flat);
			break;
		case 19:
			label = ctx.getString(R.string.compass);
			break;
		case 20:
			label = ctx.getString(R.string.radar);
			break;
		case 21:
			label = ctx.getString(R.string.acceleration);
			break;
		case 22:
			label = ctx.getString(R.string.label_speedometer);
			break;
		case 23:
			label = ctx.getString(R.string.label_latlon);
			break;
		case 24:
			// Trip variants reuse the base label and add the trip word in parentheses. For
			// example, base "Distance" and trip "Trip" give "Distance (Trip)".
			label = new StringBuilder(ctx.getString(R.string.distance)).append(" (")
					.append(ctx.getString(R.string.trip)).append(")").toString();
			break;
		case 26:
			label = new StringBuilder(ctx.getString(R.string.label_speed_max)).append(" (")
					.append(ctx.getString(R.string.trip)).append(")").toString();
			break;
		case 28:
			label = ctx.getString(R.string.label_course_numeric);
			break;
		case 32:
			label = ctx.getString(R.string.route_dist_on_route_to_end);
			break;
		case 33:
			label = ctx.getString(R.string.label_last_fix);
			break;
		case 40:
			// Wrapping the resource string in a StringBuilder and appending "" yields the same
			// text as the resource string itself.
			label = new StringBuilder(ctx.getString(R.string.utm_coordinates)) + "";
			break;
		case 41:
			label = new StringBuilder(ctx.getString(R.string.mgrs_coordinates)) + "";
			break;
		case 50:
			label = ctx.getString(R.string.sunrise);
			break;
		case 51:
			label = ctx.getString(R.string.sunset);
			break;
		case 52:
			label = ctx.getString(R.string.sunrise_sunset);
			break;
		case 60:
			label = "Watts";
			break;
		case 61:
			label = "Calories";
			break;
		case 62:
			label = "GPS Status";
			break;
		case 63:
			label = "#Sat";
			break;
		case 64:
			label = ctx.getString(R.string.elevation_profile);
			break;
		case 2193:
		case 2263:
		case 3006:
		case 3347:
		case 3348:
		case 4283:
		case 27700:
		case 100000:
			// These ids share one branch, and ProjectionRegistry.epsgLabel builds the label from
			// the key.
			label = ProjectionRegistry.getInstance().epsgLabel(ctx, key);
			break;
		default:
			label = ctx.getString(R.string.unknown);
			break;
		}
		return label;
	}

	/**
	 * Pairs a display label with its field id so a pick list can show the text and return the id.
	 * LabelComparator sorts by the label.
	 */
	public static class FieldOption {
		final String label;
		final int fieldId;

		FieldOption(String label, int fieldId) {
			this.label = label;
			this.fieldId = fieldId;
		}

	}

	/**
	 * Orders options by String.compareTo on the labels, which is case-sensitive, so labels
	 * starting with uppercase letters come before lowercase ones.
	 */
	private static class LabelComparator implements Comparator<FieldOption> {

		@Override
		public int compare(FieldOption lhs, FieldOption rhs) {
			return lhs.label.compareTo(rhs.label);
		}

	}

	/**
	 * A titled group of options shown together. getSections adds one for each category that has at
	 * least one option.
	 */
	public static class DataFieldSection {
		final String title;
		final FieldOption[] options;

		public DataFieldSection(String title, FieldOption[] options) {
			this.title = title;
			this.options = options;
		}
	}

	/**
	 * Decides, per field id, which view to build, which class an existing view must have to be
	 * reused, and how its value text is laid out. assignViews, replaceField and applyConfig
	 * compare a view's class with viewClassFor to decide whether the view can be kept or must be
	 * rebuilt by createView.
	 */
	static class ViewFactory {
		private final LayoutInflater layoutInflater;

		private ViewFactory(LayoutInflater layoutInflater) {
			this.layoutInflater = layoutInflater;
		}

		/**
		 * Views are inflated with a null parent, so they get no layout params of their own;
		 * replaceView gives them the params of the slot they take over.
		 */
		View createView(Context ctx, int fieldId) {
			View v;
			switch (fieldId) {
			case 22:
				v = layoutInflater.inflate(R.layout.datafield_cspeedometerview, null);
				break;
			case 19: {
				CCompassView comp = (CCompassView) layoutInflater.inflate(R.layout.datafield_ccompassview, null);
				// On devices other than legacy Android, the compass uses a software layer. Its
				// value view then has filtering switched on.
				if (!AppHelper.isLegacyAndroid()) {
					comp.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				((CompassView) comp.getValueView()).setFilter(true);
				v = comp;
				break;
			}
			case 18: {
				CFlatCompassView comp = (CFlatCompassView) layoutInflater.inflate(R.layout.datafield_cflatcompassview, null);
				((FlatCompassView) comp.getValueView()).setFilter(true);
				v = comp;
				break;
			}
			case 16: {
				CDirectionView comp = (CDirectionView) layoutInflater.inflate(R.layout.datafield_cdirectionview, null);
				if (!AppHelper.isLegacyAndroid()) {
					comp.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				((DirectionView) comp.getValueView()).setFilter(true);
				v = comp;
				break;
			}
			// The radar and the elevation chart are built in code rather than inflated from a
			// layout.
			case 20:
				v = new RadarView(ctx);
				break;
			// Coordinate, sun-time and GPS-status fields share the multiline label layout because
			// their values can span lines. UTM, for example, puts easting and northing on separate
			// lines.
			case 23:
			case 40:
			case 41:
			case 52:
			case 62:
			case 2193:
			case 2263:
			case 3006:
			case 3347:
			case 3348:
			case 4283:
			case 27700:
			case 100000:
				v = layoutInflater.inflate(R.layout.datafield_multiline_clabel, null);
				break;
			case 64:
				v = new ElevationProfileChart(ctx, null);
				break;
			default:
				v = layoutInflater.inflate(R.layout.datafield_clabel, null);
			}

			return v;
		}

		Class<?> viewClassFor(int id) {
			Class<?> clazz;
			switch (id) {
			case 22:
				clazz = SpeedometerView.class;
				break;
			case 19: {
				clazz = CompassView.class;
				break;
			}
			case 18: {
				clazz = FlatCompassView.class;
				break;
			}
			case 16: {
				clazz = CDirectionView.class;
				break;
			}
			case 20:
				clazz = RadarView.class;
				break;
			case 23:
			case 40:
			case 41:
			case 52:
			case 62:
			case 2193:
			case 2263:
			case 3006:
			case 3347:
			case 3348:
			case 4283:
			case 27700:
			case 100000:
				clazz = MultilineCLabel.class;
				break;
			case 64:
				clazz = ElevationProfileChart.class;
				break;
			default:
				clazz = CLabel.class;
			}

			return clazz;
		}

		/**
		 * Returns 0 for a plain label and 1 for long single-line text, such as a waypoint name,
		 * which setupLabel ellipsizes in the middle. It returns 2 for graphical and multi-line
		 * fields, whose scrolling setupLabel leaves as the layout set it.
		 */
		final int typeFor(int fieldId) {
			final int type;
			switch (fieldId) {
			case 12:
			case 30:
				type = 1;
				break;
			case 23:
			case 2193:
			case 22:
			case 19:
			case 18:
			case 16:
			case 20:
			case 52:
			case 62:
			case 40:
			case 41:
			case 2263:
			case 3006:
			case 3347:
			case 3348:
			case 4283:
			case 27700:
			case 100000:
				type = 2;
				break;
			default:
				type = 0;
			}
			return type;
		}
	}

	final ViewFactory viewFactory;

	/**
	 * Every id the user may pick, in insertion order. initDefaultIds fills it first, then the
	 * constructor appends the ids the app supplies. filterAvailable and unusedFieldIds read it.
	 */
	private final ArrayList<Integer> availableFieldIds = new ArrayList<Integer>();
	/**
	 * Ids whose counters can be reset from the context menu. initDefaultIds adds 2, 3 and 4, which
	 * are the cases sendCommand handles.
	 */
	private final ArrayList<Integer> filterFieldIds = new ArrayList<Integer>();
	private ProjectionRegistry projectionRegistry;

	/**
	 * replaceField and restoreFields set this. saveFieldIds writes only while it is set, and
	 * applyConfig clears it after loading a new setup.
	 */
	private boolean dirty;
	/** Stores the current setup of the track-view. */
	ViewSetting config;

	/** Maps the views to their fieldIds. Do not manipulate from outside! */
	private LinkedHashMap<Integer, View> viewsById = new LinkedHashMap<Integer, View>();

	/**
	 * Field id per slot: entry i belongs to the view at index i of config.views.
	 */
	private ArrayList<Integer> currentFieldIds;

	/** The context. */
	private final Context ctx;
	/**
	 * Raw readings copied from the service by readServiceData. They are formatted only when a view
	 * is updated.
	 */
	private float speed;
	private float averageSpeed;
	private float maxSpeed;
	/** The current course. */
	private float course;
	/** The current orientation. */
	private float orientation;
	private float odometer;
	private float distanceToDestination;
	/** The formatted distance to the destination. */
	private FormattedValue distanceLabel;
	private float courseToDestination;
	/** The satellite count. */
	private int satelliteCount;
	/** The GPS service status. */
	private int gpsStatus;
	/** The watts value. */
	private float wattsValue;
	/** The calories value. */
	private float caloriesValue;
	/** The waypoint name.*/
	private String wayPointName;
	/** The last location-fix. */
	private Location lastLocation;
	private float acceleration;
	private float routeDistance;
	/** The track flags. */
	private int stateFlags;
	/** The interface to the tracklogger service. */
	protected ITrackingService trackingService;
	/** The distance covered along the route. */
	private float routeDistanceCovered;

	/** The sunrise and sunset times. */
	private SunTimes sunTimes;

	/**
	 * Optional. When it is set, bindOverflow attaches it to the overflow button of each view.
	 */
	private View.OnClickListener overflowListener;

	/**
	 * utmConverter fills gridCoord for the UTM field. mgrsFormatter produces MGRS names, and the
	 * constructor sets its separator to a space.
	 */
	private MgrsConverter2 utmConverter = new MgrsConverter2();
	private MgrsConverter mgrsFormatter = new MgrsConverter();

	/**
	 * Views outside viewsById that refresh also updates, each with the field id it shows. The
	 * setter and clearPending lock on this map.
	 */
	private HashMap<View, Integer> pendingPositions = new HashMap<View, Integer>();

	/** The unit-formats. */
	private HashMap<View, FormattedValue> unitFormats = new HashMap<View, FormattedValue>();

	/**
	 * Built from the two preferences below. updateLatLon needs it, and setupLabel creates it for
	 * field 23 through updateCoordFormat.
	 */
	private CoordFormatter coordFormatter;
	private String coordFormatPref = "pref_def_coords_latlon";
	private String coordRefPref = "epsg:4326";

	/**
	 * Cached result of getSections. It is reused unless allFields asks for a rebuild.
	 */
	private ArrayList<DataFieldSection> sections;
	/**
	 * Per-category id caches. The matching methods return them only when they are non-null and no
	 * exclude set is given.
	 */
	private ArrayList<Integer> trackFieldIds;
	private ArrayList<Integer> commonFieldIds;
	private ArrayList<Integer> coordinateFieldIds;
	private ArrayList<Integer> gotoFieldIds;
	/**
	 * -1 means no route. lastRouteId holds the route already handed to the elevation profile, so
	 * the same track is not loaded twice.
	 */
	private long routeId = -1;
	private long lastRouteId = -1;
	private boolean elevationEnabled;
	private boolean routeEnabled;
	private float travelDistance;
	private float maxSpeedTrip;
	private long timeOnTrack;
	/**
	 * Reusable output object that utmConverter writes zone, band, easting and northing into.
	 */
	private GridCoord gridCoord = new GridCoord();
	/**
	 * One projected formatter per projection key, created by updateUnits and read by
	 * updateCoordsForType.
	 */
	private HashMap<Integer, CoordFormatter> coordFormatters = new HashMap<Integer, CoordFormatter>();
	/**
	 * Position seen at the previous refresh. locationChanged is true when the current fix differs
	 * from it, and only then are the coordinate labels rewritten.
	 */
	private double lastLongitude;
	private double lastLatitude;
	private boolean locationChanged;

	TrackDataFieldsManager(Context ctx, LayoutInflater inflater, ViewSetting config) {
		this(ctx, inflater, config, null);
	}

	/**
	 * The order matters here. Preferences and available ids are set up before the views are
	 * assigned, because setupLabel reads coordFormatPref and the sections read availableFieldIds.
	 */
	TrackDataFieldsManager(Context ctx, LayoutInflater inflater, ViewSetting config, View.OnClickListener overflowListener) {
		this.ctx = ctx;
		this.overflowListener = overflowListener;
		viewFactory = new ViewFactory(inflater);
		mgrsFormatter.setSeparator(" ");

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		coordFormatPref = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon");
		coordRefPref = prefs.getString("pref_def_coord_ref", "epsg:4326");
		// Registering this object means later changes to the coordinate format or reference
		// rebuild the lat/lon field through onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);

		initDefaultIds();

		// add the data fields offered by the app
		int[] ids = AppHelper.getMapApp(ctx).getDataFieldSrids();
		// App-supplied ids go after the defaults. A null or empty array adds nothing.
		if (ids != null && ids.length > 0) {
			for (int i = 0; i < ids.length; i++)
				availableFieldIds.add(ids[i]);
		}

		this.config = config;
		// A saved "tm_fields" string takes precedence over the ids in config.
		this.currentFieldIds = loadFieldIds(config);
		assignViews(config.views, currentFieldIds);

		// Each mapped view gets its title, unit, placeholder or initial value, and its overflow
		// listener.
		for (Integer key : viewsById.keySet()) {
			final View view = viewsById.get(key);
			updateView(view, key);

			bindOverflow(view);
		}
	}

	/**
	 * Fetches the registry singleton on first use and keeps it in the field for later calls.
	 */
	private ProjectionRegistry getProjectionRegistry() {
		if (projectionRegistry == null) {
			projectionRegistry = ProjectionRegistry.getInstance();
		}

		return projectionRegistry;
	}

	/**
	 * SunTimes is created once, from the first non-null location, and kept. Later calls return the
	 * cached instance whatever loc is. With no cache and a null loc, the result is null.
	 */
	private SunTimes sunTimesFor(Location loc) {
		if (sunTimes == null && loc != null) {
			sunTimes = new SunTimes(loc);
		}
		return sunTimes;
	}

	/**
	 * Parse the field ids from a preference String.
	 * 
	 * @param pref the ; separated integer field ids.
	 * @return the ArrayList with the field ids.
	 */
	private ArrayList<Integer> parseFieldIds(String pref) {
		// Ids are separated by ";". For example, "1;4;23" gives [1, 4, 23] and "7" gives [7]. An
		// empty string yields an empty list, and a non-numeric part throws NumberFormatException.
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (!TextUtils.isEmpty(pref)) {
			String[] sep = pref.split(";");
			for (String fieldId : sep) {
				result.add(Integer.parseInt(fieldId));
			}
		}
		return result;
	}

	/**
	 * Keeps the candidates' order and drops ids that are not available or are excluded. For
	 * example, candidates {2, 26, 10, 24} with exclude {10} give [2, 26, 24] when all four are
	 * available.
	 */
	private ArrayList<Integer> filterAvailable(int[] candidates, Set<Integer> exclude) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (int c : candidates) {
			if (availableFieldIds.contains(c)) {
				if (exclude != null && exclude.contains(c)) continue;
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * Returns the ids that can be associated with the track.
	 * 
	 * @param exclude field ids to filter out along the way
	 * @return List with fieldIds.
	 */
	private ArrayList<Integer> trackFieldIds(Set<Integer> exclude) {
		// The cache is consulted only when exclude is null. With an exclude set, a filtered list
		// is built fresh.
		if (trackFieldIds == null || exclude != null) {
			return filterAvailable(new int[] { 2, 26, 10, 24, }, exclude);
		}
		return trackFieldIds;
	}

	private ArrayList<Integer> commonFieldIds(Set<Integer> exclude) {
		if (commonFieldIds == null || exclude != null) {
			return filterAvailable(new int[] { 7, 8, 9, 28, 19, 18, 4, 1, 22, 33, 50, 51, 52, }, exclude);
		}
		return commonFieldIds;
	}

	private ArrayList<Integer> coordinateFieldIds(Set<Integer> exclude) {
		if (coordinateFieldIds == null || exclude != null) {
			return filterAvailable(new int[] { 23, 41, 40, 100000, 2193, 2263, 3006, 3347, 3348, 4283, 27700, },
					exclude);
		}
		return coordinateFieldIds;
	}

	private ArrayList<Integer> gotoFieldIds(Set<Integer> exclude) {
		if (gotoFieldIds == null || exclude != null) {
			return filterAvailable(new int[] { 14, 15, 16, 12, 31, 32, 30, }, exclude);

		}
		return gotoFieldIds;

	}

	/**
	 * Prepares the Views for the given fieldIds.
	 * 
	 * @param views the ArrayList to populate with appropriate Views.
	 * @param assignedFieldIds an ArrayList with the fieldIds that should be used.
	 */
	private void assignViews(ArrayList<View> views, ArrayList<Integer> assignedFieldIds) {
		// Clearing the map first keeps mappings from an earlier setup out of the new one.
		viewsById.clear();
		final int size = Math.min(views.size(), assignedFieldIds.size());
		for (int i = 0; i < size; i++) {
			final Integer fieldId = assignedFieldIds.get(i);
			View v = views.get(i);
			final Class<?> clazz = viewFactory.viewClassFor(fieldId);
			if (!clazz.equals(v.getClass())) {
				View nv = viewFactory.createView(ctx, fieldId);
				views.set(i, nv);
				replaceView(v, nv);
				v = nv;
			}
			viewsById.put(fieldId, v);
			unitFormats.put(v, new FormattedValue());
		}
	}

	/**
	 * Replaces one view with another. Keeps the layout params of the old one to reuse them for the new one.
	 * 
	 * @param old the old view (has to be attached to a parent ViewGroup).
	 * @param replacement the new view.
	 */
	private synchronized void replaceView(View old, View replacement) {
		// Adding the replacement at the old index before removing the old view keeps the sibling
		// order, so the slot position does not change.
		ViewGroup parent = (ViewGroup) old.getParent();
		int index = parent.indexOfChild(old);
		replacement.setId(old.getId());
		replacement.setBackgroundDrawable(old.getBackground());
		parent.addView(replacement, index, old.getLayoutParams());
		parent.removeView(old);

		// The new view has its own overflow button, so the listener must be bound again.
		bindOverflow(replacement);

		// When the caller has already put the replacement into config.views, indexOf finds no old
		// entry and the list is left as it is.
		synchronized (config.views) {
			index = config.views.indexOf(old);
			if (index != -1) {
				config.views.remove(index);
				config.views.add(index, replacement);
			}
		}
	}

	/**
	 * Does nothing without a listener, and skips views that have no ib_overflow child.
	 */
	private void bindOverflow(View vc) {
		// application defined event listener?
		if (overflowListener != null) {
			ImageButton ibOverflow = (ImageButton) vc.findViewById(R.id.ib_overflow);
			if (ibOverflow != null) {
				ibOverflow.setOnClickListener(overflowListener);
			}
		}
	}

	/**
	 * Update the label of the given CLabel for the given field-id.
	 * <p>
	 * This includes the label value and the unit label. As the values' type is different for most values this method
	 * should be only used for label views.
	 * </p>
	 * 
	 * @param fieldId
	 * @param clabel
	 */
	private void updateLabel(int fieldId, CLabel clabel) {
		// Each case formats its reading into the label. The view's FormattedValue from unitFormats
		// is passed so that the formatter can return the unit along with the value. Ids without a
		// case leave the label unchanged.
		switch (fieldId) {
		case 1:
			clabel.setValue(UnitFormatter.formatSpeedWith(speed, false, true, unitFormats.get(clabel)));
			break;
		case 2:
			// A zero or negative average shows "--" rather than a speed.
			if (averageSpeed > 0) {
				clabel.setValue(UnitFormatter.formatSpeedWith(averageSpeed, false, true, unitFormats.get(clabel)));
			} else {
				clabel.setValue("--");
			}
			break;
		case 3:
			clabel.setValue(UnitFormatter.formatSpeed(maxSpeed, unitFormats.get(clabel)));
			break;
		case 21:
			clabel.setValue(UnitFormatter.formatAcceleration(acceleration, unitFormats.get(clabel)));
			break;
		case 4:
			clabel.setValue(UnitFormatter.formatDistanceDefault(odometer, unitFormats.get(clabel)));
			break;
		case 8:
			if (lastLocation != null) {
				FormattedValue fv = unitFormats.get(clabel);
				clabel.setValue(UnitFormatter.formatAltitude(lastLocation.getAltitude(), fv));
			} else {
				clabel.setValue("--");
			}
			break;
		case 7:
			if (lastLocation != null) {
				FormattedValue fv = unitFormats.get(clabel);
				clabel.setValue(UnitFormatter.formatPlusMinus(lastLocation.getAccuracy(), fv));
			} else {
				clabel.setValue("--");
			}
			break;

		case 9:
			clabel.setValue(UnitFormatter.compassPoint(course));
			break;

		case 10:
			// A recording time of -1 from the service is shown as "--".
			if (timeOnTrack == -1) {
				clabel.setValue("--");
			} else {
				clabel.setValue(UnitFormatter.formatTimeDelta(timeOnTrack));
			}
			break;

		// Coordinate labels are reformatted only when the fix moved since the previous refresh.
		// Otherwise they keep their current text.
		case 23:
			if (locationChanged)
				updateLatLon(clabel);
			break;
		case 2193:
		case 2263:
		case 3006:
		case 3347:
		case 3348:
		case 4283:
		case 27700:
		case 100000:
			if (locationChanged)
				updateCoordsForType(clabel, fieldId);
			break;
		case 40:
			if (locationChanged)
				updateUtm(clabel);
			break;
		case 41:
			if (locationChanged)
				updateMgrs(clabel);
			break;
		case 15:
			clabel.setValue(UnitFormatter.formatDegrees(courseToDestination).toDisplayString(ctx));
			break;
		case 14:
			if (distanceLabel != null) {
				clabel.setValue(distanceLabel);
			} else {
				clabel.setValue("--");
			}
			break;
		case 24:
			clabel.setValue(UnitFormatter.formatDistanceDefault(travelDistance, unitFormats.get(clabel)));
			break;
		case 26:
			clabel.setValue(UnitFormatter.formatSpeed(maxSpeedTrip, unitFormats.get(clabel)));
			break;
		case 12:
			clabel.setValue(wayPointName != null ? wayPointName : "--");
			break;
		case 32:
			clabel.setValue(UnitFormatter.formatDistanceRounded(routeDistance, false, unitFormats.get(clabel)));
			break;
		case 28:
			clabel.setValue(UnitFormatter.formatBearing(course));
			break;
		case 33:
			Location last = lastLocation;
			if (last != null) {
				// Clamped at 0, so a fix time ahead of the device clock shows zero. For example,
				// now 10000 and a fix at 12000 give 0 rather than -2000.
				final long timeSinceLastFix = Math.max(System.currentTimeMillis() - last.getTime(), 0);
				clabel.setValue(UnitFormatter.formatTimeDelta(timeSinceLastFix));
			} else {
				clabel.setValue("--");
			}
			break;
		// SunTimes is computed lazily from the last fix. Without any fix, nothing is written and
		// the label keeps its previous text.
		case 50:
			if (sunTimes == null) {
				sunTimesFor(lastLocation);
			}
			if (sunTimes != null)
				clabel.setValue(sunTimes.formatSunrise());
			break;
		case 51:
			if (sunTimes == null) {
				sunTimesFor(lastLocation);
			}
			if (sunTimes != null)
				clabel.setValue(sunTimes.formatSunset());
			break;
		case 52:
			if (sunTimes == null) {
				sunTimesFor(lastLocation);
			}
			if (sunTimes != null)
				updateSunTimes(clabel);
			break;
		case 60:
			// Math.round(float) returns an int, and Float.toString turns it back into a float
			// string, so 12.6 shows as "13.0".
			clabel.setValue(Float.toString(Math.round(wattsValue)));
			break;
		case 61:
			clabel.setValue(Float.toString(Math.round(caloriesValue)));
			break;

		case 62:
			clabel.setValue(getGpsStatusText(gpsStatus));
			break;

		case 63:
			clabel.setValue(Integer.toString(satelliteCount));
			break;
		}
	}

	/**
	 * Update the appropriate TextViews that display the sunrise and sunset.
	 * 
	 * @param clabel
	 */
	private void updateSunTimes(CLabel clabel) {
		// Sunrise goes on the first line and sunset on the second, each marked with an up or down
		// arrow.
		clabel.setValue("\u2191 " + sunTimes.formatSunrise() + "\n\u2193 " + sunTimes.formatSunset());
	}

	/**
	 * Prepares the given view according to the fieldId.
	 * 
	 * @param clabel the view.
	 */
	private void setupLabel(CLabel clabel, int key) {
		// Resets the label before the field-specific part runs: the unit is blanked, the value is
		// made bold and shows "--". Switching a reused view to another field therefore does not
		// leave the old field's unit or value behind.
		TextView unitView = clabel.getUnitView();
		if (unitView != null)
			unitView.setText("");

		final TextView tvValue = (TextView) clabel.getValueView();
		tvValue.setTypeface(Typeface.DEFAULT_BOLD);
		final int vType = viewFactory.typeFor(key);

		if (vType == 0) {
			tvValue.setHorizontallyScrolling(false);
		} else if (vType == 1) {
			tvValue.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			tvValue.setHorizontallyScrolling(true);
		}

		tvValue.setText("--");

		switch (key) {
		case 33:
			unitView.setText("hh:mm:ss");
			break;
		case 8:
			clabel.getUnitView().setText(CM.getName("gps"));
			break;
		case 10:
			unitView.setText("hh:mm:ss");
			clabel.setTypicalValueViewTextLength(5);
			break;
		case 23:
			// updateCoordFormat must come first, because it builds the coordFormatter that
			// updateLatLon uses.
			updateCoordFormat(clabel);
			updateLatLon(clabel);
			break;
		case 40:
			clabel.getUnitView().setText("m/WGS84");
			updateUtm(clabel);
			break;
		case 41:
			clabel.getUnitView().setText("m/WGS84");
			updateMgrs(clabel);
			break;
		case 50:
			unitView.setText("hh:mm");
			// When there is no fix from the service yet, the device's last known location is used
			// to compute the sun times.
			if (sunTimes == null) {
				lastKnownSunTimes();
			}
			if (sunTimes != null)
				tvValue.setText(sunTimes.formatSunrise());
			break;
		case 51:
			unitView.setText("hh:mm");
			if (sunTimes == null) {
				lastKnownSunTimes();
			}
			if (sunTimes != null)
				tvValue.setText(sunTimes.formatSunset());
			break;
		case 60:
			clabel.getUnitView().setText("Watt");
			break;
		case 61:
			clabel.getUnitView().setText("Cals");
			break;
		case 63:
			clabel.getUnitView().setText("#");
			break;
		case 2193:
		case 2263:
		case 3006:
		case 3347:
		case 3348:
		case 4283:
		case 27700:
		case 100000:
			// updateUnits caches the projected formatter that updateCoordsForType reads. If
			// preparing it throws, the exception is logged, the coordinates are not written, and
			// the value stays "--".
			try {
				updateUnits(clabel, key);
				updateCoordsForType(clabel, key);
			} catch (IllegalAccessException e) {
				AppLog.logException(e);
			} catch (InstantiationException e) {
				AppLog.logException(e);
			}
			break;
		}

	}

	/**
	 * Replaces a view by a new one with a different fieldId. Will keep existing views if possible.
	 * 
	 * @param oldFieldId the fieldId of the view to replace.
	 * @param newFieldId the new fieldId.
	 */
	synchronized void replaceField(int oldFieldId, int newFieldId) {
		if (oldFieldId == newFieldId)
			return;
		int si = currentFieldIds.indexOf(oldFieldId);
		if (si != -1) {
			currentFieldIds.set(si, newFieldId);
			View old = viewsById.remove(oldFieldId);
			final Class<?> clazz = viewFactory.viewClassFor(newFieldId);
			assert old != null;
			if (old.getClass().equals(clazz)) {
				viewsById.put(newFieldId, old);
				updateView(old, newFieldId);
			} else {
				final View nv = viewFactory.createView(ctx, newFieldId);
				replaceView(old, nv);
				viewsById.put(newFieldId, nv);
				updateView(nv, newFieldId);
			}
		}
		dirty = true;
	}

	/**
	 * Each ViewSetting has its own private preferences file, named by its key.
	 */
	private SharedPreferences getPrefs(ViewSetting cfg) {
		return ctx.getSharedPreferences(cfg.getKey(ctx), Context.MODE_PRIVATE);
	}

	/**
	 * When nothing is saved, cfg.ids itself is returned, not a copy, so later changes through
	 * currentFieldIds also change cfg.ids.
	 */
	private ArrayList<Integer> loadFieldIds(ViewSetting cfg) {
		ArrayList<Integer> result;
		String fields = getPrefs(cfg).getString("tm_fields", null);
		if (fields == null) {
			result = cfg.ids;
		} else {
			result = parseFieldIds(fields);
		}
		return result;
	}

	/** connect to the services. */
	void setService(ITrackingService trackingService) {
		if (trackingService == null) throw new IllegalArgumentException();
		this.trackingService = trackingService;
	}

	/**
	 * Update the views value.
	 * 
	 * @param view the view to update.
	 */
	protected void updateViewValue(int fieldId, View view) {
		if (view instanceof CLabel) {
			updateLabel(fieldId, (CLabel) view);
		} else if (view instanceof LabeledValueView) {
			LabeledValueView lvt = (LabeledValueView) view;
			View lvtv = lvt.getValueView();
			if (lvtv instanceof OrientationIndicator) {
				updateBearing((OrientationIndicator) lvtv);
			} else if (lvtv instanceof SpeedometerView) {
				updateSpeedometer((SpeedometerView) lvtv);
			} else if (lvtv instanceof ElevationProfileView) {
				updateElevation((ElevationProfileView) lvtv);
			}
		} else if (view instanceof SpeedometerView) {
			updateSpeedometer((SpeedometerView) view);
		} else if (view instanceof OrientationIndicator) {
			updateBearing((OrientationIndicator) view);
		} else {
			view.invalidate();
		}
	}

	/**
	 * The track is loaded once per new route id while the elevation profile is enabled: the
	 * contour for favourite routes, the full point list otherwise. All other calls just move the
	 * cursor to the covered distance.
	 */
	private void updateElevation(ElevationProfileView epv) {
		if (elevationEnabled && routeId != -1 && routeId != lastRouteId) {
			// Remembered before loading, so the same track id is not loaded again even when the
			// route is not synced. Other calls only move the cursor to the distance covered.
			lastRouteId = routeId;
			RouteStore rs = RouteStore.getInstance(ctx);
			WayPoint route = rs.getRoute(routeId);
			if (route.synced)
				epv.setTrack(route.favorite ? rs.getContour(routeId) : rs.getPoints(routeId), null);
		} else {
			epv.showCursor(ctx, routeDistanceCovered);
			epv.invalidate();
		}
	}

	/**
	 * Updates the given orientation indicator with the current route and orientation readings.
	 * 
	 * @param oi the indicator to update.
	 */
	private void updateBearing(OrientationIndicator oi) {
		// While a route is active, the indicator gets the target bearing cast to int, which
		// truncates it, so 87.9 becomes 87.
		if (routeEnabled) {
			oi.setCourseToDestination((int) courseToDestination);
			oi.setDistanceLabel(distanceLabel);
			oi.setInteractive(true);
		} else {
			oi.setInteractive(false);
			((View) oi).invalidate();
		}
		// Orientation is applied only when no route is active and stateFlags is non-zero.
		if (!oi.isInteractive() && stateFlags != 0) {
			oi.setOrientation(orientation);
			if (!oi.isReady())
				((View) oi).invalidate();
		}
	}

	/**
	 * Speed is converted to the display unit before the speedometer sees it.
	 */
	private void updateSpeedometer(SpeedometerView sw) {
		sw.setSpeed((float) UnitFormatter.toSpeedUnit(speed));
		sw.invalidate();
	}

	/** Set the field-ids. */
	synchronized void applyConfig(ViewSetting cfg) {
		if (cfg == null) throw new IllegalArgumentException("Data field configuration must not be null!");

		ArrayList<Integer> newFieldIds = loadFieldIds(cfg);
		Set<Integer> keys = viewsById.keySet();
		if (keys.size() != newFieldIds.size()) throw new IllegalArgumentException(
				"The given configuration does not have the same amount of views (" + keys.size() + " != "
						+ newFieldIds.size() + ")!");

		String prefsKey = cfg.getKey(ctx);
		// saveFieldIds still writes to the old config here, because this.config is replaced only
		// at the end of the method.
		if (prefsKey != null && !prefsKey.equals(config.getKey(ctx))) {
			// Save the old config values before overwriting
			saveFieldIds();
		}

		// The configuration has the same size but different fields. So we have to compare
		// all field ids and replace to Views with the appropriate type, if they have changed.
		View oldView;
		View newView;
		int oldFieldId;
		int newFieldId;
		int size = newFieldIds.size();
		// The map is rebuilt in slot order, so iteration in refresh follows the layout of the new
		// setup.
		LinkedHashMap<Integer, View> newViewsById = new LinkedHashMap<Integer, View>();
		for (int i = 0; i < size; i++) {
			oldFieldId = currentFieldIds.get(i);
			newFieldId = newFieldIds.get(i);
			oldView = viewsById.remove(oldFieldId);
			if (oldFieldId != newFieldId) {
				final Class<?> clazz = viewFactory.viewClassFor(newFieldId);
				assert oldView != null;
				if (oldView.getClass().equals(clazz)) {
					newViewsById.put(newFieldId, oldView);
					updateView(oldView, newFieldId);
				} else {
					newView = viewFactory.createView(ctx, newFieldId);
					replaceView(oldView, newView);
					newViewsById.put(newFieldId, newView);
					updateView(newView, newFieldId);
				}
			} else {
				newViewsById.put(newFieldId, oldView);
			}
		}

		currentFieldIds = newFieldIds;
		viewsById = newViewsById;
		this.config = cfg;
		this.dirty = false;
	}

	/**
	 * Empty categories are skipped. The options are sorted by label before the section is added.
	 */
	private void addSection(String title, ArrayList<Integer> fieldIds) {
		if (fieldIds.size() > 0) {
			FieldOption[] options = buildOptions(ctx, fieldIds);
			Arrays.sort(options, new LabelComparator());
			sections.add(new DataFieldSection(title, options));
		}
	}

	private static FieldOption[] buildOptions(Context ctx, ArrayList<Integer> trackFieldIds) {
		FieldOption[] arr = new FieldOption[trackFieldIds.size()];
		for (int i = 0, size = trackFieldIds.size(); i < size; i++) {
			final int fieldId = trackFieldIds.get(i);
			arr[i] = new FieldOption(getLabel(ctx, fieldId), fieldId);
		}
		return arr;
	}

	/**
	 * Available ids that are not displayed at present, in the order of availableFieldIds.
	 */
	ArrayList<Integer> unusedFieldIds() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		final Set<Integer> viewKeys = viewsById.keySet();
		for (int candidate : availableFieldIds) {
			if (!viewKeys.contains(candidate)) {
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * With allFields set, the list is rebuilt and every displayed id is left out. Otherwise the
	 * first result is cached and returned again. The sections come in a fixed order: common,
	 * track, goto/route, coordinates.
	 */
	public ArrayList<DataFieldSection> getSections(Context ctx, boolean allFields) {
		if (sections == null || allFields) {
			sections = new ArrayList<TrackDataFieldsManager.DataFieldSection>();
			Set<Integer> exclude = allFields ? getViewIds() : null;

			addSection(ctx.getString(R.string.prefs_cat_common), commonFieldIds(exclude));
			addSection(ctx.getString(R.string.track_record), trackFieldIds(exclude));
			addSection(ctx.getString(R.string.Goto) + " / " + ctx.getString(R.string.route),
					gotoFieldIds(exclude));
			addSection(ctx.getString(R.string.coordinates), coordinateFieldIds(exclude));
		}

		return sections;
	}

	boolean isFilterView(View v) {
		// fieldIdOfView returns -1 for views it does not manage, and that id is not in
		// filterFieldIds, so such views give false.
		return isFilterField(fieldIdOfView(v));
	}

	boolean isFilterField(final int vi) {
		return filterFieldIds.contains(vi);
	}

	/**
	 * Joins the ids with ";", so [1, 4, 23] is stored as "1;4;23" under "tm_fields" in the current
	 * config's preferences, where loadFieldIds reads it back. Nothing is written unless dirty is
	 * set.
	 */
	void saveFieldIds() {
		if (dirty) {
			final SharedPreferences.Editor edit = getPrefs(config).edit();
			final StringBuilder saveString = new StringBuilder();
			final int size = currentFieldIds.size();
			int j = 0;
			for (Integer fieldId : currentFieldIds) {
				saveString.append(Integer.toString(fieldId));
				if (j < size - 1)
					saveString.append(";");
				j++;
			}
			edit.putString("tm_fields", saveString.toString());
			PrefsHelper.applyEditor(edit);
			dirty = false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
		// "Replace with…" opens a single-choice list of unused ids sorted by label, and picking
		// one passes it to replaceField. A reset item is added only for views that show a counter
		// field.
		menu.add(0, 349892, 0, StringFormatter.concatResource(ctx, R.string.replace_with, new String[] { "\u2026" })).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final AlertDialog.Builder b = new AlertDialog.Builder(ctx);
				// The field id is read when the menu item is clicked, so it reflects the view's
				// current mapping at that moment.
				final int i = fieldIdOfView(v);
				b.setTitle(StringFormatter.getFormattedString(ctx, R.string.replace_0_with___, new Object[] { getLabel(ctx, i) }));
				final ArrayList<Integer> unusedIds = unusedFieldIds();
				final ArrayList<FieldOption> options = new ArrayList<TrackDataFieldsManager.FieldOption>();
				for (int idx=0; idx<unusedIds.size(); idx++) {
					int fieldId = unusedIds.get(idx);
					options.add(new FieldOption(getLabel(ctx, fieldId), fieldId));
				}
				Collections.sort(options, new LabelComparator());
				
				// The entries array follows the sorted options, so the index the dialog reports
				// maps straight back to options.
				String[] entries = new String[options.size()];
				for (int idx = 0, size = options.size(); idx < size; idx++) {
					entries[idx] = options.get(idx).label;
				}
				b.setSingleChoiceItems(entries, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int fieldId = options.get(which).fieldId;
						replaceField(i, fieldId);
						dialog.dismiss();
					}
				});
				b.create().show();
				return true;
			}
		});
		if (isFilterView(v)) {
			menu.add(0, 349893, 0, R.string.reset).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					resetView(v);
					return true;
				}
			});
		}
	}

	private void resetView(View v) {
		// For unmanaged views, fieldIdOfView gives -1, and sendCommand ignores that id.
		sendCommand(fieldIdOfView(v));
	}

	/**
	 * Returns the field id the view is mapped to, or -1 when the view is not managed.
	 */
	int fieldIdOfView(View view) {
		// Linear scan comparing views with equals. The first matching entry in slot order wins.
		for (Map.Entry<Integer, View> entry : viewsById.entrySet()) {
			if (entry.getValue().equals(view))
				return entry.getKey();
		}
		return -1;
	}

	/**
	 * Ids 2, 3 and 4 reset the segment, lap and path counters in the service. Any other id does
	 * nothing, but a missing service throws first.
	 */
	void sendCommand(int fieldId) {
		if (trackingService == null) throw new IllegalStateException();
		switch (fieldId) {
		case 2:
			try {
				trackingService.resetCounters(TrackingService.CLEAR_SEGMENT);
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			break;
		case 3:
			try {
				trackingService.resetCounters(TrackingService.CLEAR_LAP);
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			break;
		case 4:
			try {
				trackingService.resetCounters(TrackingService.CLEAR_PATH);
			} catch (RemoteException e) {
				AppLog.logException(e);
			}
			break;
		}
	}

	void clearPending(View pv) {
		synchronized (pendingPositions) {
			pendingPositions.remove(pv);
		}
	}

	void setPendingPosition(View pv, int i) {
		synchronized (pendingPositions) {
			pendingPositions.put(pv, i);
		}
	}

	Set<Integer> getViewIds() {
		// The key set of the current map is returned, not a copy. applyConfig swaps in a new map,
		// and after that a set obtained earlier no longer reflects the display.
		return viewsById.keySet();
	}

	Collection<Integer> getAvailableIds() {
		return Collections.unmodifiableCollection(availableFieldIds);

	}

	public void refresh() {
		readServiceData();

		// Computed before the views are updated, because updateLabel uses it to decide whether
		// coordinate fields are rewritten.
		locationChanged = lastLocation != null &&
				(lastLocation.getLatitude() != lastLatitude || lastLocation.getLongitude() != lastLongitude);
		for (Map.Entry<Integer, View> entry : viewsById.entrySet()) {
			final int fieldId = entry.getKey();
			final View v = entry.getValue();
			updateViewValue(fieldId, v);
		}
		if (!pendingPositions.isEmpty()) {
			for (Map.Entry<View, Integer> entry : pendingPositions.entrySet()) {
				View pv = entry.getKey();
				int i = entry.getValue();
				updateViewValue(i, pv);
			}
		}

		// The position is stored only after all views were updated, so this refresh still saw
		// locationChanged as true.
		if (locationChanged) {
			lastLongitude = lastLocation.getLongitude();
			lastLatitude = lastLocation.getLatitude();
		}
	}

	/**
	 * Every change triggers a full refresh, whatever the flags are.
	 */
	public void onDataChanged(int flags) {
		refresh();
	}

	/**
	 * Falls back to the ids from config, but only when there are enough ids for every view. dirty
	 * is set so that the next saveFieldIds overwrites the stored list.
	 */
	synchronized void restoreFields() {
		final ArrayList<View> vList = config.views;
		if (vList != null) {
			final ArrayList<Integer> idList = config.ids;
			if (idList != null && idList.size() >= vList.size()) {
				currentFieldIds = idList;
				assignViews(vList, currentFieldIds);
				for (Map.Entry<Integer, View> entry : viewsById.entrySet()) {
					updateView(entry.getValue(), entry.getKey());
				}
				dirty = true;
			}
		}
	}

	/**
	 * Prepare the view and set the initial value according to the fieldId.
	 * 
	 * @param v the view to update.
	 * @param fieldId the field-id.
	 */
	private void updateView(View v, int fieldId) {
		// The view is locked while it is prepared. The speedometer takes its unit label from
		// formatting a zero speed. Other views get their title first, and then CLabel setup for
		// the unit and initial value.
		synchronized (v) {
			if (v instanceof SpeedometerView) {
				FormattedValue fv = UnitFormatter.formatSpeed(0d, unitFormats.get(v));
				((SpeedometerView) v).setUnitLabel(fv.getUnitLabel(ctx));
			} else {
				if (v instanceof LabeledValueView) {
					updateLabelText((LabeledValueView) v, fieldId);
				}

				if (v instanceof CLabel) {
					setupLabel((CLabel) v, fieldId);
				}
			}
		}
	}

	/**
	 * Update the label text.
	 * 
	 * @param lvtv
	 * @param fieldId
	 */
	private void updateLabelText(LabeledValueView lvtv, int fieldId) {
		// The compass, flat compass, speedometer and elevation profile get an empty title. All
		// other fields show their getLabel text.
		String txt;
		switch (fieldId) {
		case 19:
		case 18:
		case 22:
		case 64:
			txt = "";
			break;
		default:
			txt = getLabel(ctx, fieldId);
			break;
		}
		final TextView tv = lvtv.getLabelView();
		if (tv != null) {
			tv.setText(txt);
		}
	}

	/** Reads the current values from the service */
	private void readServiceData() {
		// Route values are read only while routing is active; otherwise they keep their last
		// values. A RemoteException part way through leaves the later readings unchanged from the
		// previous call.
		try {
			// ++++++++++++++++++++++++++++++++++++
			// update the flags
			// ++++++++++++++++++++++++++++++++++++
			stateFlags = trackingService.getStateFlags();
			// ++++++++++++++++++++++++++++++++++++
			// update the speed readings
			// ++++++++++++++++++++++++++++++++++++
			speed = trackingService.getCurrentSpeed();
			averageSpeed = trackingService.getAverageSpeed();
			maxSpeed = trackingService.getMaxSpeed();
			maxSpeedTrip = trackingService.getPeakSpeed();
			course = trackingService.getBearing();
			// ++++++++++++++++++++++++++++++++++++
			// update the orientation reading
			// ++++++++++++++++++++++++++++++++++++
			orientation = trackingService.getHeading();
			// ++++++++++++++++++++++++++++++++++++
			// Update the distance reading
			// ++++++++++++++++++++++++++++++++++++
			odometer = trackingService.getTotalLength();
			travelDistance = trackingService.getDistance();
			// ++++++++++++++++++++++++++++++++++++
			// the acceleration reading
			// ++++++++++++++++++++++++++++++++++++
			acceleration = trackingService.getAcceleration();
			// ++++++++++++++++++++++++++++++++++++
			// update the location readings
			// ++++++++++++++++++++++++++++++++++++
			lastLocation = trackingService.getLastLocation();
			// ++++++++++++++++++++++++++++++++++++
			// the time on the single track
			// ++++++++++++++++++++++++++++++++++++
			timeOnTrack = trackingService.getRecordingTime();
			// ++++++++++++++++++++++++++++++++++++
			// update the route readings, if available
			// ++++++++++++++++++++++++++++++++++++
			routeEnabled = BitFlags.hasFlag(stateFlags, 384);
			if (routeEnabled) {
				distanceToDestination = trackingService.getDistanceToGoto();
				courseToDestination = trackingService.getBearingToGoto();
				wayPointName = trackingService.getTargetName();
				// Formatted without a FormattedValue. The distance field and the orientation
				// indicator share the result.
				distanceLabel = UnitFormatter.formatDistanceRounded(distanceToDestination, false, null);
				routeDistance = trackingService.getRemainingRouteDistance();
				// elevationEnabled and routeId only change while routeEnabled holds.
				elevationEnabled = BitFlags.hasFlag(stateFlags, TrackingService.STATE_ROUTING_ACTIVE);
				if (elevationEnabled) {
					routeId = trackingService.getRouteId();
					routeDistanceCovered = trackingService.getCoveredRouteDistance();
				}
			}
		} catch (RemoteException e) {
			// can't do anything here
			AppLog.logException(e);
		}
	}

	/**
	 * Creates a new formatter from the current preferences on every call and shows its display
	 * name as the unit.
	 */
	private void updateCoordFormat(CLabel clabel) {
		coordFormatter = CoordFormatterFactory.createFormatterByType(ctx, coordFormatPref, coordRefPref);
		clabel.getUnitView().setText(coordFormatter.getDisplayName(ctx));
	}

	private SunTimes lastKnownSunTimes() {
		Location loc = LocationUtil.getLastKnownLocation(ctx);
		return loc != null ? sunTimesFor(loc) : null;
	}

	/**
	 * Relies on coordFormatter, which updateCoordFormat creates during setupLabel for field 23.
	 */
	private void updateLatLon(final CLabel clabel) {
		if (lastLocation != null) {
			clabel.setValue(coordFormatter.formatLatLon(lastLocation.getLatitude(), lastLocation.getLongitude()));
		} else {
			clabel.setValue("--");
		}
	}

	/**
	 * getProjectionRegistry must run first, because the lines below read the projectionRegistry field
	 * directly. One projected formatter is created per key and cached. For example, units "m" with
	 * code "1234" show "m/epsg:1234". Without a code but with datum "D", it shows "m/D".
	 */
	private void updateUnits(CLabel clabel, int key) throws IllegalAccessException, InstantiationException {
		getProjectionRegistry().prepareTransform(key);
		if (!coordFormatters.containsKey(key)) {
			CoordFormatter coordFormatter = new CoordFormatterFactory.ProjectedCoordFormatter(ctx, key);
			coordFormatters.put(key, coordFormatter);
		}
		StringBuilder unitString = new StringBuilder();
		String units = projectionRegistry.getUnits(key);
		if (units != null)
			unitString.append(units);
		String epsg = projectionRegistry.epsgCode(key);
		if (epsg != null) {
			if (unitString.length() > 0)
				unitString.append("/");
			unitString.append("epsg:").append(epsg);
		} else {
			String datum = projectionRegistry.getDatumName(key);
			if (datum != null) {
				if (unitString.length() > 0)
					unitString.append("/");
				unitString.append(datum);
			}
		}
		clabel.getUnitView().setText(unitString.toString());
	}

	/**
	 * Lines are separated by "\n" for the multiline label. "--" is shown when no formatter is
	 * cached for the key, and an out-of-range position shows the exception's message.
	 */
	private void updateCoordsForType(final CLabel clabel, int key) {
		if (lastLocation != null) {
			try {
				CoordFormatter formatter = coordFormatters.get(key);
				clabel.setValue(formatter != null ? formatter.formatLatLonWithSeparator(lastLocation.getLatitude(),
						lastLocation.getLongitude(), "\n") : "--");
			} catch (IllegalArgumentException e) {
				clabel.setValue(e.getLocalizedMessage());
			}
		} else {
			clabel.setValue("--");
		}
	}

	/**
	 * Maps the LocationProvider status constants to fixed English text. Any other value shows the
	 * unknown string.
	 */
	private String getGpsStatusText(int status) {
		String result;
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			result = "Out of service";
			break;
		case LocationProvider.AVAILABLE:
			result = "Available";
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			result = "Unavailable";
			break;
		default:
			result = ctx.getString(R.string.unknown);
			break;
		}
		return result;
	}

	/**
	 * Zone, band, and rounded easting and northing. For example, zone 33, band U, easting 389123.4
	 * and northing 5819876.6 give "33 U 389123\n5819877". An out-of-range position shows an error
	 * text.
	 */
	private void updateUtm(final CLabel clabel) {
		if (lastLocation != null) {
			try {
				utmConverter.convert(lastLocation, gridCoord);
				clabel.setValue(new StringBuilder((Integer.toString(gridCoord.zone))).append(" ").append(gridCoord.band).append(" ")
						.append(Long.toString(Math.round(gridCoord.easting))).append("\n").append(Long.toString(Math.round(gridCoord.northing))).toString());
			} catch (IllegalArgumentException e) {
				clabel.setValue(ctx.getString(R.string.err_out_of_range));
			}
		} else {
			clabel.setValue("--");
		}
	}

	/**
	 * The MGRS name uses the space separator set in the constructor. A position the formatter
	 * rejects shows an error text.
	 */
	private void updateMgrs(final CLabel clabel) {
		if (lastLocation != null) {
			try {
				clabel.setValue(mgrsFormatter.getNameForLocation(lastLocation));
			} catch (IllegalArgumentException e) {
				clabel.setValue(ctx.getString(R.string.err_out_of_range));
			}
		} else {
			clabel.setValue("--");
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the two coordinate keys are handled; any other key changes nothing.
		if ("pref_def_coord_format".equals(key)) {
			coordFormatPref = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon");
		} else if ("pref_def_coord_ref".equals(key)) {
			coordRefPref = prefs.getString("pref_def_coord_ref", "epsg:4326");
		}

		// A rebuild happens only once coordFormatter exists, meaning the lat/lon field has been
		// set up at least once. Only the view for field 23 is refreshed.
		if (("pref_def_coord_format".equals(key) || "pref_def_coord_ref".equals(key)) && coordFormatter != null) {
			synchronized (coordFormatter) {
				View view = viewsById.get(23);
				if (view != null) {
					CLabel clabel = (CLabel) view;
					updateCoordFormat(clabel);
					updateLatLon(clabel);
				}
			}
		}
	}

	/**
	 * These are the default selectable ids, and their order sets the order of unusedFieldIds.
	 */
	private void initDefaultIds() {
		availableFieldIds.add(1);
		availableFieldIds.add(2);
		availableFieldIds.add(3);
		availableFieldIds.add(22);
		availableFieldIds.add(4);
		availableFieldIds.add(23);
		availableFieldIds.add(40);
		availableFieldIds.add(41);
		availableFieldIds.add(7);
		availableFieldIds.add(8);
		availableFieldIds.add(9);
		availableFieldIds.add(28);
		availableFieldIds.add(10);
		availableFieldIds.add(33);
		availableFieldIds.add(24);
		availableFieldIds.add(26);
		availableFieldIds.add(12);
		availableFieldIds.add(14);
		availableFieldIds.add(15);
		availableFieldIds.add(16);
		availableFieldIds.add(32);
		availableFieldIds.add(19);
		availableFieldIds.add(18);
		availableFieldIds.add(50);
		availableFieldIds.add(51);
		availableFieldIds.add(52);

		filterFieldIds.add(2);
		filterFieldIds.add(3);
		filterFieldIds.add(4);
	}
}
