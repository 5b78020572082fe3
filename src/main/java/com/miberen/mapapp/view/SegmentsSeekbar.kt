package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.util.LabelRenderer
import com.miberen.mapapp.util.TextLabel2
import com.miberen.mapapp.ui.resolveThemeColor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A seekbar made of line segments.
 *
 */
class SegmentsSeekbar(ctx: Context, set: AttributeSet?) : View(ctx, set) {

    /**
     * Observer for changes.
     */
    interface ChangeListener {
        /**
         * On change of the "counting to" value.
         *
         * @param value The counting to value.
         */
        fun onValueHighChanged(value: Int)

        /**
         * On change of the "counting from" value.
         *
         * @param value The counting from value.
         */
        fun onValueLowChanged(value: Int)

        /**
         * Called when value tracking has stopped.
         */
        fun onTrackingStopped()
    }


    /**
     * Upper limit for the circle radius; narrow segments shrink the circle below it.
     */
    private val maxCircleRadius = resources.getDimension(R.dimen.segment_seek_bar_circle_radius_max)
    /**
     * The width of the view.
     */
    private var width = 0f
    private var height = 0f
    private var centerY = 0f
    private var firstX = 0f
    private var segmentWidth = 0f
    private var circleRadius = 0f


    /**
     * The color resolved from theme attribute 'colorAccent'
     * Used as line color if the view is enabled and for the TextBlock used by touch events to display
     * the current value.
     */
    private val accentColor: Int = resolveThemeColor(ctx, android.R.attr.colorAccent)

    enum class Mode {

        /**
         * Only the high value is selectable.
         */
        High,

        /**
         * A range of numbers.
         */
        LowAndHigh
    }

    /**
     * The currently selected seekbar mode.
     */
    var mode: Mode = Mode.High

    /**
     * The min. value. For arithmetic operations like '_counting-to_', this represents a start value.
     */
    var minValue: Int = 1
        set(value) {
            // Before the first onSizeChanged there is no size to lay out against, and updateLayout
            // would already set laidOut.
            field = value
            if (laidOut) updateLayout()
        }

    /**
     * The max. value. For arithmetic operations like '_counting-to_', this represents an end value.
     */
    var maxValue: Int = 10
        set(value) {
            field = value
            if (laidOut) updateLayout()
        }

    /**
     * The counting to value. For arithmetic operations like '_counting-to_', this represents an end value.
     */
    var valueHigh: Int = 5

    /**
     * The counting from value. For arithmetic operations like '_counting-to_', this represents a start value.
     */
    var valueLow: Int = 0

