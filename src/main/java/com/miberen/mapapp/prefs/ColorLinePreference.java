/*
 * Dialog preference that lets the user pick a color from a palette and a line width on a seek bar.
 * A live preview draws the line over a cached map tile, or over a checkerboard when no tile is
 * available. Saved values are read in onAttachedToHierarchy and copied into working fields
 * (pendingColor, lineWidth), which the palette and seek bar then edit. onDialogClosed writes them
 * back only on a positive result, and only for the parts that changed. Every edit calls
 * updatePreview, which runs drawPreview and then drawLine. Subclasses override drawLine and
 * configureSeekBar to draw their own overlay and set their own width range while reusing this
 * state.
 */
package com.miberen.mapapp.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miberen.mapapp.AppHelper;
import com.miberen.mapapp.R;
import com.miberen.mapapp.LayerManager;
import com.miberen.mapapp.StyleDefaults;
import com.miberen.mapapp.TileCacheInfo;
import com.miberen.mapapp.TileMath;
import com.miberen.mapapp.TileRequest;
import com.miberen.mapapp.model.AGeoPoint;
import com.miberen.mapapp.ui.ColorPaletteView;
import com.miberen.mapapp.ui.ColorPreference;
import com.miberen.mapapp.ui.FloatValueSeekBar;
import com.miberen.mapapp.ui.ImageViewWRecycle;
import com.miberen.mapapp.ui.ViewportListener;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PrefsHelper;

import java.io.File;

/**
 * Provide a way to configure a color (abstract line) using a color picker and a thickness.
 */
public class ColorLinePreference extends ColorPreference implements ViewportListener {

    /**
     * lineWidth is the value being edited in the dialog; savedLineWidth is the last persisted
     * value, restored on cancel.
     */
    protected float lineWidth, savedLineWidth;
    protected FloatValueSeekBar lineWidthSeekBar;
    /**
     * Set by user edits and cleared at the end of onDialogClosed, so only changed values are
     * written.
     */
    protected boolean colorChanged, widthChanged;
    private int previewHeight, previewWidth;
    protected TextView lineWidthLabel;

    /**
     * checkerBitmap holds the whole rendered preview shown in previewView, not just the
     * checkerboard; previewBitmap is the decoded map tile, or null.
     */
    private Bitmap checkerBitmap, previewBitmap;
    private TileMath tileHelper;
    private ImageViewWRecycle previewView;
    private Path linePath;
    private Matrix matrix;

    /**
     * Inset in pixels for the two ends of the sample line.
     */
    private int padding = 8;
    private int paletteRes = -1;

    private int defaultColor = Color.RED;
    private float defaultWidth = 1f;
    private Paint paint;

    private String widthLabelText = "";
    private Canvas previewCanvas;

    /**
     * Both keys are derived from this preference's own key, so each instance stores its color and
     * width separately.
     */
    private final String colorKey;
    private final String widthKey;
    private final int layoutRes;

