/*
 * Renders a tiled map inside an Android View. The view keeps a geographic center and an integer
 * zoom, derives the world-pixel position of its top-left corner, asks a TileCache for the tiles
 * covering the view and paints them, nearest the center first, into an offscreen buffer; loader
 * notifications for tiles that become available arrive through onItemChanged. Pans, pinches and
 * zoom animations at first only change mapMatrix, the transform onDraw applies to that buffer, and
 * that transform is baked back into the buffer by swapping two bitmaps before new tiles are
 * painted. Overlays are drawn on top, either tied to map positions or fixed on the screen.
 * initView and a first onSizeChanged must both have run before the buffers, the loader and both
 * gesture detectors exist.
 */
package com.miberen.mapapp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.BaseOverlay;
import com.miberen.mapapp.util.AppLog;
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

public class TileMapView2 extends View implements IndexedItemListener, MapView {

    /**
     * Long-press detection in onTouchEvent schedules message 123 at the down time plus both of
     * these platform timeouts.
     */
    private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private static final int tapTimeout = ViewConfiguration.getTapTimeout();

    /**
     * Receiver of ready, zoom, tap, long-press and touch notifications; every use checks it for
     * null.
     */
    private TileMapViewCallback callback;

    /**
     * When true, zoomIn and zoomOut take the animated gesture path of zoomAtLevel instead of
     * changing the zoom at once.
     */
    private boolean zoomAnimation;

    /**
     * Used only for the debug label drawn in onDraw.
     */
    private TextPaint textPaint;

    /**
     * Extra display scale applied on the canvas around the view center, only under hardware
     * acceleration; meters per pixel and the screen/geo conversions take it into account.
     */
    private float baseScale = 1;

    /**
     * Only consulted on the non-gesture path of zoomAtLevel: when true the current buffer is
     * stretched through mapMatrix as a preview, otherwise the buffer is cleared before the new
     * tiles arrive.
     */
    private boolean animatedZoom = true;

    /**
     * Enables double-tap zoom in TapGestureListener.
     */
    private boolean tapZoomEnabled = true;

    /**
     * Remembered so that a loader created later by rebuildBuffers gets the same mode.
     */
    private boolean offline;

    /**
     * Lowest zoom level whose world width in pixels exceeds the view's longer side, computed in
     * rebuildBuffers; if no level below the cache maximum qualifies, the previous value is kept.
     * Below it the whole map is smaller than the view, which switches the tile range calculation,
     * the bounds test in isWithinBounds and the pan limits in TouchPanHandler.
     */
    private int uniqueTileZoomLevel;

    /**
     * Filtering paint used by onDraw only when baseScale enlarges the buffer.
     */
    private Paint paint;

    /**
     * Overlays drawn in map positions; onDraw skips them while pinching or animating, and
     * drawBitmapAt includes them. List order is draw order, maintained by addOverlayAt.
     */
    private ArrayList<BaseOverlay> mapOverlays = new ArrayList<BaseOverlay>();
    /**
     * Overlays drawn on every onDraw pass after the map overlays, including during gestures and
     * animations.
     */
    private ArrayList<BaseOverlay> viewOverlays = new ArrayList<BaseOverlay>();

    /**
     * Remembers the overlay registered for each position; addOverlayAt uses the TOPMOST entry to
     * insert later overlays beneath it.
     */
    private HashMap<MapView.OverlayPosition, BaseOverlay> overlayZOrder;

    /**
     * Down position of the current touch, reported to the callback when the long-press message
     * fires.
     */
    private float touchX, touchY;
    /**
     * Scratch array shared by the screen/geo conversions and by pan handling; its contents are
     * valid only until the next conversion.
     */
    private float[] tmpPoints = new float[2];

    /**
     * Set at the end of initView; rebuildBuffers, redrawTiles and onDraw do nothing until then.
     */
    private boolean initialized;
    /**
     * Ensures callback.onReady fires only once, on the first rebuildBuffers that gets past its
     * early return.
     */
    private boolean hasCalledReady;

    private boolean debugDraw;

    /**
     * Read from the view in onSizeChanged; it decides which scale listener is used, whether onDraw
     * applies baseScale on the canvas, and whether setBaseScale takes effect.
     */
    private boolean hardwareAccelerated = false;

    /**
     * Lazily created state for drawBitmapAt, cleared by reset so the next call binds to a new
     * target bitmap.
     */
    private Paint paintForBitmap;
    private Canvas bitmapCanvas;
    private int bitmapOffsetX;
    private int bitmapOffsetY;
    private Matrix bitmapMatrix;

    /**
     * Receives the delayed long-press message scheduled in onTouchEvent; the message fires only if
     * no up event, large move or pinch removed it first.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 123:
                    if (callback != null)
                        callback.onLongPress(touchX, touchY);
                    break;
            }
        }
    };

    /**
     * Edge length of a tile in pixels; replaced by the base cache's tile size in setTileCache.
     */
    private int tileSize = 256;

    private int viewWidth;
    private int viewHeight;

    /**
     * World-pixel and tile conversions between coordinates and pixels at a given zoom and tile
     * size.
     */
    private TileMath tileProjection = new TileMath();

    /**
     * Root of the tile storage handed to the loader; initView also places a .nomedia file there.
     */
    private File fileRoot;
    private File cacheDir;

    /**
     * Loader that supplies tile bitmaps and reports their arrival through onItemChanged; recreated
     * by rebuildBuffers on every size change.
     */
    private TileCache tileLoader;
    /**
     * Base layer definition; its zoom range bounds the zoom changes and its tiles are requested in
     * redrawTiles.
     */
    private TileCacheInfo tileCache;
    /**
     * Optional second layer drawn over non-cacheable base tiles at the same offsets; it must share
     * the base tile size.
     */
    private TileCacheInfo tiledOverlayTileCache;

    /**
     * Geographic center of the view and the integer tile zoom; together they determine
     * originX/originY in redrawTiles.
     */
    private double longitude;
    private double latitude;
    private int zoomLevel;

    // pixel position of the top left corner of the view
    private double originX;
    private double originY;

    /**
     * Inclusive tile index range covering the view, computed by redrawTiles from the origin.
     */
    private long tileMinX;
    private long tileMaxX;
    private long tileMinY;
    private long tileMaxY;
    private long loopX;
    private long loopY;

    /**
     * Transform applied to mapBitmap in onDraw. It is the identity when the buffer matches the
     * current center and zoom; pans, pinches and zoom previews add to it until drawTile or
     * swapBuffers bakes it into the buffer and resets it.
     */
    private Matrix mapMatrix;
    /**
     * Canvas matrix captured in onDraw under hardware acceleration; it maps buffer points to
     * screen points when baseScale differs from 1, and its inverse undoes that mapping.
     */
    private Matrix screenMatrix;

    /**
     * Double buffer of view size: tiles are painted into mapBitmap, while backBitmap receives the
     * transformed old image when the matrix is baked, after which the two swap roles.
     */
    private Bitmap mapBitmap;
    private Bitmap backBitmap;
    private Canvas backCanvas;

    /**
     * Scratch corner points reused by getZoomLevelForBounds.
     */
    private AGeoPoint cornerPoint0 = new AGeoPoint();
    private AGeoPoint cornerPoint1 = new AGeoPoint();
    private AGeoPoint cornerPoint2 = new AGeoPoint();
    private AGeoPoint cornerPoint3 = new AGeoPoint();

    /**
     * Half the view size in pixels, the screen point at which latitude/longitude is shown.
     */
    private int centerX;
    private int centerY;

    /**
     * Full-view rectangle used by intersectsScreen when both ends of a segment lie outside; its
     * size is set in onSizeChanged.
     */
    private RectF viewRect = new RectF();
    private Rect tmpRect = new Rect();

    /**
     * When false, tile redraws and onDraw are suppressed; setDoDraw redraws when drawing is
     * enabled again.
     */
    private boolean doDraw = true;

    private GeoMath geoDistance = new GeoMath();

    /**
     * Orders tile requests by distance from the center tile, so the nearest tiles are drawn first.
     */
    private DistanceComparator tileComparator = new DistanceComparator();

    private float maxScaleFactor = 4;

    /**
     * Cleared by release and onDetachedFromWindow; afterwards tile drawing, redraws and loader
     * notifications are ignored.
     */
    private boolean active = true;
    private boolean touchEnabled = false;

    /**
     * True while a pinch is in progress or while the simple scale preview is not 1; onDraw then
     * leaves out the baseScale canvas scale and the map overlays.
     */
    private boolean scaling;

