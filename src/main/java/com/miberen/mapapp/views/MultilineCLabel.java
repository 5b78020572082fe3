/*
 * Variant of CLabel whose value view is inflated from the multiline_textview layout instead of
 * being built in code, so its line and ellipsis settings come from that layout. Only the main
 * label colour is applied here.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.miberen.tilemapview.TilemapViewResources;

public class MultilineCLabel extends CLabel {

    public MultilineCLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AdjustingTextView createLabelView(Context context, AttributeSet attrs) {
        // Inflated without a parent, because the base constructor adds it with its own layout
        // params; attrs and textValue are not applied here.
        AdjustingTextView atv = (AdjustingTextView) inflate(context, TilemapViewResources.LayoutIds.multiline_textview, null);
        atv.setTextColor(mainLabelColor);
        return atv;
    }

    @Override
    protected View createValueView(Context context, AttributeSet attrs) {
        return createLabelView(context, attrs);
    }
}
