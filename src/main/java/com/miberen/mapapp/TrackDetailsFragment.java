/*
 * Shows one stored track: TrackLoadTask reads its record and points, fills the summary rows, plots
 * elevation, speed and accuracy against cumulative distance, and draws the route on an embedded
 * map preview. Expanding the walk section builds a TimedPathInterpolator over the first segment's
 * points and adds a marker to the map and to each chart. After that, a Handler loop or the seek
 * bar moves that marker through time. The load task writes trackInfo, track and trackPoints, and
 * expansion, playback and the menu read them. trackTimeline and mapOverlay exist only after the
 * first expansion, so playback and seeking depend on that order.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.model.DistanceProfile;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.ui.AxisView;
import com.miberen.mapapp.ui.MultiplyButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Each view field is bound once in onCreateView; the model fields are filled later by
 * TrackLoadTask and by the first expansion.
 */
public class TrackDetailsFragment extends Fragment {
    private TextView titleView, dateView, descView, activityView, durationView, distanceView, speedAvgView, altMinMaxView,
            altGainLossView, startTimeView, maxSpeedView, pointsView;
    private AxisView elevationAxis;
    private AxisView speedAxis, accuracyAxis;
    private TileMapPreviewFragment mapFragment;
    /**
     * Markers on the three charts, created lazily on first expansion and only for the charts the
     * track's flags select; null means that chart has no marker.
     */
    private com.miberen.mapapp.ui.MapLabel speedSeries, elevationSeries, accuracySeries;

    private View rootView;
    private View mapContainer;
    /**
     * Read from the "trackId" argument; stays 0 when the argument is absent, and that id is still
     * loaded.
     */
    private long trackId;
    /**
     * Held so onDestroyView can cancel a load that is still running.
     */
    private TrackLoadTask loadTask;

    private com.miberen.mapapp.model.Poi trackInfo;

    private com.miberen.mapapp.model.Route2 track;
    /**
     * Points of the first segment only; null until loading finishes or when the track has no
     * segments, which makes onExpandClick do nothing.
     */
    private ArrayList<GeoPoint> trackPoints;
    /**
     * Movable map marker created on first expansion; its position is overwritten on each playback
     * tick and seek.
     */
    private com.miberen.mapapp.overlay.MarkerOverlay.Marker mapOverlay;

    private View expandContainer;
    /**
     * expanded follows the expand button; dataLoaded becomes true once the interpolator has been
     * built, so later clicks only toggle.
     */
    private boolean expanded, dataLoaded;
    private ImageButton expandButton;
    private ImageButton playButton;
    private MultiplyButton playSpeedButton;
    private boolean playing;
    private SeekBar seekBar;
    private TextView distanceWalkView;
    /**
     * Current playback position in the track's own milliseconds, from trackTimeline start to end.
     */
    private long playbackTime;
    /**
     * Stop request read by the handler at the end of each tick; set by pause, collapse, user
     * seeking and the stop branch of togglePlayback.
     */
    private boolean playbackStopped;
    private com.miberen.mapapp.util.TimedPathInterpolator trackTimeline;
    /**
     * Reused output holder that interpolateAt fills, so each tick allocates no new state object.
     */
    private com.miberen.mapapp.util.MapViewState mapState = new com.miberen.mapapp.util.MapViewState();
    /**
     * Shared scratch formatter passed to UnitFormatter calls on the UI thread.
     */
    private com.miberen.mapapp.util.FormattedValue unitFormat = new com.miberen.mapapp.util.FormattedValue();
    /**
     * Created lazily by togglePlayback and dropped in onPause, so a resumed fragment builds a
     * fresh one.
     */
    private Handler playbackHandler;
    private View emptyView;
    private View activityParent, descParent;

