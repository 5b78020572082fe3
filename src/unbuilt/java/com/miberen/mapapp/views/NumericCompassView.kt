/*
 * Shows the compass heading as text. It registers itself with a CompassSensor while attached to a
 * window and unregisters on detach. Each reading passes through a low-pass filter. The text is
 * rewritten at most once every 500 ms, and accuracy changes recolour it.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import com.miberen.mapapp.util.CompassSensor
import com.miberen.mapapp.util.ValueFormatter

import res.DrawableIds

import tools.HeadingFormat
import tools.LowPassFilter

/**
 * Shows the compass heading as numeric value.
 */
class NumericCompassView(ctx: Context, attrs: AttributeSet?) : NumericValueView(ctx, attrs, true), CompassSensor.SensorListener {

    private val compassSensor = CompassSensor(ctx)
    private val formatter = ValueFormatter()
    private val lowPassFilter = LowPassFilter(8)

    /**
     * Starts at -1 so the first reading always passes the 500 ms check.
     */
    private var lastUpdateMillis = -1L

    init {
        bottomLeftIconView?.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.ic_compass))
    }

    override fun onAccuracyChanged(accuracy: Int) {
        setValueTextColorForAccuracy(accuracy)
    }

    override fun onHeadingChanged(heading: Float, accuracy: Int) {
        // Filtering runs on every reading, including ones that do not update the text, so the
        // smoothing sees all samples.
        val degree = lowPassFilter.filter(heading)

        val curTimeMillis = System.currentTimeMillis()
        if (curTimeMillis - lastUpdateMillis > 500L) {
            setValue(HeadingFormat.formatHeading(degree, formatter))
            lastUpdateMillis = curTimeMillis
        }
    }

    override fun onAttachedToWindow() {
        // In the layout editor the sensor is never started.
        if (isInEditMode) return

        if (compassSensor.start(this) == CompassSensor.SensorStatus.NO_SENSOR) {
            setValue("No Sensor!")
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        compassSensor.stop(this)
        super.onDetachedFromWindow()
    }
}
