/*
 * A labelled value view whose value part is an ElevationProfileView, coloured from the container's
 * label colours and with Y-axis labels turned off. copyFrom also copies the inner profile view
 * when the source is another chart of this type.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.miberen.mapapp.views.LabeledValueView;

public class ElevationProfileChart extends LabeledValueView {

    public ElevationProfileChart(Context context, AttributeSet attrs) {
        super(context, attrs, false);
    }

    @Override
    protected View createValueView(Context context, AttributeSet attrs) {
        return createProfileView(context, attrs);
    }

    /**
     * Colours the profile from this view's label colours. Y labels are hidden, which shrinks the
     * left and right margins to minOffset.
     */
    protected ElevationProfileView createProfileView(Context context, AttributeSet attrs) {
        ElevationProfileView profileView = new ElevationProfileView(context, attrs);
        profileView.style.viewLabelPaint.setColor(mainLabelColor);
        profileView.style.axisPaint.setColor(subLabelColor);
        profileView.style.dashPaint.setColor(subLabelColor);
        profileView.style.labelPaint.setColor(subLabelColor);
        profileView.style.setShowYLabels(false);
        return profileView;
    }

    @Override
    public void copyFrom(Object src) {
        super.copyFrom(src);
        // Profile contents are copied only between two ElevationProfileCharts; any other source
        // copies just what super.copyFrom handles.
        if (src instanceof ElevationProfileChart) {
            ((ElevationProfileView) valueView).copyFrom(((ElevationProfileChart) src).valueView);
        }
    }
}
