/*
 * Maps integer icon ids to drawable-backed Icon objects and draws them anchored at a point. getIds
 * exposes the id lists for two types, and every id in them has a case in getIcon. getIcon builds
 * an Icon from its switch on first request and caches it per factory in a HashMap, throwing for
 * any other id. Each Icon loads its drawable once, fixes its bounds to the intrinsic size, and
 * precomputes a hotspot from fractional anchors, which draw uses to put that anchor on the given
 * point.
 */
package com.miberen.mapapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import de.miberen.tilemapview.TilemapViewResources.DimenIds;
import de.miberen.tilemapview.TilemapViewResources.DrawableIds;
import de.miberen.tilemapview.TilemapViewResources.StringIds;

public class WaypointIconFactory {

    /**
     * getIds returns this array itself, so a caller writing into it changes it for every other
     * caller.
     */
    private static final int[] iconIds = new int[]{
            0, 1, 2, 3, 4,
            5, 6, 7, 8, 9,
            21, 20, 22, 24, 23,
            25, 26, 27, 28, 29
    };

    private static final int[] trackIds = new int[]{100, 101};

    /**
     * Returns the icon ids of a type: 0 for waypoint icons, 1 for track start/end markers.
     */
    public static int[] getIds(int type) {
        // Any type other than 0 or 1 throws IllegalArgumentException.
        switch (type) {
            case 0:
                return iconIds;
            case 1:
                return trackIds;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Per factory instance and unsynchronized. Keys are boxed Integers.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Icon> iconCache = new HashMap<>();

    private final Resources resources;

    public WaypointIconFactory(Context ctx) {
        this.resources = ctx.getResources();
    }

    /**
     * For example, the first getIcon(5) builds a centre-anchored small circle and caches it, and
     * later calls return that same Icon. An unsupported id such as 10 throws and caches nothing.
     */
    public Icon getIcon(int id) {
        Icon icon;
        if (iconCache.containsKey(id)) {
            icon = iconCache.get(id);
        } else {
            switch (id) {
                case 0:
                    // The five place pins anchor at the bottom centre, pass a rotation of -1 and
                    // request a halo.
                    icon = new Icon(id, resources, DrawableIds.waypoint_place_blue_24dp, .5f, 1f, -1, true, -1);
                    break;
                case 1:
                    icon = new Icon(id, resources, DrawableIds.waypoint_place_green_24dp, .5f, 1f, -1, true, -1);
                    break;
                case 2:
                    icon = new Icon(id, resources, DrawableIds.waypoint_place_red_24dp, .5f, 1f, -1, true, -1);
                    break;
                case 3:
                    icon = new Icon(id, resources, DrawableIds.waypoint_place_orange_24dp, .5f, 1f, -1, true, -1);
                    break;
                case 4:
                    icon = new Icon(id, resources, DrawableIds.waypoint_place_yellow_24dp, .5f, 1f, -1, true, -1);
                    break;
                case 5:
                    // Small circles and the category icons below are centred, with rotation 0, no
                    // halo and group -1.
                    icon = new Icon(id, resources, DrawableIds.waypoint_small_circle_blue_24dp, .5f, .5f);
                    break;
                case 6:
                    icon = new Icon(id, resources, DrawableIds.waypoint_small_circle_green_24dp, .5f, .5f);
                    break;
                case 7:
                    icon = new Icon(id, resources, DrawableIds.waypoint_small_circle_red_24dp, .5f, .5f);
                    break;
                case 8:
                    icon = new Icon(id, resources, DrawableIds.waypoint_small_circle_orange_24dp, .5f, .5f);
                    break;
                case 9:
                    icon = new Icon(id, resources, DrawableIds.waypoint_small_circle_yellow_24dp, .5f, .5f);
                    break;
                case 21:
                    icon = new Icon(id, resources, DrawableIds.waypoint_attraction, .5f, .5f);
                    break;
                case 20:
                    icon = new Icon(id, resources, DrawableIds.waypoint_campground, .5f, .5f);
                    break;
                case 22:
                    icon = new Icon(id, resources, DrawableIds.waypoint_food, .5f, .5f);
                    break;
                case 23:
                    icon = new Icon(id, resources, DrawableIds.waypoint_sleep, .5f, .5f);
                    break;
                case 24:
                    icon = new Icon(id, resources, DrawableIds.waypoint_mobile_home, .5f, .5f);
                    break;
                case 25:
                    icon = new Icon(id, resources, DrawableIds.waypoint_hiking_hut, .5f, .5f);
                    break;
                case 26:
                    icon = new Icon(id, resources, DrawableIds.waypoint_sleeping_hut, .5f, .5f);
                    break;
                case 27:
                    icon = new Icon(id, resources, DrawableIds.waypoint_extinguisher, .5f, .5f);
                    break;
                case 28:
                    icon = new Icon(id, resources, DrawableIds.waypoint_fishing, .5f, .5f);
                    break;
                case 29:
                    icon = new Icon(id, resources, DrawableIds.waypoint_swimming, .5f, .5f);
                    break;
                case 100:
                    // The track markers use the six-argument constructor, so the StringIds value
                    // is stored as the icon's groupId. anchorY is that fraction of the drawable's
                    // height.
                    icon = new Icon(id, resources, DrawableIds.map_track_start, .5f, 0.96330273f, StringIds.start);
                    break;
                case 101:
                    icon = new Icon(id, resources, DrawableIds.map_track_end, .5f, 0.96330273f, StringIds.end);
                    break;

                default:
                    throw new IllegalArgumentException("unsupported type!");
            }
            if (icon != null)
                iconCache.put(id, icon);
        }

        return icon;
    }

    /**
     * Draw the icon on the canvas, using the given coordinates as the anchor point.
     */
    public void drawIcon(Canvas canvas, int id, float x, float y) {
        Icon icon = getIcon(id);
        // Unsupported ids throw from getIcon rather than drawing nothing.
        if (icon != null)
            icon.draw(canvas, x, y);
    }

    public static class Icon {

        private final int iconId;
        private final int drawableId;
        private Drawable drawable;
        /**
         * The hotspot is the anchor fraction times the intrinsic size. For example, anchor (0.5,
         * 1) on a 48 by 48 drawable gives (24, 48).
         */
        private float hotspotX;
        private float hotspotY;
        public final float anchorX;
        public final float anchorY;
        public final float rotation;
        public final int width;
        public final int height;
        private final boolean hasHalo;
        /**
         * Only created when hasHalo is true. draw touches them only in that case.
         */
        private Paint haloPaint;
        private float haloRadius;
        private final int groupId;

        /**
         * Rotation 0, no halo and group -1.
         */
        private Icon(int iconId, Resources resources, int drawableId, float anchorX, float anchorY) {
            this(iconId, resources, drawableId, anchorX, anchorY, 0, false, -1);
        }

        private Icon(int iconId, Resources resources, int drawableId, float anchorX, float anchorY, int groupId) {
            this(iconId, resources, drawableId, anchorX, anchorY, 0, false, groupId);
        }


        private Icon(int iconId, Resources resources, int drawableId, float anchorX, float anchorY, float rotation, boolean hasHalo, int groupId) {
            this.iconId = iconId;
            this.drawableId = drawableId;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.rotation = rotation;
            // Loaded once per Icon, with bounds fixed at the intrinsic size, so draw only
            // translates. Cached Icons share this one drawable across all draws.
            this.drawable = resources.getDrawable(drawableId);
            this.width = drawable.getIntrinsicWidth();
            this.height = drawable.getIntrinsicHeight();
            this.drawable.setBounds(0, 0, width, height);
            this.hotspotX = anchorX * width;
            this.hotspotY = anchorY * height;

            this.hasHalo = hasHalo;
            if (hasHalo) {
                this.haloPaint = new Paint();
                this.haloPaint.setAntiAlias(true);
                this.haloRadius = resources.getDimension(DimenIds.dp5);
            }
            this.groupId = groupId;
        }

        public int getIconId() {
            return iconId;
        }

        /**
         * The halo is drawn centred on the target point before the hotspot shift, so the drawable
         * lands on top with its anchor there. For example, anchor (0.5, 1) and 48 by 48 drawn at
         * (100, 200) covers x 76 to 124 and y 152 to 200. save and restore undo both translations.
         */
        public void draw(Canvas canvas, float x, float y) {
            canvas.save();
            canvas.translate(x, y);
            if (hasHalo) {
                // The shared paint's colour is set before each circle. The inner circle has half
                // the halo radius.
                haloPaint.setColor(0x99ffffff);
                canvas.drawCircle(0, 0, haloRadius, haloPaint);
                haloPaint.setColor(0x99000000);
                canvas.drawCircle(0, 0, haloRadius * .5f, haloPaint);
            }
            canvas.translate(-hotspotX, -hotspotY);
            drawable.draw(canvas);
            canvas.restore();
        }

        public int getDrawableId() {
            return drawableId;
        }
    }
}
