/*
 * Wraps a CompassView as the value view of a LabeledValueView that has no unit view and shows a
 * gray magnet icon at the bottom left. The base constructor calls createValueView, which delegates
 * to the overridable createCompassValueView, and copyFrom copies the compass state after the label
 * texts.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.miberen.tilemapview.TilemapViewResources;

/**
 * IS-A {@link LabeledValueView}, uses a {@link CompassView}.
 *
 */
public class CCompassView extends LabeledValueView {

    public CCompassView(Context context, AttributeSet attrs) {
        super(context, attrs, false, true);
        // The icon view exists only because the constructor passes true for hasBottomLeftIcon.
        getBottomLeftIconView().setImageDrawable(getResources().getDrawable(TilemapViewResources.DrawableIds.ic_magnet_gray_24dp));
    }

    protected CompassView createCompassValueView(Context context, AttributeSet attrs) {
        return new CompassView(context, attrs);
    }

    @Override
    public void copyFrom(Object o) {
        super.copyFrom(o);
        // Compass state is copied only from the same wrapper type; other LabeledValueViews
        // contribute just their label texts through super.
        if (o instanceof CCompassView) {
            ((CompassView) valueView).copyFrom(((CCompassView) o).valueView);
        }
    }

    @Override
    protected View createValueView(Context context, AttributeSet attrs) {
        return createCompassValueView(context, attrs);
    }
}
