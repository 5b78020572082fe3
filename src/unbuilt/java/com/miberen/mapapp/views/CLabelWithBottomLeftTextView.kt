/*
 * A LabelTextView whose bottom-right text slot is always enabled and whose bottom-left slot
 * defaults to enabled; both use the default TextView.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

open class CLabelWithBottomLeftTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, isBottomLeftValueView: Boolean = true) : LabelTextView<TextView>(ctx, attrs, bottomLeft = isBottomLeftValueView, bottomRight = true) {
    override fun createTextView(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int): TextView? {
        return createDefaultTextView(ctx, attrs, defStyleAttr)
    }
}
