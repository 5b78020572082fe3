package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import res.DrawableIds

/**
 * Pairs a CompassValueView with the default ImageView icon and enables the top-right and
 * bottom-left slots. It places a compass drawable in the bottom-left icon.
 */
class CCompassView2(context: Context, attrs: AttributeSet?) : IconValueView<CompassValueView, ImageView>(context, attrs, rightCornerTop = true, bottomLeft = true) {
    init {
        // The `?.` skips this when the bottom-left icon view was not created.
        bottomLeftIconView?.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.ic_compass))
    }

    override fun copyStateFrom(other: View) {
        super.copyStateFrom(other)

        // The value view's state is copied only from another CCompassView2.
        if (other is CCompassView2) {
            valueView.copyStateFrom(other.valueView)
        }
    }

    override fun createValueView(ctx: Context, attrs: AttributeSet?): CompassValueView {
        return CompassValueView(ctx, attrs)
    }

    override fun createIconView(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int): ImageView? {
        return createDefaultIconView(ctx, attrs, defStyleAttr)
    }
}
