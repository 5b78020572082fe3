package com.miberen.mapapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.miberen.mapapp.R;

/**
 * A ListView that can be used to drag and drop the list items to reorder
 * them.
 */
public class TouchInterceptor extends ListView {
    // removal modes
    private static final int FLING_REMOVE = 0;
    private static final int SLIDE_RIGHT_REMOVE = 1;
    private static final int TRASHCAN_REMOVE = 2;

    private ImageView dragView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private int dragPos;      // current target position of the dragged item
    private int firstDragPos;      // where was the dragged item originally
    private int touchOffsetX;      // at what offset inside the item did the user grab it
    private int touchOffsetY;
    private DragListener dragListener;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private final int touchSlop;
    private int xOffset;
    private int yOffset;
    private int upperScrollBound;
    private int lowerScrollBound;
    private final int scrollSpeedFast;
    private final int scrollSpeedNormal;
    private int listHeight;
    private int itemHeightNormal;
    private int itemHeightHalf;
    private int itemHeightExpanded;

    private Drawable trashcan;

    private final float leftGrabThreshold;

    private GestureDetector flingDetector;
    /**
     * -1 matches none of the removal modes; only setTrashcan() changes it. With -1 the floating
     * view stays at x 0 and no fling detector is made.
     */
    private int removeMode = -1;

