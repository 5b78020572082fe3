/*
 * Renders a tile map as a custom Android view. The view holds a geographic centre, an integer tile
 * zoom level and a screen transform (base scale times over-zoom factor, plus rotation about the
 * view centre). Each draw projects the centre to world pixels, finds the range of tile numbers
 * that covers the visible box, passes one matrix per visible tile to a tile renderer, and then
 * draws the map overlays and view overlays. Pan, pinch and rotate gestures, and zoom or rotation
 * animations, edit transformMatrix frame by frame; when they finish, the offset is folded back
 * into latitude, longitude and zoomLevel, and the matrix is rebuilt from scale and rotation alone.
 * initialize must run before anything draws, and the tile request queue, touch handler and
 * renderer exist only once the view has a size.
 */
package com.miberen.mapapp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.CircularRange;
import com.miberen.mapapp.util.GeoMath;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.GeometryUtils;
import com.miberen.mapapp.util.MathUtil;
import com.miberen.mapapp.util.MatrixInterpolator;
import de.miberen.tilemapview.TilemapViewResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom view to draw the tiles layer after layer.
 */
public class ScreenTileMapView extends View implements IndexedItemListener, MapView {

    /* ------ Config related ------ */

    private float baseScale = 1f;
    /**
     * Read only when initTileLayers builds a new ScreenTileManager, so it affects only renderers
     * built after it changes.
     */
    private boolean useTileFade = true;

    /* ------ Tiles related ------ */

    private File fileRoot, cacheDir;
    /**
     * Built again in initTileLayers on each size change and stays null until the view is
     * initialized and laid out; reset() and the draw paths assume it exists.
     */
    private ScreenTileManager tileLayerRenderer;
    /**
     * Tile column and row of the tile that holds the map centre at the current level, worked out
     * again at the start of each draw; isTileVisible treats that tile as visible without testing
     * it.
     */
    private int tileScreenOriginX;
    private int tileScreenOriginY;
    /**
     * Lowest level i at which one tile scaled by 2^i is wider than the view's larger side. For a
     * larger side of 1080 and 256-pixel tiles, i = 0, 1, 2 give quotients 4, 2, 1, and i = 3 gives
     * 0, so the value is 3.
     */
    private int uniqueTileZoomLevel;
    /**
     * Pixel edge length of one tile in the current base cache. It stays 0 until the first
     * setTileCache, which makes that call skip the zoom adjustment for a tile size change.
     */
    private int tileSize;

    /* ------ Lat/Lon and coords ------ */

    private double latitude, longitude;
    /**
     * World pixel position of the map centre at zoomLevel, cached by each draw pass and read by
     * tileScreenX and tileScreenY.
     */
    private double pixelX; // lon
    private double pixelY; // lat
    /**
     * Measures the edge lengths of a bounding box in getZoomLevelForBounds.
     */
    private final GeoMath geoDistance = new GeoMath();

    /**
     * Integer tile level. setZoomLevel, zoomTo, setTileCache and initialize keep it within the
     * tile cache's minimum and maximum levels.
     */
    private int zoomLevel;
    /**
     * Created in initialize; every geo and screen conversion goes through it, so none of them work
     * before that call.
     */
    private TileMath projection;

    /* ------ Overlays ------ */

    private HashMap<OverlayPosition, BaseOverlay> overlayLayers;
    /**
     * Overlays drawn right after the tiles with the map transform. Adding and drawing both lock on
     * the list itself.
     */
    private ArrayList<BaseOverlay> mapOverlays = new ArrayList<>();
    private ArrayList<BaseOverlay> viewOverlays = new ArrayList<>();
    /**
     * When false, overlays are skipped on frames where animating is true; at rest they are drawn
     * either way. Set through flag bit 32.
     */
    private boolean drawOverlays = true;
    private boolean tapZoomEnabled = true;

    /* ------ Views and Sizes ------ */

    private int viewWidth,
            viewHeight,
            centerX,
            centerY,
            bitmapCenterX,
            bitmapCenterY;

    /**
     * left and top stay 0; onSizeChanged sets right and bottom, so the rectangle is the view in
     * its own pixel coordinates.
     */
    private RectF viewRect = new RectF();
    /**
     * Default pivot for zoomTo when no pivot is given; updated on each size change.
     */
    private PointF centerPoint = new PointF();

    /**
     * Application context, used in onDraw to load the waiting text.
     */
    private final Context appContext;
    private int iconSizeSmall, iconSizeLarge;

    /* ------ Callbacks & Handlers ------ */

    private TileMapViewCallback callback;
    /**
     * When ScreenTile.animate is set, each message invalidates the view and posts the next one 25
     * ms later, so the view redraws about 40 times per second.
     */
    private Handler redrawHandler;

    /* ------ Additional internal things ------ */

    private boolean initialized, mapReadyNotified, offline;
    /**
     * Tile loader sized to the number of tiles that fit on screen. This view is its
     * IndexedItemListener and gets status changes through onItemChanged.
     */
    private TileCache tileRequestQueue;
    /**
     * Reused by each draw pass to hold the geographic box around the rotated view.
     */
    private BBox visibleBox = new BBox();
    private TouchHandler touchController;
    /**
     * Replaced by a new configured paint in initialize.
     */
    private Paint tilePaint = new Paint();
    private TextPaint waitingTextPaint = new TextPaint();
    /**
     * Maps layout coordinates, which have the map centre at the view centre, to screen pixels. At
     * rest it holds the scale and rotation about the view centre; gestures and animations add
     * translation and extra scale on top. Writes lock on the matrix itself.
     */
    private Matrix transformMatrix = new Matrix(),
            tileMatrix = new Matrix();
    /**
     * tileCache is the base map layer; tiledOverlayTileCache is an optional second layer handed to
     * the renderer.
     */
    private TileCacheInfo tileCache, tiledOverlayTileCache;

    /**
     * Scratch corners for isTileVisible, filled with PointF instances in the constructor so the
     * per-tile test does not allocate.
     */
    private PointF[] cornerPoints = new PointF[4];
    /**
     * Scratch geographic points reused across draws and bounds calculations.
     */
    private AGeoPoint centerGeo = new AGeoPoint(),
            topLeftGeo = new AGeoPoint(),
            topRightGeo = new AGeoPoint(),
            bottomRightGeo = new AGeoPoint(),
            bottomLeftGeo = new AGeoPoint();

    /**
     * Map rotation in screen degrees as passed to Matrix.postRotate. getHeading turns it back into
     * a heading with 360 minus the angle.
     */
    private float rotationAngle;
    /**
     * Bit set written by setFlag (1 long press, 8 rotation, 16 over-zoom, 32 overlays while
     * animating) and saved in SavedState.
     */
    private int stateFlags;

    /* ------ Zoom & Animation related ------ */

    private boolean overZoomEnabled = true;
    private int overZoomStep = 0;
    private float overZoomFactor = 1f;
    /**
     * Reused across animateZoom calls; each call gives it a new start and end matrix.
     */
    private MatrixInterpolator matrixAnimator;
    private ValueAnimator zoomAnimator;
    /**
     * animating marks frames produced by a gesture or animation. zoomAnimating is set only by
     * animateZoom and makes a gesture end leave the matrix alone.
     */
    private boolean animating, zoomAnimating;
    private float roundedCornersRadius;

    /**
     * zoomTo animates a level change only when at least 350 ms have passed since the previous
     * zoomTo.
     */
    private long lastZoomTime;

    /* ------ Rotation ------ */

    private boolean rotationEnabled = true,
            drawSuspended = false;

    /* ------ Flags & Debug ------ */

    private int debugOptions = 0x0;

    /**
     * Detects single and double taps; created in initialize.
     */
    private GestureDetector gestureDetector;

    /**
     * Saves the flag bits and over-zoom state across instance-state saves. The writes in
     * writeToParcel must stay in the same order as the reads in the Parcel constructor.
     */
    static class SavedState extends BaseSavedState {
        int savedDebugOptions;
        int savedOverZoomStep;
        float savedOverZoomFactor;
        /**
         * Constructor called from {@link ScreenTileMapView#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            savedDebugOptions = in.readInt();
            savedOverZoomStep = in.readInt();
            // A stored factor below 1 is restored as 1.
            savedOverZoomFactor = Math.max(1f, in.readFloat());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedDebugOptions);
            out.writeInt(savedOverZoomStep);
            out.writeFloat(savedOverZoomFactor);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public ScreenTileMapView(final Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context The context to use
     * @param attrs XML attributes
     */
    public ScreenTileMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Only the application context is kept; onDraw uses it to load the waiting text.
        appContext = context.getApplicationContext();

        // Fills the array once with reusable points so isTileVisible can overwrite them for each
        // tile.
        for(int i = 0; i < cornerPoints.length; i++){
            cornerPoints[i] = new PointF();
        }

        final Resources res = context.getResources();

