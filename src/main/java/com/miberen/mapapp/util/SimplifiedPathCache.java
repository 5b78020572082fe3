package com.miberen.mapapp.util;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.model.GeoPoint;

import java.util.ArrayList;

/**
 * Handle a pre-computed and simplified list of path points. The simplified lists (tolerances 10, 100, 1000
 * and 10000) are computed on a worker thread.
 * <p>When a parent cache is given, its point lists and bounds are prepended to the computed ones.</p>
 */
public class SimplifiedPathCache {

    public static interface Callback {
        void onComputed(SimplifiedPathCache src);
    }

    private ArrayList<AGeoPoint> fullPoints, points10, points100, points1000, points10000;
    private AGeoPoint firstPoint;
    private AGeoPoint lastPoint;
    public BBox bounds;
    private boolean computing;
    public boolean ready;
    private Thread worker;
    private final SimplifiedPathCache parent;
    private final boolean fullDetail;

    public SimplifiedPathCache() {
        this(null, false);
    }

    /**
     * Constructor mainly for sub path purposes.
     */
    public SimplifiedPathCache(SimplifiedPathCache parent, boolean fullDetail) {
        this.parent = parent;
        this.fullDetail = fullDetail;
    }

    private void computeLevels(ArrayList<AGeoPoint> src) {

        bounds = BBox.boundsOfLocations(src);
        PolylineSimplifier<AGeoPoint> simplifier = new PolylineSimplifier<>(new PolylineSimplifier.GeoPointMetric(), new AGeoPoint(0, 0));

        // Each level simplifies the previous, coarser-tolerance list rather than the full path.
        points10 = simplifier.simplify(10, src);
        points100 = simplifier.simplify(100, points10);
        points1000 = simplifier.simplify(1000, points100);
        points10000 = simplifier.simplify(10000, points1000);

        // The parent's lists are read here, so the parent must have finished computing. Parent
        // points go in front.
        if (parent != null) {
            fullPoints.addAll(0, parent.fullPoints);
            points10.addAll(0, parent.points10);
            points100.addAll(0, parent.points100);
            points1000.addAll(0, parent.points1000);
            points10000.addAll(0, parent.points10000);
            bounds.union(parent.bounds);
        }

        // src is fullPoints itself, so with a parent the first point is the parent's. Fewer than
        // two points leaves both ends null.
        if (src.size() > 1) {
            firstPoint = src.get(0);
            lastPoint = src.get(src.size() - 1);
        }

    }

    public AGeoPoint getFirstPoint() {
        return firstPoint;
    }

    /**
     * Get the list of points that best matches the zoom level.
     *
     * @param zoom the current zoom level.
     * @param projZoom additional zoom value, rounded up and added to the zoom level.
     */
    public ArrayList<AGeoPoint> pointsForZoom(int zoom, float projZoom) {
        // For example, zoom 10 with projZoom 0.3 gives level 11, which selects points100.
        int level = ((int) Math.ceil(projZoom)) + zoom;

        // With fullDetail set, levels 12 and above get fullPoints; otherwise only levels 17 and above do.
        return level < 6 ? points10000 : level < 9 ? points1000 : level < 12 ? points100 : !fullDetail && level < 17 ? points10 : fullPoints ;

    }

    /**
     * Initiate the worker thread that will do the computation in the background.
     */
    public void computeAsync(final ArrayList<AGeoPoint> src, final Callback cb) {
        // A call made while a computation runs is dropped, not queued.
        if (computing || (worker != null && worker.isAlive())) {
            return;
        }

        if (src == null) {
            return;
        }

        computing = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Copies src, so prepending parent points leaves the caller's list unchanged.
                fullPoints = new ArrayList<>(src);
                computeLevels(fullPoints);
                computing = false;
                ready = true;
                // Runs on the worker thread, not on the caller's thread.
                cb.onComputed(SimplifiedPathCache.this);
            }
        });
        worker.start();
    }

    public AGeoPoint getLastPoint() {
        return lastPoint;
    }

    /**
     * Create the arrays from the item.getGeoPoint() list.
     */
    public void computeAsyncFromItems(final ArrayList<GeoPoint> src, final Callback cb) {
        if (computing || (worker != null && worker.isAlive())) {
            return;
        }

        computing = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                fullPoints = new ArrayList<>();
                for (GeoPoint item : src) {
                    fullPoints.add(item.getGeoPoint());
                }
                computeLevels(fullPoints);
                computing = false;
                ready = true;
                cb.onComputed(SimplifiedPathCache.this);
            }
        });
        worker.start();
    }
}
