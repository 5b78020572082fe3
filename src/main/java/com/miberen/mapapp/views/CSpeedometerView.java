/*
 * Embeds a SpeedometerView as the value of a LabeledValueView that has a label but no unit view or
 * bottom-left icon. createValueView delegates to the overridable createSpeedometerValueView, and
 * copyFrom copies the speedometer state after the label texts.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speedometer embedded into LabeledValueView.
 *
 */
public class CSpeedometerView extends LabeledValueView {

    public CSpeedometerView(Context context, AttributeSet attrs) {
        // This base constructor leaves hasBottomLeftIcon false, so getBottomLeftIconView returns
        // null.
        super(context, attrs, false);
    }

    protected SpeedometerView createSpeedometerValueView(Context context, AttributeSet attrs) {
        return new SpeedometerView(context, attrs);
    }

    @Override
    public void copyFrom(Object o) {
        super.copyFrom(o);
        if (o instanceof CSpeedometerView) {
            ((SpeedometerView) valueView).copyFrom(((CSpeedometerView) o).valueView);
        }
    }

    @Override
    protected View createValueView(Context context, AttributeSet attrs) {
        return createSpeedometerValueView(context, attrs);
    }
}
