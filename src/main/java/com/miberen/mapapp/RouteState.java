package com.miberen.mapapp;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.Route;

import java.util.ArrayList;

/**
 * Holds route data in static members.
 *
 */
class RouteState {

    /**
     * Static state shared across the whole process. Lists start null and editedWayPointId starts
     * at -1; editedWayPointId is the id of a waypoint saved in the edit screen, which the map
     * reloads on resume.
     */
    static Route route = null;
    static ArrayList<AGeoPoint> geoPoints = null;
    static ArrayList<Long> pointIds = null;
    static ArrayList<Long> tagIds = null;
    static long editedWayPointId = -1;
    static int mode = 0;
}