    private Rect hitRect = new Rect();
    private Bitmap dragBitmap;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchInterceptor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Keeps the initial scroll zones at least one touch slop away from the grab point, so
        // small finger movement at the start does not scroll.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        final Resources r = getResources();
        itemHeightNormal = r.getDimensionPixelSize(R.dimen.dnd_list_normal_height);
        itemHeightHalf = itemHeightNormal / 2;
        itemHeightExpanded = r.getDimensionPixelSize(R.dimen.dnd_list_expanded_height);
        leftGrabThreshold = r.getDimension(R.dimen.dnd_list_left_grabbing_hot);
        scrollSpeedFast = r.getDimensionPixelSize(R.dimen.dnd_list_scrollspeed_fast);
        scrollSpeedNormal = r.getDimensionPixelSize(R.dimen.dnd_list_scrollspeed_normal);
    }

    /**
     * Returns the position in the list that corresponds to the top of the drag View.
     *
     * @param y The current y position.
     * @return The position to insert between.
     */
    private int getInsertPosition(int y) {


        // y - touchOffsetY is the top of the floating view, raised by half an item height.
        // Example: y 200, touchOffsetY 20, itemHeightHalf 30 gives 150.
        int insertPoint = y - touchOffsetY - itemHeightHalf;
        int position = findItemPosition(0, insertPoint);

        if (position >= 0) {
            // Targets at or above the original slot count one position further down.
            if (position <= firstDragPos) ++position;
        } else if (insertPoint < 0) {
            // Above the list the target is the first position. Otherwise -1 stays and callers
            // ignore it.
            position = 0;
        }

        return position;
    }

    /**
     * Finds the position of the list item that currently corresponds to the given y coordinate.
     *
     * @param x The current x coordinate.
     * @param y The current y coordinate.
     * @return THe current position of the list item under the current x/y.
     */
    private int findItemPosition(int x, int y) {
        int position;
        if (y < 0) {
            // For a point above the top, the item one row lower is looked up and the one before it
            // returned. This needs that lookup to give a position above 0.
            position = findItemPosition(x, y + itemHeightNormal);
            if (position > 0) {
                return position - 1;
            }
        }
        Rect frame = hitRect;
        final int count = getChildCount();
        // Hit rects are in list coordinates. Scanning from the last child means the lower child
        // wins where two rows overlap.
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return i + getFirstVisiblePosition();
            }
        }
        return AdapterView.INVALID_POSITION;
    }

    /**
     * Modifies the layoutparams for the child items in the list. The item at the drop target
     * gets the expanded height.
     */
    private void updateItemHeights() {
        // When dragging below the original slot, that slot still occupies a row, so the target
        // child index moves down by one.
        int dragRelPos = dragPos - getFirstVisiblePosition();
        if (dragPos > firstDragPos) {
            dragRelPos++;
        }
        final int headerViewsCount = getHeaderViewsCount();

        View firstDragView = getChildAt(firstDragPos - getFirstVisiblePosition());

        int pos = 0;
        ViewGroup.LayoutParams params;
        int newHeight;
        int visibility;
        View child;

        while (true) {

            child = getChildAt(pos);

            if (child == null) break;
            /*
             * normal height, everything is visible
             */
            newHeight = itemHeightNormal;
            visibility = View.VISIBLE;

            // A target inside the header rows expands the first regular row, unless that row is
            // the dragged item's own slot.
            if ((dragPos < headerViewsCount) && (pos == headerViewsCount)) {
                /*
                 * pushing down the first element.
                 */

                if (child.equals(firstDragView)) {
                    visibility = View.INVISIBLE;
                } else {
                    newHeight = itemHeightExpanded;
                }
            } else if (child.equals(firstDragView)) {
                /*
                 * The dragged item's original place: collapsed while it is dragged
                 * somewhere else, hidden while it is over its initial place.
                 */
                if ((dragPos != firstDragPos) && (getPositionForView(child) != (getCount() - 1))) {
                    // The original slot shrinks to 1 px while the target is elsewhere. As the last
                    // item, or when over its own place, it keeps full height but is hidden.
                    newHeight = 1;
                } else {
                    visibility = View.INVISIBLE;
                }
            } else if (pos == dragRelPos) {
                /*
                 * It's being dragged somewhere else. The place where it would be dropped
                 * should always be the biggest.
                 */
                if ((dragPos >= headerViewsCount) && (dragPos < (getCount() - 1))) {
                    newHeight = itemHeightExpanded;
                }
            }

            // Every visible row is reset on each call, so a previous expansion is undone when the
            // target moves.
            params = child.getLayoutParams();
            params.height = newHeight;
            child.setLayoutParams(params);
            child.setVisibility(visibility);

            pos++;
        }
    }


    /**
     * Prepare the drag View by creating a bitmap
     *
     * @param b The bitmap we should use as the drawable in the ImageView.
     * @param x X
     * @param y Y
     */
    private void startDrag(Bitmap b, int x, int y) {
        // Removes any earlier floating view and recycles its bitmap before a new one is shown.
        stopDrag();

        windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        // xOffset and yOffset turn list coordinates into screen coordinates; subtracting the grab
        // offset puts the bitmap where the row was.
        windowParams.x = x - touchOffsetX + xOffset;
        windowParams.y = y - touchOffsetY + yOffset;

        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches keep reaching the list while the image
        // floats above it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setBackgroundColor(0xcc8888cc);
        v.setPadding(0, 0, 0, 0);
        v.setImageBitmap(b);

        // From here on the bitmap belongs to this view; stopDrag() recycles it.
        dragBitmap = b;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, windowParams);
        dragView = v;
    }


    private void resetItemViews(boolean aNotify) {
        int pos = 0;
        View child;
        ViewGroup.LayoutParams params;
        while (true) {
            child = getChildAt(pos);
            if (child == null) {
                if (aNotify) {
                    int firstPos = getFirstVisiblePosition();
                    int offsetY = getChildAt(0).getTop();

                    // Setting the same adapter again rebuilds every row after a removal; the
                    // scroll position is read beforehand and restored afterward.
                    setAdapter(getAdapter());

                    // restore the previous scroll position
                    setSelectionFromTop(firstPos, offsetY);
                }

                // re-layout so that the remaining children get created
                try {
                    // Creates the rows that were not laid out yet so their heights can be reset
                    // too. An IllegalStateException just ends the loop.
                    layoutChildren();

                    child = getChildAt(pos);
                } catch (IllegalStateException e) {
                    // ignored
                }

                if (child == null) {
                    break;
                }
            }

            params = child.getLayoutParams();
            params.height = itemHeightNormal;
            child.setLayoutParams(params);
            child.setVisibility(View.VISIBLE);
            pos++;
        }
    }


    /**
     * Stop dragging the list item.
     */
    private void stopDrag() {
        // The view leaves the window and lets go of the bitmap before the bitmap is recycled.
        if (dragView != null) {
            dragView.setVisibility(GONE);
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }

        if (trashcan != null) {
            trashcan.setLevel(0);
        }
    }

    private void updateScrollBounds(final int y) {
        // Once the finger passes into the middle band, bounds widened by touch slop go back to the
        // thirds. For a 900 px list these are 300 and 600.
        if (y >= listHeight / 3) {
            upperScrollBound = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            lowerScrollBound = listHeight * 2 / 3;
        }
    }

    /**
     * Moves the dragged item around the screen.
     *
     * @param x The new x coordinate
     * @param y The new y coordinate
     */
    private void continueDrag(int x, int y) {
        if (removeMode == SLIDE_RIGHT_REMOVE) {
            int width = dragView.getWidth();
            float alpha = 1f;
            // Fades out linearly over the right half. Example: width 400 and x 300 give (400 -
            // 300) / 200 = 0.5.
            int halfWidth = width / 2;
            if (x > halfWidth) {
                alpha = (float) (width - x) / halfWidth;
            }
            windowParams.alpha = alpha;
        }

        // Only fling and trash can modes let the image follow the finger sideways; other modes pin
        // it to x 0.
        if (removeMode == FLING_REMOVE || removeMode == TRASHCAN_REMOVE) {
            windowParams.x = x - touchOffsetX + xOffset;
        } else {
            windowParams.x = 0;
        }
        windowParams.y = y - touchOffsetY + yOffset;

        windowManager.updateViewLayout(dragView, windowParams);

        if (trashcan != null) {
            int width = dragView.getWidth();
            // Level 2 in the lowest quarter of the list, level 1 past a quarter of the image
            // width. The width check skips level 1 while the image has no width yet.
            if (y > getHeight() * 3 / 4) {
                trashcan.setLevel(2);
            } else if (width > 0 && x > width / 4) {
                trashcan.setLevel(1);
            } else {
                trashcan.setLevel(0);
            }
        }


    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Created once, on first use, and only in fling mode with a remove listener.
        if (removeListener != null && flingDetector == null && removeMode == FLING_REMOVE) {
            flingDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (dragView != null) {
                        if (velocityX > 1000) {
                            Rect r = hitRect;
                            dragView.getDrawingRect(r);
                            // Removes only on a rightward fling above 1000 px/s that ends past two
                            // thirds of the image width.
                            if (e2.getX() > r.right * 2 / 3) {
                                // fast fling right with release near the right edge of the screen
                                stopDrag();
                                removeListener.onRemove(firstDragPos);
                                resetItemViews(true);
                            }
                        }
                        // flinging while dragging should have no effect
                        return true;
                    }
                    return false;
                }
            });
        }

        // Without a drag or drop listener the list behaves like a plain ListView.
        if (dragListener != null || dropListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    int itemNumber = pointToPosition(x, y);
                    if (itemNumber == AdapterView.INVALID_POSITION) {
                        break;
                    }
                    // Rows must be ViewGroups.
                    ViewGroup item = (ViewGroup) getChildAt(itemNumber - getFirstVisiblePosition());
                    touchOffsetX = x - item.getLeft();
                    touchOffsetY = y - item.getTop();
                    xOffset = (int) ev.getRawX() - x;
                    yOffset = (int) ev.getRawY() - y;
                    // A drag starts only within leftGrabThreshold of the left or right edge;
                    // anywhere else a leftover drag is stopped.
                    if (x < leftGrabThreshold || x > (getWidth() - leftGrabThreshold)) {
                        item.setDrawingCacheEnabled(true);
                        // Create a copy of the drawing cache so that it does not get recycled
                        // by the framework when the list tries to clean up memory
                        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                        startDrag(bitmap, x, y);
                        dragPos = itemNumber;
                        firstDragPos = dragPos;

                        listHeight = getHeight();

                        // Example: list height 900, y 250, slop 16 gives an upper bound of
                        // min(234, 300) = 234 and a lower bound of max(266, 600) = 600.
                        upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
                        lowerScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);
                        return false;
                    }

                    stopDrag();
                    break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (flingDetector != null) {
            flingDetector.onTouchEvent(ev);
        }
        if ((dragListener != null || dropListener != null) && dragView != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Rect r = hitRect;
                    // The image bounds are read before stopDrag() releases the view.
                    dragView.getDrawingRect(r);
                    stopDrag();

                    // Slide-right removal needs a release past three quarters of the image width.
                    if (removeMode == SLIDE_RIGHT_REMOVE && ev.getX() > r.right * 3 / 4) {
                        if (removeListener != null) {
                            removeListener.onRemove(firstDragPos);
                        }
                        resetItemViews(true);
                    } else {
                        // Reports the original position and the last valid target.
                        if (dropListener != null && dragPos >= 0 && dragPos < getCount()) {
                            dropListener.onDrop(firstDragPos, dragPos);
                        }
                        resetItemViews(false);
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    continueDrag(x, y);
                    int position = getInsertPosition(y);
                    if (position >= 0) {
                        // ACTION_DOWN always notifies, even if the target did not change.
                        if (action == MotionEvent.ACTION_DOWN || position != dragPos) {
                            if (dragListener != null) {
                                dragListener.onDrag(dragPos, position);
                            }
                            dragPos = position;
                            updateItemHeights();
                        }

                        updateScrollBounds(y);

                        int speed = 0;
                        if (y > lowerScrollBound) {
                            // scroll the list up a bit
                            if (getLastVisiblePosition() < getCount() - 1) {
                                // Scrolls fast beyond the midpoint between the lower bound and the
                                // bottom. At the last item a 1 px scroll is still issued.
                                speed = y > (listHeight + lowerScrollBound) / 2 ? scrollSpeedFast : scrollSpeedNormal;
                            } else {
                                speed = 1;
                            }
                        } else if (y < upperScrollBound) {
                            // scroll the list down a bit
                            speed = y < upperScrollBound / 2 ? -scrollSpeedFast : -scrollSpeedNormal;
                            // ignore if already at the top
                            if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop()) {
                                speed = 0;
                            }
                        }
                        if (speed != 0) {
                            // Scrolls by speed pixels over 30 ms on each move event.
                            smoothScrollBy(speed, 30);
                        }
                    }
                    break;
            }
            // All events are consumed while dragging, so the list does not scroll or click on its
            // own.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    /**
     * Notified when the dragged item moves over a new position.
     */
    public interface DragListener {
        void onDrag(int from, int to);
    }

    /**
     * Notified when the dragged item is dropped.
     */
    public interface DropListener {
        void onDrop(int from, int to);
    }

    /**
     * Notified when an item is removed.
     */
    public interface RemoveListener {
        void onRemove(int which);
    }

    /**
     * Sets the trash can drawable whose level follows the drag position and switches to
     * trash can removal.
     *
     * @param aTrashcan The trash can drawable icon.
     */
    public void setTrashcan(Drawable aTrashcan) {
        trashcan = aTrashcan;
        removeMode = TRASHCAN_REMOVE;
    }
}
