package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.util.LabelRenderer
import com.miberen.mapapp.util.TextLabel2
import com.miberen.mapapp.ui.resolveThemeColor
import kotlin.math.max
import kotlin.math.min

/**
 * A view with one touch indicator to be used with [SegmentsSeekbar].
 */
class SegmentsSeekbarTouchIndicatorView(ctx: Context, set: AttributeSet?) : View(ctx, set) {

    private var indicatorX = 0f
    private var indicatorY = 0f

    internal var colorControl = resolveThemeColor(ctx, android.R.attr.colorAccent)

    private val appContext = ctx.applicationContext

    private val linePaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = resources.getDimension(R.dimen.touch_indicator_line_stroke_width)
        color = Color.BLACK
        style = Paint.Style.STROKE
    }

    private var visible = false

    private var currentLabel = ""

    /**
     * Max. value the indicator's x should be (assumed to be the x for the max. seekbar endpoint) -- default is MAX_VALUE
     */
    internal var maxX = Float.MAX_VALUE
        set(value) {
            // Both the seekbar and onSizeChanged set it, and the latest value applies; showAt also
            // keeps x inside the view's own right bound. The default leaves x unbounded.
            field = value
        }

    /**
     * The min. x value for the indicator (assumed to be the x for the min. seekbar endpoint).
     */
    internal var minX = 0f
        set(value) {
            // This keeps the larger bound, so the tighter limit wins and never widens again.
            field = max(field, value)
        }

    private val labelPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.seekbar_view_label_color)
        textSize = resources.getDimension(R.dimen.seekbar_view_label_font_size)
        textAlign = Paint.Align.LEFT
    }

    private val hintPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, R.color.dimmed)
        typeface = Typeface.DEFAULT_BOLD
        textSize = resources.getDimension(R.dimen.text_block_font_size)
        textAlign = Paint.Align.CENTER
    }

    internal var textBlock: TextLabel2? = null

    /**
     * Optional hint text to be displayed before the view is first used/interacted with.
     * After the first interaction the hint will not be displayed anymore.
     */
    var hintText: String? = null

    private var hintDrawn = false

    /**
     * Label to be displayed by this view.
     */
    var viewLabel: String? = null

    /**
     * Padding left for the label (if set). Defaults to R.dimen.seekbar_view_label_padding_left.
     */
    var viewLabelPaddingLeft = resources.getDimension(R.dimen.seekbar_view_label_padding_left)

    init {
        if (set != null) {
            val attrs = context.obtainStyledAttributes(set, R.styleable.SegmentsSeekbarTouchIndicatorView)

            if (attrs.hasValue(R.styleable.SegmentsSeekbarTouchIndicatorView_hintText)) {
                hintText = attrs.getString(R.styleable.SegmentsSeekbarTouchIndicatorView_hintText)
            }
            if (attrs.hasValue(R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabel)) {
                viewLabel = attrs.getString(R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabel)
            }
            if (attrs.hasValue(R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft)) {
                viewLabelPaddingLeft = attrs.getDimension(
                    R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft,
                    viewLabelPaddingLeft
                )
            }

            attrs.recycle()
        }
    }

    fun hideIndicator() {
        visible = false
        invalidate()
    }

    fun showAt(touchX: Float, label: String) {
        // The touch is clamped into [minX, maxX], so the bubble stays over the seekbar and inside
        // the view.
        indicatorX = min(max(minX, touchX), min(maxX, width - height / 3f))
        hintDrawn = true
        if (label != currentLabel) {
            // textBlock is null until the first onSizeChanged, so labels shown before that are
            // dropped.
            textBlock?.text = label
        }
        visible = true
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)

        if (!viewLabel.isNullOrBlank()) {
            // The label is drawn with its baseline on the bottom edge.
            c.drawText(viewLabel ?: "", viewLabelPaddingLeft, height.toFloat(), labelPaint)
        }

        if (visible) {
            // This is a vertical line from the bottom edge up to the bubble centre.
            c.drawLine(indicatorX, c.height.toFloat(), indicatorX, indicatorY, linePaint)
            c.run {
                // save and restore undo the translation, so later drawing is not shifted.
                save()

                translate(indicatorX, indicatorY)
                textBlock?.let {
                    it.draw(c)
                }

                restore()
            }
        } else if (!hintDrawn && !hintText.isNullOrBlank()) {
            // The hint is centred between the x bounds at the vertical middle. hintDrawn is set on
            // first use, after which the hint is no longer drawn.
            c.drawText((hintText ?: ""), minX + (maxX - minX) / 2f, indicatorY, hintPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // This is derived from the height: h 60 gives 20.
        val circleRadius = h / 3f
        // The TextBlock is rebuilt on every size change, which is when a colorControl set by the
        // seekbar takes effect.
        textBlock = TextLabel2(
            context, null, circleRadius,
            ContextCompat.getColor(appContext, R.color.backgroundWhiteDefaultOpacity), colorControl
        ).apply {
            borderWidth = resources.getDimension(R.dimen.text_block_stroke_width)
            shapeType = TextLabel2.ShapeType.Circle
        }

        indicatorY = h / 2f

        // This keeps a circle of that radius inside the view: w 400 and h 60 give 20..380. minX
        // keeps an earlier tighter bound; a later maxX from the seekbar replaces this one.
        minX = circleRadius
        maxX = (w - circleRadius)
    }
}
