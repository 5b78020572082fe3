/*
 * Track style preference whose preview is drawn by a RouteOverlay and whose width range comes from
 * the track-width default.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.miberen.mapapp.StyleDefaults;
import com.miberen.mapapp.overlay.RouteOverlay;

public class TrackStyleDialogPreference extends KeyedSeekBarPreference {

    private RouteOverlay trackOverlay;

    public TrackStyleDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, StyleDefaults.trackWidthKey);
        // drawLine sets the stroke width and color before each draw, so the preview never relies
        // on the values given here.
        trackOverlay = new RouteOverlay(context, null, 100, 101, selectedColor, savedLineWidth);
    }

    @Override
    protected void drawLine(Canvas canvas, int w, int h) {
        trackOverlay.setStrokeWidth(lineWidth);
        trackOverlay.setRouteColor(-1L, pendingColor);
        trackOverlay.drawBackground(canvas);
    }
}
