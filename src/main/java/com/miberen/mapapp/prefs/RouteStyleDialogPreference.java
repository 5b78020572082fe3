/*
 * Route style preference whose preview is drawn by a RouteOverlay2 and whose width range comes
 * from the route-width default.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.miberen.mapapp.RouteOverlay2;
import com.miberen.mapapp.StyleDefaults;

public class RouteStyleDialogPreference extends KeyedSeekBarPreference {

    private RouteOverlay2 routeOverlay;

    public RouteStyleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, StyleDefaults.routeWidthKey);
        // drawLine sets the working width and palette color 0 before each draw, so the values
        // given here are replaced in the preview.
        routeOverlay = new RouteOverlay2(context, selectedColor, savedLineWidth);
    }

    @Override
    protected void drawLine(Canvas canvas, int w, int h) {
        routeOverlay.setLineWidth(lineWidth);
        routeOverlay.setPaletteColor(0, pendingColor);
        routeOverlay.drawBackground(canvas);
    }
}
