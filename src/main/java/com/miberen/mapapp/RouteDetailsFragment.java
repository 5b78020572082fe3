/*
 * Shows one stored route's details: name, notes, point count, length, estimated times at three
 * editable speeds, a map preview and an elevation profile. It also has a walk section that moves a
 * marker along the track. onCreateView reads a single id from the arguments and starts
 * RouteLoaderTask. That task loads the route, its points and an optional contour in the
 * background, and publishes three stages that fill the text, the map and the profile in turn.
 * Expanding the walk section first builds a PathInterpolator over the contour, or over all points
 * when there is none. From then on the seek bar and a 20 ms Handler loop both move a map marker
 * and an elevation marker by distance from start. The three speeds are kept in the activity's
 * preferences and are edited through a NameInputDialog that reports back to onNameEntered.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.miberen.mapapp.dlg.NameInputDialog;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.DistanceProfile;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.overlay.MarkerOverlay;
import com.miberen.mapapp.ui.ElevationProfileView;
import com.miberen.mapapp.ui.MapLabel;
import com.miberen.mapapp.ui.MultiplyButton;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.DateTimes;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.MapViewState;
import com.miberen.mapapp.util.MathUtil;
import com.miberen.mapapp.util.PathInterpolator;
import com.miberen.mapapp.util.PolylineCodec;
import com.miberen.mapapp.util.PrefsHelper;
import com.miberen.mapapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as click listener only for the three speed-label parent rows registered in bindSpeedButton,
 * and as the result listener for the speed dialog those rows open.
 */
public class RouteDetailsFragment extends Fragment implements View.OnClickListener, NameInputDialog.OnNameEnteredListener {

    /**
     * Set from a routeIds argument that holds exactly one id, in onCreateView, before
     * RouteLoaderTask starts; otherwise it stays 0.
     */
    private long routeId;

    /**
     * Written by RouteLoaderTask on its background thread and null until then, or when the store
     * has no route for routeId; the menu, toggleExpand and fetchElevationProfile check it before
     * use.
     */
    private WayPoint routeData;
    private RouteStore routeStore;
    private SharedPreferences prefs;

    private TextView nameText;
    private TextView descText;
    private TextView distText;
    private TextView pointsText;
    private TextView et0LabelText;
    private TextView et0Text;
    private TextView et1LabelText;
    private TextView et1Text;
    private TextView et2LabelText;
    private TextView et2Text;
    private View mapContainer;
    private TileMapPreviewFragment mapFragment;

    private TextView elevGainLossText;
    private TextView altMinMaxText;
    private ElevationProfileView elevProfileView;
    private ViewFlipper elevFlipper;
    private View elevContainer;
    private TextView xyScaleText;

    private View scrollRoot;

    private TextView distanceText;
    private ImageButton expandButton;
    private ImageButton playButton;
    private MultiplyButton speedMultiplyButton;
    private View expandContainer;
    /**
     * Flipped only by updateExpandState; it drives the walk container, the visibility of both
     * markers and whether playback is told to stop.
     */
    private boolean expanded;
    private SeekBar seekBar;

    /**
     * Created on the first play press and reused after that; messages with what 0 are the playback
     * ticks.
     */
    private Handler playHandler;
    /**
     * Read by every tick: once set, the next tick still draws its point and then stops playback. A
     * user seek or collapsing the walk section sets it.
     */
    private boolean playStopped;

    /**
     * The marker moving along the route on the map.
     */
    private MarkerOverlay.Marker positionMarker;

    /**
     * The state for interpolation.
     */
    private MapViewState currentPoint = new MapViewState();

    /**
     * The marker on the elevation profile.
     */
    private MapLabel elevationMarker;
    /**
     * Set after the first expansion has built pathInterpolator and the markers, so later toggles
     * skip that work.
     */
    private boolean profileLoaded;

    /**
     * The current distance from start when walking/playing the track.
     */
    private double playPosition;

