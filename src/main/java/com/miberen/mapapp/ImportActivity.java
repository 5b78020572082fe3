/*
 * Lets the user inspect a GPS data file before importing it and choose whether it becomes
 * waypoints, a track or a route. onCreate takes the URI from the launching intent and waits for a
 * service check. It then runs AnalyzeTask, which picks a parser by file format and fills an
 * AnalyzeDataCollector. applyAnalysis turns that result into radio choices, a name and a grid of
 * detected features. The import button passes the chosen type, name and URI to an
 * ImportTaskFragment tagged "task", whose callbacks drive a progress fragment tagged "frg_pgr"
 * and, on success, open a matching screen.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.GridLayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.dlg.AlertOptionsDialog;
import com.miberen.mapapp.ui.ProgressFragment;
import com.miberen.mapapp.util.ActivityUtils;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.ScreenUtil;
import com.miberen.mapapp.util.Strings;
import com.miberen.mapapp.xml.AnalyzeDataCollector;
import com.miberen.mapapp.xml.ElementListener;
import com.miberen.mapapp.xml.GpxParser;
import com.miberen.mapapp.xml.GpxTrackParser;
import com.miberen.mapapp.xml.KmlParser;
import com.miberen.mapapp.xml.KmzTrackImporter;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Analyze imported data and let the user decide "how to import".
 *
 */
public class ImportActivity extends AppCompatActivity implements ImportTaskFragment.ImportListener {

    /**
     * Extensions of every format this screen accepts; TRACK_EXTENSIONS is the same list without
     * .tcx.
     */
    public static final String[] ALL_EXTENSIONS = new String[]{".gpx", ".kml", ".kmz", ".tcx"};
    public static final String[] TRACK_EXTENSIONS = new String[]{".gpx", ".kml", ".kmz"};

    /**
     * Both constants refer to the same array object as ALL_EXTENSIONS, so a write into any one of
     * the three arrays is seen through all of them.
     */
    public static final String[] SUPPORTED_EXTENSIONS = ALL_EXTENSIONS;
    public static final String[] DEFAULT_EXTENSIONS = ALL_EXTENSIONS;

    /**
     * One cell of the detected-features grid: a label, whether it shows a checked or unchecked
     * icon, and whether the label is drawn bold.
     */
    private static class FeatureItem {
        final String text;
        final boolean checked;
        final boolean bold;

        /**
         * Shortcut for a checked, non-bold item, used for counts that are listed as present
         * whatever their value.
         */
        FeatureItem(String text) {
            this(true, text);
        }

        FeatureItem(boolean checked, String text) {
            this(checked, text, false);
        }

        FeatureItem(boolean checked, String text, boolean bold) {
            this.text = text;
            this.checked = checked;
            this.bold = bold;
        }
    }

    /**
     * Parses the import URI off the main thread and delivers an AnalyzeTaskResult to the activity;
     * onPreExecute shows a progress fragment and locks orientation, and finishAnalysis undoes
     * both.
     */
    private class AnalyzeTask extends AsyncTask<Uri, Void, AnalyzeTaskResult> {

        /**
         * Each task owns one collector; every parser branch fills it and a success result carries
         * that same instance.
         */
        private AnalyzeDataCollector collector = new AnalyzeDataCollector();

