/*
 * Builds a GraphHopper routing URL from geo points and a vehicle name, downloads the JSON response
 * and turns its first path into a Route. That Route carries the decoded polyline, bounding box,
 * turn instructions and ascent and descent figures, and is wrapped in a RouteResult holding either
 * the route or an error message. A separate connectivity check runs on a background AsyncTask. It
 * first tests for an active network, then fetches a fixed two-point route, and reports back
 * through a listener on the main thread. Only the first check per instance runs. Vehicle names map
 * to and from positions in a fixed array.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.Route;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.HttpUtils;
import com.miberen.mapapp.util.PolylineCodec;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A routing interface to talk with the GraphHopper routing API
 */
class GraphHopperRouter {

    /**
     * These three flags are appended to every route request. With points_encoded set to true,
     * "points" arrives as an encoded polyline, which is the form passed to polylineDecoder.
     */
    private final boolean instructions = true;
    private final boolean elevation = true;
    private final boolean pointsEncoded = true;

    /**
     * One decoder instance is kept per router and reused for every route call.
     */
    private final PolylineCodec polylineDecoder = new PolylineCodec();

    /**
     * Positions in this array are the vehicle indices used by indexOfVehicle and vehicleAt, e.g.
     * "bike" is 1.
     */
    private static final String[] VEHICLES = new String[]{"foot", "bike", "mtb"};
    /**
     * Set by the first checkConnectivity call and never cleared in this class. Later calls return
     * at once, without a server request and without calling their listener.
     */
    private boolean connectionChecked;

    GraphHopperRouter() {
    }