    /**
     * Speeds are stored in m/s; 5 / 3.6 is 1.39 m/s to two decimals. onCreate overwrites
     * these with stored values after the first run.
     */
    private float speed0 = (float) MathUtil.roundToDecimals((float) (5 / 3.6), 2); // speed 5km/h (walking speed)
    private float speed1 = (float) MathUtil.roundToDecimals((float) (15 / 3.6), 2);// speed 15km/h
    private float speed2 = (float) MathUtil.roundToDecimals((float) (30 / 3.6), 2);// speed 30km/h

    /**
     * Maps each speed label's parent row to its index 0–2. onClick unboxes the lookup, so only
     * rows registered by bindSpeedButton may use this fragment as click listener.
     */
    private HashMap<View, Integer> viewIndexMap = new HashMap<View, Integer>();

    private ArrayList<AGeoPoint> points;
    /**
     * Contour from RouteStore.getContour, loaded only for favorite routes. Where it is non-null it
     * replaces points for the map, the profile, the interpolation and the altitude fetch.
     */
    private ArrayList<AGeoPoint> filteredPoints;

    /**
     * Interpolates positions along the route by distance from start.
     */
    private PathInterpolator pathInterpolator;

    private final PolylineCodec elevationRange = new PolylineCodec();

    /**
     * Replaced on each onResume and unbound in onPause; it is null before the first resume, and
     * then openRouteView does nothing.
     */
    private TrackingServiceConnection locationTracker;

    private ShareExportDialogs exporter = new ShareExportDialogs();
    /**
     * Toggled by each press of playButton; together with playStopped it sets the button's selected
     * state.
     */
    private boolean playing = false;

    /**
     * Selected means idle: true while not playing or while a stop is pending, the same state the
     * button gets at inflation.
     */
    private void updatePlayButton() {
        playButton.setSelected(!playing || playStopped);
    }

    /**
     * The seek bar's progress is the distance along the track truncated to an int, e.g. 1234.9
     * becomes 1234.
     */
    private void seekToPosition(double dist) {
        seekBar.setProgress((int) dist);
    }

    /**
     * AsyncTask task loading the stuff needed to show the route.
     */
    private class RouteLoaderTask extends AsyncTask<Long, Integer, Void> {

        /**
         * Both are filled in doInBackground and read on the UI thread in onProgressUpdate after
         * the matching publishProgress call.
         */
        private BBox bounds;
        private DistanceProfile stats;

