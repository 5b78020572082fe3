/*
 * Lets the user drag a rectangular extent over the map and read it back as a geographic box. The
 * rectangle is kept in screen pixels and is centred on the view at the first draw. drawContent
 * dims everything outside it and draws eight handles. handleLongTouch picks a drag mode on a down
 * event, moves edges on each move event within the view and a minimum size, and ends the drag on
 * up or cancel. getBBox converts the current corners through the map view, so it returns null
 * until the overlay has been drawn once.
 */
package com.miberen.mapapp.overlay;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.miberen.mapapp.MapView;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.model.BBox;

/**
 * A simple map extent editor map overlay.
 *
 */
public class MapExtentEditor extends BaseOverlay {

    // drag mode flags
    private static final int WHOLE = 1;
    /**
     * Edge flags are single bits, so a corner drag combines two of them, e.g. LEFT | TOP = 6;
     * WHOLE is used alone and moves the rectangle without resizing it.
     */
    private static final int LEFT = 2;
    private static final int TOP = 4;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 16;

    /**
     * Half the hit size: each handle or edge can be hit within this many pixels. With the default
     * hit size 16 this gives hitSlop 8, handleRadius 4 and minSize 32.
     */
    private final int hitSlop;
    private final float handleRadius, minSize;
    /**
     * Extent in screen pixels of the map view, not in map coordinates; valid only once initialized
     * is true.
     */
    private float left, top, right, bottom;

    private final Paint fillPaint = new Paint();
    private final Paint strokePaint = new Paint();

    private RectF hitRect = new RectF();

    /**
     * Pointer position from the previous event; each move applies only the delta since then.
     */
    private float lastX, lastY;
    /**
     * Zero means no drag is in progress; it is set on a hit at down and cleared on up or cancel.
     */
    private int dragMode = 0;
    /**
     * Bounds are set lazily on the first draw, when the view's size is known.
     */
    private boolean initialized;
    private int mapWidth, mapHeight;

    private MapView mapView;

    public MapExtentEditor() {
        this(16, 0x66000000, 0xff3333cc, 3f);
    }