        iconSizeSmall = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp24);
        iconSizeLarge = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp42);

        // Paint for the waiting message, centred on the view centre by onDraw while the tile cache
        // is not ready.
        waitingTextPaint.setTextSize(res.getDimensionPixelSize(TilemapViewResources.DimenIds.sp14));
        waitingTextPaint.setAntiAlias(true);
        waitingTextPaint.setTextAlign(Paint.Align.CENTER);
        waitingTextPaint.setColor(0xFF333333);
    }

    /**
     * Offscreen drawing helpers, created on the first drawBitmapAt and dropped by reset(), which
     * makes the next call create them again.
     */
    private Matrix bitmapMatrix;
    private Paint bitmapPaint;
    private Canvas bitmapCanvas;

    /**
     * Touch gesture callbacks handling panning, pinch zoom and rotation of the map.
     */
    private TouchHandler.TouchCallbacks touchListener;

    /**
     * Creates the touch callbacks once and keeps them. initTileLayers passes the same instance to
     * each new TouchHandler, so pinch state held here outlives rebuilds.
     */
    private TouchHandler.TouchCallbacks getTouchListener() {
        if (touchListener == null) {
            touchListener = new TouchHandler.TouchCallbacks() {
                // Carry the level change worked out in onGestureEnd over to the animation end
                // listener, which applies it.
                private int targetZoom, zoomDelta;
                private float pinchScale = 1f;
                private boolean pinching;

                @Override
                public boolean onDown() {
                    return true;
                }

                @Override
                public boolean onPinchBegin() {
                    // Each pinch starts from a factor of 1. Setting animating makes the renderer
                    // and overlays treat the frames as animated.
                    pinchScale = 1f;
                    pinching = true;
                    animating = true;
                    return true;
                }

                @Override
                public boolean onScale(float cx, float cy, float scaleFactor, float dx, float dy) {
                    // Running product of the step factors since the pinch began; steps of 1.2 and
                    // then 1.5 give 1.8.
                    pinchScale = pinchScale * scaleFactor;

                    synchronized (transformMatrix) {
                        // The finger movement is applied first and the scale about the focus
                        // second, so the point under the fingers stays under them as the map
                        // grows.
                        transformMatrix.postTranslate(dx, dy);
                        transformMatrix.postScale(scaleFactor, scaleFactor, cx, cy);
                    }
                    invalidate();
                    return true;
                }

                @Override
                public boolean onScroll(float fx, float fy) {
                    synchronized (transformMatrix) {
                        transformMatrix.postTranslate(fx, fy);
                    }
                    invalidate();
                    return true;
                }

                @Override
                public void onPinchEnd(float x, float y) {
                }

                @Override
                public boolean onRotate(float cx, float cy, float angle) {
                    // When rotation is disabled it returns false and leaves the matrix and angle
                    // unchanged.
                    if (rotationEnabled) {
                        synchronized (transformMatrix) {
                            transformMatrix.postRotate(angle, cx, cy);
                            // The angle adds up without wrapping, so it can go past 360 or below
                            // 0; listeners get its negation.
                            rotationAngle += angle;
                        }

                        invalidate();
                        if (callback != null) {
                            callback.onHeadingChanged(-rotationAngle);
                        }

                        return true;
                    }
                    return false;
                }

                @Override
                public void onUp() {
                }

                @Override
                public void onGestureEnd(float x, float y) {
                    // With no tile cache there are no zoom limits to clamp to, so the gesture is
                    // not settled.
                    if (tileCache == null) {
                        return;
                    }

                    /* no animation running */
                    if (!zoomAnimating) {
                        if (pinching) {
                            transformMatrix.getValues(matrixValues);

                            // Convert the pinch factor to zoom steps: a factor of 2 is one level,
                            // 4 is two, 0.5 is minus one. Example: pinchScale 2.6 gives zoomSteps ≈
                            // 1.38, which rounds to zoomDelta 1.
                            float zoomSteps = (float) MathUtil.log2(pinchScale);

                            zoomDelta = (int) MathUtil.roundToDecimals(zoomSteps, 0);
                            targetZoom = zoomLevel + zoomDelta;

                            // Clamps the target to the cache's levels and recomputes the delta.
                            // Example: at level 17 with maximum 18, a delta of +2 becomes target
                            // 18 and delta +1.
                            if (targetZoom < tileCache.getMinZoomLevel()) {
                                targetZoom = tileCache.getMinZoomLevel();
                                zoomDelta = targetZoom - zoomLevel;
                            } else if (targetZoom > tileCache.getMaxZoomLevel()) {
                                targetZoom = tileCache.getMaxZoomLevel();
                                zoomDelta = targetZoom - zoomLevel;
                            }

                            // The animation ends on the scale of the whole levels, 2^zoomDelta.
                            // With pinchScale 2.6 and zoomDelta 1, targetScale is 2 / 2.6 ≈
                            // 0.77. An exact pinch of 2 gives targetScale 1, so the view does
                            // not move before the zoom level switch. With no level change (a
                            // small pinch, or a clamp at the min/max level) it is the inverse of
                            // the whole pinch, so the map springs back to its size before it.
                            float targetScale = (float) (Math.pow(2, zoomDelta) / pinchScale);

                            // Shared with animateZoom and created on first use; it holds the
                            // matrix the animation ends on.
                            if (animMatrix == null) {
                                animMatrix = new Matrix();
                            }
                            synchronized (animMatrix) {
                                // The end matrix is the matrix left by the gesture with the
                                // correcting scale applied about the lift point, so the total
                                // scale since the pinch began is 2^zoomDelta.
                                animMatrix.set(transformMatrix);

                                animMatrix.postScale(targetScale, targetScale, x, y);
                            }
                            // Each frame blends from the gesture's end matrix to animMatrix and
                            // writes the blended values into transformMatrix.
                            final MatrixInterpolator interpolator = new MatrixInterpolator(transformMatrix, animMatrix);

                            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                            animator.setDuration(350);
                            animator.setInterpolator(new AccelerateDecelerateInterpolator());
                            animator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Reads the point under the view centre through the
                                    // still-scaled matrix and the old zoomLevel, so the new centre
                                    // is what the user sees in the middle at the end of the
                                    // animation.
                                    screenToGeo(centerX, centerY, centerGeo);

                                    synchronized (transformMatrix) {
                                        float s = baseScale * overZoomFactor;
                                        // Puts the matrix back to the rest scale and rotation; the
                                        // pan offset is dropped because the centre has just moved
                                        // to match it.
                                        transformMatrix.setScale(s, s, centerX, centerY);
                                        transformMatrix.postRotate(rotationAngle, centerX, centerY);
                                    }

                                    setMapCenter(centerGeo);
                                    // The level changes after recentring, and the new level's
                                    // tiles replace the 2^zoomDelta scale that the matrix carried.
                                    zoomLevel = zoomLevel + zoomDelta;

                                    animating = pinching = false;
                                    invalidate();

                                    /* fire callback if available */
                                    if (zoomDelta != 0 && callback != null) {
                                        callback.onZoomChanged(zoomLevel);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }
                            });
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float frac = (Float) animation.getAnimatedValue();
                                    interpolator.interpolate(frac, matrixValues);

                                    synchronized (transformMatrix) {
                                        transformMatrix.setValues(matrixValues);
                                    }
                                    invalidate();
                                }
                            });
                            animator.start();
                        } else {
                            // Pan or rotate gesture without a pinch: the point now under the view
                            // centre becomes the new map centre, and the matrix is rebuilt without
                            // any translation.
                            screenToGeo(centerX, centerY, centerGeo);

                            synchronized (transformMatrix) {
                                float zoomScale = baseScale * overZoomFactor;
                                transformMatrix.setScale(zoomScale, zoomScale, centerX, centerY);
                                transformMatrix.postRotate(rotationAngle, centerX, centerY);
                            }

                            setMapCenter(centerGeo);
                            invalidate();
                        }
                    }
                }

                @Override
                public void onLongPress(float x, float y) {
                    if (callback != null) {
                        callback.onLongPress(x,y);
                    }
                }
            };
        }

        return touchListener;
    }

    /**
     * Converts a heading to a screen rotation: 90 becomes 270 and 0 stays 0. Java's remainder
     * keeps the sign, so an input of 400 gives -40.
     */
    private float toScreenAngle(float angle) {
        return (360f - angle) % 360f;
    }

    private GeometryUtils lineClipper = new GeometryUtils();
    private PointF tmpPoint = new PointF();

    /**
     * Clip a line to the bounds of the map view.
     *
     * @param ignoredEdge Edge to ignore
     * @param lineP1 Start of line to check
     * @param lineP2 End of line to check
     * @param result Intersection point.
     * @return Id of the edge of -1 if not intersected.
     */
    private int findClipEdge(final int ignoredEdge, PointF lineP1, PointF lineP2, PointF result) {
        // Tests the edges in the order north (8), south (4), west (1), east (2), skipping
        // ignoredEdge, and returns the first edge the segment crosses, with the crossing written
        // to result. Passing 0 tests all four edges; passing a found edge to a second call finds
        // the other crossing of a segment that crosses twice.
        if (ignoredEdge != 8) {
            tmpPointC.set(0f, 0f);
            tmpPointD.set(viewWidth, 0f);

            if (lineClipper.lineIntersection(tmpPointC, tmpPointD, lineP1, lineP2, false, result)) {
                return 8; // north
            }
        }

        if (ignoredEdge != 4) {
            tmpPointC.set(0f, viewHeight);
            tmpPointD.set(viewWidth, viewHeight);
            if (lineClipper.lineIntersection(tmpPointC, tmpPointD, lineP1, lineP2, false, result)) {
                return 4; // south
            }
        }


        if (ignoredEdge != 1) {
            tmpPointC.set(0f, 0f);
            tmpPointD.set(0f, viewHeight);
            if (lineClipper.lineIntersection(tmpPointC, tmpPointD, lineP1, lineP2, false, result)) {
                return 1; // west
            }
        }

        if (ignoredEdge != 2) {
            tmpPointC.set(viewWidth, 0f);
            tmpPointD.set(viewWidth, viewHeight);
            if (lineClipper.lineIntersection(tmpPointC, tmpPointD, lineP1, lineP2, false, result)) {
                return 2; // east
            }
        }

        return -1;
    }

    /**
     * Projects latitude/longitude to screen coordinates.
     */
    private PointF latLonToScreen(double lat, double lon, PointF out) {
        // Returns null when the view has no size yet, even if out was given.
        if (viewWidth > 0 && viewHeight > 0) {
            if (out == null) {
                out = new PointF();
            }

            // World pixel of the view's top-left corner: the centre's world pixel minus half the
            // view. Subtracting it puts the map centre at (centerX, centerY); with a centre pixel
            // X of 1000 and centerX 540, a point at pixel 1100 lands at x = 640.
            final double centerPixelX = projection.lonToPixelX(this.longitude, zoomLevel, tileSize) - centerX;
            final double centerPixelY = projection.latToPixelY(this.latitude, zoomLevel, tileSize) - centerY;

            float pX = (float) (projection.lonToPixelX(lon, zoomLevel, tileSize) - centerPixelX);
            float pY = (float) (projection.latToPixelY(lat, zoomLevel, tileSize) - centerPixelY);

            out.x = pX;
            out.y = pY;
        } else {
            out = null;
        }
        return out;
    }

    private Matrix animMatrix;
    private float[] matrixValues = new float[9];

    /**
     * Animate a change in zoom level.
     *
     * @param zoomScale Zoom factor to animate to.
     * @param newZL New zoom level.
     * @param pivot Pivot point (e.g "zoom into this point")
     * @param dest New center point. May be <code>null</code>
     */
    private void animateZoom(float zoomScale, final int newZL, PointF pivot, final AGeoPoint dest) {
        // Blocks gesture-end handling until onAnimationEnd clears it.
        zoomAnimating = true;

        // Offset that moves the pivot to the view centre; a pivot at (700, 400) with the centre at
        // (540, 960) gives (-160, 560).
        float dx = centerX - pivot.x;
        float dy = centerY - pivot.y;

        zoomAnimator = ValueAnimator.ofFloat(0f, 1f);

        if (animMatrix == null) {
            animMatrix = new Matrix();
        }
        synchronized (transformMatrix) {
            animMatrix.set(transformMatrix);
        }
        // The target first shifts the pivot to the centre and then scales about the centre, so the
        // pivot's geographic point ends in the middle of the view, which is where dest puts the
        // map centre.
        animMatrix.postTranslate(dx, dy);
        animMatrix.postScale(zoomScale, zoomScale, centerX, centerY);

        if (matrixAnimator == null) {
            matrixAnimator = new MatrixInterpolator();
        }
        // The start matrix is the current transform, so an animation started in the middle of a
        // pan begins from the panned view.
        matrixAnimator.setMatrices(transformMatrix, animMatrix);

        zoomAnimator.setDuration(350);
        zoomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        zoomAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // dest is the geo point that was under the pivot; it becomes the centre, and the
                // new level takes the place of the animated scale.
                if (dest != null) {
                    latitude = dest.getLatitude();
                    longitude = dest.getLongitude();
                }

                animating = zoomAnimating = false;
                zoomLevel = newZL;

                synchronized (transformMatrix) {
                    // The rest matrix here is built from baseScale and rotation only.
                    transformMatrix.setScale(baseScale, baseScale, centerX, centerY);
                    transformMatrix.postRotate(rotationAngle, centerX, centerY);
                }

                invalidate();

                if (callback != null) {
                    callback.onZoomChanged(zoomLevel);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float frac = (Float) animation.getAnimatedValue();

                matrixAnimator.interpolate(frac, matrixValues);

                synchronized (transformMatrix) {
                    transformMatrix.setValues(matrixValues);
                }
                invalidate();
            }
        });
        zoomAnimator.start();
    }

    private CircularRange angleInterpolator = new CircularRange(360f);
    private float[] rotationRange = new float[2];

    /**
     * Rotate the map to the given angle.
     *
     * @param angle Angle to rotate the map to. 0° = north
     * @param animate Should the map rotation be animated?
     */
    private void rotateMap(final float angle, boolean animate, final boolean fireCallback) {
        // Without animation the rotation is applied at once and the callback fires only if
        // fireCallback is set; the animated branch fires it at the end in every case.
        if (animate == false) {
            rotationAngle = toScreenAngle(angle);
            synchronized (transformMatrix) {

                float scaled = baseScale * overZoomFactor;
                transformMatrix.setScale(scaled, scaled, centerX, centerY);
                transformMatrix.postRotate(rotationAngle, centerX, centerY);
            }
            if (fireCallback && callback != null) {
                callback.onHeadingChanged(angle);
            }
        } else {
            final float sAngle = toScreenAngle(angle);
            // Fills rotationRange with the start and end values the animator runs between; each
            // frame's value is passed through normalize before it is used.
            angleInterpolator.toShortestPair(rotationAngle, sAngle, rotationRange);

            ValueAnimator animator = ValueAnimator.ofFloat(rotationRange[0], rotationRange[1]);

            animator.setDuration(350);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ends on the exact converted heading rather than on the last interpolated
                    // frame's value.
                    rotationAngle = toScreenAngle(angle);
                    synchronized (transformMatrix) {
                        float scaled = baseScale * overZoomFactor;
                        transformMatrix.setScale(scaled, scaled, centerX, centerY);
                        transformMatrix.postRotate(rotationAngle, centerX, centerY);
                    }
                    if (callback != null) {
                        callback.onHeadingChanged(angle);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float interpAngle = (Float) animation.getAnimatedValue();

                    interpAngle = angleInterpolator.normalize(interpAngle);

                    synchronized (transformMatrix) {
                        final float scaled = baseScale * overZoomFactor;
                        transformMatrix.setScale(scaled, scaled, centerX, centerY);
                        transformMatrix.postRotate(interpAngle, centerX, centerY);
                    }
                    invalidate();

                    // Storing each frame's angle lets screen conversions during the animation use
                    // the angle shown on screen.
                    rotationAngle = interpAngle;
                }
            });
            animator.start();
        }
    }

    /**
     * Draw the tiles for the current zoom level.
     *
     * @param canvas Canvas to draw to.
     * @param tileScreenMatrix Base matrix for the transformation
     */
    private void drawTiles(Canvas canvas, Matrix tileScreenMatrix) {

        pixelX = projection.lonToPixelX(this.longitude, zoomLevel, tileSize);
        pixelY = projection.latToPixelY(this.latitude, zoomLevel, tileSize);
        tileScreenOriginX = (int) projection.pixelToTileX(pixelX, zoomLevel, tileSize);
        tileScreenOriginY = (int) projection.pixelToTileX(pixelY, zoomLevel, tileSize);

        /* Calc the BB to draw. */
        getViewBounds(visibleBox);

        AGeoPoint nw = visibleBox.getNorthWest(topLeftGeo);
        AGeoPoint se = visibleBox.getSouthEast(topRightGeo);

        /* The tile numbers to draw */
        int tileNoLeft = (int) Math.floor(projection.lonToTileX(nw.getLongitude(), zoomLevel, tileSize, false));
        int tileNoRight = (int) Math.ceil(projection.lonToTileX(se.getLongitude(), zoomLevel, tileSize, false));

        int tileNoTop = (int) Math.floor(projection.latToTileY(nw.getLatitude(), zoomLevel, tileSize, false));
        int tileNoBottom = (int) Math.ceil(projection.latToTileY(se.getLatitude(), zoomLevel, tileSize, false));

        /*
         * Check the offset in the cache. If > 0, then subtract one to include
         * all the tiles.
         */
        int zoomTileOffsetX = tileCache.getLayerOffset(zoomLevel);
        int zoomTileOffsetY = tileCache.getLayerOffset(zoomLevel);

        if (zoomTileOffsetX > 0 && tileNoLeft > 0) {
            tileNoLeft -= 1;
        }
        if (zoomTileOffsetY > 0 && tileNoTop > 0) {
            tileNoTop -= 1;
        }

        final int zoom = zoomLevel;

        // The renderer is updated with the centre tile and level before tiles are queued with
        // addTile, and draw renders what was queued.
        tileLayerRenderer.update(tileScreenOriginX, tileScreenOriginY, zoom, true);

        for (int no_y = tileNoTop; no_y <= tileNoBottom; no_y++) {
            for (int no_x = tileNoLeft; no_x <= tileNoRight; no_x++) {
                if (!isTileVisible(no_x, no_y)) {
                    continue;
                }

                float tx = tileScreenX(no_x);
                float ty = tileScreenY(no_y);

                /* Transformation matrices */
                tileMatrix.reset();
                // Places the tile in layout coordinates and then applies the caller's transform.
                tileMatrix.setTranslate(tx, ty);
                tileMatrix.postConcat(tileScreenMatrix);

                tileLayerRenderer.addTile(canvas, tileMatrix, no_x, no_y, zoom, tilePaint);
            }
        }

        tileLayerRenderer.draw(canvas, tilePaint, zoom);

        synchronized (this.mapOverlays) {
            for (BaseOverlay ov : mapOverlays) {
                ov.draw(canvas, this, tileScreenMatrix);
            }
        }
    }

    /**
     * Is the tile defined by the origins visible? Called for all tiles to
     * draw.
     *
     * @param tileOriginX X origin
     * @param tileOriginY Y origin
     * @return <code>true</code> if visible on the map.
     */
    private boolean isTileVisible(int tileOriginX, int tileOriginY) {
        if (tileOriginX == tileScreenOriginX && tileOriginY == tileScreenOriginY) {
            return true;
        }

        float left = tileScreenX(tileOriginX);
        float top = tileScreenY(tileOriginY);
        float right = left + tileSize;
        float bottom = top + tileSize;

        /* simple check: intersection */
        cornerPoints[0].set(left, top);
        cornerPoints[1].set(right, top);
        cornerPoints[2].set(right, bottom);
        cornerPoints[3].set(left, bottom);
        tmpPoint.set(centerX, centerY);

        /* project the corner points */
        for (int i = 0; i < 4; i++) {
            mapPointToScreen(cornerPoints[i]);
        }

        lineClipper.sortByDistanceFrom(cornerPoints, tmpPoint);

        if(viewRect.contains(cornerPoints[0].x, cornerPoints[0].y)){
            return true;
        } else if(viewRect.contains(cornerPoints[1].x, cornerPoints[1].y)){
            return true;
        }

        return lineClipper.clipLineToRect(cornerPoints[0], cornerPoints[1], viewRect);
    }

    private int pow2(int exp) {
        // Math.pow on doubles is exact for these small powers of two, so the cast loses nothing
        // for the exponents below 20 that initTileLayers uses.
        return (int) Math.pow(2d, exp);
    }

    /**
     * Convert map rotation to normal heading.
     *
     * @param angle Map angle.
     * @return Normal heading.
     */
    private float toMapAngle(float angle) {
        // Same formula as toScreenAngle, so the two undo each other for angles between 0 and 360:
        // a screen angle of 270 gives heading 90.
        return (360f - angle) % 360f;
    }

    /* ---- IndexedItemListener methods ---- */

    @Override
    public void onItemChanged(int status, TileRequest tileRequest) {
        // Only requests for the current zoom level matter. Status 1 triggers a redraw, status 3
        // fetches the bitmap, and other statuses are ignored.
        switch (status) {
            case 1:
                if (tileRequest.zoom == zoomLevel) {
                    postInvalidate();
                }
                break;
            case 3:
                if (tileRequest.zoom == zoomLevel) {
                    tileRequestQueue.getBitmap(tileRequest);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set a flag for this view.
     * Flag bits: 1 = touch handler long press, 16 = over zoom, 8 = rotation, 32 = overlays while animating.
     *
     * @param flag The flag to set.
     * @param enabled The flag.
     */
    public void setFlag(int flag, boolean enabled) {
        // flag may combine bits: 24 sets rotation and over-zoom together. Each bit present in flag
        // gets its side effect with the same enabled value.
        if (enabled) {
            stateFlags |= flag;
        } else {
            stateFlags &= ~flag;
        }

        // touchController exists only after initTileLayers has run, so bit 1 needs a view that has
        // been laid out.
        if (hasFlag(flag, 1)) {
            touchController.setLongPressEnabled(enabled);
        }

        if (hasFlag(flag, 16)) {
            overZoomEnabled = enabled;
            // Turning over-zoom off sets the step back to 0 and the factor back to 1.
            if (!overZoomEnabled) {
                overZoomStep = 0;
                overZoomFactor = 1f;
            }
        }
        // Acts only when the setting changes. Turning rotation off turns the map north-up without
        // firing the heading callback.
        if (hasFlag(flag, 8) && rotationEnabled != enabled) {
            rotationEnabled = enabled;

            if (!enabled) {
                /* reset to 0 degrees */
                rotateMap(0, false, false);
            }
        }
        if (hasFlag(flag, 32)) {
            drawOverlays = enabled;
        }
    }

    /**
     * Query the state of a flag of this view.
     *
     * @param flag The flag to query.
     * @return The state of the flag.
     */
    public boolean isFlagEnabled(int flag) {
        // Checks bits in the order 1, 16, 8 and answers for the first one present; bit 32 and
        // unknown bits give false.
        return hasFlag(flag, 1) ? touchController.isLongPressEnabled()
                : hasFlag(flag, 16) ? overZoomEnabled
                : hasFlag(flag, 8) ? rotationEnabled : false;
    }

    private boolean hasFlag(int flags, int flag) {
        // True if the two masks share any bit; comparing with > 0 holds for bits below the sign
        // bit.
        return (flags & flag) > 0;
    }

    /**
     * Set up the view with default lat, lon, zoom level.
     *
     * @param tileCacheInfo TileCache to use
     * @param lat Default latitude
     * @param lon Default longitude
     * @param zoom Default zoom level.
     */
    public void initialize(Context applicationContext, File fileRoot, TileCacheInfo tileCacheInfo, TileMapViewCallback callback, Drawable bg,
                           double lat, double lon, int zoom) {
        // The order matters: setTileCache runs first so the zoom clamp and tileSize are valid, and
        // initTileLayers runs last, after initialized is set, because it returns early until then.
        this.fileRoot = fileRoot;
        setTileCache(tileCacheInfo);
        this.callback = callback;

        try {
            // An empty .nomedia file tells Android's media scanner to skip the directory; failure
            // to create it is only logged.
            File f = new File(this.fileRoot, ".nomedia");
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (IOException ioe) {
            AppLog.logException(ioe);
        }

        this.cacheDir = applicationContext.getCacheDir();

        projection = new TileMath();

        if (bg != null) {
            setBackgroundDrawable(bg);
        } else {
            setBackgroundResource(TilemapViewResources.DrawableIds.tile_loading);
        }

        // Without this, View skips onDraw for a view without a background; a custom-drawn view
        // needs it off.
        setWillNotDraw(false);

        tilePaint = new Paint();
        tilePaint.setStyle(Paint.Style.STROKE);
        tilePaint.setStrokeWidth(1.0f);
        tilePaint.setAntiAlias(true);
        tilePaint.setFilterBitmap(true);
        tilePaint.setDither(true);

        this.latitude = lat;
        this.longitude = lon;

        /*
         * if a tileCache is set - check the upper zoom limit with the tile
         * caches zoom limit
         */
        this.zoomLevel = tileCacheInfo != null ? Math.max(tileCacheInfo.getMinZoomLevel(), Math.min(tileCacheInfo.getMaxZoomLevel(), zoom)) : zoom;

        gestureDetector = new GestureDetector(this.getContext(), new TapGestureListener());
        // Long presses are reported by the TouchHandler instead, so the detector does not report
        // them too.
        gestureDetector.setIsLongpressEnabled(false);

        initialized = true;
        initTileLayers();
    }

    @Override
    public void drawBitmap(Bitmap bitmap) {
        // Passing the view centre puts whatever is in the middle of the view at the middle of the
        // bitmap.
        drawBitmapAt(bitmap, centerX, centerY, 1f, null);
    }

    @Override
    public void drawBitmapAt(Bitmap bitmap, int geoX, int geoY, float currentHeading, ArrayList<Class<? extends BaseOverlay>> filter) {

        /* prepare */
        if (bitmapCanvas == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setAntiAlias(true);

            bitmapCanvas = new Canvas(bitmap);
            bitmapMatrix = new Matrix();
        }
        // The canvas is kept between calls, but each call draws into its own bitmap: a capture
        // after a print or the measuring magnifier gets a bitmap of another size.
        bitmapCanvas.setBitmap(bitmap);
        // Half sizes via a right shift; a 201-pixel width gives 100.
        bitmapCenterX = bitmap.getWidth() >> 1;
        bitmapCenterY = bitmap.getHeight() >> 1;

        final int color = 0xFFCCCCCC;
        bitmapCanvas.drawColor(color);

        /* update */

        final float scaled = baseScale * overZoomFactor;
        bitmapMatrix.setScale(scaled, scaled, centerX, centerY);
        bitmapMatrix.postRotate(rotationAngle, centerX, centerY);
        // Shifts the view point (geoX, geoY) to the bitmap centre: for view point (540, 960) and a
        // 200x200 bitmap the shift is (-440, -860), and the point lands at (100, 100).
        bitmapMatrix.postTranslate(-geoX + bitmapCenterX, -geoY + bitmapCenterY);

        drawTiles(bitmapCanvas, bitmapMatrix);
    }

    @Override
    public void getViewRect(Rect rect) {
        // Bounds in the parent's coordinates, as given by getLeft, getTop, getRight and getBottom.
        rect.set(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Adds an overlay below the topmost positioned overlays, or at the end of the stack if there are none.
     */
    @Override
    public void addOverlay(BaseOverlay layer) {
        addOverlayAt(layer, null);
    }

    @Override
    public void addOverlayAt(BaseOverlay layer, OverlayPosition position) {
        synchronized (mapOverlays) {
            if (position != null) {
                if (overlayLayers == null) {
                    overlayLayers = new HashMap<>();
                }

                overlayLayers.put(position, layer);

                switch (position) {
                    case GROUND:
                        mapOverlays.add(0, layer);
                        break;
                    case TOPMOST:
                        mapOverlays.add(layer);
                        break;
                    default:
                        break;
                }
            } else {
                // Without a position, the layer goes just below the lowest-index tracked TOPMOST
                // layer. When none is tracked, or the tracked one is no longer in the list
                // (indexOf gives -1), it is appended.
                int searchIdx = Integer.MAX_VALUE;

                if (overlayLayers != null) {
                    for (Map.Entry<OverlayPosition, BaseOverlay> entry : overlayLayers.entrySet()) {
                        if (entry.getKey() == OverlayPosition.TOPMOST) {
                            int topmostIndex = mapOverlays.indexOf(entry.getValue());
                            if (topmostIndex < searchIdx) {
                                searchIdx = topmostIndex;
                            }
                        }
                    }
                }

                if (searchIdx < 0 || searchIdx == Integer.MAX_VALUE) {
                    mapOverlays.add(layer);
                } else {
                    mapOverlays.add(searchIdx, layer);
                }
            }
        }
    }

    /**
     * We "can" draw.
     */
    @Override
    public boolean isDrawEnabled() {
        return true;
    }

    private PointF tmpPointA = new PointF(),
            tmpPointB = new PointF(),
            tmpPointC = new PointF(),
            tmpPointD = new PointF();
    private float[] tmpPointValues = new float[2];

    @Override
    public boolean intersectsScreen(double lat1, double lon1, double lat2, double lon2, PointF screenPointA, PointF screenPointB, boolean onlyVisibleLine) {
        geoToScreen(lat1, lon1, screenPointA, true);
        geoToScreen(lat2, lon2, screenPointB, true);

        boolean p1Inside = lineClipper.containsPoint(viewRect, screenPointA);
        boolean p2Inside = lineClipper.containsPoint(viewRect, screenPointB);

        if (p1Inside && p2Inside) {
            /* both inside */
            return true;
        } else if (p2Inside && !p1Inside) {
            // Only the start is outside, so the single edge crossing replaces it.
            findClipEdge(0, screenPointA, screenPointB, tmpPointA);
            screenPointA.set(tmpPointA);
            return true;
        } else if (p1Inside && !p2Inside) {
            findClipEdge(0, screenPointA, screenPointB, tmpPointB);
            screenPointB.set(tmpPointB);
            return true;
        } else if (!p1Inside && !p2Inside && lineClipper.clipLineToRect(screenPointA, screenPointB, viewRect)) {
            // The first call finds one crossing into tmpPointA; passing that edge as ignored makes
            // the second call find the other crossing into tmpPointB.
            findClipEdge(findClipEdge(0, screenPointA, screenPointB, tmpPointA), screenPointA, screenPointB, tmpPointB);

            if (onlyVisibleLine) {
                /* order the clipped points by their distance to the start point */
                if (lineClipper.distance(screenPointA, tmpPointA) > lineClipper.distance(screenPointA, tmpPointB)) {
                    screenPointA.set(tmpPointB);
                    screenPointB.set(tmpPointA);
                } else {
                    screenPointA.set(tmpPointA);
                    screenPointB.set(tmpPointB);
                }
            } else {
                screenPointA.set(tmpPointA);
                screenPointB.set(tmpPointB);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setZoomLevel(int zoomLevel) {
        // Returns false when there is no cache, the level is out of range or it equals the current
        // level; otherwise it jumps without animation.
        if (tileCache != null && zoomLevel >= tileCache.getMinZoomLevel() && zoomLevel <= tileCache.getMaxZoomLevel()) {
            if (zoomLevel != this.zoomLevel) {
                this.zoomLevel = zoomLevel;
                /* reset the overzoom */
                if (overZoomStep > 0) {
                    overZoomStep = 0;
                    overZoomFactor = 1f;
                    synchronized (transformMatrix) {
                        transformMatrix.setScale(baseScale, baseScale, centerX, centerY);
                        transformMatrix.postRotate(rotationAngle, centerX, centerY);
                    }
                }
                postInvalidate();

                if (callback != null) {
                    callback.onZoomChanged(zoomLevel);
                }
                return true;
            }
        }
        return false;
    }

    public boolean zoomIn(PointF pivot) {
        boolean result;

        // Dereferences tileCache, so it needs a cache to be set. At the highest level over-zoom
        // steps give factors 1.71, about 2.92 and about 5.0; after the third step the call falls
        // through to zoomTo, which rejects a level past the maximum.
        if (overZoomEnabled && zoomLevel >= tileCache.getMaxZoomLevel() && overZoomStep < 3) {
            overZoomStep++;
            overZoomFactor = (float) Math.pow(1.71, overZoomStep);

            synchronized (transformMatrix) {
                float s = baseScale * overZoomFactor;
                transformMatrix.setScale(s, s, centerX, centerY);
                transformMatrix.postRotate(rotationAngle, centerX, centerY);
            }
            invalidate();
            if (callback != null) {
                callback.onScale(overZoomFactor);
            }
            result = true;
        } else {
            result = zoomTo(zoomLevel + 1, pivot, showZoomAnimation);
        }

        return result;
    }

    private boolean showZoomAnimation = true;
    private AGeoPoint tmpGeo = new AGeoPoint();

    private boolean zoomTo(final int newZL, PointF pivot, boolean animate) {
        // Returns true only when the level actually changes.
        if (tileCache == null) {
            return false;
        }
        if (newZL < tileCache.getMinZoomLevel() || newZL > tileCache.getMaxZoomLevel()) {
            return false;
        }

        boolean result = false;

        final int targetZL = Math.max(0, Math.min(tileCache.getMaxZoomLevel(), newZL));

        if (targetZL != zoomLevel) {
            result = true;
        }

        if (result) {
            // The timestamp is updated on every accepted zoom, so two zooms less than 350 ms apart
            // make the second one jump without animation.
            long now = System.currentTimeMillis();
            long timeDiff = now - lastZoomTime;
            lastZoomTime = now;

            PointF zoomPivot;
            AGeoPoint target = null;

            // With no pivot the view zooms about its centre and keeps the centre; with a pivot,
            // the geo point under it becomes the new centre.
            if (pivot == null) {
                zoomPivot = centerPoint;
            } else {
                zoomPivot = pivot;
                target = screenToGeo(pivot.x, pivot.y, tmpGeo);
            }

            final boolean wasRunning = zoomAnimator != null && zoomAnimator.isRunning();
            if (animate && !wasRunning && timeDiff >= 350) {
                // 2 to the level difference: +1 gives 2 and -1 gives 0.5.
                float zoomScale = (float) Math.pow(2, targetZL - zoomLevel);
                animateZoom(zoomScale, targetZL, zoomPivot, target);
            } else {
                if (wasRunning) {
                    // ValueAnimator.cancel also delivers onAnimationEnd, so the listener set in
                    // animateZoom applies its level and centre before the lines below overwrite
                    // them.
                    zoomAnimator.cancel();
                    synchronized (transformMatrix) {
                        transformMatrix.setScale(baseScale, baseScale, centerX, centerY);
                        transformMatrix.postRotate(rotationAngle, centerX, centerY);
                    }
                }

                if (target != null) {
                    this.latitude = target.getLatitude();
                    this.longitude = target.getLongitude();
                }

                zoomLevel = targetZL;
                invalidate();

                if (callback != null) {
                    callback.onZoomChanged(newZL);
                }
            }
        }

        return result;
    }

    public boolean zoomOut(PointF pivot) {
        boolean result;

        // Undoes over-zoom steps before it leaves the level: from step 2 this goes to step 1 and
        // factor 1.71; at step 0 it asks zoomTo for the next lower level.
        if (overZoomEnabled && overZoomStep > 0) {
            overZoomStep--;
            overZoomFactor = (float) Math.pow(1.71, overZoomStep);
            synchronized (transformMatrix) {
                float s = baseScale * overZoomFactor;
                transformMatrix.setScale(s, s, centerX, centerY);
                transformMatrix.postRotate(rotationAngle, centerX, centerY);
            }
            invalidate();
            if (callback != null) {
                callback.onScale(overZoomFactor);
            }
            result = true;
        } else {
            result = zoomTo(zoomLevel - 1, pivot, showZoomAnimation);
        }

        return result;
    }

    @Override
    public AGeoPoint screenToGeo(float x, float y, AGeoPoint dest) {
        tmpPointValues[0] = x;
        tmpPointValues[1] = y;
        inverseMapPoints(tmpPointValues);
        return layoutToGeo(tmpPointValues[0], tmpPointValues[1], dest);
    }

    @Override
    public AGeoPoint getCenter(AGeoPoint geoPoint) {
        // A null argument gets a newly allocated point; otherwise the given point is filled and
        // returned.
        if (geoPoint == null) {
            geoPoint = new AGeoPoint();
        }
        geoPoint.setLocation(this.latitude, this.longitude);
        return geoPoint;
    }

    @Override
    public void panTo(double latitude, double longitude) {
        // Assigns the new center rather than adding an offset. Latitude is kept within -85 and
        // 85, and longitude is normalized.
        this.latitude = Math.max(-85.0, Math.min(85.0, latitude));
        this.longitude = GeoUtils.normalizeLongitude(longitude);
    }

    public void rotateTo(float angle, boolean animate) {
        // The public path always fires the heading callback.
        rotateMap(angle, animate, true);
    }

    @Override
    public PointF geoPointToScreen(AGeoPoint geoPoint, PointF out) {
        return geoToScreen(geoPoint.getLatitude(), geoPoint.getLongitude(), out, true);
    }

    @Override
    public PointF locationToScreen(Location location, PointF out) {
        return geoToScreen(location.getLatitude(), location.getLongitude(), out, true);
    }

    private AGeoPoint tmpBoundsGeo = new AGeoPoint();

    @Override
    public void getViewBounds(BBox box) {
        /* screen top/left */
        screenToGeo(0f, 0f, tmpBoundsGeo);
        double minLon = tmpBoundsGeo.getLongitude();
        double maxLon = tmpBoundsGeo.getLongitude();
        double minLat = tmpBoundsGeo.getLatitude();
        double maxLat = tmpBoundsGeo.getLatitude();

        /* screen top/right */
        screenToGeo(viewWidth, 0f, tmpBoundsGeo);
        minLon = Math.min(minLon, tmpBoundsGeo.getLongitude());
        minLat = Math.min(minLat, tmpBoundsGeo.getLatitude());
        maxLon = Math.max(maxLon, tmpBoundsGeo.getLongitude());
        maxLat = Math.max(maxLat, tmpBoundsGeo.getLatitude());

        /* screen bottom/left */
        screenToGeo(0f, viewHeight, tmpBoundsGeo);
        minLon = Math.min(minLon, tmpBoundsGeo.getLongitude());
        minLat = Math.min(minLat, tmpBoundsGeo.getLatitude());
        maxLon = Math.max(maxLon, tmpBoundsGeo.getLongitude());
        maxLat = Math.max(maxLat, tmpBoundsGeo.getLatitude());

        /* screen bottom/right */
        screenToGeo(viewWidth, viewHeight, tmpBoundsGeo);
        minLon = Math.min(minLon, tmpBoundsGeo.getLongitude());
        minLat = Math.min(minLat, tmpBoundsGeo.getLatitude());
        maxLon = Math.max(maxLon, tmpBoundsGeo.getLongitude());
        maxLat = Math.max(maxLat, tmpBoundsGeo.getLatitude());

        // Passed as max latitude, max longitude, min latitude, min longitude.
        box.set(maxLat, maxLon, minLat, minLon);
    }

    @Override
    public int getZoomLevelForBounds(BBox box) {
        // Width is the longer of the two east-west edges and height the longer of the two
        // north-south edges, so the box fits at the latitude where it is widest.
        AGeoPoint topLeft = box.getNorthWest(topLeftGeo);
        AGeoPoint topRight = box.getNorthEast(topRightGeo);
        AGeoPoint bottomLeft = box.getSouthWest(bottomRightGeo);
        AGeoPoint bottomRight = box.getSouthEast(bottomLeftGeo);

        // width takes the longer of the top and bottom edges, which is the east-west extent. It is
        // passed as the width argument of getZoomForScale.
        float width = (float) Math.max(geoDistance.distanceBetween(topLeft, topRight), geoDistance.distanceBetween(bottomLeft, bottomRight));
        float height = (float) Math.max(geoDistance.distanceBetween(topLeft, bottomLeft), geoDistance.distanceBetween(topRight, bottomRight));

        return getZoomForScale(width, height);
    }

    @Override
    public float getBaseScale() {
        return baseScale;
    }

    public int getDebugOptions() {
        return debugOptions;
    }

    @Override
    public File getFileRoot() {
        return fileRoot;
    }

    @Override
    public float getHeading() {
        return toMapAngle(rotationAngle);
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public List<BaseOverlay> getMapOverlays() {
        // An unmodifiable view backed by the live list, so later additions show through it.
        return Collections.unmodifiableList(mapOverlays);
    }

    @Override
    public double getMetersPerPixel() {
        // Ground resolution at the centre latitude, taking the base scale and over-zoom into
        // account.
        return projection.scaledGroundResolution(this.latitude, zoomLevel, tileSize, baseScale * overZoomFactor);
    }

    @Override
    public int getPendingRequests() {
        return tileRequestQueue.getPendingCount();
    }

    @Override
    public TileCacheInfo getTileCache() {
        return tileCache;
    }

    @Override
    public TileCacheInfo getTiledOverlayTileCache() {
        return tiledOverlayTileCache;
    }

    @Override
    public int getUniqueTileZoomLevel() {
        return uniqueTileZoomLevel;
    }

    @Override
    public List<BaseOverlay> getViewOverlays() {
        return Collections.unmodifiableList(viewOverlays);
    }

    @Override
    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    /**
     * Clean up everything that's using bitmaps.
     */
    @Override
    public void reset() {

        // Dropping the helpers makes the next drawBitmapAt create them again; tileLayerRenderer
        // must already exist.
        if (bitmapPaint != null) {
            bitmapPaint = null;
        }
        if (bitmapCanvas != null) {
            bitmapCanvas = null;
        }
        if (bitmapMatrix != null) {
            bitmapMatrix = null;
        }

        tileLayerRenderer.invalidate();

        System.gc();
    }

    @Override
    public void requestRedraw() {
        postInvalidate();
    }

    /**
     * Stop loading and release the tile resources.
     */
    public void dispose() {
        // Each part is null-checked, so this can run before the first layout.
        if (tileRequestQueue != null) {
            tileRequestQueue.stopLoading();
            tileRequestQueue.reset();
        }
        if (tileLayerRenderer != null) {
            tileLayerRenderer.reset();
        }
        if (tileCache != null) {
            tileCache.reset();
        }
    }

    /**
     * Simply refresh the screen.
     */
    public void refresh() {
        requestRedraw();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a SavedState is handed straight to View.
        AppLog.logInfo("ScreenTileMapView: onRestoreInstanceState()");

        /* if not saved state type - simply restore */
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ourState = (SavedState) state;
        super.onRestoreInstanceState(ourState.getSuperState());

        /* handle own stuff - e.g. restore flags etc. */
        stateFlags = ourState.savedDebugOptions;
        // The over-zoom step and factor come back as saved.
        overZoomStep = ourState.savedOverZoomStep;
        overZoomFactor = ourState.savedOverZoomFactor;

        // Restoring only turns features on. Flags that are clear in the saved bits leave the
        // current settings as they are. Before the first layout there is no touchController yet;
        // the one made then starts with long press on.
        if (hasFlag(stateFlags, 1) && touchController != null) {
            touchController.setLongPressEnabled(true);
        }
        if (hasFlag(stateFlags, 16)) {
            overZoomEnabled = true;
        }
        if (hasFlag(stateFlags, 8)) {
            rotationEnabled = true;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps View's own state so onRestoreInstanceState can unwrap it with getSuperState.
        AppLog.logInfo("ScreenTileMapView: onSaveInstanceState()");

        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.savedDebugOptions = stateFlags;
        state.savedOverZoomStep = overZoomStep;
        state.savedOverZoomFactor = overZoomFactor;

        return state;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Draws nothing while initialize has not run or drawing is suspended.
        if (!initialized || drawSuspended) {
            return;
        }
        if (tileCache == null || tileCache.isReady() == false) {
            // Alpha 204 of 255 is an 80 percent white wash over the background, with the waiting
            // text centred on it.
            canvas.drawARGB(204, 255, 255, 255);
            canvas.drawText(appContext.getString(TilemapViewResources.StringIds.waiting_for_layer_ready), centerX, centerY, waitingTextPaint);
            return;
        }

        long t = System.currentTimeMillis();

        /* Calc the BB to draw. */
        final double dLat = this.latitude;
        final double dLon = this.longitude;

        /*
         * Project Lat/Lon info
         */

        pixelX = projection.lonToPixelX(dLon, zoomLevel, tileSize);        // lon
        pixelY = projection.latToPixelY(dLat, zoomLevel, tileSize);        // lat

        /*
         * Calc the tile screen origin coords edge.
         */
        tileScreenOriginX = (int) projection.pixelToTileX(pixelX, zoomLevel, tileSize); // x
        tileScreenOriginY = (int) projection.pixelToTileY(pixelY, zoomLevel, tileSize); // y

        getViewBounds(visibleBox);

        // Example with 256-pixel tiles: west and east at tile x 10.3 and 13.6 give columns 10 to
        // 14 inclusive.
        int tileNoLeft = (int) Math.floor(projection.lonToTileX(visibleBox.getWest(), zoomLevel, tileSize, false));
        int tileNoRight = (int) Math.ceil(projection.lonToTileX(visibleBox.getEast(), zoomLevel, tileSize, false));
        int tileNoTop = (int) Math.floor(projection.latToTileY(visibleBox.getNorth(), zoomLevel, tileSize, false));
        int tileNoBottom = (int) Math.ceil(projection.latToTileY(visibleBox.getSouth(), zoomLevel, tileSize, false));

        /*
         * Check the offset in the cache. If > 0, then subtract one to include
         * all the tiles.
         */
        int zoomTileOffsetX = tileCache.getLayerOffset(zoomLevel);
        int zoomTileOffsetY = tileCache.getLayerOffset(zoomLevel);

        if (zoomTileOffsetX > 0 && tileNoLeft > 0) {
            tileNoLeft -= 1;
        }
        if (zoomTileOffsetY > 0 && tileNoTop > 0) {
            tileNoTop -= 1;
        }

        final int zoom = zoomLevel;

        // Passes the animating flag so the renderer knows whether a gesture or animation is
        // running.
        tileLayerRenderer.update(tileScreenOriginX, tileScreenOriginY, zoom, animating);

        for (int no_y = tileNoTop; no_y <= tileNoBottom; no_y++) {
            for (int no_x = tileNoLeft; no_x <= tileNoRight; no_x++) {
                if (!isTileVisible(no_x, no_y)) {
                    continue;
                }

                float tx = tileScreenX(no_x);
                float ty = tileScreenY(no_y);

                /* Transformation matrices */
                tileMatrix.setTranslate(tx, ty);
                tileMatrix.postConcat(transformMatrix);

                tileLayerRenderer.addTile(canvas, tileMatrix, no_x, no_y, zoom, tilePaint);
            }
        }

        tileLayerRenderer.draw(canvas, tilePaint, zoom);

        /* Now the layers... */
        if (drawOverlays || !animating) {
            synchronized (mapOverlays) {
                for (BaseOverlay ov : mapOverlays) {
                    ov.draw(canvas, this, transformMatrix);
                }
            }
        }

        if (drawOverlays || !animating) {
            synchronized (viewOverlays) {
                for (BaseOverlay ov : viewOverlays) {
                    ov.draw(canvas, this, transformMatrix);
                }
            }
        }

        t = System.currentTimeMillis() - t;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        AppLog.logInfo("ScreenTileMapView: onSizeChanged()");

        viewWidth = w;
        viewHeight = h;
        centerX = w / 2;
        centerY = h / 2;
        centerPoint.set(centerX, centerY);

        viewRect.right = w;
        viewRect.bottom = h;

        initTileLayers();
    }

    /**
     * Handle touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The callback gets the event first, then the tap detector, then the TouchHandler; the
        // first one that returns true consumes it. onTouchEnd runs only when none of them handled
        // the event.
        boolean result = false;

        if (callback != null && callback.onTouchStart(event)) {
            result = true;
        } else if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            /* handled by gesture detector i.e. a double tap · zoom on tap */
            result = true;
        } else if (touchController != null) {
            result = touchController.onTouchEvent(event);
        }

        /* If not handled, pass on */
        if (!result) {
            if (callback != null)
                callback.onTouchEnd(event);
        }
        return result;
    }

    private boolean touchEnabled = true;
    private boolean scrollEnabled = true;

    /**
     * Convert the projected screen coordinates back to lat/lon.
     */
    private AGeoPoint layoutToGeo(float x, float y, AGeoPoint dest) {
        // Inverse of latLonToScreen: adds back the world pixel of the view's top-left corner and
        // unprojects. Example: with that corner at pixel 460, layout x 640 is world pixel 1100.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return null;
        }

        if (dest == null) {
            dest = new AGeoPoint();
        }
        final double centerPixelX = projection.lonToPixelX(this.longitude, zoomLevel, tileSize) - centerX;
        final double centerPixelY = projection.latToPixelY(this.latitude, zoomLevel, tileSize) - centerY;

        dest.setLocation(
                projection.pixelYToLat(centerPixelY + y, zoomLevel, tileSize),
                projection.pixelXToLon(centerPixelX + x, zoomLevel, tileSize));
        return dest;
    }

    /**
     * Set the base scale property.
     */
    public void setBaseScale(float value) {
        // Rebuilds the rest matrix with the current over-zoom factor and rotation; any gesture
        // offset in the matrix is dropped.
        baseScale = value;

        synchronized (transformMatrix) {
            float s = baseScale * overZoomFactor;
            transformMatrix.setScale(s, s, centerX, centerY);
            transformMatrix.postRotate(rotationAngle, centerX, centerY);
        }
    }

    /**
     * Sets a fractional zoom level: the tiles of its whole level, scaled by 2 to the fraction.
     */
    public void setZoom(double zoom) {
        // Example: 12.5 uses level 12 tiles scaled by 2^0.5, about 1.41. The scale is applied even
        // when setZoomLevel rejects the level.
        int level = (int) Math.floor(zoom);
        setZoomLevel(level);
        float s = baseScale * overZoomFactor * (float) Math.pow(2, zoom - level);
        synchronized (transformMatrix) {
            transformMatrix.setScale(s, s, centerX, centerY);
            transformMatrix.postRotate(rotationAngle, centerX, centerY);
        }
        postInvalidate();
    }

    /**
     * Runs the zoom and centre steps of the animation side by side, each to its end.
     */
    public void startAnimation(final MapAnimation anim) {
        final long duration = anim.getDuration();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        // A null interpolator makes ValueAnimator run linearly, so elapsed time grows evenly: at
        // fraction 0.25 of 2000 ms, applyAt gets 500.
        animator.setInterpolator(null);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                anim.applyAt(ScreenTileMapView.this, (long) (animation.getAnimatedFraction() * duration));
            }
        });
        animator.start();
    }

    public float getRoundedCornersRadius() {
        return roundedCornersRadius;
    }

    /**
     * Clips the map to its rectangle with corners of the given radius.
     */
    public void setRoundedCornersRadius(float radius) {
        roundedCornersRadius = radius;
        // The provider reads the field each time the outline is built, using the view's current
        // size. Clipping is turned on only for a positive radius.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), roundedCornersRadius);
            }
        });
        setClipToOutline(radius > 0);
    }

    @Override
    public void setDoDraw(boolean doDraw) {
        // While suspended, onDraw returns at once; setTileCache also suspends drawing during a
        // cache swap.
        drawSuspended = !doDraw;
    }

    /**
     * Set the map center.
     *
     * @param location {@link Location}
     */
    public void setMapCenter(Location location) {
        panTo(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void setMapCenter(AGeoPoint mapCenter) {
        panTo(mapCenter.getLatitude(), mapCenter.getLongitude());
    }

    /**
     * Set the offline flag.
     *
     * @param offline offline?
     */
    public void setOffline(boolean offline) {
        // The field is kept so the queue built by the next initTileLayers starts with the same
        // setting.
        if (tileRequestQueue != null) {
            tileRequestQueue.setOffline(offline);
        }
        this.offline = offline;
    }

    public void setRotated(boolean rotated) {

    }

    /**
     * Define if the native zoom animation should be used for normal zoom steps.
     *
     * @param showZoomAnimation Auto-display animation?
     */
    public void setShowZoomAnimation(final boolean showZoomAnimation) {
        // zoomIn and zoomOut pass this to zoomTo; when false, level changes jump without
        // animation.
        this.showZoomAnimation = showZoomAnimation;
    }

    /**
     * Define if the the gesture double tap should invoke a zoom.
     *
     * @param tapZoomEnabled tap zoom enabled?
     */
    public void setTapZoomEnabled(final boolean tapZoomEnabled) {
        // When false, a double tap goes to the default listener, which does not zoom.
        this.tapZoomEnabled = tapZoomEnabled;
    }

    /**
     * Sets the tile cache for that the map view has to render tiles for.
     *
     * @param tileCache : implementing TileCacheInfo. Must not be <code>null</code>
     * @exception IllegalArgumentException if tileCache is <code>null</code>
     */
    @Override
    public synchronized void setTileCache(TileCacheInfo tileCache) {
        // Switching to a different cache cancels loading, clears the memory cache and resets the
        // old cache. That uses tileRequestQueue, which exists only after initTileLayers has run.
        if (tileCache == null) {
            throw new IllegalArgumentException();
        }

        /* release the previous tile cache */
        if (this.tileCache != null && this.tileCache != tileCache) {
            this.tileRequestQueue.cancelLoading(false);
            this.tileRequestQueue.memoryCache.clear();
            this.tileCache.reset();
        }

        try {
            // Drawing is suspended during the swap and turned back on in finally, whatever its
            // value before.
            drawSuspended = true;

            this.tileCache = tileCache;

            int curTileSize = tileCache != null ? tileCache.getTileSize() : 256;
            if (curTileSize != tileSize && tileSize > 0) {
                /* tilesize changed */
                double delta = MathUtil.log2((double) curTileSize / (double) tileSize);
                AppLog.logInfo("delta: " + delta);
                if (delta < 0) {
                    zoomLevel = (int) Math.min(tileCache.getMaxZoomLevel(), zoomLevel - delta);
                }
                if (delta > 0) {
                    zoomLevel = (int) Math.max(tileCache.getMinZoomLevel(), zoomLevel - delta);
                }
            }
            this.tileSize = curTileSize;
            // the level stays within the new cache's levels
            zoomLevel = Math.max(tileCache.getMinZoomLevel(), Math.min(tileCache.getMaxZoomLevel(), zoomLevel));

            // Before the first layout there is no renderer yet; initTileLayers hands it this cache
            // when it builds one.
            if (tileLayerRenderer != null) {
                tileLayerRenderer.setBaseCacheInfo(tileCache);
            }

            /* reset overzoom */
            if (overZoomStep > 0) {
                resetOverZoom();
            }
        } finally {
            drawSuspended = false;
        }
    }

    public void setTiledOverlayTileCache(TileCacheInfo tileCache) {
        // Stored so a renderer built later by initTileLayers gets the same overlay cache.
        this.tiledOverlayTileCache = tileCache;
        if (tileLayerRenderer != null) {
            tileLayerRenderer.setOverlayCacheInfo(tileCache);
        }
    }

    /**
     * If a view/overlay was added it can be removed by this method.
     */
    @Override
    public boolean removeOverlay(BaseOverlay layer) {
        // Looks in the map overlays first and only then in the view overlays; the result is
        // whether a layer was removed.
        if (mapOverlays.contains(layer)) {
            return mapOverlays.remove(layer);
        } else {
            return viewOverlays.remove(layer);
        }
    }

    /**
     * Adds a layer to the view overlays, which are drawn after the map overlays.
     */
    @Override
    public void addViewOverlay(BaseOverlay layer) {
        // View overlays are drawn after all map overlays, under the same rule for animation
        // frames.
        synchronized (viewOverlays) {
            viewOverlays.add(layer);
        }
    }

    public boolean canZoomIn() {
        // False without a cache. At the highest level it depends on over-zoom being on and fewer
        // than 3 steps having been taken.
        boolean result = false;
        if (tileCache != null) {
            if (zoomLevel < tileCache.getMaxZoomLevel()) {
                result = true;
            } else if (overZoomEnabled && zoomLevel == tileCache.getMaxZoomLevel()) {
                result = overZoomStep < 3;
            }
        }
        return result;
    }

    public void resetOverZoom(){
        // Puts the factor back to 1, rebuilds the matrix at the rest scale and rotation, and
        // reports the new scale to the callback.
        overZoomFactor = 1f;
        overZoomStep = 0;

        synchronized (transformMatrix) {
            float s = baseScale * overZoomFactor;
            transformMatrix.setScale(s, s, centerX, centerY);
            transformMatrix.postRotate(rotationAngle, centerX, centerY);
        }

        invalidate();
        if (callback != null) {
            callback.onScale(overZoomFactor);
        }
    }

    @Override
    public float getOverZoomFactor() {
        return overZoomFactor;
    }

    public int getOverZoomStep() {
        return overZoomStep;
    }

    @Override
    public float getRotation() {
        return rotationAngle;
    }

    public long getDrawingSpeed() {
        return 0;
    }

    private Matrix inverseMatrix = new Matrix();

    private void inverseMapPoints(float[] values) {
        // Maps the values in place from screen back to layout coordinates.
        getTileMatrixInverse().mapPoints(values);
    }

    private Matrix getTileMatrixInverse() {
        // Worked out from the current transform on each call. For a matrix that cannot be
        // inverted, Matrix.invert leaves inverseMatrix as it was and returns false.
        transformMatrix.invert(inverseMatrix);
        return inverseMatrix;
    }

    /**
     * Finds the highest zoom level at which the view covers the given geographic dimensions.
     *
     * @param geoW Geographic width.
     * @param geoH Geographic heigth.
     * @return The zoom level for the given geographic dimensions, or -1.
     */
    public int getZoomForScale(float geoW, float geoH) {
        // Walks down from the highest level and returns the first level whose meters per pixel
        // times the view size exceeds both dimensions. Example: 1000 px wide at 2 m/px spans 2000
        // m, enough for a 1500 m box. Level 0 is never tested, so -1 comes back when no level
        // above 0 fits.
        int level;

        for (level = getTileCache().getMaxZoomLevel(); level > 0; level--) {
            final double scale = this.projection.scaledGroundResolution(this.latitude, level, tileSize, overZoomFactor * baseScale);

            if ((viewWidth * scale > geoW) &&
                    (scale * viewHeight > geoH)) {
                return level;
            }
        }
        return -1;
    }

    /**
     * Set the flags from building the tile layer rendering.
     */
    private synchronized void initTileLayers() {
        // Until initialize has run and the view has a size there is nothing to build;
        // onSizeChanged and initialize both call this again.
        if (initialized == false || viewWidth <= 0 || viewHeight <= 0) {
            /* initTileLayers will be called after preparation of the MapView anyway. */
            return;
        }

        /* debug stuff */
        int uniqueVisibleTiles;
        int maxDim = Math.max(viewWidth, viewHeight);
        // The labelled block ends the search at the first fitting level. If none of the 20 levels
        // fits, uniqueTileZoomLevel keeps its previous value.
        toptop:
        {
            for (int i = 0; i < 20; i++) {
                int dim_tile_quot = maxDim / (pow2(i) * tileCache.getTileSize());
                if (dim_tile_quot < 1) {
                    this.uniqueTileZoomLevel = i;

                    AppLog.logInfo("uniqueTileLevel: " + uniqueTileZoomLevel);
                    break toptop;
                }
            }
        }

        // Tiles across and down plus two each for partial tiles at the edges: 1080x1920 with
        // 256-pixel tiles gives (4+2)*(7+2) = 54.
        uniqueVisibleTiles = (int) ((Math.floor(viewWidth / tileSize) + 2) * (Math.floor(viewHeight / tileSize) + 2));
        if (tileRequestQueue != null) {
            tileRequestQueue.stopLoading();
            tileRequestQueue.reset();
        }

        // The request queue, touch handler and tile renderer are built anew on each size change.
        // The old queue's loaders are shut down and its memory cleared first.
        tileRequestQueue = new TileCache(getContext(), uniqueVisibleTiles, fileRoot, cacheDir, this);
        tileRequestQueue.setOffline(offline);

        touchController = new TouchHandler(getContext(), getTouchListener(), viewWidth, viewHeight);

        tileLayerRenderer = new ScreenTileManager(tileRequestQueue, useTileFade);
        tileLayerRenderer.setBaseCacheInfo(tileCache);
        tileLayerRenderer.setOverlayCacheInfo(tiledOverlayTileCache);

        // onReady fires after the first full build, and the 25 ms redraw loop is started once,
        // after a first delay of one second.
        if (!mapReadyNotified && callback != null) {
            callback.onReady();
            mapReadyNotified = true;

            if (ScreenTile.animate) {
                redrawHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        invalidate();
                        redrawHandler.sendEmptyMessageDelayed(0, 25);
                    }
                };
                redrawHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    @Override
    public PointF geoToScreen(double latitude, double longitude, PointF dest, boolean transform) {
        if (!transform) {
            return latLonToScreen(latitude, longitude, dest);
        }

        return mapPointToScreen(latLonToScreen(latitude, longitude, dest));
    }

    /**
     * Applies the view transformation to the given point.
     */
    private PointF mapPointToScreen(PointF src) {
        // Overwrites src with the transformed point and returns the same object, using the shared
        // scratch array tmpPointValues.
        float[] values = tmpPointValues;

        values[0] = src.x;
        values[1] = src.y;

        transformMatrix.mapPoints(values);

        src.x = values[0];
        src.y = values[1];
        return src;
    }

    /**
     * Handles taps only; pan, pinch and rotate go to the TouchHandler.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Falls back to the default listener when no callback is set.
            if (callback != null)
                return callback.onSingleTapConfirmed(event);
            else
                return super.onSingleTapConfirmed(event);
        }

        /**
         * Zoom on double tap.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (!tapZoomEnabled)
                return super.onDoubleTap(event);

            // Zooms in about the tapped point only below the highest level, so a double tap never
            // starts over-zoom; at the maximum it returns false.
            if (tileCache != null && zoomLevel < tileCache.getMaxZoomLevel()) {
                zoomIn(new PointF(event.getX(), event.getY()));
                return true;
            }
            return false;
        }
    }

    private float tileScreenX(int tileNoX) {
        // Layout x of the tile's left edge: its world pixel minus the world pixel of the view's
        // left edge, plus the cache's layer offset. With pixelX 70000 and centerX 540, tile 272 of
        // 256 pixels starts at 69632 - 69460 = 172.
        return (float) (tileCache.getLayerOffset(zoomLevel) + tileSize * tileNoX - (pixelX - centerX));
    }

    private float tileScreenY(int tileNoY) {
        // Same calculation for the top edge, using pixelY and centerY.
        return (float) (tileCache.getLayerOffset(zoomLevel) + tileSize * tileNoY - (pixelY - centerY));
    }
}