    /**
     * Start or stop the playback.
     * On start will interpolate according to the walk.
     */
    private void togglePlayback() {
        // Flipping first means the stop branch runs only when playing turns false while no stop is
        // pending; any other case, including a stop already requested by the seek bar, starts
        // playback.
        playing = !playing;
        if (!playing && !playbackStopped) {
            playbackStopped = true;
            // Drops the queued tick so the loop ends at once rather than at its next check.
            playbackHandler.removeMessages(0);
        } else {
            rootView.setKeepScreenOn(true);
            // The seek bar counts whole seconds from the start, e.g. start 1,000,000 ms and
            // progress 30 give 1,030,000 ms.
            playbackTime = trackTimeline.getStartTime() + seekBar.getProgress() * 1000;
            // Within 2 s of the end, playback restarts from the beginning: with a 600 s track and
            // progress 599, the gap is 1,000 ms, so playbackTime resets to the start.
            if (Math.abs((trackTimeline.getEndTime() - playbackTime)) < 2000) {
                playbackTime = trackTimeline.getStartTime();
            }
            if (playbackHandler == null) {
                playbackHandler = new Handler() {

                    // Ends the loop from inside a tick: clears pending ticks, resets the play
                    // state and lets the screen turn off again.
                    private void stopPlayback() {
                        removeMessages(0);
                        playing = false;
                        updatePlayButton();
                        rootView.setKeepScreenOn(false);
                    }

                    @Override
                    public void handleMessage(Message msg) {
                        // Each 20 ms tick advances 50 ms times the speed factor; with the factor 4
                        // set in onCreateView that is 200 ms of track time per 20 ms delay, about
                        // ten times real time.
                        int increment = 50 * playSpeedButton.getMultiplyFactor();

                        trackTimeline.interpolateAt(playbackTime, mapState);
                        distanceWalkView.setText(com.miberen.mapapp.util.DateTimes.formatTime(mapState.timestamp).toString());

                        trackTimeline.interpolateAt(playbackTime, mapState);
                        // The marker copies the interpolated centre, and the map then recentres on
                        // it so it stays in view.
                        mapOverlay.position.copyFrom(mapState.center);
                        showDistanceInfo(mapState, com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(mapState.altitude, unitFormat).toDisplayString(getContext()));
                        updateSeekBar(playbackTime);
                        mapFragment.getMapView().setMapCenter(mapOverlay.position);
                        mapFragment.getMapView().requestRedraw();
                        // mapState.altitude is also the x value given to each chart marker.
                        updateAxes((float) mapState.altitude, mapState);
                        playbackTime += increment;
                        // The stop flag is checked only after the frame is drawn, so a stop
                        // request still shows one final position.
                        if (playbackStopped) {
                            stopPlayback();
                            return;
                        } else if (playbackTime > trackTimeline.getEndTime()) {
                            // Clamps to the end so the seek bar and marker finish exactly on the
                            // last point.
                            playbackTime = trackTimeline.getEndTime();
                            updateSeekBar(playbackTime);
                            stopPlayback();
                            return;
                        } else {
                            // Reschedules itself; the loop continues only through this message
                            // chain.
                            playbackHandler.sendEmptyMessageDelayed(0, 20);
                        }
                    }
                };
            }
            playbackStopped = false;
            playbackHandler.sendEmptyMessage(0);
        }
        updatePlayButton();
    }

    /**
     * Moves each existing chart marker to x and relabels it with the matching value; charts
     * without a marker are skipped.
     */
    private void updateAxes(float x, com.miberen.mapapp.util.MapViewState mapState) {
        Context ctx = getContext();
        if (speedSeries != null) {
            speedSeries.update(x, (float) mapState.speed, com.miberen.mapapp.util.UnitFormatter.formatSpeed((float) mapState.speed, unitFormat).toDisplayString(ctx));
            speedAxis.invalidate();
        }
        if (elevationSeries != null) {
            elevationSeries.update(x, (float) mapState.elevation, com.miberen.mapapp.util.UnitFormatter.formatAltitude(mapState.elevation, unitFormat).toDisplayString(ctx));
            elevationAxis.invalidate();
        }
        if (accuracySeries != null) {
            accuracySeries.update(x, mapState.accuracy, com.miberen.mapapp.util.UnitFormatter.formatPlusMinus(mapState.accuracy, unitFormat).toDisplayString(ctx));
            accuracyAxis.invalidate();
        }
    }

    private void updateSeekBar(long playbackTime) {
        // Converts milliseconds since start to whole seconds; integer truncation means 1,999 ms
        // shows as 1.
        seekBar.setProgress((int) ((playbackTime - trackTimeline.getStartTime()) / 1e3));
    }

    /**
     * Builds the marker caption: the given first line, the speed in brackets, and an altitude line
     * only when mapState reports elevation.
     */
    private void showDistanceInfo(com.miberen.mapapp.util.MapViewState mapState, String sDistance) {
        Context ctx = getContext();

        StringBuilder sb = new StringBuilder(sDistance);
        sb.append(" (").append(com.miberen.mapapp.util.UnitFormatter.formatSpeed(mapState.speed, unitFormat).toDisplayString(ctx)).append(")");
        if (mapState.hasElevation) {
            sb.append("\n").append(getString(R.string.altitude)).append(": ").append(com.miberen.mapapp.util.UnitFormatter.formatAltitude(mapState.elevation, unitFormat).toDisplayString(ctx));
        }
        mapOverlay.setText(sb.toString());
    }

    /**
     * Make the series visible or not.
     *
     * @param expanded whether the series are shown
     */
    private void setSeriesExpanded(boolean expanded) {
        // Each chart is redrawn after its marker's visibility changes, because setting the field
        // alone does not repaint.
        if (speedSeries != null) {
            speedSeries.visible = expanded;
            speedAxis.invalidate();
        }
        if (elevationSeries != null) {
            elevationSeries.visible = expanded;
            elevationAxis.invalidate();
        }
        if (accuracySeries != null) {
            accuracySeries.visible = expanded;
            accuracyAxis.invalidate();
        }
    }

    /**
     * Updates the play button with the right icon according to state.
     */
    private void updatePlayButton() {
        // Selected whenever playback is not actively running, including when a stop has been
        // requested but the loop has not yet exited.
        playButton.setSelected(!playing || playbackStopped);
    }

