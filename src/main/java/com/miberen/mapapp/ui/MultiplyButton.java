/*
 * Makes the button its own click listener. Every change goes through setMultiplyFactor, so the
 * label always matches the factor.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Playback speed button of the track and route details screens: it shows "x" and its factor, and
 * each click doubles the factor, from 16 back to 1. Its callers (TrackDetailsFragment,
 * RouteDetailsFragment) read the factor on every playback tick.
 */
public class MultiplyButton extends Button implements View.OnClickListener {

    private int multiplyFactor = 1;

    public MultiplyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // Called in the constructor so the label reads "x1" from the start, replacing any text set
        // in XML.
        setMultiplyFactor(multiplyFactor);
    }

    public int getMultiplyFactor() {
        return multiplyFactor;
    }

    public void setMultiplyFactor(int factor) {
        multiplyFactor = factor;
        setText("x" + factor);
    }

    @Override
    public void onClick(View v) {
        // Any factor of 16 or more restarts at 1. A factor of 3 set from outside would go 6, 12,
        // 24, then 1.
        setMultiplyFactor(multiplyFactor >= 16 ? 1 : multiplyFactor * 2);
    }
}
