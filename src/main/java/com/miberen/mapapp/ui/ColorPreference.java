/*
 * Shows a colour setting as a list row with a small square swatch of the stored colour, plus a
 * dialog whose content, when it is a ColorPaletteView, picks a new colour. onSetInitialValue seeds
 * both selectedColor and pendingColor, and palette picks update only pendingColor and the changed
 * flag. Only a positive close after a pick persists the colour, adopts it, redraws the swatch and
 * notifies the change listener. The swatch bitmap and its canvas are created lazily, redrawn by
 * refresh and recycled on removal.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.miberen.mapapp.util.AppLog;

public class ColorPreference extends DialogPreference implements ColorPaletteView.ColorSelectListener {

    /**
     * pendingColor holds the palette's latest pick until the dialog closes; selectedColor is what
     * the swatch shows and what bindPalette passes to the palette.
     */
    protected int pendingColor;
    protected int selectedColor = Color.WHITE;
    protected Bitmap bitmap;
    protected Canvas canvas;
    protected int bitmapWidth;
    protected int bitmapHeight;
    private boolean changed;
    private ImageView preview;
    private View preferenceView;
    private Paint swatchPaint;
    protected float density;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        swatchPaint = new Paint();
        density = getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Fills the whole bitmap with selectedColor, then outlines the same bounds with a 2px grey
     * stroke; the stroke is centred on the edges, so about half of it falls inside the bitmap.
     */
    protected void drawSwatch() {
        if (bitmap == null) {
            createBitmap();
        }

        swatchPaint.setColor(selectedColor);
        swatchPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, swatchPaint);

        swatchPaint.setColor(Color.GRAY);
        swatchPaint.setStyle(Paint.Style.STROKE);
        swatchPaint.setStrokeWidth(2);
        canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, swatchPaint);
    }

    @Override
    public void onColorSelected(int color) {
        changed = true;
        pendingColor = color;
    }

    /**
     * Does nothing until onBindView has stored the row view. The first call after binding replaces
     * every child of the widget frame with one ImageView and sets the frame's right padding to
     * 8dp; later calls only swap the bitmap.
     */
    protected void setPreviewBitmap(Bitmap bitmap) {
        if (preferenceView == null) {
            return;
        }

        if (preview == null) {
            preview = new ImageView(getContext());

            LinearLayout widgetFrame = (LinearLayout) preferenceView.findViewById(android.R.id.widget_frame);
            if (widgetFrame == null) {
                return;
            }

            widgetFrame.setVisibility(View.VISIBLE);
            widgetFrame.setPadding(widgetFrame.getPaddingLeft(), widgetFrame.getPaddingTop(), (int) (density * 8), widgetFrame.getPaddingBottom());
            int childCount = widgetFrame.getChildCount();
            if (childCount > 0) {
                widgetFrame.removeViews(0, childCount);
            }
            widgetFrame.addView(preview);
            widgetFrame.setMinimumWidth(0);
        }

        preview.setImageBitmap(bitmap);
    }

    protected void bindPalette(ColorPaletteView paletteView) {
        paletteView.setSelectedColor(selectedColor);
        paletteView.setColorSelectListener(this);
    }

    protected void createBitmap() {
        // A 31dp square, e.g. 62x62 pixels at density 2.0.
        final int size = (int) (density * 31);
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    protected void refresh() {
        drawSwatch();
        setPreviewBitmap(bitmap);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        if (view instanceof ColorPaletteView) {
            bindPalette((ColorPaletteView) view);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        preferenceView = view;
        // Clearing preview makes the next setPreviewBitmap attach a new ImageView to this row,
        // rather than reuse one that belongs to a previously bound view.
        preview = null;
        refresh();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && changed) {
            if (isPersistent()) {
                persistInt(pendingColor);
            }
            selectedColor = pendingColor;

            refresh();

            // A NullPointerException from this call, as when no change listener is set, is logged
            // instead of thrown, after the colour has already been saved and shown.
            try {
                getOnPreferenceChangeListener().onPreferenceChange(this, pendingColor);
            } catch (NullPointerException e) {
                AppLog.logException(e);
            }
        }
        // Cleared on every close, so a cancelled pick does not carry into the next dialog; the
        // stale pendingColor is ignored until the palette reports a new pick.
        changed = false;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Black is the default when the default-value attribute holds no colour.
        return a.getColor(index, Color.BLACK);
    }

    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring reads the persisted int, falling back to selectedColor, which is white before
        // any value is set; otherwise defaultValue must be an Integer, as onGetDefaultValue
        // returns.
        int value = restoreValue ? getPersistedInt(selectedColor) : (Integer) defaultValue;
        pendingColor = value;
        selectedColor = value;
    }
}
