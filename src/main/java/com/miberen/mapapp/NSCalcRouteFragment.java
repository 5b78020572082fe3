/*
 * Picks a start and an end point and asks GraphHopperRouter for a route in the background whenever
 * both are set, the vehicle changes or the points are swapped. The start defaults to the last
 * known location, and points can also come from the activity's intent extras through restoreState.
 * Each answer is kept in routeResult and shown as distance and time in the info line.
 * saveCalculatedRoute stores the last successful result and then opens the route list.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.cardview.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.task.ProgressTask;
import com.miberen.mapapp.util.LocationUtil;

/**
 * Fragment to calculate a route.
 */
public class NSCalcRouteFragment extends Fragment {

    private TextView startView, endView;
    private ImageButton inverseButton;
    private TileMapPreviewFragment previewFragment;
    private Spinner routeTypeSpinner;
    /**
     * Null until set from the current location, from restoreState or by a swap.
     */
    private AGeoPoint startPoint, endPoint;
    private CardView mapCard;
    private TextView infoView;
    private CoordFormatter coordFormatter;
    /**
     * Replaced by every finished request, even one that finishes after the fragment is detached.
     */
    private GraphHopperRouter.RouteResult routeResult;

    /**
     * A null point leaves the text view unchanged. A non-blank "name" extra is shown as it is;
     * otherwise the coordinates are formatted, with the formatter created once on first use.
     */
    private void showPoint(TextView tv, AGeoPoint p) {
        if (p == null) {
            return;
        }

        String name = p.getExtra("name");
        if (name == null || name.trim().length() == 0) {
            if (coordFormatter == null) {
                this.coordFormatter = CoordFormatterFactory.createFormatter(getActivity());
            }
            name = coordFormatter.formatLatLon(p.getLatitude(), p.getLongitude());
        }
        tv.setText(name);
    }

    /**
     * Only fills an empty start; with no known location the start stays null.
     */
    private void useCurrentLocation() {
        if (startPoint != null) {
            return;
        }

        Location currentLoc = LocationUtil.getLastKnownLocation(getActivity());
        if (currentLoc != null) {
            startPoint = new AGeoPoint(currentLoc.getLatitude(), currentLoc.getLongitude());
            startPoint.putExtra("name", getString(R.string.my_location));
            showPoint(startView, startPoint);
        }
    }

    /**
     * Needs both points. The button turns 180° around its centre for 300 ms, then start and end
     * trade places and the route is asked for again.
     */
    private void swapPoints() {
        if (startPoint == null || endPoint == null) {
            return;
        }

        Animation anim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);
        inverseButton.startAnimation(anim);

        // The start becomes the old end object, and the end becomes a copy of the old start.
        AGeoPoint tmp = new AGeoPoint(startPoint);
        startPoint = endPoint;
        endPoint = tmp;
        showPoint(startView, startPoint);
        showPoint(endView, endPoint);
        requestRouteIfReady();
    }

    /**
     * A missing start shows an error on the start view; a missing end does nothing.
     */
    private void requestRouteIfReady() {
        if (startPoint == null) {
            startView.setError("Choose start!");
        } else if (endPoint != null) {
            requestRoute();
        }
    }

    /**
     * Asks the router for a route between the two points with the chosen vehicle (the first one
     * when none is chosen); a result is shown in the info line and can then be saved.
     */
    private void requestRoute() {
        // getSelectedItemPosition gives -1 when nothing is selected, which max turns into the
        // first vehicle.
        final String vehicle = GraphHopperRouter.vehicleAt(Math.max(0, routeTypeSpinner.getSelectedItemPosition()));
        // Copies the current points, so a swap during the request does not change the points it
        // routes between.
        final AGeoPoint start = startPoint, end = endPoint;
        new android.os.AsyncTask<Void, Void, GraphHopperRouter.RouteResult>() {
            @Override
            protected GraphHopperRouter.RouteResult doInBackground(Void... params) {
                return new GraphHopperRouter().route(vehicle, start, end);
            }

            @Override
            protected void onPostExecute(GraphHopperRouter.RouteResult result) {
                routeResult = result;
                // A screen left while the route was calculated has no activity to show it in.
                if (!isAdded()) {
                    return;
                }
                if (result.success) {
                    // The distance is formatted from the provider's rating and the time from
                    // createdAt divided by 1000, e.g. 90000 becomes 90.0.
                    infoView.setText(com.miberen.mapapp.util.UnitFormatter.formatDistanceDefault(result.route.provider.rating, null).toDisplayString(getContext())
                            + ", " + com.miberen.mapapp.util.UnitFormatter.formatHms(result.route.provider.createdAt / 1000.0));
                    ((BaseSaveActivity) getActivity()).markDirty();
                } else {
                    infoView.setText(result.error);
                }
            }
        }.execute();
    }

    /**
     * The route's name is built from both point labels before the background insert; when the
     * insert finishes, this activity closes and the route list opens.
     */
    void saveCalculatedRoute() {
        // Does nothing unless routeResult holds a successful result.
        if (routeResult != null && routeResult.success) {
            new ProgressTask(getActivity()) {

                private WayPoint route;

                protected Long saveRoute(Void... params) {
                    return RouteStore.getInstance(NSCalcRouteFragment.this.getActivity()).insertRouteWithDetails(route, routeResult.route);
                }

                protected void onRouteSaved(Long result) {
                    super.onPostExecute(result);

                    NSCalcRouteFragment.this.getActivity().finish();
                    Intent i = new Intent(NSCalcRouteFragment.this.getActivity(), NSP2PRouteListFragmentActivity.class);
                    // If the route list is already in the task, the activities above it are
                    // cleared instead of a second copy being stacked.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NSCalcRouteFragment.this.startActivity(i);

                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return saveRoute((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onRouteSaved((Long) o);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Built here because it reads views, which has to happen on the UI thread,
                    // before doInBackground runs.
                    route = new WayPoint(startView.getText().toString() + " - " + endView.getText().toString());
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * Reads the points from the "start.gp" and "end.gp" parcelables and requests a route only when
     * both are present.
     */
    void restoreState(Bundle b) {
        if (b.containsKey("start.gp")) {
            startPoint = b.getParcelable("start.gp");
            showPoint(startView, startPoint);
        }
        if (b.containsKey("end.gp")) {
            endPoint = b.getParcelable("end.gp");
            showPoint(endView, endPoint);
        }

        if (startPoint != null && endPoint != null) {
            requestRouteIfReady();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ns_calc_route_fragment, container, false);
        startView = (TextView) v.findViewById(R.id.tv_route_start);
        endView = (TextView) v.findViewById(R.id.tv_route_end);
        inverseButton = (ImageButton) v.findViewById(R.id.bt_route_inverse);
        inverseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapPoints();
            }
        });
        routeTypeSpinner = (Spinner) v.findViewById(R.id.spinner_route_type);
        routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                requestRouteIfReady();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mapCard = (CardView) v.findViewById(R.id.cardview_mapview);
        infoView = (TextView) v.findViewById(R.id.tv_info);

        // The map preview is a child fragment of this fragment's own layout.
        previewFragment = (TileMapPreviewFragment) getChildFragmentManager().findFragmentById(R.id.frag_map_preview);

        // The current location is used only when no start has been set yet.
        if (startPoint == null) {
            useCurrentLocation();
        }

        return v;
    }

}
