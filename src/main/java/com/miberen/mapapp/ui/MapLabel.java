/*
 * Holds one text label anchored at a point on the map, together with its position, visibility and
 * the vertical space it takes. update moves the label, sets its text and marks it visible.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.Resources;

import com.miberen.mapapp.R;
import com.miberen.mapapp.util.LabelRenderer;
import com.miberen.mapapp.util.TextLabel2;

public class MapLabel {

    public boolean visible;
    float x;
    float y;
    TextLabel2 label;
    float height;

    MapLabel(Context ctx, float x, float y) {
        this.x = x;
        this.y = y;
        Resources res = ctx.getResources();

        float textSize = res.getDimension(R.dimen.sp12);
        float yOff = res.getDimension(R.dimen.dp3);
        label = new TextLabel2(null, textSize,
                res.getColor(R.color.marker_fg), res.getColor(R.color.marker_bg),
                LabelRenderer.HorizontalAlign.CENTER, LabelRenderer.VerticalAlign.TOP, yOff);
        // height adds up the anchor offset, the text size and the vertical offset; e.g. 12px, 24px
        // and 6px give 42px.
        label.setAnchorOffset(height = res.getDimension(R.dimen.dip6));
        height += textSize + yOff;
    }

    public void update(float x, float y, String text) {
        this.x = x;
        this.y = y;
        visible = true;
        label.setText(text);
    }
}