    private val segmentPaint: Paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(R.dimen.segment_seek_bar_line_width)
        color = accentColor
        style = Paint.Style.FILL
    }

    private val labelPaint: Paint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.default_outline_color)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }

    private val labelPaintDimmed: Paint = Paint(labelPaint).apply {
        color = ContextCompat.getColor(ctx, R.color.dimmed)
    }

    /**
     * Shows the current value on this canvas when no indicator view is attached.
     */
    private val textBlock = TextLabel2(
        ctx, null, ctx.resources.getDimension(R.dimen.text_block_font_size),
        accentColor,
        ContextCompat.getColor(ctx, R.color.backgroundWhiteDefaultOpacity),
        LabelRenderer.HorizontalAlign.CENTER, LabelRenderer.VerticalAlign.BOTTOM
    ).apply {
        shapeType = TextLabel2.ShapeType.Circle
    }

    /**
     * The accent colour is pushed before storing. The indicator reads colorControl only when it
     * builds its TextBlock in onSizeChanged.
     */
    var indicatorView: SegmentsSeekbarTouchIndicatorView? = null
        set(value) {
            value?.colorControl = accentColor
            field = value
        }

    private var touchX = 0f

    private var draggingLow = false

    private var laidOut = false

    var seekbarChangeListener: ChangeListener? = null

    /**
     * The setters run here with laidOut still false, so no layout happens before the first size is
     * known.
     */
    init {
        if (set != null) {
            val a = context.obtainStyledAttributes(set, R.styleable.SegmentsSeekbar)
            minValue = a.getInt(R.styleable.SegmentsSeekbar_minValue, minValue)
            maxValue = a.getInt(R.styleable.SegmentsSeekbar_maxValue, maxValue)
            valueHigh = a.getInt(R.styleable.SegmentsSeekbar_valueHigh, valueHigh)
            mode = if (a.getBoolean(R.styleable.SegmentsSeekbar_chooseRange, false)) Mode.LowAndHigh else Mode.High
            // Outside range mode the low value is pinned to minValue.
            valueLow = if (mode == Mode.LowAndHigh) a.getInt(R.styleable.SegmentsSeekbar_valueLow, minValue) else minValue
            a.recycle()
        }
    }

    private fun drawValueLabel(canvas: Canvas, labelValue: Int, centerX: Float, centerY: Float, paint: Paint) {
        canvas.drawText(
            labelValue.toString(),
            centerX - 1,
            centerY + paint.descent() + 2,
            paint
        )
    }

    /**
     * (re-)layout the view.
     */
    private fun updateLayout() {
        // Both ends count: minValue 1 and maxValue 10 give 10 segments.
        val range = maxValue - minValue + 1
        // A segment is never wider than the view is high, so circles fit vertically. For example,
        // width 500, height 40 and range 10 give min(40, 50) = 40.
        segmentWidth = min(height.toDouble(), width.toDouble() / range).toFloat()
        // Two pixels less than half a segment leaves a gap between neighbouring circles: 40 gives
        // 18, unless maxCircleRadius is smaller.
        circleRadius = min((segmentWidth / 2f) - 2, maxCircleRadius)
        // This is the left margin that centres the row: (500 - 10 * 40) / 2 = 50, so firstX is 70.
        val leftMargin = (width - range * segmentWidth) / 2f
        firstX = leftMargin + segmentWidth / 2f
        // Labels scale with the segment, at a third of its width.
        labelPaint.textSize = (segmentWidth * 0.33f)
        labelPaintDimmed.textSize = labelPaint.textSize

        // The bounds are the centres of the first and last circles. The indicator keeps minX only
        // if it is tighter than its own; maxX replaces the earlier value.
        indicatorView?.let { view ->
            view.minX = firstX
            view.maxX = firstX + (range -1) * segmentWidth
        }

        laidOut = true
    }

    /**
     * Handle touch events when the touch position or gesture has changed.
     *
     * @param touchX The x of the touch position.
     */
    private fun handleTouchAt(touchX: Float) {
        val newValue = valueAt(touchX)
        when (mode) {

            Mode.High -> {
                // In this mode the listener fires only on an actual change.
                if (newValue == valueHigh) return
                valueHigh = newValue
                textBlock.text = valueHigh.toString()
                seekbarChangeListener?.onValueHighChanged(valueHigh)
            }

            Mode.LowAndHigh -> {
                if (!draggingLow) {
                    // High cannot drop below valueLow; such a touch is ignored, not clamped. Equal
                    // values are allowed, and the listener fires even when the value is unchanged.
                    if (newValue < valueLow) return
                    valueHigh = newValue
                    textBlock.text = valueHigh.toString()
                    seekbarChangeListener?.onValueHighChanged(valueHigh)
                } else {
                    if (newValue > valueHigh) return
                    valueLow = newValue
                    textBlock.text = valueLow.toString()
                    seekbarChangeListener?.onValueLowChanged(valueLow)
                }
            }
        }
    }

    /**
     * Get the value for the given x position on the line.
     *
     * @param x The x position.
     * @return The value at the given x position.
     */
    private fun valueAt(x: Float): Int {
        // This rounds to the nearest circle centre, then clamps to the range. With firstX 70,
        // segmentWidth 40, minValue 1 and x 105, it gives round(0.875) + 1 = 2.
        val index = ((x - firstX) / segmentWidth).roundToInt() + minValue
        return max(min(index, maxValue), minValue)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var startX = firstX

        for (i in minValue..maxValue) {
            if (i != minValue) {
                // The connector to the previous circle is trimmed by the radius at both ends, so
                // it stops at the circle outlines.
                canvas.drawLine(
                    startX - segmentWidth + circleRadius,
                    centerY,
                    startX - circleRadius,
                    centerY,
                    segmentPaint
                )
            }

            // Values from valueLow to valueHigh inclusive get a filled circle and a full-colour
            // label; the others are outlined and dimmed.
            val isCountingUpTo = i <= valueHigh && i >= valueLow
            // The style is set per circle because the paint is shared with the connector lines.
            segmentPaint.style = if (isCountingUpTo) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
            canvas.drawCircle(startX, centerY, circleRadius, segmentPaint)
            drawValueLabel(canvas, i, startX, centerY, if (isCountingUpTo) labelPaint else labelPaintDimmed)
            startX += segmentWidth
        }

        // touching becomes true only on ACTION_MOVE, so a tap without movement shows no value
        // bubble.
        if (touching) {
            // showAt returns Unit, so the fallback drawing runs only when no indicator view is
            // attached.
            indicatorView?.showAt(touchX, textBlock.text ?: "")
                ?: textBlock.draw(canvas, touchX, 0f)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        centerY = height / 2f

        updateLayout()
    }

    /**
     * TRUE when the user is touching the view.
     */
    private var touching = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, returning false leaves events unconsumed.
        if (!isEnabled) return false

        touchX = event.x

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // In range mode the nearer value is dragged; on a tie the high value wins.
                if (mode == Mode.LowAndHigh) {
                    val selectedVal = valueAt(touchX)
                    val distHigh = abs(valueHigh - selectedVal)
                    val distLow = abs(valueLow - selectedVal)
                    if (distLow < distHigh) {
                        draggingLow = true
                    }
                }
                // A press alone already moves the chosen value to the touched segment.
                handleTouchAt(touchX)
            }
            MotionEvent.ACTION_MOVE -> {
                handleTouchAt(touchX)
                touching = true
            }
            MotionEvent.ACTION_UP -> {
                handleTouchAt(touchX)
                touching = false
                seekbarChangeListener?.onTrackingStopped()
                indicatorView?.hideIndicator()
                if (mode == Mode.LowAndHigh) {
                    // draggingLow is cleared only when the gesture ends, so it stays set until then.
                    draggingLow = false
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                touching = false
                draggingLow = false
                seekbarChangeListener?.onTrackingStopped()
                indicatorView?.hideIndicator()
            }
        }

        invalidate()
        // Consuming ACTION_DOWN is needed to receive the following move and up events.
        return true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Only connectors and circles turn grey; the label paints keep their colours.
        segmentPaint.color = if (enabled) accentColor else Color.GRAY
    }
}