    private AGeoPoint tmpGeoMax;
    private AGeoPoint tmpGeoMin;

    /**
     * Drag handling, used when neither the scale detector nor the tap detector consumed the event.
     */
    private TouchPanHandler touchHandler = new TouchPanHandler();
    private float[] matrixValues = new float[9];
    /**
     * Interpolates between the start and end matrices of a zoom animation; created once and
     * reused.
     */
    private MatrixInterpolator matrixAnimator;
    private Matrix animMatrix;
    /**
     * True during a zoom animation; meanwhile drawTile refuses tiles and onDraw hides the map
     * overlays.
     */
    private boolean animating;
    /**
     * Line intersection and clipping helper for intersectsScreen, together with its reusable
     * result and segment points.
     */
    private GeometryUtils lineClipper = new GeometryUtils();
    private RectF viewRectF = new RectF();
    private PointF clipResult1 = new PointF();
    private PointF clipResult2 = new PointF();
    private PointF segStart = new PointF();
    private PointF segEnd = new PointF();
    /**
     * Margin from each view edge within which a touch does not start a long press; see clipRect.
     */
    private int edgeInset;

    private int controlSize;

    private final float strokeWidthPx;
    /**
     * View area shrunk by edgeInset on each side and recomputed in onSizeChanged; while it is null
     * every point is accepted.
     */
    private Rect clipRect;

    /**
     * Only reads dimensions and sets the loading background; the view cannot draw tiles until
     * initView supplies the tile cache and callback.
     */
    public TileMapView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.tmpGeoMin = new AGeoPoint();
        this.tmpGeoMax = new AGeoPoint();

        setBackgroundResource(TilemapViewResources.DrawableIds.tile_loading);

        Resources res = context.getResources();

