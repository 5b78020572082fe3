/*
 * Builds and tracks the map overlays of one MapView, and holds each kind of overlay in its own
 * field under a numeric type id. getOverlay creates an overlay the first time its id is asked for,
 * adds it to the map and returns that same instance until removeOverlay clears the field.
 * overlayTypeId maps an overlay's class back to its id, which naming, saving and pruning all
 * depend on. saveOverlays writes a Bundle of those ids and each overlay's own state, and
 * restoreOverlays rebuilds the overlays from it. Changes to preferences, stored waypoints and
 * tracks, tracking service state and location updates reach the existing overlays through the
 * listener methods.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.overlay.BitmapOverlay;
import com.miberen.mapapp.overlay.CenteredOverlay;
import com.miberen.mapapp.overlay.CrosshairOverlay;
import com.miberen.mapapp.overlay.DistanceLineOverlay;
import com.miberen.mapapp.overlay.LocationMarkerOverlay;
import com.miberen.mapapp.overlay.MapExtentEditor;
import com.miberen.mapapp.overlay.OsmFeaturesOverlay;
import com.miberen.mapapp.overlay.PathOverlay;
import com.miberen.mapapp.overlay.ScaleBarOverlay;
import com.miberen.mapapp.overlay.WayPointHolder;
import com.miberen.mapapp.overlay.WayPointOverlay;
import com.miberen.mapapp.overlay.WayPointOverlay2;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.GeoPoint;
import com.miberen.mapapp.model.Route2;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class LayerRegistry implements SharedPreferences.OnSharedPreferenceChangeListener, ItemActionListener {
    // overlay ids left out of the visible list and never removed by removeUnlistedOverlays
    private static final ArrayList<Integer> alwaysVisible = new ArrayList<>();

    static {
        // These are type ids from overlayTypeId: the crosshair (1), the scale bar (11) and the
        // same-package RouteOverlay (9). isCountedOverlay tests membership in this list, so these
        // types never appear in getVisibleOverlays, and removeUnlistedOverlays always allows them.
        alwaysVisible.add(1);
        alwaysVisible.add(11);
        alwaysVisible.add(9);
    }

    /**
     * Set from the caller's context through getApplicationContext in the constructor, so
     * resources, preferences and store singletons are all looked up against the application
     * context.
     */
    final Context appContext;
    final MapView mapView;
    /**
     * The default shared preferences, which register this registry as their change listener at
     * construction; only unregisterListeners detaches it.
     */
    private SharedPreferences prefs;
    private CrosshairOverlay crosshairOverlay;
    WayPointOverlay2 waypointOverlay;
    /**
     * Set the first time the waypoint overlay is created and cleared by unregisterListeners, so
     * the store gets this listener at most once while it is registered.
     */
    private boolean waypointListenerRegistered;
    private com.miberen.mapapp.overlay.RouteOverlay trackOverlay;
    /**
     * Guards the TrackDatabase registration in the same way that waypointListenerRegistered guards
     * the waypoint store.
     */
    private boolean trackListenerRegistered;
    LocationProvider trackRecordOverlay;
    LocationMarkerOverlay locationOverlay;
    private DistanceLineOverlay gotoOverlay;
    TrackPointOverlay trackPointOverlay;
    /**
     * Static, so one instance is shared by every LayerRegistry and outlives any one of them. For
     * that reason, case 9 of getOverlay checks whether the map still holds a RouteOverlay before
     * it adds this one again.
     */
    private static RouteOverlay routeOverlay;
    private RouteOverlay2 routeListOverlay;
    private ScaleBarOverlay scaleBarOverlay;
    private GridOverlay gridOverlay;
    MapExtentEditor bboxOverlay;
    private BitmapOverlay surfaceImageOverlay;
    private CityLabelOverlay citiesOverlay;
    private CenteredOverlay centerCoordsOverlay;
    /**
     * The long-press marker (type 24, listed as "Marker"), whose callout can show the point's
     * elevation, distance and bearing.
     */
    WayPointOverlay markerOverlay;
    private MeasureOverlay measureOverlay;
    private OsmFeaturesOverlay osmFeaturesOverlay;

    /**
     * Preference changes start reaching onSharedPreferenceChanged at once. A caller must call
     * unregisterListeners to stop them and to drop the store listeners.
     */
    LayerRegistry(Context appContext, MapView mapView) {
        this.appContext = appContext.getApplicationContext();
        this.mapView = mapView;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Maps the grid label size preference to a dimension. "small" gives sp9 and "large" gives
     * sp15. Any other value, including the default "medium", gives sp12.
     */
    private float labelSize(SharedPreferences prefs) {
        String size = prefs.getString("list_gridoverlay_labelsize", "medium");

        float resultSize;
        Resources res = appContext.getResources();
        switch (size) {
            case "small":
                resultSize = res.getDimension(R.dimen.sp9);
                break;
            case "large":
                resultSize = res.getDimension(R.dimen.sp15);
                break;
            default:
                resultSize = res.getDimension(R.dimen.sp12);
                break;
        }
        return resultSize;
    }

    /**
     * Picks the colour for the n-th loaded track. The slot is the count modulo 4. Slot 0 uses the
     * user's track colour preference, which defaults to track_blue, and slots 1 to 3 use fixed
     * colours from trackColorForIndex. For example, count 5 gives slot 1, which is green, and
     * count 4 returns to the preference colour.
     */
    static int trackColor(final SharedPreferences prefs, final Resources res, final int currentOverlayCount) {
        int slot = currentOverlayCount % 4;
        int colorDef;
        switch (slot) {
            case 0:
                int preselect = res.getColor(R.color.track_blue);
                colorDef = prefs.getInt(StyleDefaults.trackColorKey, preselect);
                break;
            default:
                colorDef = trackColorForIndex(res, slot);
                break;
        }
        return colorDef;
    }

    /**
     * Cycles through four fixed colours: 1 is green, 2 is red and 3 is orange, and everything else
     * is blue. A negative idx gives a negative remainder in Java (-1 % 4 is -1), so it falls into
     * the blue default.
     */
    static int trackColorForIndex(final Resources res, int idx) {
        int colorResult;
        switch (idx % 4) {
            case 1:
                colorResult = res.getColor(R.color.track_green);
                break;
            case 2:
                colorResult = res.getColor(R.color.track_red);
                break;
            case 3:
                colorResult = res.getColor(R.color.track_orange);
                break;
            default:
                colorResult = res.getColor(R.color.track_blue);
        }
        return colorResult;
    }

    /**
     * Uses exact class equality, so a subclass of a listed overlay gets -1. Both live-track
     * classes share id 5. The two RouteOverlay classes differ: the overlay-package one is 3 and
     * the same-package one is 9. MeasureOverlay and OsmFeaturesOverlay match no branch, so they
     * get -1 even though getOverlay builds them under 25 and 26.
     */
    private static int overlayTypeId(Class<?> clazz) {
        int typeId;
        if (CrosshairOverlay.class.equals(clazz)) {
            typeId = 1;
        } else if (WayPointOverlay2.class.equals(clazz)) {
            typeId = 2;
        } else if (com.miberen.mapapp.overlay.RouteOverlay.class.equals(clazz)) {
            typeId = 3;
        } else if (TrackArrowOverlay.class.equals(clazz) || TrackPathOverlay.class.equals(clazz)) {
            typeId = 5;
        } else if (LocationMarkerOverlay.class.equals(clazz)) {
            typeId = 6;
        } else if (DistanceLineOverlay.class.equals(clazz)) {
            typeId = 7;
        } else if (TrackPointOverlay.class.equals(clazz)) {
            typeId = 8;
        } else if (RouteOverlay.class.equals(clazz)) {
            typeId = 9;
        } else if (RouteOverlay2.class.equals(clazz)) {
            typeId = 10;
        } else if (ScaleBarOverlay.class.equals(clazz)) {
            typeId = 11;
        } else if (GridOverlay.class.equals(clazz)) {
            typeId = 12;
        } else if (BitmapOverlay.class.equals(clazz)) {
            typeId = 21;
        } else if (CityLabelOverlay.class.equals(clazz)) {
            typeId = 22;
        } else if (CenteredOverlay.class.equals(clazz)) {
            typeId = 23;
        } else if (WayPointOverlay.class.equals(clazz)) {
            typeId = 24;
        } else if (MapExtentEditor.class.equals(clazz)) {
            typeId = 14;
        } else {
            typeId = -1;
        }
        return typeId;
    }

    /**
     * Text size for the long-press marker, read from "mrkr.textsize". "small" gives sp10, "large"
     * gives sp15, and anything else gives sp12. The small step differs from labelSize, which uses
     * sp9.
     */
    private float textSize() {
        Resources res = appContext.getResources();
        String textSize = prefs.getString("mrkr.textsize", "normal");
        float fontSizeResult;
        if ("small".equals(textSize)) {
            fontSizeResult = res.getDimension(R.dimen.sp10);
        } else if ("large".equals(textSize)) {
            fontSizeResult = res.getDimension(R.dimen.sp15);
        } else {
            fontSizeResult = res.getDimension(R.dimen.sp12);
        }
        return fontSizeResult;
    }

    /**
     * Called only when the waypoint overlay is first created. After that, additions and removals
     * in the store arrive at onItemsAdded and onItemsRemoved.
     */
    private void registerWaypointListener() {
        if (!waypointListenerRegistered) {
            WayPointStore.getInstance(appContext).addListener(this);
            waypointListenerRegistered = true;
        }
    }

    /**
     * Builds the per-overlay Bundle key, for example id 12 gives "layer12". saveOverlays and
     * restoreOverlays both use it, so each overlay reads back its state under the key it was saved
     * with.
     */
    private String layerKey(int layerId) {
        return new StringBuilder("layer").append(Integer.toString(layerId)).toString();
    }

    /**
     * Any name other than "utm" gives LATLON, so an unknown stored value still yields a usable
     * grid. A switch on a null String would throw a NullPointerException.
     */
    private GridOverlay.GridType gridType(String typeName) {
        GridOverlay.GridType result;
        switch (typeName) {
            case "latlon":
                result = GridOverlay.GridType.LATLON;
                break;
            case "utm":
                result = GridOverlay.GridType.UTM;
                break;
            default:
                result = GridOverlay.GridType.LATLON;

        }
        return result;
    }

    /**
     * Called when the track overlay is first created, so that deleted tracks reach onItemsRemoved
     * and are hidden there.
     */
    private void registerTrackListener() {
        if (!trackListenerRegistered) {
            TrackDatabase.getInstance(appContext).addListener(this);
            trackListenerRegistered = true;
        }
    }

    /**
     * The breadcrumb preference selects the class. An arrow overlay gets the live colour, white
     * and the screen density. A path overlay gets the live colour and the live line width, which
     * defaults to dip3. The result is not added to the map; getOverlay and updateTrackOverlay do
     * that.
     */
    private LocationProvider createTrackOverlay(final Resources res) {
        boolean isBreadCrumbs = prefs.getBoolean(StyleDefaults.liveTrackTypeBcKey, false);
        int defColor = res.getColor(R.color.track_blue);
        LocationProvider ovl;

        final int color = prefs.getInt(StyleDefaults.liveTrackColorKey, defColor);
        if (isBreadCrumbs) {
            ovl = new TrackArrowOverlay(appContext, color, Color.WHITE, res.getDisplayMetrics().density, 100);
        } else {
            float track_width_def = res.getDimension(R.dimen.dip3);
            float line_width_dip = prefs.getFloat(StyleDefaults.liveTrackWidthKey, track_width_def);
            ovl = new TrackPathOverlay(appContext, color, line_width_dip, 100);
        }
        return ovl;
    }

    /**
     * Passes no options. Only case 11 of the two-argument form reads them.
     */
    BaseOverlay getOverlay(int overlayId) {
        return getOverlay(overlayId, (Object[]) null);
    }

    /**
     * True for any type id outside alwaysVisible, so an unmapped class (id -1) is counted too.
     */
    private boolean isCountedOverlay(final BaseOverlay overlay) {
        return !LayerRegistry.alwaysVisible.contains(overlayTypeId(overlay.getClass()));
    }

    /**
     * Synchronized lazy factory. Each id gets at most one instance, which is added to the map when
     * created and returned unchanged afterwards. An id without a case returns null. Case 21 also
     * returns null when its construction throws, and a later call tries again.
     */
    synchronized BaseOverlay getOverlay(int overlayId, Object... options) {
        Resources res = appContext.getResources();
        BaseOverlay result = null;
        switch (overlayId) {
            case 1:
                // Added as a view overlay rather than a map overlay, and a redraw is requested at
                // once, unlike most other cases.
                if (crosshairOverlay == null) {
                    crosshairOverlay = new CrosshairOverlay(appContext,
                            res.getDimension(R.dimen.dip2),
                            res.getColor(R.color.blue_miberen),
                            res.getDimension(R.dimen.dp4),
                            0x88FFFFFF & 0xFFFFFFFF);
                    mapView.addViewOverlay(crosshairOverlay);
                    mapView.requestRedraw();
                }
                result = crosshairOverlay;
                break;
            case 2:
                if (waypointOverlay == null) {
                    DisplayMetrics dm = res.getDisplayMetrics();
                    // Half of the shorter screen side. For example, 1080x1920 pixels gives 540.
                    final float maxW = Math.min(dm.widthPixels, dm.heightPixels) * 0.5f;
                    waypointOverlay = new WayPointOverlay2(appContext, maxW, res.getDimension(R.dimen.sp12));
                    mapView.addOverlay(waypointOverlay);
                    registerWaypointListener();
                }
                result = waypointOverlay;
                break;
            case 3:
                if (trackOverlay == null) {
                    // Colour and width come from the track preferences. Later edits to them are
                    // applied in onSharedPreferenceChanged.
                    final int color = prefs.getInt(StyleDefaults.trackColorKey, res.getColor(R.color.track_blue));
                    float lineWidth = prefs.getFloat(StyleDefaults.trackWidthKey, res.getDimension(R.dimen.dip3));
                    trackOverlay = new com.miberen.mapapp.overlay.RouteOverlay(appContext, mapView, 100, 101, color, lineWidth);
                    mapView.addOverlay(trackOverlay);
                    registerTrackListener();
                }
                result = trackOverlay;
                break;
            case 5:
                if (trackRecordOverlay == null) {
                    trackRecordOverlay = createTrackOverlay(res);
                    mapView.addOverlay(trackRecordOverlay);
                } else {
                    updateTrackOverlay();
                }
                result = trackRecordOverlay;
                break;
            case 6:
                if (locationOverlay == null) {
                    // This local prefs hides the field, though both refer to the default
                    // preferences.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                    locationOverlay = new LocationMarkerOverlay(appContext);
                    locationOverlay.setScale(prefs.getFloat(StyleDefaults.locOverlayWidthKey, 1f));
                    locationOverlay.setArrowColor(prefs.getInt(StyleDefaults.locOverlayColorKey, res.getColor(R.color.loc_overlay_arrow)));
                    // Placed at the TOPMOST position rather than appended like most other map
                    // overlays.
                    mapView.addOverlayAt(locationOverlay, MapView.OverlayPosition.TOPMOST);
                }
                result = locationOverlay;
                break;
            case 7:
                if (gotoOverlay == null) {
                    gotoOverlay = new DistanceLineOverlay(appContext, 101, res.getColor(R.color.track_blue),
                            res.getDimension(R.dimen.overlay_text_size), true);
                    mapView.addOverlay(gotoOverlay);
                }
                result = gotoOverlay;
                break;
            case 8:
                if (trackPointOverlay == null) {
                    trackPointOverlay = new TrackPointOverlay(appContext);
                    mapView.addOverlay(trackPointOverlay);
                }
                result = trackPointOverlay;
                break;
            case 9:
                // Because the field is static, an instance can survive from an earlier map. The
                // loop looks for any RouteOverlay on this map, not necessarily this instance, and
                // adds the stored one only if none is found, so the map never gets a second one
                // from this path.
                if (routeOverlay != null) {
                    boolean hasRouteOverlay = false;
                    List<BaseOverlay> ovls = mapView.getMapOverlays();
                    for (BaseOverlay ovl : ovls) {
                        if (ovl instanceof RouteOverlay) {
                            hasRouteOverlay = true;
                            break;
                        }
                    }
                    if (!hasRouteOverlay) {
                        mapView.addOverlay(routeOverlay);
                    }
                } else {
                    routeOverlay = new RouteOverlay(appContext, null, true);
                    mapView.addOverlay(routeOverlay);
                }
                result = routeOverlay;
                break;
            case 10:
                if (routeListOverlay == null) {
                    // Colour and width are read through StyleDefaults helpers, while the other
                    // cases call prefs.getInt or getFloat with an explicit resource default.
                    StyleDefaults styleDef = StyleDefaults.getInstance(appContext);
                    int routeColor = styleDef.getIntPref(prefs, StyleDefaults.routeColorKey);
                    float routeLineWidth = styleDef.getFloatPref(prefs, StyleDefaults.routeWidthKey);
                    routeListOverlay = new RouteOverlay2(appContext, routeColor, routeLineWidth);
                    mapView.addOverlay(routeListOverlay);
                }
                result = routeListOverlay;
                break;
            case 11:
                if (scaleBarOverlay == null) {
                    final int barWidth = res.getDimensionPixelOffset(R.dimen.dip72);
                    final int offsetX;
                    // A single option is taken as the horizontal offset in pixels and unboxed with
                    // (int), so a value that is not an Integer throws ClassCastException. The
                    // option counts only when the overlay is first built; later calls ignore it.
                    if (options != null && options.length == 1) {
                        offsetX = (int) options[0];
                    } else {
                        offsetX = res.getDimensionPixelSize(R.dimen.dip8);
                    }
                    final int offsetY = res.getDimensionPixelSize(R.dimen.dip8);
                    final float defStrokeWidth = res.getDimension(R.dimen.scalebar_stroke_width);
                    // The constructor takes offsetY before offsetX.
                    scaleBarOverlay = new ScaleBarOverlay(appContext, barWidth, offsetY, offsetX, defStrokeWidth, 1);
                    mapView.addViewOverlay(scaleBarOverlay);
                }
                result = scaleBarOverlay;
                break;
            case 12:
                if (gridOverlay == null) {
                    GridOverlay.GridType type = gridType(prefs.getString("list_gridoverlay_type", "latlon"));
                    gridOverlay = new GridOverlay(appContext, type);
                    gridOverlay.setTextSize(labelSize(prefs));
                    // The grid goes at the GROUND position, while most other map overlays are
                    // appended with addOverlay.
                    mapView.addOverlayAt(gridOverlay, MapView.OverlayPosition.GROUND);
                }
                result = gridOverlay;
                break;
            case 14:
                if (bboxOverlay == null) {
                    bboxOverlay = new MapExtentEditor(res.getDimensionPixelSize(R.dimen.dip24),
                            0x66000000, 0xff3333cc, res.getDimension(R.dimen.dip2)
                    );
                    mapView.addOverlay(bboxOverlay);
                }
                result = bboxOverlay;
                break;
            case 21:
                if (surfaceImageOverlay == null) {
                    // If construction fails, the exception is logged, the field stays null and the
                    // caller gets null.
                    try {
                        surfaceImageOverlay = new BitmapOverlay(appContext);
                        mapView.addOverlay(surfaceImageOverlay);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
                result = surfaceImageOverlay;
                break;
            case 22:
                if (citiesOverlay == null) {
                    citiesOverlay = new CityLabelOverlay(appContext);
                    mapView.addOverlay(citiesOverlay);
                }
                result = citiesOverlay;
                break;
            case 23:
                if (centerCoordsOverlay == null) {
                    centerCoordsOverlay = new CenteredOverlay(appContext);
                    mapView.addViewOverlay(centerCoordsOverlay);
                }
                result = centerCoordsOverlay;
                break;
            case 24:
                if (markerOverlay == null) {
                    final float textSize = textSize();
                    markerOverlay = new WayPointOverlay(appContext, res.getColor(R.color.track_blue),
                            res.getDimension(R.dimen.dip3), textSize,
                            appContext.getString(R.string.elevation),
                            appContext.getString(R.string.distance),
                            appContext.getString(R.string.bearing));
                    mapView.addOverlayAt(markerOverlay, MapView.OverlayPosition.TOPMOST);
                }
                result = markerOverlay;
                break;
            case 25:
                if (measureOverlay == null) {
                    measureOverlay = new MeasureOverlay(appContext, null);
                    mapView.addOverlay(measureOverlay);
                }
                result = measureOverlay;
                break;
            case 26:
                if (osmFeaturesOverlay == null) {
                    // This overlay is never added to the map view. As a result, saveOverlays,
                    // getVisibleOverlays and removeUnlistedOverlays never see it, and
                    // removeOverlay has no case for it.
                    osmFeaturesOverlay = new OsmFeaturesOverlay(appContext);
                }
                result = osmFeaturesOverlay;
                break;
        }
        return result;
    }

    /**
     * Replaces the live-track overlay only when its class disagrees with the breadcrumb
     * preference. The new instance is built from preferences by createTrackOverlay, and nothing is
     * copied over from the old one.
     */
    private void updateTrackOverlay() {
        if (trackRecordOverlay != null) {
            boolean isBreadCrumbs = prefs.getBoolean(StyleDefaults.liveTrackTypeBcKey, false);
            Resources res = appContext.getResources();
            boolean needsUpdate = (!isBreadCrumbs && trackRecordOverlay instanceof TrackArrowOverlay) ||
                    (isBreadCrumbs && trackRecordOverlay instanceof TrackPathOverlay);
            if (needsUpdate) {
                mapView.removeOverlay(trackRecordOverlay);
                trackRecordOverlay = createTrackOverlay(res);
                mapView.addOverlay(trackRecordOverlay);
            }
        }
    }

    /**
     * An overlay's own title takes priority. Otherwise the name comes from its type id. Types with
     * no case here, such as 1, 8 and 11, and unmapped classes get the "unknown" string, as does a
     * null overlay.
     */
    String overlayName(Context ctx, BaseOverlay ovl) {
        String result;
        if (ovl == null) {
            result = StringFormatter.getAppString(ctx, R.string.unknown);
        } else {
            String title = ovl.getTitle(ctx);
            if (title != null) {
                result = title;
            } else {
                int typeId = overlayTypeId(ovl.getClass());
                switch (typeId) {
                    case 2:
                        // Id 2 matches only WayPointOverlay2 exactly, so this cast relies on that
                        // class being a WayPointHolder. With 7 points, the result is the waypoints
                        // string followed by " (7)".
                        WayPointHolder wpOvl = (WayPointHolder) ovl;
                        StringBuilder sb = new StringBuilder(ctx.getString(R.string.waypoints))
                                .append(" (")
                                .append(Integer.toString(wpOvl.getCount()))
                                .append(")");
                        result = sb.toString();
                        break;
                    case 3:
                        com.miberen.mapapp.overlay.RouteOverlay tOvl = (com.miberen.mapapp.overlay.RouteOverlay) ovl;
                        final int numTrk = tOvl.getRouteCount();
                        final int numSegs = tOvl.getSegmentCount();
                        // One track with one segment gives the plain singular label. Two tracks
                        // with three segments gives the tracks label with both plural counts in
                        // parentheses. Three tracks with one segment leaves out the segment part.
                        if (numTrk > 1 || numSegs > 1) {
                            Resources res = ctx.getResources();
                            StringBuilder trackTitle = new StringBuilder(ctx.getString(R.string.tracks));
                            trackTitle.append(" (");
                            trackTitle.append(res.getQuantityString(R.plurals.tracks, numTrk, numTrk));
                            if (numSegs > 1) {
                                trackTitle.append(", ");
                                trackTitle.append(res.getQuantityString(R.plurals.segments, numSegs, numSegs));
                            }
                            trackTitle.append(")");
                            result = trackTitle.toString();
                        } else {
                            result = ctx.getString(R.string.track);
                        }
                        break;
                    case 5:
                        result = ctx.getString(R.string.track_record);
                        break;
                    case 6:
                        result = ctx.getString(R.string.location);
                        break;
                    case 7:
                        result = ctx.getString(R.string.Goto);
                        break;
                    case 9:
                        // Both route overlay types, 9 and 10, share the same "routes" label.
                        result = ctx.getString(R.string.routes);
                        break;
                    case 10:
                        result = ctx.getString(R.string.routes);
                        break;
                    case 12:
                        result = ctx.getString(R.string.grid);
                        break;
                    case 14:
                        result = "BBox";
                        break;
                    case 21:
                        result = "Surface Image";
                        break;
                    case 22:
                        result = "Cities DB";
                        break;
                    case 23:
                        result = "Center Coords";
                        break;
                    case 24:
                        result = ctx.getString(R.string.marker);
                        break;
                    default:
                        result = StringFormatter.getAppString(ctx, R.string.unknown);
                }
            }
        }
        return result;
    }

    /**
     * The flags are reset, so a later getOverlay(2) or getOverlay(3) registers the store listeners
     * again. The preference listener is registered only in the constructor, so after this call
     * preference changes no longer reach this registry.
     */
    void unregisterListeners() {
        if (waypointListenerRegistered) {
            WayPointStore.getInstance(appContext).removeListener(this);
            waypointListenerRegistered = false;
        }
        if (trackListenerRegistered) {
            TrackDatabase.getInstance(appContext).removeListener(this);
            trackListenerRegistered = false;
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Does nothing when no waypoint overlay exists. Otherwise it loads the waypoint by id from the
     * store, looked up with ctx, and passes it to replacePoint.
     */
    void updateWaypoint(final Context ctx, long id) {
        if (waypointOverlay != null) {
            final WayPointStore wpStore = WayPointStore.getInstance(ctx);
            WayPoint wp = wpStore.getById(id);
            waypointOverlay.replacePoint(wp);
        }
    }

    /**
     * Rebuilds the overlays in the order saveOverlays listed them. getOverlay creates each one and
     * adds it to the map, then the overlay restores itself under its layerKey. Path and track
     * overlays then reload their data from TrackDatabase by the ids they restored. If the Bundle
     * has no "overlays" list, nothing happens.
     */
    void restoreOverlays(final Context ctx, final Bundle state) {
        ArrayList<Integer> overlayIds = state.getIntegerArrayList("overlays");
        if (overlayIds != null) {
            for (Integer overlayId : overlayIds) {
                BaseOverlay ovl = getOverlay(overlayId);
                ovl.restoreState(ctx, state, layerKey(overlayId));
                if (ovl instanceof PathOverlay) {
                    PathOverlay pathOvl = (PathOverlay) ovl;
                    long[] itemIds = pathOvl.getItemIds();
                    if (itemIds != null) {
                        TrackDatabase db = TrackDatabase.getInstance(ctx);
                        int counter = 0;
                        Resources res = ctx.getResources();
                        // The counter advances only for tracks that actually load. An id of -1 or
                        // a missing track does not use up a colour slot. For example, ids [5, -1,
                        // 8] with both tracks found get slot 0 (the preference colour) and slot 1
                        // (green).
                        for (long id : itemIds) {
                            if (id != -1) {
                                ArrayList<GeoPoint> trkPoints = db.getTrackPoints(id);
                                if (trkPoints != null) {
                                    int color = trackColor(prefs, res, counter);
                                    pathOvl.addPath(trkPoints, id, color);
                                    counter++;
                                }
                            }
                        }
                    }
                } else if (ovl instanceof com.miberen.mapapp.overlay.RouteOverlay) {
                    com.miberen.mapapp.overlay.RouteOverlay routeOvl = (com.miberen.mapapp.overlay.RouteOverlay) ovl;
                    long[] restoredIds = routeOvl.getRestoredIds();
                    if (restoredIds != null) {
                        TrackDatabase db = TrackDatabase.getInstance(ctx);
                        int counter = 0;
                        Resources res = ctx.getResources();
                        // Uses the same colour counting as the path branch, but loads whole tracks
                        // with loadTrack and adds them through addRoute.
                        for (long id : restoredIds) {
                            if (id != -1) {
                                Route2 track = db.loadTrack(id);
                                if (track != null) {
                                    int color = LayerRegistry.trackColor(prefs, res, counter);
                                    routeOvl.addRoute(track, color);
                                    counter++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the waypoints with these ids from the waypoint overlay. Called from onItemsRemoved
     * with the ids of deleted waypoints. Does nothing when no waypoint overlay exists.
     */
    void removeWaypoints(final Context ctx, final ArrayList<Long> ids) {
        if (waypointOverlay != null) {
            waypointOverlay.removePointsById(ids);
        }
    }

    /**
     * Makes sure the location overlay exists, then passes the fix to each consumer that exists and
     * is visible; hidden overlays skip the update. The heading is set only while recording, and
     * setHasCourse follows isRecording on every call.
     */
    void updateLocation(final Location location, boolean isRecording, float accuracy, int odoSource, boolean addWayPts) {
        // getOverlay(6) creates the overlay, sets it up from preferences and adds it to the map,
        // so the field is non-null after this call.
        if (locationOverlay == null)
            getOverlay(6);

        if (locationOverlay != null && locationOverlay.isVisible()) {
            locationOverlay.setLocation(location);
            locationOverlay.setHasCourse(isRecording);
            if (isRecording) {
                locationOverlay.setHeading(accuracy, odoSource);
            }
        }
        // The goto line's start point follows the current location. Its end point is set in
        // onStateChanged.
        if (gotoOverlay != null && gotoOverlay.isVisible()) {
            gotoOverlay.setStart(location);
        }

        if (trackRecordOverlay != null && trackRecordOverlay.isVisible()) {
            trackRecordOverlay.handleLocation(location, accuracy, addWayPts);
        }
        if (routeListOverlay != null && routeListOverlay.isVisible()) {
            routeListOverlay.setLocation(location);

        }
    }

    /**
     * Collects map overlays first and then view overlays. Each overlay saves its own state under
     * layerKey, and its id is appended to the list in that order. Crosshair, scale bar and surface
     * image overlays are skipped, and so is any class whose id is -1, so none of these come back
     * in restoreOverlays.
     */
    void saveOverlays(Bundle state) {
        List<BaseOverlay> mapOverlays = mapView.getMapOverlays();
        List<BaseOverlay> viewOverlays = mapView.getViewOverlays();

        ArrayList<BaseOverlay> allOvls = new ArrayList<>();
        allOvls.addAll(mapOverlays);
        allOvls.addAll(viewOverlays);

        ArrayList<Integer> overlayIds = new ArrayList<>();
        for (BaseOverlay ovl : allOvls) {
            Class cls = ovl.getClass();
            if (CrosshairOverlay.class.equals(cls)) {
                continue;
            } else if (ScaleBarOverlay.class.equals(cls)) {
                continue;
            } else if (BitmapOverlay.class.equals(cls)) {
                continue;
            }

            int typeId = overlayTypeId(ovl.getClass());
            if (typeId != -1) {
                ovl.saveState(state, layerKey(typeId));
                overlayIds.add(typeId);
            }
        }
        state.putIntegerArrayList("overlays", overlayIds);
    }

    @Override
    public void onItemsAdded(ItemType type, long[] ids) {
        switch (type) {
            case WAYPOINT:
                if (ids != null && ids.length > 0) {
                    for (long id : ids) {
                        updateWaypoint(appContext, id);
                    }
                    mapView.requestRedraw();
                }
                break;
        }
    }

    /**
     * Each pair of flags follows the same rule. An *_ACTIVE flag creates or feeds the overlay.
     * When the base flag is reported absent, the existing overlay is removed or cleared. When only
     * the base flag is set, the overlay is left as it is.
     */
    void onStateChanged(ITrackingService service, int newState) {
        if (BitFlags.hasFlag(newState, TrackingService.STATE_TRACKING_ACTIVE)) {
            getOverlay(5);
            getOverlay(6);
        } else if (!BitFlags.hasFlag(newState, TrackingService.STATE_TRACKING) && isOverlayActive(5)) {
            removeOverlay(5);
        }

        // Both remote calls run before getOverlay(7). If either throws RemoteException, the
        // exception is logged and no goto overlay is created or changed.
        if (BitFlags.hasFlag(newState, TrackingService.STATE_GOTO_ACTIVE)) {
            try {
                Location lastLoc = service.getTargetLocation();
                String destName = service.getTargetName();
                DistanceLineOverlay ovl = (DistanceLineOverlay) getOverlay(7);
                ovl.setEnd(lastLoc, destName);
                getOverlay(6);
            } catch (RemoteException e) {
                AppLog.logException(e);
            }

        } else if (!BitFlags.hasFlag(newState, TrackingService.STATE_GOTO) && isOverlayActive(7)) {
            removeOverlay(7);
        }

        if (BitFlags.hasFlag(newState, TrackingService.STATE_ROUTING_ACTIVE)) {
            AGeoPoint selectedPt;
            try {
                selectedPt = service.getGotoPoint();
            } catch (RemoteException e) {
                selectedPt = null;
                AppLog.logException(e);
            }
            // A null point, whether returned or caused by a RemoteException, leaves the route list
            // overlay untouched and does not create it.
            if (selectedPt != null) {
                RouteOverlay2 ovl = (RouteOverlay2) getOverlay(10);
                ovl.setSelectedPoint(selectedPt);
            }
        } else if (!BitFlags.hasFlag(newState, TrackingService.STATE_ROUTING) && isOverlayActive(10)) {
            ((RouteOverlay2) getOverlay(10)).setSelectedPoint(null);
        }


        if (BitFlags.hasFlag(newState, 1536)) {
            getOverlay(6);
        }
        // With a state of zero, the location overlay stays but stops showing a course.
        if (newState == 0) {
            if (locationOverlay != null)
                locationOverlay.setHasCourse(false);
        }
    }

    /**
     * Points are dropped, not kept, while the route list overlay is missing or hidden.
     */
    void setSelectedPoint(final AGeoPoint point) {
        if (routeListOverlay != null && routeListOverlay.isVisible()) {
            routeListOverlay.setSelectedPoint(point);
        }
    }

    /**
     * Hiding the surface image overlay (21) removes it from the map and recycles it through
     * removeOverlay, and then returns true. Every other case only toggles visibility and returns
     * false, as does a null overlay.
     */
    boolean setOverlayVisible(BaseOverlay ovl, boolean visible) {
        boolean result = false;
        if (ovl != null) {
            if (!visible) {
                int overlayId = overlayTypeId(ovl.getClass());
                if (overlayId == 21) {
                    removeOverlay(overlayId);
                    return true;
                }
            }
            ovl.setVisible(visible);
        }
        return result;
    }

    /**
     * Collects map overlays and then view overlays whose type id is outside alwaysVisible.
     * isVisible is never checked, so hidden overlays are included.
     */
    ArrayList<BaseOverlay> getVisibleOverlays() {
        ArrayList<BaseOverlay> result = new ArrayList<>();
        for (BaseOverlay ovl : mapView.getMapOverlays()) {
            if (isCountedOverlay(ovl))
                result.add(ovl);
        }
        for (BaseOverlay ovl : mapView.getViewOverlays()) {
            if (isCountedOverlay(ovl))
                result.add(ovl);
        }
        return result;
    }

    /**
     * Removes the overlay and nulls its field, so the next getOverlay call with that id builds a
     * fresh one. A redraw is requested only when mapView.removeOverlay returns true. Ids without a
     * case, including 26 and -1, do nothing.
     */
    void removeOverlay(int overlayId) {
        boolean disposable = false;
        switch (overlayId) {
            case 1:
                if (crosshairOverlay != null) {
                    crosshairOverlay.setVisible(false);
                    disposable = mapView.removeOverlay(crosshairOverlay);
                    crosshairOverlay = null;
                }
                break;
            case 2:
                if (waypointOverlay != null) {
                    disposable = mapView.removeOverlay(waypointOverlay);
                    waypointOverlay = null;
                }
                break;
            case 3:
                if (trackOverlay != null) {
                    disposable = mapView.removeOverlay(trackOverlay);
                    trackOverlay = null;
                }
                break;
            case 5:
                if (trackRecordOverlay != null) {
                    disposable = mapView.removeOverlay(trackRecordOverlay);
                    trackRecordOverlay = null;
                }
                break;
            case 6:
                if (locationOverlay != null) {
                    disposable = mapView.removeOverlay(locationOverlay);
                    locationOverlay = null;
                }
                break;
            case 7:
                if (gotoOverlay != null) {
                    disposable = mapView.removeOverlay(gotoOverlay);
                    gotoOverlay = null;
                }
                break;
            case 8:
                if (trackPointOverlay != null) {
                    disposable = mapView.removeOverlay(trackPointOverlay);
                    trackPointOverlay = null;
                }
                break;
            case 9:
                // This case ignores the removal result, so it never sets disposable or requests a
                // redraw. It recycles the overlay's bitmap and clears the static field for every
                // registry.
                if (routeOverlay != null) {
                    mapView.removeOverlay(routeOverlay);
                    routeOverlay.recycleBitmap();
                    routeOverlay = null;
                }
                break;
            case 10:
                if (routeListOverlay != null) {
                    disposable = mapView.removeOverlay(routeListOverlay);
                    routeListOverlay = null;
                }
                break;
            case 11:
                if (scaleBarOverlay != null) {
                    disposable = mapView.removeOverlay(scaleBarOverlay);
                    scaleBarOverlay = null;
                }
                break;
            case 12:
                if (gridOverlay != null) {
                    disposable = mapView.removeOverlay(gridOverlay);
                    gridOverlay = null;
                }
                break;
            case 14:
                if (bboxOverlay != null) {
                    disposable = mapView.removeOverlay(bboxOverlay);
                    bboxOverlay = null;
                }
                break;
            case 21:
                // The overlay is taken off the map before recycle is called on it.
                if (surfaceImageOverlay != null) {
                    disposable = mapView.removeOverlay(surfaceImageOverlay);
                    surfaceImageOverlay.recycle();
                    surfaceImageOverlay = null;
                }
                break;
            case 22:
                if (citiesOverlay != null) {
                    disposable = mapView.removeOverlay(citiesOverlay);
                    citiesOverlay = null;
                }
                break;
            case 23:
                if (centerCoordsOverlay != null) {
                    disposable = mapView.removeOverlay(centerCoordsOverlay);
                    centerCoordsOverlay = null;
                }
                break;
            case 24:
                if (markerOverlay != null) {
                    disposable = mapView.removeOverlay(markerOverlay);
                    markerOverlay = null;
                }
                break;
            case 25:
                if (measureOverlay != null) {
                    disposable = mapView.removeOverlay(measureOverlay);
                    measureOverlay = null;
                }
                break;
        }

        if (disposable) {
            mapView.requestRedraw();
        }
    }

    /**
     * Removes the routes with these ids from the route list overlay. If this leaves no routes, the
     * route list overlay is hidden and dropped, so a later getOverlay(10) creates a fresh one.
     */
    void removeRoutes(final Context ctx, final ArrayList<Long> ids) {
        // Uses the route count left after removal to decide whether to drop the overlay.
        if (routeListOverlay != null) {
            routeListOverlay.removeRoutes(ids);
            if (routeListOverlay.getRouteCount() == 0) {
                routeListOverlay.setVisible(false);
                removeOverlay(10);
            }
        }
    }

    @Override
    public void onItemsRemoved(ItemType type, long[] ids) {
        switch (type) {
            case WAYPOINT:
                if (ids != null && ids.length > 0) {
                    ArrayList<Long> removedIds = new ArrayList<>();
                    for (long id : ids) {
                        removedIds.add(id);
                    }
                    removeWaypoints(appContext, removedIds);
                }
                break;
            case TRACK:
                if (trackOverlay != null)
                    trackOverlay.hideRoutes(ids);
        }
    }

    /**
     * Builds the set of allowed type ids from the state flags. Each of the flag values 144, 66 and
     * 288 admits one overlay together with the location overlay (6), and the alwaysVisible ids are
     * always added. Any overlay on the map whose id is not in the set is removed. For example,
     * flags that match only 66 allow {5, 6, 1, 11, 9}, so a grid (12) is removed.
     */
    synchronized void removeUnlistedOverlays(int stateFlags) {
        HashSet<Integer> allowed = new HashSet<>();

        if (BitFlags.hasFlag(stateFlags, 144)) {
            allowed.add(7);
            allowed.add(6);
        }

        if (BitFlags.hasFlag(stateFlags, 66)) {
            allowed.add(5);
            allowed.add(6);
        }

        if (BitFlags.hasFlag(stateFlags, 288)) {
            allowed.add(10);
            allowed.add(6);
        }

        allowed.addAll(alwaysVisible);

        // The overlays are copied into a local list before any of them is removed.
        ArrayList<BaseOverlay> ovls = new ArrayList<>();
        ovls.addAll(mapView.getMapOverlays());
        ovls.addAll(mapView.getViewOverlays());

        final int size = ovls.size();
        BaseOverlay bOvl;
        boolean shouldDispose = false;
        for (int i = 0; i < size; i++) {
            bOvl = ovls.get(i);
            int overlayId = overlayTypeId(bOvl.getClass());
            // An unmapped class has id -1. It is never in the allowed set, so it sets
            // shouldDispose even though removeOverlay(-1) does nothing.
            if (!allowed.contains(overlayId)) {
                removeOverlay(overlayId);
                shouldDispose = true;
            }
        }

        if (shouldDispose) {
            mapView.requestRedraw();
        }
    }

    /**
     * Most cases test only whether the field is set. Cases 11 and 26 also require the overlay to
     * be visible. Any id not listed, such as 1, 8, 9 or 12, reports false even when that overlay
     * is on the map.
     */
    boolean isOverlayActive(int ovlId) {
        boolean result = false;
        switch (ovlId) {
            case 2:
                result = waypointOverlay != null;
                break;
            case 3:
                result = trackOverlay != null;
                break;
            case 5:
                result = trackRecordOverlay != null;
                break;
            case 6:
                result = locationOverlay != null;
                break;
            case 7:
                result = gotoOverlay != null;
                break;
            case 10:
                result = routeListOverlay != null;
                break;
            case 21:
                result = surfaceImageOverlay != null;
                break;
            case 11:
                result = scaleBarOverlay != null && scaleBarOverlay.isVisible();
                break;
            case 26:
                result = osmFeaturesOverlay != null && osmFeaturesOverlay.isVisible();
                break;
        }
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Resources res = appContext.getResources();
        // A breadcrumb toggle can swap the live-track overlay for the other class.
        if (StyleDefaults.liveTrackTypeBcKey.equals(key)) {
            updateTrackOverlay();
        } else if (StyleDefaults.liveTrackColorKey.equals(key)) {
            if (trackRecordOverlay != null) {
                final int defColor = res.getColor(R.color.track_blue);
                trackRecordOverlay.setColor(sharedPreferences.getInt(key, defColor));
            }
        } else if (StyleDefaults.liveTrackWidthKey.equals(key)) {
            if (trackRecordOverlay != null) {
                float defWidth = res.getDimension(R.dimen.dip3);
                trackRecordOverlay.setLineWidth(sharedPreferences.getFloat(key, defWidth));
            }
        } else if (StyleDefaults.trackColorKey.equals(key)) {
            if (trackOverlay != null) {
                List<Long> ids = trackOverlay.getRouteIds();
                if (ids != null && ids.size() > 0) {
                    final int defColor = res.getColor(R.color.track_blue);
                    // Only the first route id takes the preference colour, which matches slot 0 of
                    // trackColor. The other loaded tracks keep their fixed colours.
                    trackOverlay.setRouteColor(ids.get(0), sharedPreferences.getInt(key, defColor));
                }
            }
        } else if (StyleDefaults.trackWidthKey.equals(key)) {
            if (trackOverlay != null) {
                float defWidth = res.getDimension(R.dimen.dip3);
                trackOverlay.setStrokeWidth(sharedPreferences.getFloat(key, defWidth));
            }
        } else if (StyleDefaults.locOverlayColorKey.equals(key)) {
            if (locationOverlay != null) {
                locationOverlay.setArrowColor(sharedPreferences.getInt(StyleDefaults.locOverlayColorKey, res.getColor(R.color.loc_overlay_arrow)));
            }
        } else if (StyleDefaults.locOverlayWidthKey.equals(key)) {
            if (locationOverlay != null) {
                locationOverlay.setScale(sharedPreferences.getFloat(StyleDefaults.locOverlayWidthKey, 1));
            }
        } else if (StyleDefaults.routeColorKey.equals(key)) {
            final RouteOverlay2 ovl = routeListOverlay;
            if (ovl != null) {
                int routeColor = sharedPreferences.getInt(StyleDefaults.routeColorKey, res.getColor(R.color.route_green));
                // The route colour replaces palette entry 0 only.
                ovl.setPaletteColor(0, routeColor);
            }
        } else if (StyleDefaults.routeWidthKey.equals(key)) {
            final RouteOverlay2 ovl = routeListOverlay;
            if (ovl != null) {
                float routeWidth = sharedPreferences.getFloat(StyleDefaults.routeWidthKey, res.getDimension(R.dimen.dip3));
                ovl.setLineWidth(routeWidth);
            }
        } else if ("mrkr.textsize".equals(key)) {
            if (markerOverlay != null) {
                markerOverlay.setTextSize(textSize());
            }
        } else if ("cb_gridoverlay_enabled".equals(key)) {
            if (sharedPreferences.getBoolean("cb_gridoverlay_enabled", false)) {
                if (gridOverlay == null) {
                    // Runs only when no grid exists yet. getOverlay(12) adds it at GROUND, and it
                    // is then made visible.
                    getOverlay(12).setVisible(true);
                }
            } else {
                if (gridOverlay != null) {
                    // Disabling the grid removes it entirely, so enabling it again builds a new
                    // one with the current type and label size.
                    removeOverlay(12);
                }
            }
        } else if ("list_gridoverlay_type".equals(key)) {
            if (gridOverlay != null) {
                gridOverlay.setGridType(gridType(sharedPreferences.getString(key, "latlon")));
            }
        } else if ("list_gridoverlay_labelsize".equals(key)) {
            if (gridOverlay != null) {
                gridOverlay.setTextSize(labelSize(sharedPreferences));
            }
        }
    }
}
