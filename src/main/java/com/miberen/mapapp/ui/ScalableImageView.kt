/*
 * Declares no members of its own and only nests the scale callback type.
 */
package com.miberen.mapapp.ui

/**
 * An image view that the user scales; an OnScaleListener hears the new scale.
 */
interface ScalableImageView {
    interface OnScaleListener {
        fun onScale(scale: Float)
    }
}
