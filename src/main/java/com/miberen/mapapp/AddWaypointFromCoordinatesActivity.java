/*
 * Lets the user type a coordinate in one of several notations, resolves it to geodetic latitude
 * and longitude, previews it with a minimap, map, address and elevation, and stores it as a new or
 * edited waypoint. Decimal lat/lon, degrees with minutes or seconds, UTM, MGRS, EPSG projections
 * and an optional plugin view are supported. Each CoordFormat's integer type selects the flipper
 * page in updateInputVisibility and the branch taken in updateFields, validateInputs,
 * ConvertCoordTask and createCoordConverter. The parse button runs validateInputs and then
 * ConvertCoordTask, whose result becomes currentCoord and switches the button to its selected,
 * save-on-press state. Any text edit or hemisphere toggle clears that state, so the next press
 * parses again.
 */
package com.miberen.mapapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.dlg.MultiTextDialog;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.provider.ProviderPlugin;
import com.miberen.mapapp.provider.LocationCriteria.Preference2;
import com.miberen.mapapp.provider.ui.MarkerOverlayProvider;
import com.miberen.mapapp.provider.ui.OverlayCriteria;
import com.miberen.mapapp.search.NominatimUtils;
import android.widget.ImageView;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.Angle;
import com.miberen.mapapp.util.GridCoord;
import com.miberen.mapapp.util.LocationUtil;
import com.miberen.mapapp.util.MgrsConverter;
import com.miberen.mapapp.util.ScreenUtil;
import com.miberen.mapapp.util.UnitFormatter;
import com.miberen.mapapp.util.MgrsConverter2;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWaypointFromCoordinatesActivity extends AppCompatActivity implements TextWatcher, EditText.OnEditorActionListener, AlertOptionsDialog.OnAlertResultListener, MultiTextDialog.ResultListener {

    /**
     * Action id given to the save/discard dialog in confirmOrFinish; onPositiveClick and
     * onNegativeClick compare against it to know which dialog answered.
     */
    private static final int MSG_ACTION_CREATE_WP = 123;
    /**
     * Progress value published by ConvertCoordTask after the minimap bitmap is rendered;
     * showMiniMap only reacts to this value.
     */
    private static final int MSG_SHOW_MINIMAP = 1;

    /**
     * Action id put into the naming dialog's arguments in showAddWaypointDialog.
     */
    private static final int ACTION_ADD_WP = 124;

    /**
     * Pages used by updateInputVisibility: 0 decimal lat/lon, 1 zone plus easting/northing, 2
     * MGRS, 3 degree/minute/second fields; a plugin view, when present, is appended after the
     * layout's pages.
     */
    private ViewFlipper inputFlipper;
    protected EditText latInput, lonInput;
    private EditText utmZoneInput, northingInput, eastingInput, mgrsInput, latDegInput, latMinInput, latSecInput, lonDegInput, lonMinInput, lonSecInput;
    private ToggleButton latNsToggle, lonEwToggle;
    private TextView nameView, coordView, addressView, distanceView, altitudeView, latSecsLabel, lonSecsLabel;
    private ImageView miniMap;

    /**
     * Six fixed decimals with US symbols keep a dot as separator on every device locale, so the
     * text written by updateFields parses again with Double.parseDouble in validateRange;
     * 12.3456789 becomes "12.345679".
     */
    private final DecimalFormat coordFormat = new DecimalFormat("##0.000000", new DecimalFormatSymbols(Locale.US));
    private FloatingActionButton parseButton;
    private TileMapPreviewFragment mapPreview;
    private TileGridRenderer tileLoader;

    /**
     * Kept so onCreate can map the default-format preference onto the matching spinner entry.
     */
    private CoordFormat latLonFormat;
    private CoordFormat latLonDmsFormat;
    private CoordFormat utmFormat;
    private CoordFormat mgrsFormat;
    private CoordFormat pluginFormat;
    /**
     * Every type switch in this class reads currentFormat; currentRefSystem stays null when no
     * reference system was chosen, and then lat/lon values are used untransformed.
     */
    protected CoordFormat currentFormat;
    protected CoordFormat currentRefSystem;

    /**
     * Assigned only in onCreate when the app supplies reference-system codes; every type 5 entry
     * is created in that same branch, so the transform calls that use this field only run when it
     * is set.
     */
    private ProjectionRegistry proj4Registry;

    protected ArrayList<CoordFormat> formats;
    private ArrayList<CoordFormat> refSystems;
    private Spinner typeSpinner;

    private Spinner refSpinner;
    private View containerView;
    /**
     * Both fetch flags are read in applyResult before starting the address and elevation lookups.
     */
    private boolean fetchAddress = true;
    /**
     * Set together with altitude by the elevation response and read by createWayPointAsync when
     * the waypoint is built.
     */
    private boolean hasAltitude;
    private boolean fetchElevation = true;

    private float altitude;
    /**
     * Maps the plugin format to its provider; the key is the CoordFormat instance itself, since
     * CoordFormat does not override equals.
     */
    private HashMap<CoordFormat, MarkerOverlayProvider> pluginViews;

    /**
     * Last successfully resolved coordinate. A non-null value enables the save menu item, turns
     * the back action into a save prompt and is kept across recreation in onSaveInstanceState.
     */
    Coord currentCoord;

    private MgrsConverter2 utmConverter;
    private MgrsConverter mgrsConverter;
    /**
     * Static and created lazily in updateFields; its value is overwritten with setDecimalDegrees
     * for the latitude and then the longitude.
     */
    private static Angle dmsConverter;

    /**
     * Compiled lazily on the first call to matchMgrsBand and reused afterwards.
     */
    private Pattern latBandPattern;
    private RequestQueue requestQueue;

    /**
     * Stays true unless onCreate finds at least one long/lat EPSG code; while true the reference
     * spinner is hidden and lat/lon values are not transformed.
     */
    private boolean noRefSystems = true;
    /**
     * Non-null when the activity was started with a "wp.id" extra; saving then updates this
     * waypoint instead of inserting a new one.
     */
    private WayPoint editedWayPoint;
    /**
     * Last known device location, used only for the distance line; may be null, in which case no
     * distance is shown.
     */
    private Location currentLocation;

    /**
     * Holds the geodetic coordinate.
     */
    private static class Coord implements Parcelable {
        /**
         * Replaced by resolveCoord with the label of the format or reference system used, and
         * shown in nameView after a successful parse.
         */
        String label = "Default_GPS";

        /**
         * Decimal degrees; latitude is expected within ±85 and longitude within ±180 by
         * isValidCoord.
         */
        final double lat;
        final double lon;
        /**
         * Filled by the reverse geocoding response in applyResult and read by suggestNames to
         * propose a waypoint name and description.
         */
        String address;

        /**
         * Cache for distanceText; it is not parcelled, so a restored Coord computes it again.
         */
        private String formattedDistance;

        private Coord(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        /**
         * Reads the fields in the exact order writeToParcel writes them (lat, lon, label,
         * address); changing one side requires the same change on the other.
         */
        private Coord(Parcel in) {
            lat = in.readDouble();
            lon = in.readDouble();
            label = in.readString();
            address = in.readString();
        }

        /**
         * Builds a Location at this coordinate, measures the distance in metres from currentMapLoc
         * and formats it as the distance label, ": " and the unit-formatted value. The text is
         * computed once per Coord, so a later location passed in does not change the result.
         */
        String distanceText(Context ctx, Location currentMapLoc) {
            if (formattedDistance == null) {

                Location l = new Location("");
                l.setLatitude(lat);
                l.setLongitude(lon);
                final float d = currentMapLoc.distanceTo(l);
                formattedDistance = StringFormatter.concatResource(ctx, R.string.distance, new String[]{": ", UnitFormatter.formatDistanceDefault(d, null).toDisplayString(ctx)});
            }
            return formattedDistance;
        }

        /**
         * Required by Parcelable so onRestoreInstanceState can read the "coord" entry back.
         */
        public static final Creator<Coord> CREATOR = new Creator<Coord>() {
            @Override
            public Coord createFromParcel(Parcel in) {
                return new Coord(in);
            }

            @Override
            public Coord[] newArray(int size) {
                return new Coord[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so the content flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(lat);
            dest.writeDouble(lon);
            dest.writeString(label);
            dest.writeString(address);
        }
    }

    /**
     * Model for a coordinate format entry.
     */
    private static class CoordFormat {
        /**
         * Type codes as created in onCreate: 0 decimal lat/lon, 1 degrees with decimal minutes, 2
         * degrees/minutes/seconds, 3 UTM, 4 MGRS, 5 EPSG entry (projected format or lat/lon
         * reference system), 8 plugin.
         */
        final int type;
        final String label;
        /**
         * -1 for formats without an EPSG code; the Proj4 info menu branch tests for this value.
         */
        final int epsgCode;
        /**
         * True for the lat/lon based formats and the reference systems; when reference systems
         * exist, updateInputVisibility shows the reference spinner only for formats with this
         * flag.
         */
        final boolean needsRefSystem;
        // index of the input view inside the view flipper (plugin formats only)
        int viewIndex;

        /**
         * The three-argument constructor delegates here with epsgCode -1.
         */
        private CoordFormat(int type, String label, int epsgCode, boolean needsRefSystem) {
            this.type = type;
            this.label = label;
            this.epsgCode = epsgCode;
            this.needsRefSystem = needsRefSystem;
        }

        private CoordFormat(int type, String label, boolean needsRefSystem) {
            this(type, label, -1, needsRefSystem);
        }

        /**
         * @return the label of this format.
         */
        @Override
        public String toString() {
            // ArrayAdapter renders spinner rows with toString, so the label is what the user sees
            // in both spinners.
            return label;
        }
    }

    /**
     * Listener for the coordinate type spinner.
     */
    private class TypeSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Spinner positions match the formats list one to one because the adapter was built
            // directly on that list.
            final CoordFormat selectedItem = (CoordFormat) typeSpinner.getItemAtPosition(pos);

            setCurrentFormat(selectedItem);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Switches the visible input page, then writes the last resolved coordinate into the new
     * page's fields, so a parsed point carries over; after resolving a lat/lon point and picking
     * UTM, the zone, easting and northing fields are filled with that point.
     */
    private void setCurrentFormat(CoordFormat selectedItem) {
        currentFormat = selectedItem;
        updateInputVisibility();
        if (currentCoord != null) updateFieldsSafely(currentCoord.lat, currentCoord.lon);
    }

    /**
     * Listener for the reference system spinner.
     */
    private class RefSysSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Indexes refSystems directly, relying on the reference adapter having been built on
            // the same list in the same order.
            final CoordFormat refSystem = refSystems.get(pos);
            setCurrentRefSystem(refSystem);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Same flow as setCurrentFormat: the visible fields are re-rendered in the newly chosen
     * reference system.
     */
    private void setCurrentRefSystem(CoordFormat refSystem) {
        currentRefSystem = refSystem;
        updateInputVisibility();
        if (currentCoord != null) updateFieldsSafely(currentCoord.lat, currentCoord.lon);
    }

    /**
     * Hides or shows the container of each seconds field together with its label; GONE also
     * removes the space they take, which the minute-only format relies on.
     */
    private void setSecondsVisible(boolean state) {
        final int vis = state ? View.VISIBLE : View.GONE;
        ((ViewGroup) latSecInput.getParent()).setVisibility(vis);
        ((ViewGroup) lonSecInput.getParent()).setVisibility(vis);
        latSecsLabel.setVisibility(vis);
        lonSecsLabel.setVisibility(vis);
    }

    /**
     * Checks if the given latitude is within valid boundaries for a map app.
     *
     * @param lat the latitude value.
     * @return {@code true} if valid.
     */
    private boolean isValidLat(double lat) {
        // Bounds are inclusive: 85.0 passes, 85.0001 and -85.5 fail.
        return !(lat > 85 || lat < -85);
    }

    /**
     * Updates all the fields based on the current given coordinates.
     *
     * @param lat Latitude.
     * @param lon Longitude.
     * @return {@code true} if fields are updates without error. {@code false} otherwise.
     */
    private boolean updateFieldsSafely(double lat, double lon) {
        // An IllegalArgumentException raised by any converter is shown in an error dialog with its
        // localized message and the negative button hidden; the fields may then be partly updated.
        boolean retval = false;
        try {
            updateFields(lat, lon);
            retval = true;
        } catch (IllegalArgumentException iae) {
            AlertOptionsDialog d = new AlertOptionsDialog();
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.error_occurred));
            args.putString("msg", iae.getLocalizedMessage());
            args.putBoolean("bt.neg.visible", false);
            d.setArguments(args);
            FragmentDialogs.showDialog(this, d);
        }
        return retval;
    }

    /**
     * Internally uses the {@link #validateRange(EditText, double, double)} with {@code min} -{@link Double#MAX_VALUE} and {@code max} {@link
     * Double#MAX_VALUE}.
     *
     * @param et the {@link EditText} to check
     * @return {@code true} if valid.
     */
    private boolean validateNumber(EditText et) {
        // Accepts any finite number, so only empty or malformed text fails.
        return validateRange(et, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /**
     * Test if the number given in the view is within the valid range.
     *
     * @param et  the {@link EditText} to check
     * @param min lowest possible number
     * @param max highest possible number
     * @return {@code true} if number is within given range.
     */
    private boolean validateRange(EditText et, double min, double max) {
        // Uses Double.parseDouble directly, so a comma decimal such as "12,5" fails here with the
        // invalid-format error even though parseDoubleSafe would accept it.
        boolean res = false;

        final String text = et.getText().toString();

        try {
            double value = Double.parseDouble(text);
            res = checkValueInRange(et, value, min, max);
        } catch (NumberFormatException nfe) {
            // Empty text gets the "no input" message, anything else unparseable gets the
            // invalid-format message; "" versus "12a" is the distinction.
            if (text == null || text.length() == 0) {
                et.setError(getString(R.string.err_no_input));
            } else {
                et.setError(getString(R.string.err_invalid_format));
            }
        }
        return res;
    }

    /**
     * Check if the value is within the given range.
     *
     * @param et    the {@link EditText} to check
     * @param value the value to test
     * @param min   lowest possible number
     * @param max   highest possible number
     * @return {@code true} if value is within given range.
     */
    private boolean checkValueInRange(EditText et, double value, double min, double max) {
        // Both bounds are inclusive; with min -85 and max 85, the value 90 sets the out-of-range
        // error and 85 clears the error and returns true.
        boolean res = false;
        try {
            if (value < min) {
                setFieldError(et, getString(R.string.err_out_of_range));
            } else if (value > max) {
                setFieldError(et, getString(R.string.err_out_of_range));
            } else {
                res = true;
                setFieldError(et, null);
            }
        } catch (NumberFormatException nfe) {
            setFieldError(et, getString(R.string.err_invalid_format));
        }
        return res;
    }

    /**
     * In case there is a {@link TextInputLayout} as parent, set the error to that, otherwise calls {@link TextView#setError(CharSequence)} on the
     * given {@link EditText}
     *
     * @param et  the EditText to set the error message
     * @param msg the error message to set or {@code null} to clear the error.
     */
    private void setFieldError(EditText et, String msg) {
        // A TextInputLayout parent shows the message below the field; without one the EditText's
        // own error popup is used. Passing null clears either.
        ViewParent parent = et.getParent();
        if (parent != null && parent instanceof TextInputLayout) {
            TextInputLayout til = (TextInputLayout) parent;
            til.setError(msg);
        } else {
            et.setError(msg);
        }
    }

    /**
     * Tries to match the given text with the UTM zone and latitude band pattern.
     *
     * @param value the string to check
     * @return The String array for zone and band if valid or {@code null} if not.
     */
    private String[] matchMgrsBand(String value) {
        // The whole text must match: one or two digits, optional spaces, then one uppercase letter
        // in the range C–X. "32U" and "32 U" give {"32","U"}; "32u" or "132U" give null.
        if (latBandPattern == null) {
            latBandPattern = Pattern.compile("([0-9]{1,2}) *([C-X]{1})");
        }
        // matches() rather than find() rejects trailing text such as "32U 5".
        Matcher m = latBandPattern.matcher(value);
        if (m.matches() && m.groupCount() >= 2) {
            return new String[]{m.group(1), m.group(2)};
        }
        return null;
    }

    /**
     * Parse MGRS string.
     *
     * @param s MGRS coordinate string.
     * @return The {@link Coord} or {@code null} if an error occurred.
     */
    private Coord parseMgrsString(String s) {
        // Runs on the task's background thread and writes into the shared parseBuffer, read as
        // [latitude, longitude]. Any exception from the converter is logged and turns into a null
        // result, which applyResult reports on the MGRS field.
        Coord retval = null;
        try {
            getMgrsConverter().mgrsToLatLon(s, parseBuffer);
            retval = new Coord(parseBuffer[0], parseBuffer[1]);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return retval;
    }

    /**
     * Checks if the given coordinate is valid in this application.
     *
     * @param c the coordinate to check
     * @return {@code true} if valid. {@code false} if invalid or {@code null}.
     */
    private boolean isValidCoord(Coord c) {
        // Bounds are inclusive on both axes; a null coordinate counts as invalid, so callers can
        // pass a failed parse result straight in.
        return !(c == null || (85 < c.lat) || (-85 > c.lat) || (180 < c.lon) || (-180 > c.lon));
    }

    /**
     * Updates the displayed fields to fit the requested coordinate. It is of the currently selected coordinate type.
     *
     * @param lat Latitude of the coordinate.
     * @param lon Longitude of the coordinate.
     */
    private void updateFields(double lat, double lon) {
        // Writes the coordinate into the fields of the current format. With a reference system,
        // transformPoint is called with the first flag false, the opposite of the parsing calls in
        // resolveCoord, and returns x first, so index 1 holds the latitude.
        switch (currentFormat.type) {
            case 0: {
                if (noRefSystems || currentRefSystem == null) {
                    latInput.setText(coordFormat.format(lat));
                    lonInput.setText(coordFormat.format(lon));
                } else {
                    proj4Registry.transformPoint(currentRefSystem.epsgCode, lon, lat, latLonBuffer, false, false);
                    latInput.setText(coordFormat.format(latLonBuffer[1]));
                    lonInput.setText(coordFormat.format(latLonBuffer[0]));
                }
            }
            break;
            case 1:
            case 2: {
                // Created on first use and shared by all instances through the static field.
                if (dmsConverter == null) dmsConverter = new Angle(0.0);
                double theLat = lat;
                double theLon = lon;
                if (!noRefSystems && currentRefSystem != null) {
                    proj4Registry.transformPoint(currentRefSystem.epsgCode, theLon, theLat, latLonBuffer, false, false);
                    theLon = latLonBuffer[0];
                    theLat = latLonBuffer[1];
                }
                // Type 1 formats the minute field as decimal minutes, type 2 as whole minutes with
                // separate seconds.
                Angle.AngleFormat fmt = Angle.AngleFormat.DEGMIN;
                if (currentFormat.type != 1) fmt = Angle.AngleFormat.DEGMINSEC;
                dmsConverter.setDecimalDegrees(theLat);
                // The sign goes to the hemisphere toggle and the degree field gets the absolute
                // value, so -33.5 checks the toggle and writes "33".
                int degrees = dmsConverter.getSignedDegrees();
                latNsToggle.setChecked(degrees < 0);
                latDegInput.setText(Integer.toString(Math.abs(degrees)));
                latMinInput.setText(dmsConverter.formatMinuteField(fmt));
                // The seconds field is filled for type 1 too, while it is hidden; resolveCoord
                // ignores it for that type.
                latSecInput.setText(dmsConverter.formatSeconds());

                dmsConverter.setDecimalDegrees(theLon);
                degrees = dmsConverter.getSignedDegrees();
                lonEwToggle.setChecked(degrees < 0);
                lonDegInput.setText(Integer.toString(Math.abs(degrees)));
                lonMinInput.setText(dmsConverter.formatMinuteField(fmt));
                lonSecInput.setText(dmsConverter.formatSeconds());
            }
            break;
            case 3: {
                // Converts to UTM grid values; easting and northing are floored to whole metres,
                // so 500000.9 is written as "500000".
                final MgrsConverter2 converter = new MgrsConverter2();
                final GridCoord gc = new GridCoord();
                converter.convert(lat, lon, gc);
                utmZoneInput.setText(gc.getZoneBand());
                eastingInput.setText(Integer.toString((int) Math.floor(gc.easting)));
                northingInput.setText(Integer.toString((int) Math.floor(gc.northing)));
            }
            break;
            case 4: {
                // Space-separated output, which validateInputs later checks with isValidMgrs on
                // the same converter class.
                final MgrsConverter converter = new MgrsConverter();
                converter.setSeparator(" ");
                final String mgrsText = converter.formatCoordinates(lat, lon);
                mgrsInput.setText(mgrsText);
            }
            break;
            case 5: {
                // Transforms into the format's own EPSG code and writes easting and northing with
                // two decimals, so 691607.456 becomes "691607.46".
                proj4Registry.transformPoint(currentFormat.epsgCode, lon, lat, latLonBuffer, false, false);
                DecimalFormat df2 = new DecimalFormat("##0.00", new DecimalFormatSymbols(Locale.US));
                eastingInput.setText(df2.format(latLonBuffer[0]));
                northingInput.setText(df2.format(latLonBuffer[1]));
            }
            default:
                break;
        }
    }

    /**
     * Shows the input views matching the current coordinate format and reference system.
     */
    private void updateInputVisibility() {
        // Picks the flipper page for currentFormat and, for the built-in text pages, moves focus
        // to their first field; afterwards the reference spinner's visibility and selection are
        // synced.
        switch (currentFormat.type) {
            case 0:
                inputFlipper.setDisplayedChild(0);
                latInput.requestFocus();
                break;
            case 1:
                // Flips only when another page is showing, so switching between the two degree
                // formats just toggles the seconds row.
                if (inputFlipper.getDisplayedChild() != 3) {
                    inputFlipper.setDisplayedChild(3);
                }
                setSecondsVisible(false);
                break;
            case 2:
                if (inputFlipper.getDisplayedChild() != 3) {
                    inputFlipper.setDisplayedChild(3);
                }
                setSecondsVisible(true);
                break;
            case 3:
                inputFlipper.setDisplayedChild(1);
                utmZoneInput.requestFocus();
                break;
            case 4:
                inputFlipper.setDisplayedChild(2);
                mgrsInput.requestFocus();
                break;
            case 7:
                inputFlipper.setDisplayedChild(4);
                break;
            case 8:
                inputFlipper.setDisplayedChild(currentFormat.viewIndex);
                break;
            default:
                // A type 5 entry flagged as needing a reference system uses the lat/lon page;
                // projected type 5 formats use the easting/northing page.
                if (!noRefSystems && currentFormat.needsRefSystem) {
                    inputFlipper.setDisplayedChild(0);
                    latInput.requestFocus();
                } else {
                    inputFlipper.setDisplayedChild(1);
                    eastingInput.requestFocus();
                }
                break;
        }
        // Without reference systems the spinner keeps the GONE state set in onCreate.
        if (!noRefSystems) {
            if (currentFormat.needsRefSystem && refSystems != null && refSystems.size() > 0) {
                refSpinner.setVisibility(View.VISIBLE);
                if (currentRefSystem != null) {
                    // indexOf compares instances; -1 means the current reference system is not in
                    // the list, and the selection is then left as it is.
                    int index = refSystems.indexOf(currentRefSystem);
                    if (index != -1) {
                        refSpinner.setSelection(index);
                    }
                }
            } else {
                refSpinner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts to parse and show the current user input.
     */
    private void parseAndShow() {
        // Validation runs on the UI thread and sets field errors; only when it passes does the
        // background conversion start.
        if (validateInputs()) {
            startFetchTask();
        }
    }

    /**
     * Validates the inputs based on the selected coordinate type.
     *
     * @return {@code true} if input is valid, {@code false} otherwise.
     */
    private boolean validateInputs() {
        // Only cheap syntactic checks happen here; the actual conversion and range checks of the
        // converted point happen in ConvertCoordTask and applyResult.
        boolean retval = false;
        switch (currentFormat.type) {
            case 0: {
                // Latitude is checked first, so with both fields wrong only the latitude error is
                // shown; break leaves retval false.
                if (!validateRange(latInput, -85, 85)) break;
                retval = validateRange(lonInput, -180, 180);
                if (retval) {
                    final String latText = latInput.getText().toString();
                    final String lonText = lonInput.getText().toString();
                    // A second pass with the same parser used by the task ensures that text
                    // accepted here also resolves in the background.
                    if ((retval = (parseLatLon(lonText, latText) != null)) == false) {
                        latInput.setError(getString(R.string.err_invalid_format));
                    }
                }
            }
            break;
            // Only the degree fields are range-checked here, longitude before latitude; minutes
            // and seconds are parsed leniently later by parseDms.
            case 1:
            case 2: {
                retval = false;
                // longitude -------------------------------------------------
                final String lonDegT = lonDegInput.getText().toString();
                try {
                    int lonDeg = Integer.parseInt(lonDegT);
                    if (!checkValueInRange(lonDegInput, lonDeg, -180, 180)) {
                        break;
                    }
                    // handle negative values
                    if (lonDeg < 0) {
                        lonEwToggle.setChecked(true);
                        lonDegInput.setText(Integer.toString(-lonDeg));
                    }
                } catch (NumberFormatException nfe) {
                    lonDegInput.setError(nfe.getLocalizedMessage());
                }

                // latitude ---------------------------------------------------
                final String latDegT = latDegInput.getText().toString();
                try {
                    int latDeg = Integer.parseInt(latDegT);
                    if (!checkValueInRange(latDegInput, latDeg, -85, 85)) {
                        break;
                    }
                    // handle negative values
                    if (latDeg < 0) {
                        latNsToggle.setChecked(true);
                        latDegInput.setText(Integer.toString(-latDeg));
                    }
                } catch (NumberFormatException nfe) {
                    latDegInput.setError(nfe.getLocalizedMessage());
                }
                retval = true;
            }
            break;
            // Only the zone/band text is checked; easting and northing are passed to the UTM
            // parser as typed.
            case 3: {
                retval = false;
                if (matchMgrsBand(utmZoneInput.getText().toString()) == null) {
                    utmZoneInput.setError(getString(R.string.err_invalid_format));
                    break;
                }
                retval = true;
            }
            break;
            case 4: {
                // The converter supplies its own localized message describing why the MGRS text
                // was rejected.
                final MgrsConverter converter = getMgrsConverter();
                retval = converter.isValidMgrs(mgrsInput.getText().toString());
                if (!retval) {
                    mgrsInput.setError(converter.getErrorMessage(this));
                } else {
                    mgrsInput.setError(null);
                }
            }
            break;
            // The plugin's own view handles its input, so there is nothing to check here.
            case 8:
                retval = true;
                break;
            // Northing is checked before easting, so with both invalid only the northing error is
            // shown.
            default: {
                retval = validateNumber(northingInput);
                if (!retval) break;
                retval = validateNumber(eastingInput);
            }
            break;
        }
        return retval;
    }

    /**
     * Parse an int value.
     *
     * @param s The string to parse as an int.
     * @return The int value parsed or 0 if not parseable.
     */
    private int parseIntSafe(String s) {
        // Trims before parsing; empty text or "12.5" yields 0, so an empty degree field counts as
        // zero degrees.
        int retval = 0;
        try {
            retval = Integer.parseInt(s.trim());
        } catch (NumberFormatException nfe) {
            // might happen when the user cleared the input
        }
        return retval;
    }

    /**
     * Parse a double value, accepting a comma as decimal separator.
     *
     * @param s The string to parse.
     * @return the parsed number or 0 in case of any error.
     */
    private double parseDoubleSafe(String s) {
        // A comma becomes a dot before parsing, so "30,5" gives 30.5; empty or malformed text
        // gives 0.
        double retval = 0.0d;
        try {
            s = s.trim();
            if (s.indexOf(',') != -1)
                s = s.replace(',', '.');

            retval = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // might happen when the user cleared the input
        }
        return retval;
    }

    /**
     * Output buffer for transformPoint, reused by updateFields on the UI thread and by
     * resolveCoord and convertToCoord in the background; each caller reads it right after its own
     * transform call.
     */
    private double[] latLonBuffer = new double[2];
    /**
     * Used by parseMgrsString alone, as [latitude, longitude].
     */
    private double[] parseBuffer = new double[2];

    /**
     * Try to parse an geographic coordinate in Latitude and Longitude.
     *
     * @param lon Longitude.
     * @param lat Latitude.
     * @return the coordinate if parsed or {@code null} if an error occurred.
     */
    private Coord parseLatLon(String lon, String lat) {
        // Each axis is tried first as a decimal string and, on NumberFormatException, with
        // Angle.parseAngle; either result must pass the range check. Any failure returns null.
        // Note that the longitude text is the first argument.
        Coord retval = null;

        double dLat;
        double dLon;
        try {
            dLat = Angle.fromDecimalString(lat).getDecimalDegrees();
            if (!isValidLat(dLat)) {
                return retval;
            }
        } catch (NumberFormatException nfe1) {
            try {
                dLat = Angle.parseAngle(lat).getDecimalDegrees();
                if (!isValidLat(dLat)) {
                    return retval;
                }
            } catch (NumberFormatException nfe2) {
                return retval;
            }
        }
        try {
            dLon = Angle.fromDecimalString(lon).getDecimalDegrees();
            if (!isValidLon(dLon)) {
                return retval;
            }
        } catch (NumberFormatException nfe1) {
            try {
                dLon = Angle.parseAngle(lon).getDecimalDegrees();
                if (!isValidLon(dLon)) {
                    return retval;
                }
            } catch (NumberFormatException nfe2) {
                return retval;
            }

        }
        retval = new Coord(dLat, dLon);
        return retval;
    }

    /**
     * Checks if the given longitude value is within valid boundaries.
     *
     * @param lon the longitude value
     * @return {@code true} if valid.
     */
    private boolean isValidLon(double lon) {
        // Inclusive bounds: 180 and -180 pass, 180.5 fails.
        return !(lon > 180 || lon < -180);
    }

    /**
     * Parse a UTM coordinate given by zone/band, easting and northing.
     *
     * @param utmZone  UTM zone and band.
     * @param easting  Easting.
     * @param northing Northing.
     * @return The coordinate.
     */
    private Coord parseUtm(String utmZone, String easting, String northing) {
        // Expects validateInputs to have matched the zone text already; a text the pattern rejects
        // makes zoneBand null here.
        String[] zoneBand = matchMgrsBand(utmZone);
        // This builds a space-separated "zone band easting northing" string for
        // UtmConverter.parseUtm, for example "32 U 500000 5400000". latLon is filled as [lat, lon].
        String utmString = new StringBuilder(zoneBand[0]).append(" ").append(zoneBand[1]).append(" ").append(easting).append(" ").append(northing).toString();

        final double[] latLon = new double[2];
        getUtmConverter().parseUtm(utmString, latLon);

        return new Coord(latLon[0], latLon[1]);
    }

    /**
     * Parse a coordinate given by degrees, minutes and seconds of latitude and longitude.
     *
     * @param lonDegT Longitude Degrees.
     * @param lonMinT Longitude Minutes.
     * @param lonSecT Longitude Seconds.
     * @param latDegT Latitude Degrees.
     * @param latMinT Latitude Minutes.
     * @param latSecT Latitude Seconds.
     * @return The coordinate if valid, or {@code null}
     */
    private Coord parseDms(String lonDegT, String lonMinT, String lonSecT, String latDegT, String latMinT, String latSecT) {
        // latitude ---------------------------------------------------
        final int latDeg = parseIntSafe(latDegT);
        // Empty minute or second text counts as 0, and minutes may carry decimals: "48", "30.5",
        // "" gives 48.508333 before the sign is applied.
        final double latMin = parseDoubleSafe(latMinT);
        final double latSec = parseDoubleSafe(latSecT);
        // The toggle negates the whole angle, so 48° 30' 0" with the southern toggle checked gives
        // -48.5.
        final double lat = (latNsToggle.isChecked() ? -1 : 1) * new Angle(latDeg, latMin, latSec).getDecimalDegrees();
        // Latitude is checked before the longitude text is parsed, so an invalid latitude returns
        // null at once.
        if (!isValidLat(lat)) {
            return null;
        }
        // longitude --------------------------------------------------
        final int lonDeg = parseIntSafe(lonDegT);
        final double lonMin = parseDoubleSafe(lonMinT);
        final double lonSec = parseDoubleSafe(lonSecT);
        final double lon = (lonEwToggle.isChecked() ? -1 : 1) * new Angle(lonDeg, lonMin, lonSec).getDecimalDegrees();
        if (!isValidLon(lon)) {
            return null;
        }

        return new Coord(lat, lon);
    }

    /**
     * Convert projected x/y values to a decimal degree {@link Coord}.
     *
     * @param format The current format of the coords to use.
     */
    private Coord convertToCoord(CoordFormat format, double x, double y) {
        // The first flag is true, as in resolveCoord's reference-system branch; the result comes
        // back x first, so index 1 is the latitude and index 0 the longitude.
        proj4Registry.transformPoint(format.epsgCode, x, y, latLonBuffer, true, false);
        Coord retval = new Coord(latLonBuffer[1], latLonBuffer[0]);
        // The label shown in the result view is the registry's name for the format's EPSG code.
        retval.label = proj4Registry.epsgLabel(this, format.epsgCode);
        return retval;
    }

    /**
     * Converts the input to a coordinate, renders the minimap and fetches the address and the elevation.
     */
    private class ConvertCoordTask extends AsyncTask<Coord, Integer, Coord> {

        /**
         * Written on the background thread in resolveCoord and read on the UI thread in
         * showMiniMap after publishProgress.
         */
        Bitmap miniMapBitmap;
        private boolean hasNetwork;

        /**
         * Connectivity is sampled once on the UI thread when the task is created; applyResult uses
         * this value to decide whether the lookups run.
         */
        ConvertCoordTask() {
            final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            hasNetwork = networkInfo != null && networkInfo.isConnected();
        }

        /**
         * Runs on the background thread: reads the visible input fields, parses them with the
         * parser for the current format, labels the result, converts reference-system values back
         * to plain lat/lon and renders the minimap for a valid point.
         */
        protected Coord resolveCoord(Coord... params) {
            Coord retval = null;
            final CoordFormat format = currentFormat;
            if (format == null) return retval;

            switch (format.type) {
                case 0: {
                    String strLon = lonInput.getText().toString().trim();
                    String strLat = latInput.getText().toString().trim();
                    retval = parseLatLon(strLon, strLat);
                    if (retval == null) break;
                    // Without a reference system the typed numbers are taken as plain lat/lon and
                    // labelled with the format name.
                    if (noRefSystems || currentRefSystem == null) {
                        retval.label = format.label;
                    } else {
                        // With a reference system the typed numbers are in that system;
                        // transforming with the first flag true brings them back, and the buffer
                        // holds [lon, lat].
                        proj4Registry.transformPoint(currentRefSystem.epsgCode, retval.lon, retval.lat, latLonBuffer, true, false);
                        retval = new Coord(latLonBuffer[1], latLonBuffer[0]);
                        retval.label = currentRefSystem.label;
                    }
                }
                break;
                case 1:
                case 2: {
                    // For the minute-only format the seconds text is replaced by "", which
                    // parseDms reads as 0, because updateFields also fills the hidden seconds
                    // field.
                    boolean minOnly = format.type == 1;

                    // longitude stuff --------------------------------------------------------------------------------------
                    final String lonDegT = lonDegInput.getText().toString().trim();
                    final String lonMinT = lonMinInput.getText().toString().trim();
                    final String lonSecT = minOnly ? "" : lonSecInput.getText().toString().trim();

                    // latitude stuff -----------------------------------------------------------------------------------------
                    final String latDegT = latDegInput.getText().toString().trim();
                    final String latMinT = latMinInput.getText().toString().trim();
                    final String latSecT = minOnly ? "" : latSecInput.getText().toString().trim();

                    retval = parseDms(lonDegT, lonMinT, lonSecT, latDegT, latMinT, latSecT);
                    if (retval != null) {
                        if (noRefSystems || currentRefSystem == null) {
                            retval.label = format.label;
                        } else {
                            proj4Registry.transformPoint(currentRefSystem.epsgCode, retval.lon, retval.lat, latLonBuffer, true, false);
                            retval = new Coord(latLonBuffer[1], latLonBuffer[0]);
                            retval.label = currentRefSystem.label;
                        }
                    }
                }
                break;
                case 3: {
                    // easting/northing
                    final String strEasting = eastingInput.getText().toString().trim();
                    final String strNorthing = northingInput.getText().toString().trim();
                    // The zone text is passed untrimmed; matchMgrsBand's pattern allows spaces
                    // only between the digits and the letter.
                    retval = parseUtm(utmZoneInput.getText().toString(), strEasting, strNorthing);
                    if (retval != null) {
                        retval.label = format.label;
                    }
                }
                break;
                case 4:
                    retval = parseMgrsString(mgrsInput.getText().toString());
                    if (retval != null) {
                        retval.label = format.label;
                    }
                    break;
                case 8:
                    // Plugin formats take the coordinate passed to execute instead of reading
                    // fields.
                    retval = params[0];
                    break;
                default: {
                    final String strEasting = eastingInput.getText().toString().trim();
                    final String strNorthing = northingInput.getText().toString().trim();

                    // The same parser validateNumber used on the UI thread, so text that passed
                    // validation parses here.
                    final double x = Double.parseDouble(strEasting);
                    final double y = Double.parseDouble(strNorthing);
                    retval = convertToCoord(format, x, y);
                }
            }

            // The minimap is rendered here on the background thread; a rendering failure is logged
            // and leaves the bitmap null, so the previous image stays.
            if (retval != null && isValidCoord(retval)) {
                try {
                    miniMapBitmap = tileLoader.renderTile(retval.lat, retval.lon);
                    this.publishProgress(MSG_SHOW_MINIMAP);
                } catch (Exception e) {
                    AppLog.logException(e);
                    miniMapBitmap = null;
                }
            }

            return retval;
        }

        /**
         * Runs on the UI thread. On failure it hides the result views, marks the UTM or MGRS field
         * and leaves the button unselected; on success it stores currentCoord, moves the map
         * preview, fills the result views and starts the address and elevation lookups.
         */
        protected void applyResult(Coord result) {
            try {
                parseButton.setEnabled(true);
                if (result == null || !isValidCoord(result)) {
                    hideProgress();

                    // A null result shows err_out_of_range and a resolved but out-of-bounds one
                    // shows error_occurred; only the UTM and MGRS pages receive the message.
                    int errorResId = (result != null ? R.string.error_occurred : R.string.err_out_of_range);
                    switch (currentFormat.type) {
                        case 3:
                            utmZoneInput.setError(getString(errorResId));
                            break;
                        case 4:
                            mgrsInput.setError(getString(errorResId));
                            break;
                    }
                    parseButton.setSelected(false);
                    // The finally block still unlocks orientation, but this return skips the menu
                    // refresh after it.
                    return;
                } else {
                    // Selected state means the next button press saves instead of parsing.
                    parseButton.setSelected(true);

                    // currentCoord changes only on success, so a failed parse keeps the previously
                    // resolved point for saving.
                    currentCoord = result;

                    mapPreview.showLocation(currentCoord.lat, currentCoord.lon);
                    // Drawing was turned off in onCreate until a first real location is shown.
                    mapPreview.getMapView().setDoDraw(true);

                    hideKeyboard();
                    showProgress();
                    parseButton.setEnabled(true);

                    if (currentCoord.label != null) {
                        nameView.setText(currentCoord.label);
                    }

                    final CoordFormat srcFormat = currentFormat;
                    // The formatter matches the notation the user typed in, so the result line
                    // echoes the same notation.
                    final CoordFormatter converter = createCoordConverter(srcFormat, currentRefSystem);
                    coordView.setText(converter.formatLatLon(currentCoord.lat, currentCoord.lon));

                    // The distance line appears only when a last known location was available in
                    // onCreate.
                    if (currentLocation != null) {
                        distanceView.setText(currentCoord.distanceText(AddWaypointFromCoordinatesActivity.this, currentLocation));
                        distanceView.setVisibility(View.VISIBLE);
                    }

                    // Both lookups are skipped when no connection was seen at task creation.
                    if (hasNetwork) {
                        if (fetchAddress) {
                            String url = new NominatimUtils().getReverseUrl(currentCoord.lat, currentCoord.lon);
                            // A Volley GET to the reverse-geocoding URL; no error listener is
                            // given, so a failed request only leaves the address line unchanged.
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (response.has("display_name")) {
                                            String displayName = response.getString("display_name");
                                            if (displayName != null) {
                                                // The assignment stores the address in the
                                                // coordinate object, where suggestNames later reads
                                                // it, and shows the same text.
                                                addressView.setText(currentCoord.address = displayName);
                                                addressView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        AppLog.logException(e);
                                    }
                                }
                            }, null);
                            getRequestQueue().add(request);
                        }

                        if (fetchElevation && altitudeView != null) {
                            String url = JsonRequestHelper.buildPointUrl(currentCoord.lat, currentCoord.lon);
                            JsonRequestHelper.downloadAsync(AddWaypointFromCoordinatesActivity.this, url, new JsonRequestHelper.JsonCallback() {
                                @Override
                                public void onResult(JSONObject resp) {
                                    try {
                                        // Expects an object whose "result" array holds an object
                                        // with "height"; only the first element is read, and a
                                        // missing key throws a JSONException that is logged.
                                        JSONArray jsonArray = (JSONArray) resp.get("result");
                                        JSONObject resultObj = (JSONObject) jsonArray.get(0);
                                        if (resultObj != null && resultObj.has("height")) {
                                            // Stored for createWayPointAsync and shown formatted
                                            // with the user's altitude unit.
                                            altitude = (float) resultObj.getDouble("height");
                                            hasAltitude = true;
                                            altitudeView.setText(new StringBuilder(getString(R.string.altitude)).append(": ").append(UnitFormatter.formatAltitude(altitude, null).toDisplayString(getApplicationContext())).toString());
                                            altitudeView.setVisibility(View.VISIBLE);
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
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is also hidden through the button's window token.
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(parseButton.getWindowToken(), 0);
                    }
                }
            } finally {
                // Releases the orientation lock taken in onPreExecute, on both paths and on
                // exceptions.
                ScreenUtil.setOrientationLocked(AddWaypointFromCoordinatesActivity.this, false);
            }
            // Makes onPrepareOptionsMenu run again so the save item reflects the new currentCoord.
            supportInvalidateOptionsMenu();
        }

        /**
         * Only MSG_SHOW_MINIMAP is handled; falling into the default case only breaks.
         */
        protected void showMiniMap(Integer... values) {
            if (values != null && values.length >= 1) {
                switch (values[0]) {
                    case MSG_SHOW_MINIMAP:
                        if (miniMapBitmap != null) {
                            miniMap.setImageBitmap(miniMapBitmap);
                        }
                    default:
                        break;
                }
            }
        }

        @Override
        protected Coord doInBackground(Coord... params) {
            return resolveCoord(params);
        }

        @Override
        protected void onPostExecute(Coord result) {
            applyResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Orientation stays locked while the task runs and is released in applyResult.
            ScreenUtil.setOrientationLocked(AddWaypointFromCoordinatesActivity.this, true);
            // Disabled so a second press cannot start another task; applyResult enables it again.
            parseButton.setEnabled(false);
            // Old errors on the UTM and MGRS fields are cleared before the new attempt.
            switch (currentFormat.type) {
                case 3:
                    utmZoneInput.setError(null);
                    break;
                case 4:
                    mgrsInput.setError(null);
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            showMiniMap(values);
        }
    }

    /**
     * Get the UTM converter if present or instantiate one and return it.
     *
     * @return {@link UtmConverter}
     */
    private MgrsConverter2 getUtmConverter() {
        // Created on first use from the background thread in parseUtm.
        if (utmConverter == null) {
            utmConverter = new MgrsConverter2();
        }
        return utmConverter;
    }

    /**
     * Get the MGRS converter if present or instantiate one and return it.
     *
     * @return {@link MgrsConverter}
     */
    private MgrsConverter getMgrsConverter() {
        // Shared by validateInputs on the UI thread and parseMgrsString in the background.
        if (mgrsConverter == null) {
            mgrsConverter = new MgrsConverter();
        }
        return mgrsConverter;
    }

    /**
     * Get the {@link RequestQueue} or instantiate a new one if needed and return it.
     *
     * @return {@link RequestQueue}
     */
    private RequestQueue getRequestQueue() {
        // One queue per activity, created on the first address lookup.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * Makes sure the keyboard is hidden.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
        imm.hideSoftInputFromWindow(inputFlipper.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Shows the result views.
     */
    private void showProgress() {
        // Reveals the container holding the name, coordinate, address, distance and altitude
        // views.
        ViewAnimations.show(containerView);
    }

    /**
     * Hide the result views.
     */
    private void hideProgress() {
        // Hides the same result container shown by showProgress.
        ViewAnimations.hide(containerView);
    }

    /**
     * Resolves the coordinate: plugin formats are handled by their provider, all others by the async task that also gathers the minimap and the address.
     */
    private void startFetchTask() {
        // Plugin formats are handed to their provider, looked up by the CoordFormat instance,
        // instead of going through ConvertCoordTask.
        if (currentFormat.type == 8) {
            MarkerOverlayProvider provider = pluginViews.get(currentFormat);
            provider.setCallback(new MarkerOverlayProvider.Callback() {});
        } else {
            // A new task per press, since an AsyncTask can be executed only once.
            final ConvertCoordTask task = new ConvertCoordTask();
            task.execute();
        }
    }

    /**
     * Creates a suitable {@link CoordFormatter} taking the given {@code srcFormat} into account.
     *
     * @param srcFormat Source {@link CoordFormat}.
     * @return {@link CoordFormatter}.
     */
    protected CoordFormatter createCoordConverter(CoordFormat srcFormat, CoordFormat refSys) {
        // The reference system's EPSG code becomes the formatter's datum string; with no reference
        // system, or when epsgToString returns null, "epsg:4326" is used.
        String epsg = null;
        if (refSys != null) {
            epsg = AppHelper.epsgToString(refSys.epsgCode);
        }
        if (epsg == null) {
            epsg = "epsg:4326";
        }

        CoordFormatter fmt = null;
        // Types 0 and 1 and any unknown type use the lat/lon formatter, 2 the DMS one, 3 UTM, 4
        // MGRS, and 5 the projected formatter with the format's own EPSG code, ignoring the
        // reference system.
        switch (srcFormat.type) {
            case 0:
                fmt = new CoordFormatterFactory.LatLonCoordFormatter(this, epsg);
                break;
            case 1:
                fmt = new CoordFormatterFactory.LatLonCoordFormatter(this, epsg);
                break;
            case 2:
                fmt = new CoordFormatterFactory.DmsCoordFormatter(this, epsg);
                break;
            case 3:
                fmt = new CoordFormatterFactory.UtmCoordFormatter();
                break;
            case 4:
                fmt = new CoordFormatterFactory.MgrsCoordFormatter();
                break;
            case 5:
                fmt = new CoordFormatterFactory.ProjectedCoordFormatter(this, srcFormat.epsgCode);
                break;
            default:
                fmt = new CoordFormatterFactory.LatLonCoordFormatter(this, epsg);
                break;
        }

        return fmt;
    }

    @Override
    public void onBackPressed() {
        // Back and the home button share the same save-or-discard flow.
        confirmOrFinish();
    }

    /**
     * If a valid coordinate is entered, ask to save or discard the coordinate before closing this activity.
     */
    private void confirmOrFinish() {
        // Without a coordinate the activity just closes. An edited waypoint is saved without
        // asking. For a new point it closes when the waypoint limit is reached, otherwise it shows
        // the save/discard dialog, whose buttons come back through onPositiveClick or
        // onNegativeClick with MSG_ACTION_CREATE_WP.
        if (currentCoord != null) {
            if (editedWayPoint != null) {
                saveWayPoint();
                finishActivity();
            } else {
                if (AppHelper.isWayPointLimitReached(AddWaypointFromCoordinatesActivity.this)) {
                    finishActivity();
                } else {
                    AlertOptionsDialog saveDlgFrg = new AlertOptionsDialog();
                    Bundle args = new Bundle();
                    args.putString("bt.pos.txt", getString(R.string.save));
                    args.putString("bt.neg.txt", getString(R.string.discard));
                    args.putString("title", getString(R.string.dlg_save_changes_title));
                    args.putString("msg", getString(R.string.dlg_save_changes_msg));
                    args.putInt("action", MSG_ACTION_CREATE_WP);
                    saveDlgFrg.setArguments(args);
                    FragmentDialogs.showDialog(AddWaypointFromCoordinatesActivity.this, saveDlgFrg);
                }
            }
        } else {
            finishActivity();
        }
    }

    /**
     * Moves the edited waypoint to currentCoord and writes it through the store on the UI thread;
     * callers ensure currentCoord is non-null.
     */
    private void saveWayPoint() {
        if (editedWayPoint != null) {
            final WayPointStore wpTable = WayPointStore.getInstance(this);
            editedWayPoint.setLocation(currentCoord.lat, currentCoord.lon);
            wpTable.updatePoint(editedWayPoint);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ns_waypoint_add);

        // Must exist before the plugin section below registers its provider.
        pluginViews = new HashMap<>();
        inputFlipper = (ViewFlipper) findViewById(R.id.viewflipper_input);

        // ------------------------
        formats = new ArrayList<>();
        // The order of these five entries fixes spinner positions 0 to 4, which the preference
        // code below relies on when it selects positions 2, 3 and 4.
        formats.add(latLonFormat = new CoordFormat(0, getString(R.string.coords_latlon), true));
        formats.add(new CoordFormat(1, "DDD MMM.MM", true));
        formats.add(latLonDmsFormat = new CoordFormat(2, getString(R.string.coords_latlon_dms), true));
        formats.add(utmFormat = new CoordFormat(3, "UTM (WGS84)", false));
        formats.add(mgrsFormat = new CoordFormat(4, "MGRS/USNG (WGS84)", false));

        // lat/lon based projections become reference systems, all others own formats
        final MapAppBase app = AppHelper.getMapApp(this);
        // Long/lat codes become reference systems and the rest become type 5 formats after the
        // built-in ones. With one projected code P and one long/lat code G, formats gets a sixth
        // entry for P and refSystems becomes [4326, G].
        final int[] epsgCodes = app.getReferenceSystemSrids();

        if (epsgCodes != null) {
            refSystems = new ArrayList<>();

            proj4Registry = app.getProviderRegistry(this);

            for (int epsg : epsgCodes) {
                String epsgLabel = describeProjection(epsg);
                if (proj4Registry.isLongLat(epsg)) {
                    // The first long/lat code also inserts an EPSG 4326 entry at the front, so
                    // plain lat/lon stays selectable.
                    if (refSystems.size() == 0) {
                        refSystems.add(new CoordFormat(5, describeProjection(4326), 4326, true));
                    }
                    refSystems.add(new CoordFormat(5, epsgLabel, epsg, true));
                    noRefSystems = false;
                } else {
                    formats.add(new CoordFormat(5, epsgLabel, epsg, false));
                }
            }
        }

        // Looks up the first provider plugin matching the overlay criteria; it is added when it
        // reports not available, or when the device is online.
        ProviderPlugin plugin = app.getMapContext(this).findFirst(new OverlayCriteria().withPreference(Preference2.MUST).withSecondaryPreference(Preference2.MUST));
        if (plugin != null && (!plugin.isAvailable() || (plugin.isAvailable() && AppHelper.isOnline(this)))) {
            formats.add(pluginFormat = new CoordFormat(8, plugin.getName(this), false));
            // The cast expects the matching plugin to be a MarkerOverlayProvider.
            MarkerOverlayProvider provider = (MarkerOverlayProvider) plugin;
            pluginViews.put(pluginFormat, provider);
            final View pluginView = provider.createView(getLayoutInflater(), inputFlipper, this, this);
            inputFlipper.addView(pluginView);
            // Stored so updateInputVisibility can flip to this view for type 8.
            pluginFormat.viewIndex = inputFlipper.indexOfChild(pluginView);
        }

        // Provisional; replaced after the preferences are read.
        currentFormat = formats.get(0);

        // ------------
        typeSpinner = (Spinner) findViewById(R.id.spinner_type);
        ArrayAdapter<CoordFormat> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, formats);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(spinnerArrayAdapter);
        typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
        //-------------

        refSpinner = (Spinner) findViewById(R.id.spinner_latlon_refsystem);
        // Without reference systems the spinner gets no adapter and stays hidden for the
        // activity's lifetime.
        if (noRefSystems) {
            refSpinner.setVisibility(View.GONE);
        } else {
            spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, refSystems);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            refSpinner.setAdapter(spinnerArrayAdapter);
            refSpinner.setOnItemSelectedListener(new RefSysSelectedListener());
        }
        // --------------

        latInput = (EditText) findViewById(R.id.et_lat);
        // Every input reports edits to afterTextChanged, which drops the parsed state; the last
        // field of each built-in page also gets onEditorAction so Done starts parsing.
        latInput.addTextChangedListener(this);
        lonInput = (EditText) findViewById(R.id.et_lon);
        lonInput.addTextChangedListener(this);
        lonInput.setOnEditorActionListener(this);
        utmZoneInput = (EditText) findViewById(R.id.et_utm_zone);
        utmZoneInput.addTextChangedListener(this);
        northingInput = (EditText) findViewById(R.id.et_northing);
        northingInput.addTextChangedListener(this);
        northingInput.setOnEditorActionListener(this);
        eastingInput = (EditText) findViewById(R.id.et_easting);
        eastingInput.addTextChangedListener(this);
        mgrsInput = (EditText) findViewById(R.id.et_mgrs);
        mgrsInput.addTextChangedListener(this);
        mgrsInput.setOnEditorActionListener(this);
        latDegInput = (EditText) findViewById(R.id.et_lat_deg);
        latDegInput.addTextChangedListener(this);
        latMinInput = (EditText) findViewById(R.id.et_lat_min);
        latMinInput.addTextChangedListener(this);
        latSecInput = (EditText) findViewById(R.id.et_lat_sec);
        latSecInput.addTextChangedListener(this);
        lonDegInput = (EditText) findViewById(R.id.et_lon_deg);
        lonDegInput.addTextChangedListener(this);
        lonMinInput = (EditText) findViewById(R.id.et_lon_min);
        lonMinInput.addTextChangedListener(this);
        lonSecInput = (EditText) findViewById(R.id.et_lon_sec);
        lonSecInput.addTextChangedListener(this);
        latSecsLabel = (TextView) findViewById(R.id.tv_label_lat_secs);
        lonSecsLabel = (TextView) findViewById(R.id.tv_label_lon_secs);

        // Toggling a hemisphere is not a text change, so touching either toggle clears the parsed
        // state here as well; returning false lets the toggle still handle the touch.
        View.OnTouchListener llTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (parseButton.isSelected()) {
                    parseButton.setSelected(false);
                }
                return false;
            }
        };
        latNsToggle = (ToggleButton) findViewById(R.id.tb_lat_n_s);
        latNsToggle.setOnTouchListener(llTouchListener);
        lonEwToggle = (ToggleButton) findViewById(R.id.tb_lon_e_w);
        lonEwToggle.setOnTouchListener(llTouchListener);

        containerView = findViewById(R.id.container);
        nameView = (TextView) findViewById(R.id.tv_name);
        coordView = (TextView) findViewById(R.id.tv_coord);
        addressView = (TextView) findViewById(R.id.tv_adr);
        distanceView = (TextView) findViewById(R.id.tv_dist);
        altitudeView = (TextView) findViewById(R.id.tv_alt);
        mapPreview = (TileMapPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        TileMapPreviewFragment.PreviewParams previewParams = mapPreview.createParams(this);
        // The preview starts without drawing until applyResult shows a location.
        previewParams.doDraw = false;
        mapPreview.applyParams(this, previewParams);

        miniMap = (ImageView) findViewById(R.id.iv_minimap);
        parseButton = (FloatingActionButton) findViewById(R.id.bt_parse);
        // Unselected, the button parses; selected, it saves: an edited waypoint is updated and the
        // activity closes, otherwise the naming dialog opens unless checkWayPointLimit returns
        // true.
        parseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!parseButton.isSelected()) {
                    parseAndShow();
                } else {
                    if (editedWayPoint != null) {
                        saveWayPoint();
                        finishActivity();
                    } else {
                        if (!AppHelper.checkWayPointLimit(AddWaypointFromCoordinatesActivity.this)) {
                            showAddWaypointDialog(currentCoord);
                        }
                    }
                }
            }
        });

        // The cancel button is optional in the layout and closes without the save prompt.
        Button btCancel = (Button) findViewById(R.id.bt_cancel);
        if (btCancel != null) {
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddWaypointFromCoordinatesActivity.this.finish();
                }
            });
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentLocation = LocationUtil.getLastKnownLocation(this);

        tileLoader = new TileGridRenderer(this);

        // load the default format and reference system from the preferences
        CoordFormat fmt = latLonFormat;
        CoordFormat refSys = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Known values select positions 3, 4 or 2; both "latlon.dm" and "latlon.dms" select the
        // seconds format at position 2, and any other value keeps decimal lat/lon without touching
        // the spinner.
        final String def = pref.getString("pref_def_coord_format", "pref_def_coords_latlon");
        if ("pref_def_coords_utm".equals(def)) {
            typeSpinner.setSelection(3);
            fmt = utmFormat;
        } else if ("pref_def_coords_mgrs".equals(def)) {
            typeSpinner.setSelection(4);
            fmt = mgrsFormat;
        } else if ("pref_def_coords_latlon.dm".equals(def) || "pref_def_coords_latlon.dms".equals(def)) {
            typeSpinner.setSelection(2);
            fmt = latLonDmsFormat;
        }

        if (!noRefSystems) {
            // The stored EPSG string is parsed and matched against refSystems by code; no match
            // leaves refSys null and the spinner unchanged.
            if (pref.contains("pref_def_coord_ref")) {
                String epsg = pref.getString("pref_def_coord_ref", "epsg:4326");
                int epsgInt = AppHelper.parseEpsgCode(epsg);
                final int size = refSystems.size();
                CoordFormat tmpRef;
                for (int i = 0; i < size; i++) {
                    tmpRef = refSystems.get(i);
                    if (tmpRef.epsgCode == epsgInt) {
                        refSys = tmpRef;
                        refSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        // Set directly so updateInputVisibility below works with the chosen values without waiting
        // for the spinner callbacks.
        currentFormat = fmt;
        currentRefSystem = refSys;

        updateInputVisibility();

        final Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("coords.latlon")) {
                // lat/lon
                double[] arr = intent.getDoubleArrayExtra("coords.latlon");
                updateFieldsSafely(arr[0], arr[1]);
                currentCoord = new Coord(arr[0], arr[1]);
            }
            if (intent.hasExtra("wp.id")) {
                long wpId = intent.getLongExtra("wp.id", -1l);
                // Loads the waypoint by id and resolves its location at once, so the preview and
                // result views appear without a button press.
                editedWayPoint = WayPointStore.getInstance(this).getById(wpId);
                setTitle(R.string.edit_coordinates);
                Location l = editedWayPoint.getLocation();

                updateFieldsSafely(l.getLatitude(), l.getLongitude());
                startFetchTask();
            }
        }
    }

    /**
     * Constructs a string "[label] (datum)" for the EPSG code specified. If the projection has no datum id then just "[label]".
     */
    private String describeProjection(int epsg) {
        // With a label "X" and a non-zero datum id the result is "X (datum name)"; datum id 0
        // leaves just "X".
        StringBuilder sb = new StringBuilder(proj4Registry.epsgLabel(this, epsg));

        // if a datum id is known then add its name (in parens) to the projection string
        int datumid = proj4Registry.getDatumId(epsg);
        if (datumid != 0) {
            sb.append(" (").append(proj4Registry.getDatumName(datumid)).append(")");
        }

        return sb.toString();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishActivity() {
        // Lollipop and later use finishAfterTransition so the exit transition runs; earlier
        // versions just finish.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
        } else {
            finishAfterTransition();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu item uses id 1, which onPrepareOptionsMenu and onOptionsItemSelected
        // look up.
        MenuItem item = menu.add(0, 1, 0, R.string.save).setIcon(R.drawable.jk_tb_save_state);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save is enabled only after a coordinate has been resolved.
        menu.findItem(1).setEnabled(currentCoord != null);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentCoord != null) {
            // Only the resolved coordinate is stored; the input texts come back through the views'
            // own saved state.
            outState.putParcelable("coord", currentCoord);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("coord")) {
            currentCoord = savedInstanceState.getParcelable("coord");
            // Re-runs the conversion on the restored input texts so the preview and result views
            // are rebuilt.
            startFetchTask();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit invalidates the parsed state, so the next button press parses again instead of
        // saving.
        if (parseButton.isSelected()) {
            parseButton.setSelected(false);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action triggers parsing; other actions fall through to the default
        // handling.
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                parseAndShow();
                return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Same save path as the selected parse button, but the new-waypoint branch skips
                // the limit check; onTextsEntered checks it before inserting.
                if (currentCoord != null) {
                    if (editedWayPoint != null) {
                        saveWayPoint();
                        finishActivity();
                    } else {
                        showAddWaypointDialog(currentCoord);
                    }
                }
                return true;
            case 2:
                // Shows the Proj4 definition of the reference system when the format uses one,
                // else of the format's own EPSG code, else a plain notice.
                final AlertOptionsDialog infoDialog = new AlertOptionsDialog();
                Bundle args = new Bundle();
                args.putBoolean("bt.pos.visible", false);
                args.putString("bt.neg.txt", getString(R.string.close));
                args.putString("title", "Proj4");

                final StringBuilder msgBuilder = new StringBuilder();
                if (currentFormat != null) {
                    ProjectionRegistry projReg = ProjectionRegistry.getInstance();
                    if (currentFormat.needsRefSystem && currentRefSystem != null) {
                        msgBuilder.append(projReg.epsgLabel(this, currentRefSystem.epsgCode)).append(":\n").append(projReg.getProjString(currentRefSystem.epsgCode));
                    } else if (currentFormat.epsgCode != -1) {
                        msgBuilder.append(projReg.epsgLabel(this, currentFormat.epsgCode)).append(":\n").append(projReg.getProjString(currentFormat.epsgCode));
                    } else {
                        msgBuilder.append("No proj4 definition for ").append(currentFormat.label);
                    }
                }

                args.putString("msg", msgBuilder.toString());
                infoDialog.setArguments(args);
                FragmentDialogs.showDialog(this, infoDialog);
                return true;
            case 3:
                // Writes fixed sample values into the decimal lon and lat fields.
                lonInput.setText(Double.toString(-74.044533));
                latInput.setText(Double.toString(40.689249));
                return true;
            case android.R.id.home:
                // Home follows the same flow as the back button.
                confirmOrFinish();
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPositiveClick(int action, Intent data) {
        switch (action) {
            case MSG_ACTION_CREATE_WP:
                if (currentCoord != null) {
                    // Saving from the prompt opens the naming dialog; the waypoint is created
                    // later in onTextsEntered.
                    showAddWaypointDialog(currentCoord);
                }
                break;
        }
    }

    @Override
    public void onNeutralClick(int action) {

    }

    @Override
    public void onNegativeClick(int action, Intent data) {
        switch (action) {
            case MSG_ACTION_CREATE_WP:
                // Discard closes without saving.
                finish();
                break;
        }
    }

    @Override
    public void onDismissed(int action) {

    }

    private void showAddWaypointDialog(Coord coord) {
        // Prefills the name and description fields, one and two lines tall, with suggestNames; a
        // null description suggestion becomes "". The entered texts come back in onTextsEntered.
        final String[] suggestions = suggestNames(coord);
        final MultiTextDialog namesDialog = new MultiTextDialog();
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.add_waypoint));
        args.putStringArray("text.hints", new String[]{
                getString(R.string.name),
                getString(R.string.description)
        });
        args.putInt("action", ACTION_ADD_WP);
        args.putString("bt.pos.txt", getString(R.string.add));
        args.putStringArray("text.sugs", new String[]{
                suggestions[0], suggestions[1] != null ? suggestions[1] : ""
        });
        args.putIntArray("lines", new int[]{1, 2});

        namesDialog.setArguments(args);
        FragmentDialogs.showDialog(this, namesDialog);
    }

    @Override
    public void onTextsEntered(int action, final String[] texts, Bundle data) {
        // The limit is checked again before inserting, since this path can be reached from the
        // menu without a check.
        if (!AppHelper.checkWayPointLimit(this)) {
            createWayPointAsync(currentCoord, texts[0], texts[1]);
        }
    }

    private void createWayPointAsync(Coord currentCoord, final String name, final String description) {
        // Builds and inserts the waypoint off the UI thread: the description is set only when not
        // blank, the altitude only after a successful elevation lookup, and the zoom level is
        // fixed at 12. On completion a toast names the waypoint and the activity closes.
        new AsyncTask<Coord, Void, WayPoint>() {

            @Override
            protected WayPoint doInBackground(Coord... params) {
                final Coord coord = params[0];
                // Timestamped with the current time in milliseconds.
                final WayPoint wp = new WayPoint(name, coord.lat, coord.lon, System.currentTimeMillis());
                if (description != null && description.trim().length() > 0) {
                    wp.setDescription(description);
                }
                if (hasAltitude) {
                    wp.setAltitude(altitude);
                }
                wp.setZoomLevel(12);
                final WayPointStore wpTbl = WayPointStore.getInstance(AddWaypointFromCoordinatesActivity.this);
                wpTbl.insert(wp);
                return wp;
            }

            @Override
            protected void onPostExecute(WayPoint wp) {
                setProgressBarIndeterminateVisibility(false);
                if (wp != null) {
                    Toast.makeText(AddWaypointFromCoordinatesActivity.this, StringFormatter.getFormattedString(AddWaypointFromCoordinatesActivity.this, R.string.waypoint_0_created, new Object[]{wp.getName()}), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            protected void onPreExecute() {
                // The indeterminate progress indicator is shown while inserting and hidden in
                // onPostExecute.
                setProgressBarIndeterminateVisibility(true);
            }
        }.execute(currentCoord);
    }

    private String[] suggestNames(Coord c) {
        String[] retval = new String[2];

        // With an address, the name is the text before the first comma and the description comes
        // from joinAddressParts with 32; otherwise the store supplies a unique name and the
        // description is the coordinate in the current notation.
        if (c.address != null && c.address.trim().length() > 0) {
            retval[0] = NominatimUtils.truncateAtComma(c.address);
            retval[1] = NominatimUtils.joinAddressParts(c.address, 32);
        } else {
            final WayPointStore wpTable = WayPointStore.getInstance(this);
            retval[0] = wpTable.uniqueName("");
            retval[1] = createCoordConverter(currentFormat, currentRefSystem).formatLatLon(c.lat, c.lon);
        }

        return retval;
    }

}
