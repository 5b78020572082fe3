package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.miberen.mapapp.R
import com.miberen.mapapp.layers.MapOverlay

/**
 * A custom view used to show settings about a map's overlay.
 */
class StylePreviewView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private val linePaint = Paint().apply {
        isAntiAlias = true
        strokeJoin = Paint.Join.ROUND
        style = Paint.Style.STROKE
    }

    /**
     * The setter only changes the paint. The view must be invalidated for the change to show.
     */
    internal var previewLineColor: Int
        get() {
            return linePaint.color
        }
        /**
         * The main color for the currently selected preview overlay.
         */
        set(value) {
            linePaint.color = value
        }

    internal var previewLineWidth: Float
        get() {
            return linePaint.strokeWidth
        }
        /**
         * Sets the main line width for the currently selected preview overlay.
         */
        set(value) {
            linePaint.strokeWidth = value
        }

    private val linePath = Path()

    private var padding = resources.getDimension(R.dimen.preview_line_padding)

    private val cellSize = resources.getDimensionPixelSize(R.dimen.checkerboard_cell_size)

    /**
     * These are set only in onSizeChanged and stay 0 until the first layout.
     */
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     *  The overlay to draw the custom style for.
     *  If null: draw generic line and background.
     */
    internal var overlay: MapOverlay? = null

    private fun drawBackground(canvas: Canvas) {
        drawCheckerboard(canvas, viewWidth, viewHeight, cellSize)
    }

    private fun drawPreviewLine(canvas: Canvas, w: Int, h: Int) {
        linePath.reset()

        // Example for w=200, h=100: hs=25. The path runs from (padding, 100-padding) to (75,25) to
        // (125,75) to (200-padding, padding), a zigzag across the view.
        val hw = w.toFloat() / 2f
        val hh = h.toFloat() / 2f
        val hs = minOf(w, h) / 4f

        linePath.moveTo(padding, h - padding)
        linePath.lineTo(hw - hs, hh - hs)
        linePath.lineTo(hw + hs, hh + hs)
        linePath.lineTo(w - padding, padding)

        canvas.drawPath(linePath, linePaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawBackground(canvas)

        // The generic line is drawn whenever the left side is null, which always includes overlay
        // being null.
        overlay?.drawPreview(canvas)
                ?: drawPreviewLine(canvas, viewWidth, viewHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, moldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(w, h, moldWidth, oldHeight)

        viewWidth = w
        viewHeight = h
    }

    companion object {

        private val colorLight = Color.parseColor("#ffdddddd")
        private val colorDark = Color.parseColor("#ff222222")

        /**
         * One paint is shared by every caller. drawCheckerboard sets its color before each use.
         */
        private val fillPaint = Paint().apply {
            style = Paint.Style.FILL
        }

        /**
         * Draws a checkerboard pattern as the background
         *
         * @param c The canvas to draw on
         * @param lightColor The color to use for the 'light' boxes
         * @param darkColor The color to use for the 'dark' boxes
         */
        fun drawCheckerboard(c: Canvas, w: Int, h: Int, cellSize: Int, lightColor: Int = colorLight, darkColor: Int = colorDark) {
            // The whole area is filled light first, so only dark cells need drawing.
            fillPaint.color = lightColor
            c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), fillPaint)

            // The +1 covers a partly visible cell at the right or bottom edge, e.g. w=100,
            // cellSize=30 gives 3+1=4 columns; the last one is clipped.
            val maxXCells = (w.toFloat() / cellSize).toInt() + 1
            val maxYCells = (h.toFloat() / cellSize).toInt() + 1

            fillPaint.color = darkColor

            var doDraw = true
            for (y in 0 until maxYCells) {
                // Each row's starting state follows its parity, so rows alternate whatever the
                // column count. Dark cells are those where x+y is even.
                doDraw = y % 2 == 0
                for (x in 0 until maxXCells) {
                    if (doDraw) {
                        val l = (x * cellSize).toFloat()
                        val t = (y * cellSize).toFloat()
                        val r = l + cellSize
                        val b = t + cellSize
                        c.drawRect(l, t, r, b, fillPaint)
                    }
                    doDraw = !doDraw
                }
            }
        }

    }
}