        /**
         * Publishes stage 1 after the route row is read, stage 2 after the points and bounds, and
         * stage 3 after the profile. When the route is missing nothing is published, and the views
         * stay as inflated.
         */
        protected Void doInBackground(Long... args) {

            // Looks the store up again through the activity; this local variable hides the field
            // set in onCreate.
            RouteStore routeStore = RouteStore.getInstance(getActivity());

            routeData = routeStore.getRoute(routeId);
            if (routeData != null){
            	publishProgress(1);
            	points = routeStore.getPoints(routeId);

                // Only favorite routes get a contour; for the others filteredPoints stays null and
                // the full point list is used everywhere.
                if (routeData.favorite){
                    filteredPoints = routeStore.getContour(routeId);
                }

                bounds = BBox.boundsOfLocations(points);
            	publishProgress(2);

                // The profile is built from the same list that the map and the interpolator use.
                ArrayList<AGeoPoint> profilePoints = filteredPoints != null ? filteredPoints : points;
                stats = new DistanceProfile().withPoints(profilePoints);
            	publishProgress(3);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The switch body is one scope, so the StringBuilder named points in case 1 also hides
            // the field in the later cases; that is why case 2 qualifies it.
            switch(values[0]){
                case 1:
                    getActivity().setTitle(StringFormatter.concatStrings(
                            getString(R.string.route),
                            " \"",
                            routeData.name,
                            "\""));

                    nameText.setText(routeData.name);
                    // Notes that are null or only whitespace hide the whole parent row rather than
                    // showing an empty field.
                    if (routeData.notes != null && routeData.notes.trim().length() > 0){
                        descText.setText(routeData.notes);
                    } else {
                        ((View)descText.getParent()).setVisibility(View.GONE);
                    }

                    StringBuilder points = new StringBuilder();

                    // Shows routeData.iconIndex, then " / " and the contour size when a contour
                    // was loaded, e.g. 812 / 140.
                    points.append(Integer.toString(routeData.iconIndex));
                    if (filteredPoints != null){
                        points.append(" / ").append(Integer.toString(filteredPoints.size()));
                    }
                    pointsText.setText(points.toString());

                    // routeData.rating is shown as a distance here; updateSpeedLabels divides the
                    // same value by each speed.
                    distText.setText(UnitFormatter.formatDistanceDefault(routeData.rating, null).toDisplayString(getContext()));

                    updateSpeedLabels(et0LabelText, et0Text);
                    updateSpeedLabels(et1LabelText, et1Text);
                    updateSpeedLabels(et2LabelText, et2Text);
                    break;

                case 2:
                    // The map is shown only when bounds could be computed; the track drawn is the
                    // contour when one exists.
                    if (bounds != null && RouteDetailsFragment.this.points != null){
                        mapFragment.showTrack(bounds, filteredPoints != null ? filteredPoints : RouteDetailsFragment.this.points);
                        ViewAnimations.show(mapContainer);
                    }
                    break;

                case 3:
                    // Without a valid profile the flipper shows child 2 and the expand button
                    // stays hidden, so the walk section cannot be opened until
                    // fetchElevationProfile succeeds.
                    if (stats != null && stats.isValid()){
                        showRouteStats(stats);
                    } else {
                        elevFlipper.setDisplayedChild(2);
                    }
                    break;
            }
        }
    }

    /**
     * Open the route using the map app itself.
     */
    private void openRouteView(long routeId){
        // Nothing happens unless the fragment has resumed and created a tracker, and startRouting
        // agreed to start; only then is the map activity opened and this one finished.
        if (locationTracker != null){
            if (TrackingUiHelper.startRouting(getActivity(), locationTracker.getService(), routeId)) {
                Intent intent = new Intent(getContext(), AppHelper.getMapApp(getContext()).getMainActivityClass());
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // These extras ask the main activity to view just this route.
                // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already at the top instead of
                // stacking a new one.
                intent.putExtra("com.miberen.view.what", "com.miberen.view.route");
                intent.putExtra("routeIds", new long[]{routeId});
                startActivity(intent);
                // Finishing here means that going back from the map does not return to these
                // details.
                getActivity().finish();
            }
        }
    }

    /**
     * The clickable target is the label's parent row, tagged with the label; onClick then finds
     * the speed index through viewIndexMap.
     */
    private void bindSpeedButton(TextView btn, int index){
        View parent = (View) btn.getParent();
        parent.setTag(btn);
        parent.setOnClickListener(this);
        viewIndexMap.put(parent, index);
    }

    /**
     * Picks the speed in m/s by comparing speedLabel with equals against the three label views. It
     * then shows "ET" with that speed, and routeData.rating divided by the speed as seconds; e.g.
     * 10000 at 1.39 gives about 7194 s.
     */
    private void updateSpeedLabels(TextView speedLabel, TextView timeText) {
        // Falls back to 1 when speedLabel is none of the three, so the time then equals the length
        // in seconds.
        float speed = 1;
        if (et0LabelText.equals(speedLabel)){
            speed = speed0;
        } else if (et1LabelText.equals(speedLabel)){
            speed = speed1;
        } else if (et2LabelText.equals(speedLabel)){
            speed = speed2;
        }

        float secs = (float) (routeData.rating / speed);
        speedLabel.setText(StringFormatter.concatStrings("ET ", UnitFormatter.formatSpeed(speed, null).toDisplayString(getContext())));
        timeText.setText(UnitFormatter.formatHms(secs));
    }