        /**
         * Counts parsed elements and, at most about twice a second, rebuilds a summary label in
         * progress; element types other than waypoint, track and track segment fall through the
         * switch uncounted.
         */
        protected ElementListener elementListener = new ElementListener() {

            private int waypoints, tracks, segments;
            // Starts at 0, so the first element always passes the 500 ms check and builds a label
            // at once.
            private long lastUpdate;

            ImportTaskFragment.ImportProgress progress = new ImportTaskFragment.ImportProgress();

            @Override
            public void onElement(ElementListener.ElementType tag) {
                switch (tag) {
                    case Waypoint:
                        this.waypoints++;
                        break;
                    case Track:
                        this.tracks++;
                        break;
                    case Tracksegment:
                        this.segments++;
                        break;
                }

                long now = System.currentTimeMillis();
                // Throttle: with elements arriving every 100 ms, the label is rebuilt about every
                // sixth element rather than on each one.
                if (now - lastUpdate > 500) {
                    Resources r = getResources();
                    StringBuilder sb = new StringBuilder();

                    // Parts are joined by a comma and space only when text already precedes them,
                    // so 2 tracks, 0 segments and 5 waypoints give the tracks and waypoints
                    // phrases with one separator and no segments phrase.
                    if (this.tracks > 0)
                        sb.append(r.getQuantityString(R.plurals.tracks, this.tracks, this.tracks));

                    if (this.segments > 0) {
                        if (sb.length() > 0)
                            sb.append(", ");
                        sb.append(r.getQuantityString(R.plurals.segments, this.segments, this.segments));
                    }

                    if (this.waypoints > 0) {
                        if (sb.length() > 0)
                            sb.append(", ");
                        sb.append(r.getQuantityString(R.plurals.waypoints, this.waypoints, this.waypoints));
                    }

                    // An empty builder leaves the previous label in place instead of clearing it.
                    if (sb.length() > 0)
                        progress.label = sb.toString();

                    lastUpdate = now;
                }
            }
        };

        /**
         * The format is detected from the first parameter, while each parser reads the activity's
         * importUri field, which onCreate also passes to execute. Parse failures come back as
         * error results carrying the exception's localized message, and an unrecognised format
         * yields an error with the unknown_type text.
         */
        protected AnalyzeTaskResult analyzeUri(Uri... params) {
            ShareHelper.FileFormat shareFormat = ShareHelper.formatFromUri(getBaseContext(), params[0]);

            if (shareFormat == null) {
                return new AnalyzeTaskResult(new IllegalArgumentException(getString(R.string.unknown_type)));
            }

            // KML, TCX and KMZ get dedicated parsers; every other detected format falls through to
            // the default GpxParser branch.
            switch (shareFormat) {
                case KML:
                    try {
                        new KmlParser().parseUri(ImportActivity.this, collector, importUri, elementListener);
                        return new AnalyzeTaskResult(collector, importUri);
                    } catch (IOException e) {
                        return new AnalyzeTaskResult(e);
                    } catch (SAXException e) {
                        AppLog.logException(e);
                        return new AnalyzeTaskResult(e);
                    }

                case TCX:
                    try {
                        new GpxTrackParser().parseUri(ImportActivity.this, collector, importUri, elementListener);
                        return new AnalyzeTaskResult(collector, importUri);
                    } catch (IOException e) {
                        return new AnalyzeTaskResult(e);
                    } catch (SAXException e) {
                        return new AnalyzeTaskResult(e);
                    }

                case KMZ:
                    try {
                        // Unlike the other branches, the KMZ importer gets the application context
                        // instead of the activity.
                        new KmzTrackImporter().parseUri(getApplicationContext(), collector, importUri, elementListener);
                        return new AnalyzeTaskResult(collector, importUri);
                    } catch (IOException e) {
                        return new AnalyzeTaskResult(e);
                    } catch (SAXException e) {
                        return new AnalyzeTaskResult(e);
                    }

                default:
                    try {
                        new GpxParser().parseUri(ImportActivity.this, collector, importUri, elementListener);
                        return new AnalyzeTaskResult(collector, importUri);
                    } catch (IOException e) {
                        return new AnalyzeTaskResult(e);
                    } catch (SAXException e) {
                        return new AnalyzeTaskResult(e);
                    }
            }
        }

        @Override
        protected AnalyzeTaskResult doInBackground(Uri... params) {
            return analyzeUri(params);
        }

        /**
         * Runs on the main thread. Orientation is unlocked before the isFinishing check, so the
         * lock is released even when the result is thrown away.
         */
        protected void finishAnalysis(AnalyzeTaskResult result) {
            ScreenUtil.setOrientationLocked(ImportActivity.this, false);

            if (isFinishing()) {
                return;
            }

            onAnalyzed(result);

            FragmentManager fm = getSupportFragmentManager();
            // Removes the spinner added by onPreExecute under the same tag; state loss is allowed
            // because this may run after onSaveInstanceState.
            Fragment f = fm.findFragmentByTag("frg_pgr");
            if (f != null) {
                fm.beginTransaction().remove(f).commitAllowingStateLoss();
            }
        }

