/*
 * Location-pointer style preference. The seek-bar value sets the scale of a marker drawn by
 * LocationMarkerOverlay rather than a line width, and the picked color sets the marker's arrow
 * color.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.miberen.mapapp.StyleDefaults;
import com.miberen.mapapp.overlay.LocationMarkerOverlay;
import com.miberen.mapapp.ui.FloatValueSeekBar;
import com.miberen.mapapp.util.MathUtil;

public class LocationPointerStyleDialogPreference extends ColorLinePreference {

    private LocationMarkerOverlay pointerDrawer;

    public LocationPointerStyleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointerDrawer = new LocationMarkerOverlay(context);
    }

    @Override
    public void onColorSelected(int color) {
        pointerDrawer.setArrowColor(color);
        super.onColorSelected(color);
    }

    @Override
    protected void drawLine(Canvas canvas, int w, int h) {
        pointerDrawer.setScale(lineWidth);
        pointerDrawer.setArrowColor(pendingColor);
        pointerDrawer.drawBackground(canvas);
    }

    @Override
    protected void configureSeekBar(FloatValueSeekBar fsb) {
        StyleDefaults providerDefaults = StyleDefaults.getInstance(getContext());
        Object val = providerDefaults.getDefault(StyleDefaults.locOverlayWidthKey);

        if(val != null && val instanceof Float){
            float defVal = (Float)val;
            // Example: a default of 3f gives min 1.5 and max 6 with step 0.25; any default of 2f
            // or less gives min 1 and max twice the default.
            float min = defVal > 2f ? (float) MathUtil.roundToDecimals(defVal / 2f, 1) : 1f;
            float max = defVal * 2f;

            fsb.setRange(min, max, 0.25f);
        }
    }
}
