/*
 * Draws a text string on a filled rectangle, rounded rectangle or circle, with an optional
 * outline, anchored at a point by horizontal and vertical alignment and rotated about that point.
 * updateText measures the string once and stores the padded box in the inherited bounds, along
 * with cached half sizes. drawText then moves and rotates the canvas so the text baseline starts
 * at the origin, and draws the shape, the outline and the text there. The fill paint, bounds,
 * margin, alignments and anchorOffset come from AnchoredOverlay; this class owns the text paint
 * and the outline paint.
 */
package com.miberen.mapapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.miberen.mapapp.util.LabelRenderer.HorizontalAlign;
import com.miberen.mapapp.util.LabelRenderer.VerticalAlign;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * Text label drawn on top of a background shape.
 */
public class TextLabel2 extends AnchoredOverlay {

    public enum ShapeType {
        Rect,
        RoundedRect,
        Circle
    }

    /**
     * Left alignment makes drawText at (0, 0) start the string at x 0 on its baseline, the same
     * frame that textBounds is measured in.
     */
    private final TextPaint paint2 = new TextPaint();
    private String text;
    private Rect textBounds = new Rect();
    /**
     * Half the padded width and height, cached by updateText for the CENTER alignments.
     */
    private float halfWidth;
    private float halfHeight;
    private ShapeType shapeType = ShapeType.Rect;
    /**
     * The outline drawn around the shape in the text colour; none while its width is 0.
     */
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextLabel2(Context context, float textSize, int textColor, int fillColor) {
        // With null text nothing is drawn until setText receives a non-null string. The dp3
        // dimension is the margin around the text.
        this(null, textSize, textColor, fillColor, HorizontalAlign.CENTER, VerticalAlign.CENTER, context.getResources().getDimension(TilemapViewResources.DimenIds.dp3));
    }

    /**
     * Same as the first constructor, but with alignment chosen by the caller.
     */
    public TextLabel2(Context context, float textSize, int textColor, int fillColor, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        this(null, textSize, textColor, fillColor, horizontalAlign, verticalAlign, context.getResources().getDimension(TilemapViewResources.DimenIds.dp3));
    }

    public TextLabel2(String text, float textSize, int textColor, int fillColor, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign, float margin) {
        super(fillColor, horizontalAlign, verticalAlign, margin);
        paint2.setColor(textColor);
        paint2.setAntiAlias(true);
        paint2.setTextSize(textSize);
        paint2.setTextAlign(Paint.Align.LEFT);

        // Runs after the text size is set, because measuring uses paint2.
        updateText(text);
    }

    /**
     * A label on a filled shape (the segments seekbar's value bubble, the id label). The margin
     * is a quarter of the text size.
     */
    public TextLabel2(Context context, String text, float textSize, int fillColor, int textColor, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign, float borderWidth) {
        this(text, textSize, textColor, fillColor, horizontalAlign, verticalAlign, textSize / 4f);
        setBorderWidth(borderWidth);
    }

    /**
     * Border width 0 means drawText never draws the outline.
     */
    public TextLabel2(Context context, String text, float textSize, int fillColor, int textColor, HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        this(context, text, textSize, fillColor, textColor, horizontalAlign, verticalAlign, 0f);
    }

    public TextLabel2(Context context, String text, float textSize, int fillColor, int textColor) {
        this(context, text, textSize, fillColor, textColor, HorizontalAlign.CENTER, VerticalAlign.CENTER, 0f);
    }

    private void updateText(String text) {
        // Null or an unchanged string keeps the current measurement, so setText(null) leaves the
        // previous text in place.
        if (text == null || this.text != null && this.text.equals(text)) {
            return;
        }

        // getTextBounds measures from the start of the baseline, so top is negative for glyphs
        // above the baseline.
        paint2.getTextBounds(text, 0, text.length(), textBounds);
        bounds.set(textBounds);
        // A negative inset grows the box by margin on every side. Example: text bounds (0, -20,
        // 60, 5) with margin 4 become (-4, -24, 64, 9), with width 68, height 33 and halves 34 and
        // 16.5.
        bounds.inset(-margin, -margin);
        halfWidth = bounds.width() / 2f;
        halfHeight = bounds.height() / 2f;
        this.text = text;
    }