        @Override
        protected void onPostExecute(AnalyzeTaskResult result) {
            finishAnalysis(result);
        }

        @Override
        protected void onPreExecute() {
            // The status line shows the analyzing string followed by an ellipsis character.
            statusText.setText(StringFormatter.concatResource(ImportActivity.this, R.string.analyzing, new String[]{"\u2026"}));

            // Prefills the name with the text after the last slash of the URI's last path segment;
            // a blank segment leaves the field unchanged, and applyAnalysis may later replace it
            // with the data's own source name.
            String lastSegment = importUri.getLastPathSegment();
            if (!Strings.isBlank(lastSegment)) {
                String filename = Strings.substringAfterLast(lastSegment, '/');
                nameInput.setText(filename);
            }

            // Locking orientation keeps rotation from recreating the activity while this task,
            // bound to the current instance and its views, runs.
            ScreenUtil.setOrientationLocked(ImportActivity.this, true);

            ProgressFragment prgFrag = new ProgressFragment();
            Bundle args = new Bundle();
            // Translucent black ARGB scrim behind the spinner; the "frg_pgr" tag is shared with
            // the import progress fragment, and finishAnalysis and onTaskFinished both remove by
            // that tag.
            args.putInt("bg_scrim", 0x88000000);
            args.putString("msg", getString(R.string.analyzing));
            prgFrag.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.root, prgFrag, "frg_pgr").commitAllowingStateLoss();
        }
    }

    /* This view holds the UI elements needed from this activity. */
    private EditText nameInput;
    /**
     * Shows the analysis state and also the text of the latest error passed to showError.
     */
    private TextView statusText;
    private GridView featuresGrid;
    /**
     * Radio buttons for the three import types; the checked-change listener maps waypoints, track
     * and route to importType 2, 1 and 4.
     */
    private RadioButton waypointsRadio, trackRadio, routeRadio;
    private Button importButton;

    /* The URI passed for import. */
    private Uri importUri;
    /**
     * Set by onAnalyzed or restored in onCreate; saved under "ana.tsk.rslt" and later read for
     * progress totals and the route generalize flag.
     */
    private AnalyzeTaskResult analyzeResult;

    /**
     * The import progress fragment created in onTaskStarted; onTaskProgress touches it only when
     * it is non-null.
     */
    private ProgressFragment progressDialog;

    /* The user selected type of import. */
    private int importType = -1;

    /**
     * Preferred type from the intent extra import.PREF_TYPE; only the value 4 has an effect,
     * selecting the route radio when the data is a single track.
     */
    private int prefType = -1;

    /**
     * Renders FeatureItems as icon plus label cells, keeping a view holder in each row's tag so
     * findViewById runs once per inflated row.
     */
    private static class ImportItemAdapter extends ArrayAdapter<FeatureItem> {

        private static class ViewHolder {
            ImageView icon;
            TextView label;
        }

        private final LayoutInflater inflater;

        private ImportItemAdapter(Context ctx, LayoutInflater inflater, ArrayList<FeatureItem> list) {
            super(ctx, R.layout.import_data_feature_item, list);
            this.inflater = inflater;
        }

        /**
         * Every cell reports itself enabled, whatever its checked state.
         */
        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            if (rowView == null) {
                // The row is inflated without attaching to the parent, as an adapter must; the
                // grid attaches it itself.
                rowView = inflater.inflate(R.layout.import_data_feature_item, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) rowView.findViewById(R.id.iv_icon);
                holder.label = (TextView) rowView.findViewById(R.id.tv_feature);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    rowView.setTag(holder);
                }
            }

            FeatureItem item = getItem(position);
            if (item != null) {
                // Icon, text and typeface are all set on each call because a recycled row still
                // shows the previous item's state.
                holder.icon.setImageResource(item.checked ? R.drawable.ic_listitem_check_on : R.drawable.ic_listitem_check_off);
                holder.label.setText(item.text);
                holder.label.setTypeface(item.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }

            return rowView;
        }
    }

    /**
     * Outcome of one analysis: on success it wraps the collector and URI, on failure only a
     * message. It is Parcelable so onSaveInstanceState can store it and a recreated activity can
     * skip parsing again.
     */
    private static class AnalyzeTaskResult extends ImportTaskFragment.ImportResult implements Parcelable {

        public static final Creator<AnalyzeTaskResult> CREATOR = new Creator<AnalyzeTaskResult>() {
            public AnalyzeTaskResult createFromParcel(Parcel in) {
                return new AnalyzeTaskResult(in);
            }

            public AnalyzeTaskResult[] newArray(int size) {
                return null;
            }
        };

        final AnalyzeDataCollector collector;
        final Uri importUri;

        /**
         * Success constructor; every accessor below then reads through to this collector.
         */
        private AnalyzeTaskResult(AnalyzeDataCollector collector, Uri importUri) {
            super(true, -1L);
            this.collector = collector;
            this.importUri = importUri;
        }

        /**
         * Failure constructor: collector and URI stay null, so every accessor returns its empty
         * default, statusCode gives 0 and hasData gives false.
         */
        AnalyzeTaskResult(Exception e) {
            super(e.getLocalizedMessage());
            this.collector = null;
            this.importUri = null;
        }

        /**
         * Reads fields in the exact order writeToParcel writes them: message, success as an int,
         * then a presence flag before the URI and another before the collector; changing one side
         * without the other corrupts restored state.
         */
        AnalyzeTaskResult(Parcel in) {
            message = in.readString();
            success = in.readInt() > 0;

            if (in.readInt() > 0) {
                importUri = in.readParcelable(getClass().getClassLoader());
            } else {
                importUri = null;
            }

            if (in.readInt() > 0) {
                collector = in.readParcelable(getClass().getClassLoader());
            } else {
                collector = null;
            }
        }

        /**
         * Upper bound for the import progress bar and the divisor in onTaskProgress. Status 2 uses
         * the waypoint count, statuses 1 and 3 use the collector's max count plus one, any other
         * status gives 2, and no collector gives 0. Example: status 3 with a max count of 4 gives
         * 5.
         */
        private int totalItemCount() {
            if (collector == null) {
                return 0;
            } else {
                switch (collector.getStatusCode()) {
                    case 2:
                        return collector.getWaypointCount();
                    case 1:
                    case 3:
                        return collector.getMaxCount() + 1;
                }
            }
            return 2;
        }

        int statusCode() {
            return collector != null ? collector.getStatusCode() : 0;
        }

        /**
         * Decides whether the import button is enabled once the pro feature is unlocked.
         */
        boolean hasData() {
            return collector != null && collector.hasData();
        }

        int waypointCount() {
            return collector != null ? collector.getWaypointCount() : 0;
        }

        /**
         * Read straight from the collector's field; used only for the altitude cell in waypoint
         * mode.
         */
        boolean lastWaypointHasAltitude() {
            return collector != null && collector.lastWaypointHasAltitude;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        int trackCount() {
            return collector != null ? collector.getTrackCount() : 0;
        }

        int pointCount() {
            return collector != null ? collector.getPointCount() : 0;
        }

        /**
         * Reported as the segment count but taken from the collector's max count, which also
         * underlies totalItemCount for statuses 1 and 3.
         */
        int segmentCount() {
            return collector != null ? collector.getMaxCount() : 0;
        }

        boolean hasTimes() {
            return collector != null ? collector.hasTimes : false;
        }

        boolean hasSpeeds() {
            return collector != null ? collector.hasSpeeds : false;
        }

        boolean hasAltitudes() {
            return collector != null ? collector.hasAltitudes : false;
        }

        boolean hasAccuracies() {
            return collector != null ? collector.hasAccuracies : false;
        }

        String lastPointName() {
            return collector != null ? collector.getLastPointName() : null;
        }

        String sourceName() {
            return collector != null ? collector.getSourceName() : null;
        }

        /**
         * Flags of 1 or 0 come before the URI and collector so the parcel constructor knows
         * whether to read each one.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(message);
            dest.writeInt(success ? 1 : 0);
            dest.writeInt(importUri != null ? 1 : 0);
            dest.writeParcelable(importUri, 0);
            dest.writeInt(collector != null ? 1 : 0);
            dest.writeParcelable(collector, 0);
        }
    }

    /**
     * Only a finished analysis is saved; if the activity is recreated during analysis, nothing is
     * stored and onCreate starts a new analysis from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (analyzeResult != null) {
            outState.putParcelable("ana.tsk.rslt", analyzeResult);
        }
    }

    /**
     * Called when the analysis is finished.
     */
    private void onAnalyzed(AnalyzeTaskResult result) {
        // Keeps the result for saving and for later import steps before applying it to the views.
        analyzeResult = result;
        applyAnalysis(result);
    }

    /**
     * Applies the analysis result.
     */
    private void applyAnalysis(final AnalyzeTaskResult result) {
        // A successful result updates status, name and radios, and a failed one with a message
        // shows it; in both cases the tail chooses between filling the feature grid and showing an
        // error by status code.
        if (result.success) {
            importUri = result.importUri;
            statusText.setText(R.string.data_contained);

            // let the user change the name
            nameInput.setEnabled(true);

            // Without the pro unlock a dialog is shown and the import button keeps the disabled
            // state set in onCreate.
            if (!AppHelper.isProFeatureUnlocked(getApplicationContext())) {
                AppHelper.showProDialogNoMessage(this);
            } else {
                importButton.setEnabled(result.hasData());
            }

            // check for waypoints
            boolean containsWaypoints = result.waypointCount() > 0;

            // check for tracks
            boolean containsTracks = result.trackCount() > 0
                    || result.pointCount() > 0
                    || result.segmentCount() > 0;

            // waypoints is the default
            importType = 2;
            // The radio is checked before any listener is attached, so none of these initial
            // setChecked calls runs the name or feature updates of the listener below.
            waypointsRadio.setChecked(true);

            // Tracks take precedence and set importType to 1; for mixed data the waypoint radio
            // stays enabled as an alternative.
            if (containsTracks) {
                importType = 1;
                if (result.sourceName() != null) {
                    nameInput.setText(result.sourceName());
                }

                // if there aren't any waypoints, disable the radio
                if (!containsWaypoints) {
                    waypointsRadio.setEnabled(false);
                }

                trackRadio.setChecked(true);

                // Route import is offered only for a single track, otherwise the route radio is
                // disabled; prefType 4 switches a single track to route mode.
                if (isSingleTrack(result)) {
                    if (prefType == 4) {
                        importType = 4;
                        routeRadio.setChecked(true);
                    } else {
                        trackRadio.setChecked(true);
                    }
                } else {
                    routeRadio.setEnabled(false);
                }

                // One listener serves all three radios. It reacts only when a button becomes
                // checked, then sets importType, adjusts the name and rebuilds the feature grid
                // for the new type.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

                    // Prefers the data's own source name and falls back to the URI's last path
                    // segment; with neither, the current name stays.
                    private void updateNameFromSource() {
                        if (result.sourceName() != null) {
                            nameInput.setText(result.sourceName());
                        } else if (importUri != null) {
                            nameInput.setText(importUri.getLastPathSegment());
                        }
                    }

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (buttonView == waypointsRadio) {
                                importType = 2;
                                // A lone named waypoint supplies the default name, as in the
                                // waypoint-only branch below.
                                if (result.waypointCount() == 1 && result.lastPointName() != null) {
                                    nameInput.setText(result.lastPointName());
                                }
                            } else if (buttonView == trackRadio) {
                                importType = 1;
                                updateNameFromSource();
                            } else if (buttonView == routeRadio) {
                                importType = 4;
                                updateNameFromSource();
                            }

                            populateFeatures(result, importType);
                        }
                    }
                };

                waypointsRadio.setOnCheckedChangeListener(listener);
                trackRadio.setOnCheckedChangeListener(listener);
                routeRadio.setOnCheckedChangeListener(listener);
            } else if (containsWaypoints) {
                if (result.waypointCount() == 1 && result.lastPointName() != null) {
                    nameInput.setText(result.lastPointName());
                }

                switch (result.statusCode()) {
                    case 2:
                        trackRadio.setEnabled(false);
                        routeRadio.setEnabled(false);
                        break;
                }
            }

            // Selecting the whole name lets the user's first keystroke replace it.
            if (nameInput.isEnabled()) {
                nameInput.selectAll();
            }
        } else {
            if (result.message != null) {
                statusText.setText(StringFormatter.getAppString(this, R.string.error));
                showError(result.message);
            }
        }
        // A failed result has no collector, so its status code is 0 and it takes the error branch;
        // with no message the unknown_type text is shown.
        int code = result.statusCode();
        if (code != 0) {
            populateFeatures(result, importType);
        } else {
            showError(result.message != null ? result.message : getString(R.string.unknown_type));
        }
    }

    /**
     * Returns 'true' if any bit of the given flag is set in the given value.
     */
    private boolean hasFlag(int value, int flag) {
        // Example: value 3 with flag 1 gives 3 & 1 = 1, so true; value 2 gives 0, so false.
        return (value & flag) > 0;
    }

    /**
     * Checks to see whether the given result is a single track.
     */
    private boolean isSingleTrack(AnalyzeTaskResult result) {
        // Needs status bit 1, set for statuses 1 and 3, plus exactly one track and fewer than two
        // segments; any other status returns false without checking the counts.
        return hasFlag(result.statusCode(), 1) ? (result.segmentCount() < 2) && (result.trackCount() == 1) : false;
    }

    /**
     * Starts the import.
     */
    private void startImport() {
        // importType stays -1 until a successful analysis is applied, so pressing import before
        // that reports an unknown type.
        if (importType == -1) {
            showError(StringFormatter.concatResource(this, R.string.error, new String[]{": ", StringFormatter.getAppString(this, R.string.unknown_type)}));
        } else {
            // Disabled at once so a second tap cannot add a second task fragment.
            importButton.setEnabled(false);

            String name = nameInput.getText().toString().trim();
            FragmentManager fm = getSupportFragmentManager();
            ImportTaskFragment importFragment = new ImportTaskFragment();
            Bundle args = new Bundle();
            // The task fragment reads these keys; import.task.type is 2 for every import started
            // here, and a route import also asks for generalization when the data has more than
            // 100 points, so 150 points gives true.
            args.putInt("import.task.type", 2);
            args.putInt("import.task.import_type", importType);
            args.putString("import.task.import_name", name);
            args.putParcelable("import.uri", importUri);
            if (importType == 4) {
                args.putBoolean("import.task.route.generalize", analyzeResult.pointCount() > 100);
            }
            importFragment.setArguments(args);
            // Added without a view under the tag "task", which onBackPressed checks to block
            // leaving and onTaskFinished uses to remove it.
            fm.beginTransaction().add(importFragment, "task").commit();
        }
    }

    private void openDefaultActivity(long trackId) {
        // Opens the map app's main activity, clearing activities above an existing instance of it.
        Class<?> mapAppClz = AppHelper.getMapApp(this).getMainActivityClass();
        Intent intent = new Intent(this, mapAppClz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openTrackList(long currentId) {
        // Opens the track list with sort order 0, clearing activities above an existing instance.
        Intent i = new Intent(this, TrackListFragmentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("sort.order", 0);
        startActivity(i);
    }

    private void openRouteList(long currentId) {
        // Opens the route list with sort order 0, clearing activities above an existing instance.
        Intent i = new Intent(this, NSP2PRouteListFragmentActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("sort.order", 0);
        startActivity(i);
    }

    /**
     * Populate the list of features contained in the imported data.
     */
    private void populateFeatures(AnalyzeTaskResult result, int importType) {
        // Builds a new list and adapter on every call, so switching radios replaces the whole
        // grid. Type 1 lists counts and recorded attributes, 4 lists route and point counts, 2
        // lists waypoints and altitude, and any other value leaves the grid empty.
        ArrayList<FeatureItem> list = new ArrayList<>();
        Resources res = getResources();
        boolean hasCoreData = false;
        int trackCount = result.trackCount();
        int segmentCount = result.segmentCount();
        int pointCount = result.pointCount();
        switch (importType) {
            case 1:
                // Tracks are checked and bold when present; segments reuse the flag, so they are
                // checked when tracks or segments exist. Example: 0 tracks and 3 segments give an
                // unchecked tracks cell and a checked, bold segments cell.
                hasCoreData = trackCount > 0;
                list.add(new FeatureItem(hasCoreData, res.getQuantityString(R.plurals.tracks, trackCount, trackCount), hasCoreData));
                hasCoreData = hasCoreData ? true : segmentCount > 0;
                list.add(new FeatureItem(hasCoreData, res.getQuantityString(R.plurals.segments, segmentCount, segmentCount), hasCoreData));
                list.add(new FeatureItem(res.getQuantityString(R.plurals.points, pointCount, pointCount)));
                list.add(new FeatureItem(result.hasTimes(), getString(R.string.times)));
                list.add(new FeatureItem(result.hasAltitudes(), getString(R.string.altitudes)));
                list.add(new FeatureItem(result.hasSpeeds(), getString(R.string.speeds)));
                list.add(new FeatureItem(result.hasAccuracies(), getString(R.string.accuracies)));
                break;

            case 4:
                // Route mode shows the track count as its route count.
                list.add(new FeatureItem(res.getQuantityString(R.plurals.routes, trackCount, trackCount)));
                list.add(new FeatureItem(res.getQuantityString(R.plurals.points, pointCount, pointCount)));
                break;

            case 2:
                int waypointCount = result.waypointCount();
                hasCoreData = waypointCount > 0;
                list.add(new FeatureItem(hasCoreData, res.getQuantityString(R.plurals.waypoints, waypointCount, waypointCount), hasCoreData));
                list.add(new FeatureItem(result.lastWaypointHasAltitude(), getString(R.string.altitudes)));
                break;
        }

        ImportItemAdapter adapter = new ImportItemAdapter(this, getLayoutInflater(), list);
        featuresGrid.setAdapter(adapter);
    }

    /**
     * Shows the message both in the status line and in a one-button alert dialog titled with the
     * error string and an exclamation mark.
     */
    private void showError(String msg) {
        statusText.setText(msg);
        AlertOptionsDialog dlg = new AlertOptionsDialog();
        Bundle args = new Bundle();
        args.putString("title", StringFormatter.concatResource(this, R.string.error, new String[]{"!"}));
        args.putString("msg", msg);
        args.putBoolean("bt.neg.visible", false);
        dlg.setArguments(args);
        FragmentDialogs.showDialog(this, dlg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Every activity result is handed to handleResult on the object that getTileSize returns
        // for this activity.
        AppHelper.getMapApp(this).getTileSize((Context) this).handleResult(requestCode, resultCode, data);
    }

    /**
     * Back is refused with a toast while the import task fragment exists, so leaving cannot
     * abandon a running import.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("task") != null) {
            Toast.makeText(this, R.string.op_in_progress, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the screen opens, even though the name field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);

        setTitle(new StringBuilder(getString(R.string.Import)).append(" (").append(getString(R.string.app_name)).append(")").toString());
        setContentView(R.layout.import_data2);

        /* Initialize all UI components. */
        nameInput = (EditText) findViewById(R.id.et_name);
        featuresGrid = (GridView) findViewById(R.id.gridview_detected_features);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // Cells fade in, with each column and each row delayed by 0.2 of the animation's duration.
        GridLayoutAnimationController controller = new GridLayoutAnimationController(anim, 0.2f, 0.2f);
        featuresGrid.setLayoutAnimation(controller);

        statusText = (TextView) findViewById(R.id.tv_status);
        waypointsRadio = (RadioButton) findViewById(R.id.rb_waypoints);
        trackRadio = (RadioButton) findViewById(R.id.rb_track);
        routeRadio = (RadioButton) findViewById(R.id.rb_route);
        importButton = (Button) findViewById(R.id.bt_import);
        // Stays disabled until applyAnalysis enables it for data with content and a pro unlock.
        importButton.setEnabled(false);

        importButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startImport();
            }
        });

        /* Cancel button. */
        ((Button) findViewById(R.id.bt_cancel)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImportActivity.this.finish();
            }
        });

        // A restored analysis is reapplied directly; otherwise the intent supplies the URI and the
        // optional preferred type.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ana.tsk.rslt")) {
                analyzeResult = savedInstanceState.getParcelable("ana.tsk.rslt");
            }
        }

        if (analyzeResult != null) {
            applyAnalysis(analyzeResult);
        } else {
            /* Take the URI to analyze from the intent. */
            Intent intent = getIntent();
            if (intent != null) {
                prefType = intent.getIntExtra("import.PREF_TYPE", prefType);
                importUri = intent.getData();
                if (importUri == null) {
                    showError(getString(R.string.error_occurred));
                } else {
                    // Analysis starts only after the service check answers, and only if it did not
                    // fail and the activity is still alive; otherwise the generic error is shown.
                    AppHelper.getMapApp(getApplicationContext()).getTileSize(getApplicationContext()).dispatchResult(new ServiceCheck.Callback() {
                        @Override
                        public void onResult(ServiceCheck.Result scResult) {

                            if (scResult.code == ServiceCheck.Result.ResultCode.ERROR || isFinishing() || ActivityUtils.isActivityDestroyed(ImportActivity.this)) {
                                showError(getString(R.string.error_occurred));
                            } else {
                                new AnalyzeTask().execute(importUri);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a horizontal progress fragment under the same "frg_pgr" tag the analysis spinner used,
     * with its maximum taken from totalItemCount.
     */
    @Override
    public void onTaskStarted(int taskId) {

        progressDialog = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString("msg", getString(R.string.loading_please_wait));
        args.putInt("bg_scrim", 0x88000000);
        args.putBoolean("prg_hor", true);
        args.putBoolean("prg_ind", true);
        args.putInt("prg_max", analyzeResult.totalItemCount());
        progressDialog.setProgress(1);
        progressDialog.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.root, progressDialog, "frg_pgr").commitAllowingStateLoss();
    }

    /**
     * A progress with a label only changes the message; otherwise count becomes a percentage of
     * totalItemCount. Example: count 25 of 200 gives 12.5, rounded to 13 and shown as 13 % (26 /
     * 200), the second figure being count plus one.
     */
    @Override
    public void onTaskProgress(int taskId, ImportTaskFragment.ImportProgress progress) {

        if (progress.label != null) {
            if (progressDialog != null) progressDialog.setMessage(progress.label);
        } else {
            int total = analyzeResult.totalItemCount();
            int current = progress.count;
            // Capped at 100. With a total of 0 the float division gives infinity, which rounds to
            // Integer.MAX_VALUE and is capped to 100, or NaN for a count of 0, which rounds to 0.
            int percent = Math.min(100, Math.round((float) current * 100 / total));

            StringBuilder progressText = new StringBuilder(Integer.toString(percent)).append(" %");
            progressText.append(" (").append(Integer.toString(current + 1)).append(" / ").append(Integer.toString(total)).append(")");

            if (progressDialog != null) {
                progressDialog.setProgress(current);
                progressDialog.setMessage(progressText.toString());
            }
        }
    }

    /**
     * Removes the task and progress fragments in one transaction, allowing state loss since the
     * callback may arrive after state is saved. On success, type 1 opens the track list, 4 the
     * route list and 2 the main map screen, each after finishing this activity.
     */
    @Override
    public void onTaskFinished(int taskId, int type, ImportTaskFragment.ImportResult result) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();

        Fragment importFrag = supportFragmentManager.findFragmentByTag("task");
        if (importFrag != null) transaction.remove(importFrag);

        Fragment progressFrag = supportFragmentManager.findFragmentByTag("frg_pgr");
        if (progressFrag != null) transaction.remove(progressFrag);

        transaction.commitAllowingStateLoss();

        switch (type) {
            case 1:
                if (result.success) {
                    finish();
                    openTrackList(result.recordId);
                }
                break;

            case 4:
                if (result.success) {
                    finish();
                    openRouteList(result.recordId);
                }
                break;

            case 2:
                if (result.success) {
                    finish();
                    openDefaultActivity(result.recordId);
                }
                break;
        }

        // Any message is shown, whether or not the import succeeded.
        if (result.message != null) {
            showError(result.message);
        }
    }

    @Override
    public void onTaskCancelled(int taskId) {
    }
}
