package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.R;
import com.miberen.mapapp.model.Route;

/**
 * Shows a route instruction sign: an arrow in the center, rotated to the instruction's direction,
 * optionally with the instruction text below.
 */
public class RouteSignView extends View {

    /**
     * Fill and outline are drawn from the same path; the outline adds a 3dip border in a second
     * color around the filled arrow.
     */
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint textPaint;

    private final Path arrowPath;

    private Route.RouteInstruction routeInstruction;

    private int centerX, centerY, viewWidth, viewHeight;
    private float arrowScale;
    private boolean showInstructionText;

    public RouteSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources r = context.getResources();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(r.getColor(R.color.blue_main));
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeWidth(r.getDimension(R.dimen.dip3));

        // Copied from fillPaint so the outline keeps the same antialiasing, round joins and stroke
        // width; only style and color differ.
        strokePaint = new Paint(fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(r.getColor(R.color.blue));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(r.getDimension(R.dimen.sp12));
        textPaint.setTextAlign(Paint.Align.CENTER);

        arrowPath = new Path();
    }

    /**
     * Maps the route instruction direction to a rotation in degrees. Each step to the left
     * (negative) or right (positive) turns the arrow by another 45 degrees; any other value
     * keeps it pointing straight ahead.
     *
     * @param dir The direction of the <code>Route.RouteInstruction</code>.
     * @return The rotation in degrees.
     */
    private float rotationForDirection(int dir) {
        // Any direction outside -3..3, including 0, leaves the rotation at 0, so the arrow points
        // straight ahead.
        float rot = 0f;

        switch (dir) {
            case -3:
                rot = -135;
                break;
            case -2:
                rot = -90;
                break;
            case -1:
                rot = -45;
                break;
            case 1:
                rot = 45;
                break;
            case 2:
                rot = 90;
                break;
            case 3:
                rot = 135;
                break;
        }

        return rot;
    }

    /**
     * Build the path for the navigation arrow. To be used to be displayed in the center, in
     * some rotation. <i>up</i> is straight forward.
     */
    private void buildArrowPath() {
        // Runs on every size change; without the reset the new outline would be appended to the
        // old one.
        arrowPath.reset();

        /*
         This is a generic arrow and will be used as is or rotated. Basically we need to draw
         a small rectangle and a triangle pointing upwards.
         We lay it out with 0/0 being in the center.
          */
        arrowPath.moveTo(-1.5f, -4);
        // The outline points toward +y, which is down on screen. Coordinates span -3..3 in x and
        // -4..6 in y around the origin.
        arrowPath.lineTo(-1.5f, 2);
        arrowPath.lineTo(-3, 2);
        arrowPath.lineTo(0, 6);
        arrowPath.lineTo(3, 2);
        arrowPath.lineTo(1.5f, 2);
        arrowPath.lineTo(1.5f, -4);
        arrowPath.close();

        final Matrix m = new Matrix();
        // The 180 degree turn makes the tip point up (-y). After scaling, the tip lies 6 *
        // arrowScale above the center.
        m.postRotate(180f);
        m.postScale(arrowScale, arrowScale);
        arrowPath.transform(m);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Translation and rotation are undone by restore() so the text below is drawn unrotated in
        // view coordinates.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(centerX, centerY);
        if (routeInstruction != null) {
            final int dir = routeInstruction.turnType;
            float rot = rotationForDirection(dir);
            canvas.rotate(rot);
        }
        canvas.drawPath(arrowPath, fillPaint);
        canvas.drawPath(arrowPath, strokePaint);
        canvas.restore();

        // The text is centered horizontally, with its baseline one text size above the bottom
        // edge.
        if (showInstructionText && routeInstruction != null)
            canvas.drawText(routeInstruction.getTurnDescription(), centerX, viewHeight - textPaint.getTextSize(), textPaint);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof RouteSignViewSavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            // A restored state only replaces the current instruction when it holds one; otherwise
            // the current instruction is kept.
            RouteSignViewSavedState savedState = (RouteSignViewSavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            if (savedState.instruction != null) {
                this.routeInstruction = savedState.instruction;
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        // Without an instruction the plain superclass state is returned, which
        // onRestoreInstanceState passes straight to super.
        if (routeInstruction != null) {
            return new RouteSignViewSavedState(p, routeInstruction);
        }
        return p;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        centerX = w >> 1;
        centerY = h >> 1;
        // The arrow reaches 6 units from the center, so it fits the shorter half side. For a
        // 120x200 view: min(60, 100) / 6 = 10, and the tip sits 60 px above the center.
        arrowScale = (float) (Math.min(centerX, centerY) / 6.0);
        buildArrowPath();
    }

    /**
     * Does not invalidate; the new direction shows on the next draw.
     */
    public void setRouteInstruction(Route.RouteInstruction ri) {
        this.routeInstruction = ri;
    }

    public void setShowRouteInstructionText(boolean b) {
        showInstructionText = b;
    }

    private static class RouteSignViewSavedState extends BaseSavedState {

        final Route.RouteInstruction instruction;

        private RouteSignViewSavedState(Parcel source) {
            super(source);
            // Read order must match writeToParcel: superclass state first, then the instruction.
            instruction = source.readParcelable(getClass().getClassLoader());
        }

        private RouteSignViewSavedState(Parcelable superState, Route.RouteInstruction instruction) {
            super(superState);
            this.instruction = instruction;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(instruction, 0);
        }

        /**
         * Android looks for this static field, named exactly CREATOR, to rebuild the state from a
         * Parcel.
         */
        public static final Parcelable.Creator<RouteSignViewSavedState> CREATOR = new Parcelable.Creator<RouteSignViewSavedState>() {
            @Override
            public RouteSignViewSavedState createFromParcel(Parcel source) {
                return new RouteSignViewSavedState(source);
            }

            @Override
            public RouteSignViewSavedState[] newArray(int size) {
                return new RouteSignViewSavedState[size];
            }
        };
    }
}
