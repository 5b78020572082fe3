/*
 * View that draws a circular TextLabel2 showing its text at the view's center. textColor,
 * fallbackColor, textSize and borderWidth start from resources and can be overridden by XML
 * attributes. They reach TextLabel2 only when the label is rebuilt, which happens whenever the
 * text is set to a non-null value. The center comes from onSizeChanged, so any drawing before the
 * first layout is placed at 0,0.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.util.LabelRenderer
import com.miberen.mapapp.util.TextLabel2
import com.miberen.mapapp.R

class IdLabelView(ctx: Context, set: AttributeSet?) : View(ctx, set) {

    private var centerX = 0f
    private var centerY = 0f
    private var label: TextLabel2? = null
    private var text: String? = null
    private var textColor = ContextCompat.getColor(ctx, R.color.label_text)
    private var fallbackColor = Color.WHITE
    private var textSize = resources.getDimension(R.dimen.label_text_size)
    private var borderWidth = resources.getDimension(R.dimen.label_border_width)

    init {
        if (set != null) {
            val a = ctx.obtainStyledAttributes(set, R.styleable.IdLabelView)
            if (a.hasValue(R.styleable.IdLabelView_textColor)) {
                textColor = a.getColor(R.styleable.IdLabelView_textColor, textColor)
            }
            if (a.hasValue(R.styleable.IdLabelView_fallbackColor)) {
                fallbackColor = a.getColor(R.styleable.IdLabelView_fallbackColor, fallbackColor)
            }
            if (a.hasValue(R.styleable.IdLabelView_borderWidth)) {
                borderWidth = a.getDimension(R.styleable.IdLabelView_borderWidth, borderWidth)
            }
            if (a.hasValue(R.styleable.IdLabelView_textSize)) {
                textSize = a.getDimension(R.styleable.IdLabelView_textSize, textSize)
            }

            // The text attribute is read after the style attributes, so the label built inside
            // setText already uses them.
            if (a.hasValue(R.styleable.IdLabelView_text)) {
                setText(a.getString(R.styleable.IdLabelView_text))
            }
            a.recycle()
        }
        if (text != null) {
            rebuildLabel(text!!)
        }
    }

    private fun rebuildLabel(s: String) {
        label = TextLabel2(context, s, textSize, fallbackColor, textColor, LabelRenderer.HorizontalAlign.CENTER, LabelRenderer.VerticalAlign.CENTER, borderWidth).apply {
            this.shapeType = TextLabel2.ShapeType.Circle
        }
    }

    fun getText(): String? {
        return text
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until a non-null text has built a label.
        val l = label ?: return
        l.draw(canvas, centerX, centerY)
    }

    /**
     * Each non-null value builds a new TextLabel2 from the current style fields and schedules a
     * redraw.
     */
    fun setText(value: String?) {
        this.text = value
        if (text != null) {
            rebuildLabel(text!!)
            postInvalidate()
        }
    }

    /**
     * For example, a 100 by 60 view draws the label centered at 50, 30.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
    }
}
