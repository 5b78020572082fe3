/*
 * Keeps a checked flag on a LinearLayout and reports it through the platform's checked drawable
 * state. Calling setChecked with a new value stores it and refreshes the drawable state, which
 * calls onCreateDrawableState again to add the checked attribute.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A checkable {@link LinearLayout}
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean checked;

    /**
     * Constructor.
     *
     * @param ctx   The {@link Context} object.
     * @param attrs The {@link android.util.AttributeSet}.
     */
    public CheckableLinearLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates needs room for the single entry
        // of CHECKED_STATE_SET.
        final int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(states, CHECKED_STATE_SET);
        }
        return states;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value again skips the refresh.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