    /**
     * Shows the altitude stats and the elevation profile.
     */
    private void showRouteStats(DistanceProfile stats) {

        // Fills min | max altitude and ascent | descent, hands stats to the profile view, switches
        // the flipper to child 1 and reveals the expand button. It runs from loader stage 3 and
        // after a successful altitude fetch.
        altMinMaxText.setText(StringFormatter.concatStrings(UnitFormatter.formatAltitude(stats.getMinValue(), null).toDisplayString(getContext()),
                " | ",
                UnitFormatter.formatAltitude(stats.getMaxValue(), null).toDisplayString(getContext())));
        elevGainLossText.setText(StringFormatter.concatStrings(UnitFormatter.formatAltitude(stats.getAscent(), null).toDisplayString(getContext()),
                " | ",
                UnitFormatter.formatAltitude(stats.getDescent(), null).toDisplayString(getContext())));

        // The scale label is filled only from this callback, once the view reports its profile
        // ready.
        elevProfileView.setModel(stats, new DistanceProfile.ProfileListener() {
            @Override
            public void onProfileReady(DistanceProfile profile) {
                xyScaleText.setText(elevProfileView.getXYScaleString());
            }
        });
        elevFlipper.setDisplayedChild(1);
        ViewAnimations.show(elevContainer);
        // This is the only place the expand button becomes visible; it starts GONE in
        // onCreateView.
        expandButton.setVisibility(View.VISIBLE);
    }

    /**
     * Show point info on the map.
     */
    private void showPointInfo(MapViewState p, String text) {
        // The marker text is the given line, plus an altitude line only when p.hasAltitude.
        // positionMarker must already exist; it is created in toggleExpand.
        StringBuilder info = new StringBuilder(text);
        if (p.hasAltitude){
            info.append("\n");
            info.append(getString(R.string.altitude)).append(": ").append(UnitFormatter.formatAltitude(p.altitude, null));
        }
        positionMarker.setText(info.toString());
    }

    /**
     * Stores one speed in m/s under its key; onCreate reads the same keys back.
     */
    private void saveSpeed(String key, float value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        PrefsHelper.applyEditor(editor);
    }