    /**
     * Get the position (index) of the vehicle from the 'VEHICLES' array
     *
     * @param vehicle the vehicle
     * @return the index or '-1' if the vehicle is unknown
     */
    static int indexOfVehicle(String vehicle) {
        // Linear search using equals on the array entry, so a null vehicle yields -1 rather than
        // an exception. For example, "mtb" returns 2 and "car" returns -1.
        for (int i = 0, l = VEHICLES.length; i < l; i++) {
            if (VEHICLES[i].equals(vehicle)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Get the vehicle at the given index from the 'VEHICLES' array
     *
     * @param idx the index
     * @return the vehicle or 'null', if the index is outside the vehicles array range
     */
    static String vehicleAt(int idx) {
        // Out-of-range indices, negative ones included, give null. For example, vehicleAt(0) is
        // "foot" and vehicleAt(3) is null.
        return idx < 0 || idx >= VEHICLES.length ? null : VEHICLES[idx];
    }

    /**
     * Calculates the route.
     *
     * @param vehicle the vehicle as defined in 'VEHICLES'
     * @param points  the list of points
     * @return the 'RouteResult' object
     */
    RouteResult route(String vehicle, ArrayList<AGeoPoint> points) {
        // Copies the list into an array in order so that the varargs overload does all the work.
        AGeoPoint[] pointsArr = new AGeoPoint[points.size()];
        for (int i = 0, l = points.size(); i < l; i++) {
            pointsArr[i] = points.get(i);
        }
        return route(vehicle, pointsArr);
    }

    /**
     * Calculates the route.
     *
     * @param vehicle the vehicle as defined in 'VEHICLES'
     * @param points  the list of points
     * @return the 'RouteResult' object
     */
    RouteResult route(String vehicle, AGeoPoint... points) {
        RouteResult routeResult = new RouteResult();

        // Only a null or empty point array is rejected here. The problem is reported through the
        // result object rather than thrown.
        if (points == null || points.length == 0) {
            routeResult.success = false;
            routeResult.error = "At least 2 points must be given!";
            return routeResult;
        }

        // Each point adds "point=lat%2Clon&", where %2C is a URL-encoded comma. Two points
        // therefore give
        // "point=a%2Cb&point=c%2Cd&instructions=true&elevation=true&points_encoded=true&vehicle=...".
        StringBuilder sb = new StringBuilder(JsonRequestHelper.getRoutingUrl());
        for (AGeoPoint p : points) {
            sb.append("point=").append(GeoUtils.formatDegrees(p.getLatitude()))
                    .append("%2C").append(GeoUtils.formatDegrees(p.getLongitude()))
                    .append("&");
        }
        sb.append("instructions=").append(instructions);
        sb.append("&elevation=").append(elevation);
        sb.append("&points_encoded=").append(pointsEncoded);
        // The vehicle string is appended as given and is not checked against VEHICLES.
        sb.append("&vehicle=").append(vehicle);

        AppLog.logInfo(sb.toString());

        String urlStr = sb.toString();
        try {
            // Any failure from here on lands in the catch block below: network errors, malformed
            // JSON, missing keys or an empty "paths" array.
            JSONObject jsonRoot = new JSONObject(HttpUtils.downloadUtf8(urlStr));
            JSONArray paths = (JSONArray) jsonRoot.get("paths");

            double distance;
            double ascend;
            double descend;
            long time;
            JSONArray instructionsArray;
            JSONArray bboxArray = null;
            String overviewPolyline;

            // Only the first path is used, even if the response lists alternatives.
            JSONObject path = (JSONObject) paths.get(0);
            distance = path.getDouble("distance");
            ascend = path.getDouble("ascend");
            descend = path.getDouble("descend");
            time = path.getInt("time");
            instructionsArray = (JSONArray) path.get("instructions");
            bboxArray = (JSONArray) path.get("bbox");
            overviewPolyline = path.getString("points");
            ArrayList<AGeoPoint> decodedPoly = polylineDecoder.decodePoints(overviewPolyline, true);

            BBox bbox = new BBox();
            double west, east, north, south;
            // The JSON bbox is read in the order west, south, east, north. BBox.set takes the same
            // values in the order north, east, south, west.
            west = bboxArray.getDouble(0);
            south = bboxArray.getDouble(1);
            east = bboxArray.getDouble(2);
            north = bboxArray.getDouble(3);
            bbox.set(north, east, south, west);

            ArrayList<Route.RouteInstruction> routeInstructions = new ArrayList<>();
            int instructionCount = instructionsArray.length();
            for (int i = 0; i < instructionCount; i++) {
                Route.RouteInstruction routeInstruction = new Route.RouteInstruction();
                JSONObject jsonInstruction = instructionsArray.getJSONObject(i);
                // The interval holds the start and end indices of this instruction's stretch
                // within the decoded polyline points.
                JSONArray interval = jsonInstruction.getJSONArray("interval");
                int startIdx = interval.getInt(0);
                int endIdx = interval.getInt(1);

                routeInstruction.pointIndices = new int[2];
                routeInstruction.pointIndices[0] = startIdx;
                routeInstruction.pointIndices[1] = endIdx;

                routeInstruction.text = jsonInstruction.getString("text");
                routeInstruction.turnType = jsonInstruction.getInt("sign");
                routeInstruction.duration = jsonInstruction.getLong("time");
                routeInstruction.distance = jsonInstruction.getDouble("distance");

                routeInstructions.add(routeInstruction);
            }

            ArrayList<AGeoPoint> routePoints = new ArrayList<>();
            int pointCount = decodedPoly.size();

            // Collects the polyline point at each instruction's start index. Index 0 is excluded
            // by the > 0 test, and indices beyond the decoded points are skipped. For example,
            // intervals [0,5], [5,9] and [9,9] over 10 points yield points 5 and 9.
            for (Route.RouteInstruction inst : routeInstructions) {
                int pointIdx = inst.pointIndices[0];
                if (pointIdx > 0 && pointIdx < pointCount) {
                    AGeoPoint p = decodedPoly.get(pointIdx);
                    routePoints.add(p);
                }
            }

            // WayPoint fields carry route metadata: createdAt holds the route time from "time" and
            // rating holds the distance. The hidden, favorite and synced flags are set to fixed
            // values.
            WayPoint wp = new WayPoint();
            wp.createdAt = time;
            wp.rating = distance;
            wp.synced = true;
            wp.favorite = true;
            wp.hidden = true;
            wp.notes = "Graphhopper Route";

            Route route = new Route(wp, vehicle, routePoints, decodedPoly, routeInstructions, bbox, ascend, descend);
            routeResult.route = route;
            routeResult.success = true;
        } catch (Exception e) {
            // On failure route stays null and error holds the exception's localized message.
            routeResult.error = e.getLocalizedMessage();
            AppLog.logException(e);
            routeResult.success = false;
        }

        return routeResult;

    }

    /**
     * The context is used on the worker thread to fetch the connectivity service.
     */
    void checkConnectivity(final Context context, final BBox bbox, final ConnectionCheckListener listener) {
        if (connectionChecked) {
            return;
        }
        connectionChecked = true;

        // doInBackground runs off the main thread. onPostExecute delivers the result on the main
        // thread, so the listener is called there.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Without an active, connected network the check returns false without contacting
                // the server.
                boolean active = (networkInfo != null && networkInfo.isConnected());
                if (active) {
                    // check if we can get data from the server

                    // just some arbitrary Points
                    double lat1 = 45.752193, lon1 = -0.686646;
                    double lat2 = 46.229253, lon2 = -0.32959;

                    StringBuilder sb = new StringBuilder(JsonRequestHelper.getRoutingUrl());
                    // The fixed coordinates are appended with plain double formatting. No vehicle
                    // or flags are added, so the server's defaults apply.
                    sb.append("point=").append(lat1).append("%2C").append(lon1).append("&").append("point=").append(lat2).append("%2C").append(lon2);
                    try {
                        String str = HttpUtils.downloadUtf8(sb.toString());
                        // Any non-null response body counts as reachable. Only IOException is
                        // turned into false here.
                        return str != null;
                    } catch (IOException e) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.FALSE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                notifyResult(result);
            }

            void notifyResult(Boolean result) {
                listener.onResult(result);
            }
        }.execute();
    }

    /**
     * success tells which other field to read: route is set only on success, and error is set on
     * each failure path.
     */
    static class RouteResult {
        boolean success;
        String error;
        Route route;
    }

    /**
     * Receives the Boolean from the background task unboxed to a primitive.
     */
    interface ConnectionCheckListener {

        void onResult(boolean result);

    }
}
