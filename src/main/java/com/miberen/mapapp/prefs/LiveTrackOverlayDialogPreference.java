/*
 * Live-track style preference that adds a spinner choosing between an arrow overlay and a path
 * overlay, alongside the color and width handled by ColorLinePreference. The choice is saved as a
 * boolean under typeKey. Like color and width, it has a pending value edited in the dialog and a
 * saved value restored on cancel. The preview is drawn by a LocationProvider overlay that is
 * rebuilt whenever the spinner selection changes. Width controls are disabled while the arrow
 * style is chosen.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.miberen.mapapp.R;
import com.miberen.mapapp.LocationProvider;
import com.miberen.mapapp.StyleDefaults;
import com.miberen.mapapp.TrackArrowOverlay;
import com.miberen.mapapp.TrackPathOverlay;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PrefsHelper;

/**
 * Dialog Preference class that enables the user to choose a color, width and style to draw the live-track on the map.
 */
public class LiveTrackOverlayDialogPreference extends KeyedSeekBarPreference implements AdapterView.OnItemSelectedListener {

    /**
     * pendingLiveStyle follows the spinner; useLiveStyle is the persisted choice.
     */
    private boolean pendingLiveStyle, useLiveStyle;

    /**
     * Internal Preference key to access the app-internal "is-live-track" preference
     */
    private final String typeKey = StyleDefaults.styleKey(getKey(), "_type_bc");

    private LocationProvider styleOverlay;

    private Spinner typeSpinner;

    private boolean styleChanged;

    public LiveTrackOverlayDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.pref_track_live_style, StyleDefaults.liveTrackWidthKey);
    }

    private LocationProvider createStyleOverlay(int color, float width, boolean isLiveStyle){
        Context ctx = getContext();
        Resources res = ctx.getResources();

        // The arrow overlay does not take the chosen width; it gets -1 in that slot along with the
        // screen density.
        return isLiveStyle ? new TrackArrowOverlay(ctx, color, -1, res.getDisplayMetrics().density,
                100) : new TrackPathOverlay(ctx, color, width, 100);
    }

    @Override
    public void onColorSelected(int color) {
        // Needs styleOverlay, which onAttachedToHierarchy creates, so the preference must be
        // attached before colors are picked.
        styleOverlay.setColor(color);
        super.onColorSelected(color);
    }

    @Override
    protected void drawLine(Canvas canvas, int w, int h) {
        // Replaces the base zigzag line: the overlay draws the sample with the current pending
        // color, and with the working width unless useLiveStyle is set.
        if (!useLiveStyle) {
            styleOverlay.setLineWidth(lineWidth);
        }
        styleOverlay.setColor(pendingColor);
        styleOverlay.drawBackground(canvas);
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager prefsMngr) {
        super.onAttachedToHierarchy(prefsMngr);

        SharedPreferences prefs = prefsMngr.getSharedPreferences();

        // A missing key means live style, i.e. spinner position 0.
        pendingLiveStyle = prefs.getBoolean(typeKey, true);
        useLiveStyle = pendingLiveStyle;

        // Built from the saved values; drawLine and onColorSelected depend on it.
        styleOverlay = createStyleOverlay(selectedColor, savedLineWidth, useLiveStyle);
    }

    @Override
    protected View onCreateDialogView() {
        View root = super.onCreateDialogView();

        typeSpinner = (Spinner) root.findViewById(R.id.sp_type);
        // Position 0 is the live (arrow) style and 1 is the path style, matching onItemSelected.
        typeSpinner.setSelection(useLiveStyle ? 0 : 1);
        typeSpinner.setOnItemSelectedListener(this);

        lineWidthLabel.setEnabled(!useLiveStyle);
        lineWidthSeekBar.setEnabled(!useLiveStyle);

        return root;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // super first persists color and width and clears their flags; only the style flag is
        // handled here.
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            if (styleChanged) {
                try {
                    if (isPersistent()) {
                        if (styleChanged) {
                            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                            SharedPreferences.Editor ed = prefs.edit();
                            useLiveStyle = pendingLiveStyle;
                            ed.putBoolean(typeKey, useLiveStyle);
                            PrefsHelper.applyEditor(ed);
                        }
                    }
                    refresh();
                } catch (NullPointerException e) {
                    AppLog.logException(e);
                }
            }
        } else {
            // Cancel restores the saved style choice.
            pendingLiveStyle = useLiveStyle;
        }

        styleChanged = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each selection rebuilds the overlay from the current pending color and width, toggles
        // the width controls, marks the style changed and redraws.
        pendingLiveStyle = position == 0;
        styleOverlay = createStyleOverlay(pendingColor, lineWidth, pendingLiveStyle);

        lineWidthLabel.setEnabled(!pendingLiveStyle);
        lineWidthSeekBar.setEnabled(!pendingLiveStyle);

        styleChanged = true;

        updatePreview();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