    /**
     * Handles the speed dialog result(s).
     */
    @Override
    public boolean onNameEntered(int tag, EditText editText, String result) {
        // A blank result sets a no-data error and returns false. Otherwise the number is parsed
        // from the field's current text rather than from result, and a value of zero or less, or
        // one that does not parse, sets an error on the field and returns false.
        boolean handled = false;

        if (result != null && result.trim().length() != 0){
            float speed = 0;
            try {
                speed = Float.parseFloat(editText.getText().toString());
                // Zero is rejected as well, because updateSpeedLabels divides by the speed.
                if (speed <= 0f){
                    editText.setError(getString(R.string.err_out_of_range));
                    return false;
                }
            } catch (NumberFormatException e){
                editText.setError(e.getLocalizedMessage());
                return false;
            }

            // the user's speed unit to m/s
            float ms = (float) (speed / UnitFormatter.toSpeedUnit(1));
            // The cases match the indexes onClick uses as the dialog's request code. Each case
            // updates, relabels and saves only when the value changed, and any tag still returns
            // true. For example, if UnitFormatter.toSpeedUnit(1) yields 3.6, an entry of 18 is
            // stored as 5 m/s.
            switch (tag) {
                case 0:
                    if (ms != speed0){
                        speed0 = ms;
                        updateSpeedLabels(et0LabelText, et0Text);
                        saveSpeed("speed0", ms);
                    }
                    break;

                case 1:
                    if (ms != speed1){
                        speed1 = ms;
                        updateSpeedLabels(et1LabelText, et1Text);
                        saveSpeed("speed1", ms);
                    }
                    break;

                case 2:
                    if (ms != speed2){
                        speed2 = ms;
                        updateSpeedLabels(et2LabelText, et2Text);
                        saveSpeed("speed2", ms);
                    }
                    break;
            }
            handled = true;
        } else {
            editText.setError(getString(R.string.no_data));
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        // Only the three rows from bindSpeedButton use this listener, so the lookup always finds
        // an index. The dialog is pre-filled with that speed's value in the display unit and
        // targets this fragment with the index as request code.
        int index = viewIndexMap.get(view);
        float speed = 1;
        switch (index){
            case 0:
                speed = speed0;
                break;

            case 1:
                speed = speed1;
                break;

            case 2:
                speed = speed2;
                break;
        }

        NameInputDialog dlg = new NameInputDialog();
        Bundle args = new Bundle();
        args.putString("name.hint", getString(R.string.label_speed));
        args.putString("name.sug", UnitFormatter.formatSpeed(speed, null).getValueText());
        dlg.setArguments(args);
        dlg.setTargetFragment(RouteDetailsFragment.this, index);
        FragmentDialogs.showDialog(RouteDetailsFragment.this, dlg);
    }

    /**
     * Fetches the altitudes of the route points, stores them and shows the elevation profile.
     */
    private void fetchElevationProfile() {
        // Works on the contour when there is one, else on all points. The same list goes to
        // fetchAltitudes, is written back with replacePoints and is profiled, so the stored points
        // and the shown profile come from one list.
        if (routeData != null){
            new AsyncTask<Void, Void, DistanceProfile>(){

                private Exception error;

                @Override
                protected void onPreExecute() {
                    // Child 0 is shown while the fetch runs. Success switches to child 1 through
                    // showRouteStats; a failure leaves child 0 and only shows a toast.
                    elevFlipper.setDisplayedChild(0);
                }

                @Override
                protected DistanceProfile doInBackground(Void... params) {
                    try {
                        // if we have a contour go with it, otherwise use the whole set of vertices
                        ArrayList<AGeoPoint> points = filteredPoints != null ? filteredPoints : RouteDetailsFragment.this.points;
                        JsonRequestHelper.fetchAltitudes(getContext(), points);

                        // persist altitudes
                        routeStore.replacePoints(routeData, points, 2);

                        return new DistanceProfile().withPoints(points);

                    } catch (Exception e) {
                        error = e;
                        AppLog.logException(e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(DistanceProfile result) {
                    // A null result without a recorded error shows nothing.
                    if (result != null){
                        showRouteStats(result);

                    } else if (error != null){
                        Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        } else {
            Toast.makeText(getContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        routeStore = RouteStore.getInstance(getContext());
        // getPreferences gives a file private to the hosting activity, so the speeds are stored
        // per activity.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // On the first run the three defaults are stored and the file is marked with inited. Later
        // runs read the speeds back, with the field defaults used when a key is missing.
        if (!prefs.getBoolean("inited", false)){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("speed0", speed0);
            editor.putFloat("speed1", speed1);
            editor.putFloat("speed2", speed2);
            editor.putBoolean("inited", true);
            PrefsHelper.applyEditor(editor);
        } else {
            speed0 = prefs.getFloat("speed0", speed0);
            speed1 = prefs.getFloat("speed1", speed1);
            speed2 = prefs.getFloat("speed2", speed2);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 1–3 are the cases handled in onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.start_route);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(Menu.NONE, 2, Menu.NONE, R.string.export);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(Menu.NONE, 3, Menu.NONE, R.string.share);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Until the loader has a route, every item goes to the superclass.
        if (routeData == null){
            return super.onOptionsItemSelected(item);
        }
        switch (itemId) {
            case 1:
                // routeData.key identifies the route for routing, export and share.
                openRouteView(routeData.key);
                return true;

            case 2:
                exporter.export(getActivity(), new long[]{routeData.key});
                return true;

            case 3:
                exporter.share(getActivity(), routeData.key);
                return true;

            case 4:
                double len = GeoUtils.trackLength(points);
                Context ctx = getContext();
                Toast.makeText(ctx, UnitFormatter.formatDistanceDefault(len, null).toDisplayString(ctx), Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.ns_route_details_fragment, container, false);

        scrollRoot = result.findViewById(R.id.root);

        nameText = (TextView) result.findViewById(R.id.tv_name);
        descText = (TextView) result.findViewById(R.id.tv_desc);
        distText = (TextView) result.findViewById(R.id.tv_dist);
        pointsText = (TextView) result.findViewById(R.id.tv_points);
        et0LabelText = (TextView) result.findViewById(R.id.tv_label_et0);
        // Each speed label registers its parent row right after it is found; the index given here
        // selects speed0–speed2 in onClick.
        bindSpeedButton(et0LabelText, 0);
        et0Text = (TextView) result.findViewById(R.id.tv_et0);
        et1LabelText = (TextView) result.findViewById(R.id.tv_label_et1);
        bindSpeedButton(et1LabelText, 1);
        et1Text = (TextView) result.findViewById(R.id.tv_et1);
        et2LabelText = (TextView) result.findViewById(R.id.tv_label_et2);
        bindSpeedButton(et2LabelText, 2);
        et2Text = (TextView) result.findViewById(R.id.tv_et2);

        elevGainLossText = (TextView) result.findViewById(R.id.tv_elev_gain_loss);
        altMinMaxText = (TextView) result.findViewById(R.id.tv_alt_min_max);
        elevFlipper = (ViewFlipper) result.findViewById(R.id.viewflipper_elev_profile);
        elevProfileView = (ElevationProfileView) result.findViewById(R.id.elev_profile);

        elevContainer = result.findViewById(R.id.elev_container);
        xyScaleText = (TextView) result.findViewById(R.id.tv_xy_scale);

        mapContainer = result.findViewById(R.id.map_container);
        // The map preview is a child fragment declared in the inflated layout, so it can only be
        // found after inflation.
        mapFragment = (TileMapPreviewFragment)getChildFragmentManager().findFragmentById(R.id.map);
        TileMapPreviewFragment.PreviewParams previewParams = mapFragment.createParams(getContext());
        mapFragment.applyParams(getContext(), previewParams);


        Button fetchElevProfile = (Button) result.findViewById(R.id.bt_fetch_elev_profile);
        fetchElevProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchElevationProfile();
            }
        });

        // walk section (distance/elevation along track)
        distanceText = (TextView) result.findViewById(R.id.tv_distance_walk);
        expandButton = (ImageButton) result.findViewById(R.id.bt_expand_collapse_walk);
        // Stays hidden until showRouteStats succeeds.
        expandButton.setVisibility(View.GONE);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpand();
            }
        });
        playButton = (ImageButton) result.findViewById(R.id.bt_play_walk);
        // Starts selected, the same state updatePlayButton gives while not playing.
        playButton.setSelected(true);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press sets playing and starts ticks from the seek bar's position. The
                // next press clears playing and, if no stop is pending, sets playStopped and drops
                // queued ticks. A later press resumes from wherever the seek bar is.
                playing = !playing;
                if (!playing && !playStopped){
                    playStopped = true;
                    playHandler.removeMessages(0);
                } else {
                    scrollRoot.setKeepScreenOn(true);
                    // Playback resumes from the seek bar's progress, which both the ticks and user
                    // drags keep current.
                    playPosition = seekBar.getProgress();
                    if (playHandler == null){
                        // The Handler holds no position of its own; each tick reads playPosition
                        // and playStopped from the fragment.
                        playHandler = new Handler(){
                            // Drops queued ticks, clears playing, resets the button and lets the
                            // screen sleep again.
                            private void stopPlayback() {
                                removeMessages(0);
                                playing = false;
                                updatePlayButton();
                                scrollRoot.setKeepScreenOn(false);
                            }

                            @Override
                            public void handleMessage(Message msg) {
                                // The step per tick is 0.24 times the multiply factor. With factor
                                // 4 that is 0.96 per 20 ms tick, so at most about 48 per second.
                                double incr = (6 * 4) / 100d;
                                incr = incr * speedMultiplyButton.getMultiplyFactor();

                                pathInterpolator.interpolateAt(playPosition, currentPoint);

                                String distStr = UnitFormatter.formatDistanceDefault(playPosition, null).toDisplayString(getContext());
                                distanceText.setText(distStr);
                                // move marker
                                pathInterpolator.interpolateAt(playPosition, currentPoint);
                                // The marker's position is overwritten in place from the
                                // interpolated center, and the map is then recentered on it every
                                // tick.
                                positionMarker.position.copyFrom(currentPoint.center);
                                showPointInfo(currentPoint, distStr);
                                seekToPosition(playPosition);

                                mapFragment.getMapView().setMapCenter(positionMarker.position);
                                mapFragment.getMapView().requestRedraw();

                                updateElevationMarker((float) playPosition, currentPoint);

                                // The position advances after drawing, so the tick that sees
                                // playStopped still draws the current point once before stopping.
                                playPosition+=incr;
                                if (playStopped){
                                    stopPlayback();
                                } else if (playPosition > pathInterpolator.getLength()){
                                    // stop on end
                                    playPosition = (long) pathInterpolator.getLength();
                                    // The position is clamped to the length truncated to a whole
                                    // number, which stays within the seek bar's max, e.g. 1234.7
                                    // becomes 1234.
                                    seekToPosition(playPosition);
                                    stopPlayback();
                                } else {
                                    // A next tick is queued 20 ms later only while playback is
                                    // neither stopped nor at the end.
                                    playHandler.sendEmptyMessageDelayed(0, 20);
                                }
                            }
                        };
                    }
                    // Clearing the flag before the first tick matters: a stop left over from an
                    // earlier pause or seek would otherwise end playback on that first tick.
                    playStopped = false;
                    playHandler.sendEmptyMessage(0);

                }
                updatePlayButton();
            }
        });
        speedMultiplyButton = (MultiplyButton) result.findViewById(R.id.bt_play_speed_multiply);
        speedMultiplyButton.setMultiplyFactor(4);
        expandContainer = result.findViewById(R.id.container_expand_collapse_walk);
        // Matches the container to expanded, which is false until the first toggle.
        expandContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
        seekBar = (SeekBar) result.findViewById(R.id.seekbar_walk);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here; progress set by seekToPosition during playback is
                // ignored. A drag sets playStopped, so a running playback stops on its next tick.
                if (fromUser){
                    playStopped = true;
                    updatePlayButton();

                    long dist = progress;
                    pathInterpolator.interpolateAt(dist, currentPoint);
                    String distStr = UnitFormatter.formatDistanceDefault(dist, null).toDisplayString(getContext());
                    distanceText.setText(distStr);
                    positionMarker.position.copyFrom(currentPoint.center);
                    showPointInfo(currentPoint, distStr);
                    // Unlike playback, a drag recenters the map only when the marker is off
                    // screen.
                    if (positionMarker.outside || !positionMarker.inView) {
                        mapFragment.getMapView().setMapCenter(positionMarker.position);
                    }
                    mapFragment.getMapView().requestRedraw();
                    updateElevationMarker(dist, currentPoint);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Bundle args = getArguments();
        // The route loads only when routeIds holds exactly one id; otherwise the view stays as
        // inflated.
        if (args.containsKey("routeIds")){

            long[] ids = args.getLongArray("routeIds");
            if (ids != null && ids.length == 1){
                this.routeId = ids[0];

                new RouteLoaderTask().execute(this.routeId);
            }
        }

        return result;
    }

    private void toggleExpand() {
        // Does nothing before the route is loaded. The first expansion builds the interpolator and
        // markers in the background and then flips the state; every later toggle only flips it.
        if (routeData != null){
            if (!profileLoaded && !expanded){
                new AsyncTask<Void, Void, Boolean>(){

                    @Override
                    protected Boolean doInBackground(Void... params) {

                        ArrayList<AGeoPoint> points = filteredPoints != null ? filteredPoints : RouteDetailsFragment.this.points;
                        pathInterpolator = new PathInterpolator(points);
                        pathInterpolator.interpolateAt(0, currentPoint);

                        // Only synced routes get the altitude interpolator and the marker on the
                        // elevation profile. For the others elevationMarker stays null and
                        // updateElevationMarker does nothing.
                        if (routeData.synced){
                            pathInterpolator.setInterpolator(new PathInterpolator.AltitudeInterpolator());
                            if (elevationMarker == null){
                                elevationMarker = elevProfileView.addMarker(getContext(), 0, (float)currentPoint.altitude);
                            } else {
                                elevationMarker.visible = true;
                            }
                        }

                        positionMarker = mapFragment.addMarker(getContext(), currentPoint.center);
                        positionMarker.setTextEnabled(true);
                        // The first marker text is the start point's time; the seek bar and
                        // playback later replace it with distances.
                        showPointInfo(currentPoint, DateTimes.formatTime(currentPoint.timestamp));

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        String distStr = UnitFormatter.formatDistanceDefault(0, null).toDisplayString(getContext());
                        distanceText.setText(distStr);

                        // seek bar needs to have max set, since it has the dist as value
                        seekBar.setMax((int) pathInterpolator.getLength());

                        // Set before updateExpandState runs, so the next toggle skips the loading
                        // work.
                        profileLoaded = true;

                        // Scrolls by the map's offset below the scroll view's top, e.g. scroll
                        // view at y 200 and map at y 650 gives 450. An offset of zero or less
                        // scrolls nothing.
                        int adjustY = 0;
                        if (scrollRoot instanceof ScrollView && mapContainer != null){
                            int tmp[] = new int[2];
                            scrollRoot.getLocationOnScreen(tmp);
                            int startY = tmp[1];
                            mapContainer.getLocationInWindow(tmp);
                            adjustY = tmp[1] - startY;

                            // if the map is out of view scroll
                            if (adjustY > 0){
                                ((ScrollView)scrollRoot).smoothScrollBy(0, adjustY);
                            }
                        }

                        // update slider/expansion to proper state
                        updateExpandState();
                    }
                }.execute();

            } else {
                updateExpandState();
            }

        }
    }

    private void updateExpandState(){

        // Collapsing sets playStopped, so running playback ends on its next tick, and fades the
        // container out. Expanding fades it in, zooms the map to the tile cache's highest level
        // and centers it on the marker.
        expanded = !expanded;

        updatePlayButton();

        expandButton.setSelected(expanded);
        if (!expanded){
            playStopped = true;

            ViewAnimations.fadeOut(getActivity(), expandContainer);
        } else {
            ViewAnimations.fadeIn(getActivity(), expandContainer);

            MapView mapView = mapFragment.getMapView();
            mapView.setZoomLevel(mapView.getTileCache().getMaxZoomLevel());
            if (positionMarker != null){
                mapView.setMapCenter(positionMarker.position);
            }
        }

        // Both markers are shown only while expanded.
        if (positionMarker != null){
            positionMarker.enabled = expanded;
        }
        mapFragment.getMapView().requestRedraw();
        if (elevationMarker != null){
            elevationMarker.visible = expanded;
        }
    }

    private void updateElevationMarker(float dist, MapViewState p) {

        // Does nothing unless the elevation marker exists, which happens only for synced routes;
        // dist places it along the profile and the altitude sets its height and label.
        if (elevationMarker != null){
            elevationMarker.update(dist,
                    (float)p.altitude,
                    UnitFormatter.formatAltitude(p.altitude, null).toDisplayString(getContext()));
            elevProfileView.invalidate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinds the connection but keeps the reference, so openRouteView still sees a non-null
        // tracker until onResume replaces it.
        if (locationTracker != null){
            locationTracker.unbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new connection is made on every resume, paired with the unbind in onPause.
        locationTracker = new TrackingServiceConnection(getActivity());
    }
}