    public ColorLinePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.layout.pref_line_style);
    }

    protected ColorLinePreference(Context context, AttributeSet attrs, int layoutRes) {
        super(context, attrs);
        String key = getKey();
        colorKey = StyleDefaults.styleKey(key, "_color");
        widthKey = StyleDefaults.styleKey(key, "_width");

        matrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(3f);
        paint.setStyle(Paint.Style.STROKE);

        // Attribute to support the color-palette colors
        paletteRes = attrs.getAttributeResourceValue("http://miberen.com", "colorpalette",
                R.array.colorpalette_default);
        Resources res = context.getResources();

        // Width defaults come through getDimension, so they are in pixels, already scaled by
        // screen density.
        defaultColor = res.getColor(attrs.getAttributeResourceValue("http://miberen.com", "defaultValueColor",
                R.color.track_blue));
        defaultWidth = res.getDimension(attrs.getAttributeResourceValue("http://miberen.com", "defaultValueWidth",
                R.dimen.dip1));

        // -1 means no label attribute was given; widthLabelText then stays empty.
        int seekBarLabelRes = attrs.getAttributeResourceValue("http://miberen.com", "seekBarLabel", -1);
        if (seekBarLabelRes != -1) {
            widthLabelText = context.getString(seekBarLabelRes);
        }

        this.layoutRes = layoutRes;
    }

    private void onWidthChanged(float value) {
        // nothing to do here
    }

    /**
     * Fills the canvas with a checkerboard of two colors.
     *
     * @param pxSize   fill-size
     */
    @SuppressWarnings("SameParameterValue")
    public static void drawCheckerboard(Canvas canvas, int w, int h, int bgColorA, int bgColorB, int pxSize) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(bgColorA);
        canvas.drawRect(0, 0, w, h, paint);

        // One extra row and column cover a partial cell at the edge, e.g. w=100 and pxSize=16 give
        // 7 columns (112 px), and the canvas clips the overflow.
        int numCols = ((int) ((float) w / pxSize) + 1);
        int numRows = (int) ((float) h / pxSize) + 1;

        paint.setColor(bgColorB);
        for (int row = 0; row < numRows; row++) {
            boolean even = row % 2 == 0;
            // Odd rows start one step later, so color B falls on even columns in even rows and on
            // odd columns in odd rows, which makes the checker pattern.
            int toCol = even ? 0 : 1;

            for (int col = 0; col < numCols; col++, toCol++) {
                if (toCol % 2 == 0) {
                    float left = col * pxSize;
                    float top = row * pxSize;
                    canvas.drawRect(left, top, left + pxSize, top + pxSize, paint);
                }
            }
        }
    }

    /**
     * Only user drags change the width; the programmatic setFloatProgress in onCreateDialogView
     * reports fromUser false and is ignored.
     */
    private void onWidthSeek(SeekBar seekBar, float progress, boolean fromUser) {
        if (fromUser) {
            lineWidth = progress;
            widthChanged = true;
            onWidthChanged(lineWidth);

            updatePreview();
        }
    }

    /**
     * Finds the cached tile under the last map center and zoom stored in the default preferences,
     * and decodes it if a file exists. It returns null otherwise, and the preview then falls back
     * to the checkerboard.
     */
    private Bitmap loadMapPreview() {
        Context ctx = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Coordinates are stored as integer micro-degrees and converted to degrees before the tile
        // math.
        int mapLon = prefs.getInt("map.lon", 0);
        int mapLat = prefs.getInt("map.lat", 0);
        int mapZoom = prefs.getInt("map.zoom", 0);

        long tcId = prefs.getLong("map.layer.id", -1);

        LayerManager lm = LayerManager.getInstance(ctx);
        TileCacheInfo tci = lm.getInfoOrBaseLayer(getContext(), tcId, true);
        TileMath tm = getTileHelper();
        long tileX = tm.lonToTileX(AGeoPoint.microToDegrees(mapLon), mapZoom, tci.getTileSize());
        long tileY = tm.latToTileYClamped(AGeoPoint.microToDegrees(mapLat), mapZoom, tci.getTileSize());
        TileRequest tr = new TileRequest(tci, (int) tileX, (int) tileY, mapZoom);
        File tileFile = tr.findExistingFile(AppHelper.getCacheRootDir(ctx));
        if (tileFile != null && tileFile.exists()) {
            return BitmapFactory.decodeFile(tileFile.getAbsolutePath());
        }
        return null;
    }

    /**
     * Created lazily and kept for later calls.
     */
    private TileMath getTileHelper() {
        if (tileHelper == null) {
            tileHelper = new TileMath();
        }
        return tileHelper;
    }

    @Override
    protected void drawSwatch() {
        // Draws into the superclass swatch bitmap with useBitmap false, so the swatch always shows
        // the line over a checkerboard, never the map tile.
        if (bitmap == null) {
            createBitmap();
        }

        drawPreview(canvas, bitmapWidth, bitmapHeight, false);
    }

    @Override
    public void onColorSelected(int color) {
        super.onColorSelected(color);

        // Updates the working color only; selectedColor changes in onDialogClosed.
        pendingColor = color;
        colorChanged = true;
        updatePreview();
    }

    @Override
    public void onPan(int dir, int steps) {
        updatePreview();
    }

    /**
     * Draws a zigzag from bottom-left to top-right through two points around the center. For
     * 200x100: halfW=100, halfH=50, offset=min(200,100)>>2=25, giving the path (8,92) to (75,25)
     * to (125,75) to (192,8).
     */
    protected void drawLine(Canvas canvas, int parentW, int parentH) {
        // The Path is reused across redraws and reset instead of reallocated.
        if (linePath == null) {
            linePath = new Path();
        } else {
            linePath.reset();
        }
        int halfW = parentW >> 1;
        int halfH = parentH >> 1;

        paint.setStrokeWidth(lineWidth);
        paint.setColor(pendingColor);
        int offset = Math.min(parentW, parentH) >> 2;
        linePath.moveTo(padding, parentH - padding);
        linePath.lineTo(halfW - offset, halfH - offset);
        linePath.lineTo(halfW + offset, halfH + offset);
        linePath.lineTo(parentW - padding, padding);
        canvas.drawPath(linePath, paint);
    }

    /**
     * Draw a line on top of a checkerboard background or a bitmap (if it is not <code>null</code>).
     */
    protected void drawPreview(Canvas canvas, int w, int h, boolean useBitmap) {
        if (useBitmap && previewBitmap != null) {
            matrix.reset();

            int bitmapWidth = previewBitmap.getWidth();
            float scale = 1f;

            // The tile is only scaled up, never down, and only by width. For example, w=512 with a
            // 256-px tile gives scale 2; a narrower view draws the tile at 1:1 and the canvas
            // crops it.
            if (w > bitmapWidth) {
                scale = (float) w / (float) bitmapWidth;
            }
            matrix.setScale(scale, scale);

            canvas.drawBitmap(previewBitmap, matrix, paint);
        } else {
            drawCheckerboard(canvas, w, h, 0xff444444, 0xffbbbbbb, 16);
        }
        drawLine(canvas, w, h);
    }

    /**
     * Default range is the 1dp to 16dp dimensions in pixels with step 1; subclasses replace it.
     */
    protected void configureSeekBar(FloatValueSeekBar fsb) {
        Resources res = getContext().getResources();
        fsb.setRange(res.getDimension(R.dimen.dp1), res.getDimension(R.dimen.dp16), 1f);
    }

    protected void updatePreview() {
        // Does nothing until the dialog view exists and has been laid out with a nonzero size.
        if (previewView == null || (previewView.getWidth() == 0 || previewView.getHeight() == 0)) {
            return;
        }

        // The bitmap is sized to the view the first time, and again only after it has been
        // recycled; later size changes keep the old size.
        boolean create = checkerBitmap == null || checkerBitmap.isRecycled();
        if (create) {
            previewWidth = previewView.getWidth();
            previewHeight = previewView.getHeight();
            checkerBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            previewCanvas = new Canvas(checkerBitmap);
            previewView.setImageBitmap(checkerBitmap);
        }
        // Redraws into the same canvas each time; the tile or checkerboard repaints the full area
        // before the line.
        drawPreview(previewCanvas, previewWidth, previewHeight, true);
        previewView.invalidate();
    }

    @Override
    public void onZoomIn() {
    }

    @Override
    public void onZoomOut() {
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager prefsMngr) {
        super.onAttachedToHierarchy(prefsMngr);
        SharedPreferences prefs = prefsMngr.getSharedPreferences();

        // Both the working and the saved fields start from the stored values, so a dialog opened
        // without edits changes nothing.
        pendingColor = prefs.getInt(colorKey, defaultColor);
        selectedColor = pendingColor;

        savedLineWidth = prefs.getFloat(widthKey, defaultWidth);
        lineWidth = savedLineWidth;
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Subclasses supply the layout; it must contain the palette, preview, label and seek bar
        // ids looked up below.
        View root = inflater.inflate(layoutRes, null);
        ColorPaletteView colorPalette = (ColorPaletteView) root.findViewById(R.id.color_palette_view);
        if (paletteRes != -1) {
            colorPalette.setColorPalette(paletteRes);
        }
        bindPalette(colorPalette);

        previewView = (ImageViewWRecycle) root.findViewById(R.id.iv_preview);
        // The preference itself is the preview's size-change listener, since updatePreview cannot
        // draw before the view has a size.
        previewView.setOnSizeChangedListener(this);

        lineWidthLabel = (TextView) root.findViewById(R.id.tv_line_width);
        lineWidthLabel.setText(widthLabelText);
        onWidthChanged(savedLineWidth);
        lineWidthSeekBar = (FloatValueSeekBar) root.findViewById(R.id.sb_line_width);
        configureSeekBar(lineWidthSeekBar);
        // The seek bar starts at the saved width, not at an unsaved earlier edit, because a cancel
        // resets lineWidth to it.
        lineWidthSeekBar.setFloatProgress(savedLineWidth);
        lineWidthSeekBar.setOnFlatSeekbarChangeListener(new FloatValueSeekBar.FlatSeekbarChangeListener() {
            @Override
            public void onValueChanged(SeekBar seekBar, float progress, boolean fromUser) {
                onWidthSeek(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTracking(SeekBar seekBar) {
            }

            @Override
            public void onStopTracking(SeekBar seekBar) {
            }
        });

        // The map tile is reloaded each time the dialog view is built, matching the recycle in
        // onDismiss.
        previewBitmap = loadMapPreview();

        return root;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            if (colorChanged || widthChanged) {
                try {
                    // If the preference is not persistent, the selected values are not updated and
                    // nothing is written; refresh still runs.
                    if (isPersistent()) {
                        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                        SharedPreferences.Editor ed = prefs.edit();
                        if (colorChanged) {
                            selectedColor = pendingColor;
                            ed.putInt(colorKey, selectedColor);
                        }
                        if (widthChanged) {
                            savedLineWidth = lineWidth;
                            ed.putFloat(widthKey, savedLineWidth);
                        }

                        // The editor holds only the changed keys, e.g. a width-only edit leaves
                        // the stored color untouched.
                        PrefsHelper.applyEditor(ed);
                    }
                    refresh();
                } catch (NullPointerException e) {
                    AppLog.logException(e);
                }
            }
        } else {
            // Cancel restores the working values so the next dialog starts from the saved ones.
            pendingColor = selectedColor;
            lineWidth = savedLineWidth;
        }

        widthChanged = false;
        colorChanged = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Frees the tile bitmap when the dialog goes away; the next onCreateDialogView decodes a
        // fresh one.
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
    }
}
