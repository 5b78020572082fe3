/*
 * Draws a list of weighted entries as adjacent filled rectangles across the view's width. Each
 * rectangle is as wide as its entry's share of the total. setData sums the values and stores the
 * list, optionally registering tag colours. onDraw reads that list and total, and nothing is drawn
 * until setData has run.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.miberen.mapapp.R

class TypeDistributionPathView(ctx: Context, attributeSet: AttributeSet) : View(ctx, attributeSet) {

    class DistributionEntry(val tag: String, val value: Float)

    class EntryStyle(val tag: String, val color: Int)

    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        color = ContextCompat.getColor(context, R.color.type_distribution_default)
    }

    private var width = 0f
    private var height = 0f

    private var segments: List<DistributionEntry>? = null
    private var total = 0f

    private var styles: List<EntryStyle>? = null
    private val tag2color = HashMap<String, Int>()

    /**
     * Uses the colour registered for the tag. Otherwise it returns a fresh random colour with full
     * alpha (OR 0xFF000000), so an unstyled entry can change colour on every draw.
     */
    private fun colorFor(entry: DistributionEntry): Int {
        return if (tag2color.containsKey(entry.tag)) {
            tag2color[entry.tag]!!
        } else (Math.random() * 0xFFFFFF).toInt() or 0xFF000000.toInt()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)

        val ds = segments ?: return

        // Maps a running sum to an x position, for example values 1 and 3 (total 4) at width 200
        // give rectangles 0–50 and 50–200.
        fun scale(f: Float): Float {
            return f / total * width
        }

        var lastX = 0f
        var segSum = 0f
        ds.forEach {
            segSum += it.value

            paint.color = colorFor(it)

            val currX = scale(segSum)
            c.drawRect(lastX, 0f, currX, height, paint)

            lastX = currX
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        this.width = w.toFloat()
        // Height copies the width, so the drawn area is square whatever height the layout gives.
        this.height = this.width
    }

    /**
     * Recomputes total from the new dataset; it does not call invalidate, so the caller must
     * request a redraw.
     */
    fun setData(dataset: List<DistributionEntry>, styles: List<EntryStyle>?) {

        this.total = 0f
        dataset.forEach {
            this.total += it.value
        }

        this.segments = dataset

        styles?.apply {
            setEntryStyles(this)
        }
    }

    /**
     * Adds or overwrites tag colours without clearing earlier ones, so tags missing from a later
     * list keep their old colour.
     */
    fun setEntryStyles(entryStyles: List<EntryStyle>) {
        this.styles = entryStyles

        entryStyles.forEach { es ->
            tag2color[es.tag] = es.color
        }
    }
}
