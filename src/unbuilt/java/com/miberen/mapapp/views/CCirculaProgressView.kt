package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Pairs a CircularValueView with no icon view at all, because createIconView returns null.
 */
class CCirculaProgressView : IconValueView<CircularValueView, View> {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, true)

    override fun createValueView(ctx: Context, attrs: AttributeSet?): CircularValueView {
        return CircularValueView(ctx, attrs)
    }

    override fun copyStateFrom(other: View) {
        super.copyStateFrom(other)

        // State is copied into the value view only when the other view is of this same class; for
        // other views only the base state is copied.
        if (other is CCirculaProgressView) {
            valueView.copyStateFrom(other.valueView)
        }
    }

    override fun createIconView(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int): View? {
        return null
    }
}
