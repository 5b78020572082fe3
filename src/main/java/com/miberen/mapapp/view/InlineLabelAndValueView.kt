/*
 * Builds one horizontal row with a single-line label at the left and a single-line value filling
 * the rest of the width, aligned to the right edge. XML attributes can replace the label style,
 * the value style and the label text. Long text in either view is cut off with an ellipsis at the
 * end. setWarning switches the value's colour between the warning colour and the colour it had
 * once styled.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.miberen.mapapp.R

/**
 * A base view that creates a label and a value that are placed inline (so next to each other - using
 * a linear layout with horizontal orientation).
 */
class InlineLabelAndValueView(ctx: Context, set: AttributeSet?) : LinearLayout(ctx, set) {

    private val labelView: TextView
    private val valueView: TextView

    /**
     * Read at the end of init, after the value style is applied, so setWarning(false) restores the
     * styled colour instead of a hard-coded one.
     */
    private val defaultValueColor: Int

    init {
        var labelStyle = R.style.inlineLabelStyle
        var valueStyle = R.style.inlineValueStyle
        var text: CharSequence? = null

        // With no attribute set, the default inline styles are kept and the label stays empty.
        set?.apply {
            val array = context.obtainStyledAttributes(set, R.styleable.InlineLabelAndValueView)
            labelStyle = array.getResourceId(R.styleable.InlineLabelAndValueView_labelStyle, labelStyle)
            valueStyle = array.getResourceId(R.styleable.InlineLabelAndValueView_valueStyle, valueStyle)
            if (array.hasValue(R.styleable.InlineLabelAndValueView_text))
                text = array.getText(R.styleable.InlineLabelAndValueView_text)
            array.recycle()
        }

        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // The style is applied twice: through a themed context and as the default style argument,
        // so the label takes its appearance from labelStyle.
        labelView = TextView(ContextThemeWrapper(ctx, labelStyle), null, labelStyle).apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.LEFT
            })
        }
        valueView = TextView(ContextThemeWrapper(ctx, valueStyle), null, valueStyle).apply {
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            gravity = Gravity.RIGHT
            textAlignment = TEXT_ALIGNMENT_VIEW_END
            // MATCH_PARENT on the second child takes the width left over after the WRAP_CONTENT
            // label. Right gravity then pushes the value text against the far edge.
            addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.RIGHT
            })
        }

        // Shows placeholder text only in the layout editor, so an empty row is still visible
        // there.
        if (isInEditMode) {
            labelView.text = "Label"
            valueView.text = "Value"
        }

        // Runs after the placeholder, so a text attribute wins over "Label" in the editor too.
        if (text != null)
            labelView.text = text

        defaultValueColor = valueView.currentTextColor
    }

    fun getLabelText(): CharSequence = labelView.text

    fun getValueText(): CharSequence? = valueView.text

    fun setLabelText(cs: CharSequence) {
        labelView.text = cs
    }

    fun setValueText(textResId: Int) {
        setValueText(context.getText(textResId))
    }

    fun setValueText(text: CharSequence?) {
        valueView.text = text
    }

    /**
     * true turns the value the warning colour; false restores defaultValueColor.
     */
    fun setWarning(warn: Boolean) {
        val color = if (warn) ContextCompat.getColor(context, R.color.warningColor) else defaultValueColor
        valueView.setTextColor(color)
    }
}
