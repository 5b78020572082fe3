/*
 * Custom view that draws a centered bold title with two parallel horizontal lines on each side,
 * running from the padded edges to a gap around the text. Colors, text size and text come from XML
 * attributes read once in init, falling back to resource dimensions and white. Measuring and
 * drawing both fill the shared textBounds rect from the current headerText, so the inner ends of
 * the lines follow the width of the title. Setting headerText schedules a redraw through
 * postInvalidate, which can be called off the UI thread.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt
import com.miberen.mapapp.R

class BottomSheetHeaderView(ctx: Context, set: AttributeSet?) : View(ctx, set) {

    /**
     * A null value is drawn as an empty string, which leaves only the lines with a gap of twice
     * lineGap at the center.
     */
    var headerText: String? = null
        set(value) {
            field = value
            postInvalidate()
        }

    private val titlePaint = Paint().apply {
        this.isAntiAlias = true
        this.textSize = resources.getDimension(R.dimen.text_size)
        this.textAlign = Paint.Align.CENTER
        this.color = Color.WHITE
        this.typeface = Typeface.DEFAULT_BOLD
    }
    private val strokePaint = Paint().apply {
        this.isAntiAlias = true
        this.strokeWidth = resources.getDimension(R.dimen.stroke_width)
        this.style = Paint.Style.STROKE
        this.color = Color.WHITE
    }
    private val textBounds = Rect()

    private val lineGap = resources.getDimension(R.dimen.line_gap)
    private val lineOffset = resources.getDimension(R.dimen.line_offset)

    /**
     * The hasValue checks keep the resource defaults when an attribute is absent.
     */
    init {
        if (set != null) {
            val a = context.obtainStyledAttributes(set, R.styleable.BottomSheetHeaderView)
            if (a.hasValue(R.styleable.BottomSheetHeaderView_headerText)) {
                headerText = a.getString(R.styleable.BottomSheetHeaderView_headerText)
            }
            if (a.hasValue(R.styleable.BottomSheetHeaderView_titleColor)) {
                titlePaint.color = a.getColor(R.styleable.BottomSheetHeaderView_titleColor, Color.WHITE)
            }
            if (a.hasValue(R.styleable.BottomSheetHeaderView_titleSize)) {
                titlePaint.textSize = a.getDimension(R.styleable.BottomSheetHeaderView_titleSize, titlePaint.textSize)
            }
            if (a.hasValue(R.styleable.BottomSheetHeaderView_strokeColor)) {
                strokePaint.color = a.getColor(R.styleable.BottomSheetHeaderView_strokeColor, Color.WHITE)
            }
            a.recycle()
        }
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val w = width
        val h = height

        val startX = paddingLeft.toFloat()
        val startY = paddingTop.toFloat()
        val endY = h - paddingBottom.toFloat()
        val endX = w - paddingRight.toFloat()

        // This is the center of the padded content area; cx places the text and the inner ends of
        // the lines.
        val cx = startX + (endX - startX) / 2f
        val cy = startY + (endY - startY) / 2f

        val s = headerText.orEmpty()
        titlePaint.getTextBounds(s, 0, s.length, textBounds)
        // The baseline is placed from the full height rather than the padded center, then moved
        // down by the descent.
        c.drawText(s, cx, h / 2f + titlePaint.descent(), titlePaint)

        // Worked example: cx 200, text width 80 and lineGap 10 give stopX 150 and startX2 250.
        val stopX = cx - textBounds.width() / 2f - lineGap
        // The upper line sits lineOffset above the center, and the lower line sits on it.
        val line1Y = cy - lineOffset
        c.drawLine(startX, line1Y, stopX, line1Y, strokePaint)
        c.drawLine(startX, cy, stopX, cy, strokePaint)

        val startX2 = cx + textBounds.width() / 2f + lineGap
        c.drawLine(startX2, line1Y, endX, line1Y, strokePaint)
        c.drawLine(startX2, cy, endX, cy, strokePaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)
        val widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)

        val s = headerText.orEmpty()
        titlePaint.getTextBounds(s, 0, s.length, textBounds)

        // The height is shrunk only when the width is fixed and the height has an upper bound. For
        // example, textSize 40 with padding of 8 top and bottom gives 56, which is used if it is
        // below the spec size.
        if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.AT_MOST) {
            // Set height to text size + item padding
            val desiredSize = (max(textBounds.height().toDouble(), titlePaint.textSize.toDouble()) + paddingTop + paddingBottom).roundToInt()
            if (desiredSize < heightSpecSize) {
                setMeasuredDimension(widthSpecSize, desiredSize)
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
