/*
 * Lets the user drag a child of this layout horizontally and dismiss it by swiping right. A
 * ViewDragHelper receives both intercepted and direct touch events and calls back into
 * DragCallback, which records the child's left offset in currentX. On release, the speed of the
 * swipe or the distance past half the layout width decides whether the child settles back to 0 or
 * out to the layout's width. computeScroll animates that settle frame by frame, and reaching the
 * full width notifies the DismissListener.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.miberen.mapapp.util.AppLog;

public class SwipeDismmissLinearLayout extends LinearLayout {

    /**
     * Created in onFinishInflate, so touch handling relies on the layout having been inflated.
     */
    private ViewDragHelper dragHelper;
    private int currentX;
    private final double flingThreshold = 800;
    private DismissListener dismissListener;
    /**
     * The layout's width, set in onSizeChanged; it is both the drag range and the settle target
     * for a dismissal.
     */
    private int dismissDistance;
    private int[] location = new int[2];
    private SwipeEdge edge = SwipeEdge.Right;

    public interface DismissListener {
        public void onDismissed();
    }

    public SwipeDismmissLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDismissListener(DismissListener l) {
        dismissListener = l;
    }

    public class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            AppLog.logInfo("tryCaptureView: " + child + " -> " + child.getTag());
            // Any child may be captured.
            return true;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return dismissDistance;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            AppLog.logInfo("onViewPositionChanged#left: " + left);
            switch (edge) {
                case Right:
                    currentX = left;
                    // Fires only when the child sits exactly at the full width, as it does when a
                    // dismissing settle finishes.
                    if (dismissListener != null && left == dismissDistance) {
                        dismissListener.onDismissed();
                    }
                    break;
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {

            boolean snapBack = true;
            // Example: width 600, released at left 350 with xvel 100 is not a fling, and 350 >
            // 300, so the child settles at 600 and is dismissed; released at exactly 300, it is
            // also dismissed.
            if (xvel > flingThreshold)
                snapBack = false;
            else if (xvel < -flingThreshold)
                snapBack = true;
            else if (currentX > dismissDistance / 2.0f)
                snapBack = false;
            else if (currentX < dismissDistance / 2.0f)
                snapBack = true;
            else
                snapBack = false;

            final int settleDestX;
            if (snapBack)
                settleDestX = 0;
            else
                settleDestX = dismissDistance;
            AppLog.logInfo("  settleDestX: " + settleDestX);
            // True while motion remains; the invalidation starts the computeScroll loop.
            if (dragHelper.settleCapturedViewAt(settleDestX, 0)) {
                ViewCompat.postInvalidateOnAnimation(SwipeDismmissLinearLayout.this);
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {

            switch (edge) {
                case Right:
                    break;
            }
            // Keeps the child from moving left of its start; there is no limit to the right.
            return Math.max(0, left);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }


    @Override
    protected void onFinishInflate() {
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        super.onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        getLocationOnScreen(location);
        switch (edge) {
            case Right:
            case Left:
                dismissDistance = w;
                break;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void computeScroll() {
        // Advances the settle by one frame and requests another frame until the settle is done.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    enum SwipeEdge {
        Right(0), Left(1);

        final int value;

        SwipeEdge(int v) {
            this.value = v;
        }
    }
}