    public MapExtentEditor(int hitTestSize, int hitColor, int fillColor, float strokeWidth) {
        hitSlop = hitTestSize >> 1;
        handleRadius = hitSlop >> 1;
        minSize = hitTestSize << 1;

        fillPaint.setColor(hitColor);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setColor(fillColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
    }

    private void setLastTouch(float x, float y) {
        lastX = x;
        lastY = y;
    }

    /**
     * Stores the view for later geo conversion and insets the extent by a quarter of the view size
     * on each side. For a 1080 x 1920 view the insets are 270 and 480, giving left 270, right 810,
     * top 480 and bottom 1440.
     */
    private void initBounds(MapView mapView) {
        this.mapView = mapView;

        mapWidth = mapView.getWidth();
        mapHeight = mapView.getHeight();

        int inset = mapWidth >> 2;
        int vInset = mapHeight >> 2;
        left = inset;
        right = mapWidth - inset;
        top = vInset;
        bottom = mapHeight - vInset;
        initialized = true;
    }

    public BBox getBBox() {
        // mapView is only set by initBounds, so before the first draw there is nothing to convert.
        if (mapView == null) return null;

        AGeoPoint topLeft = new AGeoPoint();
        // The top-left and bottom-right screen corners are converted separately, so the result
        // depends on where the map lies under the rectangle at the moment of the call.
        mapView.screenToGeo(left, top, topLeft);
        AGeoPoint bottomRight = new AGeoPoint();
        mapView.screenToGeo(right, bottom, bottomRight);
        return new BBox(topLeft, bottomRight);
    }

    @Override
    protected void drawContent(Canvas c, MapView mapView, Matrix currentMapMatrix) {
        // Bounds must exist before drawing. The four bands then dim everything outside the extent
        // without overlapping: full-width strips above and below, and side strips limited to the
        // rectangle's height.
        if (!initialized) initBounds(mapView);

        // draw the frame around...
        c.drawRect(0, 0, mapWidth, top, fillPaint);
        c.drawRect(0, bottom, mapWidth, mapHeight, fillPaint);
        c.drawRect(0, top, left, bottom, fillPaint);
        c.drawRect(right, top, mapWidth, bottom, fillPaint);
        // then the border...
        strokePaint.setStyle(Paint.Style.STROKE);
        // The paint is reset to STROKE just above because the filled handles drawn below leave it
        // in FILL for the next frame.
        c.drawRect(left, top, right, bottom, strokePaint);
        strokePaint.setStyle(Paint.Style.FILL);
        // now draw the "handles" circles...
        float centerX = left + ((right - left) * 0.5f);
        float centerY = top + ((bottom - top) * 0.5f);
        // the center handles
        c.drawCircle(left, centerY, handleRadius, strokePaint);
        c.drawCircle(right, centerY, handleRadius, strokePaint);
        c.drawCircle(centerX, top, handleRadius, strokePaint);
        c.drawCircle(centerX, bottom, handleRadius, strokePaint);
        // the corners
        c.drawCircle(left, top, handleRadius, strokePaint);
        c.drawCircle(right, top, handleRadius, strokePaint);
        c.drawCircle(left, bottom, handleRadius, strokePaint);
        c.drawCircle(right, bottom, handleRadius, strokePaint);
    }

    @Override
    public boolean handleLongTouch(MotionEvent event, MapView mapView) {
        float touchX = event.getX();
        float touchY = event.getY();
        boolean touch = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // test for the corners first
                hitRect.set(left, top, left, top);
                // The corner point, grown by hitSlop on every side, gives a square 2 x hitSlop
                // wide centred on it. Corners are tested before edges, so a touch there resizes
                // both edges.
                hitRect.inset(-hitSlop, -hitSlop);
                if (hitRect.contains(touchX, touchY)) {
                    dragMode = LEFT | TOP;
                } else {
                    hitRect.set(left, bottom, left, bottom);
                    hitRect.inset(-hitSlop, -hitSlop);
                    if (hitRect.contains(touchX, touchY)) {
                        dragMode = LEFT | BOTTOM;
                    } else {
                        hitRect.set(right, bottom, right, bottom);
                        hitRect.inset(-hitSlop, -hitSlop);
                        if (hitRect.contains(touchX, touchY)) {
                            dragMode = RIGHT | BOTTOM;
                        } else {
                            hitRect.set(right, top, right, top);
                            hitRect.inset(-hitSlop, -hitSlop);
                            if (hitRect.contains(touchX, touchY)) {
                                dragMode = RIGHT | TOP;
                            }
                        }
                    }
                }

                // then test the lines...
                if (dragMode == 0) {
                    // The vertical edge band is widened by hitSlop sideways and trimmed by hitSlop
                    // at each end, so it does not repeat the corner zones. With left 270, top 480,
                    // bottom 1440 and slop 8, it spans x 262 to 278 and y 488 to 1432.
                    hitRect.set(left, top, left, bottom);
                    hitRect.inset(-hitSlop, hitSlop);
                    if (hitRect.contains(touchX, touchY)) {
                        dragMode = LEFT;
                    } else {
                        hitRect.set(right, top, right, bottom);
                        hitRect.inset(-hitSlop, hitSlop);
                        if (hitRect.contains(touchX, touchY)) {
                            dragMode |= RIGHT;
                        }
                    }

                }
                if (dragMode == 0) {
                    hitRect.set(left, top, right, top);
                    // Horizontal edges use the same trimmed band turned sideways and are tested
                    // only if no vertical edge was hit.
                    hitRect.inset(hitSlop, -hitSlop);
                    if (hitRect.contains(touchX, touchY)) {
                        dragMode |= TOP;
                    } else {
                        hitRect.set(left, bottom, right, bottom);
                        hitRect.inset(hitSlop, -hitSlop);
                        if (hitRect.contains(touchX, touchY)) {
                            dragMode |= BOTTOM;
                        }
                    }
                }

                // finally, always test the area between the lines
                if (dragMode == 0) {
                    // Only a touch inside the rectangle, outside every corner and edge zone tested
                    // above, moves the whole extent.
                    hitRect.set(left, top, right, bottom);
                    if (hitRect.contains(touchX, touchY)) {
                        dragMode = WHOLE;
                    }
                }

                // If nothing was hit, the event is not consumed and is left to the map; otherwise
                // the start point is recorded for the first move delta.
                if (dragMode > 0) {
                    touch = true;
                    setLastTouch(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode > 0) {
                    float dx = touchX - lastX;
                    float dy = touchY - lastY;
                    // A whole move is all or nothing: if any edge would leave the view, no edge
                    // moves for this event, though the delta is still consumed below.
                    if (dragMode == WHOLE) {
                        // force in the bounds
                        if (bottom + dy <= mapHeight && top + dy >= 0 &&
                                left + dx >= 0 && right + dx <= mapWidth) {
                            bottom += dy;
                            top += dy;
                            left += dx;
                            right += dx;
                            touch = true;
                        }
                    } else {
                        // Left takes precedence over right and top over bottom, so at most one
                        // horizontal and one vertical edge move per event.
                        if ((dragMode & LEFT) > 0) {
                            float val = left + dx;
                            // The new left must stay on screen and keep the width above minSize.
                            // With right 810 and minSize 32, left may approach 778 but never reach
                            // it.
                            if (val >= 0 && val < right - minSize) {
                                left += dx;
                                touch = true;
                            }
                        } else if ((dragMode & RIGHT) > 0) {
                            float val = right + dx;
                            if (val <= mapWidth && val > left + minSize) {
                                right += dx;
                                touch = true;
                            }
                        }

                        if ((dragMode & TOP) > 0) {
                            float val = top + dy;
                            if (val >= 0 && val < bottom - minSize) {
                                top += dy;
                                touch = true;
                            }
                        } else if ((dragMode & BOTTOM) > 0) {
                            float val = bottom + dy;
                            if (val <= mapHeight && val > top + minSize) {
                                bottom += dy;
                                touch = true;
                            }
                        }
                    }

                    // The last point is updated even when a move was rejected, so the rejected
                    // delta is dropped rather than applied later.
                    lastX = touchX;
                    lastY = touchY;
                    if (touch) {
                        mapView.invalidate();
                    }
                    // While a drag is active, every move event is consumed, though the view is
                    // redrawn only when a bound changed.
                    touch = true;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending a drag is consumed only if one was active; clearing dragMode makes later
                // move events ignored.
                if (dragMode > 0) {
                    touch = true;
                    dragMode = 0;
                }
                break;

            default:
                break;
        }

        return touch;
    }

}