        edgeInset = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp24);
        controlSize = res.getDimensionPixelSize(TilemapViewResources.DimenIds.dp42);
        strokeWidthPx = res.getDimension(TilemapViewResources.DimenIds.dp3);
    }

    /**
     * Keeps the latitude within ±85 degrees; for example 89.3 becomes 85.0 and -90 becomes -85.0.
     * moveCenter uses it so panning cannot push the center beyond those bounds.
     */
    private double clampLatitude(double lat) {
        if (lat < -85.0) {
            lat = -85.0;
        } else if (lat > 85.0) {
            lat = 85.0;
        }
        return lat;
    }

    /**
     * Ground meters covered by one pixel: the equatorial circumference, shrunk by the cosine of
     * the current center latitude, divided by the world width in pixels (tileSize shifted left by
     * zoom) times scale. Example: latitude 0, tileSize 256, zoom 0 and scale 1 give 40075016.686 /
     * 256 ≈ 156543 m per pixel, and each further level halves it.
     */
    private double metersPerPixelAt(int zoom, float scale) {
        return Math.cos(latitude * (Math.PI / 180d)) * 40075016.686d / (((long) tileSize << zoom) * scale);
    }

    /**
     * Tests the segment ptStart-ptEnd against the view edges in the order top, bottom, left,
     * right, skipping the edge passed in, and returns the first edge crossed, with the crossing
     * written to clipResult, or -1 if none is crossed. Passing 0 skips no edge, since the edge
     * constants are 1, 2, 4 and 8; intersectsScreen passes the first result back in to find the
     * second crossing.
     */
    private int findClipEdge(int edge, PointF ptStart, PointF ptEnd, PointF clipResult) {
        if (edge != TouchPanHandler.TOP) {
            segStart.set(0, 0);
            segEnd.set(viewWidth, 0);
            if (lineClipper.lineIntersection(segStart, segEnd, ptStart, ptEnd, false, clipResult))
                return TouchPanHandler.TOP;
        }
        if (edge != TouchPanHandler.BOTTOM) {
            segStart.set(0, viewHeight);
            segEnd.set(viewWidth, viewHeight);
            if (lineClipper.lineIntersection(segStart, segEnd, ptStart, ptEnd, false, clipResult))
                return TouchPanHandler.BOTTOM;
        }
        if (edge != TouchPanHandler.LEFT) {
            segStart.set(0, 0);
            segEnd.set(0, viewHeight);
            if (lineClipper.lineIntersection(segStart, segEnd, ptStart, ptEnd, false, clipResult))
                return TouchPanHandler.LEFT;
        }
        if (edge != TouchPanHandler.RIGHT) {
            segStart.set(viewWidth, 0);
            segEnd.set(viewWidth, viewHeight);
            if (lineClipper.lineIntersection(segStart, segEnd, ptStart, ptEnd, false, clipResult))
                return TouchPanHandler.RIGHT;
        }
        return -1;
    }

    /**
     * Converts a coordinate to view pixels at the current zoom: the center's world pixel minus
     * centerX/centerY gives the world pixel at the view's top-left, which is subtracted from the
     * coordinate's world pixel. Example: a center at world x 5000 with centerX 540 puts the origin
     * at 4460, so a longitude at world x 5100 lands at x 640. Returns null while the view has no
     * size; neither mapMatrix nor baseScale is applied.
     */
    private PointF latLonToPoint(final double lat, final double lon, PointF point) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            point = null;
        } else {
            if (point == null) point = new PointF();

            double pixelOriginX = tileProjection.lonToPixelX(longitude,
                    zoomLevel, tileSize) - centerX;
            double pixelOriginY = tileProjection.latToPixelY(latitude,
                    zoomLevel, tileSize) - centerY;

            point.x = (float) (tileProjection.lonToPixelX(lon, zoomLevel, tileSize) - pixelOriginX);
            point.y = (float) (tileProjection.latToPixelY(lat, zoomLevel, tileSize) - pixelOriginY);
        }

        return point;
    }

    /**
     * Animates mapMatrix over 350 ms from its current value to a target that scales by endScale
     * around center and then shifts center to the view center. The caller has already changed
     * zoomLevel; the buffer shows only a stretched copy until the end listener moves the
     * geographic center to target and redraws tiles.
     */
    private void animateZoomAt(final float startScale, final float endScale, final PointF center, final AGeoPoint target) {
        final float dx = centerX - center.x;
        final float dy = centerY - center.y;

        // Drives a fraction from 0 to 1 that selects the blend between the two matrices.
        ValueAnimator zoomAnimator = ValueAnimator.ofFloat(0, 1);
        if (this.animMatrix == null) {
            this.animMatrix = new Matrix();
        }

        // start: take the current transformation
        synchronized (mapMatrix) {
            this.animMatrix.set(this.mapMatrix);
        }
        // scale at the center where the user interacted
        this.animMatrix.postScale(endScale, endScale, center.x, center.y);
        // move the zoom point to the center of the view
        this.animMatrix.postTranslate(dx, dy);

        if (this.matrixAnimator == null) {
            matrixAnimator = new MatrixInterpolator();
        }
        // set the matrices for the instance
        matrixAnimator.setMatrices(this.mapMatrix, this.animMatrix);

        zoomAnimator.setDuration(350);
        zoomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        zoomAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Blocks drawTile and the map overlays for the duration of the animation.
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The center is applied only at the end, so tile positions are computed once, for
                // the final layout.
                if (target != null) {
                    latitude = target.getLatitude();
                    longitude = target.getLongitude();
                }
                animating = false;
                redrawTiles();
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
                float fraction = (Float) animation.getAnimatedValue();
                // Writes the interpolated nine matrix values into matrixValues; they are copied
                // into mapMatrix under its lock, which onDraw also holds while reading.
                matrixAnimator.interpolate(fraction, matrixValues);
                synchronized (mapMatrix) {
                    mapMatrix.setValues(matrixValues);
                    // redraw the view(s)
                    invalidate();
                }
            }
        });
        zoomAnimator.start();
    }

    /**
     * Replaces mapMatrix with a pure scale about focusPoint, or about the view center when it is
     * null, discarding any earlier translation. SimpleScaleListener uses it to preview a pinch,
     * and a scale of 1 resets the matrix and clears scaling.
     */
    private void setScaleAt(float scale, PointF focusPoint) {
        if (focusPoint == null) {
            focusPoint = new PointF(centerX, centerY);
        }

        synchronized (mapMatrix) {
            mapMatrix.setScale(scale, scale, focusPoint.x, focusPoint.y);
            scaling = scale != 1;
        }
    }

    /**
     * If {@link #baseScale} has been set by using {@link #setBaseScale(float)},
     * this will invert the coordinate transformation for the points in {@link #tmpPoints}.
     */
    private void applyInverseScale(float[] points) {
        if (baseScale != 1) {
            getScaleMatrixInverse().mapPoints(tmpPoints);
        }
    }

    /**
     * Long presses may start only inside this area; without a clipRect, before the first size
     * change, any point qualifies.
     */
    private boolean isInsideClip(int x, int y) {
        return clipRect != null ? clipRect.contains(x, y) : true;
    }

    /**
     * Clamps the requested level to 0 through the cache maximum and, if it differs from the
     * current one, zooms by a power of two around centerPoint, or around the view center when it
     * is null. Returns whether the level changed; a centerPoint outside the world square at low
     * zoom is rejected with false. Non-gesture calls change the zoom immediately, while gesture
     * calls animate through animateZoomAt.
     */
    private boolean zoomAtLevel(int newZoomLevel, PointF centerPoint, boolean fromGesture) {
        if (centerPoint == null || isWithinBounds(centerPoint)) {
            newZoomLevel = Math.max(0, Math.min(tileCache.getMaxZoomLevel(), newZoomLevel));
            final boolean changed = newZoomLevel != zoomLevel;

            if (changed) {
                AGeoPoint target = null;
                float scale;
                if (centerPoint == null) {
                    centerPoint = new PointF(centerX, centerY);
                } else {
                    // The geographic point under the touch is captured before the zoom changes, so
                    // that it can become the new center.
                    target = screenToGeo(centerPoint.x, centerPoint.y, null);
                }
                // Each level doubles the scale: a difference of 2 gives 4, and -1 gives 0.5.
                int zoomLevelDiff = newZoomLevel - zoomLevel;
                if (zoomLevelDiff >= 0) {
                    scale = 1 << zoomLevelDiff;
                } else {
                    scale = 1.0f / (1 << -zoomLevelDiff);
                }

                if (!fromGesture) {
                    if (animatedZoom) {
                        // Preview: stretch the existing buffer about the focus and move the focus
                        // to the view center, where the new tiles will be drawn around it.
                        scaleMapMatrix(scale, scale, centerPoint.x, centerPoint.y);
                        translateMapMatrix(centerX - centerPoint.x, centerY - centerPoint.y);
                    } else {
                        // Without animation the stale image is cleared instead, leaving the fill
                        // color until tiles load.
                        mapBitmap.eraseColor(0xFFeeeeee);
                    }

                    if (target != null) {
                        latitude = target.getLatitude();
                        longitude = target.getLongitude();
                    }
                    this.zoomLevel = newZoomLevel;
                    redrawTiles();
                    postInvalidate();
                    if (callback != null) {
                        callback.onZoomChanged(newZoomLevel);
                    }
                } else {
                    // Bakes any pending pan into the buffer first, so the animation starts from an
                    // identity matrix.
                    if (!isMapMatrixIdentity()) {
                        swapBuffers();
                    }

                    synchronized (this) {
                        this.zoomLevel += zoomLevelDiff;
                    }
                    // A null centerPoint stands for the view center, so the target is the
                    // geographic point shown there.
                    if (target == null) {
                        target = screenToGeo(centerPoint.x, centerPoint.y, null);
                    }
                    // Removes baseScale so the animation pivot is in buffer coordinates.
                    inverseTransformPoint(centerPoint);
                    animateZoomAt(1f, scale, centerPoint, target);
                }
            }
            return changed;
        }

        return false;
    }

    /**
     * Paints one loaded tile into the buffer when it belongs to the current zoom, overlaps the
     * visible area and no zoom animation runs. It returns true only if the tile was painted, which
     * onItemChanged uses to decide whether to invalidate. It is synchronized with redrawTiles, so
     * the origin and the buffers do not change during the draw.
     */
    private synchronized boolean drawTile(TileRequest tile, Bitmap tileBitmap) {
        boolean tileDrawn = false;
        if (tileBitmap != null && !tileBitmap.isRecycled() && active) {
            if (!animating) {
                if (tile.zoom == zoomLevel) {
                    // World pixel of the tile's top-left corner.
                    int tileX = tile.x * tileSize;
                    int tileY = tile.y * tileSize;

                    // 1. Check if the tile is too far left
                    // 2. Check if the tile is too far right
                    // 3. Check if the tile is too far top
                    // 4. Check if the tile is too far down
                    if ((originX - tileX > tileSize) ||
                            (originX + viewWidth < tileX) ||
                            (originY - tileY > tileSize) ||
                            (originY + viewHeight < tileY)) {
                        return false;
                    }

                    // A non-identity matrix means the buffer is shown shifted or scaled; that
                    // transform is baked into the other bitmap and the matrix reset, so offsets
                    // computed from originX match the buffer's pixels. backCanvas targets the
                    // bitmap that becomes mapBitmap after the swap.
                    if (!isMapMatrixIdentity()) {
                        backBitmap.eraseColor(0xFFeeeeee);

                        backCanvas.setBitmap(backBitmap);

                        synchronized (mapMatrix) {
                            backCanvas.drawBitmap(mapBitmap, mapMatrix, null);
                            mapMatrix.reset();
                        }

                        // we need to swap the buffers now
                        final Bitmap b = mapBitmap;
                        mapBitmap = backBitmap;
                        backBitmap = b;
                    }

                    // Position of the tile within the buffer. Example: tile x 4 with tileSize 256
                    // starts at world x 1024, so with originX 1000.5 it is drawn at 23.5.
                    float srcLeft = (float) (tileX - originX);
                    float srcTop = (float) (tileY - originY);
                    backCanvas.drawBitmap(tileBitmap, srcLeft, srcTop, null);

                    // The overlay layer's bitmap is fetched from the loader directly and only for
                    // non-cacheable base tiles; when it is not available, the base tile is shown
                    // alone.
                    if (tiledOverlayTileCache != null && !tile.cacheable) {
                        if (tiledOverlayTileCache.isTileValid(tile.x, tile.y, tile.zoom)) {
                            TileRequest tileTrans = new TileRequest(tiledOverlayTileCache, tile.x, tile.y, tile.zoom);
                            Bitmap transBmp = tileLoader.getBitmap(tileTrans);
                            if (transBmp != null) {
                                backCanvas.drawBitmap(transBmp, srcLeft, srcTop, null);
                            }
                        }
                    }

                    tileDrawn = true;
                }

            }
        }

        return tileDrawn;
    }

    /**
     * 2 raised to level, computed in floating point; at a zoom this is the world width in tiles.
     */
    private int powerOfTwo(int level) {
        return (int) Math.pow(2, level);
    }

    /**
     * Inverse of latLonToPoint: adds the view point to the world pixel of the top-left corner and
     * converts the result back to latitude and longitude at the current zoom. It takes buffer
     * coordinates without any baseScale handling and returns null while the view has no size.
     */
    private AGeoPoint screenToGeo3(final float x, final float y, AGeoPoint geo) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            geo = null;
        } else {
            if (geo == null) geo = new AGeoPoint();

            double pixelOriginX = tileProjection.lonToPixelX(longitude,
                    zoomLevel, tileSize) - centerX;
            double pixelOriginY = tileProjection.latToPixelY(latitude,
                    zoomLevel, tileSize) - centerY;

            geo.setLocation(tileProjection.pixelYToLat(pixelOriginY + y,
                            zoomLevel, tileSize),
                    tileProjection.pixelXToLon(pixelOriginX + x,
                            zoomLevel, tileSize));
        }

        return geo;
    }

    /**
     * Appends a translation to the pending buffer transform; the geographic center is left
     * unchanged.
     */
    private void translateMapMatrix(float dx, float dy) {
        synchronized (mapMatrix) {
            mapMatrix.postTranslate(dx, dy);
        }
    }

    /**
     * Moves the geographic center opposite to a drag of dx, dy pixels by converting the center's
     * world pixel minus the delta back to coordinates. Dragging right by 100 pixels moves the
     * center 100 pixels west, so the content follows the finger; longitude is wrapped and latitude
     * clamped.
     */
    private synchronized void moveCenter(float dx, float dy) {
        this.longitude = GeoUtils.normalizeLongitude(tileProjection.pixelXToLon(tileProjection.lonToPixelX(longitude, zoomLevel, tileSize) - dx, zoomLevel, tileSize));
        this.latitude = clampLatitude(tileProjection.pixelYToLat(tileProjection.latToPixelY(latitude, zoomLevel, tileSize) - dy, zoomLevel, tileSize));
    }

    /**
     * Below uniqueTileZoomLevel the world is a square smaller than the view, with its left and top
     * edges at -originX and -originY; a point outside it is off the map. Example: zoom 1 with
     * tileSize 256 gives a 512-pixel square. At higher zooms every point passes.
     */
    private boolean isWithinBounds(PointF pt) {
        boolean res = true;
        if (zoomLevel < uniqueTileZoomLevel) {
            int maxSize = powerOfTwo(zoomLevel) * tileSize;
            float left = (float) Math.floor(-originX);
            float up = (float) Math.floor(-originY);
            res = new RectF(left, up, left + maxSize, up
                    + maxSize).contains(pt.x, pt.y);
        }
        return res;
    }

    /**
     * Maps a buffer point to screen space with the matrix captured in onDraw, modifying and
     * returning result; it does nothing while baseScale is 1.
     */
    private PointF applyScreenMatrix(PointF result) {
        if (baseScale != 1.0f) {
            tmpPoints[0] = result.x;
            tmpPoints[1] = result.y;
            screenMatrix.mapPoints(tmpPoints);
            result.x = tmpPoints[0];
            result.y = tmpPoints[1];
        }
        return result;
    }

    /**
     * Screen-to-buffer counterpart of applyScreenMatrix, done in place through tmpPoints.
     */
    private void inverseTransformPoint(PointF pt) {
        if (baseScale != 1.0f) {
            tmpPoints[0] = pt.x;
            tmpPoints[1] = pt.y;
            applyInverseScale(tmpPoints);
            pt.x = tmpPoints[0];
            pt.y = tmpPoints[1];
        }
    }

    /**
     * isHardwareAccelerated exists from API 11 on; older devices stay on the software path.
     */
    @SuppressLint("NewApi")
    private void checkHardwareAcceleration() {
        if (Build.VERSION.SDK_INT >= 11) {
            hardwareAccelerated = isHardwareAccelerated();
        }
    }

    /**
     * Reused target of getScaleMatrixInverse; a caller must use the result before the next call
     * overwrites it.
     */
    private Matrix inverseMatrix;

    /**
     * Inverts the current screenMatrix into the shared inverseMatrix and returns that same
     * instance.
     */
    private Matrix getScaleMatrixInverse() {
        screenMatrix.invert(inverseMatrix);
        return inverseMatrix;
    }

    /**
     * Rebuilds everything that depends on the view size once both initView and onSizeChanged have
     * run: uniqueTileZoomLevel, a new tile loader sized to the tiles that can be visible, and
     * fresh map buffers. It then draws tiles and fires onReady the first time.
     */
    private void rebuildBuffers() {
        if (!initialized || viewWidth <= 0 || viewHeight <= 0)
            return;

        // Example: a 1080x1920 view with 256-pixel tiles gives 1920/256 = 7, /512 = 3, /1024 = 1
        // and /2048 = 0, so uniqueTileZoomLevel becomes 3 if the cache has more than three levels.
        final int maxSide = Math.max(viewWidth, viewHeight);
        for (int i = 0; i < tileCache.getMaxZoomLevel(); ++i) {
            int n = maxSide / (powerOfTwo(i) * tileSize);
            if (n < 1) {
                uniqueTileZoomLevel = i;
                AppLog.logInfo("uniqeTileLevel: " + uniqueTileZoomLevel);
                break;
            }
        }

        // Capacity for the visible tiles plus a border row and column on each side: the integer
        // divisions 1080/256 = 4 and 1920/256 = 7 give (4+2)*(7+2) = 54 bitmaps.
        int numBmps = (int) ((Math.floor(viewWidth / tileSize) + 2.0) * (Math.floor(viewHeight / tileSize) + 2.0));
        if (tileLoader != null) {
            tileLoader.stopLoading();
            tileLoader.reset();
        }
        tileLoader = new TileCache(getContext(), numBmps, fileRoot, cacheDir, this);
        tileLoader.setOffline(offline);

        // RGB_565 halves memory compared with ARGB_8888 and has no transparency; both buffers
        // match the view size.
        mapBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
        backBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);

        mapBitmap.eraseColor(0xFFeeeeee);
        // backCanvas starts on mapBitmap, and the swaps in drawTile and swapBuffers keep it on
        // whichever bitmap is currently mapBitmap.
        backCanvas = new Canvas(mapBitmap);

        redrawTiles();

        if (!hasCalledReady && callback != null) {
            callback.onReady();
            hasCalledReady = true;
        }
    }

    /**
     * Recomputes the pixel origin from center and zoom, derives the visible tile range, informs
     * the loader, and paints every tile already available, nearest the center first; the remaining
     * tiles arrive later through onItemChanged. Nothing happens before initView, while drawing is
     * disabled, after release or before the view has a width.
     */
    private void redrawTiles() {
        if (!initialized || !doDraw || !active)
            return;

        if (viewWidth == 0 || tileSize == 0)
            return;

        synchronized (this) {
            this.originX = (tileProjection.lonToPixelX(longitude, zoomLevel,
                    tileSize) - centerX);
            this.originY = (tileProjection.latToPixelY(latitude, zoomLevel,
                    tileSize) - centerY);

            if (zoomLevel >= uniqueTileZoomLevel) {
                // Floor of origin/tileSize written through ceil, so negative origins round down:
                // originX 1000.5 gives 3 and originX -300 gives -2. The maximum index truncates:
                // (1000.5 + 1080) / 256 gives 8.
                this.tileMinX = (long) -Math.ceil(-originX / tileSize);
                this.tileMinY = (long) -Math.ceil(-originY / tileSize);
                this.tileMaxX = (long) ((originX + viewWidth) / tileSize);
                this.tileMaxY = (long) ((originY + viewHeight) / tileSize);
            } else {
                // Below uniqueTileZoomLevel the range is computed with TileMath's pixelToTile
                // conversions instead.
                this.tileMinX = tileProjection.pixelToTileY(originX, zoomLevel, tileSize);
                this.tileMinY = tileProjection.pixelToTileX(originY, zoomLevel, tileSize);
                this.tileMaxX = tileProjection.pixelToTileY(originX + viewWidth, zoomLevel, tileSize);
                this.tileMaxY = tileProjection.pixelToTileX(originY + viewHeight, zoomLevel, tileSize);
            }

            ArrayList<TileRequest> tiles = new ArrayList<TileRequest>();
            for (this.loopY = tileMaxY; loopY >= tileMinY; --loopY) {
                for (this.loopX = tileMaxX; loopX >= tileMinX; --loopX) {
                    tiles.add(new TileRequest(tileCache, (int) loopX, (int) loopY,
                            zoomLevel));
                }
            }
            // tell the tileLoader the tile at the center of the view
            tileLoader.onTileRangeChanged((int) tileProjection.pixelToTileY(originX + centerX, zoomLevel, tileSize),
                    (int) tileProjection.pixelToTileX(originY + centerY, zoomLevel, tileSize), zoomLevel);
            tileLoader.resumeLoading();
            tileComparator.centerX = (int) tileProjection.pixelToTileY(originX + centerX, zoomLevel, tileSize);
            tileComparator.centerY = (int) tileProjection.pixelToTileX(originY + centerY, zoomLevel, tileSize);
            // Sorting by distance to the center tile makes the nearest tiles paint first.
            Collections.sort(tiles, tileComparator);
            for (TileRequest tile : tiles) {
                Bitmap bmp = tileLoader.getBitmap(tile);
                if (bmp != null) {
                    drawTile(tile, bmp);
                }
            }
        }
    }

    /**
     * Reads the identity state under the matrix lock shared with gestures and the animation.
     */
    private boolean isMapMatrixIdentity() {
        synchronized (mapMatrix) {
            return mapMatrix.isIdentity();
        }
    }

    /**
     * Bakes the pending mapMatrix transform into the buffer: the current image is drawn
     * transformed into backBitmap, the matrix is reset and the bitmaps swap roles. Needed before
     * steps that start from an identity matrix, such as a gesture zoom.
     */
    private synchronized void swapBuffers() {
        backBitmap.eraseColor(0xFFeeeeee);

        backCanvas.setBitmap(backBitmap);

        backCanvas.drawBitmap(mapBitmap, mapMatrix, null);
        mapMatrix.reset();

        // we need to swap the buffers now
        final Bitmap b = mapBitmap;
        mapBitmap = backBitmap;
        backBitmap = b;
    }

    /**
     * Empty hook called at the start of release.
     */
    private void onDestroyHook() {
    }

    /**
     * Searches from the max level downward for the first level whose view covers widthMeters x
     * heightMeters meters at the current latitude. Level 0 is never tested; returns -1 if no level
     * fits.
     */
    public int zoomLevelForSize(float widthMeters, float heightMeters) {
        int pWidth = viewWidth;
        int pHeight = viewHeight;
        int maxZoom = getTileCache().getMaxZoomLevel();

        int zoomLevel = maxZoom;
        boolean found = false;

        for (; zoomLevel > 0; zoomLevel--) {
            double mpp = metersPerPixelAt(zoomLevel, baseScale);
            // A level fits when the view spans more than the requested meters in both directions.
            // Example: at latitude 0, zoom 16, tileSize 256 and scale 1 a pixel covers about 2.39
            // m, so a 1080-pixel width covers about 2580 m.
            if (pWidth * mpp > widthMeters && mpp * pHeight > heightMeters) {
                found = true;
                break;
            }
        }

        if (!found)
            zoomLevel = -1;

        return zoomLevel;
    }

    @Override
    public int getZoomLevelForBounds(BBox bbox) {
        // The box's four corners are written into reusable scratch points.
        AGeoPoint nw = bbox.getNorthWest(cornerPoint0);
        AGeoPoint ne = bbox.getNorthEast(cornerPoint1);
        AGeoPoint sw = bbox.getSouthWest(cornerPoint2);
        AGeoPoint se = bbox.getSouthEast(cornerPoint3);

        // The longer of the two horizontal edges and the longer of the two vertical edges are
        // used, so the whole box fits even where opposite edges differ in ground length.
        double width = Math.max(geoDistance.distanceBetween(nw, ne),
                geoDistance.distanceBetween(sw, se));
        double height = Math.max(geoDistance.distanceBetween(nw, sw),
                geoDistance.distanceBetween(ne, se));

        return zoomLevelForSize((float) width, (float) height);
    }

    @Override
    public PointF geoToScreen(double lat, double lon, PointF result, boolean applyRotation) {
        if (applyRotation)
            return applyScreenMatrix(latLonToPoint(lat, lon, result));
        else
            return latLonToPoint(lat, lon, result);
    }

    @Override
    public PointF locationToScreen(Location loc, PointF result) {
        return geoToScreen(loc.getLatitude(), loc.getLongitude(), result, true);
    }

    @Override
    public PointF geoPointToScreen(AGeoPoint gp, PointF result) {
        return geoToScreen(gp.getLatitude(), gp.getLongitude(), result, true);
    }

    @Override
    public AGeoPoint screenToGeo(float x, float y, AGeoPoint geoPoint) {
        tmpPoints[0] = x;
        tmpPoints[1] = y;
        applyInverseScale(tmpPoints);
        return screenToGeo3(tmpPoints[0], tmpPoints[1], geoPoint);
    }

    @Override
    public AGeoPoint getCenter(AGeoPoint gp) {
        if (gp == null) {
            gp = new AGeoPoint();
        }
        gp.setLocation(latitude, longitude);
        return gp;
    }

    @Override
    public void panTo(double toLat, double toLon) {
        synchronized (this) {
            float dx = (float) (tileProjection.lonToPixelX(this.longitude, zoomLevel, tileSize)
                    - tileProjection.lonToPixelX(toLon, zoomLevel, tileSize));
            float dy = (float) (tileProjection.latToPixelY(this.latitude, zoomLevel, tileSize)
                    - tileProjection.latToPixelY(toLat, zoomLevel, tileSize));
            translateMapMatrix(dx, dy);

            // set new basepoint
            this.latitude = toLat;
            this.longitude = toLon;
        }

        redrawTiles();
    }

    /**
     * Appends a scale about fx, fy to the pending buffer transform.
     */
    void scaleMapMatrix(float scaleX, float scaleY, float fx, float fy) {
        synchronized (mapMatrix) {
            mapMatrix.postScale(scaleX, scaleY, fx, fy);
        }
    }

    /**
     * Tiles of another zoom level are ignored. Status 1 draws the tile at once and invalidates if
     * it was drawn; status 3 only fetches it through getBitmap.
     */
    @Override
    public void onItemChanged(int status, TileRequest t) {
        // Tile notifications after release or detachment are dropped.
        if (!active)
            return;

        switch (status) {
            case 1:
                if (t.zoom == zoomLevel) {
                    if (drawTile(t, tileLoader.getBitmap(t)))
                        postInvalidate();
                }
                break;
            case 3:
                if (t.zoom == zoomLevel) {
                    tileLoader.getBitmap(t);
                }
                break;
        }
    }

    /**
     * Stores the tile cache, callback and starting center and zoom, creates the matrices, paints
     * and tap detector, then marks the view initialized and builds the buffers if the size is
     * already known. Touch handling also needs onSizeChanged, which creates the scale detector.
     */
    public void initView(Context ctx, File fileRoot, TileCacheInfo tileCache,
                         TileMapViewCallback callback, Drawable bg, double lat, double lng, int zoomLevel) {
        if (isInEditMode())
            return;

        this.fileRoot = fileRoot;
        // On the first call no cache is set yet and initialized is false, so setTileCache only
        // records the cache and its tile size.
        setTileCache(tileCache);
        this.callback = callback;

        try {
            // A .nomedia file keeps Android's media scanner from indexing the tile files stored
            // under fileRoot.
            File nomedia = new File(this.fileRoot, ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (IOException e) {
            AppLog.logException(e);
        }

        cacheDir = ctx.getCacheDir();

        mapMatrix = new Matrix();

        if (bg != null)
            setBackgroundDrawable(bg);
        else
            setBackgroundResource(TilemapViewResources.DrawableIds.tile_loading);
        screenMatrix = new Matrix();
        inverseMatrix = new Matrix();

        setWillNotDraw(false);

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Resources res = getResources();

        this.textPaint = new TextPaint();
        this.textPaint.setTextSize(res.getDimension(TilemapViewResources.DimenIds.sp18));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setColor(Color.WHITE);

        this.latitude = lat;
        this.longitude = lng;
        this.zoomLevel = zoomLevel;

        // Set before rebuildBuffers, which returns early without it.
        this.initialized = true;

        this.rebuildBuffers();

        this.gestureDetector = new GestureDetector(ctx, new TapGestureListener());
        // Long presses come from the view's own delayed message instead of this detector.
        this.gestureDetector.setIsLongpressEnabled(false);

        ViewConfiguration vc = ViewConfiguration.get(ctx);
        int touchSlop = vc.getScaledTouchSlop();
        // Squared so the move test in onTouchEvent needs no square root: a slop of 8 gives 64.
        touchSlopSquared = touchSlop * touchSlop;
    }

    @Override
    public void drawBitmap(Bitmap bmp) {
        drawBitmapAt(bmp, centerX, centerY, 1, null);
    }

    /**
     * The canvas, matrix and centre offsets are created for the first bitmap passed in and kept
     * until reset(). The view point (atX, atY) lands at the bitmap centre. Example: 400x400
     * bitmap at (540, 960) gives offsets (-340, -760).
     */
    @Override
    public synchronized void drawBitmapAt(Bitmap bmp, int atX,
                                          int atY, float baseScale, ArrayList<Class<? extends BaseOverlay>> excluded) {
        /*
        * Create the Canvas and the Matrix to draw the bitmap.
		*/
        if (bitmapCanvas == null) {
            paintForBitmap = new Paint();
            paintForBitmap.setDither(true);
            paintForBitmap.setFilterBitmap(true);
            paintForBitmap.setAntiAlias(true);
            bitmapCanvas = new Canvas(bmp);
            this.bitmapMatrix = new Matrix();
            bitmapOffsetX = bmp.getWidth() >> 1;
            bitmapOffsetY = bmp.getHeight() >> 1;
        }

        bitmapCanvas.drawColor(0xffcccccc);

        int offsX = -atX + bitmapOffsetX;
        int offsY = -atY + bitmapOffsetY;

        // The buffer transform plus the view's baseScale about the view center reproduces what
        // onDraw shows; the offsets then move the chosen point to the bitmap center.
        bitmapMatrix.set(this.mapMatrix);
        bitmapMatrix.postScale(this.baseScale, this.baseScale, centerX, centerY);

        bitmapMatrix.postTranslate(offsX, offsY);

        bitmapCanvas.drawBitmap(mapBitmap, bitmapMatrix, paintForBitmap);

        int len = mapOverlays.size();
        if (len > 0) {
            // Overlays draw in view coordinates, so only the offset translation applies to them,
            // not the buffer transform.
            bitmapCanvas.save(Canvas.MATRIX_SAVE_FLAG);
            bitmapCanvas.translate(offsX, offsY);

            for (int i = 0; i < len; i++) {
                BaseOverlay mapOverlay = mapOverlays.get(i);
                // Overlays whose exact class is listed in excluded are skipped; subclasses of a
                // listed class are still drawn.
                if (excluded == null || !excluded.contains(mapOverlay.getClass())) {
                    mapOverlay.draw(bitmapCanvas, this, null);
                }
            }
            bitmapCanvas.restore();
        }
    }

    @Override
    public void getViewRect(Rect dirty) {
        // Reports the view's bounds in its parent's coordinates.
        dirty.set(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    public void addOverlay(BaseOverlay mapOverlay) {
        addOverlayAt(mapOverlay, null);
    }

    @Override
    public void addOverlayAt(BaseOverlay mapOverlay, MapView.OverlayPosition pos) {
        synchronized (mapOverlays) {
            int end = Integer.MAX_VALUE;
            if (pos != null) {
                if (overlayZOrder == null) {
                    overlayZOrder = new HashMap<MapView.OverlayPosition, BaseOverlay>();
                }
                overlayZOrder.put(pos, mapOverlay);
            } else {
                if (overlayZOrder != null) {
                    for (Map.Entry<OverlayPosition, BaseOverlay> entry : overlayZOrder.entrySet()) {
                        if (entry.getKey() == OverlayPosition.TOPMOST) {
                            int idx = mapOverlays.indexOf(entry.getValue());
                            if (idx < end) {
                                end = idx;
                            }
                        }
                    }
                }
            }

            if (end < 0 || end == Integer.MAX_VALUE) {
                mapOverlays.add(mapOverlay);
            } else {
                mapOverlays.add(end, mapOverlay);
            }
        }
    }

    @Override
    public boolean isDrawEnabled() {
        // Reports the hardware acceleration state detected in onSizeChanged.
        return hardwareAccelerated;
    }

    @Override
    public boolean intersectsScreen(double fromLat, double fromLon,
                                    double toLat, double toLon, PointF result1, PointF result2, boolean sort) {
        applyScreenMatrix(latLonToPoint(fromLat, fromLon, result1));
        applyScreenMatrix(latLonToPoint(toLat, toLon, result2));

        viewRectF.set(0, 0, viewWidth, viewHeight);

        boolean startOutside = viewRectF.contains(result1.x, result1.y) == false;
        boolean endOutside = viewRectF.contains(result2.x, result2.y) == false;
        boolean intersects = false;
        //case 1: both points are in view, so always draw the line
        if (startOutside == false && endOutside == false) {
            intersects = true;
        }
        //case 2: one points is in view, so clip the other point
        else if (startOutside && !endOutside) {
            // A single crossing exists, and findClipEdge with 0 tests all four edges.
            findClipEdge(0, result1, result2, clipResult1);
            result1.set(clipResult1);
            intersects = true;
        } else if (!startOutside && endOutside) {
            findClipEdge(0, result1, result2, clipResult1);
            result2.set(clipResult1);
            intersects = true;
        }
        //case 3: both points not in view, so check if the segment between them touches the view rectangle
        else if (startOutside && endOutside) {
            // clipLineToRect decides whether the segment touches the view at all; the crossings
            // themselves are then computed with findClipEdge.
            boolean intersectAnyEdge = lineClipper.clipLineToRect(result1, result2, viewRect);
            if (intersectAnyEdge) {
                //Find the two screen edges crossed by the segment
                int edge = findClipEdge(0, result1, result2, clipResult1);
                // Skipping the first edge found makes this call return the other crossing.
                findClipEdge(edge, result1, result2, clipResult2);
                if (!sort) {
                    result1.set(clipResult1);
                    result2.set(clipResult2);
                } else {
                    //Sort the two points along the line for drawing purpose
                    if (lineClipper.distance(result1, clipResult1) > lineClipper.distance(result1, clipResult2)) {
                        result1.set(clipResult2);
                        result2.set(clipResult1);
                    } else {
                        result1.set(clipResult1);
                        result2.set(clipResult2);
                    }
                }
                intersects = true;
            }
        }

        return intersects;
    }

    @Override
    public boolean setZoomLevel(int zoom) {
        return zoomAtLevel(zoom, null, false);
    }

    /**
     * Zooms one level in around centerPoint, animated when setShowZoomAnimation(true) was called.
     */
    public boolean zoomIn(PointF centerPoint) {
        return zoomAtLevel(zoomLevel + 1, centerPoint, zoomAnimation);
    }

    @Override
    public void addViewOverlay(BaseOverlay mapOverlay) {
        synchronized (viewOverlays) {
            viewOverlays.add(mapOverlay);
        }
    }

    @Override
    public void getViewBounds(BBox bbox) {
        screenToGeo(0, 0, tmpGeoMin);
        screenToGeo(viewWidth, viewHeight, tmpGeoMax);
        bbox.set(tmpGeoMin.getLatitude(), tmpGeoMax.getLongitude(),
                tmpGeoMax.getLatitude(), tmpGeoMin.getLongitude());
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    public boolean zoomOut(PointF centerPoint) {
        return zoomAtLevel(zoomLevel - 1, centerPoint, zoomAnimation);
    }

    @Override
    public synchronized void reset() {
        if (paintForBitmap != null) {
            this.paintForBitmap = null;
        }
        if (bitmapCanvas != null) {
            this.bitmapCanvas = null;
        }
        if (bitmapMatrix != null) {
            this.bitmapMatrix = null;
        }
        System.gc();
    }

    @Override
    public boolean removeOverlay(BaseOverlay overlay) {
        // The map overlays are checked first; an overlay in neither list yields false.
        return mapOverlays.contains(overlay) ? mapOverlays.remove(overlay) : viewOverlays.remove(overlay);
    }

    @Override
    public void requestRedraw() {
        // postInvalidate can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    /**
     * Clears the loader's memory cache; does nothing before the loader exists.
     */
    public void cancelPendingTiles() {
        if (tileLoader != null)
            tileLoader.clearMemory();
    }

    /**
     * Shuts the view down: clearing active turns tile drawing, redraws and loader notifications
     * into no-ops, the loader is stopped, and both buffers are recycled, after which onDraw
     * returns early because mapBitmap is null.
     */
    public synchronized void release() {
        this.active = false;

        onDestroyHook();

        if (tileLoader != null) {
            tileLoader.stopLoading();
            tileLoader.reset();
        }

        if (mapBitmap != null) {
            mapBitmap.recycle();
            mapBitmap = null;
        }

        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }

    }

    @Override
    public float getBaseScale() {
        return baseScale;
    }

    public int getDebugOptions() {
        return 0;
    }

    public long getDrawingSpeed() {
        return 0;
    }

    @Override
    public File getFileRoot() {
        return fileRoot;
    }

    /**
     * This view does not rotate, so heading and rotation are reported as 0.
     */
    @Override
    public float getHeading() {
        return 0;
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
        // Read-only views of the live lists, so they reflect later additions and removals.
        return Collections.unmodifiableList(mapOverlays);
    }

    @Override
    public double getMetersPerPixel() {
        // Uses the current center latitude and baseScale; see metersPerPixelAt.
        return metersPerPixelAt(zoomLevel, baseScale);
    }

    @Override
    public float getOverZoomFactor() {
        return 1;
    }

    @Override
    public int getPendingRequests() {
        // Needs the loader, which exists only after the view has been both initialized and sized.
        return tileLoader.getPendingCount();
    }

    @Override
    public float getRotation() {
        return 0;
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
    protected void onDetachedFromWindow() {
        AppLog.logInfo(getClass().getName() + ": onDetachedFromWindow()");
        // Marks the view inactive so late tile notifications no longer draw; the buffers and the
        // loader are kept until release.
        this.active = false;
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressLint("NewApi")
    protected final void onDraw(Canvas canvas) {
        // Draws the buffered map through mapMatrix, then the map overlays unless a pinch or zoom
        // animation is running, then the view overlays. Under hardware acceleration baseScale is
        // applied on the canvas around the view center, except while pinching when it is already
        // part of mapMatrix, and the resulting canvas matrix is kept in screenMatrix for the
        // coordinate conversions.
        if (isInEditMode())
            return;

        if (!doDraw || !initialized || mapBitmap == null) {
            return;
        }

        if (hardwareAccelerated) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            if (!scaling) {
                canvas.scale(baseScale, baseScale, centerX, centerY);
            }
        }

        synchronized (mapMatrix) {
            // Bitmap filtering is used only when baseScale enlarges the buffer.
            canvas.drawBitmap(mapBitmap, mapMatrix, baseScale > 1 ? paint : null);
        }

        if (hardwareAccelerated) {
            // Captured before restore, so it contains the baseScale scaling just applied.
            canvas.getMatrix(screenMatrix);
            canvas.restore();
        }

        if (!scaling && !animating) {
            // a) Draw the map overlays which are moving and scaling w/ the map too
            synchronized (mapOverlays) {
                final int mLen = mapOverlays.size();
                for (int i = 0; i < mLen; i++) {
                    BaseOverlay mapOverlay = mapOverlays.get(i);
                    mapOverlay.draw(canvas, this, null);
                }
            }
        }

        // b) Draw the view overlays which are fixed in place and size on the screen while touching/zooming
        synchronized (viewOverlays) {
            final int vLen = viewOverlays.size();
            for (int i = 0; i < vLen; i++) {
                BaseOverlay mapOverlay = viewOverlays.get(i);
                mapOverlay.draw(canvas, this, null);
            }
        }

        // Debug mode labels the current baseScale at the view center.
        if (debugDraw) {
            canvas.drawText(new StringBuilder(Float.toString(baseScale)).append("x").toString(), centerX, centerY, textPaint);
        }

    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Records the new size and center, discards both buffers, re-detects hardware
        // acceleration, picks the scale listener (matrix pinch zoom when accelerated, level-step
        // zoom otherwise), recomputes the long-press area and rebuilds the size-dependent state.
        boolean doGC = false;
        viewWidth = w;
        viewHeight = h;

        centerX = viewWidth / 2;
        centerY = viewHeight / 2;

        viewRect.right = w;
        viewRect.bottom = h;

        if (mapBitmap != null) {
            this.mapBitmap.recycle();
            this.mapBitmap = null;
            doGC = true;
        }

        if (backBitmap != null) {
            this.backBitmap.recycle();
            this.backBitmap = null;
            doGC = true;
        }

        if (doGC)
            System.gc();

        checkHardwareAcceleration();

        if (hardwareAccelerated)
            scaleDetector = new ScaleGestureDetector(getContext(), new PinchZoomListener());
        else
            scaleDetector = new ScaleGestureDetector(getContext(), new SimpleScaleListener());

        // Example: a 1080x1920 view with an inset of 60 accepts long presses from 60 to 1020
        // horizontally and from 60 to 1860 vertically.
        clipRect = new Rect(edgeInset, edgeInset, viewWidth - edgeInset, viewHeight - edgeInset);

        rebuildBuffers();
    }

    private int touchSlopSquared;
    private float downX;
    private float downY;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The callback may take the event first. Otherwise the scale detector sees every event;
        // while a pinch is in progress the pending long press is cancelled and the event consumed.
        // Outside a pinch the tap detector gets the event, and only if it does not consume it does
        // the view run its own long-press timer and pass the event to TouchPanHandler, with an
        // unhandled result reported to callback.onTouchEnd.
        if (callback != null && callback.onTouchStart(event))
            return true;

        scaleDetector.onTouchEvent(event);

        if (scaleDetector.isInProgress()) {
            handler.removeMessages(123);
        } else {
            if (!gestureDetector.onTouchEvent(event)) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeMessages(123);
                        if (event.getPointerCount() == 1) {
                            downX = event.getX();
                            downY = event.getY();
                            touchX = downX;
                            touchY = downY;
                            if (isInsideClip((int) downX, (int) downY)) {
                                // The long press fires at the down time plus both timeouts unless
                                // an up event, a larger move or a pinch removes the message first;
                                // touches in the edge margin never schedule it.
                                handler.sendEmptyMessageAtTime(123, event.getDownTime() + tapTimeout + longPressTimeout);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeMessages(123);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = (int) (event.getX() - downX);
                        int deltaY = (int) (event.getY() - downY);
                        // Squared distance compared with the squared slop: a move of 6,6 gives 72,
                        // which exceeds a slop of 8 (64) and cancels the long press.
                        int distance = (deltaX * deltaX) + (deltaY * deltaY);
                        if (distance > touchSlopSquared) {
                            handler.removeMessages(123);
                        }
                        break;
                }

                boolean handled = touchHandler.handleTouch(event);

                if (!handled && callback != null) {
                    callback.onTouchEnd(event);
                }
                return handled;
            }
        }

        return true;
    }

    /**
     * Only stored when hardware acceleration was detected, which happens in onSizeChanged; calls
     * before the first size change, or on a software canvas, are ignored.
     */
    public void setBaseScale(float baseScale) {
        if (hardwareAccelerated) {
            this.baseScale = baseScale;
        }
    }

    @Override
    public void setDoDraw(boolean doDraw) {
        if (doDraw != this.doDraw) {
            this.doDraw = doDraw;
            if (this.doDraw && initialized) {
                redrawTiles();
            }
        }
    }

    public void setMapCenter(Location loc) {
        panTo(loc.getLatitude(), loc.getLongitude());
    }

    @Override
    public void setMapCenter(AGeoPoint gp) {
        panTo(gp.getLatitude(), gp.getLongitude());
    }

    public void setOffline(boolean offline) {
        if (tileLoader != null) {
            tileLoader.setOffline(offline);
        }
        this.offline = offline;
    }

    public void setRotated(boolean rotated) {
    }

    public void setShowZoomAnimation(boolean show) {
        this.zoomAnimation = show;
    }

    public void setTapZoomEnabled(boolean enable) {
        tapZoomEnabled = enable;
    }

    @Override
    public synchronized void setTileCache(TileCacheInfo tileCache) {
        if (tileCache == null) {
            throw new IllegalArgumentException();
        }

        if (this.tileCache != null) {
            tileLoader.cancelLoading(false);
            tileLoader.memoryCache.clear();
        }
        this.tileCache = tileCache;
        this.tileSize = tileCache.getTileSize();

        redrawTiles();
    }

    /**
     * Null removes the overlay layer. A new or different cache is accepted only when a base cache
     * exists and the tile sizes match, otherwise IllegalArgumentException is thrown; passing the
     * cache already set does nothing.
     */
    public synchronized void setTiledOverlayTileCache(TileCacheInfo tiledOverlayTileCache) {
        if (tiledOverlayTileCache == null) {
            this.tiledOverlayTileCache = null;
            redrawTiles();
        } else if ((tiledOverlayTileCache != null && this.tiledOverlayTileCache == null)
                || (tiledOverlayTileCache != null && this.tiledOverlayTileCache != null && !this.tiledOverlayTileCache
                .equals(tiledOverlayTileCache))) {
            if (this.tileCache != null && tiledOverlayTileCache.getTileSize() == tileCache.getTileSize()) {
                this.tiledOverlayTileCache = tiledOverlayTileCache;
                redrawTiles();
            } else {
                throw new IllegalArgumentException("The tiled overlay must have the same tile size as the base layer!");
            }
        }
    }

    /**
     * Handles tap gestures; long press is disabled on the detector, so onLongPress stays empty.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!tapZoomEnabled)
                return super.onDoubleTap(e);

            boolean consumed = false;
            TileCacheInfo info = getTileCache();
            if (getZoomLevel() < info.getMaxZoomLevel()) {
                zoomIn(new PointF(e.getX(), e.getY()));
                consumed = true;
            }
            return consumed;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (callback != null) {
                return callback.onSingleTapConfirmed(e);
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

    }

    /**
     * Pinch zoom for hardware-accelerated views: while pinching only mapMatrix is transformed, and
     * at the end the accumulated scale becomes a whole-level zoom change and a new center.
     */
    private class PinchZoomListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Running product of the detector's scale factors since the gesture began.
         */
        private float scale;
        /**
         * Bounds from the cache's zoom range: each level away from the current one halves or
         * doubles the allowed scale.
         */
        private float minScale;
        private float maxScale;
        private float focusLastX;
        private float focusLastY;
        private float[] tmpValues;
        private AGeoPoint focusGeo;
        private float startScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The running product is checked first, and factors that would leave the range are not
            // applied to the matrix. Example: zoom 15 with a maximum of 18 gives maxScale 8, so
            // products above 9 are refused.
            final float scaleFactor = detector.getScaleFactor();
            scale *= scaleFactor;
            final boolean isTooLargeScale = scale > maxScale + 1;
            final boolean isTooSmall = scale < minScale;

            if (isTooLargeScale || isTooSmall) {
                return true;
            }

            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();

            //Calculate the distance between the last input vector and the current one
            final float transX = focusX - focusLastX;
            final float transY = focusY - focusLastY;

            // scale around the focus point
            synchronized (mapMatrix) {
                mapMatrix.postTranslate(transX, transY);
                mapMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            }

            // Focus positions are tracked per event, so each translation covers only the movement
            // since the previous event.
            focusLastX = focusX;
            focusLastY = focusY;

            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            mapMatrix.postScale(baseScale, baseScale, centerX, centerY);
            scale = 1.0f;
            // Example: zoom 15 with a minimum level of 0 allows scales down to 0.5^15.
            minScale = (float) Math.pow(0.5, zoomLevel - tileCache.getMinZoomLevel());
            maxScale = (float) Math.pow(2, tileCache.getMaxZoomLevel() - zoomLevel);
            focusLastX = detector.getFocusX();
            focusLastY = detector.getFocusY();
            tmpValues = new float[2];
            focusGeo = new AGeoPoint();
            startScale = baseScale;
            touchHandler.scalingActive = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            synchronized (mapMatrix) {
                // re-map the center
                Matrix backMatrix = new Matrix();
                mapMatrix.invert(backMatrix);
                tmpValues[0] = centerX;
                tmpValues[1] = centerY;
                backMatrix.mapPoints(tmpValues);
                // screenToGeo3 still uses the old center and zoom, which is the layout the matrix
                // transforms.
                screenToGeo3(tmpValues[0], tmpValues[1], focusGeo);
                mapMatrix.getValues(matrixValues);
            }

            // Change of MathUtil.roundToDecimals(scale, 1) relative to the starting baseScale.
            float val = (float) MathUtil.roundToDecimals(matrixValues[Matrix.MSCALE_X], 1) - startScale;

            int newZoom = zoomLevel;
            // Growth of 0.5 or more adds the integer part of MathUtil.log2(val + 1), at most 4
            // levels. Shrinking by 0.3 or more removes at least one level: with startScale 1 a
            // matrix scale of 0.5 gives val -0.5, which Math.round turns into 0 and the minimum
            // raises to -1. A change between the two thresholds keeps the level.
            if (val >= 0.5f) {
                newZoom = zoomLevel + (int) Math.min(4, MathUtil.log2(val + 1.0));
            } else if (val <= -0.3) {
                newZoom = zoomLevel + Math.min(-1, Math.round(val));
            }

            if (newZoom != zoomLevel) {
                zoomLevel = Math.max(tileCache.getMinZoomLevel(), Math.min(tileCache.getMaxZoomLevel(), newZoom));
                if (callback != null) {
                    callback.onZoomChanged(zoomLevel);
                }

            }
            // panTo shifts mapMatrix by the centre change and redraws tiles at the zoom level set
            // above.
            setMapCenter(focusGeo);
            invalidate();
        }
    }

    /**
     * Drag panning: each move shifts mapMatrix and the geographic center by the finger movement in
     * buffer pixels and redraws tiles. Below uniqueTileZoomLevel, where the world is smaller than
     * the view, movement along an axis stops once the drag since touch-down reaches a limit
     * computed at down time.
     */
    private class TouchPanHandler {
        /**
         * Edge identifiers returned by findClipEdge; their distinct nonzero values let 0 mean that
         * no edge is skipped.
         */
        public static final int TOP = 8;
        public static final int BOTTOM = 4;
        public static final int RIGHT = 2;
        public static final int LEFT = 1;

        private float startX, startY, lastX, lastY, deltaX, deltaY;
        private boolean tapDetected;
        private int panLimitLeft, panLimitRight, panLimitBottom, panLimitTop;
        private boolean panActive = false;
        private boolean scalingActive;

        boolean handleTouch(MotionEvent ev) {
            boolean consumed = true;
            float x = ev.getX();
            float y = ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //Limit panning while the zoom level is below the unique tile zoom level
                    panActive = (zoomLevel < uniqueTileZoomLevel);
                    if (panActive) {
                        panActive = true;
                        //Calculate and set the pan limits for the left, right, bottom, top
                        int maxSize = powerOfTwo(zoomLevel);
                        // The limits keep the view center over the world square. Example: zoom 1,
                        // tileSize 256, a 1080-wide view and a centered world give originX -284,
                        // so panLimitRight is 256 and panLimitLeft is -256; a 256-pixel drag right
                        // brings the world's left edge to the view center.
                        this.panLimitLeft = -(int) (maxSize * tileSize - originX - centerX);
                        this.panLimitRight = (int) (centerX + originX);
                        this.panLimitBottom = (int) (centerY + originY);
                        this.panLimitTop = -(int) (maxSize * tileSize - originY - centerY);
                    }

                    this.lastX = x;
                    this.startX = x;
                    this.lastY = y;
                    this.startY = y;
                    this.tapDetected = false;
                    this.scalingActive = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // During a pinch, moves are left to the scale detector and reported
                    // unconsumed.
                    if (scalingActive) {
                        consumed = false;
                    } else {
                        this.deltaX = x - lastX;
                        this.deltaY = y - lastY;

                        boolean blockMoveX = false;
                        boolean blockMoveY = false;
                        //Do the pan limit test only if the zoom level is below the unique tile zoom level
                        if (panActive) {
                            float pannedX = x - startX;
                            float pannedY = y - startY;
                            // An axis is frozen when the drag moves toward a limit already
                            // reached; lastX or lastY is then not advanced for that axis, so the
                            // next move on it is measured from the last accepted position.
                            if (deltaX < 0) {
                                if (pannedX <= panLimitLeft) {
                                    this.deltaX = 0;
                                    blockMoveX = true;
                                }
                            } else if (deltaX > 0) {
                                if (pannedX >= panLimitRight) {
                                    this.deltaX = 0;
                                    blockMoveX = true;
                                }
                            }
                            if (deltaY < 0) {
                                if (pannedY <= panLimitTop) {
                                    this.deltaY = 0;
                                    blockMoveY = true;
                                }
                            } else if (deltaY > 0) {
                                if (pannedY >= panLimitBottom) {
                                    this.deltaY = 0;
                                    blockMoveY = true;
                                }
                            }
                        }

                        if (deltaX != 0 || deltaY != 0) {

                            // Both positions go through the inverse screen transform, so the
                            // translation is in buffer pixels, which differ from screen pixels
                            // when baseScale is not 1.
                            Matrix inverse = getScaleMatrixInverse();

                            tmpPoints[0] = x;
                            tmpPoints[1] = y;
                            inverse.mapPoints(tmpPoints);

                            float x0 = tmpPoints[0];
                            float y0 = tmpPoints[1];

                            tmpPoints[0] = lastX;
                            tmpPoints[1] = lastY;
                            inverse.mapPoints(tmpPoints);

                            float dX = x0 - tmpPoints[0];
                            float dY = y0 - tmpPoints[1];

                            // The matrix shift shows the moved image at once, and moveCenter
                            // changes the geographic center by the same amount, so redrawTiles
                            // places new tiles in line with it.
                            translateMapMatrix(dX, dY);
                            moveCenter(dX, dY);
                            redrawTiles();
                            invalidate();
                            if (!blockMoveX) {
                                lastX = x;
                            }
                            if (!blockMoveY) {
                                lastY = y;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // tapDetected is only ever cleared in this class; when it is false the up
                    // event is reported unconsumed, which lets onTouchEvent call
                    // callback.onTouchEnd.
                    if (tapDetected) {
                        tapDetected = false;
                    } else {
                        consumed = false;
                    }
                    break;
                default:
                    // Other actions, including multi-touch pointer actions, are not consumed.
                    consumed = false;
                    break;
            }
            return consumed;
        }

    }

    /**
     * Level-step zoom for software-rendered views: the pinch is previewed only as a pure scale
     * about the view center, and at the end the view changes by at most one level.
     */
    private class SimpleScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private float scaleAccum;
        private double startLat;
        private double startLon;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Running product of the scale factors since the gesture began; setScaleAt replaces
            // the matrix with it on each event.
            scaleAccum *= scaleFactor;
            setScaleAt(scaleAccum, null);

            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            this.scaleAccum = 1;
            startLat = getLatitude();
            startLon = getLongitude();
            return true;
        }

        /**
         * Resets the preview scale, then steps at most one level: above 1.5 in, below 0.75 out.
         * setZoomLevel performs the zoom through zoomAtLevel. The centre captured at the start
         * is then restored.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            setScaleAt(1, null);
            boolean changed = false;
            if (scaleAccum > 1.5f) {
                changed = setZoomLevel(getZoomLevel() + 1);
            } else if (scaleAccum < 0.75f) {
                changed = setZoomLevel(getZoomLevel() - 1);
            }

            panTo(startLat, startLon);
            invalidate();
            if (changed && callback != null) {
                callback.onZoomChanged(zoomLevel);
            }
        }
    }

}
