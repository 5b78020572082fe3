/*
 * Draws a tutorial overlay that steps through a list of hints, one per finger lift. A hint with a
 * target rectangle in screen coordinates dims everything except a margin around that rectangle and
 * places a rounded text box, with an optional arrow, beside, above or below it. A hint without a
 * target shows a box over a fully dimmed view. setup must run before drawing, since onDraw reads
 * the hints and style it stores, and onSizeChanged records the view's screen origin, which is used
 * to turn targets into local coordinates.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miberen.mapapp.R;

import java.util.ArrayList;

public class TutorialView extends View {

    /**
     * hasArrow is true exactly when a target was given. Position 2 or 3 selects placement above or
     * below the target; any other value goes to drawSideHint. The three empty hooks are for
     * subclasses.
     */
    public static class Hint implements Parcelable {
        private boolean hasArrow;
        private final String text;
        private final int position;
        private final Rect target;

        /**
         * Reads in the same order writeToParcel writes: text, arrow flag, position, target.
         */
        private Hint(Parcel in) {
            text = in.readString();
            hasArrow = in.readInt() > 0;
            position = in.readInt();
            target = in.readParcelable(getClass().getClassLoader());
        }

        public Hint(String text) {
            // No target and position 0, so the hint is drawn as a centred box with no arrow.
            this(text, null, 0);
        }

        public Hint(String text, Rect target, int position) {
            this.text = text;
            this.target = target;
            this.position = position;
            hasArrow = target != null;
        }

        /**
         * onLeave runs before the view moves past this hint; onEnter and onShow run when it
         * becomes current, with onShow after the redraw has been requested.
         */
        protected void onLeave() {
        }

        protected void onEnter() {
        }

        protected void onShow() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(hasArrow ? 1 : 0);
            dest.writeInt(position);
            dest.writeParcelable(target, 0);
        }

        public static final Parcelable.Creator<Hint> CREATOR
                = new Parcelable.Creator<Hint>() {
            public Hint fromParcel(Parcel in) {
                return new Hint(in);
            }

            public Hint[] newHintArray(int size) {
                return new Hint[size];
            }

            @Override
            public Hint createFromParcel(Parcel in) {
                return fromParcel(in);
            }

            @Override
            public Hint[] newArray(int size) {
                return newHintArray(size);
            }
        };
    }

    public static interface TutorialListener {

        void onFinish();
    }

    public static class TutorialStyle {
        final int dimColor;
        final int bgColor;
        final int textColor;
        final float textSize;

        public TutorialStyle(int dimColor, int bgColor, int textColor, float textSize) {
            this.dimColor = dimColor;
            this.bgColor = bgColor;
            this.textColor = textColor;
            this.textSize = textSize;
        }
    }

    public static class DefaultTutorialStyle extends TutorialStyle {
        public DefaultTutorialStyle(Context ctx) {
            super(ctx.getResources().getColor(R.color.tutorial_dim),
                    ctx.getResources().getColor(R.color.tutorial_bg),
                    ctx.getResources().getColor(R.color.tutorial_text),
                    ctx.getResources().getDimension(R.dimen.tutorial_text_size));
        }
    }

    private boolean active;
    /**
     * The view's on-screen origin, set in onSizeChanged; the toLocal helpers subtract it from
     * target coordinates.
     */
    private int[] screenLocation;
    private Path path;
    private TextPaint textPaint;
    private Paint fillPaint;
    private Paint maskPaint;
    private int[] locationBuffer;
    private int viewWidth;
    private int viewHeight;
    private int centerX;
    private int centerY;
    private ArrayList<Hint> hints;
    /**
     * Index of the hint being drawn; only onTouchEvent advances it, and never past the last hint.
     */
    private int hintIndex;
    private TutorialListener listener;
    private final int maskMargin;
    private final int rectMargin;
    private final int arrowItemDist;
    private final int maxTextWidth;
    private final float cornerRadius;
    private TutorialStyle style;
    private Hint currentHint;

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenLocation = new int[2];
        path = new Path();
        locationBuffer = new int[2];

        Resources res = context.getResources();
        maskMargin = res.getDimensionPixelSize(R.dimen.tutorial_mask_margin);
        rectMargin = res.getDimensionPixelSize(R.dimen.tutorial_rect_margin);
        arrowItemDist = res.getDimensionPixelSize(R.dimen.tutorial_arrow_item_dist);
        maxTextWidth = res.getDimensionPixelSize(R.dimen.tutorial_max_text_width);
        cornerRadius = res.getDimension(R.dimen.tutorial_rect_corner_radius);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStrokeWidth(res.getDimension(R.dimen.dp2));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
    }

    private float toLocalX(float x) {
        return x - screenLocation[0];
    }

    private int toLocalX(int x) {
        return x - screenLocation[0];
    }

    private float toLocalY(float y) {
        return y - screenLocation[1];
    }

    private int toLocalY(int y) {
        return y - screenLocation[1];
    }

    /**
     * Dims four rectangles above, below, left and right of the target grown by maskMargin, leaving
     * that area clear; e.g. target left 100, width 50 and margin 10 on a view at screen x 0 leave
     * a hole from x 90 to 160.
     */
    private void drawMask(Canvas canvas, Rect targetBounds) {
        int l = toLocalX(targetBounds.left - maskMargin);
        int t = toLocalY(targetBounds.top - maskMargin);
        int r = l + targetBounds.width() + maskMargin * 2;
        int b = t + targetBounds.height() + maskMargin * 2;
        canvas.drawRect(0, 0, viewWidth, t, maskPaint);
        canvas.drawRect(0, b, viewWidth, viewHeight, maskPaint);
        canvas.drawRect(0, t, l, b, maskPaint);
        canvas.drawRect(r, t, viewWidth, b, maskPaint);
    }

    /**
     * Centres the box horizontally on the target and pulls it in when it would cross the left or
     * right edge. It goes below the target unless it would reach the bottom, then above it; if
     * above would pass the top, it is pinned near the top as a popup with no arrow.
     */
    private void drawRectHint(Canvas canvas, Hint hint) {
        int textWidth = getTextWidth();

        canvas.save();

        StaticLayout sl = new StaticLayout(hint.text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        RectF rf = new RectF(0, 0, sl.getWidth(), sl.getHeight());
        // The negative inset grows the box by rectMargin on every side, so the text keeps padding
        // while the translated origin stays at the text's top-left.
        rf.inset(-rectMargin, -rectMargin);

        int tx = (int) (hint.target.centerX() - (sl.getWidth() / 2f));
        if (tx - rectMargin <= 0) {
            tx = arrowItemDist + rectMargin;
        } else if (tx + sl.getWidth() + rectMargin * 2 >= viewWidth - rectMargin) {
            tx = viewWidth - arrowItemDist - rectMargin - sl.getWidth();
        }

        boolean bottom = true;
        boolean popup = false;
        int ty = hint.target.bottom + arrowItemDist;

        if ((ty + sl.getHeight() + rectMargin * 2) >= (viewHeight - rectMargin)) {
            bottom = false;
            ty = hint.target.top - sl.getHeight() - rectMargin - arrowItemDist;
            if (ty <= rectMargin) {
                ty = arrowItemDist;
                popup = true;
            }
        }

        if (bottom) {
            // Below the target the gap becomes twice arrowItemDist, which leaves room for the
            // arrow between the target and the box.
            ty += arrowItemDist;
        }

        canvas.translate(toLocalX(tx), toLocalY(ty));
        canvas.drawRoundRect(rf, cornerRadius, cornerRadius, fillPaint);
        sl.draw(canvas);
        canvas.restore();

        if (hint.hasArrow && !popup) {
            path.reset();
            // Below: the triangle's base sits on the box's top edge and its apex points up toward
            // the target. Above: the apex is on the target's top edge and the base is on the box's
            // bottom edge.
            if (bottom) {
                float dx = toLocalX(hint.target.centerX());
                float dy = toLocalY(ty) - rectMargin;
                path.moveTo(dx, dy - rectMargin);
                path.lineTo(dx - rectMargin, dy);
                path.lineTo(dx + rectMargin, dy);
            } else {
                path.moveTo(toLocalX(hint.target.centerX()), toLocalY(hint.target.top));
                int dy = toLocalY(ty + sl.getHeight() + rectMargin);
                path.lineTo(toLocalX(hint.target.centerX()) - rectMargin, dy);
                path.lineTo(toLocalX(hint.target.centerX()) + rectMargin, dy);
            }
            path.close();
            canvas.drawPath(path, fillPaint);
        }

    }

    /**
     * Only position 1 gets an offset: the box sits arrowItemDist left of the target, vertically
     * centred on it, and the arrow points right from the box toward the target's centre line.
     */
    private void drawSideHint(Canvas canvas, Hint hint) {
        int width = getTextWidth();

        canvas.save();

        StaticLayout sl = new StaticLayout(hint.text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        RectF rf = new RectF(0, 0, sl.getWidth(), sl.getHeight());
        rf.inset(-rectMargin, -rectMargin);

        float tx = 0f;
        float ty = 0f;

        if (hint.position == 1) {
            tx = toLocalX(hint.target.left - rf.width()) - arrowItemDist;
            ty = toLocalY(hint.target.centerY() - (rf.height() / 2)) + rectMargin;
        }

        canvas.translate(tx, ty);
        canvas.drawRoundRect(rf, cornerRadius, cornerRadius, fillPaint);
        sl.draw(canvas);
        canvas.restore();

        if (hint.hasArrow) {
            path.reset();
            if (hint.position == 1) {
                // rf begins rectMargin left of the translated origin, so tx plus rf.width() minus
                // rectMargin is the box's right edge; the apex sits rectMargin further right.
                tx = rf.width() + tx - rectMargin;
                ty = toLocalY(hint.target.centerY());
                path.moveTo(tx + rectMargin, ty);
                path.lineTo(tx, ty - rectMargin);
                path.lineTo(tx, ty + rectMargin);
            }
            path.close();
            canvas.drawPath(path, fillPaint);
        }

    }

    private void drawHint(Canvas canvas, Hint hint) {
        if (hint.target != null) {
            if (hint.position == 2 || hint.position == 3) {
                drawRectHint(canvas, hint);
            } else {
                drawSideHint(canvas, hint);
            }
        } else {
            int width = getTextWidth();
            // Untargeted hints are centred horizontally with the top at a third of the height;
            // e.g. width 1080 and text width 712 give x = 540 - 356 = 184, and height 1920 gives y
            // = 633.
            int x = centerX - (width >> 1);
            int y = (int) (viewHeight * 0.33f);
            drawText(canvas, hint.text, x, y, width);
        }
    }

    /**
     * The rounded rectangle is built at x, y before translating, so the box and the text share one
     * origin.
     */
    private void drawText(Canvas canvas, String text, int x, int y, int width) {
        canvas.save();
        StaticLayout sl = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
        RectF rf = new RectF(x, y, x + sl.getWidth(), y + sl.getHeight());
        rf.inset(-rectMargin, -rectMargin);
        canvas.drawRoundRect(rf, cornerRadius, cornerRadius, fillPaint);
        canvas.translate(x, y);
        sl.draw(canvas);
        canvas.restore();
    }

    /**
     * Starts at the current hintIndex, which is 0 for a new view, applies the style to all three
     * paints and fires onEnter then onShow for that hint; active makes onTouchEvent take over
     * touches.
     */
    public void setup(ArrayList<Hint> hints, TutorialStyle style, TutorialListener listener) {
        this.hints = hints;
        this.style = style;
        this.listener = listener;
        textPaint.setTextSize(style.textSize);
        textPaint.setColor(style.textColor);
        fillPaint.setColor(style.bgColor);
        maskPaint.setColor(style.dimColor);
        // hints must be non-empty here and in onDraw.
        currentHint = hints.get(hintIndex);
        currentHint.onEnter();
        currentHint.onShow();
        active = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Hints with a target get the cut-out mask; hints without one dim the whole canvas with
        // the style colour.
        Hint hint = hints.get(hintIndex);
        if (hint.target != null) {
            drawMask(canvas, hint.target);
        } else {
            canvas.drawColor(style.dimColor);
        }
        drawHint(canvas, hints.get(hintIndex));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The screen origin is refreshed only here, when the size changes.
        getLocationOnScreen(screenLocation);
        viewWidth = w;
        viewHeight = h;
        centerX = w >> 1;
        centerY = h >> 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Before setup, touches get the default View handling.
        if (!active) {
            return super.onTouchEvent(event);
        }

        // While active, every event returns true so the view keeps the gesture; only ACTION_UP
        // advances the tutorial.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int len = hints.size();
                // Before the last hint: leave the current one, advance, enter the next, request a
                // redraw, then show it. On the last hint, every further lift calls onFinish again
                // because the index stays put.
                if (hintIndex < len - 1) {
                    if (currentHint != null) {
                        currentHint.onLeave();
                    }
                    hintIndex++;
                    Hint nextHint = hintIndex < len ? hints.get(hintIndex) : null;
                    if (nextHint != null) {
                        nextHint.onEnter();
                    }
                    postInvalidate();
                    if (nextHint != null) {
                        nextHint.onShow();
                    }
                    currentHint = nextHint;
                } else {
                    listener.onFinish();
                }
                return true;
        }
        return true;
    }

    /**
     * About two-thirds of the view width, capped at maxTextWidth; e.g. width 1080 gives 712, or
     * 600 if maxTextWidth is 600.
     */
    private int getTextWidth() {
        int rWidth = (int) (viewWidth * 0.66f);
        return rWidth > maxTextWidth ? maxTextWidth : rWidth;
    }
}