    @Override
    public void drawText(Canvas canvas, float x, float y, float rotate) {
        if (text == null) {
            return;
        }

        // Every transform below is undone by the restore at the end, so the caller's canvas matrix
        // comes back unchanged.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Moves the box's top-left corner to (x, y); the alignment cases then shift the box so the
        // chosen edge or centre lands on the point instead.
        canvas.translate(x - bounds.left, y - bounds.top);
        float aX = 0;
        // aX and aY hold, in label coordinates, the point that now sits at (x, y); it is the
        // rotation pivot, e.g. the box centre for CENTER/CENTER.
        float aY = 0;
        switch (verticalAlign) {
            case TOP: {
                aY = bounds.top;
            }
            break;

            case BOTTOM: {
                canvas.translate(0, -bounds.height());
                aY = bounds.bottom;
            }
            break;

            case CENTER: {
                canvas.translate(0, -halfHeight);
                aY = bounds.top + halfHeight;
            }
            break;

            default:
                break;
        }

        switch (horizontalAlign) {
            case LEFT: {
                aX = bounds.left;
            }
            break;

            case RIGHT: {
                canvas.translate(-bounds.width(), 0);
                aX = bounds.right;
            }
            break;

            case CENTER: {
                canvas.translate(-halfWidth, 0);
                aX = bounds.left + halfWidth;
            }
            break;

            default:
                break;
        }

        // Rotating about the anchor keeps (x, y) fixed at any angle in degrees.
        canvas.rotate(rotate, aX, aY);

        // Applied after the rotation, anchorOffset moves the label away from the anchor along its
        // rotated axes: TOP moves down, BOTTOM up, LEFT right, RIGHT left, and CENTER not at all.
        switch (verticalAlign) {
            case TOP: {
                canvas.translate(0, anchorOffset);
            }
            break;

            case BOTTOM: {
                canvas.translate(0, -anchorOffset);
            }
            break;

            default:
                break;
        }

        switch (horizontalAlign) {
            case LEFT: {
                canvas.translate(anchorOffset, 0);
            }
            break;

            case RIGHT: {
                canvas.translate(-anchorOffset, 0);
            }
            break;

            default:
                break;
        }


        // Fill first, then the outline, then the text, so the text stays on top of both.
        drawShape(canvas, paint);
        if (borderPaint.getStrokeWidth() > 0) {
            drawShape(canvas, borderPaint);
        }

        canvas.drawText(text, 0, 0, paint2);
        canvas.restore();
    }

    private void drawShape(Canvas canvas, Paint paint) {
        switch (shapeType){
            case Rect:
                canvas.drawRect(bounds, paint);
                break;

            case RoundedRect:
                // Half the shorter side makes the short ends fully round, giving a pill shape.
                float radius = Math.min(bounds.height(), bounds.width()) / 2f;
                canvas.drawRoundRect(bounds, radius, radius, paint);
                break;

            case Circle:
                // The radius comes from the width alone and the circle is centred on the box, so
                // the height does not change it.
                radius = bounds.width() / 2f;
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
                break;
        }
    }

    /**
     * Draws the label at the canvas origin.
     */
    public void draw(Canvas canvas) {
        draw(canvas, 0, 0);
    }

    public String getText() {
        return text;
    }

    public ShapeType getShapeType() {
        return shapeType;
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
    }

    public float getBorderWidth() {
        return borderPaint.getStrokeWidth();
    }

    public void setBorderWidth(float width) {
        borderPaint.setStyle(Paint.Style.STROKE);
        // The outline colour is copied from the text paint at the moment of this call.
        borderPaint.setColor(paint2.getColor());
        borderPaint.setStrokeWidth(width);
    }

    public void setAlignment(HorizontalAlign horizontalAlign, VerticalAlign verticalAlign) {
        setHorizontalAlign(horizontalAlign);
        setVerticalAlign(verticalAlign);
    }

    public void setText(String text) {
        updateText(text);
    }

    public void setTextSize(float size) {
        // Only the paint changes here; bounds and the half sizes keep the last measurement until
        // updateText runs with a different string.
        paint2.setTextSize(size);
    }

}
