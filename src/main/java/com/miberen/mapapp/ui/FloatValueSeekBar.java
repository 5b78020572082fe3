/*
 * Maps the integer SeekBar progress to a float as min + progress × step and relays the seek
 * callbacks to its own float listener. The bar registers itself as its own change listener in the
 * constructor, so outside code must use setOnFlatSeekbarChangeListener. setRange must come before
 * setFloatProgress, since both conversions use the stored min and step.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over a float range: min to max in steps of the given size.
 */
public class FloatValueSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface FlatSeekbarChangeListener {
        void onValueChanged(SeekBar seekBar, float progress, boolean fromUser);

        void onStartTracking(SeekBar seekBar);

        void onStopTracking(SeekBar seekBar);
    }

    /**
     * With these defaults, the float value equals the integer progress until setRange is called.
     */
    private float min = 0f, step = 1f;
    private FlatSeekbarChangeListener listener;

    public FloatValueSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(this);
    }

    /**
     * Sets the range; e.g. 1 to 12 in steps of 1 gives 11 steps.
     */
    public void setRange(float min, float max, float step) {
        this.min = min;
        this.step = step;
        setMax(Math.round((max - min) / step));
    }

    public void setFloatProgress(float value) {
        // Rounding snaps to the nearest step. With range 1 to 12 and step 0.5, the value 3.3 gives
        // round(4.6) = 5, which reads back as 3.5.
        setProgress(Math.round((value - min) / step));
    }

    public float getFloatProgress() {
        return min + getProgress() * step;
    }

    public void setOnFlatSeekbarChangeListener(FlatSeekbarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) listener.onValueChanged(seekBar, getFloatProgress(), fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStartTracking(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStopTracking(seekBar);
    }
}
