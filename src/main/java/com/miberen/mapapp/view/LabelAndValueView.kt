/*
 * Stacks a label above a value in a vertical layout with equal padding on all four sides. The
 * label style, the value style and the label text can come from XML attributes. Unset styles fall
 * back to the default styles. This view has no editor placeholder and no warning colour.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.TextView

import com.miberen.mapapp.R

/**
 * Base view for just a label and a value text.
 */
class LabelAndValueView(ctx: Context, set: AttributeSet?) : LinearLayout(ctx, set) {

    private val labelView: TextView
    private val valueView: TextView

    init {
        var labelStyle = R.style.labelStyle
        var valueStyle = R.style.valueStyle
        var text: CharSequence? = null

        set?.apply {
            // Unset attributes keep R.style.labelStyle and R.style.valueStyle.
            val array = context.obtainStyledAttributes(set, R.styleable.LabelAndValueView)
            labelStyle = array.getResourceId(R.styleable.LabelAndValueView_labelStyle, labelStyle)
            valueStyle = array.getResourceId(R.styleable.LabelAndValueView_valueStyle, valueStyle)
            if (array.hasValue(R.styleable.LabelAndValueView_text))
                text = array.getText(R.styleable.LabelAndValueView_text)
            array.recycle()
        }
        orientation = VERTICAL

        // The same dimension resource is used for all four sides.
        val padding = resources.getDimensionPixelSize(R.dimen.padding)
        setPadding(padding, padding, padding, padding)

        // Adding the label first places it above the value in the vertical layout.
        labelView = TextView(ContextThemeWrapper(ctx, labelStyle), null, labelStyle)
        addView(labelView)
        valueView = TextView(ContextThemeWrapper(ctx, valueStyle), null, valueStyle)
        addView(valueView)

        // Without a text attribute, the label stays empty until setLabelText is called.
        if (text != null)
            labelView.text = text
    }

    fun getLabelText(): CharSequence = labelView.text

    fun getValueText(): CharSequence? = valueView.text

    fun setLabelText(cs: CharSequence) {
        labelView.text = cs
    }

    /**
     * Passing null clears the value text.
     */
    fun setValueText(text: CharSequence?) {
        valueView.text = text
    }
}
