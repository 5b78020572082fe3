/*
 * Keeps the last 24 integer readings and draws them as a row of bars anchored to the bottom edge,
 * with the newest at the right. Callers feed readings through pushValue, which shifts the list and
 * raises the running maximum. onDraw scales every bar against that maximum. onSizeChanged must run
 * first, because it supplies the width, height and bar width.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import java.util.Collections

import kotlin.math.max

import com.miberen.mapapp.R

/**
 * A little widget to show values which change over time.
 */
class MovingBarsView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var barWidth = 0f
    private var barSpacing = resources.getDimension(R.dimen.moving_bars_spacing)

    private var emptyBarHeight = resources.getDimension(R.dimen.moving_bars_spacing)

    private var width = 0f
    private var height = 0f

    /**
     * Peak of every value ever pushed. It never drops, even after the reading falls out of the
     * list, so older peaks keep later bars scaled down.
     */
    private var maxValue = 0

    private val barPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.BLUE
    }
    private val barCount = 24

    internal val values = ArrayList<Int>(barCount)

    init {
        for (i in 0 until barCount) {
            values.add(i, 0)
        }
    }

    /**
     * Add a value to the collection.
     */
    fun pushValue(value: Int) {
        maxValue = max(maxValue, value)
        // Rotating by one moves the oldest entry to index 0, where it is overwritten, so the size
        // stays at barCount.
        Collections.rotate(values, 1)
        values[0] = value
    }

    /**
     * Unlike maxValue, this only looks at the values still kept; it gives 0 when all of them are
     * zero or negative.
     */
    fun getCurrentMax(): Int = values.fold(0) { max, v -> max(v, max) }

    override fun onDraw(c: Canvas) {
        // Example: height 100 and maxValue 50 give a scale of 2, so a value of 25 reaches up to y
        // = 50.
        val maxScale = if (maxValue > 0) height / maxValue else height

        var x = width - barSpacing
        for (v in values) {
            x -= barWidth + barSpacing
            // Zero or negative values draw a stub of emptyBarHeight instead of a bar of their own
            // height.
            c.drawRect(x, if (v > 0) height - v * maxScale else height - emptyBarHeight, x + barWidth, height, barPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
        barWidth = (width - values.size * barSpacing) / barCount
    }
}
