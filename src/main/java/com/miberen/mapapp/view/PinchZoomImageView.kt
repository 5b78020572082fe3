/*
 * Every touch event goes to a ScaleGestureDetector whose listener multiplies the current scale by
 * the gesture's factor and applies the clamped value to both axes.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import com.miberen.mapapp.ui.ScalableImageView

/**
 * An image view that two fingers zoom (1x to 5x).
 */
class PinchZoomImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs), ScalableImageView {

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Takes scaleX as the current size: at 4x a factor of 1.5 gives 6, clamped to 5.
            val scale = (scaleX * d.scaleFactor).coerceIn(1f, 5f)
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        // Returning true keeps the view receiving the rest of each gesture.
        return true
    }
}