    /**
     * @param trackId ID of the track to load.
     */
    private void loadTrack(long trackId) {
        // Undoes the GONE set earlier in onCreateView before loading starts.
        rootView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        loadTask = new TrackLoadTask();
        loadTask.execute(trackId);
    }

    private void onExpandClick() {
        // Nothing to expand until the load task has produced points.
        if (trackPoints == null) {
            return;
        }
        // The interpolator and markers are built only on the first expansion; later clicks just
        // toggle.
        if (!dataLoaded && !expanded) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    trackTimeline = new com.miberen.mapapp.util.TimedPathInterpolator(trackPoints);
                    // Interpolating at time 0 seeds mapState so the markers below start with real
                    // values.
                    trackTimeline.interpolateAt(0, mapState);
                    // The chart markers added here follow the same flags that TrackLoadTask uses
                    // to choose which charts get data.
                    if (trackInfo.editable) {
                        if (trackInfo.deleted) {
                            trackTimeline.setInterpolator(new com.miberen.mapapp.util.PathInterpolator.AltitudeInterpolator());
                            if (elevationSeries == null) {
                                elevationSeries = elevationAxis.addMarker(getContext(), 0, (float) mapState.elevation);
                            } else {
                                elevationSeries.visible = true;
                            }
                        }
                        if (!trackInfo.visible || trackInfo.dirty || trackInfo.shared) {
                            trackTimeline.setWithSpeed(true);
                            if (speedSeries == null) {
                                speedSeries = speedAxis.addMarker(getContext(), 0, (float) mapState.speed);
                            } else {
                                speedSeries.visible = true;
                            }
                        }
                        if (!trackInfo.visible) {
                            trackTimeline.setWithAccuracy(true);
                            if (accuracySeries == null) {
                                accuracySeries = accuracyAxis.addMarker(getContext(), 0, mapState.accuracy);
                            } else {
                                accuracySeries.visible = true;
                            }
                        }
                    }
                    // The marker starts at the seeded centre and is enabled only while expanded
                    // (see toggleExpansion).
                    mapOverlay = mapFragment.addMarker(getContext(), mapState.center);
                    mapOverlay.setTextEnabled(true);
                    showDistanceInfo(mapState, com.miberen.mapapp.util.DateTimes.formatTime(mapState.timestamp));
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    distanceWalkView.setText(com.miberen.mapapp.util.DateTimes.formatTime(trackTimeline.getStartTime()));
                    // Rounds up so the last partial second can be reached, e.g. a duration of
                    // 125,400 ms gives a maximum of 126.
                    seekBar.setMax((int) Math.ceil(trackTimeline.getDuration() / 1000.0));
                    dataLoaded = true;
                    // scroll the map container into view
                    if (rootView instanceof ScrollView && mapContainer != null) {
                        // Scrolls by the vertical gap between the root and the map container so
                        // the map moves to the top; no scroll happens when the map is already at
                        // or above it.
                        int[] rootLoc = new int[2];
                        rootView.getLocationOnScreen(rootLoc);
                        int y = rootLoc[1];
                        mapContainer.getLocationInWindow(rootLoc);
                        int dy = rootLoc[1] - y;
                        if (dy > 0) {
                            ((ScrollView) rootView).smoothScrollBy(0, dy);
                        }
                    }
                    // Expansion runs only after the interpolator exists, so the zoom and centring
                    // use the new marker.
                    toggleExpansion();
                }
            }.execute();
        } else {
            toggleExpansion();
        }
    }

    private void toggleExpansion() {
        // Flipping here also changes the play button, because updatePlayButton runs right after.
        expanded = !expanded;
        updatePlayButton();
        expandButton.setSelected(expanded);
        if (!expanded) {
            // Collapsing asks a running playback to stop at its next tick, then redraws the whole
            // route.
            playbackStopped = true;
            com.miberen.mapapp.ViewAnimations.fadeOut(getActivity(), expandContainer);
            mapFragment.showRouteObject(track, true);
        } else {
            com.miberen.mapapp.ViewAnimations.fadeIn(getActivity(), expandContainer);
            com.miberen.mapapp.MapView mapView = mapFragment.getMapView();
            // Expanding zooms to the tile cache's deepest level and centres on the marker, so the
            // walk is followed up close.
            int maxZoom = mapView.getTileCache().getMaxZoomLevel();
            mapView.setZoomLevel(maxZoom);
            if (mapOverlay != null) {
                mapView.setMapCenter(mapOverlay.position);
            }
        }
        if (mapOverlay != null) {
            // The marker is drawn only while expanded.
            mapOverlay.enabled = expanded;
        }
        mapFragment.getMapView().requestRedraw();
        setSeriesExpanded(expanded);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's items would not join the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items in group 123 are hidden until trackInfo is loaded; see onPrepareOptionsMenu.
        final int groupId = 123;
        super.onCreateOptionsMenu(menu, inflater);
        // Ids 6 and 7 select the export and share branches of onOptionsItemSelected.
        menu.add(groupId, 6, 0, R.string.export);
        menu.add(groupId, 7, 0, R.string.share);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ns_track_details_fragment, container, false);

        Bundle args = getArguments();
        // A missing key leaves trackId at 0.
        if (args.containsKey("trackId")) {
            trackId = args.getLong("trackId");
        }
        rootView = v.findViewById(R.id.root);
        mapContainer = v.findViewById(R.id.map_container);
        dateView = (TextView) v.findViewById(R.id.date);
        titleView = (TextView) v.findViewById(R.id.title);
        activityView = (TextView) v.findViewById(R.id.activity);
        activityParent = v.findViewById(R.id.activity_parent);
        descView = (TextView) v.findViewById(R.id.desc);
        descParent = v.findViewById(R.id.desc_parent);
        durationView = (TextView) v.findViewById(R.id.track_duration);
        distanceView = (TextView) v.findViewById(R.id.track_distance);
        startTimeView = (TextView) v.findViewById(R.id.track_start_time);
        maxSpeedView = (TextView) v.findViewById(R.id.track_max_speed);
        speedAvgView = (TextView) v.findViewById(R.id.track_speed_avg);
        altMinMaxView = (TextView) v.findViewById(R.id.track_alt_min_max);
        altGainLossView = (TextView) v.findViewById(R.id.track_alt_gain_loss);
        pointsView = (TextView) v.findViewById(R.id.track_points);
        ((TextView) v.findViewById(R.id.track_points_label)).setText(
                getString(R.string.points) + "/" + getString(R.string.segments));
        elevationAxis = (AxisView) v.findViewById(R.id.axisview);
        speedAxis = (AxisView) v.findViewById(R.id.axisview_speed);
        accuracyAxis = (AxisView) v.findViewById(R.id.axisview_acc);

        mapFragment = (TileMapPreviewFragment) getChildFragmentManager().findFragmentById(R.id.map);
        com.miberen.mapapp.TileMapPreviewFragment.PreviewParams options = mapFragment.createParams(getActivity());
        // The preview ignores touches, so the map moves only through code such as playback and
        // seeking.
        options.blockTouch = true;
        mapFragment.applyParams(getActivity(), options);

        // Hidden while views are wired; loadTrack at the end shows it again.
        rootView.setVisibility(View.GONE);
        emptyView = v.findViewById(R.id.empty);

        distanceWalkView = (TextView) v.findViewById(R.id.tv_distance_walk);
        expandButton = (ImageButton) v.findViewById(R.id.bt_expand_collapse_walk);
        expandButton.setVisibility(View.GONE);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpandClick();
            }
        });
        playButton = (ImageButton) v.findViewById(R.id.bt_play_walk);
        // Starts in the not-playing state, matching updatePlayButton with playing false.
        playButton.setSelected(true);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        playSpeedButton = (MultiplyButton) v.findViewById(R.id.bt_play_speed_multiply);
        // Default speed factor, multiplying the 50 ms step per tick.
        playSpeedButton.setMultiplyFactor(4);
        expandContainer = v.findViewById(R.id.container_expand_collapse_walk);
        // A new fragment starts collapsed because expanded defaults to false.
        expandContainer.setVisibility(expanded ? View.VISIBLE : View.GONE);
        seekBar = (SeekBar) v.findViewById(R.id.seekbar_walk);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress from updateSeekBar is ignored; only user drags seek.
                if (fromUser) {
                    // A user seek stops running playback at its next tick, so the two cannot fight
                    // over the marker.
                    playbackStopped = true;
                    updatePlayButton();
                    // Same seconds-to-milliseconds mapping as togglePlayback and updateSeekBar.
                    long time = trackTimeline.getStartTime() + progress * 1000;
                    trackTimeline.interpolateAt(time, mapState);
                    distanceWalkView.setText(com.miberen.mapapp.util.DateTimes.formatTime(time));
                    mapOverlay.position.copyFrom(mapState.center);
                    showDistanceInfo(mapState, com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(mapState.altitude, unitFormat).toDisplayString(getContext()));
                    // The map follows the marker only under these marker flags; otherwise only the
                    // marker moves.
                    if (mapOverlay.inView || !mapOverlay.outside) {
                        mapFragment.getMapView().setMapCenter(mapOverlay.position);
                    }
                    mapFragment.getMapView().requestRedraw();
                    updateAxes((float) mapState.altitude, mapState);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Loading starts right away, so every view field above must be bound first.
        loadTrack(trackId);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Opens the editor for this track.
            case 4:
                Intent i = new Intent(getActivity(), NSEditTrackActivity.class);
                i.putExtra("trackId", trackId);
                startActivity(i);
                break;
            case 2: {
                // The activity reference is kept so it can still serve as context after finish().
                FragmentActivity hostingActivity = getActivity();
                hostingActivity.finish();
                TrackDatabase.showTracksOnMap(hostingActivity, new long[]{trackId}, true);
                break;
            }
            case 5:
                break;
            case 6:
                // Export and share take the current trackId directly; they need no loaded data.
                TrackDatabase.showExportDialog(getActivity(), new long[]{trackId});
                break;
            case 7:
                TrackDatabase.showShareDialog(getActivity(), trackId);
                break;
            case 10:
                try {
                    // Opens an exported track in the checked external app when it is installed;
                    // otherwise a dialog says it is missing. Any failure is only logged.
                    if (AppHelper.isPackageInstalled(getActivity(), "com.google.earth")) {
                        TrackDatabase.exportAndOpenInEarth(getActivity(), trackId);
                    } else {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        com.miberen.mapapp.dlg.EarthNotInstalledDialog d = new com.miberen.mapapp.dlg.EarthNotInstalledDialog();
                        d.show(fm, d.getClass().getName());
                    }
                } catch (Exception e) {
                    com.miberen.mapapp.util.AppLog.logException(e);
                }
                break;
            case 11: {
                new ProgressTask<Void, Void, File>(getActivity()) {
                    @Override
                    protected File doInBackground(Void... params) {
                        FileOutputStream fos = null;
                        Bitmap b = null;
                        try {
                            // Captures the whole details view into a bitmap and writes it as PNG
                            // to the temp directory, named by the current time in milliseconds.
                            b = com.miberen.mapapp.util.ViewBitmaps.captureView(rootView, true, -1118482);
                            File outF = new File(AppHelper.getTmpDir(TrackDetailsFragment.this.getActivity()), Long.toString(System.currentTimeMillis()) + ".png");
                            fos = new FileOutputStream(outF);
                            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            // The finally block still runs before this return, closing the stream
                            // and recycling the bitmap.
                            return outF;
                        } catch (Exception e) {
                            com.miberen.mapapp.util.AppLog.logException(e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    com.miberen.mapapp.util.AppLog.logException(e);
                                }
                            }
                            if (b != null) {
                                b.recycle();
                            }
                        }
                        // Reached only after an exception, so onPostExecute skips sharing.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(File outF) {
                        super.onPostExecute(outF);
                        if (outF != null) {
                            com.miberen.mapapp.FileShareHelper.shareFileWithExtras(activity, outF, "", StringFormatter.getAppString(activity, R.string.image),
                                    "", "image/png");
                        }
                    }
                }.execute();
            }
            break;
            case 12: {
                new ProgressTask<Void, Void, float[]>(getActivity()) {
                    @Override
                    protected float[] doInBackground(Void... params) {
                        // Reads the points again from the database instead of using trackPoints,
                        // so it works before the load task has finished.
                        TrackDatabase tdb = TrackDatabase.getInstance(TrackDetailsFragment.this.getActivity());
                        ArrayList<GeoPoint> trackPoints = tdb.getTrackPoints(trackId);
                        return com.miberen.mapapp.util.GeoUtils.elevationGainLoss(trackPoints);
                    }

                    @Override
                    protected void onPostExecute(float[] result) {
                        super.onPostExecute(result);
                        Context ctx = TrackDetailsFragment.this.getContext();
                        // Only the first value of the gain/loss pair is shown.
                        Toast.makeText(ctx, com.miberen.mapapp.util.UnitFormatter.formatAltitude(result[0], null).toDisplayString(ctx), Toast.LENGTH_LONG).show();
                    }
                }.execute();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        // Stops playback when leaving the screen; dropping the handler makes togglePlayback create
        // a new one later.
        if (playbackHandler != null) {
            playbackHandler.removeMessages(0);
            playbackStopped = true;
            playbackHandler = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(false) does not interrupt the thread; doInBackground checks isCancelled
            // between its stages.
            loadTask.cancel(false);
            // A cancelled task skips onPostExecute, so the progress shown in onPreExecute is
            // dismissed here.
            com.miberen.mapapp.ui.ProgressFragment.dismiss(getActivity());
        }
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Shows export and share only once the track record has loaded; onPostExecute of the load
        // task triggers this pass.
        menu.setGroupVisible(123, trackInfo != null);
        MenuItem openInEarthMI = menu.findItem(10);
        if (openInEarthMI != null) {
            // Item 10 is enabled only for a loaded track whose visible flag is false.
            openInEarthMI.setEnabled(trackInfo != null && !trackInfo.visible);
        }
    }

    /**
     * Loads the record and points off the UI thread, reports stages 1 to 7 through
     * publishProgress, and shows and dismisses a progress overlay around the run.
     */
    private class TrackLoadTask extends AsyncTask<Long, Integer, Void> {

        /**
         * Results computed in doInBackground and displayed later by onProgressUpdate, for steps 2
         * and 7.
         */
        private float maxSpeed, avgSpeed;
        private float[] altMinMax = new float[2];
        private DistanceProfile summary;

        /**
         * Outline-only anti-aliased stroke with round joins, used for the min, max and average
         * lines of every chart.
         */
        private Paint createPaint(int color, float strokeWidth) {
            Paint p = new Paint();
            p.setColor(color);
            p.setStrokeWidth(strokeWidth);
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeMiter(2);
            return p;
        }

        /**
         * Hides the row containing the view, so its label and value disappear together.
         */
        private void hideViewParent(TextView textView) {
            if (textView != null) {
                ViewParent parent = textView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Void doInBackground(Long... params) {
            long trackId = params[0];
            TrackDatabase tdb = TrackDatabase.getInstance(getActivity());
            // The record is published as step 1 before any points load, so the header fills in
            // early.
            trackInfo = tdb.getTrack(trackId);
            publishProgress(1);

            track = tdb.loadTrack(trackId);
            // Only the first segment feeds the charts, statistics and playback.
            if (track.hasSegments() && track.getSegments().size() >= 1) {
                trackPoints = track.getSegments().get(0).getPoints();
            }

            // Max speed is computed only under the same flags that select the speed chart.
            if ((!trackInfo.visible || trackInfo.dirty || trackInfo.shared) && trackPoints != null) {
                maxSpeed = com.miberen.mapapp.util.TrackUtils.maxSpeed(trackPoints);
            }
            if (trackInfo.editable) {
                // Average speed is radius divided by updatedAt in seconds, e.g. radius 5,000 and
                // updatedAt 1,000,000 give 5. Both fields are displayed elsewhere as distance and
                // duration.
                avgSpeed = (float) trackInfo.radius / (trackInfo.updatedAt / 1000f);
            }
            if (trackInfo.deleted) {
                altMinMax = com.miberen.mapapp.util.TrackUtils.valueRange(trackPoints);
            }

            // Cancellation is checked between stages; a cancelled task skips the rest.
            if (isCancelled()) {
                return null;
            }

            publishProgress(2);
            int size = trackPoints != null ? trackPoints.size() : 0;
            // With two points or fewer, no chart, route or summary is built, and steps 3 to 7 are
            // never published.
            if (size > 2) {
                // Charts that will get no data are labelled with the bracketed no-data text under
                // these flags.
                if (trackInfo.visible) {
                    String sNoData = "[" + getString(R.string.no_data) + "]";
                    float labelTextSize = getResources().getDimension(R.dimen.sp16);
                    if (!trackInfo.deleted) {
                        elevationAxis.setViewLabel(sNoData);
                        elevationAxis.setViewLabelTextSize(labelTextSize);
                    }
                    if (!trackInfo.dirty && !trackInfo.shared) {
                        speedAxis.setViewLabel(sNoData);
                        speedAxis.setViewLabelTextSize(labelTextSize);
                    }
                    if (!trackInfo.starred) {
                        accuracyAxis.setViewLabel(sNoData);
                        accuracyAxis.setViewLabelTextSize(labelTextSize);
                    }
                }
                Resources res = getResources();
                float thinStrokeWidth = res.getDimension(R.dimen.dp1) / 2;
                float strokeWidth = res.getDimension(R.dimen.dp2);
                // The application context stays valid for the label formatters, which outlive this
                // task.
                final Context appCtx = getContext().getApplicationContext();

                elevationAxis.setXLabelProvider(new AxisView.DefaultLabelFormatter() {
                    @Override
                    public String format(float fValue) {
                        // Zero is shown as a plain "0"; other x values are cumulative distances.
                        return fValue == 0 ? "0" : com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(fValue, null).toDisplayString(appCtx);
                    }
                });
                elevationAxis.setYLabelProvider(new AxisView.DefaultLabelFormatter() {
                    @Override
                    public String format(float fValue) {
                        return com.miberen.mapapp.util.UnitFormatter.formatAltitude(fValue, null).toDisplayString(appCtx);
                    }
                });

                if (trackInfo.deleted) {
                    // x is cumulative distance and starts at the second point: with gaps of 100
                    // and 50 the points are (100, alt1) and (150, alt2), and the first point adds
                    // no entry.
                    ArrayList<PointF> points = new ArrayList<>();
                    GeoPoint lastPoint, gp;
                    lastPoint = trackPoints.get(0);
                    float elevationMin = Float.MAX_VALUE, elevationMax = -Float.MAX_VALUE, x = 0;
                    for (int i = 1; i < size; i++) {
                        gp = trackPoints.get(i);
                        x += com.miberen.mapapp.util.TrackUtils.distanceBetween(lastPoint, gp);
                        points.add(new PointF(x, gp.altitude));
                        elevationMin = Math.min(elevationMin, gp.altitude);
                        elevationMax = Math.max(elevationMax, gp.altitude);
                        lastPoint = gp;
                    }
                    elevationAxis.setData(points,
                            new AxisView.Series(AxisView.Series.AggregateMode.MIN, createPaint(res.getColor(R.color.axisview_elevation_min), thinStrokeWidth)),
                            new AxisView.Series(AxisView.Series.AggregateMode.MAX, createPaint(res.getColor(R.color.axisview_elevation_max), thinStrokeWidth)),
                            new AxisView.Series(AxisView.Series.AggregateMode.AVG, createPaint(res.getColor(R.color.axisview_elevation), strokeWidth)));
                    // A grid line marks the highest elevation, and the lowest too when it is above
                    // zero.
                    elevationAxis.addGridLine(elevationMax);
                    if (elevationMin > 0) {
                        elevationAxis.addGridLine(elevationMin);
                    }
                    elevationAxis.setLabelsVisible(true, false);
                    // Includes zero on the y axis: a minimum of -12 gives -12, while 240 gives 0.
                    elevationAxis.setYMin(Math.min(0, elevationMin));
                } else {
                    // An empty chart still spans the track's full distance.
                    elevationAxis.setXMax((float) trackInfo.radius);
                }

                if (isCancelled()) {
                    return null;
                }

                publishProgress(3);
                speedAxis.setXLabelProvider(new AxisView.DefaultLabelFormatter() {
                    @Override
                    public String format(float fValue) {
                        return fValue == 0 ? "0" : com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(fValue, null).toDisplayString(appCtx);
                    }
                });
                speedAxis.setYLabelProvider(new AxisView.DefaultLabelFormatter() {
                    @Override
                    public String format(float fValue) {
                        // The zero speed label is left blank.
                        return fValue == 0 ? "" : com.miberen.mapapp.util.UnitFormatter.formatSpeed(fValue, true, null).toDisplayString(appCtx);
                    }
                });
                // The speed chart gets data under the same flags as maxSpeed above.
                if (!trackInfo.visible || trackInfo.shared || trackInfo.dirty) {
                    ArrayList<PointF> points = new ArrayList<>();
                    GeoPoint lastPoint, gp;
                    lastPoint = trackPoints.get(0);
                    double x = 0;
                    for (int i = 1; i < size; i++) {
                        gp = trackPoints.get(i);
                        x += com.miberen.mapapp.util.TrackUtils.distanceBetween(lastPoint, gp);
                        points.add(new PointF((float) x, gp.speed));
                        lastPoint = gp;
                    }

                    speedAxis.setData(points,
                            new AxisView.Series(AxisView.Series.AggregateMode.MIN, createPaint(res.getColor(R.color.axisview_speed_min), thinStrokeWidth)),
                            new AxisView.Series(AxisView.Series.AggregateMode.MAX, createPaint(res.getColor(R.color.axisview_speed_max), thinStrokeWidth)),
                            new AxisView.Series(AxisView.Series.AggregateMode.AVG, createPaint(res.getColor(R.color.axisview_speed), strokeWidth)));
                } else {
                    speedAxis.setXMax((float) trackInfo.radius);
                }

                if (isCancelled()) {
                    return null;
                }

                publishProgress(4);
                accuracyAxis.setXLabelProvider(new AxisView.DefaultLabelFormatter() {
                    @Override
                    public String format(float fValue) {
                        return fValue == 0 ? "0" : com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(fValue, null).toDisplayString(appCtx);
                    }
                });
                accuracyAxis.setYLabelProvider(new AxisView.DefaultLabelFormatter() {
                    @Override
                    public String format(float fValue) {
                        return com.miberen.mapapp.util.UnitFormatter.formatPlusMinus(fValue, null).toDisplayString(appCtx);
                    }
                });
                // The accuracy chart gets data unless visible is set and starred is not; in that
                // case it only gets its x range.
                if (trackInfo.visible && !trackInfo.starred) {
                    accuracyAxis.setXMax((float) trackInfo.radius);
                } else {
                    ArrayList<PointF> points = new ArrayList<>();
                    GeoPoint lastPoint, gp;
                    lastPoint = trackPoints.get(0);
                    double x = 0;
                    for (int i = 1; i < size; i++) {
                        gp = trackPoints.get(i);
                        x += com.miberen.mapapp.util.TrackUtils.distanceBetween(lastPoint, gp);
                        points.add(new PointF((float) x, gp.accuracy));
                        lastPoint = gp;
                    }

                    accuracyAxis.setData(points,
                            new AxisView.Series(AxisView.Series.AggregateMode.MIN, createPaint(res.getColor(R.color.axisview_accuracy_min), thinStrokeWidth)),
                            new AxisView.Series(AxisView.Series.AggregateMode.MAX, createPaint(res.getColor(R.color.axisview_accuracy_max), thinStrokeWidth)),
                            new AxisView.Series(AxisView.Series.AggregateMode.AVG, createPaint(res.getColor(R.color.axisview_accuracy), strokeWidth)));
                }

                if (isCancelled()) {
                    return null;
                }

                publishProgress(5);
                if (track != null && track.hasSegments()) {
                    mapFragment.showRouteObject(track, true);
                }

                if (!isCancelled()) {
                    publishProgress(6);
                }

                // The record's segment count is at least 1; a distance profile is built only for
                // single-segment tracks, and step 7 hides the gain/loss row otherwise.
                int noOfSegments = Math.max(1, trackInfo.iconId);
                if (noOfSegments == 1) {
                    com.miberen.mapapp.model.Route2.RouteSegment seg = track.getSegments().get(0);
                    summary = new DistanceProfile().withPoints(seg.getPoints());
                }

                if (!isCancelled()) {
                    publishProgress(7);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before work starts; onPostExecute dismisses it, and onDestroyView dismisses it
            // when the task is cancelled.
            com.miberen.mapapp.ui.ProgressFragment.show(getActivity(), R.id.super_root);
        }

        @Override
        protected void onProgressUpdate(Integer... step) {
            // Updates queued before cancellation are ignored, so views torn down in onDestroyView
            // are not touched.
            if (isCancelled()) {
                return;
            }
            Context appCtx = getContext().getApplicationContext();

            switch (step[0]) {
                case 1:
                    // The activity title becomes the "track" word followed by the quoted track
                    // name.
                    getActivity().setTitle(StringFormatter.joinObjects(getString(R.string.track), " \"", trackInfo.name, "\""));
                    titleView.setText(trackInfo.name);
                    // Blank or whitespace-only category and address hide their rows rather than
                    // showing empty text.
                    if (trackInfo.category != null && trackInfo.category.trim().length() > 0) {
                        activityView.setText(trackInfo.category);
                    } else {
                        activityParent.setVisibility(View.GONE);
                    }
                    if (trackInfo.address != null && trackInfo.address.trim().length() > 0) {
                        descView.setText(trackInfo.address);
                    } else {
                        descParent.setVisibility(View.GONE);
                    }
                    dateView.setText(com.miberen.mapapp.util.DateTimes.formatDate(trackInfo.timestamp));

                    // A zero or negative duration hides the duration row.
                    if (trackInfo.updatedAt > 0) {
                        durationView.setText(com.miberen.mapapp.util.UnitFormatter.formatDuration(trackInfo.updatedAt));
                    } else {
                        ((ViewGroup) durationView.getParent()).setVisibility(View.GONE);
                        hideViewParent(durationView);
                    }

                    distanceView.setText(com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(trackInfo.radius, unitFormat).toDisplayString(appCtx));
                    // Shows the point count and the segment count, the segment count being at
                    // least 1, matching the label set in onCreateView.
                    pointsView.setText(Integer.toString(trackInfo.typeId) + " / " + Integer.toString(Math.max(1, trackInfo.iconId)));
                    break;
                case 2: {
                    // Start time comes from the first point and is shown only for editable tracks
                    // that have points.
                    if (trackInfo.editable && trackPoints != null && trackPoints.size() > 0) {
                        GeoPoint gp = trackPoints.get(0);
                        startTimeView.setText(com.miberen.mapapp.util.DateTimes.formatTime(gp.time));
                    } else {
                        startTimeView.setText("-");
                        hideViewParent(startTimeView);
                    }

                    // These flags are the negation of the ones that computed maxSpeed, so the row
                    // is hidden exactly when no max speed was computed.
                    if (trackInfo.visible && !trackInfo.dirty && !trackInfo.shared) {
                        maxSpeedView.setText("-");
                        hideViewParent(maxSpeedView);
                    } else {
                        maxSpeedView.setText(com.miberen.mapapp.util.UnitFormatter.formatSpeed(maxSpeed, unitFormat).
                                toDisplayString(appCtx));
                    }

                    if (trackInfo.editable) {
                        speedAvgView.setText(com.miberen.mapapp.util.UnitFormatter.formatSpeed(avgSpeed, unitFormat).
                                toDisplayString(appCtx));
                    } else {
                        speedAvgView.setText("-");
                        hideViewParent(speedAvgView);
                    }

                    if (trackInfo.deleted) {
                        altMinMaxView.setText(StringFormatter.joinObjects(
                                com.miberen.mapapp.util.UnitFormatter.formatAltitude(altMinMax[0], unitFormat).toDisplayString(appCtx),
                                " / ",
                                com.miberen.mapapp.util.UnitFormatter.formatAltitude(altMinMax[1], unitFormat).toDisplayString(appCtx)
                        ));
                    } else {
                        altMinMaxView.setText("-");
                        hideViewParent(altMinMaxView);
                    }
                    break;
                }
                case 7: {
                    if (summary != null) {
                        // Ascent and descent are each shown after an arrow character.
                        altGainLossView.setText(StringFormatter.joinObjects("\u2197",
                                com.miberen.mapapp.util.UnitFormatter.formatAltitude(summary.getAscent(), unitFormat).toDisplayString(appCtx),
                                " ", "\u2198",
                                com.miberen.mapapp.util.UnitFormatter.formatAltitude(summary.getDescent(), unitFormat).toDisplayString(appCtx)
                        ));
                    } else {
                        altGainLossView.setText("-");
                        hideViewParent(altGainLossView);
                    }
                    break;
                }
                case 3:
                    // Steps 3 to 5 repaint each chart after doInBackground has given it data.
                    elevationAxis.invalidate();
                    rootView.invalidate();
                    break;
                case 4:
                    speedAxis.invalidate();
                    rootView.invalidate();
                    break;
                case 5:
                    accuracyAxis.invalidate();
                    rootView.invalidate();
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (trackInfo != null && trackInfo.editable) {
                // Expansion and playback are offered only for editable tracks.
                expandButton.setVisibility(View.VISIBLE);
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show the export and share group now
            // that trackInfo is set.
            getActivity().supportInvalidateOptionsMenu();
            com.miberen.mapapp.ui.ProgressFragment.dismiss(getActivity());
        }
    }
}
